// Stand-in for the game's damage type; the game can't be had here.
package net.minecraft;

public final class class_8110 {
    private class_8110() {
    }
}
