// Stand-in for the game's object allocator used when running a frame graph; the game can't be had here.
package net.minecraft;

public final class class_9922 {
    /** Allocates fresh objects and keeps none. */
    public static final class_9922 field_52741 = new class_9922();

    private class_9922() {
    }
}
