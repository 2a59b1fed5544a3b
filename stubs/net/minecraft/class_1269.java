// Stand-in for the game's interaction results; the game can't be had here.
package net.minecraft;

public final class class_1269 {
    public static final class_1269 field_5812 = new class_1269(); // SUCCESS
    public static final class_1269 field_5811 = new class_1269(); // PASS

    private class_1269() {
    }
}
