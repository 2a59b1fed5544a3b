// Stand-in for the game's entity attribute (a name and default value); the game can't be had here.
package net.minecraft;

public record class_1320(String name, double defaultValue) {
}
