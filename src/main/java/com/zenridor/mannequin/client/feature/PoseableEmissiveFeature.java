/*
 * Draws an extra layer over a poseable entity, with texture, render layer and alpha chosen per
 * state by functions given at construction. The short constructor covers the common case: one
 * model type, a fixed texture, full alpha, and no draw while field_53333 is set unless
 * method_72997 allows it. When the layer's model is a separate PoseableMappedModel, it copies
 * transforms from the context model and gets setSkipNextSetAngles(true) just before method_17087
 * runs on it.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.entity.NpcModelType;

import java.util.function.Function;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_922;
import net.minecraft.class_9848;

@Environment(EnvType.CLIENT)
public final class PoseableEmissiveFeature extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private final Predicate<PoseableEntityRenderState> appliesTo;
    private final class_572<? super PoseableEntityRenderState> model;
    private final Function<PoseableEntityRenderState, class_2960> textureFunction;
    private final Function<class_2960, class_1921> renderLayerFunction;
    private final AlphaFunction alphaFunction;
    /**
     * When true, field_53333 does not prevent the draw.
     */
    private final boolean ignoresInvisibility;

    public PoseableEmissiveFeature(
            PoseableEntityRenderer context,
            NpcModelType modelType,
            class_572<? super PoseableEntityRenderState> model,
            class_2960 texture,
            Function<class_2960, class_1921> renderLayerFunction
    ) {
        // The predicate compares featureModelType with modelType.id(), the texture function
        // ignores the state, alpha is always 1, and ignoresInvisibility is false.
        this(context,
                state -> state.featureModelType == modelType.id(),
                model,
                state -> texture,
                renderLayerFunction,
                (state, tickProgress) -> 1.0f,
                false);
    }

    public PoseableEmissiveFeature(
            PoseableEntityRenderer context,
            Predicate<PoseableEntityRenderState> appliesTo,
            class_572<? super PoseableEntityRenderState> model,
            Function<PoseableEntityRenderState, class_2960> textureFunction,
            Function<class_2960, class_1921> renderLayerFunction,
            AlphaFunction alphaFunction,
            boolean ignoresInvisibility
    ) {
        super(context);
        this.appliesTo = appliesTo;
        this.model = model;
        this.textureFunction = textureFunction;
        this.renderLayerFunction = renderLayerFunction;
        this.alphaFunction = alphaFunction;
        this.ignoresInvisibility = ignoresInvisibility;
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        if (!state.entityFeaturesEnabled || !this.appliesTo.test(state)) {
            return;
        }
        // A state with field_53333 set is still drawn when ignoresInvisibility is true or
        // method_72997 returns true.
        if (state.field_53333 && !this.ignoresInvisibility && !state.method_72997()) {
            return;
        }
        // Alpha is computed from the state, with field_53328 passed as tickProgress. Values at or
        // below 1.0E-5 skip the draw, so a fully faded layer submits nothing.
        float alpha = this.alphaFunction.apply(state, state.field_53328);
        if (alpha <= 1.0E-5f) {
            return;
        }
        // The copy happens only when both models are mapped and are different instances. A shared
        // instance already holds the context pose, and any other model type is posed by
        // method_17087 alone.
        if (this.model instanceof PoseableMappedModel emissiveMapped
                && this.method_17165() instanceof PoseableMappedModel contextMapped
                && emissiveMapped != contextMapped) {
            emissiveMapped.syncTransformsFrom(contextMapped);
            emissiveMapped.setSkipNextSetAngles(true);
        }
        this.model.method_17087(state);
        class_2960 texture = this.textureFunction.apply(state);
        class_1921 layer = this.renderLayerFunction.apply(texture);
        // The alpha becomes the tint color through class_9848.method_61317. The overlay argument
        // comes from class_922.method_23622(state, 0.0F) rather than the fixed
        // class_4608.field_21444 used by other layers in this package.
        int color = class_9848.method_61317(alpha);
        queue.method_73529(1).method_73490(
                this.model,
                state,
                matrices,
                layer,
                light,
                class_922.method_23622(state, 0.0F),
                color,
                null,
                state.field_61821,
                null
        );
    }

    /**
     * Supplies the layer's alpha for a state and the tick value taken from field_53328. Results at
     * or below 1.0E-5 hide the layer for that draw.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface AlphaFunction {
        float apply(PoseableEntityRenderState state, float tickProgress);
    }
}
