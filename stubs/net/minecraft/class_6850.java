// Stand-in for the game's builder of the block regions a chunk section mesh is built from; the
// game can't be had here.
package net.minecraft;

public class class_6850 {
}
