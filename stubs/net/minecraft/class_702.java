// Stand-in for the game's particle manager (the game can't be had here): it keeps and draws nothing.
package net.minecraft;

public class class_702 {
    public void method_3056(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
    }

    /** Ticks the particles. */
    public void method_3057() {
    }

    /** Renders the particles: draws nothing. */
    public void method_74283(class_11943 batch, class_4604 frustum, class_4184 camera, float tickProgress) {
    }
}
