// Stand-in for the game's creative inventory tab; the game can't be had here.
package net.minecraft;

public final class class_1761 {
    private class_1761() {
    }
}
