// Stand-in for Blaze3D's slice of a GPU buffer (buffer, offset, length); the game can't be had here.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
