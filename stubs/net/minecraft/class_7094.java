// Stand-in for the game's animation state (whether an animation runs and since which age); the game
// can't be had here.
package net.minecraft;

public class class_7094 {
    private static final int STOPPED = Integer.MIN_VALUE;
    private int startAge = STOPPED;

    public void method_41324(int age) {
        startAge = age;
    }

    public void method_61401(class_7094 other) {
        this.startAge = other.startAge;
    }
}
