/*
 * Poses a class_591 model from a PoseableEntityRenderState's rotation and translation arrays. The
 * constructor snapshots the model's parts once. Each method_62110 call first restores that
 * snapshot through PoseableBipedModelSupport.applyNeutralPose. It then adds per-part offsets for
 * six parts, adds an optional arm swing, and finally applies part visibility. The index helpers
 * expose the same six parts, and their overlay parts, by a 1-based number.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_3532;
import net.minecraft.class_591;
import net.minecraft.class_630;

/**
 * Player model whose parts are rotated and offset from per-entity pose data.
 */
@Environment(EnvType.CLIENT)
public class PoseableEntityModel extends class_591 {
    /**
     * Captured right after super() runs, before any render state is applied. It is the reference
     * the neutral pose is rebuilt from on every update.
     */
    private final PoseableBipedModelSupport.PlayerSnapshot basePose;

    public PoseableEntityModel(class_630 root, boolean thinArms) {
        super(root, thinArms);
        this.basePose = PoseableBipedModelSupport.capturePlayer(this);
    }

    @Override
    public void method_62110(class_10055 state) {
        // States of any other type leave the model exactly as it was.
        if (!(state instanceof PoseableEntityRenderState poseableState)) {
            return;
        }

        PoseableBipedModelSupport.applyNeutralPose(this, basePose, poseableState);

        // Part n of getPartByIndex reads array slots 3n to 3n+2, so parts 1 to 6 use offsets 3 to
        // 18. Slots 0 to 2 are not read here, and both arrays need at least 21 entries or the last
        // call throws ArrayIndexOutOfBoundsException.
        applyPoseAndTranslation(field_3398, poseableState.poseData, poseableState.translationData, 3);
        applyPoseAndTranslation(field_3391, poseableState.poseData, poseableState.translationData, 6);
        applyPoseAndTranslation(field_3401, poseableState.poseData, poseableState.translationData, 9);
        applyPoseAndTranslation(field_27433, poseableState.poseData, poseableState.translationData, 12);
        applyPoseAndTranslation(field_3392, poseableState.poseData, poseableState.translationData, 15);
        applyPoseAndTranslation(field_3397, poseableState.poseData, poseableState.translationData, 18);

        applyIdleAnimation(poseableState);
        ClientPoseState.applyPlayerPartVisibility(poseableState.entityId, this, poseableState.hiddenPartsRaw);
    }

    /**
     * Numbering is 1-based; 0, negatives and anything above 6 return null.
     */
    public class_630 getPartByIndex(int partIndex) {
        return switch (partIndex) {
            case 1 -> this.field_3398;
            case 2 -> field_3391;
            case 3 -> field_3401;
            case 4 -> field_27433;
            case 5 -> field_3392;
            case 6 -> field_3397;
            default -> null;
        };
    }

    /**
     * Same numbering as getPartByIndex, so index n here pairs with index n there.
     */
    public class_630 getOverlayPartByIndex(int partIndex) {
        return switch (partIndex) {
            case 1 -> this.field_3394;
            case 2 -> field_3483;
            case 3 -> field_3486;
            case 4 -> field_3484;
            case 5 -> field_3479;
            case 6 -> field_3482;
            default -> null;
        };
    }

    /**
     * Offsets are added to the values applyNeutralPose left, not assigned. The first two rotation
     * values are negated and the third is not. Translations are multiplied by 16, so 0.5 adds 8 to
     * the part's field.
     */
    private void applyPoseAndTranslation(class_630 part, float[] rotationData, float[] translationData, int i) {
        part.field_3654 += -rotationData[i];
        part.field_3675 += -rotationData[i + 1];
        part.field_3674 += rotationData[i + 2];
        float tx = translationData[i] * 16f;
        float ty = translationData[i + 1] * 16f;
        float tz = translationData[i + 2] * 16f;
        part.field_3657 += tx;
        part.field_3656 += ty;
        part.field_3655 += tz;
    }

    private void applyIdleAnimation(PoseableEntityRenderState state) {
        if (!state.idleAnimationEnabled) {
            return;
        }

        // The two arms get the same motion with opposite signs, driven by field_53328 as the age.
        // The factory's neutralize sets field_53328 to 0 for previews.
        applyArmSwing(field_3401, state.field_53328, 1.0f);
        applyArmSwing(field_27433, state.field_53328, -1.0f);
    }

    private static void applyArmSwing(class_630 arm, float age, float sign) {
        if (arm == null) {
            return;
        }
        // field_3674 gets a constant 0.05 bias plus a 0.05-scaled term at rate 0.09. field_3654
        // gets only a 0.05-scaled term at rate 0.067. The sign flips both for the second arm.
        arm.field_3674 += sign * (class_3532.method_15362(age * 0.09f) * 0.05f + 0.05f);
        arm.field_3654 += sign * (class_3532.method_15374(age * 0.067f) * 0.05f);
    }
}
