/*
 * Keeps two on/off flags and two fixed block sets, and answers whether a given block should be
 * hidden. The flags start off and change only through the setters and toggles. shouldHide pairs
 * each flag with its own set, so a block matches only when its set's flag is on.
 */
package com.zenridor.mannequin.client;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2248;

/**
 * Controls whether grass/flower blocks should be hidden from rendering.
 */
@Environment(EnvType.CLIENT)
public final class FoliageController {

    private FoliageController() {}

    /**
     * Volatile so a flag changed on one thread is seen by readers on another without locking.
     */
    private static volatile boolean hideGrass = false;
    private static volatile boolean hideFlowers = false;

    /**
     * Set.of builds an unmodifiable set and throws at class load if any entry is null or repeated.
     */
    private static final Set<class_2248> GRASS_BLOCKS = Set.of(
            class_2246.field_10479,
            class_2246.field_10214,
            class_2246.field_10112,
            class_2246.field_10313,
            class_2246.field_10428,
            class_2246.field_56454,
            class_2246.field_56562,
            class_2246.field_56563,
            class_2246.field_10376,
            class_2246.field_10238
    );

    /**
     * Checked only while hideFlowers is true; the same Set.of rules apply.
     */
    private static final Set<class_2248> FLOWER_BLOCKS = Set.of(
            class_2246.field_10182,
            class_2246.field_10449,
            class_2246.field_10086,
            class_2246.field_10226,
            class_2246.field_10573,
            class_2246.field_10270,
            class_2246.field_10048,
            class_2246.field_10156,
            class_2246.field_10315,
            class_2246.field_10554,
            class_2246.field_9995,
            class_2246.field_10548,
            class_2246.field_10606,
            class_2246.field_10583,
            class_2246.field_10378,
            class_2246.field_10430,
            class_2246.field_10003,
            class_2246.field_55060,
            class_2246.field_55061,
            class_2246.field_42734,
            class_2246.field_43229,
            class_2246.field_55741,
            class_2246.field_56564
    );

    public static boolean isHideGrass() { return hideGrass; }
    public static boolean isHideFlowers() { return hideFlowers; }

    public static void setHideGrass(boolean v) { hideGrass = v; }
    public static void setHideFlowers(boolean v) { hideFlowers = v; }

    public static void toggleGrass() { hideGrass = !hideGrass; }
    public static void toggleFlowers() { hideFlowers = !hideFlowers; }

    /**
     * Returns true if the given block should be hidden (not rendered).
     */
    public static boolean shouldHide(class_2248 block) {
        // For example, with hideGrass on and hideFlowers off, a flower block misses here, is
        // skipped below, and returns false.
        if (hideGrass && GRASS_BLOCKS.contains(block)) return true;
        if (hideFlowers && FLOWER_BLOCKS.contains(block)) return true;
        return false;
    }
}
