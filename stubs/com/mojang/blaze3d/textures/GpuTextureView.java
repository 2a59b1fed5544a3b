// Stand-in for Blaze3D's view on a GPU texture (a texture and a mip range); the game can't be had here.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;
    private boolean closed;

    public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture() { return texture; }
    public boolean isClosed() { return closed || texture.isClosed(); }

    @Override
    public void close() {
        closed = true;
    }
}
