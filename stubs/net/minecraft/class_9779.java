// Stand-in for the game's render tick counter (the game can't be had here): the progress between
// two ticks of the frame being drawn, as the host sets it.
package net.minecraft;

public class class_9779 {
    private float tickProgress = 1.0F;

    public void setTickProgress(float tickProgress) { this.tickProgress = tickProgress; }

    public float method_60637(boolean ignoreFreeze) { return tickProgress; }
}
