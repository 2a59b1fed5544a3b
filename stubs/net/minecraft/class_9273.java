// Stand-in for the game's crackiness (how cracked worn armor looks from its remaining durability); the
// game can't be had here.
package net.minecraft;

public final class class_9273 {
    public static final class_9273 field_49211 = new class_9273(0.95F, 0.69F, 0.32F);

    private final float lowFraction;
    private final float mediumFraction;
    private final float highFraction;

    private class_9273(float lowFraction, float mediumFraction, float highFraction) {
        this.lowFraction = lowFraction;
        this.mediumFraction = mediumFraction;
        this.highFraction = highFraction;
    }

    /** The level for a remaining-durability fraction. */
    public class_4621 method_57282(float health) {
        if (health < highFraction) return class_4621.field_21084;
        if (health < mediumFraction) return class_4621.field_21083;
        if (health < lowFraction) return class_4621.field_21082;
        return class_4621.field_21081;
    }

    /** Stand-in item stacks carry no damage, so a stack is at full durability. */
    public class_4621 method_57284(class_1799 stack) {
        return method_57282(1.0F);
    }

    public enum class_4621 {
        field_21081, // none
        field_21082, // low
        field_21083, // medium
        field_21084  // high
    }
}
