// Stand-in for the game's abstract team (what an entity's team is seen as); the game can't be had here.
package net.minecraft;

public abstract class class_270 {
}
