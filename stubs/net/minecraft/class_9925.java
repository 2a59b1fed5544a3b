// Stand-in for the game's frame graph resource handle (a resource imported into a frame graph); the game can't be had here.
package net.minecraft;

public class class_9925<T> {
    final String name;
    final T value;

    class_9925(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return "Handle[" + name + "]";
    }
}
