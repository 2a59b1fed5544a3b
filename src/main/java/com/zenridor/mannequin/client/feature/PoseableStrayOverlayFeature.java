/*
 * Draws the stray overlay texture with a separate model that copies the base model's pose, when
 * the feature model type is the stray. Unlike the other layers here, it returns whenever
 * field_53333 is set, so it has no outline path. Each call copies the poses of seven parts from
 * the renderer's model, runs method_2805(true) on the overlay model, and submits it through
 * class_3887.method_23199 with color -1.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.entity.NpcModelType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_572;

@Environment(EnvType.CLIENT)
public final class PoseableStrayOverlayFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private static final class_2960 STRAY_OVERLAY_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/skeleton/stray_overlay.png");
    private final class_572<PoseableEntityRenderState> model;

    public PoseableStrayOverlayFeature(PoseableEntityRenderer renderer, class_572<PoseableEntityRenderState> model) {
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
        if (!state.entityFeaturesEnabled || state.field_53333 || state.featureModelType != NpcModelType.STRAY.id()) {
            return;
        }

        // Copy the base model's part poses onto the overlay model.
        class_572<? super PoseableEntityRenderState> base = this.method_17165();
        // Copied on every call because this method never passes the state to the overlay model;
        // without the copy, the overlay would keep an older pose. Each line copies one part onto
        // the same field of the overlay, so their order does not matter.
        this.model.field_3398.method_32085(base.field_3398.method_32084());
        this.model.field_3394.method_32085(base.field_3394.method_32084());
        this.model.field_3391.method_32085(base.field_3391.method_32084());
        this.model.field_3401.method_32085(base.field_3401.method_32084());
        this.model.field_27433.method_32085(base.field_27433.method_32084());
        this.model.field_3392.method_32085(base.field_3392.method_32084());
        this.model.field_3397.method_32085(base.field_3397.method_32084());
        // Runs after all seven copies and before the submission, with argument true.
        this.model.method_2805(true);
        class_3887.method_23199(
                this.model,
                STRAY_OVERLAY_TEXTURE,
                matrices,
                queue,
            light,
            state,
            -1,
                1
        );
    }
}
