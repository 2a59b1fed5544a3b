// Stand-in for Distant Horizons' API (an optional mod that can't be had here; absent at run time,
// so the mod's compat code never reaches it): access to Distant Horizons' render targets.
package com.seibel.distanthorizons.api.interfaces.render;

import com.seibel.distanthorizons.api.objects.DhApiResult;

public interface IDhApiRenderProxy {
    DhApiResult<Integer> getDhColorTextureId();

    DhApiResult<Integer> getDhDepthTextureId();
}
