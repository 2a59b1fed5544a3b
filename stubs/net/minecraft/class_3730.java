// Stand-in for the game's spawn reasons; the game can't be had here.
package net.minecraft;

public enum class_3730 {
    field_16459, // NATURAL
    field_16462, // COMMAND
    field_16465, // SPAWN_ITEM_USE
    field_16467  // TRIGGERED
}
