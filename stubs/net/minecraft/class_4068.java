// Stand-in for the game's drawable (something the screen renders each frame); the game can't be
// had here.
package net.minecraft;

public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
