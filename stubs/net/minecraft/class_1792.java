// Stand-in for the game's item: its registry key, components and (for spawn eggs) entity type;
// the game can't be had here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1792 {
    private final class_5321<class_1792> key;
    private final Map<class_9331<?>, Object> components;
    private final class_1299<?> spawnEggType;

    public class_1792(class_1793 settings) {
        this.key = settings.key;
        this.components = Map.copyOf(settings.components);
        this.spawnEggType = settings.spawnEggType;
    }

    @SuppressWarnings("unchecked")
    <T> T component(class_9331<T> type) {
        return (T) components.get(type);
    }

    class_1299<?> spawnEggType() { return spawnEggType; }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "unregistered item" : id.toString();
    }

    public static class class_1793 {
        private class_5321<class_1792> key;
        private final Map<class_9331<?>, Object> components = new HashMap<>();
        private class_1299<?> spawnEggType;

        public class_1793 method_63686(class_5321<class_1792> key) {
            this.key = key;
            return this;
        }

        public <T> class_1793 method_57349(class_9331<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public class_1793 method_72499(class_1299<?> type) {
            this.spawnEggType = type;
            return this;
        }
    }
}
