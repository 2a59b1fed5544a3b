// Stand-in for the game's block region a chunk section mesh is built from (a mixin target only);
// the game can't be had here.
package net.minecraft;

import java.util.List;

public class class_853 {
    private final class_638 world;
    private final List<class_2680> states;

    public class_853(class_638 world, List<class_2680> states) {
        this.world = world;
        this.states = states;
    }

    /** The block states in the region. */
    public List<class_2680> states() { return states; }

    /** How bright a face turned the given way is drawn, as the world says. */
    public float method_24852(class_2350 direction, boolean shaded) {
        return world.method_24852(direction, shaded);
    }
}
