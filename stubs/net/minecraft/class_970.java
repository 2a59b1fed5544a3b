// Stand-in for the game's armor feature renderer (here only: whether a stack is drawn as armor in a
// slot); the game can't be had here.
package net.minecraft;

public final class class_970 {
    private class_970() {
    }

    /** True when the stack is equippable in that slot and names an equipment asset to draw. */
    public static boolean method_64081(class_1799 stack, class_1304 slot) {
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        return equippable != null && equippable.comp_3176().isPresent() && equippable.comp_3174() == slot;
    }
}
