// Stand-in for the game's block state to model table; the game can't be had here. Block models are
// not loaded, so a state's model has no parts and no particle sprite.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_773 {
    private final Map<class_2680, class_1087> models = new ConcurrentHashMap<>();

    /** The model a block state is drawn with (one per state). */
    public class_1087 method_3335(class_2680 state) {
        return models.computeIfAbsent(state, StateModel::new);
    }

    private record StateModel(class_2680 state) implements class_1087 {
        @Override
        public void method_68513(class_5819 random, List<class_10889> parts) {
        }

        @Override
        public class_1058 method_68511() {
            return null;
        }
    }
}
