// Stand-in for the game's preparer of which chunk sections to render and rebuild (a mixin target
// only); the game can't be had here.
package net.minecraft;

public class class_8679 {
}
