// Stand-in for the game's statistics handler (the game can't be had here); the mod only passes it on.
package net.minecraft;

public class class_3469 {
}
