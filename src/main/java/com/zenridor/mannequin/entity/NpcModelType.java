/*
 * Maps each built-in model choice to a fixed numeric id and a display label, and sorts ids that
 * fall outside that table. fromId falls back to PLAYER for any id it does not know, and clampId
 * leaves every id of 100 and up unchanged. Two range checks then split the high ids into runtime
 * custom ids (1000 to 9999) and generated ids (10000 and up).
 */
package com.zenridor.mannequin.entity;

public enum NpcModelType {
    // Vanilla Players
    PLAYER(0, "Player"),

    // Vanilla Mobs
    ZOMBIE(1, "Zombie"),
    SKELETON(2, "Skeleton"),
    WITHER_SKELETON(3, "Wither Skeleton"),
    STRAY(4, "Stray"),
    ENDERMAN(5, "Enderman"),
    COW(6, "Cow"),
    PIG(7, "Pig"),
    SHEEP(8, "Sheep"),
    GHAST(9, "Ghast"),
    WITHER(10, "Wither"),
    SPIDER(11, "Spider"),
    SLIME(12, "Slime"),
    BLAZE(13, "Blaze"),
    PHANTOM(14, "Phantom"),
    HUSK(15, "Husk"),
    DROWNED(16, "Drowned"),
    ZOMBIE_VILLAGER(17, "Zombie Villager"),
    GIANT(18, "Giant"),
    PIGLIN(19, "Piglin"),
    PIGLIN_BRUTE(20, "Piglin Brute"),
    ZOMBIFIED_PIGLIN(21, "Zombified Piglin"),
    PILLAGER(22, "Pillager"),
    VINDICATOR(23, "Vindicator"),
    EVOKER(24, "Evoker"),
    ILLUSIONER(25, "Illusioner"),
    WITCH(26, "Witch"),
    CREEPER(27, "Creeper"),
    CAVE_SPIDER(28, "Cave Spider"),
    SILVERFISH(29, "Silverfish"),
    ENDERMITE(30, "Endermite"),
    BOGGED(31, "Bogged"),
    MAGMA_CUBE(32, "Magma Cube"),
    GUARDIAN(33, "Guardian"),
    ELDER_GUARDIAN(34, "Elder Guardian"),
    SHULKER(35, "Shulker"),
    VEX(36, "Vex"),
    RAVAGER(37, "Ravager"),
    HOGLIN(38, "Hoglin"),
    ZOGLIN(39, "Zoglin"),
    WARDEN(40, "Warden"),

    // Vanilla Water Mobs
    SQUID(41, "Squid"),
    GLOW_SQUID(42, "Glow Squid"),
    DOLPHIN(43, "Dolphin"),
    TURTLE(44, "Turtle"),
    AXOLOTL(45, "Axolotl"),
    FROG(46, "Frog"),
    TADPOLE(47, "Tadpole"),
    COD(48, "Cod"),
    SALMON(49, "Salmon"),
    PUFFERFISH(50, "Pufferfish"),
    TROPICAL_FISH(51, "Tropical Fish"),

    CHICKEN(52, "Chicken"),
    MOOSHROOM(53, "Mooshroom"),
    RABBIT(54, "Rabbit"),
    WOLF(55, "Wolf"),
    CAT(56, "Cat"),
    OCELOT(57, "Ocelot"),
    FOX(58, "Fox"),
    BEE(59, "Bee"),
    BAT(60, "Bat"),
    PANDA(61, "Panda"),
    POLAR_BEAR(62, "Polar Bear"),
    GOAT(63, "Goat"),
    ARMADILLO(64, "Armadillo"),
    SNIFFER(65, "Sniffer"),

    // Vanilla Mount Mobs
    HORSE(66, "Horse"),
    DONKEY(67, "Donkey"),
    MULE(68, "Mule"),
    CAMEL(69, "Camel"),
    LLAMA(70, "Llama"),
    TRADER_LLAMA(71, "Trader Llama"),
    SKELETON_HORSE(72, "Skeleton Horse"),
    ZOMBIE_HORSE(73, "Zombie Horse"),
    STRIDER(74, "Strider"),

    // Vanilla Villagers
    VILLAGER(75, "Villager"),
    WANDERING_TRADER(76, "Wandering Trader"),

    // Vanilla Constructs
    IRON_GOLEM(77, "Iron Golem"),
    SNOW_GOLEM(78, "Snow Golem"),

    // Misc
    ALLAY(79, "Allay"),
    PARROT(80, "Parrot"),
    BREEZE(81, "Breeze"),
    CREAKING(82, "Creaking"),
    ENDER_DRAGON(83, "Ender Dragon"),
    ITEM_DISPLAY(84, "Item"),
    BLOCK_DISPLAY(85, "Block"),
    PARTICLE_EMITTER(86, "Particle");

    /**
     * fromId matches on this field, not on ordinal(), so the order of the constants can change
     * without changing any lookup as long as each constant keeps its number.
     */
    private final int id;
    private final String displayName;

    /**
     * Both ends of the custom range are inclusive, and the generated range has no upper bound. Ids
     * from 100 to 999 belong to neither range.
     */
    public static final int CUSTOM_MODEL_BASE_ID = 1000;
    public static final int CUSTOM_MODEL_MAX_ID = 9999;
    public static final int GENERATED_MODEL_BASE_ID = 10000;

    NpcModelType(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int id() {
        return this.id;
    }

    public String displayName() {
        return this.displayName;
    }

    /**
     * Scans every constant and never returns null. Any id not in the table, negative ones
     * included, gives PLAYER. For example, fromId(86) is PARTICLE_EMITTER, while fromId(87) and
     * fromId(-1) are both PLAYER.
     */
    public static NpcModelType fromId(int id) {
        for (NpcModelType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return PLAYER;
    }

    /**
     * Below 100, an unknown id collapses to 0, so clampId(99) and clampId(-5) give 0 while
     * clampId(42) stays 42. From 100 up there is no validation, so 1500 and 10003 come back
     * unchanged even though neither is in the table.
     */
    public static int clampId(int id) {
        // Ids from 100 up are left as they are
        if (id >= 100) {
            return id;
        }
        return fromId(id).id;
    }

    public static boolean isRuntimeCustomModelId(int id) {
        // 9999 still counts as custom, and 10000 is the first generated id, so the two ranges
        // never overlap.
        return id >= CUSTOM_MODEL_BASE_ID && id <= CUSTOM_MODEL_MAX_ID;
    }

    /**
     * Any id from 10000 up to Integer.MAX_VALUE qualifies.
     */
    public static boolean isGeneratedModelId(int id) {
        return id >= GENERATED_MODEL_BASE_ID;
    }
}
