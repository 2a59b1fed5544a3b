// Stand-in for the game's OpenGL texture (a GPU texture with a GL id); the game can't be had here.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public class class_10868 extends GpuTexture {
    private final int field_57837;

    public class_10868(String label, TextureFormat format, int width, int height, int glId) {
        super(label, format, width, height);
        this.field_57837 = glId;
    }

    public int method_68427() {
        return field_57837;
    }
}
