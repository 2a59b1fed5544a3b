// Stand-in for the game's key input (key code, scan code, modifier bits); the game can't be had here.
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}
