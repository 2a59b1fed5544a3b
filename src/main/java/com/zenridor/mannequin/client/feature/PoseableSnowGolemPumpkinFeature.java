/*
 * Draws a pumpkin block on the head part of a poseable NPC when the feature model type is the snow
 * golem and the head stack passes SpecialMobEquipmentHelper.isSnowGolemPumpkinItem. The block
 * state is chosen from the stack, and its model is fetched from blockRenderManager. The matrices
 * are moved to the head part, offset, turned 180 degrees, scaled and centered before one
 * submission through queue.method_73484. Outlining swaps the block's own layer for a layer built
 * from class_1059.field_5275.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.SpecialMobEquipmentHelper;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1059;
import net.minecraft.class_1087;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4696;
import net.minecraft.class_572;
import net.minecraft.class_776;
import net.minecraft.class_7833;
import net.minecraft.class_922;

@Environment(EnvType.CLIENT)
public final class PoseableSnowGolemPumpkinFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private final PoseableMappedModel model;
    private final class_776 blockRenderManager;

    public PoseableSnowGolemPumpkinFeature(
            PoseableEntityRenderer renderer,
            PoseableMappedModel model,
            class_776 blockRenderManager
    ) {
        super(renderer);
        this.model = model;
        this.blockRenderManager = blockRenderManager;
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
        class_1799 headStack = state.field_55309;
        if (!state.entityFeaturesEnabled
                || state.featureModelType != NpcModelType.SNOW_GOLEM.id()
                || !SpecialMobEquipmentHelper.isSnowGolemPumpkinItem(headStack)) {
            return;
        }

        // As in the other layers: with field_53333 set, the pumpkin is drawn only if method_72997
        // also holds, and then as an outline.
        boolean outline = state.method_72997() && state.field_53333;
        if (state.field_53333 && !outline) {
            return;
        }

        // A stack matching class_1802.field_8693 draws field_10009. Every other stack that passed
        // the helper check draws field_10147.
        class_2680 pumpkin = headStack.method_31574(class_1802.field_8693)
                ? class_2246.field_10009.method_9564()
                : class_2246.field_10147.method_9564();
        class_1087 pumpkinModel = this.blockRenderManager.method_3349(pumpkin);
        int overlay = class_922.method_23622(state, 0.0F);

        this.model.method_17087(state);
        // All early returns come before this method_22903, so none of them leaves it unmatched by
        // the method_22909 at the end.
        matrices.method_22903();
        this.model.applyPartTransform(matrices, "head");
        matrices.method_46416(0.0F, -0.34375F, 0.0F);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        // The 0.625 factor shrinks the unit block to 0.625 units per side. The negative Y and Z
        // factors flip those axes, which combines with the 180° turn. The -0.5 shift then centers
        // the scaled block on the anchor point.
        matrices.method_22905(0.625F, -0.625F, -0.625F);
        matrices.method_46416(-0.5F, -0.5F, -0.5F);

        class_1921 renderLayer = outline
                ? class_12249.method_76018(class_1059.field_5275)
                : class_4696.method_23683(pumpkin);
        queue.method_73484(
                matrices,
                renderLayer,
                pumpkinModel,
                0.0F,
                0.0F,
                0.0F,
                light,
                overlay,
                state.field_61821
        );
        matrices.method_22909();
    }
}
