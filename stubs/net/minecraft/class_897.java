// Stand-in for the game's entity renderer (makes a render state from an entity, then submits it);
// the game can't be had here.
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected float field_4673;

    protected class_897(class_5617.class_5618 ctx) {
    }

    public abstract S method_55269();

    /** Fills the state from the entity: type (render routing), age, light and shadow radius. */
    public void method_62354(T entity, S state, float tickDelta) {
        state.field_58171 = entity.method_5864();
        state.field_53328 = entity.field_6012 + tickDelta;
        state.field_61820 = 0xF000F0;
        state.shadowRadius = field_4673;
    }

    /** A new state filled from the entity. */
    public final S method_62425(T entity, float tickDelta) {
        S state = method_55269();
        method_62354(entity, state, tickDelta);
        return state;
    }

    /** Submits the state's name label. */
    protected void method_3926(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        queue.submitLabel(matrices, state.field_53337, state.field_61820, cameraState);
    }

    /** Draws nothing in the stand-in; subclasses submit their models to the queue. */
    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
    }
}
