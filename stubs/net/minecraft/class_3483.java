// Stand-in for the game's entity type tags (the ones the mod checks) and what each holds; the game
// can't be had here.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public final class class_3483 {
    /** Entity types that can wear a harness in the body slot. */
    public static final class_6862<class_1299<?>> field_56243 = tag("can_equip_harness");
    /** Entity types that can wear nautilus armour. */
    public static final class_6862<class_1299<?>> field_63249 = tag("can_wear_nautilus_armor");

    private static final Map<class_6862<class_1299<?>>, Set<String>> MEMBERS = Map.of(
        field_56243, Set.of("minecraft:happy_ghast"),
        field_63249, Set.of("minecraft:nautilus", "minecraft:zombie_nautilus"));

    private class_3483() {
    }

    private static class_6862<class_1299<?>> tag(String id) {
        return class_6862.method_40092(class_7924.field_41266, class_2960.method_60655("minecraft", id));
    }

    /** Whether the tag holds the entity type. */
    static boolean contains(class_6862<class_1299<?>> tag, class_1299<?> type) {
        class_2960 id = class_7923.field_41177.method_10221(type);
        return id != null && MEMBERS.getOrDefault(tag, Set.of()).contains(id.toString());
    }
}
