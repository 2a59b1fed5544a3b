// Stand-in for the game's entity data tracker: typed values by key, with change notification to
// the entity; the game can't be had here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class class_2945 {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();

    private final class_1297 entity;
    private final Entry<?>[] entries;

    private class_2945(class_1297 entity, Entry<?>[] entries) {
        this.entity = entity;
        this.entries = entries;
    }

    /** Ids are numbered per class, after those of its superclasses. */
    public static <T> class_2940<T> method_12791(Class<? extends class_1297> entityClass, class_2941<T> handler) {
        int id;
        if (LAST_IDS.containsKey(entityClass)) {
            id = LAST_IDS.get(entityClass) + 1;
        } else {
            int last = -1;
            for (Class<?> c = entityClass.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_IDS.containsKey(c)) {
                    last = LAST_IDS.get(c);
                    break;
                }
            }
            id = last + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_IDS.put(entityClass, id);
        return new class_2940<>(id, handler);
    }

    @SuppressWarnings("unchecked")
    private <T> Entry<T> entry(class_2940<T> key) {
        Entry<?> e = key.comp_2327() < entries.length ? entries[key.comp_2327()] : null;
        if (e == null || e.key != key) throw new IllegalArgumentException("Unknown tracked data " + key.comp_2327() + " for " + entity.getClass());
        return (Entry<T>) e;
    }

    /** The keys this tracker holds, in id order (the host copies their values to the client's copy). */
    public java.util.List<class_2940<?>> keys() {
        java.util.List<class_2940<?>> keys = new java.util.ArrayList<>();
        for (Entry<?> e : entries) if (e != null) keys.add(e.key);
        return keys;
    }

    public <T> T method_12789(class_2940<T> key) {
        return entry(key).value;
    }

    public <T> void method_12778(class_2940<T> key, T value) {
        Entry<T> e = entry(key);
        // Unlike the game, which also marks the entry and the tracker dirty so the value is sent
        // to clients, a change here only notifies the entity.
        if (!Objects.equals(e.value, value)) {
            e.value = value;
            entity.method_5674(key);
        }
    }

    private static final class Entry<T> {
        final class_2940<T> key;
        T value;

        Entry(class_2940<T> key, T value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class class_9222 {
        private final class_1297 entity;
        private final Entry<?>[] entries = new Entry<?>[255];

        public class_9222(class_1297 entity) {
            this.entity = entity;
        }

        public <T> class_9222 method_56912(class_2940<T> key, T value) {
            if (entries[key.comp_2327()] != null) throw new IllegalArgumentException("Duplicate id value for " + key.comp_2327() + "!");
            entries[key.comp_2327()] = new Entry<>(key, value);
            return this;
        }

        public class_2945 method_56914() {
            // The game's builder throws if any slot of its array is left without an entry; this
            // stub builds with the gaps left in.
            return new class_2945(entity, entries);
        }
    }
}
