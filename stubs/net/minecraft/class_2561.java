// Stand-in for the game's chat text (a string with a style and appended siblings); the game
// can't be had here.
package net.minecraft;

public interface class_2561 {
    /** The plain text of this text and all its siblings. */
    String getString();

    class_2583 method_10866();

    /** A literal text that can be styled and appended to. */
    static class_5250 method_43470(String text) {
        return new class_5250(text == null ? "" : text);
    }

    /** A plain text from a string (null reads as empty). */
    static class_2561 method_30163(String text) {
        return method_43470(text);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }
}
