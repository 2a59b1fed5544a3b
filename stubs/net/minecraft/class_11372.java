// Stand-in for the game's saved-data write view, writing into an NBT compound; the game can't be had here.
package net.minecraft;

public class class_11372 {
    private final class_2487 nbt;

    public class_11372(class_2487 nbt) {
        this.nbt = nbt;
    }

    public class_2487 nbt() { return nbt; }

    public void method_71464(String key, float value) { nbt.method_10548(key, value); }

    public void method_71465(String key, int value) { nbt.method_10569(key, value); }

    public void method_71469(String key, String value) { nbt.method_10582(key, value); }

    public void method_71472(String key, boolean value) { nbt.method_10556(key, value); }

    public <T> void method_71468(String key, com.mojang.serialization.Codec<T> codec, T value) {
        if (value != null) nbt.method_10566(key, codec.toNbt(value));
    }
}
