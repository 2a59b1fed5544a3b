// Stand-in for the game's random source; the game can't be had here.
package net.minecraft;

public interface class_5819 {
}
