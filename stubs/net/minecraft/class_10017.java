// Stand-in for the game's entity render state (what a renderer copies out of an entity for one
// frame); the game can't be had here.
package net.minecraft;

public class class_10017 {
    public class_1299<?> field_58171;
    public float field_53328;
    public boolean field_53333;
    public int field_61820 = 0xF000F0;
    public int field_61821;
    /** The name label drawn over the entity; none when null. */
    public class_2561 field_53337;
    /** The radius of the entity's shadow, as its renderer has it. */
    public float shadowRadius;

    /** True while an outline colour is set. */
    public boolean method_72997() {
        return field_61821 != 0;
    }
}
