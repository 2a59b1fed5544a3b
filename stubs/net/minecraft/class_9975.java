// Stand-in for the game's sky renderer (sun, moon, stars; a mixin target only); the game can't be
// had here.
package net.minecraft;

public class class_9975 {
}
