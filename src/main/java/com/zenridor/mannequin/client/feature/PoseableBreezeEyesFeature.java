/*
 * Draws the breeze eyes layer on poseable entities of the breeze model type. It poses the shared
 * PoseableMappedModel from the render state, leaves only the head and eyes visible, and submits
 * the model through the queue. It then makes every part visible again, because this model instance
 * is reused and would otherwise stay partly hidden.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.entity.NpcModelType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_572;

@Environment(EnvType.CLIENT)
public final class PoseableBreezeEyesFeature extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private static final class_1921 BREEZE_EYES_LAYER = class_12249.method_76016(class_2960.method_60655("minecraft", "textures/entity/breeze/breeze_eyes.png"));
    private final PoseableMappedModel model;

    public PoseableBreezeEyesFeature(PoseableEntityRenderer renderer, PoseableMappedModel model) {
        super(renderer);
        this.model = model;
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        if (!state.entityFeaturesEnabled || state.featureModelType != NpcModelType.BREEZE.id()) {
            return;
        }
        // With field_53333 set, the eyes are still drawn only when method_72997 returns true.
        // Otherwise nothing is submitted.
        if (state.field_53333 && !state.method_72997()) {
            return;
        }
        // The pose is set before visibility is narrowed and the model is submitted, so the eyes
        // sit where the posed head is.
        this.model.method_17087(state);
        // Only head and eyes stay visible, so the eyes texture is not laid over the rest of the
        // body.
        this.model.setOnlyPartsVisible("head", "eyes");
        queue.method_73529(1).method_73490(this.model, state, matrices, BREEZE_EYES_LAYER, light, class_4608.field_21444, -1, null, state.field_61821, null);
        this.model.setAllPartsVisible(true);
    }
}
