/*
 * Draws the phantom eyes texture over the poseable model, only when features are enabled and the
 * feature model type is the phantom. The layer is built once from the texture in a static field.
 * Each call runs method_17087 with the state, then submits the whole model with that layer through
 * queue.method_73529(1).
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
public final class PoseablePhantomEyesFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private static final class_2960 PHANTOM_EYES_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/phantom_eyes.png");
        private static final class_1921 EYES_LAYER = class_12249.method_76014(PHANTOM_EYES_TEXTURE);
    private final PoseableMappedModel model;

    public PoseablePhantomEyesFeature(PoseableEntityRenderer renderer, PoseableMappedModel model) {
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
        if (!state.entityFeaturesEnabled || state.featureModelType != NpcModelType.PHANTOM.id()) {
            return;
        }

        // With field_53333 set, the eyes are drawn only if method_72997 also holds. Unlike the
        // slime and sheep layers, the same eyes layer is used either way.
        if (state.field_53333 && !state.method_72997()) {
            return;
        }

        this.model.method_17087(state);
        // Passes class_4608.field_21444 as the overlay and -1 as the color, instead of a per-state
        // overlay, and field_61821 in the outline color slot.
        queue.method_73529(1)
            .method_73490(this.model, state, matrices, EYES_LAYER,
                light, class_4608.field_21444, -1, null, state.field_61821, null);
    }
}
