// Stand-in for Blaze3D's texture format (the game's render system, which can't be had here).
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8,
    DEPTH32
}
