// Stand-in for the game's ordered text (one laid-out line of text); the game can't be had here.
package net.minecraft;

public final class class_5481 {
    final String line;

    public class_5481(String line) {
        this.line = line;
    }

    @Override
    public String toString() {
        return line;
    }
}
