// Stand-in for the game's lightmap texture manager (the game can't be had here): the colour of
// each pair of block and sky light levels, worked out again when marked dirty; its texture is a GL
// texture that is not written.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public class class_765 {
    private final GpuTexture field_57927 = new class_10868("Light Texture", TextureFormat.RGBA8, 16, 16);
    /** Whether the colours must be worked out again. */
    private boolean field_4135 = true;
    private final int[] colors = new int[16 * 16];

    /** Works the colours out again if dirty: each pair's grey is the brighter of the two levels. */
    public void method_3313(float tickDelta) {
        if (!field_4135) return;
        field_4135 = false;
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                int grey = Math.max(sky, block) * 17;
                colors[sky * 16 + block] = 0xFF000000 | grey << 16 | grey << 8 | grey;
            }
        }
    }
}
