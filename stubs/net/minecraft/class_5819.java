// Stand-in for the game's random source; the game can't be had here.
package net.minecraft;

public interface class_5819 {
    int method_43048(int bound);

    static class_5819 method_43047() {
        java.util.Random random = new java.util.Random();
        return random::nextInt;
    }
}
