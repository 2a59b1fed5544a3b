// Stand-in for the game's mouse handler (the game can't be had here): the cursor position the
// host reports from the window.
package net.minecraft;

public class class_312 {
    private double x;
    private double y;

    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double method_1603() { return x; }

    public double method_1604() { return y; }
}
