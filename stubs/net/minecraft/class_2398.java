// Stand-in for the game's particle types (flame and some other simple ones, plus a few that take
// options); the game can't be had here.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2398 {
    private static Map<String, class_2396<?>> pending;

    public static final class_2400 field_11240 = simple("flame");

    private static final String[] SIMPLE = {
        "angry_villager", "bubble", "cloud", "crit", "damage_indicator", "dragon_breath", "drip_lava", "drip_water",
        "enchant", "enchanted_hit", "end_rod", "explosion", "firework", "fishing", "happy_villager", "heart", "lava",
        "mycelium", "note", "poof", "portal", "rain", "smoke", "large_smoke", "snowflake", "soul_fire_flame",
        "splash", "totem_of_undying", "witch", "cherry_leaves", "glow", "electric_spark", "sonic_boom"
    };
    /** Types that take options (a block, an item, a colour), so they are not effects themselves. */
    private static final String[] WITH_OPTIONS = {"block", "item", "dust", "entity_effect", "falling_dust"};

    private class_2398() {
    }

    private static class_2400 simple(String id) {
        class_2400 type = new class_2400();
        if (pending == null) pending = new LinkedHashMap<>();
        pending.put(id, type);
        return type;
    }

    static void bootstrap() {
        for (String id : SIMPLE) simple(id);
        for (String id : WITH_OPTIONS) pending.put(id, new class_2396<>() { });
        pending.forEach((id, type) -> class_2378.method_10230(class_7923.field_41180, class_2960.method_60655("minecraft", id), type));
    }
}
