/*
 * Draws block-model mushrooms on a poseable NPC whose feature model type is the mooshroom: two on
 * the body part and one on the head part. runWithSelectionPartIds stores a per-thread set of part
 * ids, and method_4199 reads it, so a caller can wrap a render to limit the mushrooms to the body,
 * the head or both. method_4199 picks the mushroom block from npcVariant and fetches its model
 * once. It places each mushroom relative to a named model part and hands the drawing to
 * renderMushroom, which makes either an outline submission or a plain block submission.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.entity.NpcModelType;

import java.util.Collection;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1059;
import net.minecraft.class_1087;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_776;
import net.minecraft.class_7833;
import net.minecraft.class_922;

@Environment(EnvType.CLIENT)
public final class PoseableMooshroomMushroomFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    /**
     * Per-thread, so a selection set on one thread never affects rendering on another. It holds
     * null when no runWithSelectionPartIds call is active on this thread.
     */
    private static final ThreadLocal<Set<String>> SELECTION_PART_IDS = new ThreadLocal<>();
    private final PoseableMappedModel model;
    private final class_776 blockRenderManager;

    public PoseableMooshroomMushroomFeature(
            PoseableEntityRenderer renderer,
            PoseableMappedModel model,
            class_776 blockRenderManager
    ) {
        super(renderer);
        this.model = model;
        this.blockRenderManager = blockRenderManager;
    }

    // Limits which parts get mushrooms while the action runs; a null or empty selection means all parts.
    public static void runWithSelectionPartIds(Collection<String> partIds, Runnable action) {
        if (action == null) {
            return;
        }
        // Saving the prior value lets calls nest: the inner selection applies during its action,
        // and the outer one is restored afterwards, even if the action throws.
        Set<String> previous = SELECTION_PART_IDS.get();
        // A null collection becomes an empty set, which method_4199 treats like no selection, so
        // every mushroom is drawn. Set.copyOf drops duplicates and throws NullPointerException on
        // a null element.
        SELECTION_PART_IDS.set(partIds == null ? Set.of() : Set.copyOf(partIds));
        try {
            action.run();
        } finally {
            if (previous == null) {
                // Removing the entry rather than setting null leaves nothing on the thread once
                // the outermost call ends.
                SELECTION_PART_IDS.remove();
            } else {
                SELECTION_PART_IDS.set(previous);
            }
        }
    }

    @Override
    public void method_4199(
            class_4587 matrices,
            class_11659 queue,
            int light,
            PoseableEntityRenderState state,
            float limbAngle,
            float limbDistance
    ) {
        // Skips when features are off, when the model type is not the mooshroom, or when
        // field_53457 is set.
        if (!state.entityFeaturesEnabled || state.featureModelType != NpcModelType.MOOSHROOM.id() || state.field_53457) {
            return;
        }

        // With field_53333 set, mushrooms are drawn only if method_72997 also holds, and then as
        // outlines. Without field_53333 they are drawn normally.
        boolean outline = state.method_72997() && state.field_53333;
        if (state.field_53333 && !outline) {
            return;
        }

        // Variant 1 uses field_10251; any other value, including out-of-range ones, uses
        // field_10559.
        class_2680 mushroom = state.npcVariant == 1
                ? class_2246.field_10251.method_9564()
                : class_2246.field_10559.method_9564();
        class_1087 mushroomModel = this.blockRenderManager.method_3349(mushroom);
        int overlay = class_922.method_23622(state, 0.0F);

        // Runs with this state before any applyPartTransform call below.
        this.model.method_17087(state);
        Set<String> selectionPartIds = SELECTION_PART_IDS.get();
        // Example: a selection of {"head"} gives bodySelected false and headSelected true, so only
        // the head mushroom is drawn. A non-empty selection naming neither "body" nor "head" draws
        // nothing.
        boolean bodySelected = selectionPartIds == null || selectionPartIds.isEmpty() || selectionPartIds.contains("body");
        boolean headSelected = selectionPartIds == null || selectionPartIds.isEmpty() || selectionPartIds.contains("head");

        if (bodySelected) {
            matrices.method_22903();
            this.model.applyPartTransform(matrices, "body");
            // Offsets are applied in body-part space after applyPartTransform. The -1,-1,1 scale
            // flips X and Y, and the final -0.5 shift moves the unit block so its center sits on
            // the point reached.
            matrices.method_46416(0.2F, -0.35F, 0.5F);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-48.0F));
            matrices.method_22905(-1.0F, -1.0F, 1.0F);
            matrices.method_46416(-0.5F, -0.5F, -0.5F);
            renderMushroom(matrices, queue, light, outline, state.field_61821, mushroom, overlay, mushroomModel);
            matrices.method_22909();

            // Second body mushroom: same anchor, then a 42° turn and a 0.1,0,-0.6 shift in the
            // turned frame place it apart from the first. It then gets the same -48° turn, flip
            // and centering.
            matrices.method_22903();
            this.model.applyPartTransform(matrices, "body");
            matrices.method_46416(0.2F, -0.35F, 0.5F);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(42.0F));
            matrices.method_46416(0.1F, 0.0F, -0.6F);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-48.0F));
            matrices.method_22905(-1.0F, -1.0F, 1.0F);
            matrices.method_46416(-0.5F, -0.5F, -0.5F);
            renderMushroom(matrices, queue, light, outline, state.field_61821, mushroom, overlay, mushroomModel);
            matrices.method_22909();
        }

        if (headSelected) {
            matrices.method_22903();
            this.model.applyPartTransform(matrices, "head");
            // Anchored at 0,-0.7,-0.2 from the head part with a -78° turn, then the same flip and
            // centering as the body mushrooms.
            matrices.method_46416(0.0F, -0.7F, -0.2F);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-78.0F));
            matrices.method_22905(-1.0F, -1.0F, 1.0F);
            matrices.method_46416(-0.5F, -0.5F, -0.5F);
            renderMushroom(matrices, queue, light, outline, state.field_61821, mushroom, overlay, mushroomModel);
            matrices.method_22909();
        }
    }

    private void renderMushroom(
            class_4587 matrices,
            class_11659 queue,
            int light,
            boolean outline,
            int outlineColor,
            class_2680 mushroom,
            int overlay,
            class_1087 mushroomModel
    ) {
        // The outline path submits the baked model in a layer built from class_1059.field_5275 and
        // passes outlineColor. The three 0 floats are passed through as given.
        if (outline) {
            queue.method_73484(
                    matrices,
                    class_12249.method_76018(class_1059.field_5275),
                    mushroomModel,
                    0.0F,
                    0.0F,
                    0.0F,
                    light,
                    overlay,
                    outlineColor
            );
            return;
        }
        // Otherwise the block state itself is submitted, still with outlineColor as the last
        // argument.
        queue.method_73481(matrices, mushroom, light, overlay, outlineColor);
    }
}
