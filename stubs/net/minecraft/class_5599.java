// Stand-in for the game's loaded entity models (textured model data by model layer, built into model
// part trees on request); the game can't be had here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_5599 {
    private final Map<class_5601, class_5607> models;

    /** The layers the game's own models come from (player, cape, elytra). */
    public class_5599() {
        this(defaultLayers());
    }

    public class_5599(Map<class_5601, class_5607> models) {
        this.models = Map.copyOf(models);
    }

    static Map<class_5601, class_5607> defaultLayers() {
        Map<class_5601, class_5607> layers = new HashMap<>();
        layers.put(class_5602.field_27577, class_5607.method_32110(class_591.method_32028(class_5605.field_27715, false), 64, 64));
        layers.put(class_5602.field_52980, class_5607.method_32110(class_9950.method_61804(), 64, 64));
        layers.put(class_5602.field_27559, class_5607.method_32110(class_563.method_32040(), 64, 32));
        layers.put(class_5602.field_52975, class_5607.method_32110(class_563.method_32040(), 64, 32));
        return layers;
    }

    public class_630 method_32072(class_5601 layer) {
        class_5607 data = models.get(layer);
        if (data == null) throw new IllegalArgumentException("No model for layer " + layer);
        return data.method_32109();
    }
}
