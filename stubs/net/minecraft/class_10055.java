// Stand-in for the game's player render state (skin textures, cape visibility); the game can't be
// had here.
package net.minecraft;

public class class_10055 extends class_10034 {
    public class_8685 field_53520;
    public boolean field_53532;
}
