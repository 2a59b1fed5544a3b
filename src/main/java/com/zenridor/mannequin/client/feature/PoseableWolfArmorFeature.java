/*
 * Draws wolf armor on a posable NPC whose feature model type is the wolf id. The body item stack
 * in the state must carry the equippable component with an asset key. If it does, the armor model
 * is prepared from the state and the equipment renderer draws the armor for that key. Then, unless
 * the stack's crack level is the one without a texture in the map, a crack overlay is drawn on the
 * same model.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.entity.NpcModelType;

import java.util.Map;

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
import net.minecraft.class_572;
import net.minecraft.class_9273;
import net.minecraft.class_9334;

/**
 * Renders wolf armor and its crackiness overlay.
 */
@Environment(EnvType.CLIENT)
public final class PoseableWolfArmorFeature extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {

    /**
     * Three crack levels mapped to their overlay textures; the level compared against before the
     * lookup has no entry and is never looked up.
     */
    private static final Map<class_9273.class_4621, class_2960> CRACK_TEXTURES = Map.of(
            class_9273.class_4621.field_21082, class_2960.method_60656("textures/entity/wolf/wolf_armor_crackiness_low.png"),
            class_9273.class_4621.field_21083, class_2960.method_60656("textures/entity/wolf/wolf_armor_crackiness_medium.png"),
            class_9273.class_4621.field_21084, class_2960.method_60656("textures/entity/wolf/wolf_armor_crackiness_high.png"));

    private final class_10197 equipmentRenderer;
    /**
     * Supplied by the caller and used for both the equipment pass and the crack overlay.
     */
    private final class_572<? super PoseableEntityRenderState> armorModel;

    public PoseableWolfArmorFeature(
            PoseableEntityRenderer fr,
            class_10197 equipmentRenderer,
            class_572<? super PoseableEntityRenderState> armorModel) {
        super(fr);
        this.equipmentRenderer = equipmentRenderer;
        this.armorModel = armorModel;
    }

    @Override
    public void method_4199(
            class_4587 matrices,
            class_11659 queue,
            int light,
            PoseableEntityRenderState state,
            float limbAngle,
            float limbDistance) {
        if (!state.entityFeaturesEnabled || state.featureModelType != NpcModelType.WOLF.id()) return;

        class_1799 stack = state.equippedBodyStack;
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        // Returns before preparing the model when the stack has no equippable component or its
        // asset key Optional is empty, so stacks without wearable armor draw nothing.
        if (equippable == null || equippable.comp_3176().isEmpty()) return;

        // Prepared once, so the armor pass and the crack pass below both draw it in the same pose.
        armorModel.method_17087(state);
        // Hands the asset key from the component, the stack and state.field_61821 to the equipment
        // renderer, which draws the armor for that key on armorModel.
        equipmentRenderer.method_64077(
                class_10186.class_10190.field_54128,
                equippable.comp_3176().get(),
                armorModel,
                state,
                stack,
                matrices,
                queue,
                light,
                state.field_61821);

        // The crack level is derived from the same stack that was drawn as armor.
        class_9273.class_4621 crack = class_9273.field_49211.method_57284(stack);
        if (crack != class_9273.class_4621.field_21081) {
            // The overlay is untinted (-1) and is drawn after the armor pass.
            method_23199(armorModel, CRACK_TEXTURES.get(crack), matrices, queue, light, state, -1, 1);
        }
    }
}
