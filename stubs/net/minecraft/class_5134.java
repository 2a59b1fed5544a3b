// Stand-in for the game's entity attributes; the game can't be had here.
package net.minecraft;

public final class class_5134 {
    public static final class_1320 field_23716 = new class_1320("max_health", 20.0);
    public static final class_1320 field_23719 = new class_1320("movement_speed", 0.7);

    private class_5134() {
    }
}
