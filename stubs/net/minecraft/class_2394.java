// Stand-in for the game's particle effect (what a spawned particle is); the game can't be had here.
package net.minecraft;

public interface class_2394 {
}
