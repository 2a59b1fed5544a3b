// Stand-in for the game's sprite atlas texture; the game can't be had here. Only the block atlas id is used.
package net.minecraft;

public class class_1059 extends class_1044 {
    public static final class_2960 field_5275 = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");
}
