// Stand-in for the game's feature renderer (an extra layer drawn over a living entity's model); the
// game can't be had here. Submitting draws nothing.
package net.minecraft;

public abstract class class_3887<S extends class_10017, M extends class_583<? super S>> {
    private final class_3883<S, M> field_17155;

    protected class_3887(class_3883<S, M> context) {
        this.field_17155 = context;
    }

    public M method_17165() {
        return field_17155.method_4038();
    }

    public abstract void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance);

    /** Submits the model with the texture's layer, the state's hurt overlay and outline. */
    protected static <S extends class_10042> void method_23199(class_583<S> model, class_2960 texture, class_4587 matrices,
                                                              class_11659 queue, int light, S state, int color, int order) {
        queue.method_73529(order).method_73490(model, state, matrices, model.method_23500(texture), light,
                class_922.method_23622(state, 0.0F), color, null, state.field_61821, null);
    }
}
