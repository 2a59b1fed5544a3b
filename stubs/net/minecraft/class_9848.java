// Stand-in for the game's ARGB color helper; the game can't be had here.
package net.minecraft;

public final class class_9848 {
    private class_9848() {
    }

    /** White with the given alpha (0..1, clamped) as ARGB. */
    public static int method_61317(float alpha) {
        int a = Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F);
        return a << 24 | 0xFFFFFF;
    }
}
