// Stand-in for the game's entity data tracker: typed values by key, change notification to the
// entity and dirty tracking for syncing; the game can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class class_2945 {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();

    private final class_1297 entity;
    private final Entry<?>[] entries;
    private boolean dirty;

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

    public <T> T method_12789(class_2940<T> key) {
        return entry(key).value;
    }

    public <T> void method_12778(class_2940<T> key, T value) {
        Entry<T> e = entry(key);
        if (!Objects.equals(e.value, value)) {
            e.value = value;
            e.dirty = true;
            dirty = true;
            entity.method_5674(key);
        }
    }

    public boolean method_12786() {
        return dirty;
    }

    /** The changed values since the last call, cleared as they are taken; null when none changed. */
    public List<SerializedEntry<?>> method_12781() {
        if (!dirty) return null;
        List<SerializedEntry<?>> changed = new ArrayList<>();
        for (Entry<?> e : entries) {
            if (e != null && e.dirty) {
                e.dirty = false;
                changed.add(e.serialize());
            }
        }
        dirty = false;
        return changed;
    }

    /** Every value, for a newly tracking client. */
    public List<SerializedEntry<?>> method_46357() {
        List<SerializedEntry<?>> all = new ArrayList<>();
        for (Entry<?> e : entries) if (e != null) all.add(e.serialize());
        return all;
    }

    /** Applies values received from the other side, notifying the entity of each. */
    public void method_12779(List<SerializedEntry<?>> values) {
        for (SerializedEntry<?> v : values) apply(v);
    }

    @SuppressWarnings("unchecked")
    private <T> void apply(SerializedEntry<T> v) {
        Entry<T> e = (Entry<T>) entries[v.id()];
        if (!Objects.equals(e.value, v.value())) {
            e.value = v.value();
            entity.method_5674(e.key);
        }
    }

    public record SerializedEntry<T>(int id, class_2941<T> handler, T value) {
        public void write(class_9129 buf) {
            buf.writeByte(id);
            handler.method_56032().encode(buf, value);
        }
    }

    /** Reads values written by SerializedEntry.write, using this tracker's handlers. */
    public List<SerializedEntry<?>> readEntries(class_9129 buf, int count) {
        List<SerializedEntry<?>> values = new ArrayList<>();
        for (int i = 0; i < count; i++) values.add(readEntry(buf, entries[buf.readUnsignedByte()]));
        return values;
    }

    private static <T> SerializedEntry<T> readEntry(class_9129 buf, Entry<T> e) {
        return new SerializedEntry<>(e.key.comp_2327(), e.key.comp_2328(), e.key.comp_2328().method_56032().decode(buf));
    }

    private static final class Entry<T> {
        final class_2940<T> key;
        T value;
        boolean dirty;

        Entry(class_2940<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        SerializedEntry<T> serialize() {
            return new SerializedEntry<>(key.comp_2327(), key.comp_2328(), value);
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
            return new class_2945(entity, entries);
        }
    }
}
