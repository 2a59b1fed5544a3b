// Stand-in for the game's render tick counter (the game can't be had here): the progress between
// two ticks of the frame being drawn, which is whole as the host draws a frame after each tick.
package net.minecraft;

public class class_9779 {
    private float tickProgress = 1.0F;

    public float method_60637(boolean ignoreFreeze) { return tickProgress; }
}
