// Stand-in for the game's outline vertex consumer provider (an outline colour plus the outline layer
// of each render layer); the game can't be had here.
package net.minecraft;

public class class_4618 implements class_4597 {
    private final class_4597 parent;
    private int color = -1;

    public class_4618(class_4597 parent) {
        this.parent = parent;
    }

    public void method_23286(int color) {
        this.color = color;
    }

    /** The parent's consumer for the layer's outline layer (or the layer itself if it has none). */
    @Override
    public class_4588 method_73477(class_1921 layer) {
        return parent.method_73477(layer.method_23289().orElse(layer));
    }
}
