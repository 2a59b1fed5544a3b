// Stand-in for Distant Horizons' API (an optional mod that can't be had here; absent at run time,
// so the mod's compat code never reaches it): what a render is done with: the pass and the clip planes.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;

public class DhApiRenderParam {
    public final EDhApiRenderPass renderPass;
    public final float nearClipPlane;
    public final float farClipPlane;

    public DhApiRenderParam(EDhApiRenderPass renderPass, float nearClipPlane, float farClipPlane) {
        this.renderPass = renderPass;
        this.nearClipPlane = nearClipPlane;
        this.farClipPlane = farClipPlane;
    }
}
