// Stand-in for the game's storage of built chunk sections around the camera (a mixin target only);
// the game can't be had here.
package net.minecraft;

public class class_769 {
}
