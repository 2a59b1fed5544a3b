// Stand-in for the game's model (a root model part plus the render layer it draws with); the game
// can't be had here. Rendering draws nothing.
package net.minecraft;

import java.util.function.Function;

public abstract class class_3879<S> {
    private final class_630 root;
    private final Function<class_2960, class_1921> layerFactory;

    protected class_3879(class_630 root, Function<class_2960, class_1921> layerFactory) {
        this.root = root;
        this.layerFactory = layerFactory;
    }

    public final class_1921 method_23500(class_2960 texture) {
        return layerFactory.apply(texture);
    }

    /** Poses the parts for the state; the plain model only returns them to the pose they were built with. */
    public void method_2819(Object state) {
        method_63514();
    }

    public final class_630 method_63512() {
        return root;
    }

    /** Returns every part to the transform it was built with. */
    public final void method_63514() {
        for (class_630 part : root.method_32088()) part.resetTransform();
    }

    public final void method_62100(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        root.method_22699(matrices, vertices, light, overlay, color);
    }

    /** A model made of a single part tree, posed by nothing. */
    public static class class_9948 extends class_3879<class_3902> {
        public class_9948(class_630 root, Function<class_2960, class_1921> layerFactory) {
            super(root, layerFactory);
        }
    }
}
