// Stand-in for the game's scoreboard (which teams belong to); the game can't be had here.
package net.minecraft;

public class class_269 {
}
