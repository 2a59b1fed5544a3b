// Stand-in for the game's particle type (registered by id; a type with options is not itself an
// effect); the game can't be had here.
package net.minecraft;

public class class_2396<T extends class_2394> {
    protected class_2396() {
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41180.method_10221(this);
        return id == null ? "unregistered particle type" : id.toString();
    }
}
