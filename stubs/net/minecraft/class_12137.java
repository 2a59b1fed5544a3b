// Stand-in for the game's texture sampler passed to terrain draws (a parameter type only); the
// game can't be had here.
package net.minecraft;

public class class_12137 {
}
