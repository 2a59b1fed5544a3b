// Stand-in for the game's items (the ones the mod names, armour, trim materials and templates, dyes
// and a few more, plus air); the game can't be had here.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public final class class_1802 {
    /**
     * Items wait here until bootstrap registers them. In the game, each item field is registered
     * in the registry as soon as it is created.
     */
    private static java.util.Map<String, class_1792> pending;
    private static final class_5321<class_2378<class_10394>> EQUIPMENT_ASSET = class_5321.ofRegistry(class_2960.method_60655("minecraft", "equipment_asset"));

    public static final class_1792 field_8162 = item("air", new class_1792.class_1793());
    /**
     * The game's carved pumpkin also draws a blur overlay over the view and can't be swapped into
     * place.
     */
    public static final class_1792 field_17519 = blockItem("carved_pumpkin", class_2246.field_10147, equippable(class_1304.field_6169, null));
    public static final class_1792 field_8693 = blockItem("jack_o_lantern", class_2246.field_10009, new class_1792.class_1793());
    public static final class_1792 field_8106 = blockItem("chest", class_2246.CHEST, new class_1792.class_1793());
    public static final class_1792 field_8247 = blockItem("trapped_chest", class_2246.TRAPPED_CHEST, new class_1792.class_1793());
    /**
     * Only the stack size is set here; the game's diamond sword also has durability and attack
     * attributes.
     */
    public static final class_1792 field_8802 = item("diamond_sword", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8805 = item("diamond_helmet", armor(class_1304.field_6169, "diamond"));
    public static final class_1792 field_8833 = item("elytra", equippable(class_1304.field_6174, "elytra").method_7889(1));
    public static final class_1792 field_8102 = item("bow", new class_1792.class_1793().method_7889(1).useTime(72000));
    public static final class_1792 field_8399 = item("crossbow", new class_1792.class_1793().method_7889(1).useTime(28));
    public static final class_1792 field_8107 = item("arrow", new class_1792.class_1793());
    public static final class_1792 field_8087 = item("tipped_arrow", new class_1792.class_1793());
    public static final class_1792 field_8639 = item("firework_rocket", new class_1792.class_1793());
    public static final class_1792 field_8574 = item("potion", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8436 = item("splash_potion", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8150 = item("lingering_potion", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8255 = item("shield", new class_1792.class_1793().method_7889(1).useTime(72000));
    public static final class_1792 field_8175 = item("saddle", equippable(class_1304.field_55946, "saddle").method_7889(1));
    public static final class_1792 field_8077 = item("barrier", new class_1792.class_1793());
    public static final class_1792 field_59724 = item("white_harness",
        equippable(class_1304.field_48824, "white_harness", class_1299.field_59668).method_7889(1));

    static {
        for (String slot : List.of("chestplate", "leggings", "boots")) item("diamond_" + slot, armor(slotOf(slot), "diamond"));
        for (String slot : List.of("helmet", "chestplate", "leggings", "boots")) item("iron_" + slot, armor(slotOf(slot), "iron"));
        item("wolf_armor", equippable(class_1304.field_48824, "armadillo_scute", class_1299.field_6055).method_7889(1));
        item("white_carpet", equippable(class_1304.field_48824, "white_carpet", class_1299.field_6074, class_1299.field_17714));
        for (String ingredient : class_8055.INGREDIENTS.keySet()) item(ingredient, new class_1792.class_1793());
        for (String pattern : class_8056.VANILLA) item(pattern + "_armor_trim_smithing_template", new class_1792.class_1793());
        for (class_1767 color : class_1767.values()) {
            String id = color.method_7792() + "_dye";
            add(id, new class_1769(color, settings(id, new class_1792.class_1793())));
        }
    }

    private class_1802() {
    }

    private static class_1304 slotOf(String armorPiece) {
        return switch (armorPiece) {
            case "helmet" -> class_1304.field_6169;
            case "chestplate" -> class_1304.field_6174;
            case "leggings" -> class_1304.field_6172;
            default -> class_1304.field_6166;
        };
    }

    /**
     * Armour here has only a slot, an asset and a stack size of one. The game's armour also
     * carries durability, protection attributes and a repair material.
     */
    private static class_1792.class_1793 armor(class_1304 slot, String asset) {
        return equippable(slot, asset).method_7889(1);
    }

    /** Settings for an item worn in the slot, drawn with the named equipment asset (none for null). */
    private static class_1792.class_1793 equippable(class_1304 slot, String asset, class_1299<?>... allowed) {
        Optional<class_5321<class_10394>> assetId = asset == null ? Optional.empty()
            : Optional.of(class_5321.method_29179(EQUIPMENT_ASSET, class_2960.method_60655("minecraft", asset)));
        Optional<List<class_1299<?>>> allowedEntities = allowed.length == 0 ? Optional.empty() : Optional.of(List.of(allowed));
        return new class_1792.class_1793().method_57349(class_9334.field_54196, new class_10192(slot, assetId, allowedEntities));
    }

    private static class_1792.class_1793 settings(String id, class_1792.class_1793 settings) {
        return settings.method_63686(class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("minecraft", id)));
    }

    private static class_1792 item(String id, class_1792.class_1793 settings) {
        return add(id, new class_1792(settings(id, settings)));
    }

    private static class_1792 blockItem(String id, class_2248 block, class_1792.class_1793 settings) {
        return add(id, new class_1747(block, settings(id, settings)));
    }

    private static class_1792 add(String id, class_1792 item) {
        if (pending == null) pending = new java.util.LinkedHashMap<>();
        pending.put(id, item);
        return item;
    }

    static void bootstrap() {
        pending.forEach((id, item) -> class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("minecraft", id), item));
    }
}
