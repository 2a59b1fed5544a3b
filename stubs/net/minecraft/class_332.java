// Stand-in for the game's GUI draw context: keeps the scaled window size, a 2D matrix stack, a
// scissor stack and the GUI render state; every draw call draws nothing (the text ones keep the text
// given, in order). The game can't be had here.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.Deque;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_332 {
    private final int scaledWidth;
    private final int scaledHeight;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<class_8030> scissors = new ArrayDeque<>();
    public final GuiRenderState field_59826 = new GuiRenderState();

    public class_332(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    public int method_51421() {
        return scaledWidth;
    }

    public int method_51443() {
        return scaledHeight;
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    /** Clips to the rectangle (x1, y1)-(x2, y2), inside the current clip if there is one. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        class_8030 rect = new class_8030(x1, y1, x2 - x1, y2 - y1);
        class_8030 current = scissors.peek();
        if (current != null) {
            class_8030 inside = current.intersection(rect);
            rect = inside != null ? inside : new class_8030(x1, y1, 0, 0);
        }
        scissors.push(rect);
    }

    public void method_44380() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    // The draw calls below draw nothing; the text ones keep the text drawn, in order, and the
    // texture ones the textures drawn.
    private final java.util.List<String> drawnText = new java.util.ArrayList<>();
    private final java.util.List<class_2960> drawnTextures = new java.util.ArrayList<>();

    /** The text drawn with this context so far, in order. */
    public java.util.List<String> drawnText() {
        return drawnText;
    }

    /** The textures drawn with this context so far, in order. */
    public java.util.List<class_2960> drawnTextures() {
        return drawnTextures;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void method_73198(int x, int y, int width, int height, int color) {
    }

    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        drawnText.add(text);
    }

    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        drawnText.add(text.getString());
    }

    public void method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        drawnText.add(text.line);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        drawnText.add(text);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        drawnText.add(text.getString());
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        drawnText.add(text.getString());
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    public void method_51423(class_1309 entity, class_1799 stack, int x, int y, int seed) {
    }

    public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        drawnTextures.add(texture);
    }

    public void method_25291(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight, int color) {
        drawnTextures.add(texture);
    }

    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        drawnTextures.add(texture);
    }

    public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight,
                             int color) {
        drawnTextures.add(texture);
    }

    public void method_70854(class_591 playerModel, class_2960 texture, float scale, float xRotation, float yRotation,
                             float yPivot, int x1, int y1, int x2, int y2) {
    }

    public void method_70856(class_10017 entityState, float scale, Vector3f translation, Quaternionf rotation,
                             @Nullable Quaternionf overrideCameraAngle, int x1, int y1, int x2, int y2) {
    }

    /** A drawer for a widget's label, reacting to hover as given (it draws nothing). */
    public LabelDrawer method_75787(class_339 widget, class_12228 hoverType) {
        return text -> {
        };
    }

    /** Draws a label. */
    @FunctionalInterface
    public interface LabelDrawer {
        void draw(class_2561 text);
    }

    /** How a drawn label reacts to the mouse hovering it. */
    public enum class_12228 {
        field_63850
    }

    /** The GUI render state that special elements (such as entity previews) are rendered into. */
    public static final class GuiRenderState {
    }
}
