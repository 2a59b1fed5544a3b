/*
 * Draws a player cape on poseable entities of the player model type and lets per-entity pose data
 * offset the cape. The render method checks the state's flags, the cape texture and the part
 * visibility stored in ClientPoseState. It then pushes the matrix stack, moves into the body's
 * frame and submits the inner cape model. The inner model runs the normal cape posing first, then
 * adds the entity's own rotation and translation for the cape slots on top.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.entity.NpcModelType;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_9950;

@Environment(EnvType.CLIENT)
public final class PoseableCapeFeature extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private final PoseablePlayerCapeModel model;

    public PoseableCapeFeature(PoseableEntityRenderer context, class_5599 modelLoader) {
        super(context);
        this.model = new PoseablePlayerCapeModel(modelLoader.method_32072(class_5602.field_52980));
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        // All five conditions must hold: field_53333 clear, player model type, features enabled,
        // field_53532 set, and field_53418 not holding class_1802.field_8833. If any fails, the
        // method falls through and draws nothing.
        if (!state.field_53333
                && state.npcModelType == NpcModelType.PLAYER.id()
                && state.entityFeaturesEnabled
                && state.field_53532
                && !state.field_53418.method_31574(class_1802.field_8833)) {
            class_2960 capeTexture = state.capeTexture;
            // Without a cape texture there is nothing to bind, so the method returns before
            // touching the matrix stack.
            if (capeTexture == null) {
                return;
            }
            if (!isCapePartVisible(state)) {
                return;
            }
            // This push is matched by a pop on both the early return and the normal path, so the
            // stack depth is the same when the method exits.
            matrices.method_22903();
            boolean applied = applyBodyTransform(matrices);
            if (!applied) {
                matrices.method_22909();
                return;
            }
            queue.method_73489(
                    this.model,
                    state,
                    matrices,
                    class_12249.method_75994(capeTexture),
                    light,
                    class_4608.field_21444,
                    state.field_61821,
                    null
            );
            matrices.method_22909();
            return;
        }
    }

    /**
     * Moves the matrices into the body's frame. A PoseableMappedModel applies its mapped body
     * part. If the context model is not mapped, or applyPartTransform returns false, the root from
     * method_63512 and then field_3391 are applied in that order. As written, it returns true on
     * both paths.
     */
    private boolean applyBodyTransform(class_4587 matrices) {
        class_572<? super PoseableEntityRenderState> contextModel = method_17165();
        if (contextModel instanceof PoseableMappedModel mappedModel && mappedModel.applyPartTransform(matrices, "body")) {
            return true;
        }
        contextModel.method_63512().method_22703(matrices);
        contextModel.field_3391.method_22703(matrices);
        return true;
    }

    /**
     * A null set from ClientPoseState counts as everything visible. Otherwise the cape is drawn
     * only when the set contains the id body/cape.
     */
    private static boolean isCapePartVisible(PoseableEntityRenderState state) {
        Set<String> visibleParts = ClientPoseState.getVisiblePartIds(state.entityId);
        return visibleParts == null || visibleParts.contains("body/cape");
    }

    /**
     * Cape model whose cape is the child named cape under field_3391, looked up once in the
     * constructor.
     */
    @Environment(EnvType.CLIENT)
    private static final class PoseablePlayerCapeModel extends class_9950 {
        private final class_630 cape;

        private PoseablePlayerCapeModel(class_630 root) {
            super(root);
            this.cape = this.field_3391.method_32086("cape");
        }

        @Override
        public void method_62110(class_10055 state) {
            super.method_62110(state);
            if (!(state instanceof PoseableEntityRenderState poseState)) {
                return;
            }
            int base = 27; // start of the cape's x/y/z slots in the pose arrays
            // Both arrays need at least 30 entries, so that index 29 exists. If either is shorter,
            // the cape keeps the base pose with no additions.
            if (base + 2 >= poseState.poseData.length || base + 2 >= poseState.translationData.length) {
                return;
            }
            // Rotations are added to the values super.method_62110 just set, so the pose data is
            // an offset from the default cape pose rather than a replacement.
            this.cape.field_3654 += poseState.poseData[base];
            this.cape.field_3675 += poseState.poseData[base + 1];
            this.cape.field_3674 += poseState.poseData[base + 2];
            // Translations are scaled by 16, so a stored value of 0.5 moves the cape 8 model units
            // along that axis.
            this.cape.field_3657 += poseState.translationData[base] * 16.0f;
            this.cape.field_3656 += poseState.translationData[base + 1] * 16.0f;
            this.cape.field_3655 += poseState.translationData[base + 2] * 16.0f;
        }

        /**
         * Both entry points cast and forward to method_62110, so posing through either gives the
         * same result. A state that is not a PoseableEntityRenderState gets only the base posing.
         */
        public void method_17087(class_10034 state) {
            method_62110((class_10055) state);
        }

        @Override
        public void method_2819(Object state) {
            method_62110((class_10055) state);
        }
    }
}
