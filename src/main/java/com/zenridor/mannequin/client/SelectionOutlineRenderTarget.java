/*
 * Collects the geometry of selected parts into a private mask target and composites it with the
 * scene through the mannequin:selection_outline post effect. In each frame, beginFrame clears the
 * mask and the scene-depth copy and resets the flags. layer and consumer then hand out vertex
 * consumers that queue geometry in a MaskBufferProvider and mark the frame as used. flush submits
 * that queued geometry, and draw copies scene depth if needed, flushes, and runs the effect with
 * the mask, the main target's color and the depth copy as its three inputs. All state lives in
 * static fields shared by these calls, and cleanup releases both targets and the buffer memory.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.compat.IrisCompat;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.vertex.attributes.common.ColorAttribute;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10789;
import net.minecraft.class_12246;
import net.minecraft.class_12247;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_6367;
import net.minecraft.class_9799;
import net.minecraft.class_9801;
import net.minecraft.class_9909;
import net.minecraft.class_9922;
import net.minecraft.class_9925;

import org.lwjgl.system.MemoryStack;

/**
 * Off-screen mask target that selected parts are drawn into, which is then run through the
 * selection outline post effect together with the scene color and depth.
 */
@Environment(EnvType.CLIENT)
public final class SelectionOutlineRenderTarget {
    /**
     * Id of the post effect that draw loads from the client's method_62887 each time it runs.
     */
    private static final class_2960 FLAT_OUTLINE_EFFECT = class_2960.method_60655(
            "mannequin",
            "selection_outline"
    );
    private static final class_2960 SCENE_COLOR_TARGET = class_2960.method_60655("mannequin", "scene_color");
    private static final class_2960 SCENE_DEPTH_TARGET = class_2960.method_60655("mannequin", "scene_depth");
    /**
     * Ids passed when loading the effect; SelectionFramebufferSet accepts exactly these three, so
     * adding a target here also needs a matching branch there.
     */
    private static final Set<class_2960> EFFECT_TARGETS = Set.of(class_279.field_53104, SCENE_COLOR_TARGET, SCENE_DEPTH_TARGET);
    /**
     * Named output target that resolves through getFramebuffer on each use, so mask layers draw
     * into the mask target at its current size rather than into the main target.
     */
    private static final class_12246 TARGET = new class_12246(
            "mannequin_selection_outline",
            SelectionOutlineRenderTarget::getFramebuffer
    );
    /**
     * LEQUAL depth testing with depth writes lets nearer mask geometry cover farther mask
     * geometry, and culling is off so back faces fill the mask too; clearMaskDepth exists to
     * discard those depth writes.
     */
    private static final RenderPipeline MASK_PIPELINE = RenderPipeline.builder()
            .withLocation(class_2960.method_60655("mannequin", "pipeline/selection_outline_mask"))
            .withVertexShader("core/rendertype_outline")
            .withFragmentShader(class_2960.method_60655("mannequin", "core/selection_outline_mask"))
            .withUniform("DynamicTransforms", class_10789.field_60031)
            .withUniform("Projection", class_10789.field_60031)
            .withSampler("Sampler0")
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withDepthWrite(true)
            .withCull(false)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();
    /**
     * Builds a layer for a texture from MASK_PIPELINE, binding the texture to Sampler0 and writing
     * to TARGET, so every mask draw lands in the mask target.
     */
    private static final Function<class_2960, class_1921> MASK_LAYER = class_156.method_34866(texture ->
            class_1921.method_75940(
                    "mannequin_selection_outline_mask",
                    class_12247.method_75927(MASK_PIPELINE)
                            .method_75934("Sampler0", texture)
                            .method_75931(TARGET)
                            .method_75938()
            )
    );

