// Stand-in for the game's equipment renderer (draws an equipment asset's texture layer on a model);
// the game can't be had here. Submitting draws nothing.
package net.minecraft;

public class class_10197 {
    public <S> void method_64077(class_10186.class_10190 layerType, class_5321<class_10394> assetKey, class_3879<? super S> model,
                                 S state, class_1799 stack, class_4587 matrices, class_11659 queue, int light, int outlineColor) {
        method_64078(layerType, assetKey, model, state, stack, matrices, queue, light, null, outlineColor, 1);
    }

    /** Submits the model with the asset's texture for the layer type (or the given texture). */
    public <S> void method_64078(class_10186.class_10190 layerType, class_5321<class_10394> assetKey, class_3879<? super S> model,
                                 S state, class_1799 stack, class_4587 matrices, class_11659 queue, int light,
                                 class_2960 texture, int outlineColor, int initialOrder) {
        class_2960 asset = assetKey.method_29177();
        class_2960 layerTexture = texture != null ? texture : class_2960.method_60655(asset.method_12836(),
                "textures/entity/equipment/" + layerType.method_15434() + "/" + asset.method_12832() + ".png");
        queue.method_73529(initialOrder).method_73490(model, state, matrices, model.method_23500(layerTexture), light,
                class_4608.field_21444, -1, null, outlineColor, null);
    }
}
