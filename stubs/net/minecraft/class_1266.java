// Stand-in for the game's local difficulty; the game can't be had here.
package net.minecraft;

public record class_1266(float method_5457) {
}
