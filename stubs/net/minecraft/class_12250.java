// Stand-in for the game's render phases (texture transforms such as the glint scroll); the game can't be
// had here. Only the type is named by the mod, as a mixin target.
package net.minecraft;

public class class_12250 {
}
