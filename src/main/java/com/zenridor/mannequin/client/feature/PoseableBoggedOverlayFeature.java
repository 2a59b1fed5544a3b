/*
 * Draws the bogged overlay texture over poseable entities whose featureModelType is the bogged
 * type, using a separate overlay model. Each call copies the transforms of seven parts from the
 * context model returned by method_17165 into the overlay model, so the overlay follows the pose
 * that model already holds. The context model must therefore be posed before this runs.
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
public final class PoseableBoggedOverlayFeature extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private static final class_2960 BOGGED_OVERLAY_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/skeleton/bogged_overlay.png");
    private final class_572<PoseableEntityRenderState> model;

    public PoseableBoggedOverlayFeature(PoseableEntityRenderer context, class_572<PoseableEntityRenderState> model) {
        super(context);
        this.model = model;
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        // Nothing is drawn when features are off, when field_53333 is set, or when the feature
        // model type is anything but bogged.
        if (!state.entityFeaturesEnabled || state.field_53333 || state.featureModelType != NpcModelType.BOGGED.id()) {
            return;
        }
        class_572<? super PoseableEntityRenderState> base = method_17165();
        // Each part's transform is copied with method_32084/method_32085 instead of being posed
        // again from the state. Any part left out of this list keeps whatever transform it last
        // held on the overlay model.
        this.model.field_3398.method_32085(base.field_3398.method_32084());
        this.model.field_3394.method_32085(base.field_3394.method_32084());
        this.model.field_3391.method_32085(base.field_3391.method_32084());
        this.model.field_3401.method_32085(base.field_3401.method_32084());
        this.model.field_27433.method_32085(base.field_27433.method_32084());
        this.model.field_3392.method_32085(base.field_3392.method_32084());
        this.model.field_3397.method_32085(base.field_3397.method_32084());
        this.model.method_2805(true);
        method_23199(this.model, BOGGED_OVERLAY_TEXTURE, matrices, queue, light, state, -1, 0);
    }
}
