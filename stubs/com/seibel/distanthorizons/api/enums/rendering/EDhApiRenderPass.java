// Stand-in for Distant Horizons' API (an optional mod that can't be had here; absent at run time,
// so the mod's compat code never reaches it): the render passes.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiRenderPass {
    OPAQUE,
    TRANSPARENT,
    OPAQUE_AND_TRANSPARENT
}
