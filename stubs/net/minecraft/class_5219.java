// Stand-in for the game's save properties (the game can't be had here): the world's name.
package net.minecraft;

@FunctionalInterface
public interface class_5219 {
    String method_150();
}
