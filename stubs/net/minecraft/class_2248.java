// Stand-in for the game's block: its default state and its name, registered by id so block ids can
// be checked; the game can't be had here.
package net.minecraft;

public class class_2248 {
    private final class_2680 defaultState = new class_2680(this);

    public class_2680 method_9564() { return defaultState; }

    /** The block's name, from its id (e.g. "oak_planks" gives "Oak Planks"). */
    public class_2561 method_9518() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return class_2561.method_43470(id == null ? "Block" : class_1792.titleCase(id.method_12832()));
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return id == null ? "unregistered block" : id.toString();
    }
}
