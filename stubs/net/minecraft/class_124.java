// Stand-in for the game's text formatting codes (colors and modifiers); the game can't be had here.
package net.minecraft;

public enum class_124 {
    field_1060('a', 0x55FF55),
    field_1065('6', 0xFFAA00),
    field_1075('b', 0x55FFFF),
    field_1080('7', 0xAAAAAA),
    field_1067('l', -1),
    field_1056('o', -1),
    field_1073('n', -1);

    private final char code;
    private final int colorValue;

    class_124(char code, int colorValue) {
        this.code = code;
        this.colorValue = colorValue;
    }

    /** True for a color, false for a modifier such as bold. */
    public boolean method_543() {
        return colorValue >= 0;
    }

    /** The RGB value of a color code. */
    public Integer method_532() {
        return colorValue >= 0 ? colorValue : null;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
