// Stand-in for the game's data component types; the game can't be had here.
package net.minecraft;

public final class class_9334 {
    public static final class_9331<class_10192> field_54196 = new class_9331<>("equippable");

    private class_9334() {
    }
}
