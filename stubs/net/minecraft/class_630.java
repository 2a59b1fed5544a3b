// Stand-in for the game's model part: a named tree of parts, each with a pivot, a rotation, a scale,
// visibility and its own cuboids; the game can't be had here. Rendering draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public float field_37938 = 1.0F;
    public float field_37939 = 1.0F;
    public float field_37940 = 1.0F;
    public boolean field_3665 = true;
    public boolean field_38456;
    private List<class_628> field_3663;
    private final Map<String, class_630> field_3661;
    private class_5603 defaultTransform = class_5603.field_27701;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.field_3663 = cuboids;
        this.field_3661 = children;
    }

    public class_5603 method_32084() {
        return new class_5603(field_3657, field_3656, field_3655, field_3654, field_3675, field_3674,
                field_37938, field_37939, field_37940);
    }

    public void method_32085(class_5603 transform) {
        field_3657 = transform.x;
        field_3656 = transform.y;
        field_3655 = transform.z;
        field_3654 = transform.pitch;
        field_3675 = transform.yaw;
        field_3674 = transform.roll;
        field_37938 = transform.xScale;
        field_37939 = transform.yScale;
        field_37940 = transform.zScale;
    }

    /** The transform the part was built with; resetTransform returns to it. */
    void setDefaultTransform(class_5603 transform) {
        this.defaultTransform = transform;
    }

    public void resetTransform() {
        method_32085(defaultTransform);
    }

    public void method_2851(float x, float y, float z) {
        field_3657 = x;
        field_3656 = y;
        field_3655 = z;
    }

    public void method_33425(float pitch, float yaw, float roll) {
        field_3654 = pitch;
        field_3675 = yaw;
        field_3674 = roll;
    }

    public class_630 method_32086(String name) {
        class_630 child = field_3661.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** This part followed by every descendant, depth first. */
    public List<class_630> method_32088() {
        List<class_630> out = new ArrayList<>();
        collect(out);
        return out;
    }

    private void collect(List<class_630> out) {
        out.add(this);
        for (class_630 child : field_3661.values()) child.collect(out);
    }

    /** Looks descendants up by name (the first one met wins). */
    public Function<String, class_630> method_72015() {
        Map<String, class_630> byName = new HashMap<>();
        collectNames(byName);
        return byName::get;
    }

    private void collectNames(Map<String, class_630> out) {
        for (Map.Entry<String, class_630> e : field_3661.entrySet()) {
            out.putIfAbsent(e.getKey(), e.getValue());
            e.getValue().collectNames(out);
        }
    }

    /** Moves the matrices to this part: pivot (in pixels), rotation Z-Y-X, then scale. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
        if (field_37938 != 1.0F || field_37939 != 1.0F || field_37940 != 1.0F) {
            matrices.method_22905(field_37938, field_37939, field_37940);
        }
    }

    /** Walks the visible tree with its transforms; nothing is drawn. */
    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        if (!field_3665 || (field_3663.isEmpty() && field_3661.isEmpty())) return;
        matrices.method_22903();
        method_22703(matrices);
        // Only the children are walked. This part's own cuboids never reach the vertex consumer,
        // and the hidden flag, light, overlay and color go unused. The game draws each cuboid's
        // quads into the consumer unless the part is hidden.
        for (class_630 child : field_3661.values()) child.method_22699(matrices, vertices, light, overlay, color);
        matrices.method_22909();
    }

    /** Hands every vertex of the visible tree, transformed by the matrices, to the consumer. */
    public void method_72152(class_4587 matrices, Consumer<Vector3fc> consumer) {
        if (!field_3665) return;
        matrices.method_22903();
        method_22703(matrices);
        if (!field_38456) {
            Matrix4f position = matrices.method_23760().method_23761();
            for (class_628 cuboid : field_3663) {
                for (class_593 quad : cuboid.field_3649) {
                    for (class_618 vertex : quad.comp_3184()) {
                        consumer.accept(position.transformPosition(vertex.method_74250(), vertex.method_74251(),
                                vertex.method_74252(), new Vector3f()));
                    }
                }
            }
        }
        for (class_630 child : field_3661.values()) child.method_72152(matrices, consumer);
        matrices.method_22909();
    }

    /** A box with one quad per included side, in model pixels. */
    public static final class class_628 {
        public final class_593[] field_3649;
        public final float field_3645;
        public final float field_3644;
        public final float field_3643;
        public final float field_3648;
        public final float field_3647;
        public final float field_3646;

        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                         float extraX, float extraY, float extraZ, boolean mirror, float textureWidth,
                         float textureHeight, Set<class_2350> sides) {
            field_3645 = x;
            field_3644 = y;
            field_3643 = z;
            field_3648 = x + sizeX;
            field_3647 = y + sizeY;
            field_3646 = z + sizeZ;
            float x1 = x - extraX, y1 = y - extraY, z1 = z - extraZ;
            float x2 = x + sizeX + extraX, y2 = y + sizeY + extraY, z2 = z + sizeZ + extraZ;
            if (mirror) {
                float t = x2;
                x2 = x1;
                x1 = t;
            }
            class_618 a = new class_618(x1, y1, z1, 0, 0), b = new class_618(x2, y1, z1, 0, 8);
            class_618 c = new class_618(x2, y2, z1, 8, 8), d = new class_618(x1, y2, z1, 8, 0);
            class_618 e = new class_618(x1, y1, z2, 0, 0), f = new class_618(x2, y1, z2, 0, 8);
            class_618 g = new class_618(x2, y2, z2, 8, 8), h = new class_618(x1, y2, z2, 8, 0);
            float u0 = u, u1 = u + sizeZ, u2 = u + sizeZ + sizeX, u3 = u + sizeZ + sizeX + sizeX;
            float u4 = u + sizeZ + sizeX + sizeZ, u5 = u + sizeZ + sizeX + sizeZ + sizeX;
            float v0 = v, v1 = v + sizeZ, v2 = v + sizeZ + sizeY;
            List<class_593> quads = new ArrayList<>(6);
            if (sides.contains(class_2350.field_11033))
                quads.add(new class_593(new class_618[]{f, e, a, b}, u1, v0, u2, v1, textureWidth, textureHeight, mirror, 0, -1, 0));
            if (sides.contains(class_2350.field_11036))
                quads.add(new class_593(new class_618[]{c, d, h, g}, u2, v1, u3, v0, textureWidth, textureHeight, mirror, 0, 1, 0));
            if (sides.contains(class_2350.field_11039))
                quads.add(new class_593(new class_618[]{a, e, h, d}, u0, v1, u1, v2, textureWidth, textureHeight, mirror, -1, 0, 0));
            if (sides.contains(class_2350.field_11043))
                quads.add(new class_593(new class_618[]{b, a, d, c}, u1, v1, u2, v2, textureWidth, textureHeight, mirror, 0, 0, -1));
            if (sides.contains(class_2350.field_11034))
                quads.add(new class_593(new class_618[]{f, b, c, g}, u2, v1, u4, v2, textureWidth, textureHeight, mirror, 1, 0, 0));
            if (sides.contains(class_2350.field_11035))
                quads.add(new class_593(new class_618[]{e, f, g, h}, u4, v1, u5, v2, textureWidth, textureHeight, mirror, 0, 0, 1));
            field_3649 = quads.toArray(new class_593[0]);
        }
    }

    /** One face: four vertices with their texture coordinates and the face's outward direction. */
    public static final class class_593 {
        private final class_618[] vertices;
        private final Vector3fc direction;

        class_593(class_618[] corners, float u1, float v1, float u2, float v2, float textureWidth,
                  float textureHeight, boolean mirror, float nx, float ny, float nz) {
            class_618[] out = new class_618[]{
                    corners[0].method_2837(u2 / textureWidth, v1 / textureHeight),
                    corners[1].method_2837(u1 / textureWidth, v1 / textureHeight),
                    corners[2].method_2837(u1 / textureWidth, v2 / textureHeight),
                    corners[3].method_2837(u2 / textureWidth, v2 / textureHeight)};
            if (mirror) {
                for (int i = 0; i < 2; i++) {
                    class_618 t = out[i];
                    out[i] = out[3 - i];
                    out[3 - i] = t;
                }
                nx = -nx;
            }
            this.vertices = out;
            this.direction = new Vector3f(nx, ny, nz);
        }

        public class_618[] comp_3184() {
            return vertices;
        }

        public Vector3fc comp_3185() {
            return direction;
        }
    }

    /** A corner in model pixels with its texture coordinates. */
    public static final class class_618 {
        private final float x;
        private final float y;
        private final float z;
        private final float u;
        private final float v;

        public class_618(float x, float y, float z, float u, float v) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.u = u;
            this.v = v;
        }

        public class_618 method_2837(float u, float v) {
            return new class_618(x, y, z, u, v);
        }

        public float method_74250() {
            return x / 16.0F;
        }

        public float method_74251() {
            return y / 16.0F;
        }

        public float method_74252() {
            return z / 16.0F;
        }

        public float comp_3187() {
            return u;
        }

        public float comp_3188() {
            return v;
        }
    }
}
