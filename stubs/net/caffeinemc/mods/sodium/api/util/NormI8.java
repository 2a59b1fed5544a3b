// Stand-in for Sodium's API (an optional mod that can't be had here; absent at run time): normals
// packed as three signed bytes.
package net.caffeinemc.mods.sodium.api.util;

public final class NormI8 {
    private NormI8() {
    }

    /** Packs a unit normal into the low three bytes of an int (x, y, z), each scaled to -127..127. */
    public static int pack(float x, float y, float z) {
        return (encode(x) & 0xFF) | (encode(y) & 0xFF) << 8 | (encode(z) & 0xFF) << 16;
    }

    private static int encode(float c) {
        return Math.round(Math.max(-1.0f, Math.min(1.0f, c)) * 127.0f);
    }
}
