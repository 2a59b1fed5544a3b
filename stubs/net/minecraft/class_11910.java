// Stand-in for the game's mouse button input (button, modifier bits); the game can't be had here.
package net.minecraft;

public record class_11910(int comp_4801, int comp_4802) {
}
