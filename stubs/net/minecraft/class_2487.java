// Stand-in for the game's NBT compound: named values (numbers, strings, compounds) with a binary form; the game can't be had here.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class class_2487 {
    /** The compound's codec for saved data: a compound stands for itself. */
    public static final com.mojang.serialization.Codec<class_2487> field_25128 = new com.mojang.serialization.Codec<>() {
        @Override
        public Object toNbt(class_2487 value) { return value.method_10553(); }

        @Override
        public class_2487 fromNbt(Object nbt) { return nbt instanceof class_2487 c ? c.method_10553() : null; }
    };

    private final Map<String, Object> entries = new LinkedHashMap<>();

    public void method_10551(String key) { entries.remove(key); }

    public void method_10548(String key, float value) { entries.put(key, value); }

    public void method_10569(String key, int value) { entries.put(key, value); }

    public void method_10549(String key, double value) { entries.put(key, value); }

    public void method_10582(String key, String value) { entries.put(key, value); }

    /**
     * Stores a Boolean, which only method_66566 reads back; the game stores booleans as bytes, so
     * there its int getters read them as 0 or 1 and its boolean getter accepts any number, unlike
     * here.
     */
    public void method_10556(String key, boolean value) { entries.put(key, value); }

    public void method_10566(String key, Object value) { entries.put(key, value); }

    public Object method_10580(String key) { return entries.get(key); }

    public boolean method_33133() { return entries.isEmpty(); }

    public java.util.Set<String> method_10541() { return java.util.Collections.unmodifiableSet(entries.keySet()); }

    public Optional<String> method_10558(String key) {
        return entries.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }

    public Optional<Integer> method_10550(String key) {
        return entries.get(key) instanceof Number n ? Optional.of(n.intValue()) : Optional.empty();
    }

    public float method_66563(String key, float fallback) {
        return entries.get(key) instanceof Number n ? n.floatValue() : fallback;
    }

    public int method_66565(String key, int fallback) {
        return entries.get(key) instanceof Number n ? n.intValue() : fallback;
    }

    public String method_66564(String key, String fallback) {
        return entries.get(key) instanceof String s ? s : fallback;
    }

    public boolean method_66566(String key, boolean fallback) {
        return entries.get(key) instanceof Boolean b ? b : fallback;
    }

    public Optional<class_2487> method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? Optional.of(c) : Optional.empty();
    }

    /** A deep copy. */
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v instanceof class_2487 c ? c.method_10553() : v));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 other && entries.equals(other.entries);
    }

    @Override
    public int hashCode() { return entries.hashCode(); }

    @Override
    public String toString() { return entries.toString(); }

    // Binary form: entry count, then per entry a type byte, the key and the value.
    void write(ByteBuf buf) {
        // The game's binary compound has no entry count, ends with an end tag of type 0, and
        // writes keys and strings with a two-byte length in Java's modified UTF-8; this stub
        // writes a varint count and varint-length UTF-8 instead, so its bytes don't match the
        // game's.
        class_2540.writeVarInt(buf, entries.size());
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            Object v = e.getValue();
            int type = v instanceof Boolean ? 1 : v instanceof Integer ? 3 : v instanceof Float ? 5 : v instanceof Double ? 6
                : v instanceof String ? 8 : v instanceof class_2487 ? 10 : -1;
            if (type < 0) throw new IllegalArgumentException("Unsupported NBT value " + v.getClass());
            buf.writeByte(type);
            class_2540.writeString(buf, e.getKey(), 32767);
            switch (type) {
                case 1 -> buf.writeBoolean((Boolean) v);
                case 3 -> buf.writeInt((Integer) v);
                case 5 -> buf.writeFloat((Float) v);
                case 6 -> buf.writeDouble((Double) v);
                case 8 -> class_2540.writeString(buf, (String) v, 32767);
                default -> ((class_2487) v).write(buf);
            }
        }
    }

    static class_2487 read(ByteBuf buf) {
        class_2487 nbt = new class_2487();
        int count = class_2540.readVarInt(buf);
        for (int i = 0; i < count; i++) {
            int type = buf.readByte();
            String key = class_2540.readString(buf, 32767);
            Object v = switch (type) {
                case 1 -> buf.readBoolean();
                case 3 -> buf.readInt();
                case 5 -> buf.readFloat();
                case 6 -> buf.readDouble();
                case 8 -> class_2540.readString(buf, 32767);
                case 10 -> read(buf);
                default -> throw new IllegalArgumentException("Unknown NBT type " + type);
            };
            nbt.entries.put(key, v);
        }
        return nbt;
    }
}
