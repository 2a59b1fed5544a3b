// Stand-in for the game's uniform type of a render pipeline; the game can't be had here.
package net.minecraft;

public enum class_10789 {
    field_60031
}
