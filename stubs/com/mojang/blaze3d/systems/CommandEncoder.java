// Stand-in for Blaze3D's command encoder (the game's render system, which can't be had here): clears
// really clear the OpenGL textures; buffer writes really copy bytes into the buffer.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import java.nio.ByteBuffer;
import net.minecraft.class_10868;
import org.lwjgl.opengl.GL11C;
import standin.GlTargets;

/**
 * Unlike Blaze3D's encoder, which refuses work while a render pass is open and checks texture
 * formats and buffer usage flags, this stub checks only that a texture is open and an OpenGL one
 * and that written data fits its slice.
 */
public class CommandEncoder {
    private static class_10868 checkOpen(GpuTexture texture) {
        if (texture.isClosed()) throw new IllegalStateException("Texture " + texture.getLabel() + " is closed");
        if (!(texture instanceof class_10868 gl)) throw new IllegalArgumentException("Texture " + texture.getLabel() + " is not an OpenGL texture");
        return gl;
    }

    private static void clear(class_10868 color, int argb, class_10868 depth, double clearDepth) {
        GlTargets.withFramebuffer(color, depth, () -> {
            int mask = 0;
            if (color != null) {
                GL11C.glClearColor((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
                GL11C.glColorMask(true, true, true, true);
                mask |= GL11C.GL_COLOR_BUFFER_BIT;
            }
            if (depth != null) {
                GL11C.glClearDepth(clearDepth);
                GL11C.glDepthMask(true);
                mask |= GL11C.GL_DEPTH_BUFFER_BIT;
            }
            boolean scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
            GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
            GL11C.glClear(mask);
            if (scissor) GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
        });
    }

    /** Clears a colour texture to an ARGB colour. */
    public void clearColorTexture(GpuTexture texture, int color) {
        clear(checkOpen(texture), color, null, 0);
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
        clear(null, 0, checkOpen(texture), depth);
    }

    public void clearColorAndDepthTextures(GpuTexture color, int clearColor, GpuTexture depth, double clearDepth) {
        clear(checkOpen(color), clearColor, checkOpen(depth), clearDepth);
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (data.remaining() > slice.length()) {
            throw new IllegalArgumentException("Data of " + data.remaining() + " bytes does not fit a slice of " + slice.length());
        }
        slice.buffer().write(slice.offset(), data);
    }
}
