// Stand-in for the game's camera render state (the camera as seen by one frame's renderers: its
// position); the game can't be had here.
package net.minecraft;

public class class_12075 {
    public class_243 field_63078 = class_243.field_1353;
}
