// Stand-in for the game's saved-data read view, reading from an NBT compound; the game can't be had here.
package net.minecraft;

import java.util.Optional;

/**
 * A class over one compound here, while in the game the read view is an interface.
 */
public class class_11368 {
    private final class_2487 nbt;

    public class_11368(class_2487 nbt) {
        this.nbt = nbt;
    }

    public float method_71423(String key, float fallback) { return nbt.method_66563(key, fallback); }

    public int method_71424(String key, int fallback) { return nbt.method_66565(key, fallback); }

    public double method_71422(String key, double fallback) {
        return nbt.method_10580(key) instanceof Number n ? n.doubleValue() : fallback;
    }

    public String method_71428(String key, String fallback) { return nbt.method_66564(key, fallback); }

    public boolean method_71433(String key, boolean fallback) { return nbt.method_66566(key, fallback); }

    public <T> Optional<T> method_71426(String key, com.mojang.serialization.Codec<T> codec) {
        Object value = nbt.method_10580(key);
        return value == null ? Optional.empty() : Optional.ofNullable(codec.fromNbt(value));
    }
}
