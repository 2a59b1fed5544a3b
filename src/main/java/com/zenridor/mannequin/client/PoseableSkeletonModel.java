/*
 * Poses a biped skeleton model from the render state. Each frame, a neutral pose is first applied
 * from the snapshot taken at construction. Each of the six parts then has its own rotation and
 * translation slice added on top, and finally the part visibility from hiddenPartsRaw is applied.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_572;
import net.minecraft.class_630;

@Environment(EnvType.CLIENT)
public class PoseableSkeletonModel extends class_572<PoseableEntityRenderState> {
    // part order: 0=head, 1=torso, 2=rightArm, 3=leftArm, 4=rightLeg, 5=leftLeg

    private final PoseableBipedModelSupport.BipedSnapshot basePose;

    /**
     * The snapshot is captured right after the parts are built, before any pose has been added to
     * them.
     */
    public PoseableSkeletonModel(class_630 root) {
        super(root);
        this.basePose = PoseableBipedModelSupport.captureBiped(this);
    }

    @Override
    public void method_17087(PoseableEntityRenderState state) {
        // This step must run first, because applyPoseAndTranslation adds to the part angles and
        // positions instead of setting them.
        PoseableBipedModelSupport.applyNeutralPose(this, basePose, state);
        // Part n reads the slots starting at (n+1)*3. For example, rightArm (part 2) reads indices
        // 9 to 11, and slots 0 to 2 are never read here.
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
        // Translation 0.5 becomes 8 pixels; 1.0 is a full 16.
        float offsetX = translationData[startIndex] * 16.0f;
        float offsetY = translationData[startIndex + 1] * 16.0f;
        float offsetZ = translationData[startIndex + 2] * 16.0f;
        part.field_3657 += offsetX;
        part.field_3656 += offsetY;
        part.field_3655 += offsetZ;
    }

    /**
     * The untyped entry point casts and forwards; any object other than a
     * PoseableEntityRenderState throws ClassCastException.
     */
    @Override
    public void method_2819(Object state) {
        method_17087((PoseableEntityRenderState) state);
    }
}
