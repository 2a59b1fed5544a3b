/*
 * Draws the slime texture over the poseable model as a second pass when the feature model type is
 * the slime. As in the other layers here, field_53333 without method_72997 suppresses it.
 * Otherwise both branches make the same call and differ only in the layer built from the slime
 * texture: method_76018 when outlining, method_76000 otherwise.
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
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_922;

@Environment(EnvType.CLIENT)
public final class PoseableSlimeOuterFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private static final class_2960 SLIME_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/slime/slime.png");
    private final PoseableMappedModel model;

    public PoseableSlimeOuterFeature(PoseableEntityRenderer renderer, PoseableMappedModel model) {
        super(renderer);
        this.model = model;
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
        if (!state.entityFeaturesEnabled || state.featureModelType != NpcModelType.SLIME.id()) {
            return;
        }

        boolean outline = state.method_72997() && state.field_53333;
        if (state.field_53333 && !outline) {
            return;
        }

        // Computed once with a second argument of 0 and shared by both branches. The color is -1
        // in both.
        int overlay = class_922.method_23622(state, 0.0F);
        // Runs before either submission, so both branches draw the model after it has been given
        // this state.
        this.model.method_17087(state);
        if (outline) {
            queue.method_73529(1)
                .method_73490(this.model, state, matrices, class_12249.method_76018(SLIME_TEXTURE),
                    light, overlay, -1, null, state.field_61821, null);
        } else {
            queue.method_73529(1)
                .method_73490(this.model, state, matrices, class_12249.method_76000(SLIME_TEXTURE),
                    light, overlay, -1, null, state.field_61821, null);
        }
    }
}
