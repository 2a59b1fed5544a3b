/*
 * Draws the spider eyes texture as a single hand-built quad in front of the head part, for the
 * spider and cave spider model types. method_4199 checks the flags and model type, requires the
 * parent's model to be a PoseableMappedModel, moves the matrices into head space and submits a
 * callback to queue.method_73483. The callback calls renderEyesQuad, which emits four vertices
 * through emitVertex. Each vertex position is transformed by the entry's matrix before it is
 * written.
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
import net.minecraft.class_4588;
import net.minecraft.class_572;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class PoseableSpiderEyesFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private static final class_2960 TEXTURE = class_2960.method_60656("textures/entity/spider_eyes.png");
    /**
     * The texture window for the quad, in normalized coordinates: u from 0.625 to 0.75 and v from
     * 0.375 to 0.625.
     */
    private static final float U1 = 0.625F;
    private static final float U2 = 0.75F;
    private static final float V1 = 0.375F;
    private static final float V2 = 0.625F;
    /**
     * The quad spans -0.25 to 0.25 on X and Y, a square 0.5 units wide centered on the head-space
     * origin.
     */
    private static final float MIN = -0.25F;
    private static final float MAX = 0.25F;
    /**
     * Past -0.5 by 0.000625, so the quad lies just outside a plane at z = -0.5 rather than on it.
     */
    private static final float FRONT_Z = -0.500625F;

    public PoseableSpiderEyesFeature(PoseableEntityRenderer renderer) {
        super(renderer);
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
        // The same flag rule as the other layers, checked before the model type.
        if (!state.entityFeaturesEnabled || (state.field_53333 && !state.method_72997())) {
                return;
        }

        if (state.featureModelType != NpcModelType.SPIDER.id() && state.featureModelType != NpcModelType.CAVE_SPIDER.id()) {
            return;
        }

        // Uses the renderer's own model rather than one passed to the constructor. Any other model
        // type skips the layer.
        if (!(this.method_17165() instanceof PoseableMappedModel mappedModel)) {
            return;
        }

        mappedModel.method_17087(state);
        matrices.method_22903();
        // The finally block makes method_22909 run even on the early return below, keeping it
        // paired with the method_22903 above.
        try {
            // When applyPartTransform returns false for "head", nothing is drawn.
            if (!mappedModel.applyPartTransform(matrices, "head")) {
                return;
            }
            class_1921 layer = class_12249.method_76014(TEXTURE);
            int overlay = class_922.method_23622(state, 0.0F);
            // Passes the constant 15728880 as light in place of the incoming light argument, and
            // -1 as the color.
            queue.method_73483(
                    matrices,
                    layer,
                    (entry, consumer) -> renderEyesQuad(entry.method_23761(), consumer, 15728880, overlay, -1)
            );
        } finally {
            matrices.method_22909();
        }
    }

    private static void renderEyesQuad(Matrix4f matrix, class_4588 consumer, int light, int overlay, int color) {
        // Vertices go in the order (MAX,MIN), (MIN,MIN), (MIN,MAX), (MAX,MAX). x = MAX pairs with
        // U2 and x = MIN with U1; y = MIN pairs with V1 and y = MAX with V2.
        emitVertex(matrix, consumer, MAX, MIN, FRONT_Z, U2, V1, light, overlay, color);
        emitVertex(matrix, consumer, MIN, MIN, FRONT_Z, U1, V1, light, overlay, color);
        emitVertex(matrix, consumer, MIN, MAX, FRONT_Z, U1, V2, light, overlay, color);
        emitVertex(matrix, consumer, MAX, MAX, FRONT_Z, U2, V2, light, overlay, color);
    }

    private static void emitVertex(
            Matrix4f matrix,
            class_4588 consumer,
            float x,
            float y,
            float z,
            float u,
            float v,
            int light,
            int overlay,
            int color
    ) {
        // A fresh Vector3f receives each transformed position, so the matrix itself is left
        // unchanged. The last three floats, 0,0,-1, are passed as given, without the matrix
        // applied.
        Vector3f pos = matrix.transformPosition(x, y, z, new Vector3f());
        consumer.method_23919(pos.x(), pos.y(), pos.z(),
            color,
            u, v,
            overlay,
            light,
            0.0F, 0.0F, -1.0F);
    }
}
