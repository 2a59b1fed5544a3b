// Part of the stand-in host (the game can't be had here): the OpenGL work behind the stand-in GPU
// textures (class_10868), framebuffers (class_276), clears (CommandEncoder) and the screenshot
// recorder (class_318), done in the context the launcher's window made current on the game's thread.
package standin;

import com.mojang.blaze3d.textures.TextureFormat;
import java.nio.ByteBuffer;
import net.minecraft.class_10868;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;

public final class GlTargets {
    private GlTargets() {
    }

    /** A 2D texture of the format and size, without mipmaps, sampled nearest and clamped. */
    public static int createTexture(TextureFormat format, int width, int height) {
        int previous = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        int id = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, id);
        if (format == TextureFormat.DEPTH32) {
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_DEPTH_COMPONENT32F, width, height, 0,
                GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, (ByteBuffer) null);
        } else {
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, height, 0,
                GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        }
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, previous);
        int error = GL11C.glGetError();
        if (error != GL11C.GL_NO_ERROR) {
            GL11C.glDeleteTextures(id);
            throw new IllegalStateException("Could not create a " + width + "x" + height + " " + format + " texture (GL error " + error + ")");
        }
        return id;
    }

    /**
     * Runs body with a framebuffer object on colour and depth (either may be null) bound for
     * drawing and reading, the viewport over all of it; the previous bindings and viewport come back
     * after, and the framebuffer object is deleted.
     */
    public static void withFramebuffer(class_10868 color, class_10868 depth, Runnable body) {
        int previousDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int[] previousViewport = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, previousViewport);
        int fbo = GL30C.glGenFramebuffers();
        try {
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
            if (color != null) {
                GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, color.method_68427(), 0);
            } else {
                GL11C.glDrawBuffer(GL11C.GL_NONE);
                GL11C.glReadBuffer(GL11C.GL_NONE);
            }
            if (depth != null) {
                GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, depth.method_68427(), 0);
            }
            int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
            if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Framebuffer incomplete (status " + Integer.toHexString(status) + ")");
            }
            class_10868 sized = color != null ? color : depth;
            GL11C.glViewport(0, 0, sized.width(), sized.height());
            body.run();
        } finally {
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDraw);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousRead);
            GL11C.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
            GL30C.glDeleteFramebuffers(fbo);
        }
    }

    /** The RGBA bytes of a colour texture, bottom row first as GL keeps them. */
    public static ByteBuffer readRgba(class_10868 texture) {
        ByteBuffer pixels = BufferUtils.createByteBuffer(texture.width() * texture.height() * 4);
        int previous = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        int previousAlignment = GL11C.glGetInteger(GL11C.GL_PACK_ALIGNMENT);
        GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture.method_68427());
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, previous);
        GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, previousAlignment);
        return pixels;
    }
}
