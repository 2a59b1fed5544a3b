// Stand-in for the game's render command queue (models, parts, blocks, custom geometry and name
// labels are submitted for drawing later); the game can't be had here.
package net.minecraft;

public interface class_11661 {
    <S> void method_73490(class_3879<? super S> model, S state, class_4587 matrices, class_1921 layer, int light,
                          int overlay, int color, class_1058 sprite, int outlineColor,
                          class_11683.class_11792 crumblingOverlay);

    /** An untinted model without a sprite. */
    default <S> void method_73489(class_3879<? super S> model, S state, class_4587 matrices, class_1921 layer, int light,
                                  int overlay, int outlineColor, class_11683.class_11792 crumblingOverlay) {
        method_73490(model, state, matrices, layer, light, overlay, -1, null, outlineColor, crumblingOverlay);
    }

    void method_73483(class_4587 matrices, class_1921 layer, class_11662 custom);

    void method_73484(class_4587 matrices, class_1921 layer, class_1087 model, float red, float green, float blue,
                      int light, int overlay, int outlineColor);

    void method_73481(class_4587 matrices, class_2680 state, int light, int overlay, int outlineColor);

    /**
     * An entity's name label. Its intermediary name is not known here, so it keeps a plain name and
     * a default that takes no label: the mod's queues do not name it.
     */
    default void submitLabel(class_4587 matrices, class_2561 label, int light, class_12075 cameraState) {
    }

    /** Custom geometry written straight into a vertex consumer under the submitted pose. */
    @FunctionalInterface
    interface class_11662 {
        void render(class_4587.class_4665 entry, class_4588 vertices);
    }

    /** One submitted model with its pose, state and colours. */
    record class_11670<S>(class_4587.class_4665 comp_4504, class_3879<? super S> comp_4505, S comp_4506, int comp_4507,
                          int comp_4508, int comp_4509, class_1058 comp_4510, int comp_4511,
                          class_11683.class_11792 comp_4651) {
    }
}
