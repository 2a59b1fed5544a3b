// Stand-in for the game's block view (something that holds a block state at each position); the
// game can't be had here.
package net.minecraft;

public interface class_1920 {
}
