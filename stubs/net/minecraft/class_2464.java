// Stand-in for the game's block render types; the game can't be had here. The type the mod names
// (the invisible one) and the model type (not named by the mod, so its own name is not given here).
package net.minecraft;

public enum class_2464 {
    field_11455,
    MODEL
}
