// Stand-in for the game's special item model renderer (items drawn by code, such as heads); the game
// can't be had here.
package net.minecraft;

public interface class_10515<T> {
}
