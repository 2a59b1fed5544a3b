// Stand-in for the game's item render state (the layers an item is drawn with in one display
// context); the game can't be had here. Rendering draws nothing.
package net.minecraft;

import java.util.Arrays;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class class_10444 {
    private static final Vector3fc UNIT_SCALE = new Vector3f(1.0F, 1.0F, 1.0F);
    private class_10446[] field_55340 = new class_10446[]{new class_10446()};
    private int field_55339;

    public void method_65605() {
        for (int i = 0; i < field_55339; i++) field_55340[i].clear();
        field_55339 = 0;
    }

    public boolean method_65606() {
        return field_55339 == 0;
    }

    /** A fresh layer at the end of the state. */
    public class_10446 method_65601() {
        if (field_55339 == field_55340.length) {
            field_55340 = Arrays.copyOf(field_55340, field_55339 * 2);
            for (int i = field_55339; i < field_55340.length; i++) field_55340[i] = new class_10446();
        }
        return field_55340[field_55339++];
    }

    /** The display scale of the first layer (unit scale when empty). */
    public Vector3fc method_72943() {
        return field_55339 == 0 ? UNIT_SCALE : field_55340[0].field_56967.scale;
    }

    /**
     * Submits each layer under its display transform, with the layer's render layer; item models are
     * not loaded, so the layer writes no geometry.
     */
    public void method_65604(class_4587 matrices, class_11659 queue, int light, int overlay, int outlineColor) {
        for (int i = 0; i < field_55339; i++) {
            class_10446 layer = field_55340[i];
            if (layer.field_55347 == null) continue;
            class_804 transform = layer.field_56967;
            matrices.method_22903();
            matrices.method_46416(transform.translation.x(), transform.translation.y(), transform.translation.z());
            matrices.method_22907(new org.joml.Quaternionf().rotationXYZ((float) Math.toRadians(transform.rotation.x()),
                (float) Math.toRadians(transform.rotation.y()), (float) Math.toRadians(transform.rotation.z())));
            matrices.method_22905(transform.scale.x(), transform.scale.y(), transform.scale.z());
            queue.method_73483(matrices, layer.field_55347, (entry, vertices) -> {
            });
            matrices.method_22909();
        }
    }

    /** One drawn layer: its render layer, tints, display transform, glint and special model. */
    public static final class class_10446 {
        class_1921 field_55347;
        int[] field_55349 = new int[0];
        class_804 field_56967 = class_804.field_4284;
        Object field_55351;
        class_10445 field_55348 = class_10445.field_55342;
        class_10515<?> field_55350;

        void clear() {
            field_55347 = null;
            field_55349 = new int[0];
            field_56967 = class_804.field_4284;
            field_55351 = null;
            field_55348 = class_10445.field_55342;
            field_55350 = null;
        }
    }

    public enum class_10445 {
        field_55342, // none
        field_55343, // standard
        field_55344  // special
    }
}
