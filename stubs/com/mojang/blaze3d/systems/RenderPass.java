// Stand-in for Blaze3D's render pass (the game's render system, which can't be had here); only its nested draw type is used.
package com.mojang.blaze3d.systems;

public interface RenderPass {
    /** A draw queued on a pass, with its per-draw uniform data; only its type is named by the mod. */
    record class_10884<T>(T uniforms) {
    }
}
