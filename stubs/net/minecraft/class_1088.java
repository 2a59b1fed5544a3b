// Stand-in for the game's model baker's block-breaking layers (one per breaking stage); the game
// can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_1088 {
    public static final List<class_1921> field_21772 = stages();

    private class_1088() {
    }

    private static List<class_1921> stages() {
        List<class_1921> layers = new ArrayList<>(10);
        for (int i = 0; i < 10; i++) {
            layers.add(class_12249.method_75990(class_2960.method_60655("minecraft", "textures/block/destroy_stage_" + i + ".png")));
        }
        return List.copyOf(layers);
    }
}
