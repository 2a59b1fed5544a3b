package com.zenridor.mannequin.client.mob;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Family classification for entity-backed mob discovery.
 */
@Environment(EnvType.CLIENT)
public enum GeneratedMobFamily {
    /** Renderer model is a player model. */
    PLAYER_LIKE,
    /** Renderer model is a biped humanoid model. */
    HUMANOID,
    /** Renderer has some other model. */
    GENERIC_ROOTED,
    /** Discovered but unsupported for the automatic entity-backed body path. */
    UNSUPPORTED;

    /** Returns whether the family can participate in the automatic body/pose-from-entity flow. */
    public boolean supportsAutomaticBody() {
        // Only UNSUPPORTED is excluded, so a constant added later counts as supported unless this
        // check changes.
        return this != UNSUPPORTED;
    }
}
