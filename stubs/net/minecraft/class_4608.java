// Stand-in for the game's overlay texture (packed hurt/white-flash overlay coordinates); the game
// can't be had here.
package net.minecraft;

public final class class_4608 {
    public static final int field_21444 = method_23624(0, 10);

    private class_4608() {
    }

    public static int method_23624(int u, int v) {
        return u | v << 16;
    }
}
