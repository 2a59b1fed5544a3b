/*
 * Maps mannequin model type ids to selectable texture variants and builds layered villager
 * appearances on the client. A static initializer fills one shared map through register. Each
 * lookup first passes the id through resolveVariantModelType, which can redirect a generated mob's
 * id to its registered legacy id. Villager and zombie villager entries hold seven type variants
 * that share one base texture, and getVillagerAppearance adds separate type, profession and
 * level-badge textures built from parallel name/id arrays and the profession table. getVariants
 * and getTexture return null, not an exception, when the resolved type has no variants.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.mob.GeneratedMobDefinition;
import com.zenridor.mannequin.client.mob.GeneratedMobRegistry;
import com.zenridor.mannequin.entity.NpcModelType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * Client-side variant registry for mannequin models that expose texture selection.
 * Each model type id maps to a list of {@link Variant} records.
 */
@Environment(EnvType.CLIENT)
public final class NpcModelVariants {

    /**
     * One selectable texture choice; id is the value callers pass as variantId to getTexture, and
     * ids within a list need not be contiguous (the wolf list skips 4).
     */
    @Environment(EnvType.CLIENT)
    public record Variant(int id, String name, class_2960 texture) {}

    /**
     * Three texture layers for a villager; professionTexture and levelTexture are null when no
     * profession applies, and levelTexture is also null for a profession whose renderLevelBadge is
     * false.
     */
    @Environment(EnvType.CLIENT)
    public record VillagerAppearance(
        class_2960 typeTexture,
        class_2960 professionTexture,
        class_2960 levelTexture
    ) {}

    /**
     * Profession preset; textureId is inserted into the profession texture path, and
     * renderLevelBadge decides whether a level badge layer is produced (false only for Nitwit in
     * the table below).
     */
    @Environment(EnvType.CLIENT)
    public record VillagerProfession(int id, String name, String textureId, boolean renderLevelBadge) {}

    /**
     * Model type id to its unmodifiable variant list; written only by register during class
     * initialization and only read afterwards, so a lookup for an unregistered id gets null from
     * get.
     */
    private static final Map<Integer, List<Variant>> VARIANTS = new HashMap<>();
    /**
     * Profession id meaning no profession; getVillagerProfession treats any id at or below it as
     * none.
     */
    public static final int VILLAGER_PROFESSION_NONE = 0;
    /**
     * Level bounds: clampVillagerLevel only yields these two values, while getVillagerLevelTexture
     * clamps into this range and keeps the levels between them.
     */
    public static final int VILLAGER_LEVEL_NOVICE = 1;
    public static final int VILLAGER_LEVEL_MASTER = 5;
    /**
     * Parallel arrays indexed by villager variant id: the name labels the variant built by
     * buildVillagerVariants, and the id at the same index becomes the type texture file name, so
     * both must keep the same order and length.
     */
    private static final String[] VILLAGER_TYPE_NAMES = {"Plains", "Desert", "Jungle", "Savanna", "Snow", "Swamp", "Taiga"};
    private static final String[] VILLAGER_TYPE_IDS = {"plains", "desert", "jungle", "savanna", "snow", "swamp", "taiga"};
    /**
     * Profession table searched linearly by id; ids run 1 to 14 with no gaps, and this order is
     * what getVillagerProfessions returns.
     */
    private static final VillagerProfession[] VILLAGER_PROFESSIONS = {
        new VillagerProfession(1, "Armorer", "armorer", true),
        new VillagerProfession(2, "Butcher", "butcher", true),
        new VillagerProfession(3, "Cartographer", "cartographer", true),
        new VillagerProfession(4, "Cleric", "cleric", true),
        new VillagerProfession(5, "Farmer", "farmer", true),
        new VillagerProfession(6, "Fisherman", "fisherman", true),
        new VillagerProfession(7, "Fletcher", "fletcher", true),
        new VillagerProfession(8, "Leatherworker", "leatherworker", true),
        new VillagerProfession(9, "Librarian", "librarian", true),
        new VillagerProfession(10, "Mason", "mason", true),
        new VillagerProfession(11, "Nitwit", "nitwit", false),
        new VillagerProfession(12, "Shepherd", "shepherd", true),
        new VillagerProfession(13, "Toolsmith", "toolsmith", true),
        new VillagerProfession(14, "Weaponsmith", "weaponsmith", true)
    };

