// Stand-in for Distant Horizons' API (an optional mod that can't be had here; absent at run time,
// so the mod's compat code never reaches it): fired after the color and depth textures are (re)created at a new size.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiTextureCreatedParam;

public abstract class DhApiAfterColorDepthTextureCreatedEvent {
    public abstract void onResize(DhApiEventParam<DhApiTextureCreatedParam> input);
}
