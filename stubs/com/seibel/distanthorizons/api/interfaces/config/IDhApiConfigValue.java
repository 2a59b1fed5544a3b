// Stand-in for Distant Horizons' API (an optional mod that can't be had here; absent at run time,
// so the mod's compat code never reaches it): one config value, which the API can override.
package com.seibel.distanthorizons.api.interfaces.config;

public interface IDhApiConfigValue<T> {
    /** The value set through the API, or null when the API sets none. */
    T getApiValue();

    /** Sets the API value; false if it could not be set. */
    boolean setValue(T value);

    /** Clears the API value; false if it could not be cleared. */
    boolean clearValue();
}
