// Stand-in for the game's armour trim material (its description text); the game can't be had here.
package net.minecraft;

public record class_8054(class_2561 comp_1212) {
}
