// Stand-in for the game's movement types; the game can't be had here.
package net.minecraft;

public enum class_1313 {
    field_6308, // SELF
    field_6305  // PLAYER
}
