// Stand-in for Distant Horizons' API (an optional mod that can't be had here; absent at run time,
// so the mod's compat code never reaches it): the value of an event a handler can cancel.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiCancelableEventParam<T> extends DhApiEventParam<T> {
    private boolean canceled;

    public DhApiCancelableEventParam(T value) {
        super(value);
    }

    public void cancelEvent() {
        canceled = true;
    }

    public boolean isEventCanceled() {
        return canceled;
    }
}
