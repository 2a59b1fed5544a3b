// Stand-in for the game's client recipe book (the game can't be had here); the mod only passes it on.
package net.minecraft;

public class class_299 {
}
