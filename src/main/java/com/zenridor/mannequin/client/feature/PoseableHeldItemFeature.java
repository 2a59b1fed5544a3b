/*
 * Draws a poseable entity's right-hand and left-hand item states. Each is placed at its arm
 * through the context model, then offset and rotated by per-hand values from the state's
 * translation and pose arrays. A hand is skipped when its item state is empty or its item part is
 * hidden for the entity. While the part-colour capture pass is active, the draw is wrapped so it
 * runs with this hand's part-map base and, where the item calls for it, a padded atlas.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_7833;

@Environment(EnvType.CLIENT)
public final class PoseableHeldItemFeature extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    public PoseableHeldItemFeature(PoseableEntityRenderer renderer) {
        super(renderer);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light,
                            PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        // The right hand is drawn before the left.
        this.renderItem(state, state.previewRightHandItemState, class_1306.field_6183, matrices, queue, light);
        this.renderItem(state, state.previewLeftHandItemState, class_1306.field_6182, matrices, queue, light);
    }

    @SuppressWarnings("rawtypes")
    private void renderItem(PoseableEntityRenderState entityState, class_10444 itemState, class_1306 arm, class_4587 matrices, class_11659 queue, int light) {
        if (itemState.method_65606()) {
            return;
        }

        String itemPartId = arm == class_1306.field_6182 ? "left_hand_item" : "right_hand_item";
        if (!ClientPoseState.isPartVisible(entityState.entityId, itemPartId)) {
            return;
        }

        matrices.method_22903();
        this.method_17165().method_72852(entityState, arm, matrices);
        // Fixed rotations and fixed offsets come before the per-hand adjustments: X is 1/16
        // (negated for the left hand), Y is 0.125 and Z is -0.625.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        boolean left = arm == class_1306.field_6182;
        float x = (left ? -1.0F : 1.0F) / 16.0F;
        float y = 0.125F;
        float z = -0.625F;
        matrices.method_46416(x, y, z);

        // Each hand owns three consecutive slots in both arrays. The right hand reads 21 to 23 and
        // the left reads 24 to 26, so both arrays need at least 27 entries.
        int ch = left ? 24 : 21;
        float tx = entityState.translationData[ch];
        float ty = entityState.translationData[ch + 1];
        float tz = entityState.translationData[ch + 2];

        // The translation is applied negated, with Y and Z swapped: stored values (1, 2, 3) move
        // by (-1, -3, -2). An all-zero translation is skipped.
        if (tx != 0.0F || ty != 0.0F || tz != 0.0F) {
            matrices.method_46416(-tx, -tz, -ty);
        }

        float rx = entityState.poseData[ch];
        float ry = entityState.poseData[ch + 1];
        float rz = entityState.poseData[ch + 2];

        // Rotations are applied around X, then Y, then Z using the radian-based call, unlike the
        // degree calls above; a zero component adds no rotation.
        if (rx != 0.0F) {
            matrices.method_22907(class_7833.field_40714.rotation(rx));
        }
        if (ry != 0.0F) {
            matrices.method_22907(class_7833.field_40716.rotation(ry));
        }
        if (rz != 0.0F) {
            matrices.method_22907(class_7833.field_40718.rotation(rz));
        }

        // In the part-colour pass the draw runs inside the part-map base chosen for this entity
        // and hand; the normal pass draws directly.
        if (RenderPassCapture.partColorPassActive) {
            PoseableEntityRenderer.runWithPartMapItemBase(
                    PoseableEntityRenderer.partMapHeldItemBase(entityState.entityId, arm),
                    () -> PoseableEntityRenderer.runWithPaddedPartMapItemAtlas(
                            PoseableEntityRenderer.shouldUsePaddedItemPartMapAtlas(itemState),
                            () -> itemState.method_65604(matrices, queue, light, class_4608.field_21444, 0)));
        } else {
            itemState.method_65604(matrices, queue, light, class_4608.field_21444, 0);
        }

        matrices.method_22909();
    }

}
