// Stand-in for the game's default attribute container and its builder; the game can't be had here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps an unmodifiable copy of the builder's attribute values; reading an attribute never added
 * throws.
 */
public class class_5132 {
    private final Map<class_1320, Double> values;

    private class_5132(Map<class_1320, Double> values) {
        this.values = Map.copyOf(values);
    }

    public static class_5133 method_26861() {
        return new class_5133();
    }

    public double method_26864(class_1320 attribute) {
        Double value = values.get(attribute);
        if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute.name());
        return value;
    }

    public static class class_5133 {
        private final Map<class_1320, Double> values = new HashMap<>();

        public class_5133 method_26868(class_1320 attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        public class_5132 method_26866() {
            return new class_5132(values);
        }
    }
}
