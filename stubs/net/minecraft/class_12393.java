// Stand-in for a value of one of the game's video options (the game can't be had here); only the
// value the mod compares with is given.
package net.minecraft;

public enum class_12393 {
    field_64664
}
