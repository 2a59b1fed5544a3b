// Stand-in for the game's sound manager (the game can't be had here): nothing is heard.
package net.minecraft;

public class class_1144 {
    public void method_4873(class_1109 sound) {
    }
}