    private NpcModelVariants() {}

    /**
     * Wraps a texture path into a class_2960 through method_60655, with the fixed string
     * "minecraft" as its first argument.
     */
    private static Variant variant(int id, String name, String path) {
        return new Variant(id, name, class_2960.method_60655("minecraft", path));
    }

    /**
     * Stores an unmodifiable list of the varargs under the type's id; a second call for the same
     * type would replace the first list.
     */
    private static void register(NpcModelType type, Variant... variants) {
        VARIANTS.put(type.id(), List.of(variants));
    }

    /**
     * Creates one variant per villager type with ids 0 to 6 in VILLAGER_TYPE_NAMES order; all of
     * them point at the same base texture, because the per-type look comes from the layers built
     * in getVillagerAppearance.
     */
    private static Variant[] buildVillagerVariants(boolean zombie) {
        List<Variant> variants = new ArrayList<>();
        String texturePath = zombie
            ? "textures/entity/zombie_villager/zombie_villager.png"
            : "textures/entity/villager/villager.png";
        for (int i = 0; i < VILLAGER_TYPE_NAMES.length; i++) {
            variants.add(variant(i, VILLAGER_TYPE_NAMES[i], texturePath));
        }
        return variants.toArray(Variant[]::new);
    }

    /**
     * Shorthand for an appearance with no profession at novice level, so the result carries only
     * the type texture.
     */
    public static VillagerAppearance getVillagerAppearance(int modelTypeId, int variantId) {
        return getVillagerAppearance(modelTypeId, variantId, VILLAGER_PROFESSION_NONE, VILLAGER_LEVEL_NOVICE);
    }

    public static VillagerAppearance getVillagerAppearance(
        int modelTypeId,
        int variantId,
        int professionId,
        int level
    ) {
        // Resolving first lets a generated mob whose legacy id is ZOMBIE_VILLAGER use the zombie
        // villager texture folders.
        int resolvedModelType = resolveVariantModelType(modelTypeId);
        boolean zombie = resolvedModelType == NpcModelType.ZOMBIE_VILLAGER.id();
        // Out-of-range ids are clamped to the ends of the type list: -3 gives index 0 (plains) and
        // 9 gives index 6 (taiga).
        int typeIndex = Math.clamp(variantId, 0, VILLAGER_TYPE_IDS.length - 1);
        class_2960 professionTexture = null;
        class_2960 levelTexture = null;
        // An unknown or non-positive profession id yields null here, which leaves both the
        // profession and the level texture null.
        VillagerProfession preset = getVillagerProfession(professionId);
        if (preset != null) {
            professionTexture = getVillagerProfessionTexture(zombie, preset.textureId());
            // Example: profession 11 (Nitwit) gets a profession texture but no badge, while
            // profession 9 at level 3 gets both, with the gold badge.
            if (preset.renderLevelBadge()) {
                levelTexture = getVillagerLevelTexture(level);
            }
        }
        return new VillagerAppearance(getVillagerTypeTexture(zombie, typeIndex), professionTexture, levelTexture);
    }

    /**
     * Returns an unmodifiable list of the presets in table order, so callers cannot alter the
     * table through it.
     */
    public static List<VillagerProfession> getVillagerProfessions() {
        return List.of(VILLAGER_PROFESSIONS);
    }

    /**
     * Returns null for ids at or below zero and for ids not in the table, such as 15.
     */
    public static VillagerProfession getVillagerProfession(int professionId) {
        if (professionId <= VILLAGER_PROFESSION_NONE) {
            return null;
        }
        for (VillagerProfession profession : VILLAGER_PROFESSIONS) {
            if (profession.id() == professionId) {
                return profession;
            }
        }
        return null;
    }

    /**
     * Display label; unknown and non-positive ids read as "None".
     */
    public static String getVillagerProfessionName(int professionId) {
        VillagerProfession profession = getVillagerProfession(professionId);
        return profession == null ? "None" : profession.name();
    }

