// Stand-in for the game's OpenGL texture (a GPU texture backed by a real GL texture in the current
// context, with its GL id); the game can't be had here.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import org.lwjgl.opengl.GL11C;
import standin.GlTargets;

public class class_10868 extends GpuTexture {
    private final int field_57837;

    public class_10868(String label, TextureFormat format, int width, int height) {
        super(label, format, width, height);
        this.field_57837 = GlTargets.createTexture(format, width, height);
    }

    public int method_68427() {
        return field_57837;
    }

    @Override
    public void close() {
        if (!isClosed()) GL11C.glDeleteTextures(field_57837);
        super.close();
    }
}
