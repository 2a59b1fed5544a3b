// Stand-in for the game's interaction results; the game can't be had here.
package net.minecraft;

public final class class_1269 {
    public static final class_1269 field_5812 = new class_1269(true);  // SUCCESS
    public static final class_1269 field_5811 = new class_1269(false); // PASS

    private final boolean accepted;

    private class_1269(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean method_23665() { return accepted; }
}
