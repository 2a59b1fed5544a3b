/*
 * Draws a tinted cat collar over the context model for poseable entities of the cat model type.
 * The collar is drawn only when the item in field_53418 is a class_1769, and its tint is that
 * item's method_7802().method_7787() value. The stack therefore decides both whether the collar
 * appears and what color it is.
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

@Environment(EnvType.CLIENT)
public final class PoseableCatCollarFeature extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private static final class_2960 TEXTURE = class_2960.method_60656("textures/entity/cat/cat_collar.png");

    public PoseableCatCollarFeature(PoseableEntityRenderer context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        if (!state.entityFeaturesEnabled || state.field_53333 || state.featureModelType != NpcModelType.CAT.id()) {
            return;
        }
        class_1799 stack = state.field_53418;
        // Any item that is not a class_1769 means no collar is drawn.
        if (!(stack.method_7909() instanceof class_1769 dyeItem)) {
            return;
        }
        int color = dyeItem.method_7802().method_7787();
        // The context model from method_17165 is submitted again with the collar texture, so the
        // collar uses the pose already set on that model rather than a model of its own.
        queue.method_73529(1).method_73490(
                method_17165(),
                state,
                matrices,
                class_12249.method_75994(TEXTURE),
                light,
                class_4608.field_21444,
                color,
                null,
                state.field_61821,
                null
        );
    }
}
