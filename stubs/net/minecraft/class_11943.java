// Stand-in for the game's batch of particles collected for a frame (a parameter type only); the
// game can't be had here.
package net.minecraft;

public class class_11943 {
}
