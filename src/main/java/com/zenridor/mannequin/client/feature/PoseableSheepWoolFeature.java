/*
 * Draws the sheep wool texture over the poseable model, tinted by npcVariant, when the feature
 * model type is the sheep. Variants 0 to 15 index a fixed color table, 16 selects a color that
 * changes over time, and other values are clamped to the ends of the table. When outlining, the
 * tinted model goes to a layer built from the wool texture; otherwise it goes to
 * class_3887.method_23199.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.entity.NpcModelType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11462;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_922;

@Environment(EnvType.CLIENT)
public final class PoseableSheepWoolFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private static final class_2960 SHEEP_WOOL_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/sheep/sheep_wool.png");
    /**
     * Sixteen color ints, one per variant from 0 to 15. Their order matters because the clamped
     * variant indexes the table directly.
     */
    private static final int[] WOOL_COLORS = new int[]{
            -1644826, -2588121, -5092136, -12998943, -926411, -8401895, -884827, -11776948,
            -6710887, -14249840, -8372291, -13484898, -10073038, -11179473, -6802894, -15132391
    };
    private final PoseableMappedModel model;

    public PoseableSheepWoolFeature(PoseableEntityRenderer renderer, PoseableMappedModel model) {
        super(renderer);
        this.model = model;
    }

    @Override
    public void method_4199(
        class_4587 matrices,
        class_11659 queue,
        int light,
        PoseableEntityRenderState state,
        float limbAngle,
        float limbDistance
    ) {
        if (!state.entityFeaturesEnabled || state.featureModelType != NpcModelType.SHEEP.id()) {
            return;
        }
        // As in the slime layer: with field_53333 set, the wool is drawn only if method_72997 also
        // holds, and then as an outline.
        boolean outline = state.method_72997() && state.field_53333;
        if (state.field_53333 && !outline) {
            return;
        }

        this.model.method_17087(state);
        int rgbColor;
        // Variant 16 cycles through rainbow colors over time.
        if (state.npcVariant == 16) {
            // Uses the state's actualAge when it is nonzero. Otherwise it falls back to wall-clock
            // time: millis mod 20000, divided by 50, gives a value from 0 to just under 400 that
            // repeats every 20 seconds. Example: 12345 ms gives 246.9.
            float rainbowAge = state.actualAge != 0.0F ? state.actualAge : (float)(System.currentTimeMillis() % 20000L) / 50.0F;
            rgbColor = class_11462.method_71790(class_11462.class_11463.field_60687, rainbowAge);
        } else {
            // Example: variant -3 clamps to index 0 and variant 20 clamps to index 15, so
            // out-of-range variants never throw.
            int idx = Math.clamp(state.npcVariant, 0, WOOL_COLORS.length - 1);
            rgbColor = WOOL_COLORS[idx];
        }

        if (outline) {
            // Uses the computed color, an overlay from class_922.method_23622, and field_61821 in
            // the outline color slot.
            queue.method_73529(1).method_73490(this.model, state, matrices, class_12249.method_76018(SHEEP_WOOL_TEXTURE),
                    light, class_922.method_23622(state, 0.0F), rgbColor, null, state.field_61821, null);
            return;
        }
        // The non-outline path passes the texture, the color and a trailing 1 to the shared
        // class_3887.method_23199 helper.
        class_3887.method_23199(
                this.model,
                SHEEP_WOOL_TEXTURE,
                matrices,
                queue,
                light,
                state,
                rgbColor,
                1
        );

    }
}
