// Stand-in for the game's player skin model type (slim or wide arms); the game can't be had here.
package net.minecraft;

public enum class_7920 {
    field_41122, // slim
    field_41123  // wide
}
