// Stand-in for Sodium's API (an optional mod that can't be had here; absent at run time): packed
// ARGB color helpers.
package net.caffeinemc.mods.sodium.api.util;

public final class ColorARGB {
    private ColorARGB() {
    }

    /** Swaps the red and blue channels: ARGB to the ABGR order vertex memory holds. */
    public static int toABGR(int argb) {
        return (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }
}
