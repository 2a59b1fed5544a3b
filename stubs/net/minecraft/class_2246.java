// Stand-in for the game's blocks (the ones the mod names, plus a few common ones); the game can't
// be had here.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2246 {
    /**
     * Blocks wait here until bootstrap registers them. In the game, block fields are registered as
     * soon as they are created.
     */
    private static Map<String, class_2248> pending;

    public static final class_2248 field_10124 = block("air");
    public static final class_2248 field_10340 = block("stone");
    public static final class_2248 field_10147 = block("carved_pumpkin");
    public static final class_2248 field_10009 = block("jack_o_lantern");
    static final class_2248 CHEST = block("chest");
    static final class_2248 TRAPPED_CHEST = block("trapped_chest");
    public static final class_2248 field_10559 = block("brown_mushroom");
    public static final class_2248 field_10251 = block("red_mushroom");
    // Grass-like plants.
    public static final class_2248 field_10479 = block("short_grass");
    public static final class_2248 field_10214 = block("tall_grass");
    public static final class_2248 field_10112 = block("fern");
    public static final class_2248 field_10313 = block("large_fern");
    public static final class_2248 field_10428 = block("dead_bush");
    public static final class_2248 field_56454 = block("bush");
    public static final class_2248 field_56562 = block("short_dry_grass");
    public static final class_2248 field_56563 = block("tall_dry_grass");
    public static final class_2248 field_10376 = block("seagrass");
    public static final class_2248 field_10238 = block("tall_seagrass");
    // Flowers.
    public static final class_2248 field_10182 = block("dandelion");
    public static final class_2248 field_10449 = block("poppy");
    public static final class_2248 field_10086 = block("blue_orchid");
    public static final class_2248 field_10226 = block("allium");
    public static final class_2248 field_10573 = block("azure_bluet");
    public static final class_2248 field_10270 = block("red_tulip");
    public static final class_2248 field_10048 = block("orange_tulip");
    public static final class_2248 field_10156 = block("white_tulip");
    public static final class_2248 field_10315 = block("pink_tulip");
    public static final class_2248 field_10554 = block("oxeye_daisy");
    public static final class_2248 field_9995 = block("cornflower");
    public static final class_2248 field_10548 = block("lily_of_the_valley");
    public static final class_2248 field_10606 = block("wither_rose");
    public static final class_2248 field_10583 = block("sunflower");
    public static final class_2248 field_10378 = block("lilac");
    public static final class_2248 field_10430 = block("rose_bush");
    public static final class_2248 field_10003 = block("peony");
    public static final class_2248 field_55060 = block("open_eyeblossom");
    public static final class_2248 field_55061 = block("closed_eyeblossom");
    public static final class_2248 field_42734 = block("torchflower");
    public static final class_2248 field_43229 = block("pink_petals");
    public static final class_2248 field_55741 = block("cactus_flower");
    public static final class_2248 field_56564 = block("wildflowers");

    private static final String[] OTHERS = {
        "granite", "diorite", "andesite", "grass_block", "dirt", "cobblestone", "oak_planks", "sand", "gravel",
        "oak_log", "oak_leaves", "glass", "bricks", "bookshelf", "obsidian", "ice", "snow_block", "clay", "pumpkin",
        "netherrack", "glowstone", "white_wool", "gold_block", "iron_block", "diamond_block", "crafting_table",
        "furnace", "torch", "lantern", "tnt"
    };

    private class_2246() {
    }

    private static class_2248 block(String id) {
        // Every block is a plain block with no settings, so flowers and plants here lack the
        // game's own subclasses and behaviour.
        class_2248 block = new class_2248();
        if (pending == null) pending = new LinkedHashMap<>();
        pending.put(id, block);
        return block;
    }

    static void bootstrap() {
        // Unlike the game, where every block has a field, these exist only by id after bootstrap.
        for (String id : OTHERS) block(id);
        pending.forEach((id, block) -> class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("minecraft", id), block));
    }
}
