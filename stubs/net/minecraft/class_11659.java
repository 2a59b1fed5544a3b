// Stand-in for the game's ordered render command queue (submissions grouped by draw order); the game
// can't be had here. Submissions draw nothing.
package net.minecraft;

public interface class_11659 extends class_11661 {
    /** The queue for the given draw order; the stand-in keeps one queue for all orders. */
    default class_11661 method_73529(int order) {
        return this;
    }
}
