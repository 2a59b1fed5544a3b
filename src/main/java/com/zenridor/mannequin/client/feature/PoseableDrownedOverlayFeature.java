/*
 * Draws the drowned outer layer texture for poseable entities of the drowned model type, using its
 * own PoseableDrownedModel. Unlike overlays that copy part transforms from the context model, this
 * one poses its model directly from the render state before drawing.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableDrownedModel;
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
public final class PoseableDrownedOverlayFeature extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private static final class_2960 DROWNED_OUTER_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/zombie/drowned_outer_layer.png");
    private final PoseableDrownedModel model;

    public PoseableDrownedOverlayFeature(PoseableEntityRenderer context, PoseableDrownedModel model) {
        super(context);
        this.model = model;
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        // Nothing is drawn when features are off, when field_53333 is set, or when the model type
        // differs.
        if (!state.entityFeaturesEnabled || state.field_53333 || state.featureModelType != NpcModelType.DROWNED.id()) {
            return;
        }
        this.model.method_17087(state);
        // The model must be posed on the previous line first; otherwise it is drawn with whatever
        // pose it last held.
        method_23199(this.model, DROWNED_OUTER_TEXTURE, matrices, queue, light, state, -1, 0);
    }
}
