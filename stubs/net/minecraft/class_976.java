// Stand-in for the game's head feature renderer (its head item placement); the game can't be had here.
package net.minecraft;

import org.joml.Quaternionf;

public final class class_976 {
    private class_976() {
    }

    /** Moves the matrices from the head to where a worn item sits: up, turned round, scaled and flipped. */
    public static void method_32798(class_4587 matrices, class_9994 transformation) {
        matrices.method_46416(0.0F, -0.25F + transformation.comp_3057(), 0.0F);
        matrices.method_22907(new Quaternionf().rotationY((float) Math.PI));
        matrices.method_22905(0.625F, -0.625F, -0.625F);
    }

    /** Head item offsets: item y offset, skull y offset, horizontal scale. */
    public record class_9994(float comp_3057, float comp_3058, float comp_3059) {
        public static final class_9994 field_53212 = new class_9994(0.0F, 0.0F, 1.0F);
    }
}
