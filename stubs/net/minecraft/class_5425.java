// Stand-in for the game's server world access; the game can't be had here.
package net.minecraft;

public interface class_5425 {
    class_3218 method_8410();
}
