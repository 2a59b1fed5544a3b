// Stand-in for the game's 3D double vector (add, subtract, scale, dot, cross, length, normalize);
// the game can't be had here.
package net.minecraft;

public class class_243 {
    public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** The unit look vector for a pitch and yaw in degrees (yaw 0 looks along +z, pitch 90 looks down). */
    public static class_243 method_1030(float pitch, float yaw) {
        // The game computes this with its own float sine table, so its results can differ slightly
        // from these exact double ones, though the directions they give are the same.
        double p = Math.toRadians(pitch), y = Math.toRadians(yaw);
        double horizontal = Math.cos(p);
        return new class_243(-Math.sin(y) * horizontal, -Math.sin(p), Math.cos(y) * horizontal);
    }

    public class_243 method_1031(double x, double y, double z) {
        return new class_243(field_1352 + x, field_1351 + y, field_1350 + z);
    }

    public class_243 method_1019(class_243 other) {
        return method_1031(other.field_1352, other.field_1351, other.field_1350);
    }

    public class_243 method_1023(double x, double y, double z) {
        return method_1031(-x, -y, -z);
    }

    public class_243 method_1020(class_243 other) {
        return method_1031(-other.field_1352, -other.field_1351, -other.field_1350);
    }

    public class_243 method_1021(double factor) {
        return new class_243(field_1352 * factor, field_1351 * factor, field_1350 * factor);
    }

    public double method_1026(class_243 other) {
        return field_1352 * other.field_1352 + field_1351 * other.field_1351 + field_1350 * other.field_1350;
    }

    public class_243 method_1036(class_243 o) {
        return new class_243(field_1351 * o.field_1350 - field_1350 * o.field_1351,
            field_1350 * o.field_1352 - field_1352 * o.field_1350,
            field_1352 * o.field_1351 - field_1351 * o.field_1352);
    }

    public double method_1027() { return method_1026(this); }

    public double method_1033() { return Math.sqrt(method_1027()); }

    /** This vector scaled to length 1 (the zero vector for a very short one). */
    public class_243 method_1029() {
        double length = method_1033();
        return length < 1.0E-5 ? field_1353 : new class_243(field_1352 / length, field_1351 / length, field_1350 / length);
    }

    public double method_1025(class_243 other) {
        double dx = other.field_1352 - field_1352, dy = other.field_1351 - field_1351, dz = other.field_1350 - field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_1028(double x, double y, double z) {
        return method_1025(new class_243(x, y, z));
    }

    public double method_1022(class_243 other) { return Math.sqrt(method_1025(other)); }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_243 v && Double.compare(v.field_1352, field_1352) == 0
            && Double.compare(v.field_1351, field_1351) == 0 && Double.compare(v.field_1350, field_1350) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(field_1352, field_1351, field_1350);
    }

    @Override
    public String toString() {
        return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
    }
}
