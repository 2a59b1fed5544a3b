// Stand-in for the game's entity render dispatcher (the renderer of each entity type, and rendering a
// state through it); the game can't be had here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_898 {
    /** Renderers by entity type; filled when the renderers are built. */
    final Map<class_1299<?>, class_897<?, ?>> field_4696 = new HashMap<>();

    /** Sets the renderer of a type, as the host builds them when the resources load. */
    public void setRenderer(class_1299<?> type, class_897<?, ?> renderer) {
        field_4696.put(type, renderer);
    }

    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T, ?> method_3953(T entity) {
        return (class_897<? super T, ?>) field_4696.get(entity.method_5864());
    }

    @SuppressWarnings("unchecked")
    public <S extends class_10017> class_897<?, ? super S> method_68832(S state) {
        return (class_897<?, ? super S>) field_4696.get(state.field_58171);
    }

    /** Renders the state with its type's renderer, moved to the given offset from the camera. */
    public <S extends class_10017> void method_72976(S state, class_12075 cameraState, double x, double y, double z,
                                                    class_4587 matrices, class_11659 queue) {
        class_897<?, ? super S> renderer = method_68832(state);
        if (renderer == null) return;
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        renderer.method_3936(state, matrices, queue, cameraState);
        matrices.method_22909();
    }
}
