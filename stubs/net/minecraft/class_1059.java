// Stand-in for the game's sprite atlas texture (its sprites by id and its size); the game can't be
// had here.
package net.minecraft;

import java.util.Map;

public class class_1059 extends class_1044 {
    public static final class_2960 field_5275 = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");

    private final Map<class_2960, class_1058> field_5280;
    private final int field_43113;
    private final int field_43114;

    public class_1059(Map<class_2960, class_1058> sprites, int width, int height) {
        this.field_5280 = Map.copyOf(sprites);
        this.field_43113 = width;
        this.field_43114 = height;
    }

}
