// Stand-in for the game's chat text: plain literal text; the game can't be had here.
package net.minecraft;

public class class_2561 {
    private final String text;

    protected class_2561(String text) {
        this.text = text;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text == null ? "" : text);
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
