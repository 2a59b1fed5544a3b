/*
 * Holds what is needed to draw one posed entity inside a GUI element: the renderer, its pose
 * state, a translation and rotation, the element's pixel corners, a scale, and two optional
 * class_8030 rectangles. The constructors derive both rectangles from the corners, and optionally
 * from a clip box, so callers never build them by hand. The fromVirtualBounds factories first
 * multiply every coordinate and the scale by FixedScaleHelper.renderScale and then call the
 * matching constructor. The comp_ methods return the stored corners, scale and rectangles under
 * the names class_11256 reads them by.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.ui.FixedScaleHelper;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11256;
import net.minecraft.class_310;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public record PoseableEntityGuiElementRenderState(
        PoseableEntityRenderer renderer,
        PoseableEntityRenderState poseState,
        Vector3f translation,
        Quaternionf rotation,
        int x1,
        int y1,
        int x2,
        int y2,
        float scale,
        @Nullable class_8030 scissorArea,
        @Nullable class_8030 bounds) implements class_11256 {

    /**
     * Without a clip, scissorArea and bounds both come from createRect with a null clip. They are
     * two separate objects built from the same four corners.
     */
    public PoseableEntityGuiElementRenderState(PoseableEntityRenderer renderer,
                                                PoseableEntityRenderState poseState,
                                                Vector3f translation,
                                                Quaternionf rotation,
                                                int x1,
                                                int y1,
                                                int x2,
                                                int y2,
                                                float scale) {
        this(renderer, poseState, translation, rotation, x1, y1, x2, y2, scale,
                createRect(x1, y1, x2, y2),
                createRect(x1, y1, x2, y2));
    }

    /**
     * A clip box whose right edge is left of its left edge (or bottom above top) still builds a
     * rectangle, with width or height clamped to 0. For example, clipLeft 50 and clipRight 40 give
     * width 0, not -10.
     */
    public PoseableEntityGuiElementRenderState(PoseableEntityRenderer renderer,
                                                PoseableEntityRenderState poseState,
                                                Vector3f translation,
                                                Quaternionf rotation,
                                                int x1,
                                                int y1,
                                                int x2,
                                                int y2,
                                                float scale,
                                                int clipLeft,
                                                int clipTop,
                                                int clipRight,
                                                int clipBottom) {
        // scissorArea is the clip rectangle itself. bounds is the element rectangle intersected
        // with the clip, so the two can differ.
        this(renderer, poseState, translation, rotation, x1, y1, x2, y2, scale,
                new class_8030(clipLeft, clipTop,
                        Math.max(0, clipRight - clipLeft), Math.max(0, clipBottom - clipTop)),
                createRect(x1, y1, x2, y2, clipLeft, clipTop, clipRight, clipBottom));
    }

    /**
     * Converts virtual coordinates to render pixels. With renderScale 1.5, x1 10 and x2 11 become
     * 15 and 17, because Math.round rounds 16.5 up, and scale 1.0 becomes 1.5.
     */
    public static PoseableEntityGuiElementRenderState fromVirtualBounds(class_310 client,
                                                                        PoseableEntityRenderer renderer,
                                                                        PoseableEntityRenderState poseState,
                                                                        Vector3f translation,
                                                                        Quaternionf rotation,
                                                                        int x1,
                                                                        int y1,
                                                                        int x2,
                                                                        int y2,
                                                                        float scale) {
        // renderScale comes back as a double and is narrowed to float here, so every product below
        // is float math before rounding.
        float renderScale = (float) FixedScaleHelper.renderScale(client);
        int fx1 = Math.round(x1 * renderScale);
        int fy1 = Math.round(y1 * renderScale);
        int fx2 = Math.round(x2 * renderScale);
        int fy2 = Math.round(y2 * renderScale);
        return new PoseableEntityGuiElementRenderState(renderer, poseState, translation, rotation,
                fx1, fy1, fx2, fy2, scale * renderScale);
    }

    /**
     * Each edge, element and clip, is rounded on its own rather than rounding a width. With
     * renderScale 1.5, x1 1 and x2 2 map to 2 and 3, a 1-pixel width where the exact scaled width
     * is 1.5.
     */
    public static PoseableEntityGuiElementRenderState fromVirtualBounds(class_310 client,
                                                                        PoseableEntityRenderer renderer,
                                                                        PoseableEntityRenderState poseState,
                                                                        Vector3f translation,
                                                                        Quaternionf rotation,
                                                                        int x1,
                                                                        int y1,
                                                                        int x2,
                                                                        int y2,
                                                                        float scale,
                                                                        int clipLeft,
                                                                        int clipTop,
                                                                        int clipRight,
                                                                        int clipBottom) {
        float renderScale = (float) FixedScaleHelper.renderScale(client);
        int fx1 = Math.round(x1 * renderScale);
        int fy1 = Math.round(y1 * renderScale);
        int fx2 = Math.round(x2 * renderScale);
        int fy2 = Math.round(y2 * renderScale);
        int fClipLeft = Math.round(clipLeft * renderScale);
        int fClipTop = Math.round(clipTop * renderScale);
        int fClipRight = Math.round(clipRight * renderScale);
        int fClipBottom = Math.round(clipBottom * renderScale);
        return new PoseableEntityGuiElementRenderState(renderer, poseState, translation, rotation,
                fx1, fy1, fx2, fy2, scale * renderScale,
                fClipLeft, fClipTop, fClipRight, fClipBottom);
    }

    /**
     * Passes the corners to class_11256.method_71535 with a null clip. Both no-clip rectangles are
     * built this way.
     */
    private static class_8030 createRect(int x1, int y1, int x2, int y2) {
        class_8030 clip = null;
        return class_11256.method_71535(x1, y1, x2, y2, clip);
    }

    /**
     * Builds the clip as left, top, width, height from the four clip edges, then hands it and the
     * element corners to class_11256.method_71535. The clipped constructor stores the result as
     * bounds.
     */
    private static class_8030 createRect(int x1,
                                         int y1,
                                         int x2,
                                         int y2,
                                         int clipLeft,
                                         int clipTop,
                                         int clipRight,
                                         int clipBottom) {
        // The clamp keeps an inverted clip from producing a negative width or height; it collapses
        // to 0 instead.
        class_8030 clip = new class_8030(clipLeft, clipTop,
                Math.max(0, clipRight - clipLeft), Math.max(0, clipBottom - clipTop));
        return class_11256.method_71535(x1, y1, x2, y2, clip);
    }

    /**
     * These accessors return the record's components unchanged. The corners and scale they expose
     * are the already-scaled values when the state came from fromVirtualBounds.
     */
    public int comp_4122() {
        return x1;
    }

    public int comp_4123() {
        return y1;
    }

    public int comp_4124() {
        return x2;
    }

    public int comp_4125() {
        return y2;
    }

    public float comp_4133() {
        return scale;
    }

    @Nullable
    public class_8030 comp_4128() {
        return scissorArea;
    }

    @Nullable
    public class_8030 comp_4274() {
        return bounds;
    }
}
