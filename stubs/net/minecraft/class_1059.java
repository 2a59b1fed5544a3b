// Stand-in for the game's sprite atlas texture (its sprites by id and its size); the game can't be
// had here.
package net.minecraft;

import java.util.Map;

public class class_1059 extends class_1044 implements com.zenridor.mannequin.mixin.client.SpriteAtlasTextureAccessor {
    public static final class_2960 field_5275 = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");

    private final Map<class_2960, class_1058> field_5280;
    private final int field_43113;
    private final int field_43114;

    public class_1059(Map<class_2960, class_1058> sprites, int width, int height) {
        this.field_5280 = Map.copyOf(sprites);
        this.field_43113 = width;
        this.field_43114 = height;
    }

    // The mod's accessor mixin on the atlas (the stand-in game applies no mixins).
    @Override
    public Map<class_2960, class_1058> posely_getSprites() { return field_5280; }

    @Override
    public int posely_getWidth() { return field_43113; }

    @Override
    public int posely_getHeight() { return field_43114; }
}
