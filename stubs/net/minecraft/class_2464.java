// Stand-in for the game's block render types; the game can't be had here. Only the type the mod
// names (the invisible one) is here.
package net.minecraft;

public enum class_2464 {
    field_11455
}
