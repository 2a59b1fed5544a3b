// Stand-in for Brigadier, the game's command library (not served here): reads one argument's text.
package com.mojang.brigadier;

public class StringReader {
    private final String string;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
