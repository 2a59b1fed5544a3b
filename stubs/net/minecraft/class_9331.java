// Stand-in for the game's data component type: a name and (for the ones sent with item stacks) a
// packet codec; the game can't be had here.
package net.minecraft;

public record class_9331<T>(String name, class_9139<? super class_9129, T> packetCodec) {
    /** A component type that is not sent over the network. */
    public class_9331(String name) {
        this(name, null);
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