    /**
     * Keeps ids that have a preset and maps all others to VILLAGER_PROFESSION_NONE, e.g. 14 stays
     * 14 while 99 becomes 0.
     */
    public static int clampVillagerProfession(int professionId) {
        return getVillagerProfession(professionId) == null ? VILLAGER_PROFESSION_NONE : professionId;
    }

    /**
     * Collapses levels to the two ends: 5 or more gives master, everything else, including 2 to 4,
     * gives novice, e.g. 3 becomes 1.
     */
    public static int clampVillagerLevel(int level) {
        return level >= VILLAGER_LEVEL_MASTER ? VILLAGER_LEVEL_MASTER : VILLAGER_LEVEL_NOVICE;
    }

    /**
     * Uses the collapsed level, so only "Master" or "Novice" is returned.
     */
    public static String getVillagerLevelName(int level) {
        return clampVillagerLevel(level) >= VILLAGER_LEVEL_MASTER ? "Master" : "Novice";
    }

    /**
     * Builds the type layer path from the entity folder and the type id, e.g. zombie with index 2
     * gives textures/entity/zombie_villager/type/jungle.png; the index is clamped again so a
     * direct caller cannot overrun the array.
     */
    private static class_2960 getVillagerTypeTexture(boolean zombie, int typeIndex) {
        String entityPath = zombie ? "zombie_villager" : "villager";
        return class_2960.method_60656("textures/entity/" + entityPath + "/type/"
            + VILLAGER_TYPE_IDS[Math.clamp(typeIndex, 0, VILLAGER_TYPE_IDS.length - 1)] + ".png");
    }

    /**
     * The professionId here is the preset's textureId string, e.g. "librarian", placed under the
     * villager or zombie_villager profession folder.
     */
    private static class_2960 getVillagerProfessionTexture(boolean zombie, String professionId) {
        String entityPath = zombie ? "zombie_villager" : "villager";
        return class_2960.method_60656("textures/entity/" + entityPath + "/profession/" + professionId + ".png");
    }

    /**
     * Levels are clamped to 1..5 before mapping to badge names, so 0 gives stone and 7 gives
     * diamond; the badge path always uses the villager folder, even for zombie villagers.
     */
    private static class_2960 getVillagerLevelTexture(int level) {
        String levelId = switch (Math.clamp(level, VILLAGER_LEVEL_NOVICE, VILLAGER_LEVEL_MASTER)) {
            case 1 -> "stone";
            case 2 -> "iron";
            case 3 -> "gold";
            case 4 -> "emerald";
            default -> "diamond";
        };
        return class_2960.method_60656("textures/entity/villager/profession_level/" + levelId + ".png");
    }

    /**
     * Returns the id itself when it has variants; otherwise asks the generated mob registry for a
     * definition and uses its legacy id only if that id is registered. When neither applies the id
     * comes back unchanged, and the callers' map lookups then miss.
     */
    public static int resolveVariantModelType(int modelTypeId) {
        if (VARIANTS.containsKey(modelTypeId)) {
            return modelTypeId;
        }

        GeneratedMobDefinition definition = GeneratedMobRegistry.getInstance().findByModelType(modelTypeId);
        if (definition != null
            && definition.legacyModelTypeId() != null
            && VARIANTS.containsKey(definition.legacyModelTypeId())) {
            return definition.legacyModelTypeId();
        }

        return modelTypeId;
    }

    /**
     * Returns null when the resolved id has no variants; a returned list is unmodifiable.
     */
    public static List<Variant> getVariants(int modelTypeId) {
        return VARIANTS.get(resolveVariantModelType(modelTypeId));
    }

    /**
     * Uses the same resolution as getVariants, so a generated mob counts as having variants
     * through its legacy id.
     */
    public static boolean hasVariants(int modelTypeId) {
        return VARIANTS.containsKey(resolveVariantModelType(modelTypeId));
    }

    /**
     * Finds the variant whose id matches; an unmatched id falls back to the first variant, e.g.
     * wolf variant 4, which is absent, yields the Default wolf texture. The result is null only
     * when the resolved type has no list or an empty one.
     */
    public static class_2960 getTexture(int modelTypeId, int variantId) {
        List<Variant> list = VARIANTS.get(resolveVariantModelType(modelTypeId));
        if (list == null) return null;
        for (Variant v : list) {
            if (v.id() == variantId) return v.texture();
        }
        return list.isEmpty() ? null : list.get(0).texture();
    }

