// Stand-in for the game's cloud renderer (a mixin target only); the game can't be had here.
package net.minecraft;

public class class_9955 {
}
