// Stand-in for Distant Horizons' API (an optional mod that can't be had here; absent at run time,
// so the mod's compat code never reaches it): the generic-rendering part of the config tree.
package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public interface IDhApiGenericRenderingConfig {
    IDhApiConfigValue<Boolean> cloudRenderingEnabled();
}
