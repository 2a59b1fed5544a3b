// Stand-in for the game's block state to model table (a mixin target only); the game can't be had here.
package net.minecraft;

public class class_773 {
}
