// Stand-in for the game's chunk section mesh builder (a mixin target only); the game can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_9810 {
    /**
     * Builds a section's mesh from its region: the states drawn with a model are the ones meshed
     * (nothing is drawn here), and they are returned.
     */
    public List<class_2680> method_60904(class_853 region) {
        List<class_2680> meshed = new ArrayList<>();
        for (class_2680 state : region.states()) {
            if (state.method_26217() == class_2464.MODEL) meshed.add(state);
        }
        return meshed;
    }
}
