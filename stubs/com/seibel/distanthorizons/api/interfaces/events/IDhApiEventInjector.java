// Stand-in for Distant Horizons' API (an optional mod that can't be had here; absent at run time,
// so the mod's compat code never reaches it): binds handlers to event types.
package com.seibel.distanthorizons.api.interfaces.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface IDhApiEventInjector {
    <T> void bind(Class<T> eventType, T handler);

    /** Keeps the bound handlers, per event type. */
    final class Bindings implements IDhApiEventInjector {
        private final Map<Class<?>, List<Object>> handlers = new ConcurrentHashMap<>();

        @Override
        public <T> void bind(Class<T> eventType, T handler) {
            handlers.computeIfAbsent(eventType, k -> new ArrayList<>()).add(handler);
        }
    }
}
