// Stand-in for the game's simple framebuffer (created at a given size); the game can't be had here.
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367(String name, int width, int height, boolean useDepth) {
        super(name, useDepth);
        method_1234(width, height);
    }
}
