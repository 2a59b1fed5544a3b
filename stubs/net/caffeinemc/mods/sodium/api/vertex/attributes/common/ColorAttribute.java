// Stand-in for Sodium's API (an optional mod that can't be had here; absent at run time): the color
// attribute of a vertex in memory.
package net.caffeinemc.mods.sodium.api.vertex.attributes.common;

import org.lwjgl.system.MemoryUtil;

public final class ColorAttribute {
    private ColorAttribute() {
    }

    public static void set(long ptr, int abgr) {
        MemoryUtil.memPutInt(ptr, abgr);
    }
}
