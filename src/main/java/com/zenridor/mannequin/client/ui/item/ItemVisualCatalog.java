/*
 * Sorts each item in class_7923.field_41178 whose stack is not empty into a visual family, using a
 * key worked out from the item's registry path, and gives each family variant axes and UI
 * controls. The first lookup calls ensureInitialized, which fills both maps in one pass and then
 * runs validateCatalog. familyKey decides which group an item joins. buildFamily turns each group
 * into a VisualItemFamily whose default stack comes from the group's first item. Copper families
 * do not use their grouped items for axes: they rebuild oxidation and waxed variants from item
 * paths through copperVariantPath.
 */
package com.zenridor.mannequin.client.ui.item;

import com.zenridor.mannequin.client.ui.EquipmentSelectionHelper;
import com.zenridor.mannequin.entity.SpecialMobEquipmentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10192;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_1887;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class ItemVisualCatalog {
    /**
     * familyKey tries these in order and the first prefix match wins, so "red_wool" becomes
     * "dyed/wool", and "light_gray_wool" never matches "gray_" because startsWith checks from the
     * start of the path.
     */
    private static final String[] DYE_COLORS = {
            "white", "light_gray", "gray", "black", "brown", "red", "orange", "yellow",
            "lime", "green", "cyan", "light_blue", "blue", "purple", "magenta", "pink"
    };

    /**
     * Prefixes such as "oak_" do not catch "dark_oak_planks" or "pale_oak_planks", because the
     * match is anchored at the start of the path; "spruce_planks" becomes "wood/planks".
     */
    private static final String[] WOOD_TYPES = {
            "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
            "cherry", "pale_oak", "bamboo", "crimson", "warped"
    };

    /**
     * For example "iron_sword" becomes "material/sword". "copper" is here, so copper tools and
     * armour join material families before copperFamilyKey is ever reached.
     */
    private static final String[] MATERIAL_TYPES = {
            "wooden", "stone", "copper", "iron", "golden", "diamond", "netherite",
            "leather", "chainmail", "turtle"
    };

    /**
     * The empty entry comes first, so a path is first compared to the bases unchanged, and only
     * then with one stage prefix removed.
     */
    private static final String[] OXIDATION_PREFIXES = {
            "", "exposed_", "weathered_", "oxidized_"
    };

    /**
     * These are exact names, compared after an optional "waxed_" and one stage prefix have been
     * stripped.
     */
    private static final String[] COPPER_BASES = {
            "copper_block", "cut_copper", "cut_copper_stairs", "cut_copper_slab",
            "chiseled_copper", "copper_grate", "copper_bulb", "copper_door",
            "copper_trapdoor", "copper_golem_statue", "copper_bars", "copper_chain",
            "copper_chest", "copper_lantern", "lightning_rod"
    };

    /**
     * Insertion order follows the order in which each family's first item appears in the registry,
     * and families() returns that order.
     */
    private static final Map<class_2960, VisualItemFamily> FAMILY_BY_ID = new LinkedHashMap<>();
    /**
     * Every grouped item points at the single family built for its group.
     */
    private static final Map<class_1792, VisualItemFamily> FAMILY_BY_ITEM = new HashMap<>();
    /**
     * Written and checked only inside the synchronized ensureInitialized.
     */
    private static boolean initialized;

    private ItemVisualCatalog() {
    }

    /**
     * A null or empty stack returns empty without starting initialization. An item with no entry
     * also gives empty.
     */
    public static Optional<VisualItemFamily> familyForStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return Optional.empty();
        }
        ensureInitialized();
        return Optional.ofNullable(FAMILY_BY_ITEM.get(stack.method_7909()));
    }

    /**
     * The enchantment and trim checks use the given stack, not the family default. A stack with no
     * family gives false even if it could be enchanted.
     */
    public static boolean hasEditableSettings(class_1799 stack) {
        return familyForStack(stack)
                .map(family -> !family.variantAxes().isEmpty() || !family.controls().isEmpty()
                        || supportsEnchantmentSettings(stack) || supportsArmorTrimSettings(stack))
                .orElse(false);
    }

    /**
     * field_8833 is left out here; it is also the item that gets the elytra_spread control.
     * Otherwise the stack needs a field_54196 component whose slot method_5925 is field_6178 and
     * whose comp_3176 is present.
     */
    public static boolean supportsArmorTrimSettings(class_1799 stack) {
        if (stack == null || stack.method_7960() || stack.method_31574(class_1802.field_8833)) {
            return false;
        }
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        return equippable != null
                && equippable.comp_3174().method_5925() == class_1304.class_1305.field_6178
                && equippable.comp_3176().isPresent();
    }

    /**
     * Without a family the choice wraps the stack at count 1 under its own name. With a family it
     * uses the family's default stack, not the given one, and the family id as its key.
     */
    public static EquipmentSelectionHelper.EquipmentChoice createChoice(class_1799 stack) {
        Optional<VisualItemFamily> family = familyForStack(stack);
        if (family.isEmpty()) {
            return new EquipmentSelectionHelper.EquipmentChoice(stack.method_46651(1), stack.method_7964().getString());
        }
        VisualItemFamily visualFamily = family.get();
        class_1799 defaultStack = visualFamily.defaultStack().method_46651(1);
        return new EquipmentSelectionHelper.EquipmentChoice(defaultStack, defaultStack,
                visualFamily.displayName().getString(), visualFamily.familyId().toString(), false, false);
    }

    /**
     * Returns a fixed snapshot in FAMILY_BY_ID order.
     */
    public static List<VisualItemFamily> families() {
        ensureInitialized();
        return List.copyOf(FAMILY_BY_ID.values());
    }

    /**
     * Throws IllegalStateException at the first item without a family, or the first family whose
     * default stack or option stack is empty.
     */
    public static void validateCatalog() {
        ensureInitialized();
        for (class_1792 item : class_7923.field_41178) {
            if (new class_1799(item).method_7960()) {
                continue;
            }
            if (!FAMILY_BY_ITEM.containsKey(item)) {
                throw new IllegalStateException("Missing item visual family: " + class_7923.field_41178.method_10221(item));
            }
        }
        for (VisualItemFamily family : FAMILY_BY_ID.values()) {
            if (family.defaultStack().method_7960()) {
                throw new IllegalStateException("Empty default stack for visual family: " + family.familyId());
            }
            for (VariantAxis axis : family.variantAxes()) {
                for (VariantOption option : axis.options()) {
                    if (option.stack().method_7960()) {
                        throw new IllegalStateException("Empty variant option " + option.id() + " in family " + family.familyId());
                    }
                }
            }
        }
    }

    /**
     * Builds everything once. If validateCatalog throws, initialized is already true, so later
     * calls keep the filled maps and do not validate again.
     */
    private static synchronized void ensureInitialized() {
        if (initialized) {
            return;
        }

        // LinkedHashMap keeps groups in registry order, and that order becomes the family order
        // and each family's option order.
        Map<String, List<class_1792>> grouped = new LinkedHashMap<>();
        for (class_1792 item : class_7923.field_41178) {
            if (new class_1799(item).method_7960()) {
                continue;
            }
            class_2960 id = class_7923.field_41178.method_10221(item);
            // Only the path is used, so same-named paths from different namespaces fall into one
            // group.
            grouped.computeIfAbsent(familyKey(id.method_12832()), ignored -> new ArrayList<>()).add(item);
        }

        for (Map.Entry<String, List<class_1792>> entry : grouped.entrySet()) {
            VisualItemFamily family = buildFamily(entry.getKey(), entry.getValue());
            FAMILY_BY_ID.put(family.familyId(), family);
            for (class_1792 item : entry.getValue()) {
                FAMILY_BY_ITEM.put(item, family);
            }
        }

        // Set before validateCatalog, so the ensureInitialized call inside it returns at once
        // instead of rebuilding the maps.
        initialized = true;
        validateCatalog();
    }

    /**
     * Each option's id is the item's path, so generic axes identify choices by item path.
     */
    private static VisualItemFamily buildFamily(String familyKey, List<class_1792> items) {
        List<VariantOption> options = items.stream()
                .map(item -> {
                    class_1799 stack = new class_1799(item);
                    return new VariantOption(
                            class_7923.field_41178.method_10221(item).method_12832(),
                            variantOptionLabel(familyKey, stack),
                            stack
                    );
                })
                .toList();

        // Groups from ensureInitialized always hold at least one item, so the default is the first
        // grouped item's stack at count 1.
        class_1799 defaultStack = options.isEmpty() ? class_1799.field_8037 : options.get(0).stack().method_46651(1);
        // For example "dyed/wool" gives the id mannequin:visual_item/dyed/wool and, through
        // toTitle, the name "Wool".
        class_2960 familyId = class_2960.method_60655("mannequin", "visual_item/" + familyKey);
        class_2561 displayName = class_2561.method_43470(toTitle(familyKey));
        List<VariantAxis> axes = buildAxes(familyKey, options);
        // Controls come only from the default stack, so every item in a family shares them.
        List<VisualControl> controls = buildControls(defaultStack);
        return new VisualItemFamily(familyId, displayName, defaultStack, axes, controls);
    }

    private static List<VariantAxis> buildAxes(String familyKey, List<VariantOption> options) {
        // One option needs no chooser, so single-item families get no axes.
        if (options.size() <= 1) {
            return List.of();
        }

        String axisId = "variant";
        class_2561 label = class_2561.method_43470("Variant");

        if (familyKey.startsWith("dyed/")) {
            axisId = "color";
            label = class_2561.method_43470("Color");
        } else if (familyKey.startsWith("wood/")) {
            axisId = "wood_type";
            label = class_2561.method_43470("Wood Type");
        } else if (familyKey.startsWith("material/")) {
            // For example "material/helmet" keeps the generic "variant" axis, while
            // "material/sword" gets "material".
            if (isHumanoidArmorSuffix(familyKey.substring("material/".length()))) {
                axisId = "variant";
                label = class_2561.method_43470("Variant");
            } else {
                axisId = "material";
                label = class_2561.method_43470("Material");
            }
        } else if (familyKey.startsWith("copper/")) {
            // Copper axes are resolved by name, and the grouped options are discarded.
            return buildCopperAxes(familyKey);
        } else if (familyKey.equals("spawn_egg")) {
            axisId = "entity";
            label = class_2561.method_43470("Entity");
        } else if (familyKey.equals("music_disc")) {
            axisId = "track";
            label = class_2561.method_43470("Track");
        } else if (familyKey.equals("banner_pattern") || familyKey.equals("smithing_template")) {
            axisId = "pattern_item";
            label = class_2561.method_43470("Pattern Item");
        }

        return List.of(new VariantAxis(axisId, label, options));
    }

    private static class_2561 variantOptionLabel(String familyKey, class_1799 stack) {
        if (familyKey.equals("music_disc")) {
            // Falls back to the stack's own name when the tooltip has no second line.
            return musicDiscTrackLabel(stack).orElse(stack.method_7964());
        }
        return stack.method_7964();
    }

    // The second tooltip line of a music disc holds its track description.
    private static Optional<class_2561> musicDiscTrackLabel(class_1799 stack) {
        // If there is no client, null is passed for both context arguments instead of failing.
        class_310 client = class_310.method_1551();
        List<class_2561> tooltip = stack.method_7950(
                class_1792.class_9635.method_59528(client == null ? null : client.field_1687),
                client == null ? null : client.field_1724,
                class_1836.class_1837.field_41070
        );
        // A tooltip of one line or fewer means there is no track line to use.
        if (tooltip.size() > 1) {
            return Optional.of(tooltip.get(1));
        }
        return Optional.empty();
    }

    private static List<VariantAxis> buildCopperAxes(String familyKey) {
        List<VariantOption> oxidationOptions = new ArrayList<>();
        // Oxidation options are always resolved unwaxed. For "copper/copper_block" the paths tried
        // are copper_block, exposed_copper, weathered_copper and oxidized_copper.
        addCopperOption(familyKey, oxidationOptions, "unaffected", class_2561.method_43470("Copper"), false);
        addCopperOption(familyKey, oxidationOptions, "exposed", class_2561.method_43470("Exposed"), false);
        addCopperOption(familyKey, oxidationOptions, "weathered", class_2561.method_43470("Weathered"), false);
        addCopperOption(familyKey, oxidationOptions, "oxidized", class_2561.method_43470("Oxidized"), false);

        List<VariantOption> waxedOptions = new ArrayList<>();
        // Each waxed option takes the first oxidation stage that resolves, so for copper_block it
        // is copper_block and waxed_copper_block.
        addCopperWaxedOption(familyKey, waxedOptions, false);
        addCopperWaxedOption(familyKey, waxedOptions, true);

        List<VariantAxis> axes = new ArrayList<>();
        // An axis is kept only if at least two of its options resolved. A family with no oxidized
        // forms gets no oxidation axis.
        if (oxidationOptions.size() > 1) {
            axes.add(new VariantAxis("oxidation", class_2561.method_43470("Oxidation"), oxidationOptions));
        }
        if (waxedOptions.size() > 1) {
            axes.add(new VariantAxis("waxed", class_2561.method_43470("Waxed"), waxedOptions));
        }
        return axes;
    }

    private static void addCopperOption(String familyKey, List<VariantOption> options, String oxidation, class_2561 label, boolean waxed) {
        // Stages whose item does not resolve are skipped, and the option id is the stage id such
        // as "exposed".
        resolveCopperVariant(familyKey, oxidation, waxed)
                .ifPresent(stack -> options.add(new VariantOption(oxidation, label, stack)));
    }

    private static void addCopperWaxedOption(String familyKey, List<VariantOption> options, boolean waxed) {
        // Option ids are "true" and "false", the same strings copperWaxedId gives.
        resolveAnyCopperVariant(familyKey, waxed)
                .ifPresent(stack -> options.add(new VariantOption(Boolean.toString(waxed), class_2561.method_43470(waxed ? "Waxed" : "Unwaxed"), stack)));
    }

    private static List<VisualControl> buildControls(class_1799 stack) {
        List<VisualControl> controls = new ArrayList<>();
        // Families are built once, so this reflects whether registryLookup found a world at first
        // initialization.
        if (supportsEnchantmentSettings(stack)) {
            controls.add(new VisualControl("enchanted", class_2561.method_43470("Enchanted"), ControlType.CHECKBOX, VisualApplicability.ALWAYS));
        }

        if (stack.method_31574(class_1802.field_8102)) {
            controls.add(dropdown("bow_pull", "Bow"));
        }
        if (stack.method_31574(class_1802.field_8399)) {
            controls.add(dropdown("crossbow_state", "Crossbow"));
        }
        if (stack.method_31574(class_1802.field_8833)) {
            controls.add(new VisualControl("elytra_spread", class_2561.method_43470("Elytra Spread"), ControlType.SLIDER_WITH_NUMERIC_INPUT, VisualApplicability.EQUIPPED));
        }
        if (SpecialMobEquipmentHelper.isHarnessItem(stack)) {
            controls.add(dropdown("goggle_position", "Goggles"));
        }

        // Returns a fixed list.
        return List.copyOf(controls);
    }

    public static boolean supportsEnchantmentSettings(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }

        // With no world loaded, every stack reports no enchantment support.
        class_7225.class_7874 registries = registryLookup();
        if (registries == null) {
            return false;
        }
        try {
            // Returns true as soon as any entry's method_8192 accepts the stack. An
            // IllegalStateException during the lookup counts as unsupported.
            for (class_6880.class_6883<class_1887> enchantment : registries.method_46762(class_7924.field_41265).method_42017().toList()) {
                if (enchantment.comp_349().method_8192(stack)) {
                    return true;
                }
            }
            return false;
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    private static class_7225.class_7874 registryLookup() {
        class_310 client = class_310.method_1551();
        // Null when either the client or its field_1687 is null.
        return client == null || client.field_1687 == null ? null : client.field_1687.method_30349();
    }

    /**
     * Dropdowns made here always apply at the ITEM_STACK level.
     */
    private static VisualControl dropdown(String id, String label) {
        return new VisualControl(id, class_2561.method_43470(label), ControlType.DROPDOWN, VisualApplicability.ITEM_STACK);
    }

    /**
     * Checks run from the most specific suffix and prefix rules to the fallback. "copper_sword"
     * becomes "material/sword", while "copper_block" fails the material suffix and reaches
     * copperFamilyKey as "copper/copper_block".
     */
    private static String familyKey(String path) {
        if (path.endsWith("_spawn_egg")) {
            return "spawn_egg";
        }
        if (path.startsWith("music_disc_")) {
            return "music_disc";
        }
        if (path.endsWith("_pottery_sherd")) {
            return "pottery_sherd";
        }
        if (path.endsWith("_smithing_template")) {
            return "smithing_template";
        }
        if (path.endsWith("_banner_pattern")) {
            return "banner_pattern";
        }
        if (path.endsWith("_minecart")) {
            return "minecart";
        }
        // "water_bucket" becomes "bucket_contents", but a plain "bucket" falls through to
        // "single/bucket".
        if (path.endsWith("_bucket") && !path.equals("bucket")) {
            return "bucket_contents";
        }

        for (String color : DYE_COLORS) {
            String prefix = color + "_";
            if (path.startsWith(prefix) && isDyedFamilySuffix(path.substring(prefix.length()))) {
                return "dyed/" + path.substring(prefix.length());
            }
        }

        for (String wood : WOOD_TYPES) {
            String prefix = wood + "_";
            // "bamboo_chest_raft" fails here because its suffix is "chest_raft", so it ends up as
            // "single/bamboo_chest_raft".
            if (path.startsWith(prefix) && isWoodFamilySuffix(path.substring(prefix.length()), wood)) {
                return "wood/" + path.substring(prefix.length());
            }
            String strippedPrefix = "stripped_" + prefix;
            // The suffix test sees "stripped_" plus the rest, so "stripped_oak_log" passes as
            // "stripped_log" and becomes "wood/stripped_log".
            if (path.startsWith(strippedPrefix) && isWoodFamilySuffix("stripped_" + path.substring(strippedPrefix.length()), wood)) {
                return "wood/stripped_" + path.substring(strippedPrefix.length());
            }
        }

        for (String material : MATERIAL_TYPES) {
            String prefix = material + "_";
            if (path.startsWith(prefix) && isMaterialFamilySuffix(path.substring(prefix.length()))) {
                return "material/" + path.substring(prefix.length());
            }
        }

        String copperKey = copperFamilyKey(path);
        if (copperKey != null) {
            return copperKey;
        }

        // Anything unmatched forms its own family, named after its path.
        return "single/" + path;
    }

    private static boolean isDyedFamilySuffix(String suffix) {
        return suffix.equals("wool")
                || suffix.equals("carpet")
                || suffix.equals("bed")
                || suffix.equals("candle")
                || suffix.equals("stained_glass")
                || suffix.equals("stained_glass_pane")
                || suffix.equals("terracotta")
                || suffix.equals("glazed_terracotta")
                || suffix.equals("concrete")
                || suffix.equals("concrete_powder")
                || suffix.equals("shulker_box")
                || suffix.equals("banner")
                || suffix.equals("bundle")
                || suffix.equals("harness");
    }

    private static boolean isWoodFamilySuffix(String suffix, String wood) {
        // "raft" counts only for bamboo, so "oak_raft" would not group.
        if (wood.equals("bamboo") && suffix.equals("raft")) {
            return true;
        }
        return suffix.equals("planks")
                || suffix.equals("log")
                || suffix.equals("stem")
                || suffix.equals("stripped_log")
                || suffix.equals("stripped_stem")
                || suffix.equals("wood")
                || suffix.equals("hyphae")
                || suffix.equals("stripped_wood")
                || suffix.equals("stripped_hyphae")
                || suffix.equals("slab")
                || suffix.equals("stairs")
                || suffix.equals("fence")
                || suffix.equals("fence_gate")
                || suffix.equals("door")
                || suffix.equals("trapdoor")
                || suffix.equals("pressure_plate")
                || suffix.equals("button")
                || suffix.equals("sign")
                || suffix.equals("hanging_sign")
                || suffix.equals("boat")
                || suffix.equals("chest_boat");
    }

    private static boolean isMaterialFamilySuffix(String suffix) {
        return suffix.equals("sword")
                || suffix.equals("axe")
                || suffix.equals("pickaxe")
                || suffix.equals("shovel")
                || suffix.equals("hoe")
                || suffix.equals("helmet")
                || suffix.equals("chestplate")
                || suffix.equals("leggings")
                || suffix.equals("boots")
                || suffix.equals("horse_armor")
                || suffix.equals("nautilus_armor")
                || suffix.equals("spear");
    }

    /**
     * Used by buildAxes to decide the axis label for material families.
     */
    private static boolean isHumanoidArmorSuffix(String suffix) {
        return suffix.equals("helmet")
                || suffix.equals("chestplate")
                || suffix.equals("leggings")
                || suffix.equals("boots");
    }

    /**
     * Example: "waxed_weathered_cut_copper_slab" loses "waxed_" and then "weathered_" to match
     * "copper/cut_copper_slab". "exposed_copper" reduces to "copper" and maps to
     * "copper/copper_block". Paths that match nothing give null.
     */
    private static String copperFamilyKey(String path) {
        String normalized = path;
        if (normalized.startsWith("waxed_")) {
            normalized = normalized.substring("waxed_".length());
        }

        for (String oxidation : OXIDATION_PREFIXES) {
            String candidate = normalized;
            if (!oxidation.isEmpty() && candidate.startsWith(oxidation)) {
                candidate = candidate.substring(oxidation.length());
            }

            for (String base : COPPER_BASES) {
                if (candidate.equals(base)) {
                    return "copper/" + base;
                }
            }
            if (candidate.equals("copper")) {
                return "copper/copper_block";
            }
        }

        return null;
    }

    /**
     * Builds the id from the path alone with class_2960.method_60656. Returns empty for a
     * non-copper key or when the registry lookup returns null.
     */
    static Optional<class_1799> resolveCopperVariant(String familyKey, String oxidationId, boolean waxed) {
        if (familyKey == null || !familyKey.startsWith("copper/")) {
            return Optional.empty();
        }
        String base = familyKey.substring("copper/".length());
        String path = copperVariantPath(base, oxidationId, waxed);
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60656(path));
        if (item == null) {
            return Optional.empty();
        }
        return Optional.of(new class_1799(item));
    }

    static Optional<class_1799> resolveAnyCopperVariant(String familyKey, boolean waxed) {
        // Stages are tried in this fixed order, and the first that resolves is returned.
        for (String oxidation : new String[]{"unaffected", "exposed", "weathered", "oxidized"}) {
            Optional<class_1799> stack = resolveCopperVariant(familyKey, oxidation, waxed);
            if (stack.isPresent()) {
                return stack;
            }
        }
        return Optional.empty();
    }

    /**
     * Reads the stage back from a path, for example "waxed_oxidized_copper_bulb" gives "oxidized".
     * A path with no stage prefix, copper or not, gives "unaffected".
     */
    static String copperOxidationId(String itemPath) {
        String normalized = itemPath;
        if (normalized.startsWith("waxed_")) {
            normalized = normalized.substring("waxed_".length());
        }
        if (normalized.startsWith("oxidized_")) {
            return "oxidized";
        }
        if (normalized.startsWith("weathered_")) {
            return "weathered";
        }
        if (normalized.startsWith("exposed_")) {
            return "exposed";
        }
        return "unaffected";
    }

    static String copperWaxedId(String itemPath) {
        // Gives "true" or "false", the same strings as the waxed option ids.
        return Boolean.toString(itemPath.startsWith("waxed_"));
    }

    private static String copperVariantPath(String base, String oxidationId, boolean waxed) {
        // "unaffected" and any unknown id fall to the default and get no prefix.
        String prefix = switch (oxidationId) {
            case "exposed" -> "exposed_";
            case "weathered" -> "weathered_";
            case "oxidized" -> "oxidized_";
            default -> "";
        };
        // Oxidized copper blocks are named "<stage>_copper" rather than "<stage>_copper_block".
        String variantBase = (base.equals("copper_block") && !prefix.isEmpty()) ? "copper" : base;
        // For example ("copper_block", "weathered", true) gives "waxed_weathered_copper".
        return (waxed ? "waxed_" : "") + prefix + variantBase;
    }

    private static boolean isArmor(class_1799 stack) {
        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        // Matches by path suffix, plus wolf_armor by exact name.
        return path.endsWith("_helmet")
                || path.endsWith("_chestplate")
                || path.endsWith("_leggings")
                || path.endsWith("_boots")
                || path.endsWith("_horse_armor")
                || path.endsWith("_nautilus_armor")
                || path.equals("wolf_armor");
    }

    private static boolean isBannerLike(class_1799 stack) {
        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        // Any path ending in "_banner" counts, and so does the exact path "shield".
        return path.endsWith("_banner") || path.equals("shield");
    }

    private static boolean isPotionLike(class_1799 stack) {
        return stack.method_31574(class_1802.field_8574)
                || stack.method_31574(class_1802.field_8436)
                || stack.method_31574(class_1802.field_8150)
                || stack.method_31574(class_1802.field_8087);
    }

    private static boolean isBundle(class_1799 stack) {
        // There is no underscore in the suffix, so both "bundle" and a dyed form such as
        // "red_bundle" match.
        return class_7923.field_41178.method_10221(stack.method_7909()).method_12832().endsWith("bundle");
    }

    /**
     * Drops everything up to the first '/', turns underscores into spaces and capitalizes each
     * word, so "wood/stripped_log" becomes "Stripped Log". A key without '/' is used whole, so
     * "spawn_egg" becomes "Spawn Egg".
     */
    private static String toTitle(String key) {
        String value = key.substring(key.indexOf('/') + 1).replace('_', ' ');
        StringBuilder out = new StringBuilder(value.length());
        boolean capitalize = true;
        for (char c : value.toCharArray()) {
            if (c == ' ') {
                capitalize = true;
                out.append(c);
                continue;
            }
            if (capitalize) {
                out.append(Character.toUpperCase(c));
                capitalize = false;
            } else {
                out.append(Character.toString(c).toLowerCase(Locale.ROOT));
            }
        }
        return out.toString();
    }

    /**
     * familyId has the form mannequin:visual_item/<family key>; defaultStack is the first grouped
     * item at count 1.
     */
    @Environment(EnvType.CLIENT)
    public record VisualItemFamily(class_2960 familyId, class_2561 displayName, class_1799 defaultStack,
                                   List<VariantAxis> variantAxes, List<VisualControl> controls) {
    }

    /**
     * id is "variant", "color", "wood_type", "material", "entity", "track", "pattern_item",
     * "oxidation" or "waxed", depending on the family key.
     */
    @Environment(EnvType.CLIENT)
    public record VariantAxis(String id, class_2561 label, List<VariantOption> options) {
    }

    /**
     * id is the item path on generic axes, a stage id on the oxidation axis, or "true"/"false" on
     * the waxed axis.
     */
    @Environment(EnvType.CLIENT)
    public record VariantOption(String id, class_2561 label, class_1799 stack) {
    }

    @Environment(EnvType.CLIENT)
    public record VisualControl(String id, class_2561 label, ControlType type, VisualApplicability applicability) {
    }

    /**
     * buildControls uses CHECKBOX, DROPDOWN and SLIDER_WITH_NUMERIC_INPUT.
     */
    @Environment(EnvType.CLIENT)
    public enum ControlType {
        CHECKBOX,
        DROPDOWN,
        SLIDER_WITH_NUMERIC_INPUT,
        COLOR_PICKER,
        LAYER_LIST,
        FOUR_SLOT_SELECTOR,
        FROZEN_FRAME_SELECTOR
    }

    /**
     * buildControls gives ALWAYS to "enchanted", ITEM_STACK to dropdowns and EQUIPPED to
     * elytra_spread.
     */
    @Environment(EnvType.CLIENT)
    public enum VisualApplicability {
        ALWAYS,
        ITEM_STACK,
        EQUIPPED
    }
}
