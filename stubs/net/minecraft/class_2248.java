// Stand-in for the game's block: registered by id so block ids can be checked; the game can't be had here.
package net.minecraft;

public class class_2248 {
    private static final String[] VANILLA = {
        "air", "stone", "granite", "diorite", "andesite", "grass_block", "dirt", "cobblestone", "oak_planks",
        "sand", "gravel", "oak_log", "oak_leaves", "glass", "bricks", "bookshelf", "obsidian", "ice", "snow_block",
        "clay", "pumpkin", "carved_pumpkin", "jack_o_lantern", "netherrack", "glowstone", "white_wool", "gold_block",
        "iron_block", "diamond_block", "crafting_table", "furnace", "chest", "torch", "lantern", "tnt"
    };

    static void bootstrap() {
        for (String id : VANILLA) {
            class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("minecraft", id), new class_2248());
        }
    }
}
