// Stand-in for the game's compiled mesh of a chunk section; the game can't be had here.
package net.minecraft;

public class class_11516 {
    /** The mesh of a section that has not been built (or has nothing to draw). */
    public static final class_11516 field_60935 = new class_11516();
}
