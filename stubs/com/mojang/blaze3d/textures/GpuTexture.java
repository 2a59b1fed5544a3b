// Stand-in for Blaze3D's GPU texture (label, format and size); the game can't be had here. The
// textures the stand-ins make are OpenGL ones (class_10868).
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(String label, TextureFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }
    public TextureFormat getFormat() { return format; }
    public int width() { return width; }
    public int height() { return height; }
    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        closed = true;
    }
}
