// Stand-in for the game's sprite contents (a sprite's own image); the game can't be had here. Only its type is used.
package net.minecraft;

public class class_7764 {
}
