// Stand-in for the game's entity model (a model posed from a living entity's render state); the game
// can't be had here.
package net.minecraft;

import java.util.function.Function;

public abstract class class_583<T extends class_10042> extends class_3879<T> {
    protected class_583(class_630 root) {
        this(root, class_12249::method_75994);
    }

    protected class_583(class_630 root, Function<class_2960, class_1921> layerFactory) {
        super(root, layerFactory);
    }
}
