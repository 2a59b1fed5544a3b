// Stand-in for the game's data component type; the game can't be had here.
package net.minecraft;

public record class_9331<T>(String name) {
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
