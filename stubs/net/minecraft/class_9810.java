// Stand-in for the game's chunk section mesh builder (a mixin target only); the game can't be had here.
package net.minecraft;

public class class_9810 {
}
