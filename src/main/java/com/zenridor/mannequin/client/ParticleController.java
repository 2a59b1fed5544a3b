/*
 * Holds two independent client-wide flags, particle hiding and freezing, each flipped by its own
 * toggle and read through its getter.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-side controller for particle visibility and freeze state.
 */
@Environment(EnvType.CLIENT)
public final class ParticleController {

    /**
     * Both start false; toggling twice restores the original state.
     */
    private static boolean hidden = false;
    private static boolean frozen = false;

    private ParticleController() {}

    public static boolean isHidden() {
        return hidden;
    }

    public static boolean isFrozen() {
        return frozen;
    }

    public static void toggleHidden() {
        hidden = !hidden;
    }

    public static void toggleFrozen() {
        frozen = !frozen;
    }
}
