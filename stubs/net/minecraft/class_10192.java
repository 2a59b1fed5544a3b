// Stand-in for the game's equippable component (the slot an item is worn in); the game can't be had here.
package net.minecraft;

public record class_10192(class_1304 comp_3174) {
}
