// Stand-in for the game's lightmap texture manager (a mixin target only); the game can't be had here.
package net.minecraft;

public class class_765 {
}
