// Stand-in for the game's world render state (what one frame's world render knows: the camera's
// render state); the game can't be had here. The mod never names this type: its intermediary name
// is a best guess.
package net.minecraft;

public class class_12076 {
    public final class_12075 field_63082 = new class_12075();
}
