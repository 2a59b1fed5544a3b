// Stand-in for the game's item display context (where an item is being drawn); the game can't be had
// here.
package net.minecraft;

public enum class_811 {
    field_4315, // none
    field_4323, // third person, left hand
    field_4320, // third person, right hand
    field_4316  // head
}
