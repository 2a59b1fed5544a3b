// Stand-in for the game's player movement input (which movement keys are held); the game can't be
// had here. Only the default (nothing held) is given.
package net.minecraft;

public final class class_10185 {
    public static final class_10185 field_54098 = new class_10185();

    private class_10185() {
    }
}
