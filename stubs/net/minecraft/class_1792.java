// Stand-in for the game's item: its registry key, default components, stack size, use time and (for
// spawn eggs) entity type; the game can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_1792 {
    private final class_5321<class_1792> key;
    private final Map<class_9331<?>, Object> components;
    private final class_1299<?> spawnEggType;
    private final int maxCount;
    private final int useTime;

    public class_1792(class_1793 settings) {
        this.key = settings.key;
        this.components = Map.copyOf(settings.components);
        this.spawnEggType = settings.spawnEggType;
        this.maxCount = settings.maxCount;
        this.useTime = settings.useTime;
    }

    @SuppressWarnings("unchecked")
    <T> T component(class_9331<T> type) {
        return (T) components.get(type);
    }

    Map<class_9331<?>, Object> components() { return components; }

    class_1299<?> spawnEggType() { return spawnEggType; }

    public int method_7882() { return maxCount; }

    /** Used on a block: most items do nothing there, it passes. */
    public class_1269 method_7884(class_1838 context) { return class_1269.field_5811; }

    /** How long the item can be used (drawn, charged), in ticks; 0 for items that aren't used. */
    int useTime() { return useTime; }

    /** The item's name, from its id (e.g. "diamond_sword" gives "Diamond Sword"). */
    public class_2561 method_7848() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return class_2561.method_43470(id == null ? "Item" : titleCase(id.method_12832()));
    }

    static String titleCase(String path) {
        List<String> words = new ArrayList<>();
        for (String word : path.split("_")) {
            if (!word.isEmpty()) words.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return String.join(" ", words);
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "unregistered item" : id.toString();
    }

    public static class class_1793 {
        private class_5321<class_1792> key;
        private final Map<class_9331<?>, Object> components = new HashMap<>();
        private class_1299<?> spawnEggType;
        private int maxCount = 64;
        private int useTime;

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

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        class_1793 useTime(int ticks) {
            this.useTime = ticks;
            return this;
        }
    }

    /** What a tooltip is built against: the world it is shown in (may be null). */
    public static final class class_9635 {
        private final class_1937 world;

        private class_9635(class_1937 world) {
            this.world = world;
        }

        public static class_9635 method_59528(class_1937 world) { return new class_9635(world); }

        public class_1937 world() { return world; }
    }
}
