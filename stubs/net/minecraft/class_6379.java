// Stand-in for the game's selectable marker (a GUI element that narration and keyboard navigation
// can select); the game can't be had here.
package net.minecraft;

public interface class_6379 {
}
