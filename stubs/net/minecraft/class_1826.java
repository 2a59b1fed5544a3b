// Stand-in for the game's spawn egg item; the game can't be had here.
package net.minecraft;

public class class_1826 extends class_1792 {
    public class_1826(class_1792.class_1793 settings) {
        super(settings);
    }
}
