// Stand-in for Distant Horizons' API entry point (version, events, handles set once it is up): an
// optional mod that can't be had here; absent at run time, so the mod's compat code never reaches it.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.events.IDhApiEventInjector;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;

public final class DhApi {
    private static final int API_MAJOR = 4, API_MINOR = 0, API_PATCH = 0;
    private static final String MOD_VERSION = API_MAJOR + "." + API_MINOR + "." + API_PATCH + "-stand-in";

    /** Keeps the event handlers bound to each event type. */
    public static final IDhApiEventInjector events = new IDhApiEventInjector.Bindings();

    private DhApi() {
    }

    public static int getApiMajorVersion() { return API_MAJOR; }

    public static int getApiMinorVersion() { return API_MINOR; }

    public static int getApiPatchVersion() { return API_PATCH; }

    public static String getModVersion() { return MOD_VERSION; }

    /** Handles Distant Horizons sets once it has started; they stay null while it is absent. */
    public static final class Delayed {
        public static IDhApiConfig configs;
        public static IDhApiRenderProxy renderProxy;

        private Delayed() {
        }
    }
}
