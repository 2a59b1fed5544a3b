// Stand-in for the game's sound events (identified by their ids here); the game can't be had here.
package net.minecraft;

public final class class_3417 {
    public static final class_2960 field_15015 = class_2960.method_60655("minecraft", "ui.button.click");

    private class_3417() {
    }
}
