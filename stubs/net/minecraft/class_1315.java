// Stand-in for the game's spawn-time entity data; the game can't be had here.
package net.minecraft;

public interface class_1315 {
}
