// Stand-in for the game's skull block entity renderer (skull models and layers by skull type, and
// submitting a skull); the game can't be had here. Submitting draws nothing.
package net.minecraft;

public final class class_836 {
    private class_836() {
    }

    /** The skull model for a type: an 8x8x8 head, with a hat layer for player-like heads. */
    public static class_5598 method_32160(class_5599 models, class_2484.class_2485 type) {
        boolean hat = !(type instanceof class_2484.class_2486 vanilla) || vanilla.hasHat;
        class_5609 data = new class_5609();
        class_5610 head = data.method_32111().method_32117("head", class_5606.method_32108().method_32101(0, 0)
                .method_32097(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F), class_5603.field_27701);
        if (hat) {
            head.method_32117("hat", class_5606.method_32108().method_32101(32, 0)
                    .method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new class_5605(0.25F)), class_5603.field_27701);
        }
        return new class_5598(class_5607.method_32110(data, 64, hat ? 64 : 32).method_32109());
    }

    /** The layer for a skull: the given skin translucent, else the type's own texture. */
    public static class_1921 method_3578(class_2484.class_2485 type, class_2960 texture) {
        if (texture != null) return class_12249.method_76000(texture);
        class_2960 own = type instanceof class_2484.class_2486 vanilla ? vanilla.texture
                : class_2484.class_2486.field_11510.texture;
        return class_12249.method_75994(own);
    }

    /** Places the skull (floor-standing when no facing is given) and submits its model. */
    public static void method_72958(class_2350 facing, float yaw, float poweredTicks, class_4587 matrices, class_11659 queue,
                                    int light, class_5598 model, class_1921 layer, int outlineColor,
                                    class_11683.class_11792 crumbling) {
        matrices.method_22903();
        if (facing == null) {
            matrices.method_46416(0.5F, 0.0F, 0.5F);
        } else {
            matrices.method_46416(0.5F, 0.25F, 0.5F);
        }
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        class_5598.class_11652 state = new class_5598.class_11652();
        state.field_61681 = poweredTicks;
        state.field_61682 = yaw;
        queue.method_73490(model, state, matrices, layer, light, class_4608.field_21444, -1, null, outlineColor, crumbling);
        matrices.method_22909();
    }
}
