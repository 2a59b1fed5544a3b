package com.zenridor.mannequin.client.mob;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * One discovered entity-backed mob candidate for the generated-model framework.
 *
 * @param generatedModelId stable transport ID assigned from the entity type ID
 * @param entityTypeId registry identity in {@code namespace:path} form
 * @param displayName human-readable display label
 * @param entityClassName runtime entity class name at discovery time
 * @param rendererClassName entity renderer class name at discovery time
 * @param modelClassName reflected entity model class name, when available
 * @param legacyModelTypeId current in-tree transport ID for shipped mobs, or null when generated-only
 * @param family normalized supported model family
 * @param enabled whether the mob is enabled
 * @param note short diagnostic note for unsupported or filtered mobs
 */
@Environment(EnvType.CLIENT)
public record GeneratedMobDefinition(
        int generatedModelId,
        class_2960 entityTypeId,
        String displayName,
        String entityClassName,
        String rendererClassName,
        String modelClassName,
        Integer legacyModelTypeId,
        GeneratedMobFamily family,
        boolean enabled,
        String note) {

    /** Returns whether the automatic entity-backed body path can drive this mob family. */
    public boolean supportsAutomaticBody() {
        // Delegates to the family, so any definition whose family is UNSUPPORTED reports false
        // here, whatever its enabled flag says.
        return family.supportsAutomaticBody();
    }

    /** Returns a compact one-line summary for logs. */
    public String shortSummary() {
        // This is for logs only: display name and class names are left out, and a null note prints
        // as "null".
        return entityTypeId + " [family=" + family + ", enabled=" + enabled + ", note=" + note + "]";
    }
}
