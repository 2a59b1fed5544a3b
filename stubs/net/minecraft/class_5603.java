// Stand-in for the game's model transform (pivot, rotation and scale of a model part); the game can't
// be had here.
package net.minecraft;

public final class class_5603 {
    public static final class_5603 field_27701 = new class_5603(0, 0, 0, 0, 0, 0, 1, 1, 1);

    final float x, y, z, pitch, yaw, roll, xScale, yScale, zScale;

    class_5603(float x, float y, float z, float pitch, float yaw, float roll, float xScale, float yScale, float zScale) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
    }

    public static class_5603 method_32090(float x, float y, float z) {
        return new class_5603(x, y, z, 0, 0, 0, 1, 1, 1);
    }

    public static class_5603 method_32091(float x, float y, float z, float pitch, float yaw, float roll) {
        return new class_5603(x, y, z, pitch, yaw, roll, 1, 1, 1);
    }
}
