// Stand-in for the game's narration message builder (receives what a screen reader would say);
// the game can't be had here.
package net.minecraft;

public interface class_6382 {
    void method_37034(class_2561 message);
}
