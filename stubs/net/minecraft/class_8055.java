// Stand-in for the game's armour trim materials: their keys, the vanilla ones with the item that
// provides each, and the look-up of a stack's material; the game can't be had here.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_8055 {
    /** Ingredient item id to material name, in the game's order. */
    static final Map<String, String> INGREDIENTS = new LinkedHashMap<>();

    static {
        INGREDIENTS.put("quartz", "quartz");
        INGREDIENTS.put("iron_ingot", "iron");
        INGREDIENTS.put("netherite_ingot", "netherite");
        INGREDIENTS.put("redstone", "redstone");
        INGREDIENTS.put("copper_ingot", "copper");
        INGREDIENTS.put("gold_ingot", "gold");
        INGREDIENTS.put("emerald", "emerald");
        INGREDIENTS.put("diamond", "diamond");
        INGREDIENTS.put("lapis_lazuli", "lapis");
        INGREDIENTS.put("amethyst_shard", "amethyst");
        INGREDIENTS.put("resin_brick", "resin");
    }

    public static final class_5321<class_8054> field_42013 = key("quartz");

    private class_8055() {
    }

    static class_5321<class_8054> key(String name) {
        return class_5321.method_29179(class_7924.field_42083, class_2960.method_60655("minecraft", name));
    }

    /** The trim material the stack's item provides, from the registries; empty for other items. */
    public static Optional<class_6880.class_6883<class_8054>> method_48440(class_7225.class_7874 registries, class_1799 stack) {
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        String material = id == null || !id.method_12836().equals("minecraft") ? null : INGREDIENTS.get(id.method_12832());
        if (material == null) return Optional.empty();
        return registries.method_46762(class_7924.field_42083).method_46746(key(material));
    }
}
