/*
 * Draws a harness on happy-ghast-type poseable entities from the body stack, choosing between two
 * prebuilt harness models that differ only in how the goggles part is placed. The render path is a
 * chain of early exits: features enabled, a happy ghast type and variant, a harness item, an
 * equippable asset id, and a part selection that includes the body or head. Drawing happens inside
 * a pushed matrix entry that is moved to the body part when the context model is mapped. The entry
 * is popped in a finally block, so an exception cannot leave the stack unbalanced.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.client.ui.ItemStateHelper;
import com.zenridor.mannequin.entity.SpecialMobEquipmentHelper;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10186;
import net.minecraft.class_10192;
import net.minecraft.class_10197;
import net.minecraft.class_10394;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1799;
import net.minecraft.class_3879;
import net.minecraft.class_3887;
import net.minecraft.class_3902;
import net.minecraft.class_4587;
import net.minecraft.class_5321;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class PoseableHappyGhastHarnessFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private final class_10197 equipmentRenderer;
    /**
     * Both harness models are built once in the constructor and reused on every render call; only
     * the goggles placement differs between them.
     */
    private final class_3879 harnessGogglesOnHead;
    private final class_3879 harnessGogglesOnEyes;

    public PoseableHappyGhastHarnessFeature(PoseableEntityRenderer renderer, class_10197 equipmentRenderer) {
        super(renderer);
        this.equipmentRenderer = equipmentRenderer;
        this.harnessGogglesOnHead = buildHarnessModel(false);
        this.harnessGogglesOnEyes = buildHarnessModel(true);
    }

    /**
     * Builds a 16-unit harness cube with pivot (0, 24, 0) and a goggles box inflated by 0.15 with
     * pivot (0, 14, -5.5). The goggles part is then changed after baking. In the eyes case,
     * field_3656 keeps the 14 used at build time and field_3654 becomes 0; otherwise they become 9
     * and -0.7854.
     */
    private static class_3879 buildHarnessModel(boolean gogglesOnEyes) {
        class_5609 modelData = new class_5609();
        class_5610 root = modelData.method_32111();
        root.method_32117("harness",
                class_5606.method_32108().method_32101(0, 0)
                        .method_32097(-8.0F, -16.0F, -8.0F, 16.0F, 16.0F, 16.0F),
                class_5603.method_32090(0.0F, 24.0F, 0.0F));
        root.method_32117("goggles",
                class_5606.method_32108().method_32101(0, 32)
                        .method_32098(-8.0F, -2.5F, -2.5F, 16.0F, 5.0F, 5.0F, new class_5605(0.15F)),
                class_5603.method_32090(0.0F, 14.0F, -5.5F));
        class_630 modelPart = class_5607.method_32110(modelData, 64, 64).method_32109();
        class_630 goggles = modelPart.method_32086("goggles");
        if (gogglesOnEyes) {
            goggles.field_3656 = 14.0F;
            goggles.field_3654 = 0.0F;
        } else {
            goggles.field_3656 = 9.0F;
            goggles.field_3654 = -0.7854F;
        }
        return new class_3879.class_9948(modelPart, class_12249::method_75966);
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light,
                            PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        if (!state.entityFeaturesEnabled) {
            return;
        }
        if (!SpecialMobEquipmentHelper.isHappyGhast(state.featureModelType, state.npcVariant)) {
            return;
        }

        class_1799 stack = state.equippedBodyStack;
        if (!SpecialMobEquipmentHelper.isHarnessItem(stack)) {
            return;
        }

        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        if (equippable == null) {
            return;
        }

        // An equippable without an asset id gives null here and ends the call.
        class_5321<class_10394> assetId = equippable.comp_3176().orElse(null);
        if (assetId == null) {
            return;
        }

        // Skip when the part selection excludes both the body and the head.
        Set<String> visiblePartIds = ClientPoseState.getVisiblePartIds(state.entityId);
        // A null set means no selection applies, so the harness draws. A non-null set must contain
        // body or head, so a selection of only legs, for example, hides the harness.
        if (visiblePartIds != null && !visiblePartIds.contains("body") && !visiblePartIds.contains("head")) {
            return;
        }

        // Only a goggle position of 1 selects the eyes model; any other value uses the on-head
        // model.
        boolean gogglesOnEyes = ItemStateHelper.getGogglePosition(stack) == 1;
        class_3879 model = gogglesOnEyes ? harnessGogglesOnEyes : harnessGogglesOnHead;

        matrices.method_22903();
        try {
            // Poses the context model from the state, then moves the matrices to the body part so
            // the harness follows the body's transform. With a model that is not mapped, the
            // harness draws at the current matrix.
            if (method_17165() instanceof PoseableMappedModel mappedModel) {
                mappedModel.method_17087(state);
                mappedModel.applyPartRelativeTransform(matrices, "body", false);
            }

            // The prebuilt harness model receives a fixed constant in place of the entity state.
            equipmentRenderer.method_64077(
                    class_10186.class_10190.field_59984,
                    assetId,
                    model,
                    class_3902.field_17274,
                    stack,
                    matrices,
                    queue,
                    light,
                    state.field_61821
            );
        } finally {
            matrices.method_22909();
        }
    }
}
