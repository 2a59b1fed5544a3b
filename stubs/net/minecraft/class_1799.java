// Stand-in for the game's item stack (item and count), with its packet codec and saved form; the
// game can't be had here.
package net.minecraft;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    /** Count (a var-int; 0 for an empty stack), then the item id. */
    public static final class_9139<class_9129, class_1799> field_49268 = class_9139.of((buf, stack) -> {
        if (stack.method_7960()) {
            class_2540.writeVarInt(buf, 0);
        } else {
            class_2540.writeVarInt(buf, stack.count);
            class_2540.writeString(buf, class_7923.field_41178.method_10221(stack.item).toString(), 32767);
        }
    }, buf -> {
        int count = class_2540.readVarInt(buf);
        if (count <= 0) return field_8037;
        return new class_1799(itemById(class_2540.readString(buf, 32767)), count);
    });

    private final class_1792 item;
    private final int count;

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    private static class_1792 itemById(String id) {
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_12829(id));
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    public boolean method_7960() { return this == field_8037 || item == class_1802.field_8162 || count <= 0; }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }

    public int method_7947() { return method_7960() ? 0 : count; }

    public boolean method_31574(class_1792 other) { return method_7909() == other; }

    public class_1799 method_7972() { return method_7960() ? field_8037 : new class_1799(item, count); }

    public <T> T method_58694(class_9331<T> type) { return method_7960() ? null : item.component(type); }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a == b || (a.method_7909() == b.method_7909() && a.method_7947() == b.method_7947());
    }

    class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", class_7923.field_41178.method_10221(item).toString());
        nbt.method_10569("count", count);
        return nbt;
    }

    static class_1799 fromNbt(class_2487 nbt) {
        return new class_1799(itemById(nbt.method_66564("id", "minecraft:air")), nbt.method_66565("count", 1));
    }

    @Override
    public String toString() { return method_7947() + " " + method_7909(); }
}
