// Stand-in for the game's diffuse lighting (a uniform buffer with one light slot per lighting type);
// the game can't be had here.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class class_308 {
    /** Size of one slot: two std140 vec3 (light directions). */
    public static final int field_60022 = 32;

    private final GpuBuffer field_60023;
    private final long field_60024;
    private GpuBufferSlice active;

    public class_308() {
        this.field_60024 = field_60022;
        this.field_60023 = new GpuBuffer("Lighting UBO", GpuBuffer.USAGE_UNIFORM, (int) field_60024 * class_11274.values().length);
    }

    /** Makes the slot of the given type the active lights. */
    public void method_71034(class_11274 type) {
        this.active = field_60023.slice((long) type.ordinal() * field_60024, field_60022);
    }

    /** Lighting types. */
    public enum class_11274 {
        field_60025,
        field_60028
    }
}
