// Stand-in for the game's sprite contents (a sprite's own image); the game can't be had here.
package net.minecraft;

public class class_7764 implements com.zenridor.mannequin.mixin.client.SpriteContentsAccessor {
    private final class_1011 field_40539;

    public class_7764(class_1011 image) {
        this.field_40539 = image;
    }

    /** The mod's accessor mixin on the sprite's image (the stand-in game applies no mixins). */
    @Override
    public class_1011 posely_getImage() { return field_40539; }
}
