/*
 * Draws the scrolling breeze wind layer for poseable entities of the breeze model type. Each call
 * builds a fresh class_10006 holding only field_53328 and an animation state reset to zero, poses
 * the wind model with it and submits it. The animation state is kept in a field but reset on every
 * call, so each draw starts from the same animation point.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.entity.NpcModelType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10006;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_7094;
import net.minecraft.class_8973;

@Environment(EnvType.CLIENT)
public final class PoseableBreezeWindFeature extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private static final class_2960 BREEZE_WIND_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/breeze/breeze_wind.png");
    private final class_8973 model;
    private final class_7094 idleState = new class_7094();

    public PoseableBreezeWindFeature(PoseableEntityRenderer renderer, class_8973 model) {
        super(renderer);
        this.model = model;
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        if (!state.entityFeaturesEnabled || state.featureModelType != NpcModelType.BREEZE.id()) {
            return;
        }
        if (state.field_53333 && !state.method_72997()) {
            return;
        }
        // The texture offset is field_53328 times 0.02, wrapped into 0..1, so it scrolls as that
        // value grows. For example, 130 gives 2.6, which wraps to 0.6.
        class_1921 windLayer = class_12249.method_75967(BREEZE_WIND_TEXTURE, state.field_53328 * 0.02f % 1.0F, 0.0F);
        // The reset happens before the state is copied into breezeState, so the wind model sees
        // the same animation state each frame.
        this.idleState.method_41324(0);
        class_10006 breezeState = new class_10006();
        breezeState.field_53328 = state.field_53328;
        breezeState.field_54963.method_61401(this.idleState);
        this.model.method_55232(breezeState);
        // The freshly built breezeState, not the poseable state, is passed here, so the state
        // given to the queue is the one the model was posed from.
        queue.method_73529(1).method_73490(this.model, breezeState, matrices, windLayer, light, class_4608.field_21444, -1, null, state.field_61821, null);
    }
}
