// Stand-in for the game's entity types: factory, spawn group, dimensions and id, with the vanilla
// types' sizes; the game can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1299<T extends class_1297> {
    static final List<class_1299<?>> VANILLA = new ArrayList<>();
    private static final List<String> VANILLA_IDS = new ArrayList<>();

    public static final class_1299<class_1657> field_6097 = vanilla("player", 0.6F, 1.8F);
    public static final class_1299<class_1308> field_6051 = vanilla("zombie", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6137 = vanilla("skeleton", 0.6F, 1.99F);
    public static final class_1299<class_1308> field_6076 = vanilla("wither_skeleton", 0.7F, 2.4F);
    public static final class_1299<class_1308> field_6098 = vanilla("stray", 0.6F, 1.99F);
    public static final class_1299<class_1308> field_6091 = vanilla("enderman", 0.6F, 2.9F);
    public static final class_1299<class_1308> field_6085 = vanilla("cow", 0.9F, 1.4F);
    public static final class_1299<class_1308> field_6093 = vanilla("pig", 0.9F, 0.9F);
    public static final class_1299<class_1308> field_6115 = vanilla("sheep", 0.9F, 1.3F);
    public static final class_1299<class_1308> field_6107 = vanilla("ghast", 4.0F, 4.0F);
    public static final class_1299<class_1308> field_6119 = vanilla("wither", 0.9F, 3.5F);
    public static final class_1299<class_1308> field_6079 = vanilla("spider", 1.4F, 0.9F);
    public static final class_1299<class_1308> field_6069 = vanilla("slime", 0.52F, 0.52F);
    public static final class_1299<class_1308> field_6099 = vanilla("blaze", 0.6F, 1.8F);
    public static final class_1299<class_1308> field_6078 = vanilla("phantom", 0.9F, 0.5F);
    public static final class_1299<class_1308> field_6071 = vanilla("husk", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6123 = vanilla("drowned", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6054 = vanilla("zombie_villager", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6095 = vanilla("giant", 3.6F, 12.0F);
    public static final class_1299<class_1308> field_22281 = vanilla("piglin", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_25751 = vanilla("piglin_brute", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6050 = vanilla("zombified_piglin", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6105 = vanilla("pillager", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6117 = vanilla("vindicator", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6090 = vanilla("evoker", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6065 = vanilla("illusioner", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6145 = vanilla("witch", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6046 = vanilla("creeper", 0.6F, 1.7F);
    public static final class_1299<class_1308> field_6084 = vanilla("cave_spider", 0.7F, 0.5F);
    public static final class_1299<class_1308> field_6125 = vanilla("silverfish", 0.4F, 0.3F);
    public static final class_1299<class_1308> field_6128 = vanilla("endermite", 0.4F, 0.3F);
    public static final class_1299<class_1308> field_49148 = vanilla("bogged", 0.6F, 1.99F);
    public static final class_1299<class_1308> field_6102 = vanilla("magma_cube", 0.52F, 0.52F);
    public static final class_1299<class_1308> field_6118 = vanilla("guardian", 0.85F, 0.85F);
    public static final class_1299<class_1308> field_6086 = vanilla("elder_guardian", 1.9975F, 1.9975F);
    public static final class_1299<class_1308> field_6109 = vanilla("shulker", 1.0F, 1.0F);
    public static final class_1299<class_1308> field_6059 = vanilla("vex", 0.4F, 0.8F);
    public static final class_1299<class_1308> field_6134 = vanilla("ravager", 1.95F, 2.2F);
    public static final class_1299<class_1308> field_21973 = vanilla("hoglin", 1.3965F, 1.4F);
    public static final class_1299<class_1308> field_23696 = vanilla("zoglin", 1.3965F, 1.4F);
    public static final class_1299<class_1308> field_38095 = vanilla("warden", 0.9F, 2.9F);
    public static final class_1299<class_1308> field_6114 = vanilla("squid", 0.8F, 0.8F);
    public static final class_1299<class_1308> field_28402 = vanilla("glow_squid", 0.8F, 0.8F);
    public static final class_1299<class_1308> field_6087 = vanilla("dolphin", 0.9F, 0.6F);
    public static final class_1299<class_1308> field_6113 = vanilla("turtle", 1.2F, 0.4F);
    public static final class_1299<class_1308> field_28315 = vanilla("axolotl", 0.75F, 0.42F);
    public static final class_1299<class_1308> field_37419 = vanilla("frog", 0.5F, 0.5F);
    public static final class_1299<class_1308> field_37420 = vanilla("tadpole", 0.4F, 0.3F);
    public static final class_1299<class_1308> field_6070 = vanilla("cod", 0.5F, 0.3F);
    public static final class_1299<class_1308> field_6073 = vanilla("salmon", 0.7F, 0.4F);
    public static final class_1299<class_1308> field_6062 = vanilla("pufferfish", 0.7F, 0.7F);
    public static final class_1299<class_1308> field_6111 = vanilla("tropical_fish", 0.5F, 0.4F);
    public static final class_1299<class_1308> field_6132 = vanilla("chicken", 0.4F, 0.7F);
    public static final class_1299<class_1308> field_6143 = vanilla("mooshroom", 0.9F, 1.4F);
    public static final class_1299<class_1308> field_6140 = vanilla("rabbit", 0.49F, 0.6F);
    public static final class_1299<class_1308> field_6055 = vanilla("wolf", 0.6F, 0.85F);
    public static final class_1299<class_1308> field_16281 = vanilla("cat", 0.6F, 0.7F);
    public static final class_1299<class_1308> field_6081 = vanilla("ocelot", 0.6F, 0.7F);
    public static final class_1299<class_1308> field_17943 = vanilla("fox", 0.6F, 0.7F);
    public static final class_1299<class_1308> field_20346 = vanilla("bee", 0.7F, 0.6F);
    public static final class_1299<class_1308> field_6108 = vanilla("bat", 0.5F, 0.9F);
    public static final class_1299<class_1308> field_6146 = vanilla("panda", 1.3F, 1.25F);
    public static final class_1299<class_1308> field_6042 = vanilla("polar_bear", 1.4F, 1.4F);
    public static final class_1299<class_1308> field_30052 = vanilla("goat", 0.9F, 1.3F);
    public static final class_1299<class_1308> field_47754 = vanilla("armadillo", 0.7F, 0.65F);
    public static final class_1299<class_1308> field_42622 = vanilla("sniffer", 1.9F, 1.75F);
    public static final class_1299<class_1308> field_6139 = vanilla("horse", 1.3965F, 1.6F);
    public static final class_1299<class_1308> field_6067 = vanilla("donkey", 1.3965F, 1.5F);
    public static final class_1299<class_1308> field_6057 = vanilla("mule", 1.3965F, 1.6F);
    public static final class_1299<class_1308> field_40116 = vanilla("camel", 1.7F, 2.375F);
    public static final class_1299<class_1308> field_6074 = vanilla("llama", 0.9F, 1.87F);
    public static final class_1299<class_1308> field_17714 = vanilla("trader_llama", 0.9F, 1.87F);
    public static final class_1299<class_1308> field_6075 = vanilla("skeleton_horse", 1.3965F, 1.6F);
    public static final class_1299<class_1308> field_6048 = vanilla("zombie_horse", 1.3965F, 1.6F);
    public static final class_1299<class_1308> field_23214 = vanilla("strider", 0.9F, 1.7F);
    public static final class_1299<class_1308> field_6077 = vanilla("villager", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_17713 = vanilla("wandering_trader", 0.6F, 1.95F);
    public static final class_1299<class_1308> field_6147 = vanilla("iron_golem", 1.4F, 2.7F);
    public static final class_1299<class_1308> field_6047 = vanilla("snow_golem", 0.7F, 1.9F);
    public static final class_1299<class_1308> field_38384 = vanilla("allay", 0.35F, 0.6F);
    public static final class_1299<class_1308> field_6104 = vanilla("parrot", 0.5F, 0.9F);
    public static final class_1299<class_1308> field_47244 = vanilla("breeze", 0.6F, 1.77F);
    public static final class_1299<class_1308> field_54560 = vanilla("creaking", 0.9F, 2.7F);
    public static final class_1299<class_1308> field_6116 = vanilla("ender_dragon", 16.0F, 8.0F);
    public static final class_1299<class_1309> field_6131 = vanilla("armor_stand", 0.5F, 1.975F);
    public static final class_1299<class_1308> field_59668 = vanilla("happy_ghast", 4.0F, 4.0F);
    static final class_1299<class_1308> NAUTILUS = vanilla("nautilus", 0.875F, 0.95F);
    static final class_1299<class_1308> ZOMBIE_NAUTILUS = vanilla("zombie_nautilus", 0.875F, 0.95F);

    private final class_4049<T> factory;
    private final class_1311 spawnGroup;
    private final class_4048 dimensions;
    private final class_5321<class_1299<?>> key;

    private class_1299(class_4049<T> factory, class_1311 spawnGroup, class_4048 dimensions, class_5321<class_1299<?>> key) {
        this.factory = factory;
        this.spawnGroup = spawnGroup;
        this.dimensions = dimensions;
        this.key = key;
    }

    /** A vanilla type: the player can't be created from its type; the others are plain stand-in mobs. */
    @SuppressWarnings("unchecked")
    private static <T extends class_1297> class_1299<T> vanilla(String id, float width, float height) {
        class_4049<T> factory = id.equals("player") ? null
            : (type, world) -> (T) new standin.StandinMob((class_1299<? extends class_1308>) (class_1299<?>) type, world);
        // All vanilla types share one spawn group, field_6302, in this stub, unlike the game,
        // where groups differ by type (a cow's is CREATURE, the player's MISC).
        class_1299<T> type = new class_1299<>(factory, class_1311.field_6302, class_4048.method_18384(width, height),
            class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("minecraft", id)));
        VANILLA.add(type);
        VANILLA_IDS.add(id);
        return type;
    }

    static void bootstrap() {
        for (int i = 0; i < VANILLA.size(); i++) {
            class_2378.method_10230(class_7923.field_41177, class_2960.method_60655("minecraft", VANILLA_IDS.get(i)), VANILLA.get(i));
        }
    }

    /** A new entity of this type in the world, or null for a type that can't be created here. */
    public T method_5883(class_1937 world, class_3730 reason) {
        return factory == null ? null : factory.create(this, world);
    }

    public class_4048 method_18386() { return dimensions; }

    public boolean method_20210(class_6862<class_1299<?>> tag) { return class_3483.contains(tag, this); }

    @Override
    public String toString() { return key.method_29177().toString(); }

    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    public static class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private final class_1311 spawnGroup;
        private class_4048 dimensions = class_4048.method_18384(0.6F, 1.8F);

        private class_1300(class_4049<T> factory, class_1311 spawnGroup) {
            this.factory = factory;
            this.spawnGroup = spawnGroup;
        }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 spawnGroup) {
            return new class_1300<>(factory, spawnGroup);
        }

        public class_1300<T> method_17687(float width, float height) {
            this.dimensions = class_4048.method_18384(width, height);
            return this;
        }

        public class_1299<T> method_5905(class_5321<class_1299<?>> key) {
            return new class_1299<>(factory, spawnGroup, dimensions, key);
        }
    }
}
