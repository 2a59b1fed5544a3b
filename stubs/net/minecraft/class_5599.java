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
        // The mob layers the mannequin's renderer builds its models and feature layers from: bipeds,
        // else a four-legged body of the mob's size (one block when no such entity type exists).
        class_5607 slim = class_5607.method_32110(class_591.method_32028(class_5605.field_27715, true), 64, 64);
        layers.put(layer("player_slim", "main"), slim);
        for (String biped : new String[]{"zombie#main", "zombie_villager#main", "skeleton#main", "drowned#main",
                "stray#outer", "bogged#outer", "drowned#outer", "villager#main", "enderman#main"}) {
            String[] at = biped.split("#");
            layers.put(layer(at[0], at[1]), class_5607.method_32110(class_572.method_32011(class_5605.field_27715, 0.0F), 64, 64));
        }
        for (String mob : new String[]{"breeze#main", "breeze_wind#main", "sheep#wool", "slime#outer", "phantom#main",
                "tropical_fish_small#pattern", "tropical_fish_large#pattern", "mooshroom#main", "snow_golem#main",
                "llama#decor", "wolf#armor", "horse#armor", "nautilus#armor", "horse#saddle", "nautilus#saddle",
                "donkey#saddle", "mule#saddle", "camel#saddle", "skeleton_horse#saddle", "zombie_horse#saddle",
                "pig#saddle", "strider#saddle"}) {
            String[] at = mob.split("#");
            class_1299<?> type = class_7923.field_41177.method_63535(class_2960.method_60656(at[0]));
            layers.put(layer(at[0], at[1]), type == null ? standin.StandinModel.createData(1.0F, 1.0F)
                : standin.StandinModel.createData(type.method_18386().comp_2185(), type.method_18386().comp_2186()));
        }
        return layers;
    }

    private static class_5601 layer(String model, String name) {
        return new class_5601(class_2960.method_60656(model), name);
    }

    public class_630 method_32072(class_5601 layer) {
        class_5607 data = models.get(layer);
        if (data == null) throw new IllegalArgumentException("No model for layer " + layer);
        return data.method_32109();
    }
}
