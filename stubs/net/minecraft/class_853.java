// Stand-in for the game's block region a chunk section mesh is built from (a mixin target only);
// the game can't be had here.
package net.minecraft;

public class class_853 {
}
