package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.GizmoInteractionHandler;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Filters entities from the rendering pipeline during editor renders.
 *
 * Hooks method_72976 (the entity submit method) and identifies mannequins by
 * comparing `renderState.field_58171` against `Mannequin.POSEABLE_ENTITY`.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public class EntityRenderFilterMixin {
    /**
     * During the part-color pass, wraps the submit queue of non-mannequin
     * entities so they are handled by the part-map renderer.
     */
    @ModifyVariable(
        method = "method_72976",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0,
        require = 0
    )
    private class_11659 mannequin$wrapOtherEntitiesForPartMap(
        class_11659 queue, class_10017 renderState
    ) {
        // Outside the part-color pass the queue is returned untouched. Mannequins, matched by
        // reference equality on field_58171, also keep their original queue.
        if (!RenderPassCapture.partColorPassActive) return queue;
        if (renderState.field_58171 == Mannequin.POSEABLE_ENTITY) return queue;
        return PoseableEntityRenderer.wrapOtherEntityPartMapQueue(queue);
    }

    /**
     * Primary filter for editor-mode entity rendering.
     * - Cancels all entities when suppressAllEntities=true, and mannequins
     *   when suppressMannequins=true.
     * - Cancels entities hidden by a gizmo drag preview.
     * - Cancels non-mannequin entities when renderOnlyMannequins=true.
     * - When filtering to a specific entity (renderOnlyEntityId >= 0),
     *   also cancels mannequin entities that don't match the target ID.
     */
    @Inject(
        method = "method_72976",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private <S extends class_10017> void mannequin$renderOnlyMannequins(
        S renderState, class_12075 cameraState,
        double x, double y, double z,
        class_4587 matrices, class_11659 queue,
        CallbackInfo ci
    ) {
        // The order sets priority: suppressing all entities wins over every later rule.
        if (RenderPassCapture.suppressAllEntities) {
            ci.cancel();
            return;
        }
        if (RenderPassCapture.suppressMannequins
                && renderState.field_58171 == Mannequin.POSEABLE_ENTITY) {
            ci.cancel();
            return;
        }
        // Only PoseableEntityRenderState carries entityId, so other states skip this check. It
        // applies even when renderOnlyMannequins is false.
        if (renderState instanceof PoseableEntityRenderState poseState
                && GizmoInteractionHandler.isEntityHiddenByDragPreview(poseState.entityId)) {
            ci.cancel();
            return;
        }
        // Past this point, entities render unless renderOnlyMannequins is set.
        if (!RenderPassCapture.renderOnlyMannequins) return;

        // Cancel non-mannequin entities
        if (renderState.field_58171 != Mannequin.POSEABLE_ENTITY) {
            ci.cancel();
            return;
        }

        // Cancel mannequin entities that don't match the target entity ID
        if (RenderPassCapture.renderOnlyEntityId >= 0
                && renderState instanceof PoseableEntityRenderState poseState
                && poseState.entityId != RenderPassCapture.renderOnlyEntityId) {
            ci.cancel();
        }
    }

}
