// Stand-in for the game's arm (left or right); the game can't be had here.
package net.minecraft;

public enum class_1306 {
    field_6182, // left
    field_6183 // right
}
