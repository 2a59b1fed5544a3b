// Stand-in for the game's spawn groups; the game can't be had here.
package net.minecraft;

public enum class_1311 {
    field_6302, // MONSTER
    field_6294  // MISC
}
