// Stand-in for Distant Horizons' API (an optional mod that can't be had here; absent at run time,
// so the mod's compat code never reaches it): fired once Distant Horizons has started.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiAfterDhInitEvent {
    public abstract void afterDistantHorizonsInit(DhApiEventParam<Void> input);
}