    static {
        // Runs once at class initialization after the field initializers above, which matters
        // because buildVillagerVariants reads VILLAGER_TYPE_NAMES; the ids below are the variantId
        // values that callers store.
        register(NpcModelType.CAT,
            variant(0, "Tabby", "textures/entity/cat/tabby.png"),
            variant(1, "Black", "textures/entity/cat/all_black.png"),
            variant(2, "Tuxedo", "textures/entity/cat/black.png"),
            variant(3, "British Shorthair", "textures/entity/cat/british_shorthair.png"),
            variant(4, "Calico", "textures/entity/cat/calico.png"),
            variant(5, "Jellie", "textures/entity/cat/jellie.png"),
            variant(6, "Persian", "textures/entity/cat/persian.png"),
            variant(7, "Ragdoll", "textures/entity/cat/ragdoll.png"),
            variant(8, "Red", "textures/entity/cat/red.png"),
            variant(9, "Siamese", "textures/entity/cat/siamese.png"),
            variant(10, "White", "textures/entity/cat/white.png")
        );

        register(NpcModelType.HORSE,
            variant(0, "Brown", "textures/entity/horse/horse_brown.png"),
            variant(1, "White", "textures/entity/horse/horse_white.png"),
            variant(2, "Creamy", "textures/entity/horse/horse_creamy.png"),
            variant(3, "Chestnut", "textures/entity/horse/horse_chestnut.png"),
            variant(4, "Black", "textures/entity/horse/horse_black.png"),
            variant(5, "Gray", "textures/entity/horse/horse_gray.png"),
            variant(6, "Dark Brown", "textures/entity/horse/horse_darkbrown.png")
        );

        register(NpcModelType.FOX,
            variant(0, "Red", "textures/entity/fox/fox.png"),
            variant(1, "Snow", "textures/entity/fox/snow_fox.png")
        );

        register(NpcModelType.FROG,
            variant(0, "Temperate", "textures/entity/frog/temperate_frog.png"),
            variant(1, "Warm", "textures/entity/frog/warm_frog.png"),
            variant(2, "Cold", "textures/entity/frog/cold_frog.png")
        );

        register(NpcModelType.AXOLOTL,
            variant(0, "Lucy", "textures/entity/axolotl/axolotl_lucy.png"),
            variant(1, "Wild", "textures/entity/axolotl/axolotl_wild.png"),
            variant(2, "Gold", "textures/entity/axolotl/axolotl_gold.png"),
            variant(3, "Cyan", "textures/entity/axolotl/axolotl_cyan.png"),
            variant(4, "Blue", "textures/entity/axolotl/axolotl_blue.png")
        );

        register(NpcModelType.PARROT,
            variant(0, "Blue", "textures/entity/parrot/parrot_blue.png"),
            variant(1, "Red & Blue", "textures/entity/parrot/parrot_red_blue.png"),
            variant(2, "Green", "textures/entity/parrot/parrot_green.png"),
            variant(3, "Yellow & Blue", "textures/entity/parrot/parrot_yellow_blue.png"),
            variant(4, "Gray", "textures/entity/parrot/parrot_grey.png")
        );

        register(NpcModelType.RABBIT,
            variant(0, "Brown", "textures/entity/rabbit/brown.png"),
            variant(1, "White", "textures/entity/rabbit/white.png"),
            variant(2, "Black", "textures/entity/rabbit/black.png"),
            variant(3, "White Splotched", "textures/entity/rabbit/white_splotched.png"),
            variant(4, "Gold", "textures/entity/rabbit/gold.png"),
            variant(5, "Salt", "textures/entity/rabbit/salt.png"),
            variant(6, "Toast", "textures/entity/rabbit/toast.png")
        );

        // Wolf ids skip 4, so getTexture maps a stored 4 to the first entry.
        register(NpcModelType.WOLF,
            variant(0, "Default", "textures/entity/wolf/wolf.png"),
            variant(1, "Ashen", "textures/entity/wolf/wolf_ashen.png"),
            variant(2, "Black", "textures/entity/wolf/wolf_black.png"),
            variant(3, "Chestnut", "textures/entity/wolf/wolf_chestnut.png"),
            variant(5, "Rusty", "textures/entity/wolf/wolf_rusty.png"),
            variant(6, "Snowy", "textures/entity/wolf/wolf_snowy.png"),
            variant(7, "Spotted", "textures/entity/wolf/wolf_spotted.png"),
            variant(8, "Striped", "textures/entity/wolf/wolf_striped.png"),
            variant(9, "Woods", "textures/entity/wolf/wolf_woods.png")
        );


        register(NpcModelType.MOOSHROOM,
            variant(0, "Red", "textures/entity/cow/red_mooshroom.png"),
            variant(1, "Brown", "textures/entity/cow/brown_mooshroom.png")
        );

        register(NpcModelType.LLAMA,
            variant(0, "Creamy", "textures/entity/llama/creamy.png"),
            variant(1, "White", "textures/entity/llama/white.png"),
            variant(2, "Brown", "textures/entity/llama/brown.png"),
            variant(3, "Gray", "textures/entity/llama/gray.png")
        );

        // Same four textures as LLAMA but with White and Creamy swapped, so one variantId selects
        // a different look on the two types.
        register(NpcModelType.TRADER_LLAMA,
            variant(0, "White", "textures/entity/llama/white.png"),
            variant(1, "Creamy", "textures/entity/llama/creamy.png"),
            variant(2, "Brown", "textures/entity/llama/brown.png"),
            variant(3, "Gray", "textures/entity/llama/gray.png")
        );

        register(NpcModelType.SHULKER,
            variant(0, "Default", "textures/entity/shulker/shulker.png"),
            variant(1, "White", "textures/entity/shulker/shulker_white.png"),
            variant(2, "Orange", "textures/entity/shulker/shulker_orange.png"),
            variant(3, "Magenta", "textures/entity/shulker/shulker_magenta.png"),
            variant(4, "Light Blue", "textures/entity/shulker/shulker_light_blue.png"),
            variant(5, "Yellow", "textures/entity/shulker/shulker_yellow.png"),
            variant(6, "Lime", "textures/entity/shulker/shulker_lime.png"),
            variant(7, "Pink", "textures/entity/shulker/shulker_pink.png"),
            variant(8, "Gray", "textures/entity/shulker/shulker_gray.png"),
            variant(9, "Light Gray", "textures/entity/shulker/shulker_light_gray.png"),
            variant(10, "Cyan", "textures/entity/shulker/shulker_cyan.png"),
            variant(11, "Purple", "textures/entity/shulker/shulker_purple.png"),
            variant(12, "Blue", "textures/entity/shulker/shulker_blue.png"),
            variant(13, "Brown", "textures/entity/shulker/shulker_brown.png"),
            variant(14, "Green", "textures/entity/shulker/shulker_green.png"),
            variant(15, "Red", "textures/entity/shulker/shulker_red.png"),
            variant(16, "Black", "textures/entity/shulker/shulker_black.png")
        );

        register(NpcModelType.PANDA,
            variant(0, "Normal", "textures/entity/panda/panda.png"),
            variant(1, "Aggressive", "textures/entity/panda/aggressive_panda.png"),
            variant(2, "Brown", "textures/entity/panda/brown_panda.png"),
            variant(3, "Lazy", "textures/entity/panda/lazy_panda.png"),
            variant(4, "Playful", "textures/entity/panda/playful_panda.png"),
            variant(5, "Weak", "textures/entity/panda/weak_panda.png"),
            variant(6, "Worried", "textures/entity/panda/worried_panda.png")
        );

        register(NpcModelType.COW,
            variant(0, "Temperate", "textures/entity/cow/temperate_cow.png"),
            variant(1, "Cold", "textures/entity/cow/cold_cow.png"),
            variant(2, "Warm", "textures/entity/cow/warm_cow.png")
        );

        register(NpcModelType.PIG,
            variant(0, "Temperate", "textures/entity/pig/temperate_pig.png"),
            variant(1, "Cold", "textures/entity/pig/cold_pig.png"),
            variant(2, "Warm", "textures/entity/pig/warm_pig.png")
        );

        register(NpcModelType.STRIDER,
            variant(0, "Warm", "textures/entity/strider/strider.png"),
            variant(1, "Cold", "textures/entity/strider/strider_cold.png")
        );

        register(NpcModelType.CHICKEN,
            variant(0, "Temperate", "textures/entity/chicken/temperate_chicken.png"),
            variant(1, "Cold", "textures/entity/chicken/cold_chicken.png")
        );

        // All sheep variants share one texture; here only the id and name tell them apart.
        register(NpcModelType.SHEEP,
            variant(0, "White", "textures/entity/sheep/sheep.png"),
            variant(1, "Orange", "textures/entity/sheep/sheep.png"),
            variant(2, "Magenta", "textures/entity/sheep/sheep.png"),
            variant(3, "Light Blue", "textures/entity/sheep/sheep.png"),
            variant(4, "Yellow", "textures/entity/sheep/sheep.png"),
            variant(5, "Lime", "textures/entity/sheep/sheep.png"),
            variant(6, "Pink", "textures/entity/sheep/sheep.png"),
            variant(7, "Gray", "textures/entity/sheep/sheep.png"),
            variant(8, "Light Gray", "textures/entity/sheep/sheep.png"),
            variant(9, "Cyan", "textures/entity/sheep/sheep.png"),
            variant(10, "Purple", "textures/entity/sheep/sheep.png"),
            variant(11, "Blue", "textures/entity/sheep/sheep.png"),
            variant(12, "Brown", "textures/entity/sheep/sheep.png"),
            variant(13, "Green", "textures/entity/sheep/sheep.png"),
            variant(14, "Red", "textures/entity/sheep/sheep.png"),
            variant(15, "Black", "textures/entity/sheep/sheep.png"),
            variant(16, "Rainbow", "textures/entity/sheep/sheep.png")
        );

        // Villager types get ids 0 to 6, matching the indices getVillagerAppearance clamps to.
        register(NpcModelType.VILLAGER, buildVillagerVariants(false));
        register(NpcModelType.ZOMBIE_VILLAGER, buildVillagerVariants(true));

        register(NpcModelType.GHAST,
            variant(0, "Ghast", "textures/entity/ghast/ghast.png"),
            variant(1, "Happy Ghast", "textures/entity/ghast/happy_ghast.png")
        );

        // Each fish variant points at one of two shared textures; here only the name and id
        // distinguish them.
        register(NpcModelType.TROPICAL_FISH,
            variant(0, "Anemone", "textures/entity/fish/tropical_b.png"),
            variant(1, "Black Tang", "textures/entity/fish/tropical_b.png"),
            variant(2, "Blue Tang", "textures/entity/fish/tropical_b.png"),
            variant(3, "Butterflyfish", "textures/entity/fish/tropical_b.png"),
            variant(4, "Cichlid", "textures/entity/fish/tropical_a.png"),
            variant(5, "Clownfish", "textures/entity/fish/tropical_a.png"),
            variant(6, "Cotton Candy Betta", "textures/entity/fish/tropical_a.png"),
            variant(7, "Dottyback", "textures/entity/fish/tropical_b.png"),
            variant(8, "Emperor Red Snapper", "textures/entity/fish/tropical_b.png"),
            variant(9, "Goatfish", "textures/entity/fish/tropical_a.png"),
            variant(10, "Moorish Idol", "textures/entity/fish/tropical_b.png"),
            variant(11, "Ornate Butterflyfish", "textures/entity/fish/tropical_b.png"),
            variant(12, "Parrotfish", "textures/entity/fish/tropical_a.png"),
            variant(13, "Queen Angelfish", "textures/entity/fish/tropical_a.png"),
            variant(14, "Red Cichlid", "textures/entity/fish/tropical_b.png"),
            variant(15, "Red Lipped Blenny", "textures/entity/fish/tropical_a.png"),
            variant(16, "Red Snapper", "textures/entity/fish/tropical_b.png"),
            variant(17, "Yellowtail Parrot", "textures/entity/fish/tropical_b.png"),
            variant(18, "Tomato Clownfish", "textures/entity/fish/tropical_a.png"),
            variant(19, "Triggerfish", "textures/entity/fish/tropical_a.png"),
            variant(20, "Yellow Tang", "textures/entity/fish/tropical_a.png"),
            variant(21, "Threadfin", "textures/entity/fish/tropical_b.png")
        );

    }
}
