// Stand-in for Blaze3D's command encoder (the game's render system, which can't be had here): clears draw
// nothing; buffer writes really copy bytes into the buffer.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import java.nio.ByteBuffer;

public class CommandEncoder {
    private static void checkOpen(GpuTexture texture) {
        if (texture.isClosed()) throw new IllegalStateException("Texture " + texture.getLabel() + " is closed");
    }

    public void clearColorTexture(GpuTexture texture, int color) {
        checkOpen(texture);
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
        checkOpen(texture);
    }

    public void clearColorAndDepthTextures(GpuTexture color, int clearColor, GpuTexture depth, double clearDepth) {
        checkOpen(color);
        checkOpen(depth);
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (data.remaining() > slice.length()) {
            throw new IllegalArgumentException("Data of " + data.remaining() + " bytes does not fit a slice of " + slice.length());
        }
        slice.buffer().write(slice.offset(), data);
    }
}
