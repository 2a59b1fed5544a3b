// Stand-in for the game's living entity renderer (a model plus feature layers); the game can't be
// had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_583<? super S>>
        extends class_897<T, S> implements class_3883<S, M> {
    protected M field_4737;
    protected final List<class_3887<S, M>> field_4738 = new ArrayList<>();

    protected class_922(class_5617.class_5618 ctx, M model, float shadowRadius) {
        super(ctx);
        this.field_4737 = model;
        this.field_4673 = shadowRadius;
    }

    public M method_4038() {
        return field_4737;
    }

    protected final boolean method_4046(class_3887<S, M> feature) {
        return field_4738.add(feature);
    }

    public abstract class_2960 method_3885(S state);

    @Override
    public void method_62354(T entity, S state, float tickDelta) {
        method_62355(entity, state, tickDelta);
    }

    /** Base fill plus the living flag the models read: hurt. */
    public void method_62355(T entity, S state, float tickDelta) {
        super.method_62354(entity, state, tickDelta);
        state.field_53460 = entity.field_6235 > 0;
    }

    @Override
    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        method_4054(state, matrices, queue, cameraState);
    }

    /** Poses the model from the state, then runs each feature layer; drawing itself is a no-op. */
    public void method_4054(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        matrices.method_22903();
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
        field_4737.method_2819(state);
        for (class_3887<S, M> feature : field_4738) {
            feature.method_4199(matrices, queue, state.field_61820, state, 0.0F, 0.0F);
        }
        matrices.method_22909();
    }

    /** Packed overlay coordinates: u from the white flash, v 3 when hurt, else 10. */
    public static int method_23622(class_10042 state, float whiteOverlayProgress) {
        int u = (int) (whiteOverlayProgress * 15.0F);
        int v = state.field_53460 ? 3 : 10;
        return u | v << 16;
    }
}
