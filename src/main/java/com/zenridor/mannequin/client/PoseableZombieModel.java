/*
 * Applies the same per-frame posing as the skeleton model, to a zombie-shaped biped. The neutral
 * pose comes from a snapshot taken at construction. Rotation and translation slices are then added
 * for each of the six parts, followed by the part visibility from hiddenPartsRaw.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_572;
import net.minecraft.class_630;

@Environment(EnvType.CLIENT)
public class PoseableZombieModel extends class_572<PoseableEntityRenderState> {
    // part order: 0=head, 1=torso, 2=rightArm, 3=leftArm, 4=rightLeg, 5=leftLeg

    private final PoseableBipedModelSupport.BipedSnapshot basePose;

    /**
     * The snapshot records the parts as built, so it holds their pose with no offsets added yet.
     */
    public PoseableZombieModel(class_630 root) {
        super(root);
        this.basePose = PoseableBipedModelSupport.captureBiped(this);
    }

    @Override
    public void method_17087(PoseableEntityRenderState state) {
        // This goes before the offsets are added, because every later write is a += onto whatever
        // this call left behind.
        PoseableBipedModelSupport.applyNeutralPose(this, basePose, state);
        // The slice offsets step by 3: head 3, torso 6, right arm 9, left arm 12, right leg 15 and
        // left leg 18. For example, the left leg reads poseData[18..20].
        applyPoseAndTranslation(this.field_3398, state.poseData, state.translationData, 3);
        applyPoseAndTranslation(this.field_3391, state.poseData, state.translationData, 6);
        applyPoseAndTranslation(this.field_3401, state.poseData, state.translationData, 9);
        applyPoseAndTranslation(this.field_27433, state.poseData, state.translationData, 12);
        applyPoseAndTranslation(this.field_3392, state.poseData, state.translationData, 15);
        applyPoseAndTranslation(this.field_3397, state.poseData, state.translationData, 18);
        ClientPoseState.applyBipedPartVisibility(state.entityId, this, state.hiddenPartsRaw);
    }

    private void applyPoseAndTranslation(class_630 part, float[] rotationData, float[] translationData, int startIndex) {
        // X and Y rotations are negated, Z is kept; translations are scaled to model pixels.
        part.field_3654 += -rotationData[startIndex];
        part.field_3675 += -rotationData[startIndex + 1];
        part.field_3674 += rotationData[startIndex + 2];
        // Values are multiplied by 16; a translation of -0.25 moves the part -4 pixels on that
        // axis.
        float offsetX = translationData[startIndex] * 16.0f;
        float offsetY = translationData[startIndex + 1] * 16.0f;
        float offsetZ = translationData[startIndex + 2] * 16.0f;
        part.field_3657 += offsetX;
        part.field_3656 += offsetY;
        part.field_3655 += offsetZ;
    }

    /**
     * The cast means that only PoseableEntityRenderState objects can be passed in; anything else
     * fails at runtime.
     */
    @Override
    public void method_2819(Object state) {
        method_17087((PoseableEntityRenderState) state);
    }
}
