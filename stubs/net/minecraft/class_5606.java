// Stand-in for the game's model part builder (collects cuboids with their texture offsets); the game
// can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class class_5606 {
    private final List<Box> boxes = new ArrayList<>();
    private int u;
    private int v;
    private boolean mirror;

    public static class_5606 method_32108() {
        return new class_5606();
    }

    public class_5606 method_32101(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public class_5606 method_32096() {
        return method_32106(true);
    }

    public class_5606 method_32106(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public class_5606 method_32097(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
        return method_32098(x, y, z, sizeX, sizeY, sizeZ, class_5605.field_27715);
    }

    public class_5606 method_32098(float x, float y, float z, float sizeX, float sizeY, float sizeZ, class_5605 dilation) {
        boxes.add(new Box(u, v, x, y, z, sizeX, sizeY, sizeZ, dilation, mirror));
        return this;
    }

    /** Builds the collected boxes as cuboids for a texture of the given size. */
    List<class_630.class_628> build(int textureWidth, int textureHeight) {
        List<class_630.class_628> out = new ArrayList<>(boxes.size());
        for (Box b : boxes) {
            out.add(new class_630.class_628(b.u, b.v, b.x, b.y, b.z, b.sizeX, b.sizeY, b.sizeZ, b.dilation.x,
                    b.dilation.y, b.dilation.z, b.mirror, textureWidth, textureHeight, ALL_SIDES));
        }
        return out;
    }

    /**
     * Every box is given all six faces; the game's builder also has cuboid overloads that take a
     * set of faces to keep, which this stub lacks.
     */
    private static final Set<class_2350> ALL_SIDES = Set.of(class_2350.field_11033, class_2350.field_11036,
            class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034);

    private record Box(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                       class_5605 dilation, boolean mirror) {
    }
}
