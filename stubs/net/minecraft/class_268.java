// Stand-in for the game's scoreboard team (a named team of a scoreboard, with a color); the game
// can't be had here.
package net.minecraft;

public class class_268 extends class_270 {
    private final class_269 scoreboard;
    private final String name;
    private class_124 color;

    public class_268(class_269 scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public void method_1141(class_124 color) {
        this.color = color;
    }
}
