/*
 * Draws PoseableEntityGuiElementRenderState instances through class_11239. For each state it first
 * calls method_71034 on the client's field_1773 with class_308.class_11274.field_60028. It then
 * transforms the matrix stack by the state's translation and rotation and has the state's renderer
 * draw the pose state into a queue wrapping this.field_59933. Finally it calls method_22993 on
 * that buffer and on the client's entity buffer.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11239;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

@Environment(EnvType.CLIENT)
public class PoseableEntityGuiElementRenderer extends class_11239<PoseableEntityGuiElementRenderState> {
    public PoseableEntityGuiElementRenderer(class_4597.class_4598 vertexConsumers) {
        super(vertexConsumers);
    }

    @Override
    public Class<PoseableEntityGuiElementRenderState> method_70903() {
        return PoseableEntityGuiElementRenderState.class;
    }

    @Override
    protected void method_70905(PoseableEntityGuiElementRenderState state, class_4587 matrices) {
        class_310 client = class_310.method_1551();
        client.field_1773.method_71114().method_71034(class_308.class_11274.field_60028);

        // The translation is pushed before the rotation; swapping the two calls changes where the
        // rotated model lands.
        matrices.method_46416(state.translation().x, state.translation().y, state.translation().z);
        matrices.method_22907(state.rotation());

        // Each draw gets a new bridge queue over this.field_59933 and a fresh, unmodified
        // class_12075.
        class_11659 guiQueue = new PoseableEntityRenderer.VcpBridgeRenderQueue(this.field_59933);
        class_12075 cameraState = new class_12075();
        state.renderer().method_4054(state.poseState(), matrices, guiQueue, cameraState);

        // The client's entity buffer is skipped when it is the same object as this.field_59933, so
        // method_22993 runs only once on a shared buffer.
        this.field_59933.method_22993();
        class_4597.class_4598 entityConsumers = client.method_22940().method_23000();
        if (entityConsumers != this.field_59933) {
            entityConsumers.method_22993();
        }
    }

    @Override
    protected float method_70907(int height, int windowScaleFactor) {
        return height / 2.0F;
    }

    @Override
    protected String method_70906() {
        return "poseable entity";
    }
}
