// Stand-in for Sodium's API (an optional mod that can't be had here; absent at run time): the
// entity vertex layout in memory (position, color, texture, overlay, light, normal; 36 bytes).
package net.caffeinemc.mods.sodium.api.vertex.format.common;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import java.util.List;
import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import org.lwjgl.system.MemoryUtil;

public final class EntityVertex {
    /** Position, color, texture, overlay, light, and the normal's three bytes with one of padding. */
    public static final VertexFormat FORMAT = new VertexFormat(List.of(
            VertexFormatElement.POSITION, VertexFormatElement.COLOR, VertexFormatElement.UV0,
            new VertexFormatElement("UV1", 4), new VertexFormatElement("UV2", 4), new VertexFormatElement("Normal", 4)));

    private EntityVertex() {
    }

    /** Writes one vertex at ptr; color is ARGB, overlay and light are packed pairs, normal is NormI8. */
    public static void write(long ptr, float x, float y, float z, int color, float u, float v, int overlay, int light, int normal) {
        MemoryUtil.memPutFloat(ptr, x);
        MemoryUtil.memPutFloat(ptr + 4, y);
        MemoryUtil.memPutFloat(ptr + 8, z);
        MemoryUtil.memPutInt(ptr + 12, ColorARGB.toABGR(color));
        MemoryUtil.memPutFloat(ptr + 16, u);
        MemoryUtil.memPutFloat(ptr + 20, v);
        MemoryUtil.memPutInt(ptr + 24, overlay);
        MemoryUtil.memPutInt(ptr + 28, light);
        MemoryUtil.memPutInt(ptr + 32, normal);
    }
}
