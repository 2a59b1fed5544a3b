// Stand-in for the game's math helper (clamp, lerp, wrap degrees, sin/cos, ceil); the game can't be
// had here.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    public static int method_15340(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    public static float method_15363(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    public static double method_15350(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    public static float method_15374(float radians) { return (float) Math.sin(radians); }

    public static float method_15362(float radians) { return (float) Math.cos(radians); }

    public static int method_15386(float value) { return (int) Math.ceil(value); }

    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }

    /** The angle in degrees brought into [-180, 180). */
    public static float method_15393(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
}
