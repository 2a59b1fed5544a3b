// Stand-in for the game's default attribute registry (what each living entity type starts with);
// the game can't be had here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_5135 {
    private static final Map<class_1299<?>, class_5132> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put(class_1299.field_6097, class_1308.method_26828().method_26866());
        // The other vanilla living types start with a mob's attributes.
        for (class_1299<?> type : class_1299.VANILLA) DEFAULTS.putIfAbsent(type, class_1308.method_26828().method_26866());
    }

    private class_5135() {
    }

    public static void register(class_1299<?> type, class_5132 container) {
        DEFAULTS.put(type, container);
    }

    /** A living entity type without registered attributes can't be created, as in the game. */
    public static class_5132 method_26873(class_1299<?> type) {
        class_5132 container = DEFAULTS.get(type);
        if (container == null) throw new IllegalStateException("No default attributes registered for " + type);
        return container;
    }
}