    /**
     * Created lazily by getFramebuffer; null before first use and after cleanup, and draw does
     * nothing while it is null.
     */
    private static class_6367 framebuffer;
    private static class_6367 sceneDepthFramebuffer;
    /**
     * Set by consumer and cleared by beginFrame, draw and cleanup; gates both draw and
     * copySceneDepth.
     */
    private static boolean usedThisFrame;
    private static boolean depthCopiedThisFrame;
    /**
     * Keeps the scene depth from being copied more than once per frame;
     * refreshSceneDepthOnNextCopy clears it so the next copy runs again.
     */
    private static boolean sceneDepthCopiedThisFrame;
    private static MaskBufferProvider maskBuffers;

    private SelectionOutlineRenderTarget() {
    }

    public static class_1921 layer(class_2960 texture) {
        return MASK_LAYER.apply(texture);
    }

    /**
     * Marks the frame as used so that draw will run, and wraps the provider's builder so each
     * vertex gets color whatever colors the model supplies; calls with the same texture share one
     * pending builder.
     */
    public static class_4588 consumer(class_2960 texture, int color) {
        usedThisFrame = true;
        return new MaskColorVertexConsumer(getMaskBuffers().method_73477(layer(texture)), color);
    }

    /**
     * Unlike copySceneDepth this copies even before any mask geometry exists this frame, but still
     * at most once unless the flag is refreshed.
     */
    public static void prepareSceneDepth() {
        copySceneDepthOnce();
    }

    /**
     * Resets the depth of the mask target so following mask draws don't test against
     * depth values written earlier.
     */
    public static void clearMaskDepth() {
        class_276 target = getFramebuffer();
        // A target without a depth texture has nothing to clear, so the call is skipped.
        if (target.method_30278() != null) {
            RenderSystem.getDevice()
                    .createCommandEncoder()
                    .clearDepthTexture(target.method_30278(), 1.0);
        }
    }

    /**
     * Lets a later prepareSceneDepth or copySceneDepth read the main depth again, picking up what
     * was drawn after the first copy.
     */
    public static void refreshSceneDepthOnNextCopy() {
        sceneDepthCopiedThisFrame = false;
    }

    /**
     * Color is cleared to 0 and depth to 1.0, the farthest value, so any mask fragment passes the
     * LEQUAL test of MASK_PIPELINE on the first draw.
     */
    public static void beginFrame() {
        usedThisFrame = false;
        depthCopiedThisFrame = false;
        sceneDepthCopiedThisFrame = false;
        class_276 target = getFramebuffer();
        if (target.method_30277() != null && target.method_30278() != null) {
            RenderSystem.getDevice()
                    .createCommandEncoder()
                    .clearColorAndDepthTextures(
                            target.method_30277(),
                            0,
                            target.method_30278(),
                            1.0
                    );
        }
        // The scene depth target is only cleared if it already exists; creating it is left to
        // getSceneDepthFramebuffer.
        if (sceneDepthFramebuffer != null
                && sceneDepthFramebuffer.method_30277() != null
                && sceneDepthFramebuffer.method_30278() != null) {
            RenderSystem.getDevice()
                    .createCommandEncoder()
                    .clearColorAndDepthTextures(
                            sceneDepthFramebuffer.method_30277(),
                            0,
                            sceneDepthFramebuffer.method_30278(),
                            1.0
                    );
        }
        // Geometry still pending from an earlier frame makes the provider and its allocators close
        // and be dropped, so the next consumer call builds a new one; an empty provider is kept
        // and reset.
        if (maskBuffers == null || !maskBuffers.isEmpty()) {
            if (maskBuffers != null) {
                maskBuffers.close();
                maskBuffers = null;
            }
            return;
        }

        maskBuffers.reset();
    }

