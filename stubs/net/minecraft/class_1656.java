// Stand-in for the game's player abilities (the game can't be had here): flight and its speed.
package net.minecraft;

public class class_1656 {
    public boolean field_7479;
    public boolean field_7478;
    private float flySpeed = 0.05F;

    public float method_7252() { return flySpeed; }
}
