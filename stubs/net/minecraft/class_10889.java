// Stand-in for the game's block model part (baked quads of a block model); the game can't be had here.
package net.minecraft;

public interface class_10889 {
}
