package com.zenridor.mannequin.client;

import com.zenridor.mannequin.entity.NpcModelType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;

/**
 * Neutral pose for the biped models. Each model captures its parts once, right after
 * construction, and restores them at the start of every set-angles call, because the pose data is
 * then added on top with +=.
 */
@Environment(EnvType.CLIENT)
final class PoseableBipedModelSupport {
    // Sneaking offsets in model pixels (+Y is down, +Z is forward). They match the visual pivot
    // offsets PoseTransforms uses for player-type models: head 4.2, body and arms 3.2, legs 0.2
    // down and 4 forward.
    private static final float SNEAK_HEAD_Y = 4.2F;
    private static final float SNEAK_BODY_Y = 3.2F;
    private static final float SNEAK_ARM_Y = 3.2F;
    private static final float SNEAK_LEG_Y = 0.2F;
    private static final float SNEAK_LEG_Z = 4.0F;

    private PoseableBipedModelSupport() {
    }

    /**
     * Head, hat, body, both arms and both legs, in that order.
     */
    @Environment(EnvType.CLIENT)
    static final class BipedSnapshot {
        private final PartSnapshot[] parts;

        private BipedSnapshot(PartSnapshot[] parts) {
            this.parts = parts;
        }
    }

    /**
     * The biped parts plus the player's outer layers: jacket, both sleeves and both pant legs.
     */
    @Environment(EnvType.CLIENT)
    static final class PlayerSnapshot {
        private final BipedSnapshot biped;
        private final PartSnapshot[] layers;

        private PlayerSnapshot(BipedSnapshot biped, PartSnapshot[] layers) {
            this.biped = biped;
            this.layers = layers;
        }
    }

    static BipedSnapshot captureBiped(class_572<?> model) {
        class_630[] parts = bipedParts(model);
        PartSnapshot[] snapshots = new PartSnapshot[parts.length];
        for (int i = 0; i < parts.length; i++) {
            snapshots[i] = PartSnapshot.capture(parts[i]);
        }
        return new BipedSnapshot(snapshots);
    }

    static PlayerSnapshot capturePlayer(class_591 model) {
        class_630[] layers = playerLayers(model);
        PartSnapshot[] snapshots = new PartSnapshot[layers.length];
        for (int i = 0; i < layers.length; i++) {
            snapshots[i] = PartSnapshot.capture(layers[i]);
        }
        return new PlayerSnapshot(captureBiped(model), snapshots);
    }

    static void applyNeutralPose(class_572<?> model, BipedSnapshot base, PoseableEntityRenderState state) {
        class_630[] parts = bipedParts(model);
        for (int i = 0; i < parts.length; i++) {
            base.parts[i].restore(parts[i]);
        }
        // Only player-type models shift when sneaking, as PoseTransforms expects.
        if (state != null && state.field_53410
                && NpcModelVariants.resolveVariantModelType(state.npcModelType) == NpcModelType.PLAYER.id()) {
            // The hat is a child of the head, so it follows the head's offset.
            model.field_3398.field_3656 += SNEAK_HEAD_Y;
            model.field_3391.field_3656 += SNEAK_BODY_Y;
            model.field_3401.field_3656 += SNEAK_ARM_Y;
            model.field_27433.field_3656 += SNEAK_ARM_Y;
            model.field_3392.field_3656 += SNEAK_LEG_Y;
            model.field_3392.field_3655 += SNEAK_LEG_Z;
            model.field_3397.field_3656 += SNEAK_LEG_Y;
            model.field_3397.field_3655 += SNEAK_LEG_Z;
        }
    }

    static void applyNeutralPose(class_591 model, PlayerSnapshot base, PoseableEntityRenderState state) {
        applyNeutralPose((class_572<?>) model, base.biped, state);
        // The outer layers are children of their limbs, so they follow the limb's sneak offset.
        class_630[] layers = playerLayers(model);
        for (int i = 0; i < layers.length; i++) {
            base.layers[i].restore(layers[i]);
        }
    }

    private static class_630[] bipedParts(class_572<?> model) {
        return new class_630[] {
                model.field_3398, model.field_3394, model.field_3391,
                model.field_3401, model.field_27433, model.field_3392, model.field_3397
        };
    }

    private static class_630[] playerLayers(class_591 model) {
        return new class_630[] {
                model.field_3483, model.field_3486, model.field_3484, model.field_3479, model.field_3482
        };
    }

    /**
     * Pivot, rotation, scale and visibility of one part.
     */
    @Environment(EnvType.CLIENT)
    private record PartSnapshot(float pivotX, float pivotY, float pivotZ,
                                float pitch, float yaw, float roll,
                                float scaleX, float scaleY, float scaleZ,
                                boolean visible) {
        static PartSnapshot capture(class_630 part) {
            return new PartSnapshot(part.field_3657, part.field_3656, part.field_3655,
                    part.field_3654, part.field_3675, part.field_3674,
                    part.field_37938, part.field_37939, part.field_37940,
                    part.field_3665);
        }

        void restore(class_630 part) {
            part.field_3657 = pivotX;
            part.field_3656 = pivotY;
            part.field_3655 = pivotZ;
            part.field_3654 = pitch;
            part.field_3675 = yaw;
            part.field_3674 = roll;
            part.field_37938 = scaleX;
            part.field_37939 = scaleY;
            part.field_37940 = scaleZ;
            part.field_3665 = visible;
        }
    }
}
