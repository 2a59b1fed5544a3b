// Stand-in for the game's equipment asset keys; the game can't be had here.
package net.minecraft;

public final class class_10191 {
    private static final class_5321<class_2378<class_10394>> REGISTRY =
            class_5321.ofRegistry(class_2960.method_60655("minecraft", "equipment_asset"));
    public static final class_5321<class_10394> field_54144 =
            class_5321.method_29179(REGISTRY, class_2960.method_60655("minecraft", "trader_llama"));

    private class_10191() {
    }
}
