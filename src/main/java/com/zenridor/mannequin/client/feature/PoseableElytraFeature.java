/*
 * Draws an elytra for poseable entities, based on the equippable component of the stack in
 * field_53418, and uses the baby model when field_53457 is set. The render method pushes the
 * matrices, moves into the body frame and shifts 0.125 along z. It then writes wing angles from
 * the item's spread amount into the state, poses the model, hands it to the equipment renderer and
 * pops. The texture comes from the cape or from the skin's comp_1628, depending on the state and
 * stack, and may be null.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.client.ui.ItemStateHelper;
import com.zenridor.mannequin.client.ui.item.ItemVisualRenderOverrides;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10186;
import net.minecraft.class_10192;
import net.minecraft.class_10197;
import net.minecraft.class_11659;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_563;
import net.minecraft.class_572;
import net.minecraft.class_8685;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class PoseableElytraFeature extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    /**
     * Degrees-to-radians factor. The preset tables are in degrees and are converted only when
     * written into the state.
     */
    private static final float DEG_TO_RAD = 0.017453292F;
    private final class_563 model;
    private final class_563 babyModel;
    private final class_10197 equipmentRenderer;

    public PoseableElytraFeature(PoseableEntityRenderer renderer, class_5599 loader, class_10197 equipmentRenderer) {
        super(renderer);
        this.model = new class_563(loader.method_32072(class_5602.field_27559));
        this.babyModel = new class_563(loader.method_32072(class_5602.field_52975));
        this.equipmentRenderer = equipmentRenderer;
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        class_1799 stack = state.field_53418;
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        // With no equippable component, or one whose comp_3176 is empty, there is no asset to pass
        // to the equipment renderer, so nothing is drawn.
        if (equippable == null || equippable.comp_3176().isEmpty()) {
            return;
        }
        class_2960 texture = getTexture(state, stack);
        class_563 elytraModel = state.field_53457 ? this.babyModel : this.model;
        matrices.method_22903();
        boolean applied = applyBodyTransform(matrices);
        if (!applied) {
            matrices.method_22909();
            return;
        }
        // The shift is applied after the body transform, so it is measured in the body's own
        // frame.
        matrices.method_46416(0.0F, 0.0F, 0.125F);
        // Wing angles must be written into the state before the model reads it on the next line;
        // otherwise the model uses whatever angles the state already held.
        applySpreadPreset(state, stack);
        elytraModel.method_17079(state);
        this.equipmentRenderer.method_64078(class_10186.class_10190.field_54127, equippable.comp_3176().get(), elytraModel, state, stack, matrices, queue, light, texture, state.field_61821, 1);
        matrices.method_22909();
    }

    /**
     * Mapped body transform first; otherwise the root from method_63512 and then field_3391 are
     * applied. It returns true on both paths.
     */
    private boolean applyBodyTransform(class_4587 matrices) {
        class_572<? super PoseableEntityRenderState> model = method_17165();
        if (model instanceof PoseableMappedModel mappedModel && mappedModel.applyPartTransform(matrices, "body")) {
            return true;
        }
        model.method_63512().method_22703(matrices);
        model.field_3391.method_22703(matrices);
        return true;
    }

    /**
     * When a cape texture exists and field_53532 is set, the stack decides: useElytraCapeTexture
     * picks the cape, and otherwise the skin's comp_1628 texture is used. Without a cape, the
     * comp_1628 texture is used if present. Null is returned when comp_1628 is absent.
     */
    @Nullable
    private static class_2960 getTexture(PoseableEntityRenderState state, class_1799 stack) {
        class_8685 skinTextures = state.field_53520;
        class_2960 capeTexture = state.capeTexture;
        if (capeTexture != null && state.field_53532) {
            if (ItemVisualRenderOverrides.useElytraCapeTexture(stack)) {
                return capeTexture;
            }
            return skinTextures.comp_1628() == null ? null : skinTextures.comp_1628().comp_3627();
        }
        if (skinTextures.comp_1628() != null) {
            return skinTextures.comp_1628().comp_3627();
        }
        return null;
    }

    /**
     * Maps the item's spread amount onto the five-entry tables by linear interpolation between
     * neighbours. For example, 0.6 scales to 2.4, giving lower 2, upper 3 and delta 0.4, so pitch
     * is 12 + (10 - 12) * 0.4 = 11.2 degrees. At exactly 1, lower is clamped to 3, upper is 4 and
     * delta is 1, which gives the last entry. Zero or negative amounts write nothing, leaving the
     * state's existing angles.
     */
    private static void applySpreadPreset(PoseableEntityRenderState state, class_1799 stack) {
        float amount = ItemStateHelper.getElytraSpreadAmount(stack);
        if (amount <= 0.0f) {
            return;
        }
        float scaled = amount * 4.0f;
        int lower = Math.min(3, (int) Math.floor(scaled));
        int upper = Math.min(4, lower + 1);
        float delta = scaled - lower;
        float pitch = lerp(ELYTRA_PITCH[lower], ELYTRA_PITCH[upper], delta);
        float yaw = lerp(ELYTRA_YAW[lower], ELYTRA_YAW[upper], delta);
        float roll = lerp(ELYTRA_ROLL[lower], ELYTRA_ROLL[upper], delta);

        setWingAngles(state, pitch, yaw, roll);
    }

    /**
     * Each table holds angles in degrees, with entry i matching a spread amount of i/4: 0, 0.25,
     * 0.5, 0.75 and 1.
     */
    private static final float[] ELYTRA_PITCH = new float[] { 0.0f, 15.0f, 12.0f, 10.0f, 8.0f };
    private static final float[] ELYTRA_YAW = new float[] { 0.0f, 2.5f, 6.0f, 10.0f, 14.0f };
    private static final float[] ELYTRA_ROLL = new float[] { 0.0f, -25.0f, -40.0f, -58.0f, -78.0f };

    private static float lerp(float a, float b, float delta) {
        return a + (b - a) * delta;
    }

    /**
     * Stores the angles as radians. For example, -78 degrees becomes about -1.361.
     */
    private static void setWingAngles(PoseableEntityRenderState state, float pitchDegrees, float yawDegrees, float rollDegrees) {
        state.field_53415 = pitchDegrees * DEG_TO_RAD;
        state.field_53416 = yawDegrees * DEG_TO_RAD;
        state.field_53417 = rollDegrees * DEG_TO_RAD;
    }
}
