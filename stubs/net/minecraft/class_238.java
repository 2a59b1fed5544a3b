// Stand-in for the game's axis-aligned box; the game can't be had here.
package net.minecraft;

/**
 * Unlike the game's box, this stub does not override equals or hashCode, so two boxes with the
 * same corners are unequal and hash differently.
 */
public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    /** The box spanning two corner points. */
    public class_238(class_243 a, class_243 b) {
        this(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350);
    }

    /** A box of the given size centred on a point. */
    public static class_238 method_30048(class_243 center, double dx, double dy, double dz) {
        return new class_238(center.field_1352 - dx / 2.0, center.field_1351 - dy / 2.0, center.field_1350 - dz / 2.0,
            center.field_1352 + dx / 2.0, center.field_1351 + dy / 2.0, center.field_1350 + dz / 2.0);
    }

    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2.0, (field_1322 + field_1325) / 2.0, (field_1321 + field_1324) / 2.0);
    }

    public double method_17939() { return field_1320 - field_1323; }

    public double method_17940() { return field_1325 - field_1322; }

    public double method_17941() { return field_1324 - field_1321; }

    public boolean method_1013() {
        return Double.isNaN(field_1323) || Double.isNaN(field_1322) || Double.isNaN(field_1321)
            || Double.isNaN(field_1320) || Double.isNaN(field_1325) || Double.isNaN(field_1324);
    }

    /** This box grown by the amount on every side. */
    public class_238 method_1014(double amount) {
        return new class_238(field_1323 - amount, field_1322 - amount, field_1321 - amount,
            field_1320 + amount, field_1325 + amount, field_1324 + amount);
    }

    /** The smallest box holding this one and the other. */
    public class_238 method_991(class_238 o) {
        return new class_238(Math.min(field_1323, o.field_1323), Math.min(field_1322, o.field_1322), Math.min(field_1321, o.field_1321),
            Math.max(field_1320, o.field_1320), Math.max(field_1325, o.field_1325), Math.max(field_1324, o.field_1324));
    }

    public boolean method_994(class_238 other) {
        return field_1323 < other.field_1320 && field_1320 > other.field_1323 && field_1322 < other.field_1325
            && field_1325 > other.field_1322 && field_1321 < other.field_1324 && field_1324 > other.field_1321;
    }

    @Override
    public String toString() {
        return "AABB[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
