// Stand-in for the game's item stack: item, count and the components set on it over the item's
// defaults, with its packet codec and saved form; the game can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    /**
     * Count (a var-int; 0 for an empty stack), then the item id, then the changed components that
     * have a packet codec: their number, and per component its name, whether it is set (or removed)
     * and its value.
     */
    public static final class_9139<class_9129, class_1799> field_49268 = class_9139.of((buf, stack) -> {
        if (stack.method_7960()) {
            class_2540.writeVarInt(buf, 0);
            return;
        }
        class_2540.writeVarInt(buf, stack.count);
        class_2540.writeString(buf, class_7923.field_41178.method_10221(stack.item).toString(), 32767);
        List<Map.Entry<class_9331<?>, Optional<Object>>> sent = new ArrayList<>();
        stack.changes.entrySet().stream().filter(e -> e.getKey().packetCodec() != null).forEach(sent::add);
        class_2540.writeVarInt(buf, sent.size());
        for (Map.Entry<class_9331<?>, Optional<Object>> e : sent) {
            class_2540.writeString(buf, e.getKey().name(), 256);
            buf.writeBoolean(e.getValue().isPresent());
            if (e.getValue().isPresent()) codec(e.getKey()).encode(buf, e.getValue().get());
        }
    }, buf -> {
        int count = class_2540.readVarInt(buf);
        if (count <= 0) return field_8037;
        class_1799 stack = new class_1799(itemById(class_2540.readString(buf, 32767)), count);
        int changed = class_2540.readVarInt(buf);
        for (int i = 0; i < changed; i++) {
            class_9331<?> type = class_9334.byName(class_2540.readString(buf, 256));
            if (type == null || type.packetCodec() == null) throw new IllegalArgumentException("Unknown item component");
            stack.changes.put(type, buf.readBoolean() ? Optional.of(codec(type).decode(buf)) : Optional.empty());
        }
        return stack;
    });

    private final class_1792 item;
    private final int count;
    /** Components set (present) or removed (empty) on this stack, over the item's defaults. */
    private final Map<class_9331<?>, Optional<Object>> changes = new LinkedHashMap<>();

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    @SuppressWarnings("unchecked")
    private static class_9139<? super class_9129, Object> codec(class_9331<?> type) {
        return (class_9139<? super class_9129, Object>) type.packetCodec();
    }

    private static class_1792 itemById(String id) {
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_12829(id));
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    public boolean method_7960() { return this == field_8037 || item == class_1802.field_8162 || count <= 0; }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }

    public int method_7947() { return method_7960() ? 0 : count; }

    public int method_7914() { return item.method_7882(); }

    /** How long the stack can be used by the entity (a bow's draw time), in ticks. */
    public int method_7935(class_1309 user) { return method_7960() ? 0 : item.useTime(); }

    public boolean method_31574(class_1792 other) { return method_7909() == other; }

    public class_1799 method_7972() { return method_46651(method_7947()); }

    /** A copy with the same components and the given count. */
    public class_1799 method_46651(int count) {
        if (method_7960() || count <= 0) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.changes.putAll(changes);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) {
        if (method_7960()) return null;
        Optional<Object> changed = changes.get(type);
        return changed != null ? (T) changed.orElse(null) : item.component(type);
    }

    /** Sets a component on this stack; returns the previous value. */
    public <T> T method_57379(class_9331<T> type, T value) {
        T previous = method_58694(type);
        if (this != field_8037) changes.put(type, Optional.ofNullable(value));
        return previous;
    }

    /** Removes a component from this stack; returns the removed value. */
    public <T> T method_57381(class_9331<T> type) {
        T previous = method_58694(type);
        if (this != field_8037) changes.put(type, Optional.empty());
        return previous;
    }

    private Map<class_9331<?>, Object> components() {
        Map<class_9331<?>, Object> all = new HashMap<>(item.components());
        changes.forEach((type, value) -> {
            if (value.isPresent()) all.put(type, value.get());
            else all.remove(type);
        });
        return all;
    }

    public class_2561 method_7964() { return method_7909().method_7848(); }

    /** The tooltip lines: the name, then (for the advanced kind) the item id. */
    public List<class_2561> method_7950(class_1792.class_9635 context, class_1657 player, class_1836 type) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(method_7964());
        if (type.method_8035() && !method_7960()) {
            lines.add(class_2561.method_43470(String.valueOf(class_7923.field_41178.method_10221(item))));
        }
        return lines;
    }

    /** Same item and same components (counts may differ). */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (a == b) return true;
        if (a.method_7909() != b.method_7909()) return false;
        return a.method_7960() || a.components().equals(b.components());
    }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a == b || (method_31577(a, b) && a.method_7947() == b.method_7947());
    }

    class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", class_7923.field_41178.method_10221(item).toString());
        nbt.method_10569("count", count);
        class_9279 customData = method_58694(class_9334.field_49628);
        if (customData != null && changes.containsKey(class_9334.field_49628)) nbt.method_10566("custom_data", customData.method_57461());
        return nbt;
    }

    static class_1799 fromNbt(class_2487 nbt) {
        class_1799 stack = new class_1799(itemById(nbt.method_66564("id", "minecraft:air")), nbt.method_66565("count", 1));
        nbt.method_10562("custom_data").ifPresent(data -> stack.method_57379(class_9334.field_49628, class_9279.method_57456(data)));
        return stack;
    }

    @Override
    public String toString() { return method_7947() + " " + method_7909(); }
}
