// Stand-in for the game's cuboid dilation (how far a box grows on each axis); the game can't be had
// here.
package net.minecraft;

public final class class_5605 {
    public static final class_5605 field_27715 = new class_5605(0.0F);

    final float x, y, z;

    public class_5605(float radius) {
        this(radius, radius, radius);
    }

    public class_5605(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_5605 method_32094(float amount) {
        return new class_5605(x + amount, y + amount, z + amount);
    }
}
