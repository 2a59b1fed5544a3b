// Stand-in for the game's enchantment (which items it applies to, by item id),
// with a few vanilla ones; the game can't be had here.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class class_1887 {
    private static final List<String> ARMOR = List.of("_helmet", "_chestplate", "_leggings", "_boots");
    static final Map<String, class_1887> VANILLA = new LinkedHashMap<>();

    static {
        VANILLA.put("protection", new class_1887(ARMOR));
        VANILLA.put("sharpness", new class_1887(List.of("_sword", "_axe")));
        VANILLA.put("power", new class_1887(List.of("bow")));
        VANILLA.put("quick_charge", new class_1887(List.of("crossbow")));
        VANILLA.put("unbreaking", new class_1887(List.of("_helmet", "_chestplate", "_leggings", "_boots",
            "_sword", "_axe", "_pickaxe", "_shovel", "_hoe", "bow", "crossbow", "elytra", "shield", "trident", "mace")));
    }

    /** Item id paths this enchantment applies to: an entry starting with '_' is a suffix, others the whole path. */
    private final List<String> supportedPaths;

    private class_1887(List<String> supportedPaths) {
        this.supportedPaths = supportedPaths;
    }

    public boolean method_8192(class_1799 stack) {
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        if (stack.method_7960() || id == null) return false;
        String path = id.method_12832();
        return supportedPaths.stream().anyMatch(p -> p.startsWith("_") ? path.endsWith(p) : path.equals(p));
    }
}
