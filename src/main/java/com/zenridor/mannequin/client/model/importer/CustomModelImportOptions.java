/*
 * Settings for one import; defaults gives a unit scale of 1.0 and keeps the source bytes, and its
 * switch has no default branch, so a new format constant needs its own case here.
 */
package com.zenridor.mannequin.client.model.importer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record CustomModelImportOptions(float sourceUnitsToPixels, boolean preserveSourceBytes) {
    public static CustomModelImportOptions defaults(CustomModelSourceFormat format) {
        float scale = switch (format) {
            case BLOCKBENCH -> 1.0F;
        };
        return new CustomModelImportOptions(scale, true);
    }
}