    public static void draw() {
        // Nothing was queued this frame, or the mask target was never created.
        if (!usedThisFrame || framebuffer == null) {
            return;
        }

        // While FreecamController is active the outline is skipped for this frame and the used
        // flag is cleared.
        if (FreecamController.isActive()) {
            usedThisFrame = false;
            return;
        }

        class_310 client = class_310.method_1551();
        // Without these client objects the frame is left as is, and usedThisFrame stays set.
        if (client == null || client.method_62887() == null || client.method_1522() == null) {
            return;
        }

        // The effect reads the depth copy as one of its inputs, so it must be taken before the
        // effect runs.
        if (!sceneDepthCopiedThisFrame) {
            copySceneDepth();
        }

        // Queued mask geometry must be submitted before the effect runs, or the mask target would
        // not yet hold this frame's selection.
        flush();

        class_279 processor = client.method_62887().method_62941(FLAT_OUTLINE_EFFECT, EFFECT_TARGETS);
        // If the effect can't be loaded, the outline is dropped for this frame.
        if (processor == null) {
            usedThisFrame = false;
            return;
        }

        // The three targets are imported into the builder under fixed names, method_62234 adds the
        // effect's passes at the mask target's field_1482 by field_1481 size (the width and height
        // compared in getFramebuffer), and method_61909 runs them.
        class_9909 builder = new class_9909();
        processor.method_62234(
                builder,
                framebuffer.field_1482,
                framebuffer.field_1481,
                new SelectionFramebufferSet(
                        builder.method_61914("mannequin_selection_outline", framebuffer),
                        builder.method_61914("mannequin_selection_scene_color", client.method_1522()),
                        builder.method_61914("mannequin_selection_scene_depth", getSceneDepthFramebuffer())
                )
        );
        builder.method_61909(class_9922.field_52741);
        framebuffer.method_68445(client.method_1522().method_71639());
        // Clearing the flag makes a second draw call in the same frame return at once.
        usedThisFrame = false;
    }

    /**
     * Frees both targets with method_1238 and closes every allocator; later getFramebuffer,
     * getSceneDepthFramebuffer and getMaskBuffers calls create fresh ones.
     */
    public static void cleanup() {
        if (framebuffer != null) {
            framebuffer.method_1238();
            framebuffer = null;
        }
        if (sceneDepthFramebuffer != null) {
            sceneDepthFramebuffer.method_1238();
            sceneDepthFramebuffer = null;
        }
        if (maskBuffers != null) {
            maskBuffers.close();
            maskBuffers = null;
        }
        usedThisFrame = false;
        depthCopiedThisFrame = false;
        sceneDepthCopiedThisFrame = false;
    }

    /**
     * Copies only when mask geometry was queued this frame and no copy was taken yet, so frames
     * without a selection skip the copy.
     */
    public static void copySceneDepth() {
        if (!usedThisFrame || sceneDepthCopiedThisFrame) {
            return;
        }

        copySceneDepthOnce();
    }

    private static void copySceneDepthOnce() {
        if (sceneDepthCopiedThisFrame) {
            return;
        }

        copySceneDepthNow();
    }

    private static void copySceneDepthNow() {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1522() == null) {
            return;
        }

        // Creating or resizing the copy first makes its size follow the client's method_22683
        // dimensions, like the main target.
        class_276 target = getSceneDepthFramebuffer();
        class_276 main = client.method_1522();
        if (target.method_30278() == null || main.method_30278() == null) {
            return;
        }

