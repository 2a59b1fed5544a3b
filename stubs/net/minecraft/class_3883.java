// Stand-in for the game's feature renderer context (gives feature layers the renderer's model); the
// game can't be had here.
package net.minecraft;

public interface class_3883<S extends class_10017, M extends class_583<? super S>> {
    M method_4038();
}
