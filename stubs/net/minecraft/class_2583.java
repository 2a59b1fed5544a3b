// Stand-in for the game's text style (color, bold, italic, underline, click event), immutable;
// the game can't be had here.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, false, false, false, null);

    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final class_2558 clickEvent;

    private class_2583(Integer color, boolean bold, boolean italic, boolean underlined, class_2558 clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public class_2558 method_10970() {
        return clickEvent;
    }

    public class_2583 method_36139(int rgb) {
        return new class_2583(rgb & 0xFFFFFF, bold, italic, underlined, clickEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, underlined, clickEvent);
    }

    /** Applies one formatting code: a color replaces the color, a modifier switches it on. */
    public class_2583 method_27706(class_124 formatting) {
        if (formatting.method_543()) {
            return method_36139(formatting.method_532());
        }
        return switch (formatting) {
            case field_1067 -> new class_2583(color, true, italic, underlined, clickEvent);
            case field_1056 -> new class_2583(color, bold, true, underlined, clickEvent);
            case field_1073 -> new class_2583(color, bold, italic, true, clickEvent);
            default -> this;
        };
    }
}