        // The copy runs only when both sizes match; for example, a 1920 by 1080 main target copies
        // into a 1920 by 1080 copy, while a mismatch leaves the flag false so the next call tries
        // again.
        if (target.field_1482 == main.field_1482 && target.field_1481 == main.field_1481) {
            target.method_29329(main);
            sceneDepthCopiedThisFrame = true;
        }
    }

    @SuppressWarnings("unused")
    private static void copyMainDepthOnce() {
        if (depthCopiedThisFrame) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_1522() == null) {
            return;
        }

        class_276 target = getFramebuffer();
        class_276 main = client.method_1522();
        if (target.method_30278() == null || main.method_30278() == null) {
            return;
        }

        if (target.field_1482 == main.field_1482 && target.field_1481 == main.field_1481) {
            target.method_29329(main);
            depthCopiedThisFrame = true;
        }
    }

    /**
     * Keeps the mask target at the size reported by the client's method_22683: if it is 1920 by
     * 1080 and the size becomes 1280 by 720, method_1234(1280, 720) resizes it instead of creating
     * a new one.
     */
    private static class_276 getFramebuffer() {
        class_310 client = class_310.method_1551();
        int width = client.method_22683().method_4489();
        int height = client.method_22683().method_4506();
        if (framebuffer == null) {
            framebuffer = new class_6367("Mannequin Selection Outline", width, height, true);
        } else if (framebuffer.field_1482 != width || framebuffer.field_1481 != height) {
            framebuffer.method_1234(width, height);
        }
        return framebuffer;
    }

    private static class_276 getSceneDepthFramebuffer() {
        class_310 client = class_310.method_1551();
        int width = client.method_22683().method_4489();
        int height = client.method_22683().method_4506();
        if (sceneDepthFramebuffer == null) {
            sceneDepthFramebuffer = new class_6367("Mannequin Selection Scene Depth", width, height, true);
        } else if (sceneDepthFramebuffer.field_1482 != width || sceneDepthFramebuffer.field_1481 != height) {
            sceneDepthFramebuffer.method_1234(width, height);
        }
        return sceneDepthFramebuffer;
    }

    /**
     * Created on first request and after beginFrame or cleanup has closed the previous provider.
     */
    private static MaskBufferProvider getMaskBuffers() {
        if (maskBuffers == null) {
            maskBuffers = new MaskBufferProvider();
        }
        return maskBuffers;
    }

    /**
     * The finally block ends the IrisCompat bypass even if drawing throws; with nothing pending,
     * neither bypass call is made.
     */
    public static void flush() {
        if (maskBuffers == null || maskBuffers.isEmpty()) {
            return;
        }

        IrisCompat.beginImmediateBypass();
        try {
            maskBuffers.draw();
        } finally {
            IrisCompat.endImmediateBypass();
        }
    }

    /**
     * Hands the effect its three inputs: the effect's field_53104 id maps to the mask, and the two
     * mannequin ids map to the scene color and the depth copy.
     */
    @Environment(EnvType.CLIENT)
    private record SelectionFramebufferSet(
            class_9925<class_276> mask,
            class_9925<class_276> sceneColor,
            class_9925<class_276> sceneDepth
    ) implements class_279.class_9961 {

        @Override
        public void method_62225(class_2960 id, class_9925<class_276> framebuffer) {
            // Only the three known ids are accepted and others throw; the passed handle is not
            // stored, since the three handles are fixed when the record is built.
            if (!class_279.field_53104.equals(id)
                    && !SCENE_COLOR_TARGET.equals(id)
                    && !SCENE_DEPTH_TARGET.equals(id)) {
                throw new IllegalArgumentException("No target with id " + id);
            }
        }

        /**
         * Unknown ids give null rather than an exception.
         */
        @Override
        public class_9925<class_276> method_62224(class_2960 id) {
            if (class_279.field_53104.equals(id)) {
                return mask;
            }
            if (SCENE_COLOR_TARGET.equals(id)) {
                return sceneColor;
            }
            if (SCENE_DEPTH_TARGET.equals(id)) {
                return sceneDepth;
            }
            return null;
        }
    }

    /**
     * Batches mask geometry per layer: allocators persist across frames until close, while pending
     * holds the builders filled since the last draw.
     */
    @Environment(EnvType.CLIENT)
    private static final class MaskBufferProvider implements class_4597, AutoCloseable {
        /**
         * Each layer's allocator is created with 131072 * 6 = 786432.
         */
        private static final int BUFFER_SIZE = 131072 * 6;
        private final Map<class_1921, class_9799> allocators = new LinkedHashMap<>();
        /**
         * Insertion order is kept, so layers are drawn in the order they were first requested.
         */
        private final Map<class_1921, class_287> pending = new LinkedHashMap<>();

        @Override
        public class_4588 method_73477(class_1921 layer) {
            // Repeated requests for one layer return the same builder until draw or reset clears
            // pending.
            return pending.computeIfAbsent(layer, this::newBuilder);
        }

        private class_287 newBuilder(class_1921 layer) {
            class_9799 allocator = allocators.computeIfAbsent(
                    layer,
                    ignored -> new class_9799(BUFFER_SIZE)
            );
            // The allocator is reused for the layer, and the builder takes its remaining settings
            // from the layer itself.
            return new class_287(allocator, layer.method_23033(), layer.method_23031());
        }

        private boolean isEmpty() {
            return pending.isEmpty();
        }

        private void reset() {
            pending.clear();
        }

        private void draw() {
            // Entries are copied and pending cleared before drawing, so a request made while
            // drawing starts a new builder instead of changing the map during iteration; a null
            // built buffer is skipped.
            List<Map.Entry<class_1921, class_287>> entries = new ArrayList<>(pending.entrySet());
            pending.clear();
            for (Map.Entry<class_1921, class_287> entry : entries) {
                class_9801 buffer = entry.getValue().method_60794();
                if (buffer != null) {
                    entry.getKey().method_60895(buffer);
                }
            }
        }

        /**
         * Allocators are closed only here, so the memory stays reserved between frames.
         */
        @Override
        public void close() {
            pending.clear();
            for (class_9799 allocator : allocators.values()) {
                allocator.close();
            }
            allocators.clear();
        }
    }

    /**
     * Forces one mask color on everything written through it, both per vertex and for the bulk
     * batches that the Sodium VertexBufferWriter interface passes.
     */
    @Environment(EnvType.CLIENT)
    private record MaskColorVertexConsumer(
            class_4588 delegate,
            int color,
            boolean canUseIntrinsics
    ) implements class_4588, VertexBufferWriter {
        private MaskColorVertexConsumer(class_4588 delegate, int color) {
            this(delegate, color, VertexBufferWriter.tryOf(delegate) != null);
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // Color is set right after each position, so every vertex gets the mask color even if
            // the caller never sets one.
            delegate.method_22912(x, y, z).method_39415(color);
            return this;
        }

        /**
         * Caller colors are ignored in both forms so the model's tint can't change the mask color.
         */
        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            // Texture coordinates are kept because the mask layer binds its texture to Sampler0.
            delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            // These two integer coordinate pairs and the normal are dropped, not forwarded.
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override
        public void method_23919(
                float x,
                float y,
                float z,
                int color,
                float u,
                float v,
                int overlay,
                int light,
                float nx,
                float ny,
                float nz
        ) {
            // The bulk form replaces the caller's color argument with this.color and forwards the
            // rest unchanged.
            delegate.method_23919(x, y, z, this.color, u, v, overlay, light, nx, ny, nz);
        }

        @Override
        public class_4588 method_75298(float width) {
            return delegate.method_75298(width);
        }

        @Override
        public void push(MemoryStack stack, long ptr, int count, VertexFormat format) {
            // Overwrite the color of every vertex with the mask color before passing the batch on
            long colorOffset = format.getOffset(VertexFormatElement.COLOR);
            // Vertex i's color lies at ptr + i * stride + colorOffset; with a stride of 32 and an
            // offset of 12, vertex 2's color is at ptr + 76.
            long stride = format.getVertexSize();
            // Sodium's ColorAttribute stores ABGR order, so the ARGB mask color is converted once
            // before the loop.
            int abgrColor = ColorARGB.toABGR(color);
            long vertexPtr = ptr;
            for (int i = 0; i < count; i++) {
                ColorAttribute.set(vertexPtr + colorOffset, abgrColor);
                vertexPtr += stride;
            }
            // The batch is forwarded only after its colors are rewritten, so the delegate receives
            // the mask color too.
            VertexBufferWriter.of(delegate).push(stack, ptr, count, format);
        }
    }
}
