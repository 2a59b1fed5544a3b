// Stand-in for the game's particle manager (the game can't be had here): keeps the particles added
// since the last tick; it draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_702 {
    private final List<Particle> added = new ArrayList<>();

    public void method_3056(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        added.add(new Particle(effect, new class_243(x, y, z), new class_243(vx, vy, vz)));
    }

    /** Ticks the particles: the ones added before now are done. */
    public void method_3057() { added.clear(); }

    /** Renders the particles: draws nothing. */
    public void method_74283(class_11943 batch, class_4604 frustum, class_4184 camera, float tickProgress) {
    }

    /** The particles added since the last tick, in order. */
    public List<Particle> added() { return List.copyOf(added); }

    public record Particle(class_2394 effect, class_243 pos, class_243 velocity) {
    }
}
