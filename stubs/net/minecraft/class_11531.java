// Stand-in for the game's groups of chunk section layers drawn together; the game can't be had
// here. Only the group the mod names (the translucent one) is here.
package net.minecraft;

public enum class_11531 {
    field_61023
}
