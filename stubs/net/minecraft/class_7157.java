// Stand-in for the game's command registry access; the game can't be had here.
package net.minecraft;

public final class class_7157 {
}
