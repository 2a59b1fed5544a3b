// Stand-in for the game's block model renderer (writes a block state model's quads into a vertex
// consumer); the game can't be had here. Block models are not loaded, so there are no quads to write.
package net.minecraft;

public class class_778 {
    /** Writes the model's quads, tinted, under the pose: none here. */
    public static void method_3367(class_4587.class_4665 entry, class_4588 consumer, class_1087 model, float red, float green,
                                   float blue, int light, int overlay) {
    }
}
