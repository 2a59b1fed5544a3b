// Stand-in for the game's framebuffer (its size and its colour and depth attachments, which are real
// OpenGL textures in the current context); the game can't be had here.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import standin.GlTargets;

public abstract class class_276 {
    private final String name;
    private final boolean useDepth;
    public int field_1482;
    public int field_1481;
    private GpuTexture color;
    private GpuTexture depth;
    private GpuTextureView colorView;

    protected class_276(String name, boolean useDepth) {
        this.name = name;
        this.useDepth = useDepth;
    }

    /** (Re)creates the attachments at the given size. */
    public void method_1234(int width, int height) {
        method_1238();
        this.field_1482 = width;
        this.field_1481 = height;
        this.color = new class_10868(name + " / Color", TextureFormat.RGBA8, width, height);
        this.colorView = new GpuTextureView(color, 0, 1);
        if (useDepth) this.depth = new class_10868(name + " / Depth", TextureFormat.DEPTH32, width, height);
    }

    /** Releases the attachments. */
    public void method_1238() {
        if (colorView != null) colorView.close();
        if (color != null) color.close();
        if (depth != null) depth.close();
        color = null;
        depth = null;
        colorView = null;
    }

    public GpuTexture method_30277() { return color; }
    public GpuTexture method_30278() { return depth; }
    public GpuTextureView method_71639() { return colorView; }

    /** Copies the depth of another framebuffer of the same size. */
    public void method_29329(class_276 other) {
        if (depth == null || other.depth == null) throw new IllegalStateException("Missing depth attachment");
        if (other.field_1482 != field_1482 || other.field_1481 != field_1481) {
            throw new IllegalArgumentException("Framebuffer sizes differ");
        }
        GlTargets.withFramebuffer(null, (class_10868) other.depth, () -> {
            int source = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
            GlTargets.withFramebuffer(null, (class_10868) depth, () -> {
                GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, source);
                GL30C.glBlitFramebuffer(0, 0, field_1482, field_1481, 0, 0, field_1482, field_1481,
                    GL11C.GL_DEPTH_BUFFER_BIT, GL11C.GL_NEAREST);
            });
        });
    }

    /** Blends this framebuffer's colour onto the given texture (nothing is drawn here). */
    public void method_68445(GpuTextureView target) {
        if (color == null || target == null) throw new IllegalStateException("Missing colour attachment");
    }
}
