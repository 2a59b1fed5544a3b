// Stand-in for the game's sheep wool colours (including the cycling "rainbow" sheep); the game can't
// be had here.
package net.minecraft;

public final class class_11462 {
    /** The sixteen dye colours in dye order (RGB). */
    private static final int[] DYE_RGB = {
            0xF9FFFE, 0xF9801D, 0xC74EBD, 0x3AB3DA, 0xFED83D, 0x80C71F, 0xF38BAA, 0x474F52,
            0x9D9D97, 0x169C9C, 0x8932B8, 0x3C44AA, 0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21};
    private static final int TICKS_PER_COLOR = 25;

    private class_11462() {
    }

    /** Blends from one dye colour to the next every 25 ticks of age; the result is opaque ARGB. */
    public static int method_71790(class_11463 kind, float age) {
        int ticks = (int) Math.floor(age);
        int index = ticks / TICKS_PER_COLOR;
        int from = kind.tint(DYE_RGB[Math.floorMod(index, DYE_RGB.length)]);
        int to = kind.tint(DYE_RGB[Math.floorMod(index + 1, DYE_RGB.length)]);
        float t = (Math.floorMod(ticks, TICKS_PER_COLOR) + (age - ticks)) / TICKS_PER_COLOR;
        int r = lerp(t, from >> 16 & 0xFF, to >> 16 & 0xFF);
        int g = lerp(t, from >> 8 & 0xFF, to >> 8 & 0xFF);
        int b = lerp(t, from & 0xFF, to & 0xFF);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int lerp(float t, int a, int b) {
        return Math.round(a + (b - a) * t);
    }

    /** Which part of the sheep the colour is for. */
    public enum class_11463 {
        field_60687(0.75F); // wool: dye colours darkened

        private final float brightness;

        class_11463(float brightness) {
            this.brightness = brightness;
        }

        int tint(int rgb) {
            int r = Math.round((rgb >> 16 & 0xFF) * brightness);
            int g = Math.round((rgb >> 8 & 0xFF) * brightness);
            int b = Math.round((rgb & 0xFF) * brightness);
            return r << 16 | g << 8 | b;
        }
    }
}
