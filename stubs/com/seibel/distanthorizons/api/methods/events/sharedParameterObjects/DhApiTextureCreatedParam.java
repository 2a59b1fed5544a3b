// Stand-in for Distant Horizons' API (an optional mod that can't be had here; absent at run time,
// so the mod's compat code never reaches it): the old and new size of the render textures.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiTextureCreatedParam {
    public final int previousWidth;
    public final int previousHeight;
    public final int newWidth;
    public final int newHeight;

    public DhApiTextureCreatedParam(int previousWidth, int previousHeight, int newWidth, int newHeight) {
        this.previousWidth = previousWidth;
        this.previousHeight = previousHeight;
        this.newWidth = newWidth;
        this.newHeight = newHeight;
    }
}
