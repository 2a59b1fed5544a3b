/*
 * Draws llama decor as an equipment layer on a separate decor model. The asset comes from the body
 * stack's equippable component on llama and trader llama model types. A trader llama without one
 * falls back to a default decor asset with an empty stack. Visible parts come from a per-thread
 * selection set by runWithSelectionPartIds when it is non-empty, and otherwise from the client
 * pose state. With a mapped decor model, those parts are applied for the draw and the earlier
 * visibility is restored afterwards.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.entity.NpcModelType;

import java.util.Collection;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10186;
import net.minecraft.class_10191;
import net.minecraft.class_10192;
import net.minecraft.class_10197;
import net.minecraft.class_10394;
import net.minecraft.class_11659;
import net.minecraft.class_1799;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_5321;
import net.minecraft.class_572;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class PoseableLlamaDecorFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    /**
     * Set only for the duration of runWithSelectionPartIds on the current thread, so render calls
     * outside it read null here.
     */
    private static final ThreadLocal<Collection<String>> SELECTION_PART_IDS = new ThreadLocal<>();

    private final class_10197 equipmentRenderer;
    private final class_572<? super PoseableEntityRenderState> decorModel;

    public PoseableLlamaDecorFeature(PoseableEntityRenderer renderer, class_10197 equipmentRenderer,
                                     class_572<? super PoseableEntityRenderState> decorModel) {
        super(renderer);
        this.equipmentRenderer = equipmentRenderer;
        this.decorModel = decorModel;
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light,
                            PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        if (!state.entityFeaturesEnabled) {
            return;
        }

        class_5321<class_10394> assetId = null;
        class_1799 stack = state.equippedBodyStack;
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        // Only llama and trader llama types use the stack's asset. Other model types get no asset
        // and return below, even when their stack is equippable.
        if ((state.featureModelType == NpcModelType.LLAMA.id()
                || state.featureModelType == NpcModelType.TRADER_LLAMA.id())
                && equippable != null
                && equippable.comp_3176().isPresent()) {
            assetId = equippable.comp_3176().get();
        } else if (state.featureModelType == NpcModelType.TRADER_LLAMA.id()) {
            // Trader llamas without equipped decor fall back to the default trader decor
            // rendered with an empty stack.
            stack = class_1799.field_8037;
            assetId = class_10191.field_54144;
        }

        if (assetId == null) {
            return;
        }

        // The decor model is posed from the state before any visibility change.
        decorModel.method_17087(state);
        Collection<String> selectionPartIds = SELECTION_PART_IDS.get();
        // An empty selection counts as absent and falls back to the entity's stored visible parts.
        Collection<String> visiblePartIds = selectionPartIds != null && !selectionPartIds.isEmpty()
                ? selectionPartIds
                : ClientPoseState.getVisiblePartIds(state.entityId);
        if (visiblePartIds != null && !visiblePartIds.isEmpty()
                && decorModel instanceof PoseableMappedModel mappedModel) {
            // Current visibility is saved first, so it is put back whether setVisibleParts reports
            // false, the draw throws, or the draw succeeds. When setVisibleParts reports false,
            // nothing is drawn.
            Map<String, Boolean> visibility = mappedModel.capturePartVisibility();
            if (!mappedModel.setVisibleParts(visiblePartIds)) {
                mappedModel.restorePartVisibility(visibility);
                return;
            }
            try {
                renderDecor(matrices, queue, light, state, assetId, stack);
            } finally {
                mappedModel.restorePartVisibility(visibility);
            }
            return;
        }

        // With no parts, an empty set, or a decor model that is not mapped, the decor draws with
        // the model's visibility unchanged.
        renderDecor(matrices, queue, light, state, assetId, stack);
    }

    private void renderDecor(class_4587 matrices, class_11659 queue, int light,
                             PoseableEntityRenderState state, class_5321<class_10394> assetId,
                             class_1799 stack) {
        equipmentRenderer.method_64077(
                class_10186.class_10190.field_54130,
                assetId,
                decorModel,
                state,
                stack,
                matrices,
                queue,
                light,
                state.field_61821
        );
    }

    /**
     * Nested calls restore the outer selection, and the outermost call removes the entry rather
     * than storing null. For example, if B runs inside A, A's ids are set again after B returns,
     * and nothing is set after A returns.
     */
    public static void runWithSelectionPartIds(Collection<String> partIds, Runnable action) {
        Collection<String> previous = SELECTION_PART_IDS.get();
        SELECTION_PART_IDS.set(partIds);
        try {
            action.run();
        } finally {
            if (previous == null) {
                SELECTION_PART_IDS.remove();
            } else {
                SELECTION_PART_IDS.set(previous);
            }
        }
    }
}
