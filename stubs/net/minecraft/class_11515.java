// Stand-in for the game's chunk section layers (the kinds of terrain geometry drawn in turn); the
// game can't be had here. The mod only walks the values, so none is named here.
package net.minecraft;

public enum class_11515 {
}
