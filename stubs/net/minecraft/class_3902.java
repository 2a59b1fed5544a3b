// Stand-in for the game's unit value (a state that carries nothing); the game can't be had here.
package net.minecraft;

public enum class_3902 {
    field_17274
}
