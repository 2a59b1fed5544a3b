// Stand-in for the game's block view (something that holds a block state at each position); the
// game can't be had here.
package net.minecraft;

public interface class_1920 {
    class_2680 method_8320(class_2338 pos);
}
