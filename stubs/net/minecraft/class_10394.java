// Stand-in for the game's equipment asset (the kind a registry key names); the game can't be had here.
package net.minecraft;

public interface class_10394 {
}
