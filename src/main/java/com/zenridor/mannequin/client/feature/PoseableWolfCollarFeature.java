/*
 * Draws a dyed collar for NPC states with the wolf feature model type. The color comes from the
 * dye item in state.field_53418, and any other item ends the render with nothing drawn. Otherwise
 * the collar texture is submitted once through the command queue, tinted with that dye's color, on
 * the model returned by the inherited method_17165.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.entity.NpcModelType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1769;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_572;

/**
 * Renders the wolf collar tinted with the color of the dye item in the state's stack.
 * Nothing is rendered when that stack is not a dye item.
 */
@Environment(EnvType.CLIENT)
public final class PoseableWolfCollarFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {

    /**
     * A single collar texture; every dye color is produced by the tint, not by separate textures.
     */
    private static final class_2960 TEXTURE =
            class_2960.method_60656("textures/entity/wolf/wolf_collar.png");

    /**
     * Holds no model of its own, so the draw relies on the one returned by the inherited
     * method_17165.
     */
    public PoseableWolfCollarFeature(PoseableEntityRenderer fr) {
        super(fr);
    }

    @Override
    public void method_4199(
            class_4587 matrices,
            class_11659 queue,
            int light,
            PoseableEntityRenderState state,
            float limbAngle,
            float limbDistance) {
        if (!state.entityFeaturesEnabled || state.field_53333) return;
        if (state.featureModelType != NpcModelType.WOLF.id()) return;

        // The collar color comes from the dye item in this stack
        class_1799 stack = state.field_53418;
        // The pattern match both tests and binds the dye item; an empty stack or any non-dye item
        // returns here.
        if (!(stack.method_7909() instanceof class_1769 dyeItem)) return;

        // The dye item's color is turned into the integer tint passed below.
        int color = dyeItem.method_7802().method_7787();
        // Submits one draw with the collar's render layer, the light, the overlay constant
        // field_21444, the dye tint and state.field_61821, passing null for the two remaining
        // arguments.
        queue.method_73529(1).method_73490(
                this.method_17165(),
                state,
                matrices,
                class_12249.method_75994(TEXTURE),
                light,
                class_4608.field_21444,
                color,
                null,
                state.field_61821,
                null);
    }
}
