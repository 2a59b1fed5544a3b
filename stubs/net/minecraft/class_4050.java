// Stand-in for the game's entity poses; the game can't be had here.
package net.minecraft;

public enum class_4050 {
    field_18076 // standing
}
