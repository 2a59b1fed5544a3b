// Stand-in for Distant Horizons' API (an optional mod that can't be had here; absent at run time,
// so the mod's compat code never reaches it): the outcome of an API call: success, a message and a payload.
package com.seibel.distanthorizons.api.objects;

public final class DhApiResult<T> {
    public final boolean success;
    public final String message;
    public final T payload;

    public DhApiResult(boolean success, String message, T payload) {
        this.success = success;
        this.message = message;
        this.payload = payload;
    }
}
