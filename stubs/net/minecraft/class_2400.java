// Stand-in for the game's simple particle type (one without options, so it is its own effect); the
// game can't be had here.
package net.minecraft;

public class class_2400 extends class_2396<class_2400> implements class_2394 {
    protected class_2400() {
    }
}
