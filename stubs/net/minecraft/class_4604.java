// Stand-in for the game's view frustum (a parameter type only); the game can't be had here.
package net.minecraft;

public class class_4604 {
}
