// Stand-in for the game's registry: holds what is registered, by id, in order; the game can't be had here.
package net.minecraft;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> implements Iterable<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new java.util.IdentityHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T value) {
        return registry.add(key.method_29177(), value);
    }

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        return registry.add(id, value);
    }

    private <R extends T> R add(class_2960 id, R value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + key.method_29177());
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    /** The id a value is registered under, or null. */
    public class_2960 method_10221(T value) {
        return ids.get(value);
    }

    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    /** The value registered under the id, or null. */
    public T method_63535(class_2960 id) {
        return byId.get(id);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
