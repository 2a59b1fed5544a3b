// Stand-in for the game's sprite contents (a sprite's own image); the game can't be had here.
package net.minecraft;

public class class_7764 {
    private final class_1011 field_40539;

    public class_7764(class_1011 image) {
        this.field_40539 = image;
    }

}
