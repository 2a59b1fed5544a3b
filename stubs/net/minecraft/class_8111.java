// Stand-in for the game's damage type keys; the game can't be had here.
package net.minecraft;

public final class class_8111 {
    private static final class_5321<class_2378<class_8110>> REGISTRY = class_5321.ofRegistry(class_2960.method_60655("minecraft", "damage_type"));
    public static final class_5321<class_8110> field_42347 = class_5321.method_29179(REGISTRY, class_2960.method_60655("minecraft", "out_of_world"));
    public static final class_5321<class_8110> field_44869 = class_5321.method_29179(REGISTRY, class_2960.method_60655("minecraft", "generic_kill"));

    private class_8111() {
    }
}
