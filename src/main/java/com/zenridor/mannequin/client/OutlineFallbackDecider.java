/*
 * Decides per entity whether the vanilla outline fallback is used: only when the entity has
 * selected parts and more than VANILLA_OUTLINE_CROWD_THRESHOLD entities are selected, and never
 * for a null entity, when method_8608 is false, or during drag-preview hiding, freecam, a pending
 * render export or a part colour pass.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class OutlineFallbackDecider {
    private static final int VANILLA_OUTLINE_CROWD_THRESHOLD = 64;

    private OutlineFallbackDecider() {}

    public static boolean shouldUseVanillaOutlineFallback(PoseableEntity entity) {
        if (entity == null
            || !entity.method_73183().method_8608()
            || GizmoInteractionHandler.isEntityHiddenByDragPreview(entity.method_5628())
            || FreecamController.isActive()
            || RenderExportController.hasPendingExport()
            || RenderPassCapture.partColorPassActive) {
            return false;
        }

        Set<Integer> selectedParts = ClientPoseState.getSelectedPartIndices(entity);
        if (selectedParts.isEmpty()) {
            return false;
        }

        // Strictly greater: 64 selected entities gives false, 65 gives true.
        return ClientPoseState.getSelectedEntityCount() > VANILLA_OUTLINE_CROWD_THRESHOLD;
    }
}
