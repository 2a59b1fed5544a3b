package com.zenridor.mannequin.client;
import com.zenridor.mannequin.client.render.capture.CaptureFailure;
import com.zenridor.mannequin.client.render.capture.CaptureValidationReport;
import com.zenridor.mannequin.client.render.capture.LayerCaptureState;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.compat.IrisCompat;
import com.zenridor.mannequin.client.render.capture.CapturePassGraph;
import com.zenridor.mannequin.client.render.capture.CaptureRequest;
import com.zenridor.mannequin.client.render.compat.CaptureRenderContext;
import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;
import com.zenridor.mannequin.client.render.compat.RenderDebug;
import com.zenridor.mannequin.client.render.compat.SceneCaptureRenderer;
import com.zenridor.mannequin.client.ui.interfaces.export_review.RenderExportReviewScreen;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_10868;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_4184;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_9779;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

@Environment(EnvType.CLIENT)
public final class RenderExportController {
    /**
     * Everything here is used statically, so the class is never instantiated.
     */
    private RenderExportController() {
    }

    /**
     * Holds a supplier that builds the final image on demand and a cleanup hook that releases
     * whatever source the supplier reads. get() runs the supplier at most once, then runs cleanup
     * and drops the supplier whether it returned or threw, so a failed build is not retried and
     * later calls return null. The built image belongs to this object until close();
     * encodeExportAsync closes the export after writing it.
     */
    @Environment(EnvType.CLIENT)
    public static class LazyExport {
        /**
         * Cleared after the first get() or on close(), which is how get() knows a build was
         * already attempted.
         */
        private Supplier<class_1011> processor;
        /**
         * Run exactly once, either after the build or from close() when no build happened, and
         * then nulled so the source is not released twice.
         */
        private Runnable cleanup;
        /**
         * Image returned by the supplier; owned here and closed by close().
         */
        private class_1011 processedImage;

        public LazyExport(Supplier<class_1011> processor, Runnable cleanup) {
            this.processor = processor;
            this.cleanup = cleanup;
        }

        /**
         * Synchronized so two encoder threads cannot build the same export or run its cleanup
         * concurrently.
         */
        public synchronized class_1011 get() {
            if (this.processedImage == null && this.processor != null) {
                try {
                    this.processedImage = this.processor.get();
                } finally {
                    if (this.cleanup != null) {
                        this.cleanup.run();
                        this.cleanup = null;
                    }
                    // Clearing the supplier in finally is what stops a retry after the supplier
                    // threw.
                    this.processor = null;
                }
            }
            return this.processedImage;
        }

        /**
         * Calling close twice is harmless because each resource is nulled after release. Closing
         * before get() releases the source without ever building the image.
         */
        public synchronized void close() {
            if (this.cleanup != null) {
                this.cleanup.run();
                this.cleanup = null;
            }
            if (this.processedImage != null) {
                this.processedImage.close();
                this.processedImage = null;
            }
            this.processor = null;
        }
    }

    /**
     * Depth-map export that keeps the raw depth floats so the grayscale image can be rebuilt when
     * start distance, range or inversion change. It passes no supplier to the base class and
     * overrides both get() and close(). Each get() without a cached image converts depth to linear
     * grayscale, runs the anti-alias and resize step, and caches the result until the settings
     * change.
     */
    @Environment(EnvType.CLIENT)
    public static class DepthMapLazyExport extends LazyExport {
        /**
         * Depth buffer stored by reference, exactly as the capture phase received it.
         */
        private final float[] depth;
        private final int width;
        private final int height;
        /**
         * Far clip distance handed to the linear grayscale conversion.
         */
        private final float farPlane;
        private final AntiAliasingMode antiAliasingMode;
        private final int supersampleScale;
        /**
         * Zero for preview captures; processPassImage skips the final resize when either output
         * dimension is zero.
         */
        private final int outputW;
        private final int outputH;
        /**
         * Mutable together with depthRange and inverted through setDepthSettings.
         */
        private float startDist;
        private float depthRange;
        private boolean inverted;
        private class_1011 processedImage;

        private DepthMapLazyExport(
            float[] depth,
            int width,
            int height,
            float farPlane,
            AntiAliasingMode antiAliasingMode,
            int supersampleScale,
            int outputW,
            int outputH,
            boolean previewCapture,
            float startDist,
            float depthRange,
            boolean inverted
        ) {
            super(null, null);
            this.depth = depth;
            this.width = width;
            this.height = height;
            this.farPlane = farPlane;
            this.antiAliasingMode = antiAliasingMode;
            this.supersampleScale = supersampleScale;
            // Preview captures keep their captured size by storing a zero output size here.
            this.outputW = previewCapture ? 0 : outputW;
            this.outputH = previewCapture ? 0 : outputH;
            this.startDist = startDist;
            this.depthRange = depthRange;
            this.inverted = inverted;
        }

        /**
         * Differences below 1e-4 count as unchanged so the cached image survives tiny slider
         * moves; otherwise the cache is closed and the next get() rebuilds it. Example: start 0 to
         * 0.00005 keeps the cache, start 0 to 0.5 drops it.
         */
        public synchronized void setDepthSettings(float startDist, float depthRange, boolean inverted) {
            if (Math.abs(this.startDist - startDist) < 1.0E-4F && Math.abs(this.depthRange - depthRange) < 1.0E-4F && this.inverted == inverted) {
                return;
            }
            this.startDist = startDist;
            this.depthRange = depthRange;
            this.inverted = inverted;
            if (this.processedImage != null) {
                this.processedImage.close();
                this.processedImage = null;
            }
        }

        @Override
        public synchronized class_1011 get() {
            // The intermediate grayscale image is closed in finally, so only the processed result
            // stays alive after a build or a failed build.
            if (this.processedImage == null) {
                class_1011 depthMap = depthToLinearGrayscale(this.depth, this.width, this.height, this.startDist, this.depthRange, this.farPlane, this.inverted);
                try {
                    this.processedImage = processPassImage(depthMap, this.antiAliasingMode, this.supersampleScale, this.outputW, this.outputH);
                } finally {
                    depthMap.close();
                }
            }
            return this.processedImage;
        }

        /**
         * Only the cached image needs freeing; the depth array is ordinary heap memory.
         */
        @Override
        public synchronized void close() {
            if (this.processedImage != null) {
                this.processedImage.close();
                this.processedImage = null;
            }
        }
    }

    /**
     * Ambient-occlusion export built from two captured colour frames: the normally lit one and one
     * with shading suppressed. Their per-pixel ratio forms a lighting multiplier map (baseImage),
     * which is then scaled by strength and run through the anti-alias and resize step
     * (processedImage). Both levels are cached, and each setter drops only the levels its input
     * affects. The source frames are held through reference counts and released in close().
     */
    @Environment(EnvType.CLIENT)
    public static class AoMapLazyExport extends LazyExport {
        /**
         * Largest float below 1.0; a depth at or above it is treated as the far plane.
         */
        private static final float AO_FAR_DEPTH_CUTOFF = 0.99999994F;
        /**
         * Lit source frame. The constructor takes its own reference, so the caller still owns and
         * must release the reference it passed in.
         */
        private SharedNativeImage vanillaImage;
        /**
         * Unshaded source frame; null until setNoShadingImage is called, and while it is null
         * getBaseImage produces an all-white map.
         */
        private SharedNativeImage noShadingImage;
        /**
         * Depth buffer passed on to the multiplier derivation; replaceable through setDepth.
         */
        private float[] depth;
        private int depthWidth;
        private int depthHeight;
        private final AntiAliasingMode antiAliasingMode;
        private final int supersampleScale;
        private final int outputW;
        private final int outputH;
        private boolean includeMannequins;
        private boolean includeOtherEntities;
        private boolean includeClouds;
        private boolean includeTerrain;
        private float strength;
        /**
         * Multiplier map before strength is applied; rebuilt when a source frame, the depth or an
         * inclusion toggle changes.
         */
        private class_1011 baseImage;
        /**
         * Final image after strength, anti-aliasing and resize; also rebuilt when only the
         * strength changes.
         */
        private class_1011 processedImage;

        private AoMapLazyExport(
            SharedNativeImage vanillaImage,
            float[] depth,
            int depthWidth,
            int depthHeight,
            AntiAliasingMode antiAliasingMode,
            int supersampleScale,
            int outputW,
            int outputH,
            boolean previewCapture,
            boolean includeMannequins,
            boolean includeOtherEntities,
            boolean includeClouds,
            boolean includeTerrain,
            float strength
        ) {
            super(null, null);
            this.vanillaImage = vanillaImage;
            // Takes a reference of its own so the capture phase can release its reference in its
            // finally block without closing the frame under this export.
            this.vanillaImage.retain();
            this.depth = depth;
            this.depthWidth = depthWidth;
            this.depthHeight = depthHeight;
            this.antiAliasingMode = antiAliasingMode;
            this.supersampleScale = supersampleScale;
            this.outputW = previewCapture ? 0 : outputW;
            this.outputH = previewCapture ? 0 : outputH;
            this.includeMannequins = includeMannequins;
            this.includeOtherEntities = includeOtherEntities;
            this.includeClouds = includeClouds;
            this.includeTerrain = includeTerrain;
            this.strength = strength;
        }

        /**
         * Null frames and frames whose image was already freed are ignored, so the earlier source
         * stays in use. Otherwise the old frame is released, the new one retained, and both cached
         * levels are dropped because the ratio depends on this frame.
         */
        public synchronized void setVanillaImage(SharedNativeImage image) {
            if (image == null || image.image() == null) {
                return;
            }
            if (this.vanillaImage != null) {
                this.vanillaImage.release();
            }
            image.retain();
            this.vanillaImage = image;
            this.clearBaseImage();
            this.clearProcessedImage();
        }

        /**
         * Same replacement rules as setVanillaImage, applied to the unshaded frame.
         */
        public synchronized void setNoShadingImage(SharedNativeImage image) {
            if (image == null || image.image() == null) {
                return;
            }
            if (this.noShadingImage != null) {
                this.noShadingImage.release();
            }
            image.retain();
            this.noShadingImage = image;
            this.clearBaseImage();
            this.clearProcessedImage();
        }

        /**
         * A null buffer or a non-positive size is ignored; a valid one replaces the stored depth
         * and drops both cached levels.
         */
        public synchronized void setDepth(float[] depth, int depthWidth, int depthHeight) {
            if (depth == null || depthWidth <= 0 || depthHeight <= 0) {
                return;
            }
            this.depth = depth;
            this.depthWidth = depthWidth;
            this.depthHeight = depthHeight;
            this.clearBaseImage();
            this.clearProcessedImage();
        }

        /**
         * A change to any inclusion toggle drops the base map as well, while a strength-only
         * change keeps the base map and rebuilds just the processed image. Strength differences
         * below 1e-4 count as no change, so the call returns without touching the caches.
         */
        public synchronized void setAoSettings(boolean includeMannequins, boolean includeOtherEntities, boolean includeClouds, boolean includeTerrain, float strength) {
            boolean sourceChanged = this.includeMannequins != includeMannequins
                || this.includeOtherEntities != includeOtherEntities
                || this.includeClouds != includeClouds
                || this.includeTerrain != includeTerrain;
            if (this.includeMannequins == includeMannequins
                && this.includeOtherEntities == includeOtherEntities
                && this.includeClouds == includeClouds
                && this.includeTerrain == includeTerrain
                && Math.abs(this.strength - strength) < 1.0E-4F) {
                return;
            }
            this.includeMannequins = includeMannequins;
            this.includeOtherEntities = includeOtherEntities;
            this.includeClouds = includeClouds;
            this.includeTerrain = includeTerrain;
            this.strength = strength;
            if (sourceChanged) {
                this.clearBaseImage();
            }
            this.clearProcessedImage();
        }

        /**
         * Strength is applied to a new image that is closed after processing; the base map itself
         * stays cached so a later strength change skips the ratio step.
         */
        @Override
        public synchronized class_1011 get() {
            if (this.processedImage == null) {
                class_1011 strengthened = applyAmbientOcclusionStrength(this.getBaseImage(), this.strength);
                try {
                    this.processedImage = processPassImage(strengthened, this.antiAliasingMode, this.supersampleScale, this.outputW, this.outputH);
                } finally {
                    strengthened.close();
                }
            }
            return this.processedImage;
        }

        /**
         * Frees both cached levels and gives up this export's references to the source frames;
         * each frame is closed only when its last holder releases it.
         */
        @Override
        public synchronized void close() {
            this.clearBaseImage();
            this.clearProcessedImage();
            if (this.vanillaImage != null) {
                this.vanillaImage.release();
                this.vanillaImage = null;
            }
            if (this.noShadingImage != null) {
                this.noShadingImage.release();
                this.noShadingImage = null;
            }
        }

        /**
         * With both frames present the map covers the overlapping area of the two. With either
         * frame missing it falls back to all white, meaning no darkening, sized like the lit
         * frame, or 1x1 when there is no lit frame either.
         */
        private synchronized class_1011 getBaseImage() {
            if (this.baseImage == null) {
                class_1011 vanilla = this.vanillaImage == null ? null : this.vanillaImage.image();
                class_1011 noShading = this.noShadingImage == null ? null : this.noShadingImage.image();
                if (vanilla != null && noShading != null) {
                    this.baseImage = deriveMinecraftLightingMultiplierMap(vanilla, noShading, this.depth, this.depthWidth, this.depthHeight);
                } else {
                    int width = vanilla == null ? 1 : vanilla.method_4307();
                    int height = vanilla == null ? 1 : vanilla.method_4323();
                    this.baseImage = createWhiteImage(width, height);
                }
            }
            return this.baseImage;
        }

        /**
         * Closes and forgets the multiplier map so the next get() recomputes it.
         */
        private void clearBaseImage() {
            if (this.baseImage != null) {
                this.baseImage.close();
                this.baseImage = null;
            }
        }

        /**
         * Closes and forgets the final image so the next get() rebuilds it from the base map.
         */
        private void clearProcessedImage() {
            if (this.processedImage != null) {
                this.processedImage.close();
                this.processedImage = null;
            }
        }
    }

    /**
     * Reference-counted holder that lets several lazy exports read one captured frame without
     * copying it. It starts with one reference owned by its creator; retain() adds one and
     * release() drops one, closing the image when the count reaches zero. After that image()
     * returns null and further retain or release calls do nothing.
     */
    @Environment(EnvType.CLIENT)
    private static final class SharedNativeImage {
        private class_1011 image;
        /**
         * The creator's reference; consumeCapturedColor hands it to the phase handler, which
         * releases it in its finally block.
         */
        private int refCount = 1;

        private SharedNativeImage(class_1011 image) {
            this.image = image;
        }

        /**
         * Returns null once the last reference has been released.
         */
        private synchronized class_1011 image() {
            return this.image;
        }

        private synchronized void retain() {
            if (this.image != null) {
                this.refCount++;
            }
        }

        /**
         * At zero the image is closed and nulled, so extra releases return early instead of
         * closing twice.
         */
        private synchronized void release() {
            if (this.image == null) {
                return;
            }
            this.refCount--;
            if (this.refCount <= 0) {
                this.image.close();
                this.image = null;
            }
        }
    }

    /**
     * Names encoder threads with a running number and marks them as daemons so queued PNG writes
     * do not keep the JVM alive at exit.
     */
    @Environment(EnvType.CLIENT)
    private static final class ExportEncoderThreadFactory implements ThreadFactory {
        private final AtomicInteger nextId = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Mannequin Export Encoder " + this.nextId.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Steps of the capture state machine that tickPendingExport dispatches on. Each PREPARE_* step
     * only moves to its target phase, which puts one tick between scheduling a pass and consuming
     * its output. The label is what appears in debug messages through toString.
     */
    @Environment(EnvType.CLIENT)
    private enum CapturePhase {
        VANILLA("vanilla"),
        NO_SKY("no_sky"),
        ENTITIES("entities"),
        PART_MAP("part_map"),
        BLOCKS_ONLY("blocks_only"),
        SKY_ONLY("sky_only"),
        NO_SHADING("no_shading"),
        PREPARE_NO_SKY_COLOR("prepare_no_sky_color"),
        PREPARE_BLOCKS_ONLY_COLOR("prepare_blocks_only_color"),
        SHADER_BLOCKS_ONLY("shader_blocks_only"),
        PREPARE_ENTITIES_COLOR("prepare_entities_color"),
        PREPARE_ENTITY_MASK_COLOR("prepare_entity_mask_color"),
        ENTITY_MASK("entity_mask"),
        MANNEQUIN_MASK("mannequin_mask"),
        OTHER_ENTITIES_MASK("other_entities_mask"),
        PREPARE_SKY_ONLY_COLOR("prepare_sky_only_color"),
        SHADER_VANILLA("shader_vanilla"),
        AO_BASELINE("ao_baseline"),
        AO_SHADING_SOURCE("ao_shading_source"),
        NORMAL_MAP_DEPTH("normal_map_depth");

        private final String label;

        CapturePhase(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Layers a caller can request; fileSuffix forms the middle of exported file names, as in
     * <timestamp>_depth_map_2x.png.
     */
    @Environment(EnvType.CLIENT)
    public enum ExportPass {
        VANILLA("vanilla"),
        ENTITIES_ONLY("entities_only"),
        ENTITY_MASK("entity_mask"),
        NORMALS("normals"),
        NO_SKY("no_sky"),
        BLOCKS_ONLY("blocks_only"),
        SKY_ONLY("sky_only"),
        DEPTH_MAP("depth_map"),
        AO_MAP("ao_map"),
        PART_MAP("part_map"),
        NO_SHADING("no_shading");

        private final String fileSuffix;

        ExportPass(String fileSuffix) {
            this.fileSuffix = fileSuffix;
        }

        public String fileSuffix() {
            return this.fileSuffix;
        }
    }

    /**
     * Anti-aliasing choices. supersampleScale multiplies the capture size and is later averaged
     * back down, so FXAA and SMAA render at 1x and filter afterwards, while 4x SSAA renders
     * sixteen times the pixels of the output.
     */
    @Environment(EnvType.CLIENT)
    enum AntiAliasingMode {
        FXAA("FXAA", 1),
        SMAA("SMAA", 1),
        SSAA_2X("2x SSAA", 2),
        SSAA_4X("4x SSAA", 4),
        OFF("Off", 1);

        private final String label;
        private final int supersampleScale;

        AntiAliasingMode(String label, int supersampleScale) {
            this.label = label;
            this.supersampleScale = supersampleScale;
        }

        /**
         * Cycles in declaration order and wraps from OFF back to FXAA.
         */
        AntiAliasingMode next() {
            AntiAliasingMode[] vals = values();
            return vals[(ordinal() + 1) % vals.length];
        }

        String label() { return this.label; }
        int supersampleScale() { return this.supersampleScale; }
        boolean isSupersampled() { return this.supersampleScale > 1; }
    }

    /**
     * Fixed output sizes. WINDOW stores 0x0, which resolveWidth and resolveHeight read as "use the
     * window framebuffer size"; next() wraps from UHD_4K back to WINDOW.
     */
    @Environment(EnvType.CLIENT)
    enum ExportResolution {
        WINDOW("Window",  0,    0),
        HD_720("720p",    1280, 720),
        FHD_1080("1080p", 1920, 1080),
        QHD_1440("1440p", 2560, 1440),
        UHD_4K("4K",      3840, 2160);

        final String label;
        final int width;
        final int height;

        ExportResolution(String label, int width, int height) {
            this.label = label;
            this.width = width;
            this.height = height;
        }

        ExportResolution next() {
            ExportResolution[] vals = values();
            return vals[(ordinal() + 1) % vals.length];
        }

        /**
         * Example: WINDOW with a 2560-pixel-wide window resolves to 2560, while HD_720 resolves to
         * 1280 whatever the window size.
         */
        int resolveWidth(int windowW)    { return this.width  > 0 ? this.width  : windowW; }
        int resolveHeight(int windowH)   { return this.height > 0 ? this.height : windowH; }
    }

    /**
     * Saved sun, cloud and entity state for the RenderExportReviewScreen session, kept apart from
     * the per-capture copy in PendingCapture so the session freeze can span several captures.
     * active stops the state from being saved twice and tells restoreReviewFreeze whether there is
     * anything to put back.
     */
    @Environment(EnvType.CLIENT)
    private static final class ReviewFreezeState {
        boolean active = false;
        boolean prevSunLocked = false;
        float prevSunAngle = 0.5f;
        boolean prevTemporaryEnvironmentSunLock = false;
        boolean prevCloudFrozen = false;
        long prevCloudWorldTime = 0L;
        float prevCloudTickProgress = 0f;
        float frozenEntityTickProgress = 0f;
        /**
         * Pose of each entity keyed by entity id, taken the first time freezeReviewEntities sees
         * it.
         */
        final Map<Integer, EntityFreezeSnapshot> entitySnapshots = new HashMap<>();
    }

    /**
     * Per-layer outcome reported to the UI; ready() carries an empty reason, and of() copies the
     * state and reason of a validation failure.
     */
    @Environment(EnvType.CLIENT)
    private record LayerStatus(LayerCaptureState state, String reason) {
        private static LayerStatus ready() {
            return new LayerStatus(LayerCaptureState.READY, "");
        }

        private static LayerStatus of(CaptureFailure failure) {
            return new LayerStatus(failure.state(), failure.reason());
        }
    }

    /**
     * Used when no folder setting exists, when the setting is empty or unreadable, and when a
     * chosen path normalises to blank.
     */
    private static final Path EXPORT_DIR_DEFAULT = FabricLoader.getInstance().getConfigDir().resolve("mannequin_exports");
    /**
     * Holds the chosen export folder as a single line of text.
     */
    private static final Path EXPORT_DIR_FILE    = FabricLoader.getInstance().getConfigDir().resolve("mannequin_export_dir.txt");
    /**
     * File-name prefix of 15 characters: eight date digits, an underscore and six time digits.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * Limit on the longer side of preview captures; see resolveReviewCaptureSize.
     */
    private static final int REVIEW_CAPTURE_MAX_DIMENSION = 1280;
    /**
     * Debounce for preference writes: a change is saved once it has been pending this long,
     * checked on every tick.
     */
    private static final long EXPORT_PREFS_SAVE_DELAY_MS = 350L;
    /**
     * One thread fewer than the processor count, kept between 1 and 4. Example: 8 processors give
     * 4, 3 give 2, and 1 or 2 give 1.
     */
    private static final int EXPORT_ENCODER_THREADS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
    /**
     * STB PNG compression level used while export batches encode; lower levels compress less and
     * finish sooner.
     */
    private static final int FAST_EXPORT_PNG_COMPRESSION_LEVEL = 1;
    /**
     * Fixed pool shared by every export; its threads come from ExportEncoderThreadFactory.
     */
    private static final ExecutorService EXPORT_ENCODER_EXECUTOR =
        Executors.newFixedThreadPool(EXPORT_ENCODER_THREADS, new ExportEncoderThreadFactory());
    /**
     * Guards activeFastPngExports and previousPngCompressionLevel, which encoder callbacks update
     * from several threads.
     */
    private static final Object PNG_COMPRESSION_LOCK = new Object();
    /**
     * Export batches in flight; the first one lowers STB's global compression level and the last
     * one puts it back.
     */
    private static int activeFastPngExports = 0;
    /**
     * Level saved by the first batch; -1 means nothing is saved.
     */
    private static int previousPngCompressionLevel = -1;
    /**
     * Read once when the class loads; chooseExportFolder replaces it from its picker thread.
     */
    private static Path exportDirectory = loadExportDirectorySetting();
    /**
     * Set by queueExportPrefsSave and cleared by saveExportPrefsNow; the tick flush writes only
     * while this is set.
     */
    private static boolean exportPrefsDirty = false;
    /**
     * Time of the latest preference change, which restarts the debounce window.
     */
    private static long exportPrefsDirtySinceMs = 0L;

    /**
     * JSON file of the export preferences, read by loadExportPrefs and written by
     * saveExportPrefsNow.
     */
    private static final Path EXPORT_PREFS_FILE =
        FabricLoader.getInstance().getConfigDir().resolve("mannequin_export_prefs.json");

    // ── Secondary export toggles ──────────────────────────────────────────────
    private static boolean prefAdvancedNormals = false;

    /**
     * Strength at which applyAmbientOcclusionStrength returns an unchanged copy of the multiplier
     * map.
     */
    private static final float DEFAULT_AO_MAP_STRENGTH = 1.0f;
    /**
     * Distance at which the depth-map gradient begins; setDepthMapSettings keeps it within
     * 0..4096.
     */
    static float prefDepthStart = 0f;
    /**
     * Holds the depth range: getDepthMapRange returns it and it is passed as depthRange to
     * DepthMapLazyExport; setters keep it within 1..4096.
     */
    static float prefDepthEnd = 128f;
    private static boolean prefDepthInvert = false;
    // Per-map entity inclusion toggles (mannequins + other mobs, independently controllable)
    private static boolean prefEntitiesOnlyIncludeMannequins = true;
    private static boolean prefEntitiesOnlyIncludeOtherEntities = false;
    private static boolean prefEntityMaskIncludeMannequins = true;
    private static boolean prefEntityMaskIncludeOtherEntities = false;
    private static boolean prefPartMapIncludeMannequins = true;
    private static boolean prefPartMapIncludeOtherEntities = false;
    /**
     * The AO toggles choose the entity filter and the cloud and terrain suppression of the AO
     * passes.
     */
    private static boolean prefAoMapIncludeMannequins = true;
    private static boolean prefAoMapIncludeOtherEntities = true;
    private static boolean prefAoMapIncludeClouds = true;
    private static boolean prefAoMapIncludeTerrain = true;
    /**
     * Clamped to 0.25..2 both when set and when loaded.
     */
    private static float prefAoMapStrength = DEFAULT_AO_MAP_STRENGTH;

    // ── Anti-aliasing mode ────────────────────────────────────────────────────
    private static AntiAliasingMode prefAntiAliasingMode = AntiAliasingMode.FXAA;

    /**
     * Output size for disk exports; preview captures ignore it and use half the window size.
     */
    private static ExportResolution prefResolution = ExportResolution.WINDOW;

    /**
     * The one capture in flight, or null. While it is set, new captures are refused, input is
     * locked and the player and entities are held still.
     */
    private static PendingCapture pendingCapture;

    // Load saved export preferences before the remaining state is set up
    static {
        // Runs after the preference fields above have their defaults, so values from the file
        // overwrite them; the fields declared below this block are initialised afterwards and are
        // not read by it.
        loadExportPrefs();
    }

    /**
     * Statuses from the latest capture keyed by requested pass; cleared at the start of each
     * capture.
     */
    private static final Map<ExportPass, LayerStatus> lastLayerStatuses = new EnumMap<>(ExportPass.class);

    /**
     * Validation result of the latest startCapture, or an empty report before the first one.
     */
    private static CaptureValidationReport lastCaptureValidationReport = CaptureValidationReport.empty();

    private static final ReviewFreezeState reviewFreezeState = new ReviewFreezeState();

    /**
     * Number of ticks after a lighting restore during which tickLightingRestore reloads terrain on
     * each tick.
     */
    private static final int LIGHTING_RESTORE_RELOAD_TICKS = 8;
    /**
     * Settle ticks waited after terrain reports complete before a flat-lit phase is captured.
     */
    private static final int FLAT_LIGHTING_SYNC_REBUILD_SETTLE_TICKS = 2;
    /**
     * Upper bound on ticks spent waiting for the flat-lit terrain rebuild; the capture proceeds
     * once it runs out.
     */
    private static final int FLAT_LIGHTING_ASYNC_REBUILD_MAX_TICKS = 200;
    /**
     * Ticks waited after switching Iris shaders off for a depth phase.
     */
    private static final int IRIS_SHADER_TOGGLE_SETTLE_TICKS = 20;
    /**
     * Cooldown set when a pass is scheduled while shaders are live.
     */
    private static final int IRIS_SHADER_CAPTURE_SETTLE_TICKS = 20;
    /**
     * Cooldown set after Iris shaders are switched back on.
     */
    private static final int IRIS_SHADER_RESTORE_SETTLE_TICKS = 40;
    /**
     * Attempts allowed per required depth mask before the capture is aborted.
     */
    private static final int REQUIRED_DEPTH_MASK_MAX_RETRIES = 5;

    /**
     * Remaining ticks of terrain reloads after a lighting restore; counted down only while no
     * capture is pending.
     */
    private static int lightingRestoreReloadTicks = 0;

    /**
    * True while a background capture pass is running.
    */
    public static volatile boolean isBackgroundCapturing = false;

    // ── Outer-frame suppression flags ─────────────────────────────────────────

    private static boolean outerFrameSuppressedSky = false;
    /**
     * These fields hold the capture flags while a visible frame renders:
     * applyVanillaFlagsForOuterFrame copies RenderPassCapture into them, and
     * restoreExportFlagsForLogic copies them back.
     */
    private static boolean outerFrameSuppressedClouds = false;
    private static boolean outerFrameSuppressedTerrain = false;
    private static boolean outerFrameSuppressedFarTerrain = false;
    private static boolean outerFrameSuppressedParticles = false;
    private static boolean outerFrameRenderOnlyMannequins = false;
    private static boolean outerFrameSuppressAllEntities = false;
    private static boolean outerFrameSuppressMannequins = false;
    // Terrain depth-only pass (for depth map computation).
    private static boolean outerFrameTerrainDepthOnly = false;
    // Set while the part color pass is rendering
    private static boolean outerFramePartColorPassActive = false;
    // Disable vanilla directional block face shading and Minecraft's ambient occlusion
    private static boolean outerFrameSuppressShading = false;
    private static boolean outerFrameSuppressBlockAmbientOcclusion = false;
    // Force uniform lightmap (full-bright) for flat lighting
    private static boolean outerFrameForceFullBrightLightmap = false;
    private static boolean outerFrameSuppressBlockMeshShading = false;

    private static boolean outerFrameBypassShaders = false;

    /**
     * HUD setting as it was when the visible frame began, restored by restoreExportFlagsForLogic.
     */
    private static boolean outerFrameHudHidden = false;

    /**
     * Entity shadow setting as it was when the visible frame began, restored by
     * restoreExportFlagsForLogic.
     */
    private static boolean outerFrameEntityShadows = false;

    // True only for the single depth-only frame capture
    private static boolean outerFrameCaptureDepthThisFrame = false;

    private static boolean outerFrameLenientDepthCapture = false;
    /**
     * Saved together with lenientDepthCapture so an armed depth capture survives a visible frame.
     */
    private static boolean outerFrameBypassShadersForDepthCapture = false;

    /**
     * Put back into the shader fog and cleared when the part map phase or cleanup runs.
     */
    private static GpuBufferSlice savedFogBeforePartMap = null;

    // -- Magenta chroma key for alpha cutout --
    private static final int[] MAGENTA_KEY = { 255, 0, 255, 60 };

	// -----------------------------------------------------------------------
	// Capture state
	// -----------------------------------------------------------------------

	@Environment(EnvType.CLIENT)
	private static final class PendingCapture {
		/**
		 * Passes the caller asked for, minus those validation rejected; final exports return only
		 * these.
		 */
		final EnumSet<ExportPass> requestedPasses;
		/**
		 * The requested passes plus helper passes added under Iris by expandCapturePasses; phase
		 * scheduling reads this set.
		 */
		final EnumSet<ExportPass> passes;
		/**
		 * Drives filtering in processPassImage; supersampleScale below is derived from it.
		 */
		final AntiAliasingMode antiAliasingMode;
		/**
		 * Factor by which the capture framebuffer exceeds the output size, e.g. 2 for 2x SSAA.
		 */
		final int supersampleScale;
		final boolean advancedNormals;
		final ClientPoseState.SelectionSnapshot selectionSnapshot;
		/**
		 * Plan produced by CapturePassGraph for the expanded pass set.
		 */
		final CapturePassGraph passGraph;
		final CaptureValidationReport validationReport;
		/**
		 * Set for the in-game preview: images are not resized to the output, and every captured
		 * layer is returned, not only the requested ones.
		 */
		final boolean previewCapture;
		/**
		 * Sampled once at the start, so switching shaders during the capture, including the
		 * capture's own depth toggles, does not change which pipeline is followed.
		 */
		final boolean irisShadersActiveAtStart;

		/**
		 * Starts at VANILLA; scheduleInitialCapturePhase keeps it there when a vanilla phase is
		 * needed and moves it otherwise.
		 */
		CapturePhase phase = CapturePhase.VANILLA;
		/**
		 * Ticks to wait before any phase work; set from the request and clamped to zero or more.
		 */
		int warmupTicks = 0;
		/**
		 * Starts at 2 so the first phase waits two ticks; tickPendingExport arms vanilla depth
		 * when this reaches 1 and disarms it at 0.
		 */
		int delayTicks = 2;

		/**
		 * Window framebuffer size to resize back to in cleanupCapture; zero means no resize.
		 */
		int origFramebufferW = 0;
		int origFramebufferH = 0;

		/**
		 * Scene depth from the VANILLA phase; entity layers also use it to hide entities behind
		 * nearer scene geometry.
		 */
		float[] depthData = null;
		int depthW, depthH;

		/**
		 * Camera yaw and pitch recorded during the VANILLA phase for turning reconstructed normals
		 * into world space.
		 */
		float normalCamYaw = 0f, normalCamPitch = 0f;
		float normalCamFov = 70f;
		float normalCamFar = 1000f;
		/**
		 * Cloudless depth from the NORMAL_MAP_DEPTH phase, used instead of the vanilla depth for
		 * normals and the depth map.
		 */
		float[] normalMapDepthData = null;
		int normalMapDepthW, normalMapDepthH;
		boolean normalMapDepthPhaseCaptured = false;
		/**
		 * Shaded frame kept for the Iris mask layers; this field holds its own reference, released
		 * in cleanupCapture.
		 */
		SharedNativeImage shaderSceneImage = null;

		/**
		 * Depth of terrain alone, and below of mannequins alone and other entities alone, each
		 * captured with shaders bypassed; the Iris layers are cut out of the shaded frame with
		 * them.
		 */
		float[] terrainMaskDepthData = null;
		int terrainMaskDepthW = 0, terrainMaskDepthH = 0;
		float[] mannequinMaskDepthData = null;
		int mannequinMaskDepthW = 0, mannequinMaskDepthH = 0;
		float[] otherEntityMaskDepthData = null;
		int otherEntityMaskDepthW = 0, otherEntityMaskDepthH = 0;

		/**
		 * Folder named in the completion message; when null, the current export folder is named
		 * instead.
		 */
		Path outputDir = null;
		String timestamp = null;
		/**
		 * Number of layers stored so far, updated by storeLazyPass.
		 */
		int savedCount = 0;

		// Tracks whether the post-resize settle has been applied for this pending capture
		boolean postResizeDelay = false;
		// Set when a screenshot request is in flight
		boolean screenshotPending = false;
		/**
		 * Phase whose colour readback was last queued; consumeCapturedColorOrWait compares it with
		 * the current phase to tell "not rendered yet" from "rendered but no image arrived".
		 */
		CapturePhase queuedColorPhase = null;

		// Per-phase completion flags.
		boolean entityPhaseCaptured = false;
		boolean entityMaskPhaseCaptured = false;
		boolean terrainMaskPhaseCaptured = false;
		boolean mannequinMaskPhaseCaptured = false;
		boolean otherEntityMaskPhaseCaptured = false;
		boolean skyPhaseCaptured = false;
		boolean partMapPhaseCaptured = false;
		boolean aoShadingSourcePhaseCaptured = false;
		boolean noShadingPhaseCaptured = false;
		boolean aoBaselinePhaseCaptured = false;
		boolean shaderVanillaPhaseCaptured = false;
		boolean shaderBlocksOnlyPhaseCaptured = false;
		boolean vanillaPhasePrepared = false;
		// Retry counters for the mask depth phases
		int terrainMaskDepthRetries = 0;
		/**
		 * Retry counters are kept per mask and are not reset during a capture.
		 */
		int mannequinMaskDepthRetries = 0;
		int otherEntityMaskDepthRetries = 0;
		/**
		 * Ticks left before a shaded capture may render; isActiveCaptureSourceFrame blocks
		 * rendering while it is above zero.
		 */
		int shaderCooldownTicks = 0;
		/**
		 * Ticks left to wait after Iris shaders were switched off for a depth phase.
		 */
		int irisShaderToggleSettleTicks = 0;
		// Counts ticks waiting for the baseline/source pass
		int aoBaselineWaitTicks = 0;
		/**
		 * Pairs with aoBaselineWaitTicks: this counter bounds the wait for the terrain rebuild,
		 * the other is the settle time after it; the two no-shading counters below work the same
		 * way.
		 */
		int aoBaselineMaxWaitTicks = 0;
		int noShadingWaitTicks = 0;
		int noShadingMaxWaitTicks = 0;
		/**
		 * Partial tick sampled at start; entity animation reads it instead of the live value so
		 * the phases pose entities identically.
		 */
		float frozenEntityTickProgress = 0f;

		/**
		 * Guards applyCaptureOverrides and restoreCaptureOverrides so HUD and shadow settings are
		 * saved once and restored once.
		 */
		boolean overridesApplied = false;
		// Whether the HUD was hidden before the export began.
		boolean prevHudHidden = false;
		boolean prevRenderShadows = true;
		/**
		 * Null until Iris is first switched off for a depth phase; afterwards the state to put
		 * back.
		 */
		Boolean irisShadersEnabledBeforeDepthCapture = null;
		/**
		 * Set once the main framebuffer has been resized for an outer-frame capture; the two
		 * fields below keep the size to return to.
		 */
		boolean outerFrameExportTargetResized = false;
		int outerFrameOriginalW = 0;
		int outerFrameOriginalH = 0;
		/**
		 * Scopes opened for an outer-frame capture and closed by
		 * restoreOuterFrameExportTargetSize; null when not open.
		 */
		RenderBackendCompat.CaptureSizeScope outerFrameSizeScope = null;
		RenderBackendCompat.CaptureAspectScope outerFrameAspectScope = null;
		RenderBackendCompat.CaptureFovScope outerFrameFovScope = null;
		RenderBackendCompat.VoxyCaptureScope outerFrameBackendScope = null;
		/**
		 * Phase for which one far-terrain settle frame was already thrown away; setPhase resets it
		 * when the phase changes.
		 */
		CapturePhase voxyOuterFrameSettledPhase = null;
		// Size of the active Iris scene capture
		int irisSceneCaptureW = 0;
		/**
		 * Mask phases listed in usesIrisSceneFramebufferProjection render at this size so their
		 * depth lines up pixel for pixel with the shaded frame.
		 */
		int irisSceneCaptureH = 0;

		/**
		 * Requested output size in pixels before supersampling; outputH below is the matching
		 * height.
		 */
		final int outputW;
		final int outputH;
		/**
		 * Set by freezeExportEnvironment and cleared by restoreExportEnvironment, so the
		 * environment is saved and restored once.
		 */
		boolean environmentFrozen = false;
		boolean prevSunLocked = false;
		float prevSunAngle = 0.5f;
		boolean prevTemporaryEnvironmentSunLock = false;
		boolean prevCloudFrozen = false;
		long prevCloudWorldTime = 0L;
		float prevCloudTickProgress = 0f;
		/**
		 * Pose of each entity keyed by entity id, taken when first seen during the capture,
		 * reapplied while it runs and restored in cleanup.
		 */
		final Map<Integer, EntityFreezeSnapshot> frozenEntitySnapshots = new HashMap<>();
		/**
		 * Every layer produced so far, including helper layers; finishCapture or abortCapture
		 * closes those that are not handed out.
		 */
		final Map<ExportPass, LazyExport> lazyPasses = new EnumMap<>(ExportPass.class);
		/**
		 * Receives the returned layers on the client thread; when null, the capture only shows a
		 * count message.
		 */
		final Consumer<Map<ExportPass, LazyExport>> onComplete;

		PendingCapture(EnumSet<ExportPass> requestedPasses, EnumSet<ExportPass> passes,
			AntiAliasingMode antiAliasingMode, boolean advancedNormals,
			ClientPoseState.SelectionSnapshot selectionSnapshot,
			CapturePassGraph passGraph, CaptureValidationReport validationReport,
			boolean previewCapture, boolean irisShadersActiveAtStart,
			int outputW, int outputH, int warmupTicks,
			Consumer<Map<ExportPass, LazyExport>> onComplete) {
			// Copies, so later changes to the caller's sets do not affect this capture.
			this.requestedPasses = EnumSet.copyOf(requestedPasses);
			this.passes = EnumSet.copyOf(passes);
			this.antiAliasingMode = antiAliasingMode;
			this.supersampleScale = antiAliasingMode.supersampleScale();
			this.advancedNormals = advancedNormals;
			this.selectionSnapshot = selectionSnapshot;
			this.passGraph = passGraph;
			// A missing report becomes an empty one so later code need not check for null.
			this.validationReport = validationReport == null
				? CaptureValidationReport.empty()
				: validationReport;
			this.previewCapture = previewCapture;
			this.irisShadersActiveAtStart = irisShadersActiveAtStart;
			this.outputW = outputW;
			this.outputH = outputH;
			// Negative warmups count as zero.
			this.warmupTicks = Math.max(0, warmupTicks);
			this.onComplete = onComplete;
		}
	}

	/**
	 * Position, velocity, rotation, age and last render position of one entity. capture() reads
	 * these values and apply() writes the same values back, which holds the entity in place while
	 * frames are captured.
	 */
	@Environment(EnvType.CLIENT)
	private record EntityFreezeSnapshot(
		class_243 pos,
		class_243 velocity,
		float yaw,
		float pitch,
		float headYaw,
		float bodyYaw,
		int age,
		double lastRenderX,
		double lastRenderY,
		double lastRenderZ
	) {
		static EntityFreezeSnapshot capture(class_1297 entity) {
			return new EntityFreezeSnapshot(
				new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321()),
				entity.method_18798(),
				entity.method_36454(),
				entity.method_36455(),
				entity.method_5791(),
				entity.method_73188(),
				entity.field_6012,
				entity.field_6038,
				entity.field_5971,
				entity.field_5989
			);
		}

		void apply(class_1297 entity) {
			entity.method_33574(pos);
			entity.method_18799(velocity);
			entity.method_36456(yaw);
			entity.method_36457(pitch);
			entity.method_5847(headYaw);
			entity.method_5636(bodyYaw);
			entity.field_6012 = age;
			entity.field_6038 = lastRenderX;
			entity.field_5971 = lastRenderY;
			entity.field_5989 = lastRenderZ;
		}
	}

	/**
	 * Which entities a pass renders; applyEntityFilterMode turns it into the three
	 * RenderPassCapture entity flags.
	 */
	@Environment(EnvType.CLIENT)
	private enum EntityFilterMode {
		ALL,
		MANNEQUINS_ONLY,
		OTHER_ENTITIES_ONLY,
		NONE
	}

	/**
	 * Selects which depth-only mask pass retryRequiredDepthMask reschedules and which retry
	 * counter it increments.
	 */
	@Environment(EnvType.CLIENT)
	private enum MaskDepthRetry {
		TERRAIN,
		MANNEQUIN,
		OTHER_ENTITIES
	}

	/**
	 * Arguments bundled for startCapture; warmupTicks delays the first phase and onComplete may be
	 * null.
	 */
	@Environment(EnvType.CLIENT)
	private record ExportCaptureRequest(
		EnumSet<ExportPass> passes,
		AntiAliasingMode antiAliasingMode,
		boolean advancedNormals,
		boolean previewCapture,
		int outputW,
		int outputH,
		int warmupTicks,
		Consumer<Map<ExportPass, LazyExport>> onComplete
	) {
	}

	/**
	 * Width and height pair returned by the size helpers.
	 */
	@Environment(EnvType.CLIENT)
	private record CaptureSize(int width, int height) {
	}

	// -----------------------------------------------------------------------
	// Helpers
	// -----------------------------------------------------------------------

	private static boolean isIrisShadersActive() {
		// Live query, unlike PendingCapture.irisShadersActiveAtStart, which is fixed when the
		// capture starts.
		return RenderBackendCompat.isIrisShaderPackActive();
	}

	/**
	 * Returns the last layer capture state for the given pass, or READY if none is recorded.
	 */
	public static LayerCaptureState getLayerCaptureState(ExportPass pass) {
		LayerStatus status = lastLayerStatuses.get(pass);
		return status == null ? LayerCaptureState.READY : status.state();
	}

	/**
	 * Returns the reason recorded for the pass's last capture state, or an empty string.
	 */
	public static String getLayerCaptureReason(ExportPass pass) {
		LayerStatus status = lastLayerStatuses.get(pass);
		return status == null ? "" : status.reason();
	}

	/**
	 * The empty report is returned until the first capture has been validated.
	 */
	public static CaptureValidationReport getLastCaptureValidationReport() {
		return lastCaptureValidationReport;
	}

	// -----------------------------------------------------------------------
	// Capture orchestration
	// -----------------------------------------------------------------------

	/** Returns true if an export is currently in progress. */
	public static boolean hasPendingExport() {
		return pendingCapture != null;
	}

	/**
	 * Starts with the vanilla layer alone; other layers are captured later through
	 * startReviewCaptureForPass.
	 */
	public static void startReviewCapture(class_310 client, Consumer<Map<ExportPass, LazyExport>> onComplete) {
		startReviewCapture(client, getInitialReviewPasses(), onComplete);
	}

	public static void startReviewCaptureForPass(
		class_310 client,
		ExportPass pass,
		Consumer<Map<ExportPass, LazyExport>> onComplete
	) {
		// A null pass is ignored rather than widened to every pass.
		if (pass == null) {
			return;
		}
		startReviewCapture(client, EnumSet.of(pass), onComplete);
	}

	/**
	 * Preview captures use anti-aliasing OFF, half the window size capped at 1280 on the longer
	 * side, no warmup, and previewCapture true so every captured layer is returned. A null or
	 * empty request stands for every pass.
	 */
	private static void startReviewCapture(class_310 client, EnumSet<ExportPass> requested, Consumer<Map<ExportPass, LazyExport>> onComplete) {
		if (client == null || client.field_1724 == null || client.field_1687 == null || hasPendingExport()) return;

		CaptureSize windowSize = resolveUnscaledWindowFramebufferSize(client);
		EnumSet<ExportPass> selected = requested == null || requested.isEmpty()
			? getReviewPasses()
			: EnumSet.copyOf(requested);
		applyIrisCaptureRestrictions(selected);
		if (selected.isEmpty()) {
			ShotCameraHelper.showCameraMessage(client, "Enable at least one reviewable export pass");
			return;
		}
		CaptureSize reviewSize = resolveReviewCaptureSize(windowSize.width(), windowSize.height());
		// Advanced normals apply only when normals are requested and the preference is on.
		boolean advancedNormals = selected.contains(ExportPass.NORMALS) && prefAdvancedNormals;
		startCapture(client, new ExportCaptureRequest(
			selected,
			AntiAliasingMode.OFF,
			advancedNormals,
			true,
			reviewSize.width(),
			reviewSize.height(),
			0,
			onComplete
		));
	}

	/**
	 * Halves the window size, then scales both sides by the same factor when the longer one
	 * exceeds 1280. Example: 3840x2160 halves to 1920x1080, and the factor 1280/1920 gives
	 * 1280x720; a 1920x1080 window halves to 960x540 and is used as is.
	 */
	private static CaptureSize resolveReviewCaptureSize(int windowW, int windowH) {
		int width = Math.max(1, Math.round(windowW * 0.5f));
		int height = Math.max(1, Math.round(windowH * 0.5f));
		int maxDimension = Math.max(width, height);
		if (maxDimension <= REVIEW_CAPTURE_MAX_DIMENSION) {
			return new CaptureSize(width, height);
		}
		double scale = REVIEW_CAPTURE_MAX_DIMENSION / (double) maxDimension;
		return new CaptureSize(
			Math.max(1, (int) Math.round(width * scale)),
			Math.max(1, (int) Math.round(height * scale))
			);
	}

	/**
	 * Falls back to 1920x1080 when the main framebuffer is missing or reports a non-positive size.
	 */
	private static CaptureSize resolveUnscaledWindowFramebufferSize(class_310 client) {
		class_276 framebuffer = client.method_1522();
		if (framebuffer == null || framebuffer.field_1482 <= 0 || framebuffer.field_1481 <= 0) {
			return new CaptureSize(1920, 1080);
		}
		return new CaptureSize(framebuffer.field_1482, framebuffer.field_1481);
	}

	/**
	 * A new set each call, so callers may modify it.
	 */
	private static EnumSet<ExportPass> getReviewPasses() {
		return EnumSet.allOf(ExportPass.class);
	}

	/**
	 * A new single-element set each call.
	 */
	private static EnumSet<ExportPass> getInitialReviewPasses() {
		return EnumSet.of(ExportPass.VANILLA);
	}

	/** Returns the passes that can appear in the in-game review menu. */
	public static EnumSet<ExportPass> getReviewMenuPasses() {
		// Validates every pass against a 1x1 preview request and drops those the render stack
		// rejects.
		EnumSet<ExportPass> selected = getReviewPasses();
		removeIncompatiblePasses(selected, true);
		return selected;
	}

	/** Export one pass directly to the export folder, using the current export preferences. */
	public static void exportPassToDisk(class_310 client, ExportPass pass) {
		// Folder and timestamp are fixed before the capture begins, so the file name reflects when
		// the export was requested. The callback encodes the layer on the encoder pool with fast
		// PNG compression and reports the result on the client thread.
		if (client == null || client.field_1724 == null || client.field_1687 == null) return;
		if (hasPendingExport()) return;

		EnumSet<ExportPass> selected = EnumSet.of(pass);
		applyIrisCaptureRestrictions(selected);
		if (!selected.contains(pass)) {
			ShotCameraHelper.showCameraMessage(client, "That pass cannot be exported while Iris shaders are active");
			return;
		}

		CaptureSize windowSize = resolveUnscaledWindowFramebufferSize(client);
		int outW = prefResolution.resolveWidth(windowSize.width());
		int outH = prefResolution.resolveHeight(windowSize.height());
		boolean advancedNormals = pass == ExportPass.NORMALS && prefAdvancedNormals;
		// FXAA and SMAA give 1, so their files end in _1x.
		int suffixScale = prefAntiAliasingMode.supersampleScale();

		Path outputDir;
		String timestamp;
		try {
			outputDir = ensureExportDirectory();
			timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
		} catch (IOException e) {
			ShotCameraHelper.showCameraMessage(client, "Export failed: cannot create output directory");
			return;
		}

		startCapture(client, new ExportCaptureRequest(
			selected,
			prefAntiAliasingMode,
			advancedNormals,
			false,
			outW,
			outH,
			0,
			images -> {
				// The layer is missing when its capture failed; nothing is written then.
				LazyExport lazyExport = images.get(pass);
				if (lazyExport == null) {
					return;
				}

				ShotCameraHelper.showCameraMessage(client, "Creating exported images...");
				// Paired with endFastPngExportBatch in whenComplete, which runs on success and on
				// failure.
				beginFastPngExportBatch();
				encodeExportAsync(
					lazyExport,
					outputDir.resolve(String.format("%s_%s_%dx.png", timestamp, pass.fileSuffix(), suffixScale))
				).whenComplete((exported, throwable) -> {
					endFastPngExportBatch();
					// An exception and a FALSE result both count as failure.
					final boolean finalExported = throwable == null && Boolean.TRUE.equals(exported);
					// whenComplete may run on an encoder thread, so the message is posted to the
					// client thread.
					client.execute(() -> {
						if (finalExported) {
							String exportFolderName = getExportDirectoryName(outputDir);
							ShotCameraHelper.showCameraMessage(client, "Exported 1 render pass to \"" + exportFolderName + "\"");
						} else {
							ShotCameraHelper.showCameraMessage(client, "Failed to export " + pass.fileSuffix());
						}
					});
				});
			}
		));
	}

	/**
	 * Multi-layer export: checks the supersampled size against the GPU texture limit first, then
	 * encodes each returned layer in parallel on the encoder pool. Example: 3840x2160 at 4x SSAA
	 * needs 15360x8640, which passes a limit of 16384 and fails a limit of 8192.
	 */
	public static void exportPassesToDisk(class_310 client, EnumSet<ExportPass> requested) {
		if (client == null || client.field_1724 == null || client.field_1687 == null || hasPendingExport()) {
			return;
		}
		if (requested == null || requested.isEmpty()) {
			ShotCameraHelper.showCameraMessage(client, "Select at least one layer to export");
			return;
		}

		// Copied so the caller's set is left untouched.
		EnumSet<ExportPass> selected = EnumSet.copyOf(requested);
		applyIrisCaptureRestrictions(selected);
		if (selected.isEmpty()) {
			ShotCameraHelper.showCameraMessage(client, "Selected layers cannot be exported while Iris shaders are active");
			return;
		}
		{
			CaptureSize windowSize = resolveUnscaledWindowFramebufferSize(client);
			int outW = prefResolution.resolveWidth(windowSize.width());
			int outH = prefResolution.resolveHeight(windowSize.height());
			int targetScale = prefAntiAliasingMode.supersampleScale();
			int targetW = outW * targetScale;
			int targetH = outH * targetScale;
			// Read from the current GL context; the same check is repeated in startCapture.
			int maxTextureSize = GL11C.glGetInteger(GL11C.GL_MAX_TEXTURE_SIZE);
			if (targetW > maxTextureSize || targetH > maxTextureSize) {
				ShotCameraHelper.showCameraMessage(client, "Export size exceeds GPU texture limit (" + maxTextureSize + "px). Lower resolution or anti-aliasing.");
				return;
			}

			boolean advancedNormals = selected.contains(ExportPass.NORMALS) && prefAdvancedNormals;

		int suffixScale = prefAntiAliasingMode.supersampleScale();

		Path outputDir;
		String timestamp;
		try {
			outputDir = ensureExportDirectory();
			timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
		} catch (IOException exception) {
			ShotCameraHelper.showCameraMessage(client, "Export failed: cannot create output directory");
			return;
		}

			// The callback receives only requested layers, because this is a final export and
			// previewCapture is false.
			startCapture(client, new ExportCaptureRequest(selected, prefAntiAliasingMode, advancedNormals, false, outW, outH, 0, images -> {
			ShotCameraHelper.showCameraMessage(client, "Creating exported images...");
			// One future per layer so allOf below can wait for the whole batch.
			List<CompletableFuture<Boolean>> exportTasks = new ArrayList<>(images.size());
			// Incremented from encoder threads, so it has to be atomic.
			AtomicInteger count = new AtomicInteger();
			beginFastPngExportBatch();
			for (Map.Entry<ExportPass, LazyExport> entry : images.entrySet()) {
				LazyExport lazyExport = entry.getValue();
				if (lazyExport == null) {
					continue;
				}

				String filename = String.format("%s_%s_%dx.png", timestamp, entry.getKey().fileSuffix(), suffixScale);
				exportTasks.add(encodeExportAsync(lazyExport, outputDir.resolve(filename))
					.thenApply(exported -> {
						if (Boolean.TRUE.equals(exported)) {
							count.incrementAndGet();
						}
						return exported;
					}));
			}

			// This runs once every encode has finished, including failed ones, so the PNG batch is
			// always ended. Only encodes that returned TRUE are counted, and a failure message is
			// shown when none succeeded.
			CompletableFuture.allOf(exportTasks.toArray(CompletableFuture[]::new)).whenComplete((ignored, throwable) -> {
				endFastPngExportBatch();

				int finalCount = count.get();
				if (finalCount > 0) {
					client.execute(() -> {
						String exportFolderName = getExportDirectoryName(outputDir);
						ShotCameraHelper.showCameraMessage(client, "Exported " + finalCount + " render pass" + (finalCount == 1 ? "" : "es") + " to \"" + exportFolderName + "\"");
					});
				} else if (!exportTasks.isEmpty()) {
					client.execute(() -> ShotCameraHelper.showCameraMessage(client, "Failed to export render passes"));
				}
			});
			}));
		}
	}

	public static float getDepthMapStart() {
		return prefDepthStart;
	}

	/**
	 * Returns prefDepthEnd, which holds the range length rather than an end distance.
	 */
	public static float getDepthMapRange() {
		return prefDepthEnd;
	}

	public static boolean isDepthMapInverted() {
		return prefDepthInvert;
	}

	/**
	 * Clamps start to 0..4096 and range to 1..4096, so a zero range cannot reach the depth
	 * conversion. Changes under 1e-4 are ignored; otherwise a debounced save is queued. Example:
	 * (-5, 0, false) is stored as start 0 and range 1.
	 */
	public static void setDepthMapSettings(float start, float range, boolean inverted) {
		float nextStart = clamp(start, 0.0f, 4096.0f);
		float nextRange = clamp(range, 1.0f, 4096.0f);
		if (Math.abs(prefDepthStart - nextStart) < 0.0001f && Math.abs(prefDepthEnd - nextRange) < 0.0001f && prefDepthInvert == inverted) {
			return;
		}
		prefDepthStart = nextStart;
		prefDepthEnd = nextRange;
		prefDepthInvert = inverted;
		queueExportPrefsSave();
	}

	public static boolean isEntitiesOnlyIncludingMannequins() {
		return prefEntitiesOnlyIncludeMannequins;
	}

	public static boolean isEntitiesOnlyIncludingOtherEntities() {
		return prefEntitiesOnlyIncludeOtherEntities;
	}

	/**
	 * Queues a debounced save only when a value actually changes; the other inclusion setters
	 * below follow the same pattern.
	 */
	public static void setEntitiesOnlyEntityInclusion(boolean includeMannequins, boolean includeOtherEntities) {
		if (prefEntitiesOnlyIncludeMannequins == includeMannequins && prefEntitiesOnlyIncludeOtherEntities == includeOtherEntities) {
			return;
		}
		prefEntitiesOnlyIncludeMannequins = includeMannequins;
		prefEntitiesOnlyIncludeOtherEntities = includeOtherEntities;
		queueExportPrefsSave();
	}

	public static boolean isEntityMaskIncludingMannequins() {
		return prefEntityMaskIncludeMannequins;
	}

	public static boolean isEntityMaskIncludingOtherEntities() {
		return prefEntityMaskIncludeOtherEntities;
	}

	public static void setEntityMaskEntityInclusion(boolean includeMannequins, boolean includeOtherEntities) {
		if (prefEntityMaskIncludeMannequins == includeMannequins && prefEntityMaskIncludeOtherEntities == includeOtherEntities) {
			return;
		}
		prefEntityMaskIncludeMannequins = includeMannequins;
		prefEntityMaskIncludeOtherEntities = includeOtherEntities;
		queueExportPrefsSave();
	}

	public static boolean isPartMapIncludingMannequins() {
		return prefPartMapIncludeMannequins;
	}

	public static boolean isPartMapIncludingOtherEntities() {
		return prefPartMapIncludeOtherEntities;
	}

	public static void setPartMapEntityInclusion(boolean includeMannequins, boolean includeOtherEntities) {
		if (prefPartMapIncludeMannequins == includeMannequins && prefPartMapIncludeOtherEntities == includeOtherEntities) {
			return;
		}
		prefPartMapIncludeMannequins = includeMannequins;
		prefPartMapIncludeOtherEntities = includeOtherEntities;
		queueExportPrefsSave();
	}

	public static boolean isAoMapIncludingMannequins() {
		return prefAoMapIncludeMannequins;
	}

	public static boolean isAoMapIncludingOtherEntities() {
		return prefAoMapIncludeOtherEntities;
	}

	public static boolean isAoMapIncludingClouds() {
		return prefAoMapIncludeClouds;
	}

	public static boolean isAoMapIncludingTerrain() {
		return prefAoMapIncludeTerrain;
	}

	public static float getAoMapStrength() {
		return prefAoMapStrength;
	}

	/**
	 * Strength is clamped before comparing, so values beyond the range compare as the bound: 3.0
	 * is stored and compared as 2.0.
	 */
	public static void setAoMapSettings(boolean includeMannequins, boolean includeOtherEntities, boolean includeClouds, boolean includeTerrain, float strength) {
		float nextStrength = clamp(strength, 0.25f, 2.0f);
		if (prefAoMapIncludeMannequins == includeMannequins
			&& prefAoMapIncludeOtherEntities == includeOtherEntities
			&& prefAoMapIncludeClouds == includeClouds
			&& prefAoMapIncludeTerrain == includeTerrain
			&& Math.abs(prefAoMapStrength - nextStrength) < 0.0001f) {
			return;
		}
		prefAoMapIncludeMannequins = includeMannequins;
		prefAoMapIncludeOtherEntities = includeOtherEntities;
		prefAoMapIncludeClouds = includeClouds;
		prefAoMapIncludeTerrain = includeTerrain;
		prefAoMapStrength = nextStrength;
		queueExportPrefsSave();
	}

	/**
	 * Builds a class_2561 from the mode's label text.
	 */
	public static net.minecraft.class_2561 getPreferredAntiAliasingLabel() {
		return net.minecraft.class_2561.method_30163(prefAntiAliasingMode.label());
	}

	/**
	 * Writes the preferences at once instead of queueing the debounced save.
	 */
	public static net.minecraft.class_2561 cyclePreferredAntiAliasing() {
		prefAntiAliasingMode = prefAntiAliasingMode.next();
		saveExportPrefsNow();
		return getPreferredAntiAliasingLabel();
	}

	public static net.minecraft.class_2561 getPreferredResolutionLabel() {
		if (prefResolution == ExportResolution.WINDOW) {
			return net.minecraft.class_2561.method_30163("Window");
		}
		return net.minecraft.class_2561.method_30163(prefResolution.label);
	}

	public static net.minecraft.class_2561 cyclePreferredResolution() {
		prefResolution = prefResolution.next();
		saveExportPrefsNow();
		return getPreferredResolutionLabel();
	}

	/**
	 * With a text renderer the path is passed through it with the width floored at 8; without one
	 * the full path string is used.
	 */
	public static net.minecraft.class_2561 getExportDirectoryLabel(int maxWidth, net.minecraft.class_327 textRenderer) {
		String value = getExportDirectory().toString();
		return net.minecraft.class_2561.method_30163(textRenderer == null ? value : textRenderer.method_27523(value, Math.max(8, maxWidth)));
	}

	/**
	 * Shows only the last path element, or the whole path when it has no file name, as for a
	 * filesystem root.
	 */
	public static net.minecraft.class_2561 getExportDirectoryNameLabel(int maxWidth, net.minecraft.class_327 textRenderer) {
		Path dir = getExportDirectory();
		Path name = dir.getFileName();
		String value = name == null ? dir.toString() : name.toString();
		return net.minecraft.class_2561.method_30163(textRenderer == null ? value : textRenderer.method_27523(value, Math.max(8, maxWidth)));
	}

	/**
	 * Creates the folder before opening it; if creation fails a message is shown and nothing is
	 * opened.
	 */
	public static void openExportFolder(class_310 client) {
		Path dir = getExportDirectory();
		try {
			Files.createDirectories(dir);
		} catch (IOException exception) {
			ShotCameraHelper.showCameraMessage(client, "Export folder could not be created");
			return;
		}
		net.minecraft.class_156.method_668().method_672(dir.toFile());
	}

	public static void chooseExportFolder(class_310 client) {
		chooseExportFolder(client, "Select Export Folder");
	}

	private static void applyIrisCaptureRestrictions(EnumSet<ExportPass> passes) {
	}

	/**
	 * Validates a 1x1 request for the given passes and removes, in place, each pass the report
	 * fails.
	 */
	private static void removeIncompatiblePasses(EnumSet<ExportPass> passes, boolean preview) {
		if (passes == null || passes.isEmpty()) {
			return;
		}
		CaptureRequest request = new CaptureRequest(passes, 1, 1, 1, preview, false);
		CaptureValidationReport report = RenderBackendCompat.validateCaptureRequest(request);
		if (!report.hasFailures()) {
			return;
		}
		passes.removeIf(report::hasPassFailure);
	}

	/**
	 * Central entry point. Statuses are reset first so the UI reflects this capture; the
	 * texture-size check runs before any world state is touched; validation failures are recorded
	 * per layer and their passes dropped. The world is frozen only after pendingCapture is
	 * assigned, because freezeClientEntitiesForExport reads pendingCapture.
	 */
	private static void startCapture(class_310 client, ExportCaptureRequest request) {
		if (client == null || client.field_1724 == null || client.field_1687 == null || hasPendingExport()) {
			return;
		}

		// A null request becomes an empty set instead of a null pointer.
		EnumSet<ExportPass> requestedPasses = request.passes() == null || request.passes().isEmpty() ? EnumSet.noneOf(ExportPass.class) : EnumSet.copyOf(request.passes());
		initializeLayerStatuses(requestedPasses);

		class_276 fb = client.method_1522();
		int targetScale = request.antiAliasingMode().supersampleScale();
		int targetW = request.outputW() * targetScale;
		int targetH = request.outputH() * targetScale;
		int maxTextureSize = GL11C.glGetInteger(GL11C.GL_MAX_TEXTURE_SIZE);
		if (targetW > maxTextureSize || targetH > maxTextureSize) {
			ShotCameraHelper.showCameraMessage(client, "Export size exceeds GPU texture limit (" + maxTextureSize + "px). Lower resolution or anti-aliasing.");
			return;
		}

		CaptureRequest publicRequest = new CaptureRequest(requestedPasses, request.outputW(), request.outputH(), request.antiAliasingMode().supersampleScale(), request.previewCapture(), request.advancedNormals());
		CaptureValidationReport validationReport = RenderBackendCompat.validateCaptureRequest(publicRequest);
		// Kept for getLastCaptureValidationReport even when nothing can be captured.
		lastCaptureValidationReport = validationReport;
		applyValidationReport(validationReport);

		// Rejected layers leave the capture but keep their failure status in lastLayerStatuses.
		EnumSet<ExportPass> effectivePasses = copyPasses(requestedPasses);
		effectivePasses.removeIf(validationReport::hasPassFailure);
		if (effectivePasses.isEmpty()) {
			String reason = firstValidationReason(validationReport);
			if (reason == null || reason.isBlank()) {
				reason = "Selected layers are not supported by the active render stack";
			}
			// With a callback present, it still receives an empty map on the client thread, so its
			// completion path runs. The reason is shown after the callback, or on its own when
			// there is no callback.
			final String shownReason = reason;
			if (request.onComplete() != null) {
				Map<ExportPass, LazyExport> empty = new EnumMap<>(ExportPass.class);
				client.execute(() -> {
					request.onComplete().accept(empty);
					ShotCameraHelper.showCameraMessage(client, shownReason);
				});
			} else {
				ShotCameraHelper.showCameraMessage(client, reason);
			}
			return;
		}

		// Sampled once; PendingCapture keeps this value for the whole capture.
		boolean irisShadersActiveAtStart = isIrisShadersActive();
		EnumSet<ExportPass> capturePasses = expandCapturePasses(effectivePasses, request.previewCapture(), irisShadersActiveAtStart);

		CaptureRequest captureRequest = new CaptureRequest(capturePasses, request.outputW(), request.outputH(), request.antiAliasingMode().supersampleScale(), request.previewCapture(), request.advancedNormals());
		CapturePassGraph passGraph = CapturePassGraph.plan(captureRequest);
		// The selection is saved and cleared for the capture; cleanupCapture restores the
		// snapshot.
		ClientPoseState.SelectionSnapshot selectionSnapshot = ClientPoseState.snapshotSelection();
		ClientPoseState.clearSelection();
		// Drops depth left from an earlier frame so the first phase cannot consume it.
		clearCapturedDepth();

		pendingCapture = new PendingCapture(
			effectivePasses,
			capturePasses,
			request.antiAliasingMode(),
			request.advancedNormals(),
			selectionSnapshot,
			passGraph,
			validationReport,
			request.previewCapture(),
			irisShadersActiveAtStart,
			request.outputW(),
			request.outputH(),
			request.warmupTicks(),
			request.onComplete()
		);
		RenderDebug.exportFramebuffer("start-capture",
			"requested={} capture={} output={}x{} ssaa={} target={}x{} windowFb={} maxTexture={} iris={} sodium={} voxy={} dhLoaded={} dhActive={} gl={}",
			effectivePasses,
			capturePasses,
			request.outputW(),
			request.outputH(),
			request.antiAliasingMode().supersampleScale(),
			targetW,
			targetH,
			RenderDebug.framebuffer(fb),
			maxTextureSize,
			irisShadersActiveAtStart,
			RenderBackendCompat.isSodiumLoaded(),
			RenderBackendCompat.isVoxyLoaded(),
			RenderBackendCompat.isDistantHorizonsLoaded(),
			RenderBackendCompat.isDistantHorizonsActive(),
			RenderDebug.glState());
		// Glint animation is pinned to the current millisecond clock so each phase renders it at
		// the same moment.
		RenderPassCapture.freezeGlintAnimation = true;
		RenderPassCapture.frozenGlintTimeMs = net.minecraft.class_156.method_658();
		// Sampled before any freezing so the entity pose matches the frame the player last saw.
		pendingCapture.frozenEntityTickProgress = client.method_61966().method_60637(false);
		// Freezes the environment and entities, hides the HUD and shadows, then picks the first
		// phase; the first phase still waits out delayTicks.
		freezeExportEnvironment(client, pendingCapture);
		freezeClientEntitiesForExport(client);
		applyCaptureOverrides(client, pendingCapture);
		scheduleInitialCapturePhase(client, pendingCapture);
	}

	/**
	 * Null-tolerant copy that always yields a mutable EnumSet.
	 */
	private static EnumSet<ExportPass> copyPasses(EnumSet<ExportPass> passes) {
		EnumSet<ExportPass> copy = EnumSet.noneOf(ExportPass.class);
		if (passes != null) {
			copy.addAll(passes);
		}
		return copy;
	}

	/**
	 * Without Iris shaders the request is used unchanged. With shaders, NORMALS adds NO_SKY when
	 * no mask layer is present, and a preview containing any mask layer gains all four mask
	 * layers. Example: preview {NORMALS} under Iris first gains NO_SKY, which then counts as a
	 * mask layer, giving {NORMALS, NO_SKY, BLOCKS_ONLY, ENTITIES_ONLY, ENTITY_MASK}.
	 */
	private static EnumSet<ExportPass> expandCapturePasses(EnumSet<ExportPass> requestedPasses, boolean previewCapture, boolean irisShadersActive) {
		EnumSet<ExportPass> capturePasses = copyPasses(requestedPasses);
		if (!irisShadersActive || capturePasses.isEmpty()) {
			return capturePasses;
		}

		if (capturePasses.contains(ExportPass.NORMALS) && !containsIrisSceneMaskOutput(capturePasses)) {
			capturePasses.add(ExportPass.NO_SKY);
		}

		if (previewCapture && containsIrisSceneMaskOutput(capturePasses)) {
			capturePasses.add(ExportPass.NO_SKY);
			capturePasses.add(ExportPass.BLOCKS_ONLY);
			capturePasses.add(ExportPass.ENTITIES_ONLY);
			capturePasses.add(ExportPass.ENTITY_MASK);
		}

		return capturePasses;
	}

	/**
	 * The four layers cut out of the shaded frame; SKY_ONLY is not among them.
	 */
	private static boolean containsIrisSceneMaskOutput(EnumSet<ExportPass> passes) {
		return passes != null && (passes.contains(ExportPass.NO_SKY)
			|| passes.contains(ExportPass.BLOCKS_ONLY)
			|| passes.contains(ExportPass.ENTITIES_ONLY)
			|| passes.contains(ExportPass.ENTITY_MASK));
	}

	/**
	 * Each requested pass starts READY; applyValidationReport then overwrites the failures.
	 */
	private static void initializeLayerStatuses(EnumSet<ExportPass> requestedPasses) {
		lastLayerStatuses.clear();
		if (requestedPasses == null) {
			return;
		}
		for (ExportPass pass : requestedPasses) {
			lastLayerStatuses.put(pass, LayerStatus.ready());
		}
	}

	/**
	 * Overwrites the READY entries with the state and reason of each failure.
	 */
	private static void applyValidationReport(CaptureValidationReport report) {
		if (report == null) {
			return;
		}
		for (CaptureFailure failure : report.failuresByPass().values()) {
			lastLayerStatuses.put(failure.pass(), LayerStatus.of(failure));
		}
	}

    /**
     * Records success for one layer; null passes are ignored.
     */
    private static void markLayerReady(ExportPass pass) {
        if (pass != null) {
            lastLayerStatuses.put(pass, LayerStatus.ready());
        }
    }

    /**
     * An UNSUPPORTED status from validation is kept, so a later generic failure does not replace
     * the more specific reason. Blank reasons become "Capture failed".
     */
    private static void markLayerFailed(ExportPass pass, String reason) {
        if (pass == null) {
            return;
        }
        LayerStatus existing = lastLayerStatuses.get(pass);
        if (existing != null && existing.state() == LayerCaptureState.UNSUPPORTED) {
            return;
        }
        lastLayerStatuses.put(pass, new LayerStatus(LayerCaptureState.FAILED, reason == null || reason.isBlank() ? "Capture failed" : reason));
    }

    /**
     * Returns the first pass failure in the map's iteration order, else the first restore failure,
     * else null.
     */
    private static String firstValidationReason(CaptureValidationReport report) {
        if (report == null) {
            return null;
        }
        for (CaptureFailure failure : report.failuresByPass().values()) {
            return failure.reason();
        }
        return report.restoreFailures().isEmpty() ? null : report.restoreFailures().get(0);
    }

    public static boolean isCaptureInputLocked() {
        return pendingCapture != null;
    }

    /**
     * True while a capture runs or the RenderExportReviewScreen is open; the two methods below
     * apply the same test.
     */
    public static boolean shouldFreezePlayer(class_310 client) {
        return client != null && (hasPendingExport()
                || client.field_1755 instanceof RenderExportReviewScreen);
    }

    public static boolean shouldFreezeParticles() {
        class_310 client = class_310.method_1551();
        return client != null && (hasPendingExport()
                || client.field_1755 instanceof RenderExportReviewScreen);
    }

    public static boolean shouldFreezeClientEntityTicks() {
        class_310 client = class_310.method_1551();
        return hasPendingExport()
                || (client != null && client.field_1755 instanceof RenderExportReviewScreen);
    }

    /**
     * Priority: the running capture's sampled value, then the screen session's, else the live
     * value.
     */
    public static float getFrozenEntityAnimationTickProgress(float liveTickProgress) {
        PendingCapture pending = pendingCapture;
        if (pending != null) {
            return pending.frozenEntityTickProgress;
        }
        return reviewFreezeState.active ? reviewFreezeState.frozenEntityTickProgress : liveTickProgress;
    }

    /**
     * When neither a capture nor the screen applies, any screen-session freeze is undone and the
     * method returns. Otherwise entities are pinned to their snapshots and the player's movement
     * and fall distance are zeroed.
     */
    public static void freezePlayerForExport(class_310 client) {
        if (client == null) {
            return;
        }
        if (!shouldFreezePlayer(client)) {
            restoreReviewFreeze();
            return;
        }
        if (client.field_1724 == null) {
            return;
        }
        // The screen-session freeze begins the first time this method sees the screen open;
        // freezeReviewSession ignores later calls.
        if (client.field_1755 instanceof RenderExportReviewScreen) {
            freezeReviewSession(client);
        }
        freezeClientEntitiesForExport(client);
        freezeReviewEntities(client);
        client.field_1724.method_18799(class_243.field_1353); // setDeltaMovement
        client.field_1724.field_6017 = 0.0; // fallDistance
    }

    /**
     * Returns false when no capture was pending, true after aborting one.
     */
    public static boolean cancelPendingExport(class_310 client, String message) {
        PendingCapture pending = pendingCapture;
        if (pending == null) {
            return false;
        }
        abortCapture(client, pending, message);
        return true;
    }


    public static void restoreWorldLightingState(class_310 client) {
        restoreWorldLightingState(client, true);
    }

    /**
     * Clears the four flat-lighting flags, passes class_308.class_11274.field_60025 to the game
     * renderer's lighting, reloads terrain once, and optionally schedules at least 8 more ticks of
     * reloads; Math.max keeps a longer countdown already running.
     */
    private static void restoreWorldLightingState(class_310 client, boolean scheduleReloads) {
        RenderPassCapture.suppressShading = false;
        RenderPassCapture.suppressBlockAmbientOcclusion = false;
        RenderPassCapture.suppressBlockMeshShading = false;
        RenderPassCapture.forceFullBrightLightmap = false;

        if (client != null && client.field_1773 != null) {
            client.field_1773.method_71114().method_71034(class_308.class_11274.field_60025);
        }
        if (scheduleReloads) {
            lightingRestoreReloadTicks = Math.max(lightingRestoreReloadTicks, LIGHTING_RESTORE_RELOAD_TICKS);
        }
        RenderBackendCompat.reloadTerrainForCapture(client, "lighting-restore");
    }

    /**
     * Runs only while no capture is pending, because tickPendingExport calls it only then; it
     * clears the flags again, reloads terrain and counts down on each of the scheduled ticks.
     */
    private static void tickLightingRestore(class_310 client) {
        if (lightingRestoreReloadTicks <= 0) {
            return;
        }
        RenderPassCapture.suppressShading = false;
        RenderPassCapture.suppressBlockAmbientOcclusion = false;
        RenderPassCapture.suppressBlockMeshShading = false;
        RenderPassCapture.forceFullBrightLightmap = false;
        reloadTerrainForLightingRestore(client);
        lightingRestoreReloadTicks--;
    }

    private static void reloadTerrainForLightingRestore(class_310 client) {
        if (client == null || client.field_1687 == null) {
            return;
        }
        RenderBackendCompat.reloadTerrain(client);
    }

    /**
     * Renderer hook that draws the current phase into an offscreen framebuffer and queues its
     * readback. It returns early unless a capture is pending and settled, the vanilla preparation
     * tick has run when needed, no colour image is waiting, and the phase is neither derived from
     * earlier captures nor taken from the visible frame. On success screenshotPending blocks
     * further renders until the image arrives.
     */
    public static void tryRecordOffscreenPass(class_757 gameRenderer, class_9779 deltaTracker) {
        PendingCapture pending = pendingCapture;
        if (pending == null) return;
        if (pending.screenshotPending) return;
        if (!isActiveCaptureSourceFrame(pending)) return;
        if (pending.phase == CapturePhase.VANILLA
                && shouldPrepareVanillaCaptureFrame(pending)
                && !pending.vanillaPhasePrepared) {
            RenderDebug.exportFramebuffer("offscreen-wait-vanilla-prep",
                "phase={} prepared={} depthNeeded={} clientFb={} gl={}",
                pending.phase,
                pending.vanillaPhasePrepared,
                needsVanillaDepthCapture(pending),
                RenderDebug.framebuffer(class_310.method_1551() == null ? null : class_310.method_1551().method_1522()),
                RenderDebug.glState());
            return;
        }
        // An unconsumed image means the phase handler has not picked up the previous render yet.
        if (RenderPassCapture.capturedColor != null) return;
        if (shouldDeriveCurrentPhaseWithoutRender(pending)) {
            RenderDebug.exportFramebuffer("offscreen-skip-derived-mask",
                    "phase={} clientFb={} gl={}",
                    pending.phase,
                    RenderDebug.framebuffer(class_310.method_1551() == null ? null : class_310.method_1551().method_1522()),
                    RenderDebug.glState());
            return;
        }
        if (shouldCaptureCurrentPhaseFromOuterFrame(pending)) {
            RenderDebug.exportFramebuffer("offscreen-skip-outer-frame",
                    "phase={} output={}x{} ssaa={} clientFb={} gl={}",
                    pending.phase,
                    pending.outputW,
                    pending.outputH,
                    pending.supersampleScale,
                    RenderDebug.framebuffer(class_310.method_1551() == null ? null : class_310.method_1551().method_1522()),
                    RenderDebug.glState());
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) return;
        // Supersampled output size, or the recorded shaded frame size for Iris mask phases.
        int captureW = capturePixelWidthForCurrentPhase(pending);
        int captureH = capturePixelHeightForCurrentPhase(pending);
        class_6367 captureFbo = SceneCaptureRenderer.getFramebuffer(
                "mannequin_export_capture", captureW, captureH, true);
        if (captureFbo == null) return;
        CaptureRenderContext context = CaptureRenderContext.fromCurrentFlags("export-phase-" + pending.phase);
        RenderDebug.exportFramebuffer("offscreen-queue",
                "phase={} capture={} output={}x{} ssaa={} queued={} screenshotPending={} clientFbBefore={} glBefore={} {}",
                pending.phase,
                RenderDebug.framebuffer(captureFbo),
                pending.outputW,
                pending.outputH,
                pending.supersampleScale,
                pending.queuedColorPhase,
                pending.screenshotPending,
                RenderDebug.framebuffer(client.method_1522()),
                RenderDebug.glState(),
                RenderDebug.context(context));
        boolean rendered;
        // Aspect and FOV overrides are scoped to this one render by try-with-resources.
        try (RenderBackendCompat.CaptureAspectScope ignoredAspect = pushExportProjectionAspectForPhase(pending);
             RenderBackendCompat.CaptureFovScope ignoredFov = pushExportProjectionFov(client)) {
            rendered = SceneCaptureRenderer.renderToFramebuffer(
                    client,
                    gameRenderer,
                    deltaTracker,
                    captureFbo,
                    context,
                    () -> {
                        isBackgroundCapturing = true;
                        applyEntityShadowModeForCaptureFrame(client);
                        RenderDebug.exportFramebuffer("background-flag-on",
                                "phase={} clientFb={} gl={}",
                                pending.phase,
                                RenderDebug.framebuffer(client.method_1522()),
                                RenderDebug.glState());
                    },
                    () -> {
                        RenderDebug.exportFramebuffer("background-flag-off",
                                "phase={} clientFb={} gl={}",
                                pending.phase,
                                RenderDebug.framebuffer(client.method_1522()),
                                RenderDebug.glState());
                        restoreEntityShadowModeAfterCaptureFrame(client, pending);
                        isBackgroundCapturing = false;
                    });
        }
        // A failed render leaves nothing pending, so a later frame tries again.
        if (!rendered) return;
        pending.screenshotPending = true;
        pending.queuedColorPhase = pending.phase;
        // Empties the colour slot so the readback lands in an empty slot.
        clearCapturedColor();
        RenderDebug.exportFramebuffer("screenshot-queued",
                "phase={} source={} clientFbAfterRender={} gl={}",
                pending.phase,
                RenderDebug.framebuffer(captureFbo),
                RenderDebug.framebuffer(client.method_1522()),
                RenderDebug.glState());
        try {
            queueNativeScreenshotReadback(client, pending, captureFbo, context, false, null);
        } catch (Exception e) {
            pending.screenshotPending = false;
            pending.queuedColorPhase = null;
            Mannequin.LOGGER.warn("[Mannequin] Export framebuffer readback failed for phase {}", pending.phase, e);
            abortCapture(client, pending, "Export failed: framebuffer readback failed");
            return;
        }
        // Disarms depth after this render so a later frame does not capture depth again before the
        // phase consumes it.
        clearArmedDepthCapture();
    }

    /**
     * Hook for phases taken from the visible, shaded frame. It reads back the main framebuffer
     * after the world is drawn. While a far-terrain backend still needs to settle, the frame is
     * discarded and the temporary outer-frame setup is undone, so the capture is retried on a
     * later frame.
     */
    public static void tryCaptureOuterFrameAfterWorld(class_757 gameRenderer, class_9779 deltaTracker) {
        PendingCapture pending = pendingCapture;
        if (pending == null || pending.screenshotPending) {
            return;
        }
        if (!isActiveCaptureSourceFrame(pending)) {
            return;
        }
        if (!shouldCaptureCurrentPhaseFromOuterFrame(pending)) {
            return;
        }
        if (RenderPassCapture.capturedColor != null) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_1522() == null) {
            return;
        }
        class_276 framebuffer = client.method_1522();
        CaptureRenderContext context = CaptureRenderContext.fromCurrentFlags("outer-frame-" + pending.phase);
        if (shouldDiscardOuterFrameForFarTerrainSettle(pending, context)) {
            RenderDebug.exportFramebuffer("outer-frame-far-terrain-settle",
                    "phase={} discarded far-terrain settle outer frame source={} gl={} {} dh={}",
                    pending.phase,
                    RenderDebug.framebuffer(framebuffer),
                    RenderDebug.glState(),
                    RenderDebug.context(context),
                    RenderBackendCompat.distantHorizonsDebugState());
            restoreOuterFrameExportTargetSize(gameRenderer, pending);
            return;
        }
        pending.screenshotPending = true;
        pending.queuedColorPhase = pending.phase;
        RenderDebug.exportFramebuffer("outer-frame-readback-queued",
                "phase={} source={} output={}x{} ssaa={} gl={} {}",
                pending.phase,
                RenderDebug.framebuffer(framebuffer),
                pending.outputW,
                pending.outputH,
                pending.supersampleScale,
                RenderDebug.glState(),
                RenderDebug.context(context));
        try {
            queueNativeScreenshotReadback(client, pending, framebuffer, context, true, gameRenderer);
        } catch (Exception e) {
            pending.screenshotPending = false;
            pending.queuedColorPhase = null;
            Mannequin.LOGGER.warn("[Mannequin] Outer-frame readback failed for phase {}", pending.phase, e);
            abortCapture(client, pending, "Export failed: framebuffer readback failed");
        }
    }

    /**
     * Hands the framebuffer to class_318.method_1663 with a callback. The callback may arrive
     * after the capture has ended or been replaced, so it first checks identity and closes stale
     * images. For shaded outer frames it records the readback size that later mask phases render
     * at. Errors reset the pending state and abort, and outer-frame overrides are undone in
     * finally.
     */
    private static void queueNativeScreenshotReadback(class_310 client,
                                                      PendingCapture pending,
                                                      class_276 framebuffer,
                                                      CaptureRenderContext context,
                                                      boolean restoreOuterFrameAfterReadback,
                                                      class_757 gameRenderer) {
        // Throwing lets the callers' catch blocks reset the pending flags and abort the capture.
        if (framebuffer == null || framebuffer.method_30277() == null) {
            throw new IllegalStateException("Capture framebuffer is incomplete");
        }
        class_318.method_1663(framebuffer, image -> {
            try {
                if (pendingCapture != pending) {
                    if (image != null) image.close();
                    return;
                }
                RenderDebug.exportFramebuffer("capture-readback",
                        "{} source={} image={}x{} gl={}",
                        context == null ? "capture" : context.name(),
                        RenderDebug.framebuffer(framebuffer),
                        image == null ? -1 : image.method_4307(),
                        image == null ? -1 : image.method_4323(),
                        RenderDebug.glState());
                if (image != null && restoreOuterFrameAfterReadback
                        && pending.irisShadersActiveAtStart && needsShaderSceneColor(pending)) {
                    pending.irisSceneCaptureW = image.method_4307();
                    pending.irisSceneCaptureH = image.method_4323();
                }
                acceptPreGuiColorCapture(image);
            } catch (Exception e) {
                if (image != null) {
                    image.close();
                }
                if (pendingCapture == pending) {
                    pending.screenshotPending = false;
                    pending.queuedColorPhase = null;
                    Mannequin.LOGGER.warn("[Mannequin] Native screenshot readback failed for phase {}", pending.phase, e);
                    abortCapture(client, pending, "Export failed: framebuffer readback failed");
                }
            } finally {
                if (restoreOuterFrameAfterReadback) {
                    restoreOuterFrameExportTargetSize(gameRenderer, pending);
                }
            }
        });
    }


    /**
     * Saves the capture flags plus the HUD and shadow settings into the outerFrame* fields, then
     * either prepares a shaded capture of this frame or resets the flags so the visible frame
     * renders normally. restoreExportFlagsForLogic is its counterpart and puts the saved flags
     * back.
     */
    public static void applyVanillaFlagsForOuterFrame(class_757 gameRenderer) {
        PendingCapture pending = pendingCapture;
        if (pending == null) {
            return;
        }

        boolean capturingOuterFrame = shouldCaptureCurrentPhaseFromOuterFrame(pending);
        outerFrameSuppressedSky = RenderPassCapture.suppressSky;
        outerFrameSuppressedClouds = RenderPassCapture.suppressClouds;
        outerFrameSuppressedTerrain = RenderPassCapture.suppressTerrain;
        outerFrameSuppressedFarTerrain = RenderPassCapture.suppressFarTerrain;
        outerFrameSuppressedParticles = RenderPassCapture.suppressParticles;
        outerFrameRenderOnlyMannequins = RenderPassCapture.renderOnlyMannequins;
        outerFrameSuppressAllEntities = RenderPassCapture.suppressAllEntities;
        outerFrameSuppressMannequins = RenderPassCapture.suppressMannequins;
        outerFrameTerrainDepthOnly = RenderPassCapture.terrainDepthOnly;
        outerFramePartColorPassActive = RenderPassCapture.partColorPassActive;
        outerFrameSuppressShading = RenderPassCapture.suppressShading;
        outerFrameSuppressBlockAmbientOcclusion = RenderPassCapture.suppressBlockAmbientOcclusion;
        outerFrameSuppressBlockMeshShading = RenderPassCapture.suppressBlockMeshShading;
        outerFrameForceFullBrightLightmap = RenderPassCapture.forceFullBrightLightmap;
        outerFrameBypassShaders = RenderPassCapture.bypassShaders;
        outerFrameCaptureDepthThisFrame = RenderPassCapture.captureDepthThisFrame;
        outerFrameLenientDepthCapture = RenderPassCapture.lenientDepthCapture;
        outerFrameBypassShadersForDepthCapture = RenderPassCapture.bypassShadersForDepthCapture;

        class_310 client = class_310.method_1551();
        outerFrameHudHidden = client.field_1690.field_1842;
        outerFrameEntityShadows = client.field_1690.method_42435().method_41753();
        RenderDebug.exportFramebufferLimited("outer-visible-apply", 200,
                "phase={} savingExportFlags={} clientFb={} gl={} hudHidden={} shadows={}",
                pending.phase,
                RenderDebug.context(CaptureRenderContext.fromCurrentFlags("before-visible-reset")),
                RenderDebug.framebuffer(client.method_1522()),
                RenderDebug.glState(),
                outerFrameHudHidden,
                outerFrameEntityShadows);

        if (capturingOuterFrame) {
            if (!prepareOuterFrameExportTargetSize(gameRenderer, pending)) {
                // Setup failed or the capture was aborted; the flags are left as they are.
                return;
            }
            RenderPassCapture.bypassShaders = false;
        } else {
            // Frames that are not captured lose all suppression except mesh shading and the
            // full-bright lightmap, which keep their saved values.
            resetRenderPassFlags();
            RenderPassCapture.suppressBlockMeshShading = outerFrameSuppressBlockMeshShading;
            RenderPassCapture.forceFullBrightLightmap = outerFrameForceFullBrightLightmap;
            RenderPassCapture.bypassShaders = false;
        }
        // The capture shadow mode is applied only to captured outer frames; other frames
        // get the saved HUD and shadow settings back.
        if (capturingOuterFrame) {
            applyEntityShadowModeForCaptureFrame(client);
        } else if (pending.overridesApplied) {
            client.field_1690.field_1842 = pending.prevHudHidden;
            client.field_1690.method_42435().method_41748(pending.prevRenderShadows);
        }
        RenderDebug.exportFramebufferLimited("outer-visible-after-reset", 200,
                "phase={} visibleFlags={} clientFb={} gl={} hudHidden={} shadows={}",
                pending.phase,
                RenderDebug.context(CaptureRenderContext.fromCurrentFlags("visible-frame-flags")),
                RenderDebug.framebuffer(client.method_1522()),
                RenderDebug.glState(),
                client.field_1690.field_1842,
                client.field_1690.method_42435().method_41753());
    }

    /**
     * Only the shaded sky-only phase resizes the main framebuffer to the supersampled target,
     * remembering the original size the first time. Aspect (final exports only), FOV and backend
     * scopes are each pushed once and stay open until restoreOuterFrameExportTargetSize. Returns
     * false when this frame cannot be captured; a backend setup failure also aborts the capture.
     */
    private static boolean prepareOuterFrameExportTargetSize(class_757 gameRenderer, PendingCapture pending) {
        class_310 client = class_310.method_1551();
        if (shouldResizeOuterFrameForCurrentPhase(pending)) {
            if (client == null || client.method_1522() == null || gameRenderer == null) {
                return false;
            }
            int targetW = capturePixelWidthForCurrentPhase(pending);
            int targetH = capturePixelHeightForCurrentPhase(pending);
            class_276 framebuffer = client.method_1522();
            if (pending.outerFrameSizeScope == null) {
                pending.outerFrameSizeScope = RenderBackendCompat.pushForcedCaptureSize(targetW, targetH);
            }
            if (!pending.outerFrameExportTargetResized) {
                pending.outerFrameOriginalW = framebuffer.field_1482;
                pending.outerFrameOriginalH = framebuffer.field_1481;
            }
            if (framebuffer.field_1482 != targetW || framebuffer.field_1481 != targetH) {
                RenderDebug.exportFramebuffer("outer-frame-export-target-resize",
                        "phase={} main={} -> {}x{}", pending.phase, RenderDebug.framebuffer(framebuffer), targetW, targetH);
                framebuffer.method_1234(targetW, targetH);
                notifyOuterFrameGameRendererResized(gameRenderer, targetW, targetH, "outer-frame-export-resize");
                pending.outerFrameExportTargetResized = true;
            }
            IrisCompat.forceResizeForCurrentFramebuffer("outer-frame-export-target");
        }
        if (pending != null && !pending.previewCapture && pending.outerFrameAspectScope == null) {
            pending.outerFrameAspectScope = pushExportProjectionAspectForPhase(pending);
        }
        if (pending != null && pending.outerFrameFovScope == null) {
            pending.outerFrameFovScope = pushExportProjectionFov(client);
        }
        if (pending != null && pending.outerFrameBackendScope == null) {
            CaptureRenderContext context = CaptureRenderContext.fromCurrentFlags("outer-frame-" + pending.phase);
            try {
                pending.outerFrameBackendScope = RenderBackendCompat.beginVoxyCapture(context);
            } catch (RuntimeException e) {
                Mannequin.LOGGER.warn("[Mannequin] Failed to prepare outer-frame render backend for {}", pending.phase, e);
                abortCapture(client, pending, "Export failed: render backend setup failed");
                return false;
            }
        }
        return true;
    }

    /**
     * True only for the SKY_ONLY phase when the sky is captured with the shader pack.
     */
    private static boolean shouldResizeOuterFrameForCurrentPhase(PendingCapture pending) {
        return pending != null
                && pending.phase == CapturePhase.SKY_ONLY
                && shouldCaptureSkyOnlyWithShaderPack(pending);
    }

    /**
     * Closes the four scopes, then resizes the main framebuffer back and notifies the renderer and
     * Iris when it was enlarged. The size fields are reset in every case, so with nothing open the
     * call only clears them.
     */
    private static void restoreOuterFrameExportTargetSize(class_757 renderer, PendingCapture p) {
        if (p == null) {
            return;
        }
        if (p.outerFrameBackendScope != null) {
            p.outerFrameBackendScope.close();
            p.outerFrameBackendScope = null;
        }
        if (p.outerFrameSizeScope != null) {
            p.outerFrameSizeScope.close();
            p.outerFrameSizeScope = null;
        }
        if (p.outerFrameAspectScope != null) {
            p.outerFrameAspectScope.close();
            p.outerFrameAspectScope = null;
        }
        if (p.outerFrameFovScope != null) {
            p.outerFrameFovScope.close();
            p.outerFrameFovScope = null;
        }
        class_310 client = class_310.method_1551();
        if (p.outerFrameExportTargetResized && client != null && renderer != null && client.method_1522() != null
                && p.outerFrameOriginalW > 0 && p.outerFrameOriginalH > 0) {
            class_276 framebuffer = client.method_1522();
            RenderDebug.exportFramebuffer("outer-frame-export-target-restore", "phase={} main={} -> {}x{}",
                    p.phase, RenderDebug.framebuffer(framebuffer), p.outerFrameOriginalW, p.outerFrameOriginalH);
            framebuffer.method_1234(p.outerFrameOriginalW, p.outerFrameOriginalH);
            notifyOuterFrameGameRendererResized(renderer, p.outerFrameOriginalW, p.outerFrameOriginalH,
                    "outer-frame-export-restore");
            IrisCompat.forceResizeForCurrentFramebuffer("outer-frame-export-restore");
        }
        p.outerFrameExportTargetResized = false;
        p.outerFrameOriginalW = 0;
        p.outerFrameOriginalH = 0;
    }

    /**
     * Resize failures are logged rather than thrown, so the restore can carry on.
     */
    private static void notifyOuterFrameGameRendererResized(class_757 renderer, int width, int height,
            String reason) {
        try {
            renderer.method_3169(width, height);
        } catch (Exception e) {
            RenderDebug.exportFramebufferWarn("renderer-resize-fail", "{} {}x{} failed: {}",
                    reason, width, height, e.toString());
        }
    }

    /**
     * Forces the output aspect for final exports, e.g. 1920x1080 gives about 1.7778; previews and
     * non-positive sizes push NaN instead.
     */
    private static RenderBackendCompat.CaptureAspectScope pushExportProjectionAspectForPhase(PendingCapture p) {
        if (p == null || p.previewCapture || p.outputW <= 0 || p.outputH <= 0) {
            return RenderBackendCompat.pushForcedCaptureAspectRatio(Float.NaN);
        }
        return RenderBackendCompat.pushForcedCaptureAspectRatio((float) p.outputW / p.outputH);
    }

    private static RenderBackendCompat.CaptureFovScope pushExportProjectionFov(class_310 client) {
        return RenderBackendCompat.pushForcedCaptureFov(resolveCaptureFov(client));
    }

    /**
     * Supersampled output width, e.g. 1920 at 2x is 3840, or the recorded shaded frame width for
     * Iris mask phases; never less than 1.
     */
    private static int capturePixelWidthForCurrentPhase(PendingCapture p) {
        if (usesIrisSceneFramebufferProjection(p)) {
            return Math.max(1, p.irisSceneCaptureW);
        }
        return Math.max(1, p.outputW * p.supersampleScale);
    }

    private static int capturePixelHeightForCurrentPhase(PendingCapture p) {
        if (usesIrisSceneFramebufferProjection(p)) {
            return Math.max(1, p.irisSceneCaptureH);
        }
        return Math.max(1, p.outputH * p.supersampleScale);
    }

    /**
     * Applies only to final, non-preview captures that started with shaders, use the Iris mask
     * pipeline and have a recorded frame size, and only in phases whose output must line up with
     * the shaded frame.
     */
    private static boolean usesIrisSceneFramebufferProjection(PendingCapture p) {
        if (p == null || p.previewCapture || !p.irisShadersActiveAtStart || !shouldUseIrisSceneColorMasks(p)
                || p.irisSceneCaptureW <= 0 || p.irisSceneCaptureH <= 0) {
            return false;
        }
        return switch (p.phase) {
            case VANILLA, PART_MAP, BLOCKS_ONLY, ENTITY_MASK, MANNEQUIN_MASK, OTHER_ENTITIES_MASK -> true;
            default -> false;
        };
    }

    /**
     * Runs after a visible frame: copies the saved capture flags, HUD and shadow settings back so
     * tick logic continues with the capture's state.
     */
    public static void restoreExportFlagsForLogic() {
        PendingCapture p = pendingCapture;
        if (p == null) {
            return;
        }
        RenderPassCapture.suppressSky = outerFrameSuppressedSky;
        RenderPassCapture.suppressClouds = outerFrameSuppressedClouds;
        RenderPassCapture.suppressTerrain = outerFrameSuppressedTerrain;
        RenderPassCapture.suppressFarTerrain = outerFrameSuppressedFarTerrain;
        RenderPassCapture.suppressParticles = outerFrameSuppressedParticles;
        RenderPassCapture.renderOnlyMannequins = outerFrameRenderOnlyMannequins;
        RenderPassCapture.suppressAllEntities = outerFrameSuppressAllEntities;
        RenderPassCapture.suppressMannequins = outerFrameSuppressMannequins;
        RenderPassCapture.terrainDepthOnly = outerFrameTerrainDepthOnly;
        RenderPassCapture.partColorPassActive = outerFramePartColorPassActive;
        RenderPassCapture.suppressShading = outerFrameSuppressShading;
        RenderPassCapture.suppressBlockAmbientOcclusion = outerFrameSuppressBlockAmbientOcclusion;
        RenderPassCapture.suppressBlockMeshShading = outerFrameSuppressBlockMeshShading;
        RenderPassCapture.forceFullBrightLightmap = outerFrameForceFullBrightLightmap;
        RenderPassCapture.bypassShaders = outerFrameBypassShaders;
        RenderPassCapture.captureDepthThisFrame = outerFrameCaptureDepthThisFrame;
        RenderPassCapture.lenientDepthCapture = outerFrameLenientDepthCapture;
        RenderPassCapture.bypassShadersForDepthCapture = outerFrameBypassShadersForDepthCapture;
        class_310 client = class_310.method_1551();
        client.field_1690.field_1842 = outerFrameHudHidden;
        client.field_1690.method_42435().method_41748(outerFrameEntityShadows);
        RenderDebug.exportFramebufferLimited("outer-logic-restored", 200,
                "phase={} restoredExportFlags={} clientFb={} gl={} hudHidden={} shadows={}",
                p.phase,
                RenderDebug.context(CaptureRenderContext.fromCurrentFlags("restored-export-logic-flags")),
                RenderDebug.framebuffer(client.method_1522()),
                RenderDebug.glState(),
                client.field_1690.field_1842,
                client.field_1690.method_42435().method_41753());
    }

    /**
     * Stores a readback image in RenderPassCapture.capturedColor, closing any unconsumed earlier
     * image, and clears screenshotPending so the phase handler may consume it. With no capture
     * pending the image is closed. A null image is stored as well, which
     * consumeCapturedColorOrWait reads as a readback that came back empty.
     */
    public static void acceptPreGuiColorCapture(class_1011 image) {
        PendingCapture p = pendingCapture;
        RenderDebug.exportFramebuffer("screenshot-callback", "image={}x{} pending={} phase={} queued={} clientFb={} gl={}",
                image == null ? -1 : image.method_4307(),
                image == null ? -1 : image.method_4323(),
                p != null,
                p == null ? "none" : p.phase,
                p == null ? "none" : p.queuedColorPhase,
                RenderDebug.framebuffer(class_310.method_1551() == null
                        ? null : class_310.method_1551().method_1522()),
                RenderDebug.glState());
        if (p == null) {
            if (image != null) {
                image.close();
            }
            return;
        }

        class_1011 previous = RenderPassCapture.capturedColor;
        if (previous != null) {
            previous.close();
        }
        RenderPassCapture.capturedColor = image;
        p.screenshotPending = false;
    }

    /**
     * A frame may be rendered for capture only when each wait counter is zero and no readback is
     * in flight.
     */
    private static boolean isActiveCaptureSourceFrame(PendingCapture p) {
        return p.warmupTicks == 0
                && p.delayTicks == 0
                && !p.postResizeDelay
                && !p.screenshotPending
                && p.aoBaselineWaitTicks == 0
                && p.aoBaselineMaxWaitTicks == 0
                && p.noShadingWaitTicks == 0
                && p.noShadingMaxWaitTicks == 0
                && p.shaderCooldownTicks == 0
                && p.irisShaderToggleSettleTicks == 0;
    }

    /**
     * Chooses the first phase. PendingCapture starts in VANILLA, so returning leaves that phase in
     * place whenever vanilla colour or depth is needed. Otherwise the order is NO_SKY, blocks
     * only, then entities, with the sky captured first when entity masks are wanted without
     * ENTITIES_ONLY, and finally sky, part map or finish.
     */
    private static void scheduleInitialCapturePhase(class_310 client, PendingCapture p) {
        if (p == null) {
            return;
        }
        if (needsSeparateShaderVanillaPass(p)) {
            scheduleShaderVanillaPass(p);
            return;
        }
        if (needsInitialVanillaPhase(p)) {
            return;
        }
        if (p.passes.contains(ExportPass.NO_SKY)) {
            scheduleNoSkyPass(p);
        } else if (needsBlocksOnlyCapture(p)) {
            scheduleBlocksOnlyPass(p);
        } else if (needsEntityCapture(p)) {
            if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
                scheduleSkyOnlyPass(p);
            } else {
                scheduleEntityOrIrisSceneMaskPhase(client, p);
            }
        } else {
            advanceToSkyOnlyOrFinish(client, p);
        }
    }

    /**
     * True when the vanilla frame itself, vanilla depth, or the primary shaded frame is needed.
     */
    private static boolean needsInitialVanillaPhase(PendingCapture p) {
        return p != null && (p.passes.contains(ExportPass.VANILLA)
                || needsVanillaDepthCapture(p)
                || needsPrimaryShaderSceneSnapshot(p));
    }

    /**
     * Applies only while shaders are live now; Math.max keeps a longer cooldown already running.
     */
    private static void startShaderCaptureCooldown(PendingCapture p) {
        if (p != null && isIrisShadersActive()) {
            p.shaderCooldownTicks = Math.max(p.shaderCooldownTicks, IRIS_SHADER_CAPTURE_SETTLE_TICKS);
        }
    }

    /**
     * Applied regardless of the current shader state, because it follows an explicit re-enable.
     */
    private static void startShaderRestoreCooldown(PendingCapture p) {
        if (p != null) {
            p.shaderCooldownTicks = Math.max(p.shaderCooldownTicks, IRIS_SHADER_RESTORE_SETTLE_TICKS);
        }
    }

    /**
     * Returns true when this tick must be spent waiting. The first call of a depth phase records
     * whether shaders were on; if they are, it switches them off and waits 20 ticks. Once they are
     * off, it arms depth for the phase and lets the tick continue. A failed switch also lets the
     * tick continue, without arming.
     */
    private static boolean ensureIrisDisabledForDepthCapture(class_310 client, PendingCapture p) {
        if (!shouldDisableIrisForCurrentDepthPhase(p)) {
            return false;
        }
        if (p.irisShaderToggleSettleTicks > 0) {
            p.irisShaderToggleSettleTicks--;
            return true;
        }
        Boolean current = IrisCompat.areShadersEnabled();
        if (p.irisShadersEnabledBeforeDepthCapture == null) {
            p.irisShadersEnabledBeforeDepthCapture = current;
        }
        if (!Boolean.TRUE.equals(current)) {
            armCurrentDepthPhaseAfterIrisDisable(p);
            return false;
        }

        RenderDebug.exportFramebuffer("iris-depth-toggle", "disabling Iris shaders before phase={} clientFb={} gl={}",
                p.phase,
                RenderDebug.framebuffer(client == null ? null : client.method_1522()),
                RenderDebug.glState());
        clearArmedDepthCapture();
        if (!IrisCompat.setShadersEnabledAndApply(false)) {
            RenderDebug.exportFramebufferWarn("iris-depth-toggle", "failed to disable Iris shaders before phase={}",
                    p.phase);
            return false;
        }
        p.irisShaderToggleSettleTicks = IRIS_SHADER_TOGGLE_SETTLE_TICKS;
        return true;
    }

    /**
     * An already armed capture is left alone. The mask and AO-source phases use lenient depth
     * capture; other phases use strict capture.
     */
    private static void armCurrentDepthPhaseAfterIrisDisable(PendingCapture p) {
        if (p == null || RenderPassCapture.captureDepthThisFrame
                || !shouldDisableIrisForCurrentDepthPhase(p)) {
            return;
        }
        boolean lenient = switch (p.phase) {
            case ENTITY_MASK, MANNEQUIN_MASK, OTHER_ENTITIES_MASK, AO_SHADING_SOURCE -> true;
            default -> false;
        };
        armDepthCapture(lenient, RenderPassCapture.bypassShaders);
    }

    /**
     * Only for captures that started with shaders, and only in phases whose depth must be taken
     * without them.
     */
    private static boolean shouldDisableIrisForCurrentDepthPhase(PendingCapture p) {
        if (p == null || !p.irisShadersActiveAtStart) {
            return false;
        }
        return switch (p.phase) {
            case VANILLA -> needsVanillaDepthCapture(p);
            case BLOCKS_ONLY, ENTITY_MASK, MANNEQUIN_MASK, OTHER_ENTITIES_MASK,
                    AO_SHADING_SOURCE, NORMAL_MAP_DEPTH -> true;
            default -> false;
        };
    }

    public static void restoreIrisStateAfterReview(class_310 client) {
        PendingCapture p = pendingCapture;
        if (p != null) {
            restoreIrisStateAfterDepthCapture(client, p);
        }
    }

    /**
     * Puts shaders back to the recorded state. When they already match, only the bookkeeping is
     * cleared; a 40-tick cooldown follows a successful re-enable. A failed apply keeps the record
     * so a later call tries again.
     */
    private static void restoreIrisStateAfterDepthCapture(class_310 client, PendingCapture p) {
        if (p == null || p.irisShadersEnabledBeforeDepthCapture == null) {
            return;
        }
        boolean target = p.irisShadersEnabledBeforeDepthCapture;
        Boolean current = IrisCompat.areShadersEnabled();
        if (current != null && current == target) {
            p.irisShadersEnabledBeforeDepthCapture = null;
            p.irisShaderToggleSettleTicks = 0;
            return;
        }
        RenderDebug.exportFramebuffer("iris-depth-toggle", "restoring Iris shaders to {} clientFb={} gl={}", target,
                RenderDebug.framebuffer(client == null ? null : client.method_1522()),
                RenderDebug.glState());
        if (IrisCompat.setShadersEnabledAndApply(target)) {
            p.irisShadersEnabledBeforeDepthCapture = null;
            p.irisShaderToggleSettleTicks = 0;
            if (target) {
                startShaderRestoreCooldown(p);
            }
        } else {
            RenderDebug.exportFramebufferWarn("iris-depth-toggle", "failed to restore Iris shaders to {}", target);
        }
    }

    /**
     * Per-tick driver, which also flushes debounced preferences and runs lighting restore while
     * idle. A missing world or player aborts without a message, and other screens pause progress
     * unless the RenderExportReviewScreen allows it. The waits are checked in a fixed order, each
     * consuming the whole tick: warmup, delay, post-resize, pending readback, AO terrain,
     * no-shading terrain, shader cooldown and Iris toggle. After them comes the vanilla
     * preparation tick, then the phase handler.
     */
    public static void tickPendingExport(class_310 client) {
        flushPendingExportPrefsSave(false);
        PendingCapture p = pendingCapture;
        if (p == null) {
            tickLightingRestore(client);
            return;
        }
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            abortCapture(client, p, null);
            return;
        }

        if (client.field_1755 != null) {
            if (!(client.field_1755 instanceof RenderExportReviewScreen reviewScreen && reviewScreen.allowsCaptureProgress())) {
                return;
            }
        }

        if (p.warmupTicks > 0) {
            p.warmupTicks--;
            return;
        }
        if (p.delayTicks > 0) {
            p.delayTicks--;
            if (p.delayTicks == 1) {
                // Arm depth capture one tick before the vanilla capture frame.
                if (p.phase == CapturePhase.VANILLA && needsVanillaDepthCapture(p)) {
                    armDepthCapture(false, shouldBypassShadersForVanilla(p));
                }
            }
            // Depth armed at count 1 is disarmed again when the countdown ends.
            if (p.delayTicks == 0) {
                clearArmedDepthCapture();
            }
            return;
        }
        if (p.postResizeDelay) {
            p.postResizeDelay = false;
            return;
        }
        if (p.screenshotPending) {
            return;
        }
        if (waitForFlatLightingTerrain(client, p, true)) {
            return;
        }
        if (waitForFlatLightingTerrain(client, p, false)) {
            return;
        }
        if (p.shaderCooldownTicks > 0) {
            p.shaderCooldownTicks--;
            return;
        }
        if (ensureIrisDisabledForDepthCapture(client, p)) {
            return;
        }

        // Vanilla depth phases spend one tick setting flags and arming depth so the next rendered
        // frame carries them; tryRecordOffscreenPass waits for this flag.
        if (p.phase == CapturePhase.VANILLA && shouldPrepareVanillaCaptureFrame(p) && !p.vanillaPhasePrepared) {
            resetRenderPassFlags();
            RenderPassCapture.bypassShaders = shouldBypassShadersForVanilla(p);
            if (needsVanillaDepthCapture(p)) {
                armDepthCapture(false, RenderPassCapture.bypassShaders);
            }
            p.vanillaPhasePrepared = true;
            return;
        }

        switch (p.phase) {
            case VANILLA -> captureVanillaPhase(client, p);
            case NO_SKY -> captureNoSkyPhase(client, p);
            case ENTITIES -> captureEntitiesPhase(client, p);
            case PART_MAP -> capturePartMapPhase(client, p);
            case BLOCKS_ONLY -> captureBlocksOnlyPhase(client, p);
            case SKY_ONLY -> captureSkyOnlyPhase(client, p);
            case NO_SHADING -> captureNoShadingPhase(client, p);
            case PREPARE_NO_SKY_COLOR -> prepareNoSkyColorPhase(p);
            case PREPARE_BLOCKS_ONLY_COLOR -> prepareBlocksOnlyColorPhase(p);
            case SHADER_BLOCKS_ONLY -> captureShaderBlocksOnlyPhase(client, p);
            case PREPARE_ENTITIES_COLOR -> prepareEntitiesColorPhase(p);
            case PREPARE_ENTITY_MASK_COLOR -> prepareEntityMaskColorPhase(p);
            case ENTITY_MASK -> captureEntityMaskPhase(client, p);
            case MANNEQUIN_MASK -> captureMannequinMaskPhase(client, p);
            case OTHER_ENTITIES_MASK -> captureOtherEntitiesMaskPhase(client, p);
            case PREPARE_SKY_ONLY_COLOR -> prepareSkyOnlyColorPhase(p);
            case SHADER_VANILLA -> captureShaderVanillaPhase(client, p);
            case AO_BASELINE -> captureAoBaselinePhase(client, p);
            case AO_SHADING_SOURCE -> captureAoShadingSourcePhase(client, p);
            case NORMAL_MAP_DEPTH -> captureNormalMapDepthPhase(client, p);
            default -> {
            }
        }
    }

    private static void prepareNoSkyColorPhase(PendingCapture p) {
        prepareColorAfterDepthCapture(p, CapturePhase.NO_SKY);
    }

    /**
     * With Iris masks, NO_SKY is derived from the shaded frame and the mask depths, so the flags
     * are reset and no render is queued for it. Otherwise sky and clouds are hidden, depth is
     * armed strictly, and the pass goes through PREPARE_NO_SKY_COLOR.
     */
    private static void scheduleNoSkyPass(PendingCapture p) {
        clearCapturedColor();
        if (shouldUseIrisSceneColorMasks(p)) {
            resetRenderPassFlags();
            setPhase(p, CapturePhase.NO_SKY);
            return;
        }
        RenderPassCapture.suppressSky = true;
        RenderPassCapture.suppressClouds = true;
        RenderPassCapture.suppressTerrain = false;
        RenderPassCapture.suppressFarTerrain = false;
        RenderPassCapture.renderOnlyMannequins = false;
        RenderPassCapture.bypassShaders = false;
        armDepthCapture(false, RenderPassCapture.bypassShaders);
        setPhase(p, CapturePhase.PREPARE_NO_SKY_COLOR);
    }

    private static void prepareBlocksOnlyColorPhase(PendingCapture p) {
        prepareColorAfterDepthCapture(p, CapturePhase.BLOCKS_ONLY);
    }

    private static void prepareEntitiesColorPhase(PendingCapture p) {
        prepareColorAfterDepthCapture(p, CapturePhase.ENTITIES);
    }

    private static void prepareEntityMaskColorPhase(PendingCapture p) {
        prepareColorAfterDepthCapture(p, CapturePhase.ENTITY_MASK);
    }

    private static void prepareSkyOnlyColorPhase(PendingCapture p) {
        setPhase(p, CapturePhase.SKY_ONLY);
    }

    /**
     * Entities are hidden, and sky and clouds too because shouldMaskBlocksOnlyBackground returns
     * true. With Iris masks, shaders are bypassed, depth is lenient and the phase goes straight to
     * BLOCKS_ONLY, where its depth becomes the terrain mask.
     */
    private static void scheduleBlocksOnlyPass(PendingCapture p) {
        clearCapturedColor();
        RenderPassCapture.suppressSky = shouldMaskBlocksOnlyBackground();
        RenderPassCapture.suppressClouds = shouldMaskBlocksOnlyBackground();
        RenderPassCapture.suppressAllEntities = true;
        RenderPassCapture.suppressTerrain = false;
        RenderPassCapture.suppressFarTerrain = false;
        RenderPassCapture.renderOnlyMannequins = false;
        RenderPassCapture.suppressMannequins = false;
        RenderPassCapture.bypassShaders = shouldUseIrisSceneColorMasks(p);
        if (shouldMaskBlocksOnlyBackground()) {
            armDepthCapture(shouldUseIrisSceneColorMasks(p), RenderPassCapture.bypassShaders);
        } else {
            clearArmedDepthCapture();
        }
        startShaderCaptureCooldown(p);
        setPhase(p, shouldUseIrisSceneColorMasks(p) ? CapturePhase.BLOCKS_ONLY : CapturePhase.PREPARE_BLOCKS_ONLY_COLOR);
    }

    /**
     * One depth readback with its size and far plane; data is the array taken from
     * RenderPassCapture, not a copy.
     */
    @Environment(EnvType.CLIENT)
    private record CapturedDepth(float[] data, int width, int height, float farPlane) {
    }

    /**
     * Shaded blocks-only frame for the Iris pipeline: shaders are restored first, the sky stays
     * visible while clouds, entities and particles are hidden, and no depth is armed since the
     * terrain mask was captured earlier.
     */
    private static void scheduleShaderBlocksOnlyPass(PendingCapture p) {
        clearCapturedColor();
        restoreIrisStateAfterDepthCapture(class_310.method_1551(), p);
        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressClouds = true;
        RenderPassCapture.suppressAllEntities = true;
        RenderPassCapture.suppressTerrain = false;
        RenderPassCapture.suppressFarTerrain = false;
        RenderPassCapture.suppressParticles = true;
        RenderPassCapture.renderOnlyMannequins = false;
        RenderPassCapture.suppressMannequins = false;
        RenderPassCapture.bypassShaders = false;
        clearArmedDepthCapture();
        startShaderCaptureCooldown(p);
        setPhase(p, CapturePhase.SHADER_BLOCKS_ONLY);
    }

    /**
     * Hides terrain, far terrain, entities and particles. With a shader pack, shaders are restored
     * first so the sky is captured shaded from the visible frame.
     */
    private static void scheduleSkyOnlyPass(PendingCapture p) {
        clearCapturedColor();
        if (shouldCaptureSkyOnlyWithShaderPack(p)) {
            restoreIrisStateAfterDepthCapture(class_310.method_1551(), p);
        }
        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressClouds = false;
        RenderPassCapture.suppressTerrain = true;
        RenderPassCapture.suppressFarTerrain = true;
        RenderPassCapture.suppressAllEntities = true;
        RenderPassCapture.renderOnlyMannequins = false;
        RenderPassCapture.suppressMannequins = false;
        RenderPassCapture.suppressParticles = true;
        RenderPassCapture.bypassShaders = false;
        clearArmedDepthCapture();
        startShaderCaptureCooldown(p);
        setPhase(p, CapturePhase.PREPARE_SKY_ONLY_COLOR);
    }

    /**
     * Shaded vanilla frame with every suppression cleared; it is read from the visible frame.
     */
    private static void scheduleShaderVanillaPass(PendingCapture p) {
        resetRenderPassFlags();
        RenderPassCapture.bypassShaders = false;
        clearCapturedColor();
        startShaderCaptureCooldown(p);
        setPhase(p, CapturePhase.SHADER_VANILLA);
    }

    /**
     * Returns to VANILLA after the shaded frame to take unshaded depth; vanillaPhasePrepared is
     * reset so the preparation tick runs again.
     */
    private static void scheduleVanillaDepthPass(PendingCapture p) {
        clearCapturedColor();
        resetRenderPassFlags();
        RenderPassCapture.suppressClouds = true;
        p.vanillaPhasePrepared = false;
        setPhase(p, CapturePhase.VANILLA);
    }

    /**
     * Depth-only pass with clouds hidden for normals and the depth map; depth is armed strictly.
     */
    private static void scheduleNormalMapDepthPass(PendingCapture p) {
        clearCapturedColor();
        resetRenderPassFlags();
        RenderPassCapture.suppressClouds = true;
        RenderPassCapture.bypassShaders = shouldBypassShadersForVanilla(p);
        armDepthCapture(false, RenderPassCapture.bypassShaders);
        setPhase(p, CapturePhase.NORMAL_MAP_DEPTH);
    }

    /**
     * Terrain is hidden and the entity filter comes from the first of the entities-only,
     * entity-mask and part-map settings whose pass is present. Depth is armed leniently because
     * the background mask is on.
     */
    private static void scheduleEntityPhase(PendingCapture p) {
        clearCapturedColor();
        RenderPassCapture.suppressSky = shouldMaskEntitiesOnlyBackground();
        RenderPassCapture.suppressTerrain = true;
        applyEntityFilterMode(primaryEntityPhaseFilterMode(p));
        RenderPassCapture.bypassShaders = shouldBypassShadersForEntityPhase(p);
        boolean needsDepthCapture = shouldMaskEntitiesOnlyBackground() || p.passes.contains(ExportPass.ENTITY_MASK);
        if (needsDepthCapture) {
            armDepthCapture(true, shouldBypassShadersForEntityPhase(p));
        } else {
            clearArmedDepthCapture();
        }
        startShaderCaptureCooldown(p);
        setPhase(p, CapturePhase.PREPARE_ENTITIES_COLOR);
    }

    /**
     * Mannequin-only depth pass with sky, terrain and far terrain hidden and shaders bypassed,
     * armed leniently.
     */
    private static void scheduleMannequinMaskPass(PendingCapture p) {
        clearCapturedColor();
        RenderPassCapture.suppressSky = true;
        RenderPassCapture.suppressTerrain = true;
        RenderPassCapture.suppressFarTerrain = true;
        RenderPassCapture.renderOnlyMannequins = true;
        RenderPassCapture.suppressMannequins = false;
        RenderPassCapture.suppressAllEntities = false;
        RenderPassCapture.bypassShaders = true;
        armDepthCapture(true, true);
        startShaderCaptureCooldown(p);
        setPhase(p, CapturePhase.MANNEQUIN_MASK);
    }

    /**
     * Depth pass of every entity except mannequins, with the same settings as the mannequin mask.
     */
    private static void scheduleOtherEntitiesMaskPass(PendingCapture p) {
        clearCapturedColor();
        RenderPassCapture.suppressSky = true;
        RenderPassCapture.suppressTerrain = true;
        RenderPassCapture.suppressFarTerrain = true;
        RenderPassCapture.renderOnlyMannequins = false;
        RenderPassCapture.suppressMannequins = true;
        RenderPassCapture.suppressAllEntities = false;
        RenderPassCapture.bypassShaders = true;
        armDepthCapture(true, true);
        startShaderCaptureCooldown(p);
        setPhase(p, CapturePhase.OTHER_ENTITIES_MASK);
    }

    private static void prepareColorAfterDepthCapture(PendingCapture p, CapturePhase nextPhase) {
        setPhase(p, nextPhase);
    }

    /**
     * Clearing queuedColorPhase makes consumeCapturedColorOrWait wait for a render of the new
     * phase; a real change of phase also allows one more far-terrain settle discard.
     */
    private static void setPhase(PendingCapture p, CapturePhase nextPhase) {
        CapturePhase previousPhase = p.phase;
        p.phase = nextPhase;
        p.queuedColorPhase = null;
        if (previousPhase != nextPhase) {
            p.voxyOuterFrameSettledPhase = null;
        }
        RenderDebug.exportFramebuffer("phase-set", "{} -> {} flags={} clientFb={} gl={}",
            previousPhase,
            nextPhase,
            RenderDebug.context(CaptureRenderContext.fromCurrentFlags("phase-" + nextPhase + "-flags")),
            RenderDebug.framebuffer(class_310.method_1551() == null ? null : class_310.method_1551().method_1522()),
            RenderDebug.glState());
    }

    /**
     * Returns the captured image wrapped with one reference when available. Returns null while a
     * readback is in flight or the phase has not been rendered yet. When the readback for this
     * phase came back empty, it clears queuedColorPhase so the phase is rendered again. Callers
     * must release a non-null result.
     */
    private static SharedNativeImage consumeCapturedColorOrWait(PendingCapture p, String stage) {
        SharedNativeImage sharedImage = consumeCapturedColor();
        if (sharedImage != null) {
            return sharedImage;
        }

        if (p.screenshotPending) {
            RenderPassCapture.debugDepth(stage, "waiting for queued scene color callback");
            return null;
        }

        if (p.queuedColorPhase != p.phase) {
            RenderPassCapture.debugDepth(stage, "waiting for offscreen scene color render to run for phase=" + p.phase);
            return null;
        }

        p.queuedColorPhase = null;
        RenderPassCapture.debugDepth(stage, "scene color callback completed without image; retrying phase=" + p.phase);
        return null;
    }

    /**
     * Consumes the vanilla frame: records depth and camera data, waits for colour only when a
     * layer needs it, falls back to reading framebuffer depth, then stores VANILLA, AO and, unless
     * the cloudless pass will provide them, NORMALS and DEPTH_MAP as lazy exports before choosing
     * the next phase.
     */
    private static void captureVanillaPhase(class_310 client, PendingCapture p) {
        resetRenderPassFlags();
        RenderPassCapture.suppressClouds = shouldUseVanillaPhaseForDepthOnly(p);
        RenderPassCapture.bypassShaders = shouldBypassShadersForVanilla(p);
        applyCaptureOverrides(client, p);

        if (needsVanillaDepthCapture(p)) {
            // Stored on p before the colour wait, so a later retry tick that finds no depth keeps
            // the buffer taken earlier.
            CapturedDepth capturedDepth = consumeCapturedDepth();
            if (capturedDepth != null) {
                p.depthData = capturedDepth.data();
                p.depthW = capturedDepth.width();
                p.depthH = capturedDepth.height();
                p.normalCamFar = capturedDepth.farPlane();
                RenderPassCapture.debugDepth("vanilla-phase", "using in-frame depth capture for normals/depth-map");
            }

            if (client.field_1773 != null && client.field_1773.method_19418() != null) {
                class_4184 cam = client.field_1773.method_19418();
                p.normalCamYaw   = cam.method_19330();
                p.normalCamPitch = cam.method_19329();
                p.normalCamFov   = resolveCaptureFov(client);
                // The live far plane is used only when no captured depth supplied one.
                if (capturedDepth == null) {
                    p.normalCamFar = resolveCaptureFarPlane(client);
                }
            }
        }

        boolean needsVanillaSnapshot = p.passes.contains(ExportPass.VANILLA) && !needsSeparateShaderVanillaPass(p);
        boolean needsAoSourceSnapshot = p.passes.contains(ExportPass.AO_MAP);
        boolean needsShaderSceneSnapshot = needsShaderSceneColor(p) && !needsSeparateShaderVanillaPass(p);
        SharedNativeImage sharedImage = null;
        // AO_MAP needs the lit frame as its source, so it also forces the colour wait.
        if (needsVanillaSnapshot || needsAoSourceSnapshot || needsShaderSceneSnapshot) {
            sharedImage = consumeCapturedColorOrWait(p, "vanilla-phase");
            if (sharedImage == null) {
                return;
            }
        }

        // The framebuffer fallback succeeds only when its size matches the phase's capture size
        // and the depth shows some spread; see readDepthBuffer.
        if (needsVanillaDepthCapture(p) && p.depthData == null) {
            RenderPassCapture.debugDepth("vanilla-phase", "in-frame depth missing, trying fallback framebuffer read");
            p.depthData = readDepthBuffer(client, capturePixelWidthForCurrentPhase(p), capturePixelHeightForCurrentPhase(p));
            if (p.depthData != null) {
                class_276 fb = client.method_1522();
                p.depthW = fb.field_1482;
                p.depthH = fb.field_1481;
                p.normalCamFar = resolveCaptureFarPlane(client);
                RenderPassCapture.noteDepthConsume("vanilla-fallback-read", p.depthData, p.depthW, p.depthH);
            } else {
                RenderPassCapture.debugDepth("vanilla-phase", "fallback framebuffer read returned null");
            }
        }
        if (needsVanillaDepthCapture(p) && p.depthData == null) {
            RenderPassCapture.debugDepth("vanilla-phase", "depth still unavailable after capture and fallback; lastArm="
                + RenderPassCapture.lastDepthArmContext
                + ", lastSource=" + RenderPassCapture.lastDepthCaptureSource
                + ", lastStatus=" + RenderPassCapture.lastDepthCaptureStatus);
        }

        try {
            if (needsShaderSceneSnapshot) {
                retainShaderSceneImage(p, sharedImage);
            }

            if (needsVanillaSnapshot) {
                storeLazySnapshotPass(p, ExportPass.VANILLA, sharedImage);
            }

            // The AO export retains sharedImage itself; the finally below drops this method's
            // reference.
            if (p.passes.contains(ExportPass.AO_MAP)) {
                storeLazyPass(p, ExportPass.AO_MAP, new AoMapLazyExport(sharedImage, p.depthData, p.depthW, p.depthH,
                    p.antiAliasingMode, p.supersampleScale, p.outputW, p.outputH, p.previewCapture,
                    prefAoMapIncludeMannequins, prefAoMapIncludeOtherEntities, prefAoMapIncludeClouds, prefAoMapIncludeTerrain,
                    prefAoMapStrength));
            }

            // Skipped when the cloudless NORMAL_MAP_DEPTH phase will produce the normals instead.
            if (p.passes.contains(ExportPass.NORMALS) && !needsNormalMapCloudlessDepthCapture(p)) {
                if (p.depthData != null) {
                    final float[] depthCopy = p.depthData;
                    final int dW    = p.depthW,  dH    = p.depthH;
                    final float yaw = p.normalCamYaw, pitch = p.normalCamPitch, fov = p.normalCamFov;
                    final float camFar = p.normalCamFar;
                    final boolean advanced = p.advancedNormals;
                    // The lambda keeps p, so the later build uses this capture's anti-aliasing and
                    // output size; the cleanup is empty because the depth is plain heap memory.
                    storeLazyPass(p, ExportPass.NORMALS, new LazyExport(() -> {
                        class_1011 normals = computeGeometryNormals(depthCopy, dW, dH, yaw, pitch, fov, camFar, advanced);
                        try {
                            return processPassImage(p, normals);
                        } finally {
                            normals.close();
                        }
                    }, () -> {}));
                } else {
                    ShotCameraHelper.showCameraMessage(client, "Geometry normals failed: depth buffer unavailable");
                }
            }

            if (p.passes.contains(ExportPass.DEPTH_MAP) && !needsCloudlessDepthCapture(p)) {
                if (p.depthData != null) {
                    storeLazyPass(p, ExportPass.DEPTH_MAP, new DepthMapLazyExport(p.depthData, p.depthW, p.depthH, p.normalCamFar,
                        p.antiAliasingMode, p.supersampleScale, p.outputW, p.outputH, p.previewCapture,
                        prefDepthStart, prefDepthEnd, prefDepthInvert));
                } else {
                    ShotCameraHelper.showCameraMessage(client, "Depth map failed: depth buffer unavailable");
                }
            }
        } catch (Exception e) {
            ShotCameraHelper.showCameraMessage(client, "Export error during vanilla phase");
        } finally {
            if (sharedImage != null) {
                sharedImage.release();
            }
        }
        // Returning here hands over to the shader vanilla phase, which schedules a
        // VANILLA depth pass afterwards whenever vanilla depth is still needed.
        if (needsSeparateShaderVanillaPass(p) && !p.shaderVanillaPhaseCaptured) {
            scheduleShaderVanillaPass(p);
            return;
        }

        // The remaining order matches scheduleInitialCapturePhase, with the cloudless depth pass
        // first.
        if (needsCloudlessDepthCapture(p) && !p.normalMapDepthPhaseCaptured) {
            scheduleNormalMapDepthPass(p);
        } else if (p.passes.contains(ExportPass.NO_SKY)) {
            scheduleNoSkyPass(p);
        } else if (needsBlocksOnlyCapture(p)) {
            scheduleBlocksOnlyPass(p);
        } else if (needsEntityCapture(p)) {
            if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
                scheduleSkyOnlyPass(p);
            } else {
                scheduleEntityOrIrisSceneMaskPhase(client, p);
            }
        } else {
            advanceToSkyOnlyOrFinish(client, p);
        }
    }

    /**
     * Takes the shaded frame from the visible output, stores it as VANILLA and keeps it as the
     * scene image for the Iris masks. Unshaded depth, when needed, follows in a separate VANILLA
     * pass.
     */
    private static void captureShaderVanillaPhase(class_310 client, PendingCapture p) {
        resetRenderPassFlags();
        RenderPassCapture.bypassShaders = false;
        applyCaptureOverrides(client, p);

        SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "shader-vanilla-phase");
        if (sharedImage == null) {
            return;
        }
        try {
            if (needsShaderSceneColor(p)) {
                retainShaderSceneImage(p, sharedImage);
            }
            if (p.passes.contains(ExportPass.VANILLA)) {
                storeLazySnapshotPass(p, ExportPass.VANILLA, sharedImage);
            }
        } catch (Exception e) {
            ShotCameraHelper.showCameraMessage(client, "Export error during shader vanilla phase");
        } finally {
            sharedImage.release();
        }
        p.shaderVanillaPhaseCaptured = true;

        // shaderVanillaPhaseCaptured, set above, stops captureVanillaPhase from sending the
        // capture back here.
        if (needsVanillaDepthCapture(p)) {
            scheduleVanillaDepthPass(p);
        } else if (needsCloudlessDepthCapture(p) && !p.normalMapDepthPhaseCaptured) {
            scheduleNormalMapDepthPass(p);
        } else if (p.passes.contains(ExportPass.NO_SKY)) {
            scheduleNoSkyPass(p);
        } else if (needsBlocksOnlyCapture(p)) {
            scheduleBlocksOnlyPass(p);
        } else if (needsEntityCapture(p)) {
            if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
                scheduleSkyOnlyPass(p);
            } else {
                scheduleEntityOrIrisSceneMaskPhase(client, p);
            }
        } else {
            advanceToSkyOnlyOrFinish(client, p);
        }
    }

    /**
     * Cloudless depth pass. The colour image only signals that the frame was rendered and is
     * released at once; normals and the depth map then use this depth and the far plane that came
     * with it.
     */
    private static void captureNormalMapDepthPhase(class_310 client, PendingCapture p) {
        RenderPassCapture.bypassShaders = shouldBypassShadersForVanilla(p);
        RenderPassCapture.suppressClouds = true;
        applyCaptureOverrides(client, p);

        CapturedDepth capturedDepth = consumeCapturedDepth();
        SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "normal-map-depth-phase");
        if (sharedImage == null) {
            return;
        }
        // Nothing from the colour frame is stored.
        sharedImage.release();
        RenderPassCapture.suppressClouds = false;

        if (capturedDepth != null) {
            p.normalMapDepthData = capturedDepth.data();
            p.normalMapDepthW = capturedDepth.width();
            p.normalMapDepthH = capturedDepth.height();
            p.normalCamFar = capturedDepth.farPlane();
        }
        p.normalMapDepthPhaseCaptured = true;

        if (p.passes.contains(ExportPass.NORMALS)) {
            final float[] depthCopy = p.normalMapDepthData;
            final int dW = p.normalMapDepthW;
            final int dH = p.normalMapDepthH;
            if (depthCopy != null) {
                final float yaw = p.normalCamYaw;
                final float pitch = p.normalCamPitch;
                final float fov = p.normalCamFov;
                final float camFar = p.normalCamFar;
                final boolean advanced = p.advancedNormals;
                storeLazyPass(p, ExportPass.NORMALS, new LazyExport(() -> {
                    class_1011 normals = computeGeometryNormals(depthCopy, dW, dH, yaw, pitch, fov, camFar, advanced);
                    try {
                        return processPassImage(p, normals);
                    } finally {
                        normals.close();
                    }
                }, () -> {}));
            } else {
                ShotCameraHelper.showCameraMessage(client, "Normal map failed: cloudless depth buffer unavailable");
            }
        }

        if (p.passes.contains(ExportPass.DEPTH_MAP)) {
            final float[] depthCopy = p.normalMapDepthData;
            final int dW = p.normalMapDepthW;
            final int dH = p.normalMapDepthH;
            if (depthCopy != null) {
                final float camFar = p.normalCamFar;
                storeLazyPass(p, ExportPass.DEPTH_MAP, new DepthMapLazyExport(depthCopy, dW, dH, camFar,
                    p.antiAliasingMode, p.supersampleScale, p.outputW, p.outputH, p.previewCapture,
                    prefDepthStart, prefDepthEnd, prefDepthInvert));
            } else {
                ShotCameraHelper.showCameraMessage(client, "Depth map failed: cloudless depth buffer unavailable");
            }
        }

        if (p.passes.contains(ExportPass.NO_SKY)) {
            scheduleNoSkyPass(p);
        } else if (needsBlocksOnlyCapture(p)) {
            scheduleBlocksOnlyPass(p);
        } else if (needsEntityCapture(p)) {
            if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
                scheduleSkyOnlyPass(p);
            } else {
                scheduleEntityOrIrisSceneMaskPhase(client, p);
            }
        } else {
            advanceToSkyOnlyOrFinish(client, p);
        }
    }

   /**
    * Without Iris masks, NO_SKY is the terrain frame with sky hidden, cut out by its depth, or by
    * a chroma key with a magenta fallback when depth is missing.
    */
   private static void captureNoSkyPhase(class_310 client, PendingCapture p) {
      if (shouldUseIrisSceneColorMasks(p)) {
         advanceIrisSceneMaskPipeline(client, p);
         return;
      }

      RenderPassCapture.bypassShaders = false;
      applyCaptureOverrides(client, p);
      CapturedDepth noSkyDepth = consumeCapturedDepth();
      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "no-sky-phase");
      if (sharedImage == null) {
         return;
      }
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressClouds = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressFarTerrain = false;
      RenderPassCapture.renderOnlyMannequins = false;

      try {
         storeLazyTerrainAlphaMaskedPass(p, ExportPass.NO_SKY, sharedImage, noSkyDepth, true);
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during no-sky phase");
      } finally {
         sharedImage.release();
      }

      if (needsBlocksOnlyCapture(p)) {
         scheduleBlocksOnlyPass(p);
      } else if (needsEntityCapture(p)) {
         if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
            scheduleSkyOnlyPass(p);
         } else {
            scheduleEntityOrIrisSceneMaskPhase(client, p);
         }
      } else {
         advanceToSkyOnlyOrFinish(client, p);
      }
   }

   /**
    * Stores ENTITIES_ONLY from the entity frame, using the Iris masks, a depth cutout against the
    * scene depth, or the frame as is, and ENTITY_MASK when it can share this frame. The sky pass,
    * a separate entity-mask pass or the part map follows.
    */
   private static void captureEntitiesPhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = shouldBypassShadersForEntityPhase(p);
      applyCaptureOverrides(client, p);
      CapturedDepth entityDepth = consumeCapturedDepth();
      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "entities-phase");
      if (sharedImage == null) {
         return;
      }
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressFarTerrain = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressMannequins = false;

      try {
         if (p.passes.contains(ExportPass.ENTITIES_ONLY)) {
            if (shouldUseIrisSceneColorMasks(p)) {
               storeLazyIrisSceneEntityMaskedPass(p, ExportPass.ENTITIES_ONLY);
            } else if (shouldMaskEntitiesOnlyBackground()) {
               storeLazyVisibleEntityAlphaMaskedPass(p, ExportPass.ENTITIES_ONLY, sharedImage, entityDepth, true);
            } else {
               storeLazySnapshotPass(p, ExportPass.ENTITIES_ONLY, sharedImage);
            }
         }

         // Reused only when the mask does not need its own frame with a different entity filter.
         if (p.passes.contains(ExportPass.ENTITY_MASK) && !shouldUseSeparateEntityMaskPhase(p)) {
            storeLazyVisibleEntityMaskPass(p, ExportPass.ENTITY_MASK, sharedImage, entityDepth, true);
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during entities phase");
      } finally {
         sharedImage.release();
      }

      p.entityPhaseCaptured = true;
      if (p.passes.contains(ExportPass.SKY_ONLY) && !p.skyPhaseCaptured) {
         scheduleSkyOnlyPass(p);
      } else if (shouldUseSeparateEntityMaskPhase(p) && !p.entityMaskPhaseCaptured) {
         scheduleEntityMaskPass(p);
      } else {
         advanceToPartMapOrFinish(client, p);
      }
   }

   /**
    * Separate entity-mask frame with shaders bypassed, built with the magenta fallback off and the
    * scene-depth occlusion test when scene depth exists.
    */
   private static void captureEntityMaskPhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);
      CapturedDepth entityDepth = consumeCapturedDepth();
      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "entity-mask-phase");
      if (sharedImage == null) {
         return;
      }
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressMannequins = false;

      try {
         if (p.passes.contains(ExportPass.ENTITY_MASK)) {
            storeLazyVisibleEntityMaskPass(p, ExportPass.ENTITY_MASK, sharedImage, entityDepth, false);
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during entity mask phase");
      } finally {
         sharedImage.release();
      }

      p.entityMaskPhaseCaptured = true;
      advanceToPartMapOrFinish(client, p);
   }

   /**
    * Only the depth matters here, and the colour image is released. With depth, the mask is stored
    * and the Iris mask pipeline continues; without it the pass is retried up to five times, then
    * the capture aborts.
    */
   private static void captureMannequinMaskPhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);
      CapturedDepth depth = consumeCapturedDepth();
      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "mannequin-mask-phase");
      if (sharedImage == null) {
         return;
      }

      if (depth != null) {
         p.mannequinMaskDepthData = depth.data();
         p.mannequinMaskDepthW = depth.width();
         p.mannequinMaskDepthH = depth.height();
         sharedImage.release();

         resetEntityMaskCaptureFlags();
         p.mannequinMaskPhaseCaptured = true;
         scheduleEntityOrIrisSceneMaskPhase(client, p);
         return;
      }

      sharedImage.release();
      if (retryRequiredDepthMask(p, MaskDepthRetry.MANNEQUIN)) {
         return;
      }
      abortCapture(client, p, "Export failed: mannequin depth mask unavailable");
   }

   /**
    * Same handling as the mannequin mask, for every entity except mannequins.
    */
   private static void captureOtherEntitiesMaskPhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);
      CapturedDepth depth = consumeCapturedDepth();
      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "other-entities-mask-phase");
      if (sharedImage == null) {
         return;
      }

      if (depth != null) {
         p.otherEntityMaskDepthData = depth.data();
         p.otherEntityMaskDepthW = depth.width();
         p.otherEntityMaskDepthH = depth.height();
         sharedImage.release();

         resetEntityMaskCaptureFlags();
         p.otherEntityMaskPhaseCaptured = true;
         scheduleEntityOrIrisSceneMaskPhase(client, p);
         return;
      }

      sharedImage.release();
      if (retryRequiredDepthMask(p, MaskDepthRetry.OTHER_ENTITIES)) {
         return;
      }
      abortCapture(client, p, "Export failed: other entity depth mask unavailable");
   }

   /**
    * Clears the entity and background suppression left by a mask pass before the pipeline
    * schedules its next step.
    */
   private static void resetEntityMaskCaptureFlags() {
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressFarTerrain = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressMannequins = false;
      RenderPassCapture.suppressAllEntities = false;
   }

   // Re-schedules the mask pass after a missing depth capture, giving up after 5 attempts.
   private static boolean retryRequiredDepthMask(PendingCapture p, MaskDepthRetry retry) {
      // The sixth miss for the same mask returns false and the caller aborts. A retry clears stale
      // depth and colour, waits at least one tick and reschedules the pass, which arms depth
      // again.
      if (p == null) {
         return false;
      }

      int attempts = switch (retry) {
         case TERRAIN -> ++p.terrainMaskDepthRetries;
         case MANNEQUIN -> ++p.mannequinMaskDepthRetries;
         case OTHER_ENTITIES -> ++p.otherEntityMaskDepthRetries;
      };
      if (attempts > REQUIRED_DEPTH_MASK_MAX_RETRIES) {
         return false;
      }

      clearCapturedDepth();
      clearCapturedColor();
      p.delayTicks = Math.max(p.delayTicks, 1);
      switch (retry) {
         case TERRAIN -> scheduleBlocksOnlyPass(p);
         case MANNEQUIN -> scheduleMannequinMaskPass(p);
         case OTHER_ENTITIES -> scheduleOtherEntitiesMaskPass(p);
      }
      return true;
   }

   /**
    * Without Iris masks this is the ordinary entity pass; with them the mask pipeline decides what
    * comes next.
    */
   private static void scheduleEntityOrIrisSceneMaskPhase(class_310 client, PendingCapture p) {
      if (!shouldUseIrisSceneColorMasks(p)) {
         scheduleEntityPhase(p);
         return;
      }
      advanceIrisSceneMaskPipeline(client, p);
   }

   /**
    * Takes the depth masks in the order terrain, mannequins, other entities, then the shaded
    * blocks-only frame, scheduling one per visit. Once all are present it derives the entity and
    * NO_SKY layers from the shaded scene image and moves on.
    */
   private static void advanceIrisSceneMaskPipeline(class_310 client, PendingCapture p) {
      if (needsTerrainMaskCapture(p) && !p.terrainMaskPhaseCaptured) {
         scheduleBlocksOnlyPass(p);
         return;
      }
      if (needsMannequinMaskCapture(p) && !p.mannequinMaskPhaseCaptured) {
         scheduleMannequinMaskPass(p);
         return;
      }
      if (needsOtherEntityMaskCapture(p) && !p.otherEntityMaskPhaseCaptured) {
         scheduleOtherEntitiesMaskPass(p);
         return;
      }
      if (p.passes.contains(ExportPass.BLOCKS_ONLY) && !p.shaderBlocksOnlyPhaseCaptured) {
         scheduleShaderBlocksOnlyPass(p);
         return;
      }

      storeIrisSceneEntityOutputs(client, p);
      storeIrisSceneWorldMaskOutputs(client, p);
      advanceToSkyOnlyOrFinish(client, p);
   }

   /**
    * Guarded by entityPhaseCaptured so the layers are stored once even when the pipeline is
    * entered again; the flag is set even after an error.
    */
   private static void storeIrisSceneEntityOutputs(class_310 client, PendingCapture p) {
      if (p.entityPhaseCaptured) {
         return;
      }

      try {
         if (p.passes.contains(ExportPass.ENTITIES_ONLY)) {
            storeLazyIrisSceneEntityMaskedPass(p, ExportPass.ENTITIES_ONLY);
         }
         if (p.passes.contains(ExportPass.ENTITY_MASK) && !shouldUseSeparateEntityMaskPhase(p)) {
            storeLazyIrisSceneEntityMaskPass(p, ExportPass.ENTITY_MASK);
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during entities phase");
      }
      p.entityPhaseCaptured = true;
   }

   /**
    * Skips NO_SKY when an export for it is already stored.
    */
   private static void storeIrisSceneWorldMaskOutputs(class_310 client, PendingCapture p) {
      try {
         if (p.passes.contains(ExportPass.NO_SKY) && !p.lazyPasses.containsKey(ExportPass.NO_SKY)) {
            storeLazyIrisSceneDepthMaskedPass(p, ExportPass.NO_SKY);
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during world mask phase");
      }
   }

   private static void advanceToPartMapOrFinish(class_310 client, PendingCapture p) {
      if (p.passes.contains(ExportPass.PART_MAP) && !p.partMapPhaseCaptured) {
         schedulePartMapPass(p);
      } else {
         advanceToNoShadingOrFinish(client, p);
      }
   }

   private static void advanceToSkyOnlyOrFinish(class_310 client, PendingCapture p) {
      if (p.passes.contains(ExportPass.SKY_ONLY) && !p.skyPhaseCaptured) {
         scheduleSkyOnlyPass(p);
      } else {
         advanceToPartMapOrFinish(client, p);
      }
   }

   /**
    * Order is NO_SHADING, then the AO baseline, then finish. Each of these phase handlers calls
    * back here, so the captured flags decide what remains.
    */
   private static void advanceToNoShadingOrFinish(class_310 client, PendingCapture p) {
      if (p.passes.contains(ExportPass.NO_SHADING) && !p.noShadingPhaseCaptured) {
         scheduleNoShadingPass(client, p);
      } else if (p.passes.contains(ExportPass.AO_MAP) && !p.aoBaselinePhaseCaptured) {
         scheduleAoBaselinePass(client, p);
      } else {
         finishCapture(client, p);
      }
   }

   /**
    * Full-bright lightmap frame using the AO filters, with depth armed leniently;
    * captureAoShadingSourcePhase passes its image and depth to the AO export.
    */
   private static void scheduleAoShadingSourcePass(PendingCapture p) {
      clearCapturedColor();
      resetRenderPassFlags();
      RenderPassCapture.forceFullBrightLightmap = true;
      EntityFilterMode aoMode = aoEntityFilterMode();
      applyEntityFilterMode(aoMode);
      RenderPassCapture.suppressClouds = !prefAoMapIncludeClouds;
      RenderPassCapture.suppressTerrain = !prefAoMapIncludeTerrain;
      RenderPassCapture.suppressParticles = true;
      RenderPassCapture.bypassShaders = true;
      armDepthCapture(true, true);
      setPhase(p, CapturePhase.AO_SHADING_SOURCE);
   }

   /**
    * Switches off face shading, block AO and mesh shading for all entities and reloads terrain;
    * tickPendingExport then waits up to 200 ticks for the rebuild plus a 2-tick settle.
    */
   private static void scheduleNoShadingPass(class_310 client, PendingCapture p) {
      clearCapturedColor();
      resetRenderPassFlags();
      RenderPassCapture.suppressShading = true;
      RenderPassCapture.suppressBlockAmbientOcclusion = true;
      RenderPassCapture.suppressBlockMeshShading = true;
      applyEntityFilterMode(EntityFilterMode.ALL);
      RenderPassCapture.bypassShaders = true;
      clearArmedDepthCapture();
      p.noShadingWaitTicks = rebuildTerrainForFlatLighting(client, "no-shading");
      p.noShadingMaxWaitTicks = FLAT_LIGHTING_ASYNC_REBUILD_MAX_TICKS;
      setPhase(p, CapturePhase.NO_SHADING);
   }

   /**
    * Replaces the AO export's lit source and, when present, its depth with this frame's. The flags
    * are cleared right after the image is taken.
    */
   private static void captureAoShadingSourcePhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);

      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "ao-shading-source-phase");
      if (sharedImage == null) {
         return;
      }
      CapturedDepth aoDepth = consumeCapturedDepth();

      RenderPassCapture.forceFullBrightLightmap = false;
      RenderPassCapture.suppressAllEntities = false;
      RenderPassCapture.suppressMannequins = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressClouds = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressParticles = false;

      try {
         LazyExport lazyExport = p.lazyPasses.get(ExportPass.AO_MAP);
         if (lazyExport instanceof AoMapLazyExport aoExport) {
            aoExport.setVanillaImage(sharedImage);
            if (aoDepth != null) {
               aoExport.setDepth(aoDepth.data(), aoDepth.width(), aoDepth.height());
            }
         } else {
            ShotCameraHelper.showCameraMessage(client, "AO map failed: shading source unavailable");
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during AO source phase");
      } finally {
         sharedImage.release();
      }

      p.aoShadingSourcePhaseCaptured = true;
      advanceToNoShadingOrFinish(client, p);
   }

   /**
    * Same flat-lighting setup as the no-shading pass, but with the AO entity filter and cloud and
    * terrain toggles.
    */
   private static void scheduleAoBaselinePass(class_310 client, PendingCapture p) {
      clearCapturedColor();
      resetRenderPassFlags();
      RenderPassCapture.suppressShading = true;
      RenderPassCapture.suppressBlockAmbientOcclusion = true;
      RenderPassCapture.suppressBlockMeshShading = true;
      // AO map follows AO export filter mode.
      EntityFilterMode aoMode = aoEntityFilterMode();
      applyEntityFilterMode(aoMode);
      RenderPassCapture.suppressClouds = !prefAoMapIncludeClouds;
      RenderPassCapture.suppressTerrain = !prefAoMapIncludeTerrain;
      RenderPassCapture.suppressParticles = true;
      RenderPassCapture.bypassShaders = true;
      clearArmedDepthCapture();
      p.aoBaselineWaitTicks = rebuildTerrainForFlatLighting(client, "ao-baseline");
      p.aoBaselineMaxWaitTicks = FLAT_LIGHTING_ASYNC_REBUILD_MAX_TICKS;
      setPhase(p, CapturePhase.AO_BASELINE);
   }

   /**
    * The flat frame becomes the AO export's unshaded image; flags are cleared and terrain is
    * reloaded again to bring normal lighting back.
    */
   private static void captureAoBaselinePhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);

      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "ao-baseline-phase");
      if (sharedImage == null) {
         return;
      }

      RenderPassCapture.suppressShading = false;
      RenderPassCapture.suppressBlockAmbientOcclusion = false;
      RenderPassCapture.suppressBlockMeshShading = false;
      RenderPassCapture.suppressAllEntities = false;
      RenderPassCapture.suppressMannequins = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressClouds = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressParticles = false;
      rebuildTerrainForFlatLighting(client, "ao-baseline-restore");

      try {
         LazyExport lazyExport = p.lazyPasses.get(ExportPass.AO_MAP);
         if (lazyExport instanceof AoMapLazyExport aoExport) {
            aoExport.setNoShadingImage(sharedImage);
         } else {
            ShotCameraHelper.showCameraMessage(client, "AO map failed: source capture unavailable");
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during AO baseline phase");
      } finally {
         sharedImage.release();
      }

      p.aoBaselinePhaseCaptured = true;
      advanceToNoShadingOrFinish(client, p);
   }

   /**
    * Part colour pass: sky, clouds, terrain and particles are hidden, shading is suppressed,
    * shaders are bypassed and no depth is armed.
    */
   private static void schedulePartMapPass(PendingCapture p) {
      clearCapturedColor();
      RenderPassCapture.suppressSky = true;
      RenderPassCapture.suppressClouds = true;
      RenderPassCapture.suppressTerrain = true;
      RenderPassCapture.suppressParticles = true;
      applyEntityFilterMode(partMapFilterMode());
      RenderPassCapture.partColorPassActive = true;
      RenderPassCapture.suppressShading = true;
      RenderPassCapture.bypassShaders = true;
      clearArmedDepthCapture();
      startShaderCaptureCooldown(p);
      setPhase(p, CapturePhase.PART_MAP);
   }

   /**
    * Stores the part colour frame as PART_MAP and clears the part-map flags before continuing.
    */
   private static void capturePartMapPhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);

      if (savedFogBeforePartMap != null) {
         RenderSystem.setShaderFog(savedFogBeforePartMap);
         savedFogBeforePartMap = null;
      }

      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "part-map-phase");
      if (sharedImage == null) {
         return;
      }
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressClouds = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressParticles = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressMannequins = false;
      RenderPassCapture.suppressAllEntities = false;
      RenderPassCapture.partColorPassActive = false;
      RenderPassCapture.suppressShading = false;

      try {
         storeDirectPartMap(p, sharedImage);
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during part map phase");
      } finally {
         sharedImage.release();
      }

      p.partMapPhaseCaptured = true;
      advanceToSkyOnlyOrFinish(client, p);
   }

    /**
     * Retains the part colour frame for the lazy export; its cleanup releases it after the build
     * or on close.
     */
    private static void storeDirectPartMap(PendingCapture p, SharedNativeImage partColorImage) {
        partColorImage.retain();
        storeLazyPass(p, ExportPass.PART_MAP, new LazyExport(() -> {
            class_1011 composited = compositePartMap(partColorImage.image());
            try {
                return processPartMapImage(p, composited);
            } finally {
                composited.close();
            }
        }, partColorImage::release));
    }

    /**
     * Returns the fixed 2-tick settle whether the reload was asynchronous or not; the async result
     * only reaches the log.
     */
    private static int rebuildTerrainForFlatLighting(class_310 client, String reason) {
        boolean asyncReload = RenderBackendCompat.reloadTerrainForCapture(client, reason);
        int waitTicks = FLAT_LIGHTING_SYNC_REBUILD_SETTLE_TICKS;
        RenderDebug.log("flat-lighting-rebuild", "reason={} asyncReload={} waitTicks={} maxWaitTicks={}",
                reason, asyncReload, waitTicks, FLAT_LIGHTING_ASYNC_REBUILD_MAX_TICKS);
        return waitTicks;
    }

    /**
     * Returns true while this tick should wait. While terrain is incomplete and the max counter is
     * positive, that counter drops by one; once terrain completes or the max runs out, the max is
     * zeroed and the settle counter counts down. Example: settle 2, max 200, terrain finishing
     * after 5 ticks gives 5 waiting ticks, then 2 settle ticks, then the capture.
     */
    private static boolean waitForFlatLightingTerrain(class_310 client, PendingCapture p, boolean aoBaseline) {
        int settleTicks = aoBaseline ? p.aoBaselineWaitTicks : p.noShadingWaitTicks;
        int maxWaitTicks = aoBaseline ? p.aoBaselineMaxWaitTicks : p.noShadingMaxWaitTicks;
        if (settleTicks <= 0 && maxWaitTicks <= 0) {
            return false;
        }
        boolean complete = RenderBackendCompat.isTerrainRenderComplete(client);
        if (!complete && maxWaitTicks > 0) {
            setFlatLightingMaxWaitTicks(p, aoBaseline, maxWaitTicks - 1);
            return true;
        }
        if (!complete) {
            RenderDebug.log("flat-lighting-rebuild-timeout", "phase={} proceeding after max wait expired",
                    aoBaseline ? "ao-baseline" : "no-shading");
        }
        setFlatLightingMaxWaitTicks(p, aoBaseline, 0);
        if (settleTicks > 0) {
            setFlatLightingSettleTicks(p, aoBaseline, settleTicks - 1);
            return true;
        }
        return false;
    }

    private static void setFlatLightingSettleTicks(PendingCapture p, boolean aoBaseline, int ticks) {
        if (aoBaseline) {
            p.aoBaselineWaitTicks = Math.max(0, ticks);
        } else {
            p.noShadingWaitTicks = Math.max(0, ticks);
        }
    }

    private static void setFlatLightingMaxWaitTicks(PendingCapture p, boolean aoBaseline, int ticks) {
        if (aoBaseline) {
            p.aoBaselineMaxWaitTicks = Math.max(0, ticks);
        } else {
            p.noShadingMaxWaitTicks = Math.max(0, ticks);
        }
    }

    /**
     * Two roles. With Iris masks its depth becomes the required terrain mask, retried and then
     * aborting when missing, and the shaded blocks-only layer comes later. Without Iris the frame
     * itself, cut out by depth, is BLOCKS_ONLY.
     */
    private static void captureBlocksOnlyPhase(class_310 client, PendingCapture p) {
        RenderPassCapture.bypassShaders = shouldUseIrisSceneColorMasks(p);
        applyCaptureOverrides(client, p);
        CapturedDepth blocksDepth = consumeCapturedDepth();
        SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "blocks-only-phase");
        if (sharedImage == null) return;
        if (shouldUseIrisSceneColorMasks(p) && blocksDepth == null) {
            RenderPassCapture.suppressSky = false;
            RenderPassCapture.suppressClouds = false;
            RenderPassCapture.suppressAllEntities = false;
            RenderPassCapture.suppressParticles = false;
            RenderPassCapture.suppressFarTerrain = false;
            sharedImage.release();
            if (retryRequiredDepthMask(p, MaskDepthRetry.TERRAIN)) return;
            abortCapture(client, p, "Export failed: terrain depth mask unavailable");
            return;
        }

        if (shouldUseIrisSceneColorMasks(p) && blocksDepth != null) {
            p.terrainMaskDepthData = blocksDepth.data();
            p.terrainMaskDepthW = blocksDepth.width();
            p.terrainMaskDepthH = blocksDepth.height();
            p.terrainMaskPhaseCaptured = true;
        }

        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressClouds = false;
        RenderPassCapture.suppressAllEntities = false;
        RenderPassCapture.suppressParticles = false;
        RenderPassCapture.suppressFarTerrain = false;
        try {
            if (p.passes.contains(ExportPass.BLOCKS_ONLY)) {
                if (!shouldUseIrisSceneColorMasks(p)) {
                    if (shouldMaskBlocksOnlyBackground()) {
                        storeLazyTerrainAlphaMaskedPass(p, ExportPass.BLOCKS_ONLY, sharedImage, blocksDepth, true);
                    } else {
                        storeLazySnapshotPass(p, ExportPass.BLOCKS_ONLY, sharedImage);
                    }
                } else if (!needsMoreIrisSceneMaskCaptures(p)) {
                    scheduleShaderBlocksOnlyPass(p);
                    // The finally block still releases sharedImage on these early returns.
                    return;
                } else {
                    scheduleEntityOrIrisSceneMaskPhase(client, p);
                    return;
                }
            }
        } catch (Exception e) {
            ShotCameraHelper.showCameraMessage(client, "Export error during blocks-only phase");
        } finally {
            sharedImage.release();
        }

        if (shouldUseIrisSceneColorMasks(p)) {
            scheduleEntityOrIrisSceneMaskPhase(client, p);
            return;
        }
        if (needsEntityCapture(p)) {
            if (p.passes.contains(ExportPass.ENTITIES_ONLY) || !p.passes.contains(ExportPass.SKY_ONLY)) {
                scheduleEntityOrIrisSceneMaskPhase(client, p);
                return;
            }
            scheduleSkyOnlyPass(p);
            return;
        }
        advanceToSkyOnlyOrFinish(client, p);
    }

    /**
     * Shaded blocks-only frame from the visible output; it is cut out with the terrain mask when
     * the export is built.
     */
    private static void captureShaderBlocksOnlyPhase(class_310 client, PendingCapture p) {
        RenderPassCapture.bypassShaders = false;
        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressClouds = true;
        RenderPassCapture.suppressAllEntities = true;
        RenderPassCapture.suppressTerrain = false;
        RenderPassCapture.suppressFarTerrain = false;
        RenderPassCapture.suppressParticles = true;
        applyCaptureOverrides(client, p);
        SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "shader-blocks-only-phase");
        if (sharedImage == null) return;

        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressClouds = false;
        RenderPassCapture.suppressAllEntities = false;
        RenderPassCapture.suppressParticles = false;
        RenderPassCapture.suppressFarTerrain = false;
        try {
            if (p.passes.contains(ExportPass.BLOCKS_ONLY)) {
                storeLazyIrisBlocksOnlyBasePass(p, ExportPass.BLOCKS_ONLY, sharedImage);
            }
        } catch (Exception e) {
            ShotCameraHelper.showCameraMessage(client, "Export error during shader blocks-only phase");
        } finally {
            sharedImage.release();
        }
        p.shaderBlocksOnlyPhaseCaptured = true;
        scheduleEntityOrIrisSceneMaskPhase(client, p);
    }

    /**
     * Stores the sky frame as is, then continues with entities, a separate entity mask or the part
     * map.
     */
    private static void captureSkyOnlyPhase(class_310 client, PendingCapture p) {
        RenderPassCapture.bypassShaders = false;
        applyCaptureOverrides(client, p);
        SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "sky-only-phase");
        if (sharedImage == null) return;
        RenderPassCapture.suppressTerrain = false;
        RenderPassCapture.suppressFarTerrain = false;
        RenderPassCapture.suppressAllEntities = false;
        RenderPassCapture.suppressMannequins = false;
        RenderPassCapture.suppressParticles = false;
        try {
            storeLazySnapshotPass(p, ExportPass.SKY_ONLY, sharedImage);
        } catch (Exception e) {
            ShotCameraHelper.showCameraMessage(client, "Export error during sky-only phase");
        } finally {
            sharedImage.release();
        }
        p.skyPhaseCaptured = true;
        if (!p.entityPhaseCaptured && needsEntityCapture(p)) {
            scheduleEntityOrIrisSceneMaskPhase(client, p);
        } else if (shouldUseSeparateEntityMaskPhase(p) && !p.entityMaskPhaseCaptured) {
            scheduleEntityMaskPass(p);
        } else {
            advanceToPartMapOrFinish(client, p);
        }
    }

    /**
     * Stores the flat-lit frame as NO_SHADING, clears the flat-lighting flags and reloads terrain
     * to restore normal lighting.
     */
    private static void captureNoShadingPhase(class_310 client, PendingCapture p) {
        RenderPassCapture.bypassShaders = true;
        applyCaptureOverrides(client, p);
        SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "no-shading-phase");
        if (sharedImage == null) return;
        RenderPassCapture.suppressShading = false;
        RenderPassCapture.suppressBlockAmbientOcclusion = false;
        RenderPassCapture.suppressBlockMeshShading = false;
        RenderPassCapture.suppressAllEntities = false;
        RenderPassCapture.suppressMannequins = false;
        RenderPassCapture.renderOnlyMannequins = false;
        RenderPassCapture.suppressSky = false;
        rebuildTerrainForFlatLighting(client, "no-shading-restore");
        try {
            if (p.passes.contains(ExportPass.NO_SHADING)) {
                storeLazySnapshotPass(p, ExportPass.NO_SHADING, sharedImage);
            }
        } catch (Exception e) {
            ShotCameraHelper.showCameraMessage(client, "Export error during no-shading phase");
        } finally {
            sharedImage.release();
        }
        p.noShadingPhaseCaptured = true;
        advanceToNoShadingOrFinish(client, p);
    }

    // Dark pixels and pixels close to the detected background color become opaque black.
    private static class_1011 compositePartMap(class_1011 source) {
        // Example: with a leaked background of (40,90,200), a pixel of (50,95,205) is at squared
        // distance 100+25+25=150, within 18 squared (324), and becomes opaque black; other pixels
        // are kept opaque.
        int w = source.method_4307();
        int h = source.method_4323();
        class_1011 out = new class_1011(w, h, true);
        int leakedBackground = estimatePartMapBackgroundColor(source);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = source.method_61940(x, y);
                int r = (argb >>> 16) & 0xFF;
                int g = (argb >>> 8) & 0xFF;
                int b = argb & 0xFF;
                if (r + g + b < 24 || isCloseColor(argb, leakedBackground, 18)) {
                    out.method_4305(x, y, 0xFF000000);
                } else {
                    out.method_4305(x, y, argbToAbgr(argb | 0xFF000000));
                }
            }
        }
        return out;
    }

    // Returns the dominant border color if it covers enough of the border, otherwise 0.
    private static int estimatePartMapBackgroundColor(class_1011 source) {
        // Each border pixel is sampled once with corners not counted twice, near-black pixels
        // skipped, bucketed in 32768 buckets, and the true colours of the fullest bucket are
        // averaged. The bucket needs at least 8 samples and a quarter of all counted samples.
        // Example: a 100x100 image has 396 border pixels; a shared background colour there wins
        // with 396 at or above 99.
        int w = source.method_4307();
        int h = source.method_4323();
        int[] counts = new int[32768];
        long[] rSums = new long[counts.length];
        long[] gSums = new long[counts.length];
        long[] bSums = new long[counts.length];
        int samples = 0;
        for (int x = 0; x < w; x++) {
            samples += samplePartMapBackgroundColor(source.method_61940(x, 0), counts, rSums, gSums, bSums);
            if (h > 1) {
                samples += samplePartMapBackgroundColor(source.method_61940(x, h - 1), counts, rSums, gSums, bSums);
            }
        }
        for (int y = 1; y + 1 < h; y++) {
            samples += samplePartMapBackgroundColor(source.method_61940(0, y), counts, rSums, gSums, bSums);
            if (w > 1) {
                samples += samplePartMapBackgroundColor(source.method_61940(w - 1, y), counts, rSums, gSums, bSums);
            }
        }

        int bestKey = -1;
        int bestCount = 0;
        for (int key = 0; key < counts.length; key++) {
            if (counts[key] > bestCount) {
                bestCount = counts[key];
                bestKey = key;
            }
        }
        if (bestKey < 0 || bestCount < Math.max(8, samples / 4)) {
            return 0;
        }
        int r = (int) (rSums[bestKey] / bestCount);
        int g = (int) (gSums[bestKey] / bestCount);
        int b = (int) (bSums[bestKey] / bestCount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Returns 1 when the pixel was counted and 0 when it was too dark.
     */
    private static int samplePartMapBackgroundColor(int argb, int[] counts, long[] rSums, long[] gSums, long[] bSums) {
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        if (r + g + b < 24) {
            return 0;
        }
        // Bucket by 5 bits per channel.
        int key = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
        counts[key]++;
        rSums[key] += r;
        gSums[key] += g;
        bSums[key] += b;
        return 1;
    }

    /**
     * A target of 0 means no background was found and matches nothing; distance is compared
     * squared, so no square root is needed.
     */
    private static boolean isCloseColor(int argb, int targetArgb, int tolerance) {
        if (targetArgb == 0) {
            return false;
        }
        int dr = ((argb >>> 16) & 0xFF) - ((targetArgb >>> 16) & 0xFF);
        int dg = ((argb >>> 8) & 0xFF) - ((targetArgb >>> 8) & 0xFF);
        int db = (argb & 0xFF) - (targetArgb & 0xFF);
        return dr * dr + dg * dg + db * db <= tolerance * tolerance;
    }

    /**
     * Final exports downsample only a source of exactly output times scale; any other size is
     * copied and then resized to the output. Previews downsample by the scale with no final
     * resize.
     */
    private static class_1011 processPartMapImage(PendingCapture p, class_1011 sourceImage) {
        if (p == null || p.previewCapture) {
            return processPartMapImage(sourceImage, p == null ? 1 : p.supersampleScale);
        }

        int outputW = Math.max(1, p.outputW);
        int outputH = Math.max(1, p.outputH);
        int supersampleScale = Math.max(1, p.supersampleScale);
        int expectedSupersampledW = outputW * supersampleScale;
        int expectedSupersampledH = outputH * supersampleScale;
        boolean sourceIsSupersampledTarget =
                sourceImage.method_4307() == expectedSupersampledW
                && sourceImage.method_4323() == expectedSupersampledH;

        class_1011 processed = sourceIsSupersampledTarget
                ? processPartMapImage(sourceImage, supersampleScale)
                : copyNativeImage(sourceImage);
        if (processed.method_4307() == outputW && processed.method_4323() == outputH) {
            return processed;
        }

        try {
            class_1011 resized = resizeNativeImage(processed, outputW, outputH);
            processed.close();
            return resized;
        } catch (RuntimeException e) {
            processed.close();
            throw e;
        }
    }

    // Downsamples by picking the most frequent non-black color per block, so part colors are never blended.
    private static class_1011 processPartMapImage(class_1011 sourceImage, int supersampleScale) {
        if (supersampleScale <= 1) {
            return copyNativeImage(sourceImage);
        }
        int srcW = sourceImage.method_4307();
        int srcH = sourceImage.method_4323();
        int outW = Math.max(1, srcW / supersampleScale);
        int outH = Math.max(1, srcH / supersampleScale);
        class_1011 out = new class_1011(outW, outH, false);
        try {
            int blockSize = supersampleScale * supersampleScale;
            int[] colors = new int[blockSize];
            int[] counts = new int[blockSize];
            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    int colorCount = 0;
                    for (int dy = 0; dy < supersampleScale; dy++) {
                        for (int dx = 0; dx < supersampleScale; dx++) {
                            int sx = Math.min(srcW - 1, x * supersampleScale + dx);
                            int sy = Math.min(srcH - 1, y * supersampleScale + dy);
                            int argb = sourceImage.method_61940(sx, sy) | 0xFF000000;
                            if ((argb & 0x00FFFFFF) == 0) continue;
                            int slot = -1;
                            for (int i = 0; i < colorCount; i++) {
                                if (colors[i] == argb) {
                                    slot = i;
                                    break;
                                }
                            }
                            if (slot < 0) {
                                slot = colorCount++;
                                colors[slot] = argb;
                                counts[slot] = 0;
                            }
                            counts[slot]++;
                        }
                    }
                    int bestSlot = -1;
                    for (int i = 0; i < colorCount; i++) {
                        if (bestSlot < 0 || counts[i] > counts[bestSlot]) {
                            bestSlot = i;
                        }
                    }
                    int argb = bestSlot < 0 ? 0xFF000000 : colors[bestSlot];
                    out.method_4305(x, y, argbToAbgr(argb));
                }
            }
            return out;
        } catch (RuntimeException e) {
            out.close();
            throw e;
        }
    }

    /**
     * Replaces any earlier export stored for the pass. Requested layers, and all layers of a
     * preview, are marked READY; helper layers of a final export get no status.
     */
    private static void storeLazyPass(PendingCapture p, ExportPass pass, LazyExport export) {
        p.lazyPasses.put(pass, export);
        p.savedCount = p.lazyPasses.size();
        if (p.requestedPasses.contains(pass) || p.previewCapture) {
            markLayerReady(pass);
        }
    }

    /**
     * Retains the source frame; the raw image is read when get() runs and released by the cleanup.
     */
    private static void storeLazySnapshotPass(PendingCapture p, ExportPass pass, SharedNativeImage sourceImage) {
        sourceImage.retain();
        class_1011 rawImage = sourceImage.image();
        storeLazyPass(p, pass, new LazyExport(
                () -> processPassImage(p, rawImage),
                sourceImage::release));
    }

    /**
     * The transform's output is a new image, closed after processing; the shared source is
     * released by the cleanup.
     */
    private static void storeLazyDerivedSnapshotPass(
            PendingCapture p,
            ExportPass pass,
            SharedNativeImage sourceImage,
            Function<class_1011, class_1011> transform) {
        sourceImage.retain();
        class_1011 rawImage = sourceImage.image();
        storeLazyPass(p, pass, new LazyExport(() -> {
            class_1011 transformed = transform.apply(rawImage);
            try {
                return processPassImage(p, transformed);
            } finally {
                transformed.close();
            }
        }, sourceImage::release));
    }

    /**
     * Terrain layers use the same depth or chroma cutout as any alpha-masked layer.
     */
    private static void storeLazyTerrainAlphaMaskedPass(
            PendingCapture p,
            ExportPass pass,
            SharedNativeImage sourceImage,
            CapturedDepth depth,
            boolean forceMagentaFallback) {
        storeLazyAlphaMaskedPass(p, pass, sourceImage, depth, forceMagentaFallback);
    }

    /**
     * Cuts out by depth when it is available, otherwise by chroma key.
     */
    private static void storeLazyAlphaMaskedPass(
            PendingCapture p,
            ExportPass pass,
            SharedNativeImage sourceImage,
            CapturedDepth depth,
            boolean forceMagentaFallback) {
        if (depth != null) {
            float[] depthCopy = depth.data();
            int depthW = depth.width();
            int depthH = depth.height();
            storeLazyDerivedSnapshotPass(p, pass, sourceImage,
                    raw -> applyDepthAlphaMask(raw, depthCopy, depthW, depthH, forceMagentaFallback));
            return;
        }

        storeLazyDerivedSnapshotPass(p, pass, sourceImage,
                raw -> chromakeyToAlpha(raw, forceMagentaFallback));
    }

    /**
     * Only with both entity depth and a valid scene depth are entity pixels hidden where scene
     * geometry is nearer; otherwise it falls back to the plain depth or chroma cutout.
     */
    private static void storeLazyVisibleEntityAlphaMaskedPass(
            PendingCapture p,
            ExportPass pass,
            SharedNativeImage sourceImage,
            CapturedDepth entityDepth,
            boolean forceMagentaFallback) {
        if (entityDepth != null && isValidDepthBuffer(p.depthData, p.depthW, p.depthH)) {
            float[] entityDepthCopy = entityDepth.data();
            int entityDepthW = entityDepth.width();
            int entityDepthH = entityDepth.height();
            float[] sceneDepth = p.depthData;
            int sceneDepthW = p.depthW;
            int sceneDepthH = p.depthH;
            storeLazyDerivedSnapshotPass(p, pass, sourceImage,
                    raw -> applyCombinedVisibleDepthAlphaMask(
                            raw,
                            entityDepthCopy,
                            entityDepthW,
                            entityDepthH,
                            true,
                            null,
                            0,
                            0,
                            false,
                            null,
                            0,
                            0,
                            false,
                            sceneDepth,
                            sceneDepthW,
                            sceneDepthH));
            return;
        }

        storeLazyAlphaMaskedPass(p, pass, sourceImage, entityDepth, forceMagentaFallback);
    }


	/**
	 * Without entity depth or valid scene depth it falls back to storeLazyMaskPass. Otherwise the
	 * mask is sized to the entity depth buffer and uses the occlusion test against the scene
	 * depth.
	 */
	private static void storeLazyVisibleEntityMaskPass(
			PendingCapture p,
			ExportPass pass,
			SharedNativeImage sourceImage,
			CapturedDepth entityDepth,
			boolean forceMagentaFallback
	) {
		if (entityDepth == null || !isValidDepthBuffer(p.depthData, p.depthW, p.depthH)) {
			storeLazyMaskPass(p, pass, sourceImage, entityDepth, forceMagentaFallback);
			return;
		}
		final float[] entityDepthCopy = entityDepth.data();
		final int entityDepthW = entityDepth.width();
		final int entityDepthH = entityDepth.height();
		final float[] sceneDepth = p.depthData;
		final int sceneDepthW = p.depthW;
		final int sceneDepthH = p.depthH;
		storeLazyPass(p, pass, new LazyExport(() -> {
			class_1011 mask = combinedVisibleDepthToMask(
					Math.max(1, entityDepthW),
					Math.max(1, entityDepthH),
					entityDepthCopy, entityDepthW, entityDepthH, true,
					null, 0, 0, false,
					null, 0, 0, false,
					sceneDepth, sceneDepthW, sceneDepthH
			);
			try {
				return processPassImage(p, mask);
			} finally {
				mask.close();
			}
		}, () -> {}));
	}


	/**
	 * NO_SKY under Iris keeps shaded pixels wherever terrain, mannequins or other entities have
	 * geometry, with no scene-depth occlusion test.
	 */
	private static void storeLazyIrisSceneDepthMaskedPass(PendingCapture p, ExportPass pass) {
		SharedNativeImage sceneImage = requireShaderSceneImage(p);
		storeLazyDerivedSnapshotPass(p, pass, sceneImage, raw -> applyCombinedVisibleDepthAlphaMask(
				raw,
				p.terrainMaskDepthData, p.terrainMaskDepthW, p.terrainMaskDepthH, true,
				p.mannequinMaskDepthData, p.mannequinMaskDepthW, p.mannequinMaskDepthH, true,
				p.otherEntityMaskDepthData, p.otherEntityMaskDepthW, p.otherEntityMaskDepthH, true,
				null, 0, 0
		));
	}


	/**
	 * Keeps shaded pixels where the terrain depth is at the far plane, which leaves the sky.
	 */
	private static void storeLazyIrisSceneSkyMaskedPass(PendingCapture p, ExportPass pass) {
		SharedNativeImage sceneImage = requireShaderSceneImage(p);
		storeLazyDerivedSnapshotPass(p, pass, sceneImage, raw -> applyInverseCombinedVisibleDepthAlphaMask(
				raw,
				p.terrainMaskDepthData, p.terrainMaskDepthW, p.terrainMaskDepthH, true,
				null, 0, 0, false,
				null, 0, 0, false
		));
	}


	/**
	 * Keeps shaded entity pixels that pass the scene-depth occlusion test, following the
	 * entities-only inclusion preferences read when the export is built.
	 */
	private static void storeLazyIrisSceneEntityMaskedPass(PendingCapture p, ExportPass pass) {
		SharedNativeImage sceneImage = requireShaderSceneImage(p);
		float[] sceneDepth = p.depthData;
		int sceneDepthW = p.depthW;
		int sceneDepthH = p.depthH;
		storeLazyDerivedSnapshotPass(p, pass, sceneImage, raw -> applyCombinedVisibleDepthAlphaMask(
				raw,
				p.mannequinMaskDepthData, p.mannequinMaskDepthW, p.mannequinMaskDepthH, prefEntitiesOnlyIncludeMannequins,
				p.otherEntityMaskDepthData, p.otherEntityMaskDepthW, p.otherEntityMaskDepthH, prefEntitiesOnlyIncludeOtherEntities,
				null, 0, 0, false,
				sceneDepth, sceneDepthW, sceneDepthH
		));
	}


	/**
	 * Keeps shaded pixels where terrain depth has geometry and is not hidden behind nearer scene
	 * geometry.
	 */
	private static void storeLazyIrisSceneBlocksMaskedPass(PendingCapture p, ExportPass pass) {
		SharedNativeImage sceneImage = requireShaderSceneImage(p);
		float[] sceneDepth = p.depthData;
		int sceneDepthW = p.depthW;
		int sceneDepthH = p.depthH;
		storeLazyDerivedSnapshotPass(p, pass, sceneImage, raw -> applyCombinedVisibleDepthAlphaMask(
				raw,
				p.terrainMaskDepthData, p.terrainMaskDepthW, p.terrainMaskDepthH, true,
				null, 0, 0, false,
				null, 0, 0, false,
				sceneDepth, sceneDepthW, sceneDepthH
		));
	}


	/**
	 * Cuts the shaded blocks-only frame, rather than the shaded scene image, with the terrain mask
	 * alone.
	 */
	private static void storeLazyIrisBlocksOnlyBasePass(PendingCapture p, ExportPass pass, SharedNativeImage sourceImage) {
		sourceImage.retain();
		class_1011 rawImage = sourceImage.image();
		storeLazyPass(p, pass, new LazyExport(() -> {
			class_1011 masked = applyCombinedVisibleDepthAlphaMask(
					rawImage,
					p.terrainMaskDepthData, p.terrainMaskDepthW, p.terrainMaskDepthH, true,
					null, 0, 0, false,
					null, 0, 0, false,
					null, 0, 0
			);
			try {
				return processPassImage(p, masked);
			} finally {
				masked.close();
			}
		}, sourceImage::release));
	}


	/**
	 * Black-and-white entity mask the size of the shaded frame, following the entity-mask
	 * inclusion preferences read when the export is built.
	 */
	private static void storeLazyIrisSceneEntityMaskPass(PendingCapture p, ExportPass pass) {
		SharedNativeImage sceneImage = requireShaderSceneImage(p);
		float[] sceneDepth = p.depthData;
		int sceneDepthW = p.depthW;
		int sceneDepthH = p.depthH;
		storeLazyDerivedSnapshotPass(p, pass, sceneImage, raw -> combinedVisibleDepthToMask(
				raw.method_4307(), raw.method_4323(),
				p.mannequinMaskDepthData, p.mannequinMaskDepthW, p.mannequinMaskDepthH, prefEntityMaskIncludeMannequins,
				p.otherEntityMaskDepthData, p.otherEntityMaskDepthW, p.otherEntityMaskDepthH, prefEntityMaskIncludeOtherEntities,
				null, 0, 0, false,
				sceneDepth, sceneDepthW, sceneDepthH
		));
	}

	/**
	 * Throws when the shaded frame was not retained; callers catch it and show an error message.
	 */
	private static SharedNativeImage requireShaderSceneImage(PendingCapture p) {
		if (p.shaderSceneImage == null || p.shaderSceneImage.image() == null) {
			throw new IllegalStateException("Shader scene image unavailable");
		}
		return p.shaderSceneImage;
	}


	/**
	 * With depth the mask comes from depth alone and the source frame is not retained; without it
	 * the frame is chroma-keyed.
	 */
	private static void storeLazyMaskPass(PendingCapture p, ExportPass pass, SharedNativeImage sourceImage, CapturedDepth depth, boolean forceMagentaFallback) {
		if (depth != null) {
			final float[] depthCopy = depth.data();
			final int depthW = depth.width();
			final int depthH = depth.height();
			storeLazyPass(p, pass, new LazyExport(() -> {
				class_1011 mask = depthToMask(depthCopy, depthW, depthH);
				try {
					return processPassImage(p, mask);
				} finally {
					mask.close();
				}
			}, () -> {}));
			return;
		}

		storeLazyDerivedSnapshotPass(p, pass, sourceImage, raw -> chromakeyToMask(raw, forceMagentaFallback));
	}


	/**
	 * Direct, non-lazy form of the mask choice in storeLazyMaskPass.
	 */
	private static class_1011 createEntityMaskImage(class_1011 sourceImage, CapturedDepth depth, boolean forceMagentaFallback) {
		if (depth != null) {
			return depthToMask(depth.data(), depth.width(), depth.height());
		}

		return chromakeyToMask(sourceImage, forceMagentaFallback);
	}


	/**
	 * Marks missing requested layers failed, picks what to return (all layers for a preview,
	 * requested ones otherwise), closes the rest, tears down the capture, then hands the layers to
	 * the callback on the client thread. cleanupCapture runs first, so the callback sees no
	 * pending capture.
	 */
	private static void finishCapture(class_310 client, PendingCapture p) {
		RenderDebug.exportFramebuffer(
				"finish-capture",
				"passes={} lazyPasses={} phase={} clientFb={} gl={}",
				p.passes,
				p.lazyPasses.keySet(),
				p.phase,
				RenderDebug.framebuffer(client == null ? null : client.method_1522()),
				RenderDebug.glState()
		);
		for (ExportPass pass : p.requestedPasses) {
			if (!p.lazyPasses.containsKey(pass)) {
				markLayerFailed(pass, "Capture did not produce this layer");
			}
		}
		final Map<ExportPass, LazyExport> lazyPasses = p.previewCapture
				? new EnumMap<>(p.lazyPasses)
				: filterLazyPasses(p.lazyPasses, p.requestedPasses);
		closeUnreturnedLazyPasses(p.lazyPasses, lazyPasses);
		Consumer<Map<ExportPass, LazyExport>> onComplete = p.onComplete;

		cleanupCapture(client, p);

		if (onComplete != null) {
			client.execute(() -> onComplete.accept(lazyPasses));
			return;
		}

		// Without a callback only a count message is shown.
		final int count = lazyPasses.size();
		final String exportFolderName = getExportDirectoryName(p.outputDir == null ? getExportDirectory() : p.outputDir);
		client.execute(() -> {
			if (count > 0) {
				ShotCameraHelper.showCameraMessage(client,
						"Exported " + count + " render pass" + (count == 1 ? "" : "es") + " to \"" + exportFolderName + "\""
				);
			}
		});
	}

	/**
	 * Keeps the requested passes that have an export, in enum order.
	 */
	private static Map<ExportPass, LazyExport> filterLazyPasses(Map<ExportPass, LazyExport> source, EnumSet<ExportPass> passes) {
		EnumMap<ExportPass, LazyExport> filtered = new EnumMap<>(ExportPass.class);
		if (source == null || passes == null) {
			return filtered;
		}
		for (ExportPass pass : passes) {
			LazyExport lazyExport = source.get(pass);
			if (lazyExport != null) {
				filtered.put(pass, lazyExport);
			}
		}
		return filtered;
	}

	/**
	 * Compares by identity, so an export returned under its own key is kept open.
	 */
	private static void closeUnreturnedLazyPasses(Map<ExportPass, LazyExport> source, Map<ExportPass, LazyExport> returned) {
		if (source == null || source.isEmpty()) {
			return;
		}
		for (Map.Entry<ExportPass, LazyExport> entry : source.entrySet()) {
			LazyExport lazyExport = entry.getValue();
			if (lazyExport != null && (returned == null || returned.get(entry.getKey()) != lazyExport)) {
				lazyExport.close();
			}
		}
	}


	/**
	 * Closes each stored export, since none are handed out, marks requested layers without an
	 * export as failed, cleans up, and shows the message, if any, on the client thread.
	 */
	private static void abortCapture(class_310 client, PendingCapture p, String message) {
		RenderDebug.exportFramebufferWarn(
				"abort-capture",
				"message={} phase={} clientFb={} gl={}",
				message,
				p.phase,
				RenderDebug.framebuffer(client == null ? null : client.method_1522()),
				RenderDebug.glState()
		);
		for (LazyExport lazyPass : p.lazyPasses.values()) {
			if (lazyPass != null) {
				lazyPass.close();
			}
		}
		for (ExportPass pass : p.requestedPasses) {
			if (!p.lazyPasses.containsKey(pass)) {
				markLayerFailed(pass, message == null ? "Capture was cancelled" : message);
			}
		}
		cleanupCapture(client, p);
		if (client != null && message != null && !message.isBlank()) {
			client.execute(() -> ShotCameraHelper.showCameraMessage(client, message));
		}
	}


	/**
	 * Restores state in a fixed order: backend transient state, fog, outer-frame size, window
	 * size, sun and clouds, entity poses, HUD and shadows, selection, lighting and Iris. Then it
	 * clears the flags and frees captured buffers; pendingCapture is nulled only near the end.
	 */
	private static void cleanupCapture(class_310 client, PendingCapture p) {
		RenderDebug.exportFramebuffer(
				"cleanup-enter",
				"phase={} clientFb={} flags={} gl={}",
				p.phase,
				RenderDebug.framebuffer(client == null ? null : client.method_1522()),
				RenderDebug.context(CaptureRenderContext.fromCurrentFlags("cleanup-enter-flags")),
				RenderDebug.glState()
		);
		isBackgroundCapturing = false;
		RenderBackendCompat.clearTransientCaptureState();

		if (savedFogBeforePartMap != null) {
			RenderSystem.setShaderFog(savedFogBeforePartMap);
			savedFogBeforePartMap = null;
		}

		if (client != null && client.field_1773 != null) {
			restoreOuterFrameExportTargetSize(client.field_1773, p);
		}

		if (client != null && p.origFramebufferW > 0) {
			client.method_1522().method_1234(p.origFramebufferW, p.origFramebufferH);
		}

		restoreExportEnvironment(p);

		if (client != null) {
			restoreFrozenEntities(client, p.frozenEntitySnapshots);
			restoreCaptureOverrides(client, p);
			ClientPoseState.restoreSelectionSnapshot(p.selectionSnapshot);
			// Lighting is restored when flat-lighting flags are still set or when a flat-lit pass
			// was part of the capture.
			boolean needsLightingRestore =
					RenderPassCapture.suppressShading ||
					RenderPassCapture.suppressBlockAmbientOcclusion ||
					RenderPassCapture.suppressBlockMeshShading ||
					RenderPassCapture.forceFullBrightLightmap ||
					p.passes.contains(ExportPass.NO_SHADING) ||
					p.passes.contains(ExportPass.AO_MAP);
			if (needsLightingRestore) {
				restoreWorldLightingState(client, true);
			}
			restoreIrisStateAfterDepthCapture(client, p);
			// Terrain is reloaded when shaders are live after the Iris state was restored.
			if (isIrisShadersActive()) {
				RenderBackendCompat.reloadTerrain(client);
			}
		}

		resetRenderPassFlags();
		RenderPassCapture.debugDepthThisCapture = false;
		RenderPassCapture.freezeGlintAnimation = false;
		RenderPassCapture.frozenGlintTimeMs = 0L;
		p.frozenEntitySnapshots.clear();
		restoreReviewFreeze();

		clearCapturedDepth();
		clearCapturedColor();
		releaseShaderSceneImage(p);

		pendingCapture = null;
		SceneCaptureRenderer.deleteFramebuffer("mannequin_export_capture");
		RenderDebug.exportFramebuffer(
				"cleanup-exit",
				"clientFb={} flags={} gl={}",
				RenderDebug.framebuffer(client == null ? null : client.method_1522()),
				RenderDebug.context(CaptureRenderContext.fromCurrentFlags("cleanup-exit-flags")),
				RenderDebug.glState()
		);
	}

	/**
	 * Arms depth capture for the next rendered frame and records the current capture state for debugging.
	 */
	private static void armDepthCapture(boolean lenient, boolean bypassShaders) {
		RenderPassCapture.captureDepthThisFrame = true;
		RenderPassCapture.lenientDepthCapture = lenient;
		RenderPassCapture.bypassShadersForDepthCapture = bypassShaders;
		PendingCapture currentCapture = pendingCapture;
		String context = currentCapture == null
				? "pendingCapture=null"
				: "phase=" + currentCapture.phase
				+ ", passes=" + currentCapture.passes
				+ ", screenshotPending=" + currentCapture.screenshotPending
				+ ", backgroundCapturing=" + isBackgroundCapturing;
		RenderPassCapture.noteDepthArm(context, lenient, bypassShaders);
	}

	/**
	 * Logs a disarm only when a capture was actually armed.
	 */
	private static void clearArmedDepthCapture() {
		if (RenderPassCapture.captureDepthThisFrame) {
			RenderPassCapture.noteDepthDisarm("cleared before in-frame capture fired");
		}
		RenderPassCapture.captureDepthThisFrame = false;
		RenderPassCapture.lenientDepthCapture = false;
		RenderPassCapture.bypassShadersForDepthCapture = false;
	}

	/**
	 * Consumes the captured depth buffer (if any).
	 * Returns null if nothing was captured or its size doesn't match the current phase.
	 */
	private static CapturedDepth consumeCapturedDepth() {
		// The slot is emptied before the size check, so a mismatched buffer is dropped rather than
		// kept for a later phase. A far plane that is not finite or is at most 0.051 is replaced
		// by the live value.
		float[] data = RenderPassCapture.capturedDepth;
		if (data == null) {
			RenderPassCapture.noteDepthConsume("consumeCapturedDepth", null, 0, 0);
			return null;
		}
		int w = RenderPassCapture.capturedDepthW;
		int h = RenderPassCapture.capturedDepthH;
		float farPlane = RenderPassCapture.capturedDepthFarPlane;

		PendingCapture p = pendingCapture;
		int expectedWidth = expectedDepthPixelWidthForCurrentPhase(p);
		int expectedHeight = expectedDepthPixelHeightForCurrentPhase(p);

		RenderPassCapture.noteDepthConsume("consumeCapturedDepth", data, w, h);
		RenderPassCapture.capturedDepth = null;
		RenderPassCapture.capturedDepthW = 0;
		RenderPassCapture.capturedDepthH = 0;
		RenderPassCapture.capturedDepthFarPlane = Float.NaN;

		if (expectedWidth > 0
				&& expectedHeight > 0
				&& (w != expectedWidth || h != expectedHeight)) {
			RenderPassCapture.debugDepth(
					"consumeCapturedDepth",
					"discarding depth " + w + "x" + h + ", expected " + expectedWidth + "x" + expectedHeight
			);
			return null;
		}

		if (!Float.isFinite(farPlane) || farPlane <= 0.051F) {
			farPlane = resolveCaptureFarPlane(class_310.method_1551());
		}

		return new CapturedDepth(data, w, h, farPlane);
	}

	private static int expectedDepthPixelWidthForCurrentPhase(PendingCapture p) {
		if (p == null) {
			return 0;
		}
		return capturePixelWidthForCurrentPhase(p);
	}

	private static int expectedDepthPixelHeightForCurrentPhase(PendingCapture p) {
		if (p == null) {
			return 0;
		}
		return capturePixelHeightForCurrentPhase(p);
	}

	/**
	 * Moves the image out of the shared slot into a SharedNativeImage whose single reference the
	 * caller owns.
	 */
	private static SharedNativeImage consumeCapturedColor() {
		class_1011 image = RenderPassCapture.capturedColor;
		if (image == null) {
			return null;
		}
		RenderPassCapture.capturedColor = null;
		return new SharedNativeImage(image);
	}

	private static void clearCapturedDepth() {
		RenderPassCapture.capturedDepth = null;
		RenderPassCapture.capturedDepthW = 0;
		RenderPassCapture.capturedDepthH = 0;
		RenderPassCapture.capturedDepthFarPlane = Float.NaN;
	}

	/**
	 * Empties the slot before closing, so nothing can read a closed image from it.
	 */
	private static void clearCapturedColor() {
		class_1011 image = RenderPassCapture.capturedColor;
		RenderPassCapture.capturedColor = null;
		if (image != null) {
			image.close();
		}
	}

	/**
	 * Keeps one extra reference. Passing the same holder again does nothing; a different one
	 * replaces and releases the old.
	 */
	private static void retainShaderSceneImage(PendingCapture p, SharedNativeImage sceneImage) {
		if (p == null || sceneImage == null || sceneImage.image() == null) {
			return;
		}
		if (p.shaderSceneImage == sceneImage) {
			return;
		}
		releaseShaderSceneImage(p);
		sceneImage.retain();
		p.shaderSceneImage = sceneImage;
	}

	private static void releaseShaderSceneImage(PendingCapture p) {
		if (p == null || p.shaderSceneImage == null) {
			return;
		}
		p.shaderSceneImage.release();
		p.shaderSceneImage = null;
	}

	private static class_1011 chromakeyToAlpha(class_1011 source) {
		return chromakeyToAlpha(source, false);
	}

	/**
	 * The key comes from resolveAlphaMaskBackgroundKey and distance is the sum of channel
	 * differences. Example with the magenta key (255,0,255, tolerance 60): (230,20,240) scores
	 * 25+20+15=60 and turns transparent; (220,20,240) scores 70 and is kept, made opaque.
	 */
	private static class_1011 chromakeyToAlpha(class_1011 source, boolean knownMagentaBg) {
		int w = source.method_4307(), h = source.method_4323();
		class_1011 out = new class_1011(w, h, true);
		int[] key = resolveAlphaMaskBackgroundKey(source, knownMagentaBg);
		int keyR = key[0];
		int keyG = key[1];
		int keyB = key[2];
		int tolerance = key[3];

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = source.method_61940(x, y);
				int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
				int dist = java.lang.Math.abs(r - keyR) + java.lang.Math.abs(g - keyG) + java.lang.Math.abs(b - keyB);
				int abgr = argbToAbgr(p);
				out.method_4305(x, y, dist <= tolerance ? 0 : (abgr | 0xFF000000));
			}
		}
		return out;
	}

	private static class_1011 applyDepthAlphaMask(class_1011 source, float[] depth, int dW, int dH) {
		return applyDepthAlphaMask(source, depth, dW, dH, false);
	}

    // ── Depth alpha mask ──────────────────────────────────────────────

    /**
     * Builds a depth-based transparency mask for a render over a chromakey background.
     * <p>
     * Pixels with depth at or below 0.999999 are kept fully opaque. Pixels at the far plane
     * become transparent, unless they are translucent (0 &lt; alpha &lt; 250) and do not match
     * the background key colour, in which case they are kept opaque as well.
     * The background key colour is resolved from {@code knownMagentaBg} (magenta, if the
     * corners agree) or otherwise via {@link #detectBackgroundKey}.
     * If the depth buffer is missing or its size differs from the source, falls back to
     * chromakey alpha.
     * </p>
     * @param source         the rendered scene image
     * @param depth          float depth buffer, row 0 = bottom
     * @param dW             depth buffer width (must equal source width)
     * @param dH             depth buffer height (must equal source height)
     * @param knownMagentaBg true when the render background was magenta
     */
    private static class_1011 applyDepthAlphaMask(class_1011 source,
            float[] depth, int dW, int dH, boolean knownMagentaBg) {
        int w = source.method_4307(), h = source.method_4323();
        if (depth == null || dW <= 0 || dH <= 0 || dW != w || dH != h)
            return chromakeyToAlpha(source, knownMagentaBg);

        int[] key = resolveAlphaMaskBackgroundKey(source, knownMagentaBg);
        int keyR = key[0], keyG = key[1], keyB = key[2], tolerance = key[3];

        class_1011 out = new class_1011(w, h, true);
        for (int y = 0; y < h; y++) {
            int gy = h - 1 - y; // flip depth row
            for (int x = 0; x < w; x++) {
                // Indexing uses w as the row stride, which equals dW after the size check above.
                float d = depth[gy * w + x];
                int argb = source.method_61940(x, y);
                int abgr = argbToAbgr(argb);
                boolean foreground = d <= 0.999999f
                        || isFarDepthTranslucentScenePixel(argb, keyR, keyG, keyB, tolerance);
                out.method_4305(x, y, foreground ? (abgr | 0xFF000000) : 0);
            }
        }
        return out;
    }

    /** True when the pixel's RGB is within {@code tolerance} (sum of channel differences) of the key colour. */
    private static boolean isBackgroundColor(int argb, int keyR, int keyG, int keyB, int tolerance) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        int dist = Math.abs(r - keyR) + Math.abs(g - keyG) + Math.abs(b - keyB);
        return dist <= tolerance;
    }

    private static int[] resolveAlphaMaskBackgroundKey(class_1011 source, boolean knownMagentaBg) {
        // Without the magenta hint, or for an empty image, the key is detected from the corners.
        if (!knownMagentaBg || source == null || source.method_4307() <= 0 || source.method_4323() <= 0)
            return detectBackgroundKey(source);

        int w = source.method_4307(), h = source.method_4323();
        // Trust the magenta key only if at least two corners actually show magenta
        int magentaCorners = 0;
        if (isBackgroundColor(source.method_61940(0, 0), MAGENTA_KEY[0], MAGENTA_KEY[1], MAGENTA_KEY[2], MAGENTA_KEY[3])) magentaCorners++;
        if (isBackgroundColor(source.method_61940(w - 1, 0), MAGENTA_KEY[0], MAGENTA_KEY[1], MAGENTA_KEY[2], MAGENTA_KEY[3])) magentaCorners++;
        if (isBackgroundColor(source.method_61940(0, h - 1), MAGENTA_KEY[0], MAGENTA_KEY[1], MAGENTA_KEY[2], MAGENTA_KEY[3])) magentaCorners++;
        if (isBackgroundColor(source.method_61940(w - 1, h - 1), MAGENTA_KEY[0], MAGENTA_KEY[1], MAGENTA_KEY[2], MAGENTA_KEY[3])) magentaCorners++;

        return magentaCorners >= 2 ? MAGENTA_KEY : detectBackgroundKey(source);
    }

    /**
     * Example: a far-plane pixel with alpha 128 and colour (60,120,200) against the magenta key is
     * kept; alpha 0 or 255 is not.
     */
    private static boolean isFarDepthTranslucentScenePixel(int argb, int keyR, int keyG, int keyB, int tolerance) {
        int alpha = (argb >>> 24) & 0xFF;
        return alpha > 0 && alpha < 250 && !isBackgroundColor(argb, keyR, keyG, keyB, tolerance);
    }

    /**
     * Keeps only far-plane pixels, the opposite of applyDepthAlphaMask. With unusable depth it
     * returns a new image of the same size without copying any pixels.
     */
    private static class_1011 applyInverseDepthAlphaMask(class_1011 source,
            float[] depth, int dW, int dH) {
        int w = source.method_4307(), h = source.method_4323();
        if (depth == null || dW <= 0 || dH <= 0 || dW != w || dH != h)
            return new class_1011(w, h, true);

        class_1011 out = new class_1011(w, h, true);
        for (int y = 0; y < h; y++) {
            int gy = h - 1 - y;
            for (int x = 0; x < w; x++) {
                float d = depth[gy * w + x];
                int argb = source.method_61940(x, y);
                int abgr = argbToAbgr(argb);
                out.method_4305(x, y, d > 0.999999f ? (abgr | 0xFF000000) : 0);
            }
        }
        return out;
    }

    /**
     * A pixel is kept where the nearest included mask has geometry and, when scene depth is given,
     * the mask is at most 0.0005 behind the scene. Example: mask 0.9950 against scene 0.9940
     * exceeds 0.9945 and is hidden; mask 0.9943 is kept. Masks are sampled nearest-neighbour, so
     * their size need not match the image.
     */
    private static class_1011 applyCombinedVisibleDepthAlphaMask(class_1011 source,
            float[] firstMaskDepth, int firstMaskDepthW, int firstMaskDepthH, boolean includeFirstMask,
            float[] secondMaskDepth, int secondMaskDepthW, int secondMaskDepthH, boolean includeSecondMask,
            float[] thirdMaskDepth, int thirdMaskDepthW, int thirdMaskDepthH, boolean includeThirdMask,
            float[] sceneDepth, int sceneDepthW, int sceneDepthH) {
        int w = source.method_4307(), h = source.method_4323();
        boolean firstValid = includeFirstMask && isValidDepthBuffer(firstMaskDepth, firstMaskDepthW, firstMaskDepthH);
        boolean secondValid = includeSecondMask && isValidDepthBuffer(secondMaskDepth, secondMaskDepthW, secondMaskDepthH);
        boolean thirdValid = includeThirdMask && isValidDepthBuffer(thirdMaskDepth, thirdMaskDepthW, thirdMaskDepthH);
        if (!firstValid && !secondValid && !thirdValid)
            return new class_1011(w, h, true);

        boolean hasSceneDepth = isValidDepthBuffer(sceneDepth, sceneDepthW, sceneDepthH);
        class_1011 out = new class_1011(w, h, true);
        for (int y = 0; y < h; y++) {
            int gy = h - 1 - y;
            for (int x = 0; x < w; x++) {
                float mask = nearestVisibleMaskDepth(
                        firstValid ? firstMaskDepth : null, firstMaskDepthW, firstMaskDepthH,
                        secondValid ? secondMaskDepth : null, secondMaskDepthW, secondMaskDepthH,
                        thirdValid ? thirdMaskDepth : null, thirdMaskDepthW, thirdMaskDepthH,
                        x, gy, w, h);

                if (mask > 0.999999f) {
                    out.method_4305(x, y, 0);
                    continue;
                }

                if (hasSceneDepth) {
                    float scene = sampleDepth(sceneDepth, sceneDepthW, sceneDepthH, x, gy, w, h);
                    if (scene <= 0.999999f && mask > scene + 0.0005f) {
                        out.method_4305(x, y, 0);
                        continue;
                    }
                }

                int argb = source.method_61940(x, y);
                out.method_4305(x, y, argbToAbgr(argb) | 0xFF000000);
            }
        }
        return out;
    }

    /**
     * Keeps pixels where none of the included masks has geometry; with no valid mask the nearest
     * depth stays 1.0 and every pixel is kept.
     */
    private static class_1011 applyInverseCombinedVisibleDepthAlphaMask(class_1011 source,
            float[] firstMaskDepth, int firstMaskDepthW, int firstMaskDepthH, boolean includeFirstMask,
            float[] secondMaskDepth, int secondMaskDepthW, int secondMaskDepthH, boolean includeSecondMask,
            float[] thirdMaskDepth, int thirdMaskDepthW, int thirdMaskDepthH, boolean includeThirdMask) {
        int w = source.method_4307(), h = source.method_4323();
        boolean firstValid = includeFirstMask && isValidDepthBuffer(firstMaskDepth, firstMaskDepthW, firstMaskDepthH);
        boolean secondValid = includeSecondMask && isValidDepthBuffer(secondMaskDepth, secondMaskDepthW, secondMaskDepthH);
        boolean thirdValid = includeThirdMask && isValidDepthBuffer(thirdMaskDepth, thirdMaskDepthW, thirdMaskDepthH);
        class_1011 out = new class_1011(w, h, true);
        for (int y = 0; y < h; y++) {
            int gy = h - 1 - y;
            for (int x = 0; x < w; x++) {
                float mask = nearestVisibleMaskDepth(
                        firstValid ? firstMaskDepth : null, firstMaskDepthW, firstMaskDepthH,
                        secondValid ? secondMaskDepth : null, secondMaskDepthW, secondMaskDepthH,
                        thirdValid ? thirdMaskDepth : null, thirdMaskDepthW, thirdMaskDepthH,
                        x, gy, w, h);
                int argb = source.method_61940(x, y);
                out.method_4305(x, y, mask > 0.999999f ? (argbToAbgr(argb) | 0xFF000000) : 0);
            }
        }
        return out;
    }

    /**
     * Same rule as the alpha variant, written as opaque white for kept pixels and black for the
     * rest.
     */
    private static class_1011 combinedVisibleDepthToMask(int width, int height,
            float[] firstMaskDepth, int firstMaskDepthW, int firstMaskDepthH, boolean includeFirstMask,
            float[] secondMaskDepth, int secondMaskDepthW, int secondMaskDepthH, boolean includeSecondMask,
            float[] thirdMaskDepth, int thirdMaskDepthW, int thirdMaskDepthH, boolean includeThirdMask,
            float[] sceneDepth, int sceneDepthW, int sceneDepthH) {
        boolean firstValid = includeFirstMask && isValidDepthBuffer(firstMaskDepth, firstMaskDepthW, firstMaskDepthH);
        boolean secondValid = includeSecondMask && isValidDepthBuffer(secondMaskDepth, secondMaskDepthW, secondMaskDepthH);
        boolean thirdValid = includeThirdMask && isValidDepthBuffer(thirdMaskDepth, thirdMaskDepthW, thirdMaskDepthH);
        boolean hasSceneDepth = isValidDepthBuffer(sceneDepth, sceneDepthW, sceneDepthH);
        class_1011 out = new class_1011(width, height, false);
        for (int y = 0; y < height; y++) {
            int gy = height - 1 - y;
            for (int x = 0; x < width; x++) {
                float mask = nearestVisibleMaskDepth(
                        firstValid ? firstMaskDepth : null, firstMaskDepthW, firstMaskDepthH,
                        secondValid ? secondMaskDepth : null, secondMaskDepthW, secondMaskDepthH,
                        thirdValid ? thirdMaskDepth : null, thirdMaskDepthW, thirdMaskDepthH,
                        x, gy, width, height);
                int value = 0;
                if (mask <= 0.999999f) {
                    value = 255;
                    if (hasSceneDepth) {
                        float scene = sampleDepth(sceneDepth, sceneDepthW, sceneDepthH, x, gy, width, height);
                        if (scene <= 0.999999f && mask > scene + 0.0005f) value = 0;
                    }
                }
                out.method_4305(x, y, packAbgr(255, value, value, value));
            }
        }
        return out;
    }

    /**
     * Minimum of the given buffers starting from 1.0, the far plane, so with none given the pixel
     * counts as empty.
     */
    private static float nearestVisibleMaskDepth(float[] firstMaskDepth, int firstMaskDepthW, int firstMaskDepthH,
            float[] secondMaskDepth, int secondMaskDepthW, int secondMaskDepthH,
            float[] thirdMaskDepth, int thirdMaskDepthW, int thirdMaskDepthH,
            int x, int gy, int width, int height) {
        float nearest = 1.0f;
        if (firstMaskDepth != null)
            nearest = Math.min(nearest, sampleDepth(firstMaskDepth, firstMaskDepthW, firstMaskDepthH, x, gy, width, height));
        if (secondMaskDepth != null)
            nearest = Math.min(nearest, sampleDepth(secondMaskDepth, secondMaskDepthW, secondMaskDepthH, x, gy, width, height));
        if (thirdMaskDepth != null)
            nearest = Math.min(nearest, sampleDepth(thirdMaskDepth, thirdMaskDepthW, thirdMaskDepthH, x, gy, width, height));
        return nearest;
    }

    /**
     * The length check allows larger buffers and rejects shorter ones.
     */
    private static boolean isValidDepthBuffer(float[] depth, int width, int height) {
        return depth != null && width > 0 && height > 0 && depth.length >= width * height;
    }

    /**
     * Nearest-neighbour lookup scaled from output to buffer size, with gy already flipped; the
     * long arithmetic avoids int overflow. Example: x=100 of a 200-wide output reads column 200 of
     * a 400-wide buffer. Invalid buffers read as 1.0.
     */
    private static float sampleDepth(float[] depth, int depthWidth, int depthHeight,
            int x, int gy, int width, int height) {
        if (!isValidDepthBuffer(depth, depthWidth, depthHeight)) return 1.0f;
        int sx = Math.min(depthWidth - 1, Math.max(0, (int) ((long) x * depthWidth / Math.max(1, width))));
        int sy = Math.min(depthHeight - 1, Math.max(0, (int) ((long) gy * depthHeight / Math.max(1, height))));
        return depth[sy * depthWidth + sx];
    }

    /**
     * Creates an opaque image where:
     * <ul>
     *   <li>Scene pixels  (depth &lt;= 0.999999) = original RGB</li>
     *   <li>Background    (far depth)          = black (0, 0, 0)</li>
     * </ul>
     * Falls back to {@link #chromakeyToBlack} when the depth buffer is missing or mismatched.
     */
    private static class_1011 applyDepthBlackMask(class_1011 source, float[] depth, int dW, int dH) {
        int w = source.method_4307(), h = source.method_4323();
        if (depth == null || dW <= 0 || dH <= 0 || dW != w || dH != h)
            return chromakeyToBlack(source);

        class_1011 out = new class_1011(w, h, false);
        for (int y = 0; y < h; y++) {
            int gy = h - 1 - y;
            for (int x = 0; x < w; x++) {
                float d = depth[gy * w + x];
                if (d > 0.999999f) {
                    out.method_4305(x, y, packAbgr(255, 0, 0, 0)); // background = black
                } else {
                    int argb = source.method_61940(x, y);
                    int abgr = argbToAbgr(argb);
                    // Force fully opaque
                    out.method_4305(x, y, abgr | 0xFF000000);
                }
            }
        }
        return out;
    }

    /** Converts a chromakey render to an opaque binary mask (white = foreground). */
    private static class_1011 chromakeyToMask(class_1011 image) {
        return chromakeyToMask(image, false);
    }

    /**
     * Converts a chromakey render to an opaque binary mask.
     * <ul>
     *   <li>Background pixels (near key color) = black (0, 0, 0)</li>
     *   <li>Foreground pixels = white (255, 255, 255)</li>
     * </ul>
     */
    private static class_1011 chromakeyToMask(class_1011 image, boolean knownMagentaBg) {
        // With the magenta hint the key is used without checking corners, unlike
        // resolveAlphaMaskBackgroundKey.
        int w = image.method_4307(), h = image.method_4323();
        class_1011 out = new class_1011(w, h, false);

        int[] key = knownMagentaBg ? MAGENTA_KEY : detectBackgroundKey(image);
        int keyR = key[0], keyG = key[1], keyB = key[2], tolerance = key[3];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.method_61940(x, y);
                int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
                int dist = Math.abs(r - keyR) + Math.abs(g - keyG) + Math.abs(b - keyB);
                int v = dist <= tolerance ? 0 : 255;
                out.method_4305(x, y, packAbgr(255, v, v, v));
            }
        }
        return out;
    }

    /**
     * Converts a chromakey render to an opaque image:
     * <ul>
     *   <li>Background pixels = pure black (0, 0, 0) with A=255.</li>
     *   <li>Foreground pixels = original RGB with A=255.</li>
     * </ul>
     * Used as the fallback of {@link #applyDepthBlackMask} when no usable depth buffer is available.
     */
    private static class_1011 chromakeyToBlack(class_1011 image) {
        int w = image.method_4307(), h = image.method_4323();
        class_1011 out = new class_1011(w, h, false);

        int[] key = detectBackgroundKey(image);
        int keyR = key[0], keyG = key[1], keyB = key[2], tolerance = key[3];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.method_61940(x, y);
                int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
                int dist = Math.abs(r - keyR) + Math.abs(g - keyG) + Math.abs(b - keyB);
                // Foreground = keep original RGB, Background = pure black
                out.method_4305(x, y, dist <= tolerance ? packAbgr(255, 0, 0, 0) : (argbToAbgr(argb) | 0xFF000000));
            }
        }
        return out;
    }

    /**
     * Converts a depth float buffer to a grayscale mask.
     *
     * Scene pixels (depth &lt;= 0.999999) → white (255, 255, 255).
     * Background pixels (far depth) → black (0, 0, 0).
     *
     * Depth buffer: 0.0 = near, 1.0 = far. A pixel at the far plane had no geometry
     * rendered there (pure background).
     */
    private static class_1011 depthToMask(float[] depth, int dW, int dH) {
        class_1011 out = new class_1011(dW, dH, false);
        for (int y = 0; y < dH; y++) {
            int gy = dH - 1 - y; // flip bottom-up depth row to top-down
            for (int x = 0; x < dW; x++) {
                float d = depth[gy * dW + x];
                // depth=1.0 is the far plane: pixels there had no geometry rendered, so they are background → black.
                int v = (d > 0.999999f) ? 0 : 255;
                out.method_4305(x, y, packAbgr(255, v, v, v));
            }
        }
        return out;
    }

    /** Converts a depth buffer to a linear grayscale image via {@link DepthImageReconstruction}. */
    private static class_1011 depthToLinearGrayscale(float[] depth, int dW, int dH,
            float startDist, float depthRange, float farPlane) {
        return DepthImageReconstruction.depthToLinearGrayscale(depth, dW, dH, startDist, depthRange, farPlane);
    }

    /** Same as the linear grayscale conversion, optionally inverting the gray values (alpha kept). */
    private static class_1011 depthToLinearGrayscale(float[] depth, int dW, int dH,
            float startDist, float depthRange, float farPlane, boolean inverted) {
        // The low byte is read as the gray value. Example: gray 40 becomes 215, and alpha is kept.
        class_1011 image = depthToLinearGrayscale(depth, dW, dH, startDist, depthRange, farPlane);
        if (!inverted) return image;
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                int argb = image.method_61940(x, y);
                int alpha = (argb >>> 24) & 0xFF;
                int gray = 255 - (argb & 0xFF);
                image.method_4305(x, y, packAbgr(alpha, gray, gray, gray));
            }
        }
        return image;
    }

    /** Derives an AO map from a depth buffer via {@link DepthImageReconstruction}. */
    private static class_1011 depthToAmbientOcclusionMap(float[] depth, int dW, int dH,
            float farPlane) {
        return DepthImageReconstruction.computeAmbientOcclusionMap(depth, dW, dH, farPlane);
    }

    /** Derives an AO map using the preferred AO map strength. */
    private static class_1011 depthToAmbientOcclusionMap(float[] depth, int dW, int dH,
            float farPlane, int sampleScale) {
        return DepthImageReconstruction.computeAmbientOcclusionMap(depth, dW, dH, farPlane, sampleScale,
                prefAoMapStrength);
    }

    private static class_1011 depthToAmbientOcclusionMap(float[] depth, int dW, int dH,
            float farPlane, int sampleScale, float strength) {
        return DepthImageReconstruction.computeAmbientOcclusionMap(depth, dW, dH, farPlane, sampleScale, strength);
    }

    private static class_1011 depthToAmbientOcclusionMap(float[] depth, int dW, int dH,
            float fovYDegrees, float farPlane, int sampleScale, float strength) {
        return DepthImageReconstruction.computeAmbientOcclusionMap(depth, dW, dH, fovYDegrees, farPlane, sampleScale,
                strength);
    }

    /**
     * Treats darkness as occlusion and scales it: gray = 255·(1 − (255−base)/255·strength),
     * clamped to 0..255. Example: base 191 (occlusion 0.25) at strength 2 gives 127.5, rounded to
     * 128; at strength 0.5 it gives 223. A strength within 1e-4 of 1 returns a plain copy.
     */
    private static class_1011 applyAmbientOcclusionStrength(class_1011 baseImage, float strength) {
        if (Math.abs(strength - 1.0f) < 0.0001f) return copyNativeImage(baseImage);
        class_1011 out = new class_1011(baseImage.method_4307(), baseImage.method_4323(), false);
        for (int y = 0; y < baseImage.method_4323(); y++) {
            for (int x = 0; x < baseImage.method_4307(); x++) {
                int argb = baseImage.method_61940(x, y);
                int alpha = (argb >>> 24) & 0xFF;
                int baseGray = argb & 0xFF;
                float occlusion = (255.0f - baseGray) / 255.0f;
                int gray = clamp(Math.round(255.0f * (1.0f - occlusion * strength)), 0, 255);
                out.method_4305(x, y, packAbgr(alpha, gray, gray, gray));
            }
        }
        return out;
    }

    /**
     * Keeps the darker gray of the two images at each pixel of their overlap, writing into
     * baseImage in place.
     */
    private static void multiplyDarkest(class_1011 baseImage, class_1011 occlusionImage) {
        if (baseImage == null || occlusionImage == null) return;
        int width = Math.min(baseImage.method_4307(), occlusionImage.method_4307());
        int height = Math.min(baseImage.method_4323(), occlusionImage.method_4323());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int baseArgb = baseImage.method_61940(x, y);
                int aoArgb = occlusionImage.method_61940(x, y);
                int alpha = (baseArgb >>> 24) & 0xFF;
                int baseGray = baseArgb & 0xFF;
                int aoGray = aoArgb & 0xFF;
                int gray = Math.min(baseGray, aoGray);
                baseImage.method_4305(x, y, packAbgr(alpha, gray, gray, gray));
            }
        }
    }

    /**
     * Writes the lit-to-unshaded ratio per pixel as opaque gray over the overlap of the two
     * frames.
     */
    private static class_1011 deriveMinecraftLightingMultiplierMap(class_1011 vanillaImage, class_1011 noShadingImage,
            float[] depth, int depthWidth, int depthHeight) {
        int width = Math.min(vanillaImage.method_4307(), noShadingImage.method_4307());
        int height = Math.min(vanillaImage.method_4323(), noShadingImage.method_4323());
        class_1011 out = new class_1011(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int vanilla = vanillaImage.method_61940(x, y);
                int noShading = noShadingImage.method_61940(x, y);
                int gray = computeLightingRatioGray(vanilla, noShading);
                out.method_4305(x, y, packAbgr(255, gray, gray, gray));
            }
        }
        return out;
    }

    /**
     * Samples at the pixel centre and flips y; the threshold is the largest float below 1.0.
     */
    private static boolean isFarDepthPixel(float[] depth, int depthWidth, int depthHeight,
            int x, int y, int width, int height) {
        if (depth == null || depthWidth <= 0 || depthHeight <= 0) return false;
        int sx = clamp((int) ((x + 0.5f) * depthWidth / Math.max(1, width)), 0, depthWidth - 1);
        int sy = clamp((int) ((height - 1 - y + 0.5f) * depthHeight / Math.max(1, height)), 0, depthHeight - 1);
        return depth[sy * depthWidth + sx] >= 0.99999994f;
    }

    /**
     * Sizes below 1 are raised to 1.
     */
    private static class_1011 createWhiteImage(int width, int height) {
        class_1011 image = new class_1011(Math.max(1, width), Math.max(1, height), false);
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                image.method_4305(x, y, packAbgr(255, 255, 255, 255));
            }
        }
        return image;
    }

    /**
     * Only channels at least 12 in the unshaded frame take part, so near-black channels do not
     * skew the ratio, which is clamped to 0..1. Example: unshaded (200,100,8) and lit (100,50,200)
     * give (100+50)/(200+100) = 0.5, hence 128. With every channel under 12 a luminance ratio is
     * used, and a base luminance below 0.02 gives 255.
     */
    private static int computeLightingRatioGray(int vanillaArgb, int noShadingArgb) {
        int noAoR = (noShadingArgb >>> 16) & 0xFF;
        int noAoG = (noShadingArgb >>> 8) & 0xFF;
        int noAoB = noShadingArgb & 0xFF;
        int vanillaR = (vanillaArgb >>> 16) & 0xFF;
        int vanillaG = (vanillaArgb >>> 8) & 0xFF;
        int vanillaB = vanillaArgb & 0xFF;
        int denominator = 0;
        int numerator = 0;
        if (noAoR >= 12) {
            denominator += noAoR;
            numerator += vanillaR;
        }
        if (noAoG >= 12) {
            denominator += noAoG;
            numerator += vanillaG;
        }
        if (noAoB >= 12) {
            denominator += noAoB;
            numerator += vanillaB;
        }
        if (denominator == 0) {
            float baseLuma = luminance(noShadingArgb);
            if (baseLuma < 0.02f) return 255;
            return clamp(Math.round(255.0f * clamp01(luminance(vanillaArgb) / baseLuma)), 0, 255);
        }
        return clamp(Math.round(255.0f * clamp01(numerator / (float) denominator)), 0, 255);
    }

    /**
     * Returns magenta with tolerance 60 as soon as a corner is near magenta; otherwise the corner
     * closest to the other three, with tolerance 35. Example: three corners of (100,150,255) and
     * one of (60,120,40) give each matching corner a score of 285 and the odd one 855, so a
     * matching corner wins.
     */
    private static int[] detectBackgroundKey(class_1011 image) {
        int w = image.method_4307();
        int h = image.method_4323();
        int[] corners = {
                image.method_61940(0, 0),
                image.method_61940(w - 1, 0),
                image.method_61940(0, h - 1),
                image.method_61940(w - 1, h - 1)
        };

        for (int corner : corners) {
            int high = (corner >> 16) & 0xFF;
            int mid = (corner >> 8) & 0xFF;
            int low = corner & 0xFF;
            // Prefer pure magenta when present.
            if (high > 200 && mid < 55 && low > 200) {
                return new int[]{MAGENTA_KEY[0], MAGENTA_KEY[1], MAGENTA_KEY[2], MAGENTA_KEY[3]};
            }
        }

        int bestCorner = 0;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < corners.length; i++) {
            int rI = (corners[i] >> 16) & 0xFF;
            int gI = (corners[i] >> 8) & 0xFF;
            int bI = corners[i] & 0xFF;
            int score = 0;
            for (int j = 0; j < corners.length; j++) {
                if (i == j) {
                    continue;
                }
                int rJ = (corners[j] >> 16) & 0xFF;
                int gJ = (corners[j] >> 8) & 0xFF;
                int bJ = corners[j] & 0xFF;
                score += Math.abs(rI - rJ) + Math.abs(gI - gJ) + Math.abs(bI - bJ);
            }
            if (score < bestScore) {
                bestScore = score;
                bestCorner = i;
            }
        }
        int c = corners[bestCorner];
        return new int[]{(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 35};
    }

    /**
     * Fallback read of the main framebuffer's depth texture. Returns null when the size differs
     * from the phase, the texture is not a class_10868, the read fails or throws, or the buffer
     * shows almost no spread.
     */
    private static float[] readDepthBuffer(class_310 client, int expectedWidth, int expectedHeight) {
        try {
            class_276 fb = client.method_1522();
            int w = fb.field_1482;
            int h = fb.field_1481;
            if (w != expectedWidth || h != expectedHeight) {
                RenderPassCapture.debugDepth("vanilla-fallback-read",
                        "skipping framebuffer depth fallback at " + w + "x" + h
                                + ", expected " + expectedWidth + "x" + expectedHeight);
                return null;
            }
            GpuTexture depthTexture = fb.method_30278();
            if (!((Object) depthTexture instanceof class_10868 glTex)) {
                return null;
            }
            float[] depth = DepthTextureReader.read(glTex.method_68427(), w, h);
            if (depth == null || !isDepthBufferUseful(depth)) {
                return null;
            }
            return depth;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Samples up to 1024 evenly spaced values; a spread of 0.001 or less, such as a buffer
     * entirely at 1.0, counts as not useful.
     */
    private static boolean isDepthBufferUseful(float[] depth) {
        if (depth == null || depth.length == 0) {
            return false;
        }
        int samples = Math.min(depth.length, 1024);
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (int s = 0; s < samples; s++) {
            int idx = (int) ((long) s * (depth.length - 1) / Math.max(samples - 1, 1));
            float v = depth[idx];
            if (v < min) {
                min = v;
            }
            if (v > max) {
                max = v;
            }
        }
        return (max - min) > 0.001f;
    }

    private static class_1011 computeGeometryNormals(float[] depth, int dW, int dH,
                                                     float camYaw, float camPitch,
                                                     float camFov, float farPlane,
                                                     boolean advanced) {
        return DepthImageReconstruction.computeGeometryNormals(depth, dW, dH, camYaw, camPitch, camFov, farPlane, advanced);
    }

    /**
     * Clamps both coordinates into the buffer instead of rejecting them.
     */
    private static float sampleDepth(float[] depth, int x, int y, int w, int h) {
        return depth[clamp(y, 0, h - 1) * w + clamp(x, 0, w - 1)];
    }

    /**
     * Freecam FOV first, then the option value, else 70 degrees.
     */
    private static float resolveCaptureFov(class_310 client) {
        if (FreecamController.isActive()) {
            return FreecamController.getCameraFov();
        }
        if (client != null && client.field_1690 != null
                && client.field_1690.method_41808() != null
                && client.field_1690.method_41808().method_41753() != null) {
            return ((Integer) client.field_1690.method_41808().method_41753()).intValue();
        }
        return 70f;
    }

    /**
     * Never below 0.051; 1000 when the renderer is missing.
     */
    private static float resolveCaptureFarPlane(class_310 client) {
        if (client != null && client.field_1773 != null) {
            return Math.max(0.051f, client.field_1773.method_32796());
        }
        return 1000f;
    }

    /**
     * Converts a 0..1 depth value to view distance through NDC. Example: near 0.05, far 1000, d
     * 0.5 gives ndc 0 and 2·0.05·1000/1000.05 ≈ 0.1.
     */
    private static float linDepth(float d, float near, float far) {
        if (d >= 1.0f) {
            return far;
        }
        float ndc = d * 2f - 1f;
        return (2f * near * far) / (far + near - ndc * (far - near));
    }

    // Estimates normals from the luminance gradients of the image.
    private static class_1011 computeScreenSpaceNormalsImage(class_1011 sourceImage, float camYaw, float camPitch) {
        // Central luminance differences, doubled, form the view-space normal (−dx, −dy, 1), which
        // is rotated to world space and snapped to its dominant axis.
        int width = sourceImage.method_4307();
        int height = sourceImage.method_4323();
        class_1011 out = new class_1011(width, height, false);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float left = luminance(sourceImage.method_61940(clamp(x - 1, 0, width - 1), y));
                float right = luminance(sourceImage.method_61940(clamp(x + 1, 0, width - 1), y));
                float up = luminance(sourceImage.method_61940(x, clamp(y - 1, 0, height - 1)));
                float down = luminance(sourceImage.method_61940(x, clamp(y + 1, 0, height - 1)));

                float dx = (right - left) * 2.0f;
                float dy = (down - up) * 2.0f;
                // Build a gradient normal and convert it into a world-space
                // normal.
                float nx = -dx;
                float ny = -dy;
                float nz = 1.0f;

                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (len > 1.0e-5f) {
                    nx /= len;
                    ny /= len;
                    nz /= len;
                }

                float[] worldNormal = viewToWorldNormal(nx, ny, nz, camYaw, camPitch);

                int[] rgb = encodeDirectionalNormal(worldNormal[0], worldNormal[1], worldNormal[2]);
                int r = rgb[0];
                int g = rgb[1];
                int b = rgb[2];
                out.method_4305(x, y, packAbgr(255, r, g, b));
            }
        }

        return out;
    }

    /**
     * The lazy export is always closed in the finally block, so the image is freed whether the
     * write succeeds, fails or yields null. Failures are logged and give a false result.
     */
    private static CompletableFuture<Boolean> encodeExportAsync(LazyExport lazyExport, Path outputPath) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // get() may run the supplier here, on an encoder thread.
                class_1011 image = lazyExport.get();
                if (image == null) {
                    return false;
                }
                image.method_4314(outputPath);
                return true;
            } catch (Exception e) {
                Mannequin.LOGGER.warn("[Mannequin] Failed to write exported image {}", outputPath, e);
                return false;
            } finally {
                lazyExport.close();
            }
        }, EXPORT_ENCODER_EXECUTOR);
    }

    /**
     * The first batch saves STB's global PNG compression level and lowers it; overlapping batches
     * only increase the count.
     */
    private static void beginFastPngExportBatch() {
        synchronized (PNG_COMPRESSION_LOCK) {
            if (activeFastPngExports++ == 0) {
                previousPngCompressionLevel = STBImageWrite.stbi_write_png_compression_level.get(0);
                STBImageWrite.stbi_write_png_compression_level.put(0, FAST_EXPORT_PNG_COMPRESSION_LEVEL);
            }
        }
    }

    /**
     * Calls without a matching begin are ignored; the last batch to end restores the saved level.
     */
    private static void endFastPngExportBatch() {
        synchronized (PNG_COMPRESSION_LOCK) {
            if (activeFastPngExports <= 0) {
                return;
            }
            activeFastPngExports--;
            if (activeFastPngExports == 0 && previousPngCompressionLevel >= 0) {
                STBImageWrite.stbi_write_png_compression_level.put(0, previousPngCompressionLevel);
                previousPngCompressionLevel = -1;
            }
        }
    }

    /**
     * Same name pattern as the disk exports: timestamp, pass suffix and scale.
     */
    private static Path buildOutputPath(PendingCapture p, ExportPass pass) {
        String filename = String.format("%s_%s_%dx.png", p.timestamp, pass.fileSuffix(), p.supersampleScale);
        return p.outputDir.resolve(filename);
    }

    // Returns a same-sized copy of the source image.
    private static class_1011 copyNativeImage(class_1011 sourceImage) {
        int width = sourceImage.method_4307();
        int height = sourceImage.method_4323();
        class_1011 copy = new class_1011(width, height, false);
        copy.method_4317(sourceImage);
        return copy;
    }

    /**
     * Previews pass a 0x0 output size, so no resize happens.
     */
    private static class_1011 processPassImage(PendingCapture p, class_1011 sourceImage) {
        if (p == null) {
            return processPassImage(sourceImage, AntiAliasingMode.OFF, 1);
        }
        return processPassImage(sourceImage, p.antiAliasingMode, p.supersampleScale, p.previewCapture ? 0 : p.outputW, p.previewCapture ? 0 : p.outputH);
    }

    /**
     * For a supersampled mode, a source that is not exactly output times scale is copied instead
     * of averaged, then resized to the output. Example: 1920x1080 at 2x expects 3840x2160; such a
     * source averages to 1920x1080 and needs no resize.
     */
    private static class_1011 processPassImage(class_1011 sourceImage, AntiAliasingMode antiAliasingMode,
                                               int supersampleScale, int outputW, int outputH) {
        boolean resizeToOutput = outputW > 0 && outputH > 0;
        int expectedSupersampledW = Math.max(1, outputW * Math.max(1, supersampleScale));
        int expectedSupersampledH = Math.max(1, outputH * Math.max(1, supersampleScale));
        boolean sourceIsSupersampledTarget = resizeToOutput
                && sourceImage.method_4307() == expectedSupersampledW
                && sourceImage.method_4323() == expectedSupersampledH;
        class_1011 processed;
        if (resizeToOutput && antiAliasingMode.isSupersampled() && !sourceIsSupersampledTarget) {
            processed = copyNativeImage(sourceImage);
        } else {
            processed = processPassImage(sourceImage, antiAliasingMode, supersampleScale);
        }
        if (resizeToOutput && (processed.method_4307() != outputW || processed.method_4323() != outputH)) {
            try {
                class_1011 resized = resizeNativeImage(processed, outputW, outputH);
                processed.close();
                return resized;
            } catch (RuntimeException e) {
                processed.close();
                throw e;
            }
        }
        return processed;
    }

    /**
     * FXAA and SMAA filter at the source size, OFF copies, and SSAA averages each scale-by-scale
     * block, dropping leftover edge pixels: 1921 wide at 2x gives 960.
     */
    private static class_1011 processPassImage(class_1011 sourceImage, AntiAliasingMode antiAliasingMode,
                                               int supersampleScale) {
        if (antiAliasingMode == AntiAliasingMode.FXAA) {
            return applyFxaaFilter(sourceImage);
        }
        if (antiAliasingMode == AntiAliasingMode.SMAA) {
            return applySmaaFilter(sourceImage);
        }

        if (!antiAliasingMode.isSupersampled()) {
            return copyNativeImage(sourceImage);
        }

        // Supersampling: each scale x scale block of source pixels is averaged
        // down to one output pixel.
        int srcW = sourceImage.method_4307();
        int srcH = sourceImage.method_4323();

        int outW = srcW / supersampleScale;
        int outH = srcH / supersampleScale;

        class_1011 out = new class_1011(outW, outH, false);
        try {
            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    int sumA = 0;
                    int sumPremulR = 0;
                    int sumPremulG = 0;
                    int sumPremulB = 0;
                    int sx = x * supersampleScale;
                    int sy = y * supersampleScale;
                    for (int dy = 0; dy < supersampleScale; dy++) {
                        for (int dx = 0; dx < supersampleScale; dx++) {
                            int argb = sourceImage.method_61940(sx + dx, sy + dy);
                            // Average straight-alpha samples after premultiplying
                            // so transparent pixels cannot leak hidden color.
                            int a = (argb >>> 24) & 0xFF;
                            sumA += a;
                            sumPremulR += ((argb >>> 16) & 0xFF) * a;
                            sumPremulG += ((argb >>> 8) & 0xFF) * a;
                            sumPremulB += (argb & 0xFF) * a;
                        }
                    }
                    out.method_4305(x, y, packPremultipliedAverageAbgr(sumA, sumPremulR, sumPremulG, sumPremulB, supersampleScale * supersampleScale));
                }
            }
            return out;
        } catch (RuntimeException e) {
            out.close();
            throw e;
        }
    }

    /**
     * Copies the full source into the new image through method_4300 and closes the new image if
     * that throws.
     */
    private static class_1011 resizeNativeImage(class_1011 sourceImage, int width, int height) {
        class_1011 resized = new class_1011(Math.max(1, width), Math.max(1, height), false);
        try {
            sourceImage.method_4300(0, 0, sourceImage.method_4307(), sourceImage.method_4323(), resized);
            return resized;
        } catch (RuntimeException e) {
            resized.close();
            throw e;
        }
    }

    /**
     * Builds the processed image, writes it and closes it even when the write fails.
     */
    private static void savePassImage(class_1011 sourceImage, Path outputPath, AntiAliasingMode antiAliasingMode,
                                      int supersampleScale) throws IOException {
        class_1011 output = processPassImage(sourceImage, antiAliasingMode, supersampleScale);
        try {
            output.method_4314(outputPath);
        } finally {
            output.close();
        }
    }

    /**
     * Border pixels are copied. Elsewhere a pixel is left alone when the luma range of its cross
     * neighbours is below max(10, lMax/8); otherwise it blends toward the average of the pair on
     * the higher-contrast axis, by up to 0.75. Example: range 106 with lMax 200 gives threshold 25
     * and blend (81/96)·0.75 ≈ 0.63.
     */
    private static class_1011 applyFxaaFilter(class_1011 sourceImage) {
        int width = sourceImage.method_4307();
        int height = sourceImage.method_4323();
        int[] pixels = readArgbPixels(sourceImage);
        byte[] luma = computeLumaLut(pixels);
        class_1011 out = new class_1011(width, height, true);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }
                int lCenter = luma[idx] & 0xFF;
                int lNorth = luma[idx - width] & 0xFF;
                int lSouth = luma[idx + width] & 0xFF;
                int lWest = luma[idx - 1] & 0xFF;
                int lEast = luma[idx + 1] & 0xFF;
                int lNorthWest = luma[idx - width - 1] & 0xFF;
                int lNorthEast = luma[idx - width + 1] & 0xFF;
                int lSouthWest = luma[idx + width - 1] & 0xFF;
                int lSouthEast = luma[idx + width + 1] & 0xFF;

                int lMin = Math.min(lCenter, Math.min(Math.min(lNorth, lSouth), Math.min(lWest, lEast)));
                int lMax = Math.max(lCenter, Math.max(Math.max(lNorth, lSouth), Math.max(lWest, lEast)));
                int range = lMax - lMin;
                int threshold = Math.max(10, lMax >> 3);
                if (range < threshold) {
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }

                // Blend with the pair of neighbours along the axis that shows
                // the higher contrast.
                int edgeHorizontal = Math.abs(lWest - lEast) + Math.abs(lNorthWest - lNorthEast) + Math.abs(lSouthWest - lSouthEast);
                int edgeVertical = Math.abs(lNorth - lSouth) + Math.abs(lNorthWest - lSouthWest) + Math.abs(lNorthEast - lSouthEast);
                int blendNeighbour = edgeHorizontal >= edgeVertical
                        ? averageArgb(pixels[idx - 1], pixels[idx + 1])
                        : averageArgb(pixels[idx - width], pixels[idx + width]);

                float blend = clamp01((range - threshold) / 96f) * 0.75f;
                int filtered = blendArgb(pixels[idx], blendNeighbour, blend);
                out.method_4305(x, y, argbToAbgr(filtered));
            }
        }

        return out;
    }

    /**
     * Border pixels are copied, and pixels with primary contrast below 18 and diagonal contrast
     * below 26 are left alone. Others blend toward a mix of the near and two-step neighbours on
     * the stronger axis, with a base blend of 0.32 to 0.65, plus up to 0.2 for diagonals, minus up
     * to 0.15 at corners.
     */
    private static class_1011 applySmaaFilter(class_1011 sourceImage) {
        int width = sourceImage.method_4307();
        int height = sourceImage.method_4323();
        int[] pixels = readArgbPixels(sourceImage);
        byte[] luma = computeLumaLut(pixels);
        class_1011 out = new class_1011(width, height, true);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }

                int xMinus2 = Math.max(0, x - 2);
                int xPlus2 = Math.min(width - 1, x + 2);
                int yMinus2 = Math.max(0, y - 2);
                int yPlus2 = Math.min(height - 1, y + 2);

                int lCenter = luma[idx] & 0xFF;
                int lNorth = luma[idx - width] & 0xFF;
                int lSouth = luma[idx + width] & 0xFF;
                int lWest = luma[idx - 1] & 0xFF;
                int lEast = luma[idx + 1] & 0xFF;
                int lNorthWest = luma[idx - width - 1] & 0xFF;
                int lNorthEast = luma[idx - width + 1] & 0xFF;
                int lSouthWest = luma[idx + width - 1] & 0xFF;
                int lSouthEast = luma[idx + width + 1] & 0xFF;

                // Measure local edge strength in horizontal, vertical, and
                // diagonal directions.
                int horizontalContrast = Math.abs(lWest - lEast) + Math.abs(lNorthWest - lNorthEast) + Math.abs(lSouthWest - lSouthEast);
                int verticalContrast = Math.abs(lNorth - lSouth) + Math.abs(lNorthWest - lSouthWest) + Math.abs(lNorthEast - lSouthEast);
                int diagonalContrast = Math.abs(lNorthWest - lSouthEast) + Math.abs(lNorthEast - lSouthWest);
                int primaryContrast = Math.max(horizontalContrast, verticalContrast);

                if (primaryContrast < 18 && diagonalContrast < 26) {
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }

                boolean verticalEdge = horizontalContrast >= verticalContrast;
                int nearA;
                int nearB;
                int farA;
                int farB;
                int farContrast;
                if (verticalEdge) {
                    nearA = pixels[idx - 1];
                    nearB = pixels[idx + 1];
                    farA = pixels[y * width + xMinus2];
                    farB = pixels[y * width + xPlus2];
                    farContrast = Math.abs((luma[y * width + xMinus2] & 0xFF) - lCenter)
                            + Math.abs((luma[y * width + xPlus2] & 0xFF) - lCenter);
                } else {
                    nearA = pixels[idx - width];
                    nearB = pixels[idx + width];
                    farA = pixels[yMinus2 * width + x];
                    farB = pixels[yPlus2 * width + x];
                    farContrast = Math.abs((luma[yMinus2 * width + x] & 0xFF) - lCenter)
                            + Math.abs((luma[yPlus2 * width + x] & 0xFF) - lCenter);
                }

                // Blend the direct neighbors with the pixels two steps out.
                int nearBlend = averageArgb(nearA, nearB);
                int farBlend = averageArgb(farA, farB);
                float farWeight = clamp01(farContrast / 160f) * 0.5f;

                int neighborhoodBlend = blendArgb(nearBlend, farBlend, farWeight);
                float baseBlend = 0.32f + (clamp01(primaryContrast / 110f) * 0.33f);
                float diagonalBoost = clamp01(diagonalContrast / 255f) * 0.2f;
                float cornerPenalty = clamp01(Math.min(horizontalContrast, verticalContrast) / 255f) * 0.15f;
                float blend = clamp01(baseBlend + diagonalBoost - cornerPenalty);

                int filtered = blendArgb(pixels[idx], neighborhoodBlend, blend);
                out.method_4305(x, y, argbToAbgr(filtered));
            }
        }

        return out;
    }

    /**
     * Row-major ARGB copy of the image for indexed neighbour access.
     */
    private static int[] readArgbPixels(class_1011 image) {
        int width = image.method_4307();
        int height = image.method_4323();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                pixels[row + x] = image.method_61940(x, y);
            }
        }
        return pixels;
    }

    /**
     * Weights 54, 183 and 19 sum to 256, so the shift by 8 keeps white at 255. Example: white at
     * alpha 128 gives (255·128+127)/255 = 128.
     */
    private static byte[] computeLumaLut(int[] pixels) {
        byte[] luma = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Luma is scaled by alpha, so transparent pixels count as dark.
            int argb = pixels[i];
            int a = (argb >>> 24) & 0xFF;
            int r = (argb >>> 16) & 0xFF;
            int g = (argb >>> 8) & 0xFF;
            int b = argb & 0xFF;
            int opaqueLuma = (r * 54 + g * 183 + b * 19) >> 8;
            luma[i] = (byte) ((opaqueLuma * a + 127) / 255);
        }
        return luma;
    }

	/**
	 * Alpha-weighted average, so a fully transparent colour adds nothing. Example: opaque red with
	 * transparent blue gives alpha 128 and pure red.
	 */
	private static int averageArgb(int a, int b){
		int aa = (a >>> 24) & 0xFF;
		int ba = (b >>> 24) & 0xFF;
		int sumA = aa + ba;

		int sumPremulR = ((a >>> 16) & 0xFF) * aa + ((b >>> 16) & 0xFF) * ba;
		int sumPremulG = ((a >>> 8) & 0xFF) * aa + ((b >>> 8) & 0xFF) * ba;
		int sumPremulB = (a & 0xFF) * aa + (b & 0xFF) * ba;

		return packPremultipliedAverageArgb(sumA, sumPremulR, sumPremulG, sumPremulB, 2);
	}

	/**
	 * Interpolates alpha and premultiplied colour, then divides by the new alpha; a zero result
	 * alpha gives transparent black.
	 */
	private static int blendArgb(int base, int target, float t){
		float tt = clamp01(t);
		int ba = (base >>> 24) & 0xFF;
		int br = (base >>> 16) & 0xFF;
		int bg = (base >>> 8) & 0xFF;
		int bb = base & 0xFF;

		int ta = (target >>> 24) & 0xFF;
		int tr = (target >>> 16) & 0xFF;
		int tg = (target >>> 8) & 0xFF;
		int tb = target & 0xFF;

		int outA = clamp((int)(ba + (ta - ba) * tt + 0.5f), 0, 255);
		if(outA == 0){
			return 0;
		}

		float premulR = br * ba + ((tr * ta) - (br * ba)) * tt;
		float premulG = bg * ba + ((tg * ta) - (bg * ba)) * tt;
		float premulB = bb * ba + ((tb * ta) - (bb * ba)) * tt;

		int outR = clamp((int)((premulR / outA) + 0.5f), 0, 255);
		int outG = clamp((int)((premulG / outA) + 0.5f), 0, 255);
		int outB = clamp((int)((premulB / outA) + 0.5f), 0, 255);
		return (outA << 24) | (outR << 16) | (outG << 8) | outB;
	}

	/**
	 * Rounds the average alpha and divides the premultiplied sums by the total alpha. Example:
	 * four samples with alphas 255, 255, 0, 0 and red 200 in the opaque ones give alpha (510+2)/4
	 * = 128 and red (200·510+255)/510 = 200.
	 */
	private static int packPremultipliedAverageArgb(int sumA, int sumPremulR, int sumPremulG, int sumPremulB, int count){
		int outA = clamp((sumA + (count >> 1)) / count, 0, 255);
		if(sumA == 0 || outA == 0){
			return 0;
		}

		int outR = clamp((sumPremulR + (sumA >> 1)) / sumA, 0, 255);
		int outG = clamp((sumPremulG + (sumA >> 1)) / sumA, 0, 255);
		int outB = clamp((sumPremulB + (sumA >> 1)) / sumA, 0, 255);
		return (outA << 24) | (outR << 16) | (outG << 8) | outB;
	}

	private static int packPremultipliedAverageAbgr(int sumA, int sumPremulR, int sumPremulG, int sumPremulB, int count){
		int argb = packPremultipliedAverageArgb(sumA, sumPremulR, sumPremulG, sumPremulB, count);
		return argbToAbgr(argb);
	}

	private static float clamp01(float value){
		if(value < 0.0f){
			return 0.0f;
		}
		return Math.min(value, 1.0f);
	}

	/**
	 * Creates the folder and any missing parents before returning it.
	 */
	private static Path ensureExportDirectory() throws IOException{
		Path dir = getExportDirectory();
		Files.createDirectories(dir);
		return dir;
	}

	private static Path getExportDirectory(){
		if(exportDirectory == null){
			exportDirectory = EXPORT_DIR_DEFAULT;
		}
		return exportDirectory;
	}

	private static String getExportDirectoryName(Path directory){
		Path dir = directory == null ? getExportDirectory() : directory;
		Path name = dir.getFileName();
		return name == null ? dir.toString() : name.toString();
	}

	/**
	 * Returns an absolute, normalised path, or the default for null or blank input.
	 */
	private static Path sanitizeExportDirectory(Path raw){
		if(raw == null){
			return EXPORT_DIR_DEFAULT;
		}
		Path normalized = raw.toAbsolutePath().normalize();
		if(normalized.toString().isBlank()){
			return EXPORT_DIR_DEFAULT;
		}
		return normalized;
	}

	/**
	 * Any failure to read or parse the setting falls back to the default folder.
	 */
	private static Path loadExportDirectorySetting(){
		if(!Files.exists(EXPORT_DIR_FILE)){
			return EXPORT_DIR_DEFAULT;
		}
		try{
			String text = Files.readString(EXPORT_DIR_FILE).trim();
			if(text.isEmpty()){
				return EXPORT_DIR_DEFAULT;
			}
			return sanitizeExportDirectory(Path.of(text));
		}catch(Exception ignored){
			return EXPORT_DIR_DEFAULT;
		}
	}

	/**
	 * Failures are logged; the in-memory folder is already set by the caller.
	 */
	private static void saveExportDirectorySetting(Path directory){
		try{
			Files.createDirectories(EXPORT_DIR_FILE.getParent());
			Files.writeString(EXPORT_DIR_FILE, sanitizeExportDirectory(directory).toString());
		}catch(IOException e){
			Mannequin.LOGGER.warn("Failed to save export directory setting", e);
		}
	}

	/**
	 * Runs the native folder dialog on its own daemon thread so the client thread is not blocked;
	 * the result is written to exportDirectory from that thread, and messages go back through
	 * execute.
	 */
	private static void chooseExportFolder(class_310 client, String title){
		if(client == null){
			return;
		}

		class_310 mc = client;
		Thread pickerThread = new Thread(() -> {
			try{
				String selectedPath = TinyFileDialogs.tinyfd_selectFolderDialog(title, getExportDirectory().toString());
				if(selectedPath == null || selectedPath.isBlank()){
					return;
				}
				Path selected = sanitizeExportDirectory(Path.of(selectedPath));
				Files.createDirectories(selected);

				exportDirectory = selected;
				saveExportDirectorySetting(selected);

				mc.execute(() -> ShotCameraHelper.showCameraMessage(mc, "Export folder set to " + selected));
			}catch(InvalidPathException | IOException e){
				mc.execute(() -> ShotCameraHelper.showCameraMessage(mc, "Invalid export folder"));
			}
		}, "Posely-FolderPicker");
		pickerThread.setDaemon(true);
		pickerThread.start();
	}

	/**
	 * Saves the sun and cloud state, locks the sun at the current time of day, and freezes clouds
	 * at their already frozen time if they were frozen, else at the current world time.
	 * temporaryEnvironmentSunLock marks that the lock came from the capture when the sun was not
	 * locked before.
	 */
	private static void freezeExportEnvironment(class_310 client, PendingCapture p){
		if(client == null || client.field_1687 == null || p == null){
			return;
		}
		if(p.environmentFrozen){
			return;
		}

		p.prevSunLocked = SunController.isLocked();
		p.prevSunAngle = SunController.getLockedAngle();
		p.prevTemporaryEnvironmentSunLock = RenderPassCapture.temporaryEnvironmentSunLock;
		p.prevCloudFrozen = CloudController.isFrozen();
		p.prevCloudWorldTime = CloudController.getFrozenWorldTime();
		p.prevCloudTickProgress = CloudController.getFrozenTickProgress();

		// Sample the current time of day and lock the sun to it.
		long timeOfDay = client.field_1687.method_8532();
		SunController.setAngleDegrees(timeOfDayToSkyAngleDegrees(timeOfDay));
		RenderPassCapture.temporaryEnvironmentSunLock = p.prevTemporaryEnvironmentSunLock || !p.prevSunLocked;

		if(p.prevCloudFrozen){
			CloudController.freeze(p.prevCloudWorldTime, p.prevCloudTickProgress);
		}else{
			CloudController.freeze(client.field_1687.method_75260(), client.method_61966().method_60637(false));
		}

		p.environmentFrozen = true;
	}

	/**
	 * Puts the sun angle and lock back, and refreezes or unfreezes clouds as they were; the
	 * environmentFrozen guard makes a second call do nothing.
	 */
	private static void restoreExportEnvironment(PendingCapture p){
		if(p == null || !p.environmentFrozen){
			return;
		}

		SunController.setAngleDegrees(p.prevSunAngle * 360.0f);
		SunController.setLocked(p.prevSunLocked);
		RenderPassCapture.temporaryEnvironmentSunLock = p.prevTemporaryEnvironmentSunLock;

		if(p.prevCloudFrozen){
			CloudController.freeze(p.prevCloudWorldTime, p.prevCloudTickProgress);
		}else{
			CloudController.unfreeze();
		}

		p.environmentFrozen = false;
	}

	/**
	 * Same freeze as freezeExportEnvironment, saved in reviewFreezeState, plus the partial tick
	 * for entity animation.
	 */
	private static void freezeReviewSession(class_310 client){
		if(client == null || client.field_1687 == null || reviewFreezeState.active){
			return;
		}

		reviewFreezeState.prevSunLocked = SunController.isLocked();
		reviewFreezeState.prevSunAngle = SunController.getLockedAngle();
		reviewFreezeState.prevTemporaryEnvironmentSunLock = RenderPassCapture.temporaryEnvironmentSunLock;
		reviewFreezeState.prevCloudFrozen = CloudController.isFrozen();
		reviewFreezeState.prevCloudWorldTime = CloudController.getFrozenWorldTime();
		reviewFreezeState.prevCloudTickProgress = CloudController.getFrozenTickProgress();
		reviewFreezeState.frozenEntityTickProgress = client.method_61966().method_60637(false);

		SunController.setAngleDegrees(timeOfDayToSkyAngleDegrees(client.field_1687.method_8532()));
		RenderPassCapture.temporaryEnvironmentSunLock = reviewFreezeState.prevTemporaryEnvironmentSunLock || !reviewFreezeState.prevSunLocked;
		CloudController.freeze(client.field_1687.method_75260(), client.method_61966().method_60637(false));

		reviewFreezeState.active = true;
	}

	/**
	 * Restores the session's entity poses, sun and clouds, then clears the snapshots so a later
	 * session starts fresh.
	 */
	private static void restoreReviewFreeze(){
		if(!reviewFreezeState.active){
			return;
		}

		class_310 client = class_310.method_1551();
		restoreFrozenEntities(client, reviewFreezeState.entitySnapshots);

		SunController.setAngleDegrees(reviewFreezeState.prevSunAngle * 360.0f);
		SunController.setLocked(reviewFreezeState.prevSunLocked);
		RenderPassCapture.temporaryEnvironmentSunLock = reviewFreezeState.prevTemporaryEnvironmentSunLock;

		if(reviewFreezeState.prevCloudFrozen){
			CloudController.freeze(reviewFreezeState.prevCloudWorldTime, reviewFreezeState.prevCloudTickProgress);
		}else{
			CloudController.unfreeze();
		}

		reviewFreezeState.entitySnapshots.clear();
		reviewFreezeState.active = false;
	}

	/**
	 * Matches by entity id; removed entities and entities without a snapshot are left alone.
	 */
	private static void restoreFrozenEntities(class_310 client, Map<Integer, EntityFreezeSnapshot> snapshots){
		if(client == null || client.field_1687 == null || snapshots == null || snapshots.isEmpty()){
			return;
		}

		for(class_1297 entity : client.field_1687.method_18112()){
			if(entity == null || entity.method_31481()){
				continue;
			}
			EntityFreezeSnapshot snapshot = snapshots.get(entity.method_5628());
			if(snapshot == null){
				continue;
			}
			snapshot.apply(entity);
		}
	}

	/**
	 * Example: time 6000 gives 0.25+0.25 = 0.5, hence 180 degrees; time 18000 gives 1.0, which
	 * wraps to 0; negative times wrap through floorMod.
	 */
	private static float timeOfDayToSkyAngleDegrees(long timeOfDay){
		long dayTicks = Math.floorMod(timeOfDay, 24000L);
		float skyAngle = ((float)dayTicks / 24000.0f + 0.25f) % 1.0f;
		return skyAngle * 360.0f;
	}

	/**
	 * An entity is snapshotted the first time it is seen; later calls pin it back to that
	 * snapshot.
	 */
	private static void freezeReviewEntities(class_310 client){
		if(client == null || client.field_1687 == null || !reviewFreezeState.active){
			return;
		}

		for(class_1297 entity : client.field_1687.method_18112()){
			if(entity == null || entity.method_31481()){
				continue;
			}
			EntityFreezeSnapshot snapshot = reviewFreezeState.entitySnapshots.computeIfAbsent(entity.method_5628(), ignored -> EntityFreezeSnapshot.capture(entity));
			snapshot.apply(entity);
		}
	}

	/**
	 * Entities that appear during the capture are snapshotted when first seen and held from then
	 * on.
	 */
	private static void freezeClientEntitiesForExport(class_310 client){
		PendingCapture p = pendingCapture;
		if(client == null || client.field_1687 == null || p == null){
			return;
		}

		for(class_1297 entity : client.field_1687.method_18112()){
			if(entity == null || entity.method_31481()){
				continue;
			}
			EntityFreezeSnapshot snapshot = p.frozenEntitySnapshots.computeIfAbsent(entity.method_5628(), ignored -> EntityFreezeSnapshot.capture(entity));
			snapshot.apply(entity);
		}
	}

	/**
	 * Example: pure green gives 0.7152 and white gives 1.0.
	 */
	private static float luminance(int argb){
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;
		return (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255.0f;
	}

	private static int clamp(int value, int min, int max){
		return Math.max(min, Math.min(max, value));
	}

	private static float clamp(float value, float min, float max){
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Snaps to the dominant axis and maps −1..1 to 0..255, with ties going to x, then y. Example:
	 * (0.2, 0.9, 0.1) becomes (127, 255, 127).
	 */
	private static int[] encodeDirectionalNormal(float nx, float ny, float nz){
		float ax = Math.abs(nx);
		float ay = Math.abs(ny);
		float az = Math.abs(nz);
		float qx = 0.0f;
		float qy = 0.0f;
		float qz = 0.0f;

		if(ax >= ay && ax >= az){
			qx = nx >= 0.0f ? 1.0f : -1.0f;
		}else if(ay >= az){
			qy = ny >= 0.0f ? 1.0f : -1.0f;
		}else{
			qz = nz >= 0.0f ? 1.0f : -1.0f;
		}

		return new int[]{
			(int)((qx * 0.5f + 0.5f) * 255.0f),
			(int)((qy * 0.5f + 0.5f) * 255.0f),
			(int)((qz * 0.5f + 0.5f) * 255.0f)
		};
	}

	/**
	 * Builds a camera basis from pitch and yaw and maps view x, y, z onto right, up and forward; a
	 * view straight up or down falls back to world X as right.
	 */
	private static float[] viewToWorldNormal(float nx, float ny, float nz, float camYaw, float camPitch){
		class_243 forward = class_243.method_1030(camPitch, camYaw).method_1029();
		class_243 worldUp = new class_243(0, 1, 0);

		class_243 right = forward.method_1036(worldUp);
		if(right.method_1027() < 1.0e-8){
			right = new class_243(1, 0, 0);
		}else{
			right = right.method_1029();
		}

		class_243 up = right.method_1036(forward);
		if(up.method_1027() < 1.0e-8){
			up = worldUp;
		}else{
			up = up.method_1029();
		}

		class_243 world = right.method_1021(nx).method_1019(up.method_1021(ny)).method_1019(forward.method_1021(nz));
		double len2 = world.method_1027();
		if(len2 > 1.0e-10){
			world = world.method_1021(1.0 / Math.sqrt(len2));
		}

		return new float[]{ (float)world.field_1352, (float)world.field_1351, (float)world.field_1350 };
	}

	/**
	 * Red goes in the low byte, as the image setters in this class expect. Example: packAbgr(255,
	 * 255, 0, 0) = 0xFF0000FF.
	 */
	private static int packAbgr(int a, int r, int g, int b){
		return ((a & 0xFF) << 24) | ((b & 0xFF) << 16) | ((g & 0xFF) << 8) | (r & 0xFF);
	}

	/**
	 * Swaps the red and blue bytes of a packed ARGB value, keeping alpha and green.
	 */
	private static int argbToAbgr(int argb){
		int a = (argb >>> 24) & 0xFF;
		int r = (argb >>> 16) & 0xFF;
		int g = (argb >>> 8) & 0xFF;
		int b = argb & 0xFF;
		return packAbgr(a, r, g, b);
	}

	/**
	 * Hides the HUD and turns entity shadows off once per capture, saving the originals for
	 * restoreCaptureOverrides.
	 */
	private static void applyCaptureOverrides(class_310 client, PendingCapture p){
		if(p.overridesApplied){
			return;
		}
		p.prevHudHidden = client.field_1690.field_1842;
		p.prevRenderShadows = client.field_1690.method_42435().method_41753();

		client.field_1690.field_1842 = true;
		client.field_1690.method_42435().method_41748(false);
		p.overridesApplied = true;
	}

	private static void restoreCaptureOverrides(class_310 client, PendingCapture p){
		if(!p.overridesApplied){
			return;
		}
		client.field_1690.field_1842 = p.prevHudHidden;
		client.field_1690.method_42435().method_41748(p.prevRenderShadows);
		p.overridesApplied = false;
	}

	/**
	 * Shadows are drawn only in capture frames that show terrain and entities and are not the part
	 * colour pass.
	 */
	private static void applyEntityShadowModeForCaptureFrame(class_310 client){
		if(client == null){
			return;
		}
		client.field_1690.method_42435().method_41748(shouldRenderEntityShadowsForCurrentCaptureFrame());
	}

	/**
	 * After an offscreen frame, shadows go back to off while overrides are active, else to the
	 * user's saved value.
	 */
	private static void restoreEntityShadowModeAfterCaptureFrame(class_310 client, PendingCapture p){
		if(client == null || p == null){
			return;
		}
		client.field_1690.method_42435().method_41748(p.overridesApplied ? false : p.prevRenderShadows);
	}

	private static boolean shouldRenderEntityShadowsForCurrentCaptureFrame(){
		return !RenderPassCapture.suppressTerrain
			&& !RenderPassCapture.terrainDepthOnly
			&& !RenderPassCapture.suppressAllEntities
			&& !RenderPassCapture.partColorPassActive;
	}

	private static boolean shouldBypassShadersForVanilla(PendingCapture p){
		return p != null && p.irisShadersActiveAtStart && needsVanillaDepthCapture(p);
	}

	/**
	 * Phases that need the shaded image are read from the visible frame instead of the offscreen
	 * target: shader vanilla, shader blocks-only, the shaded sky, and a VANILLA phase that does
	 * not bypass shaders. Shaders must also be live now.
	 */
	private static boolean shouldCaptureCurrentPhaseFromOuterFrame(PendingCapture p){
		if(p == null || !isIrisShadersActive() || !needsShaderSceneColor(p)){
			return false;
		}
		return p.phase == CapturePhase.SHADER_VANILLA
			|| p.phase == CapturePhase.SHADER_BLOCKS_ONLY
			|| (p.phase == CapturePhase.SKY_ONLY && shouldCaptureSkyOnlyWithShaderPack(p))
			|| (p.phase == CapturePhase.VANILLA && !shouldBypassShadersForVanilla(p));
	}

	/**
	 * Voxy discards exactly one frame per phase; Distant Horizons discards frames while its
	 * terrain is still loading.
	 */
	private static boolean shouldDiscardOuterFrameForFarTerrainSettle(PendingCapture p, CaptureRenderContext context){
		if(p != null && p.voxyOuterFrameSettledPhase != p.phase){
			if(RenderBackendCompat.shouldSettleVoxyTerrain(context)){
				p.voxyOuterFrameSettledPhase = p.phase;
				return true;
			}
			return RenderBackendCompat.shouldWaitForDistantHorizonsTerrain(context);
		}
		if(RenderBackendCompat.shouldWaitForDistantHorizonsTerrain(context)){
			return true;
		}
		return false;
	}

	private static boolean shouldCaptureSkyOnlyWithShaderPack(PendingCapture p){
		return p != null && p.irisShadersActiveAtStart && p.passes.contains(ExportPass.SKY_ONLY);
	}

	private static boolean needsShaderSceneColor(PendingCapture p){
		return p != null
			&& p.irisShadersActiveAtStart
			&& (p.passes.contains(ExportPass.VANILLA) || shouldUseIrisSceneColorMasks(p));
	}

	/**
	 * Any of the five scene-derived layers under a starting shader pack switches the capture to
	 * the mask pipeline.
	 */
	private static boolean shouldUseIrisSceneColorMasks(PendingCapture p){
		return p != null && p.irisShadersActiveAtStart && (
			p.passes.contains(ExportPass.NO_SKY)
			|| p.passes.contains(ExportPass.SKY_ONLY)
			|| p.passes.contains(ExportPass.BLOCKS_ONLY)
			|| p.passes.contains(ExportPass.ENTITIES_ONLY)
			|| p.passes.contains(ExportPass.ENTITY_MASK));
	}

	private static boolean needsPrimaryShaderSceneSnapshot(PendingCapture p){
		return p != null
			&& p.irisShadersActiveAtStart
			&& (p.passes.contains(ExportPass.NO_SKY) || p.passes.contains(ExportPass.ENTITIES_ONLY) || p.passes.contains(ExportPass.ENTITY_MASK));
	}

	/**
	 * NO_SKY under the mask pipeline is built from earlier captures, so it renders nothing of its
	 * own.
	 */
	private static boolean shouldDeriveCurrentPhaseWithoutRender(PendingCapture p){
		return shouldUseIrisSceneColorMasks(p)
			&& p.phase == CapturePhase.NO_SKY;
	}

	/**
	 * Under the mask pipeline the entity pass is depth-only; otherwise shaders are bypassed only
	 * when masks or the part map, not the entities-only colour, depend on it.
	 */
	private static boolean shouldBypassShadersForEntityPhase(PendingCapture p){
		if(p == null || !p.irisShadersActiveAtStart){
			return false;
		}

		if(shouldUseIrisSceneColorMasks(p)){
			return true;
		}

		if(p.passes.contains(ExportPass.ENTITIES_ONLY)){
			return false;
		}

		return p.passes.contains(ExportPass.ENTITY_MASK) || p.passes.contains(ExportPass.PART_MAP);
	}

	private static boolean shouldSuppressFarTerrainForShaderMaskPass(){
		return false;
	}

	/**
	 * ALL clears the three flags.
	 */
	private static void applyEntityFilterMode(EntityFilterMode mode){
		RenderPassCapture.renderOnlyMannequins = mode == EntityFilterMode.MANNEQUINS_ONLY;
		RenderPassCapture.suppressAllEntities = mode == EntityFilterMode.NONE;
		RenderPassCapture.suppressMannequins = mode == EntityFilterMode.OTHER_ENTITIES_ONLY;
	}

	private static EntityFilterMode aoEntityFilterMode(){
		if(prefAoMapIncludeMannequins && prefAoMapIncludeOtherEntities){
			return EntityFilterMode.ALL;
		}
		if(prefAoMapIncludeMannequins){
			return EntityFilterMode.MANNEQUINS_ONLY;
		}
		if(prefAoMapIncludeOtherEntities){
			return EntityFilterMode.OTHER_ENTITIES_ONLY;
		}
		return EntityFilterMode.NONE;
	}

	private static EntityFilterMode entitiesOnlyFilterMode(){
		return entityFilterMode(prefEntitiesOnlyIncludeMannequins, prefEntitiesOnlyIncludeOtherEntities);
	}

    private static EntityFilterMode entityMaskFilterMode() {
        return entityFilterMode(prefEntityMaskIncludeMannequins, prefEntityMaskIncludeOtherEntities);
    }

    private static EntityFilterMode partMapFilterMode() {
        return entityFilterMode(prefPartMapIncludeMannequins, prefPartMapIncludeOtherEntities);
    }

    private static EntityFilterMode entityFilterMode(boolean includeMannequins, boolean includeOtherEntities) {
        if (includeMannequins && includeOtherEntities) return EntityFilterMode.ALL;
        if (includeMannequins) return EntityFilterMode.MANNEQUINS_ONLY;
        if (includeOtherEntities) return EntityFilterMode.OTHER_ENTITIES_ONLY;
        return EntityFilterMode.NONE;
    }

    private static EntityFilterMode primaryEntityPhaseFilterMode(PendingCapture p) {
        if (p.passes.contains(ExportPass.ENTITIES_ONLY)) return entitiesOnlyFilterMode();
        if (p.passes.contains(ExportPass.ENTITY_MASK)) return entityMaskFilterMode();
        if (p.passes.contains(ExportPass.PART_MAP)) return partMapFilterMode();
        return EntityFilterMode.ALL;
    }

    private static boolean needsEntityCapture(PendingCapture p) {
        return p.passes.contains(ExportPass.ENTITIES_ONLY) || p.passes.contains(ExportPass.ENTITY_MASK);
    }

    private static boolean needsTerrainMaskCapture(PendingCapture p) {
        return shouldUseIrisSceneColorMasks(p)
            && (p.passes.contains(ExportPass.NO_SKY) || p.passes.contains(ExportPass.BLOCKS_ONLY));
    }

    private static boolean needsMannequinMaskCapture(PendingCapture p) {
        return shouldUseIrisSceneColorMasks(p)
            && (p.passes.contains(ExportPass.NO_SKY)
            || (p.passes.contains(ExportPass.ENTITIES_ONLY) && prefEntitiesOnlyIncludeMannequins)
            || (p.passes.contains(ExportPass.ENTITY_MASK) && prefEntityMaskIncludeMannequins));
    }

    private static boolean needsOtherEntityMaskCapture(PendingCapture p) {
        return shouldUseIrisSceneColorMasks(p)
            && (p.passes.contains(ExportPass.NO_SKY)
            || (p.passes.contains(ExportPass.ENTITIES_ONLY) && prefEntitiesOnlyIncludeOtherEntities)
            || (p.passes.contains(ExportPass.ENTITY_MASK) && prefEntityMaskIncludeOtherEntities));
    }

    private static boolean needsMoreIrisSceneMaskCaptures(PendingCapture p) {
        return p != null
            && ((needsMannequinMaskCapture(p) && !p.mannequinMaskPhaseCaptured)
            || (needsOtherEntityMaskCapture(p) && !p.otherEntityMaskPhaseCaptured));
    }

    private static boolean shouldSplitIrisEntityMaskPhase(PendingCapture p) {
        return p != null
            && p.irisShadersActiveAtStart
            && p.passes.contains(ExportPass.ENTITIES_ONLY)
            && p.passes.contains(ExportPass.ENTITY_MASK);
    }

    /**
     * The mask gets its own frame only outside the mask pipeline, when both entity layers are
     * requested and their filters differ or the Iris split rule applies.
     */
    private static boolean shouldUseSeparateEntityMaskPhase(PendingCapture p) {
        if (shouldUseIrisSceneColorMasks(p)) return false;
        return p.passes.contains(ExportPass.ENTITY_MASK)
            && p.passes.contains(ExportPass.ENTITIES_ONLY)
            && (shouldSplitIrisEntityMaskPhase(p)
            || entitiesOnlyFilterMode() != entityMaskFilterMode());
    }

    /**
     * Terrain is hidden with the entity-mask filter, shaders are bypassed and depth is armed
     * leniently; PREPARE_ENTITY_MASK_COLOR then leads to ENTITY_MASK.
     */
    private static void scheduleEntityMaskPass(PendingCapture p) {
        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressTerrain = true;
        applyEntityFilterMode(entityMaskFilterMode());
        RenderPassCapture.bypassShaders = true;
        armDepthCapture(true, true);
        setPhase(p, CapturePhase.PREPARE_ENTITY_MASK_COLOR);
    }

    /**
     * Depth layers, entity occlusion and Iris masks all need the vanilla scene depth.
     */
    private static boolean needsVanillaDepthCapture(PendingCapture p) {
        return needsVanillaDepthCapture(p.passes)
            || needsEntityOcclusionDepth(p)
            || needsIrisSceneDepthMasks(p);
    }

    private static boolean needsEntityOcclusionDepth(PendingCapture p) {
        return p != null && (p.passes.contains(ExportPass.ENTITIES_ONLY)
            || p.passes.contains(ExportPass.ENTITY_MASK));
    }

    private static boolean needsIrisSceneDepthMasks(PendingCapture p) {
        return shouldUseIrisSceneColorMasks(p)
            && (p.passes.contains(ExportPass.NO_SKY)
            || p.passes.contains(ExportPass.BLOCKS_ONLY)
            || p.passes.contains(ExportPass.ENTITIES_ONLY)
            || p.passes.contains(ExportPass.ENTITY_MASK));
    }

    private static boolean needsNormalMapCloudlessDepthCapture(PendingCapture p) {
        return p.passes.contains(ExportPass.NORMALS)
            && !shouldUsePrimarySceneDepthForNormals(p);
    }

    private static boolean needsCloudlessDepthCapture(PendingCapture p) {
        return p != null
            && (needsNormalMapCloudlessDepthCapture(p)
            || p.passes.contains(ExportPass.DEPTH_MAP));
    }

    private static boolean shouldUsePrimarySceneDepthForNormals(PendingCapture p) {
        return p != null
            && !p.previewCapture
            && p.irisShadersActiveAtStart
            && shouldUseIrisSceneColorMasks(p)
            && p.irisSceneCaptureW > 0
            && p.irisSceneCaptureH > 0;
    }

    /**
     * Under shaders, when the shaded frame is needed and vanilla depth must be taken unshaded, the
     * two cannot come from one frame.
     */
    private static boolean needsSeparateShaderVanillaPass(PendingCapture p) {
        return p != null
            && p.irisShadersActiveAtStart
            && needsShaderSceneColor(p)
            && needsVanillaDepthCapture(p)
            && shouldBypassShadersForVanilla(p);
    }

    /**
     * True when the vanilla phase only supplies depth, in which case clouds are hidden for it.
     */
    private static boolean shouldUseVanillaPhaseForDepthOnly(PendingCapture p) {
        return p != null
            && needsVanillaDepthCapture(p)
            && !p.passes.contains(ExportPass.VANILLA)
            && !p.passes.contains(ExportPass.AO_MAP)
            && !needsShaderSceneColor(p);
    }

    private static boolean needsVanillaDepthCapture(EnumSet<ExportPass> passes) {
        return passes.contains(ExportPass.NORMALS)
            || passes.contains(ExportPass.DEPTH_MAP)
            || passes.contains(ExportPass.AO_MAP);
    }

    private static boolean needsBlocksOnlyCapture(PendingCapture p) {
        return p.passes.contains(ExportPass.BLOCKS_ONLY);
    }

    private static boolean shouldPrepareVanillaCaptureFrame(PendingCapture p) {
        return needsVanillaDepthCapture(p);
    }

    private static boolean shouldMaskEntitiesOnlyBackground() {
        return true;
    }

    private static boolean shouldMaskBlocksOnlyBackground() {
        return true;
    }

    /**
     * Clears the capture flags listed here, including armed depth, and resets renderOnlyEntityId
     * to -1.
     */
    private static void resetRenderPassFlags() {
        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressClouds = false;
        RenderPassCapture.suppressTerrain = false;
        RenderPassCapture.suppressFarTerrain = false;
        RenderPassCapture.suppressParticles = false;
        RenderPassCapture.terrainDepthOnly = false;
        RenderPassCapture.renderOnlyMannequins = false;
        RenderPassCapture.renderOnlyEntityId = -1;
        RenderPassCapture.suppressAllEntities = false;
        RenderPassCapture.suppressMannequins = false;
        RenderPassCapture.captureDepthThisFrame = false;
        RenderPassCapture.lenientDepthCapture = false;
        RenderPassCapture.bypassShaders = false;
        RenderPassCapture.bypassShadersForDepthCapture = false;
        RenderPassCapture.partColorPassActive = false;
        RenderPassCapture.suppressShading = false;
        RenderPassCapture.suppressBlockAmbientOcclusion = false;
        RenderPassCapture.suppressBlockMeshShading = false;
        RenderPassCapture.forceFullBrightLightmap = false;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Preference loading
    // ═══════════════════════════════════════════════════════════════

    private static void loadExportPrefs() {
        // Missing keys keep their defaults, and keys read before a parse error keep their loaded
        // values. Old exclusion keys, the single AO entity key and the numeric scale are honoured
        // only when their newer keys are absent.
        if (!Files.exists(EXPORT_PREFS_FILE)) return;
        try {
            String json = Files.readString(EXPORT_PREFS_FILE).trim();
            if (json.isEmpty()) return;
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            if (obj.has("advancedNormals")) prefAdvancedNormals = obj.get("advancedNormals").getAsBoolean();
            if (obj.has("depthMapStart")) prefDepthStart = obj.get("depthMapStart").getAsFloat();
            if (obj.has("depthMapEnd")) prefDepthEnd = obj.get("depthMapEnd").getAsFloat();
            if (obj.has("depthMapInvert")) prefDepthInvert = obj.get("depthMapInvert").getAsBoolean();
            if (obj.has("entitiesOnlyIncludeMannequins")) prefEntitiesOnlyIncludeMannequins = obj.get("entitiesOnlyIncludeMannequins").getAsBoolean();
            if (obj.has("entitiesOnlyIncludeOtherEntities")) prefEntitiesOnlyIncludeOtherEntities = obj.get("entitiesOnlyIncludeOtherEntities").getAsBoolean();
            if (obj.has("entityMaskIncludeMannequins")) prefEntityMaskIncludeMannequins = obj.get("entityMaskIncludeMannequins").getAsBoolean();
            if (obj.has("entityMaskIncludeOtherEntities")) prefEntityMaskIncludeOtherEntities = obj.get("entityMaskIncludeOtherEntities").getAsBoolean();
            if (obj.has("partMapIncludeMannequins")) prefPartMapIncludeMannequins = obj.get("partMapIncludeMannequins").getAsBoolean();
            if (obj.has("partMapIncludeOtherEntities")) prefPartMapIncludeOtherEntities = obj.get("partMapIncludeOtherEntities").getAsBoolean();
            // Older exclusion keys are honoured only when the newer inclusion key is absent
            if (obj.has("entitiesOnlyExcludeOtherEntities") && !obj.has("entitiesOnlyIncludeOtherEntities"))
                prefEntitiesOnlyIncludeOtherEntities = !obj.get("entitiesOnlyExcludeOtherEntities").getAsBoolean();
            if (obj.has("entityMaskExcludeOtherEntities") && !obj.has("entityMaskIncludeOtherEntities"))
                prefEntityMaskIncludeOtherEntities = !obj.get("entityMaskExcludeOtherEntities").getAsBoolean();
            if (obj.has("partMapExcludeOtherEntities") && !obj.has("partMapIncludeOtherEntities"))
                prefPartMapIncludeOtherEntities = !obj.get("partMapExcludeOtherEntities").getAsBoolean();
            if (obj.has("aoMapIncludeMannequins")) prefAoMapIncludeMannequins = obj.get("aoMapIncludeMannequins").getAsBoolean();
            if (obj.has("aoMapIncludeOtherEntities")) prefAoMapIncludeOtherEntities = obj.get("aoMapIncludeOtherEntities").getAsBoolean();
            if (obj.has("aoMapIncludeClouds")) prefAoMapIncludeClouds = obj.get("aoMapIncludeClouds").getAsBoolean();
            if (obj.has("aoMapIncludeTerrain")) prefAoMapIncludeTerrain = obj.get("aoMapIncludeTerrain").getAsBoolean();
            if (obj.has("aoMapIncludeEntities") && !obj.has("aoMapIncludeMannequins") && !obj.has("aoMapIncludeOtherEntities")) {
                boolean includeEntities = obj.get("aoMapIncludeEntities").getAsBoolean();
                prefAoMapIncludeMannequins = includeEntities;
                prefAoMapIncludeOtherEntities = includeEntities;
            }
            // Clamped as in setAoMapSettings, so a stored 5.0 loads as 2.0.
            if (obj.has("aoMapStrength")) prefAoMapStrength = clamp(obj.get("aoMapStrength").getAsFloat(), 0.25F, 2.0F);
            if (obj.has("antiAliasing")) {
                try {
                    prefAntiAliasingMode = AntiAliasingMode.valueOf(obj.get("antiAliasing").getAsString());
                } catch (IllegalArgumentException ignored) {
                }
            } else if (obj.has("supersampleScale")) {
                int s = obj.get("supersampleScale").getAsInt();
                // Scale 1 maps to OFF; other values are ignored.
                if (s == 1 || s == 2 || s == 4) prefAntiAliasingMode = antiAliasingFromLegacyScale(s);
            }
            if (obj.has("msaa")) {}
            if (obj.has("resolution")) {
                try {
                    String resolutionName = obj.get("resolution").getAsString();
                    // The former 8K option falls back to 4K
                    if ("UHD_8K".equals(resolutionName)) {
                        prefResolution = ExportResolution.UHD_4K;
                    } else {
                        prefResolution = ExportResolution.valueOf(resolutionName);
                    }
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to load export preferences", e);
        }
    }

    /**
     * Maps an old supersample factor to a mode: 2 and 4 to SSAA, anything else to OFF.
     */
    private static AntiAliasingMode antiAliasingFromLegacyScale(int scale) {
        return switch (scale) {
            case 2 -> AntiAliasingMode.SSAA_2X;
            case 4 -> AntiAliasingMode.SSAA_4X;
            default -> AntiAliasingMode.OFF;
        };
    }

    public static void flushExportPrefs() {
        flushPendingExportPrefsSave(true);
    }

    /**
     * Each change restarts the debounce window.
     */
    private static void queueExportPrefsSave() {
        exportPrefsDirty = true;
        exportPrefsDirtySinceMs = class_156.method_658();
    }

    /**
     * Ticks call this with force false, saving once 350 ms have passed since the latest change;
     * force true saves at once.
     */
    private static void flushPendingExportPrefsSave(boolean force) {
        if (!exportPrefsDirty) return;
        long now = class_156.method_658();
        if (!force && now - exportPrefsDirtySinceMs < EXPORT_PREFS_SAVE_DELAY_MS) return;
        saveExportPrefsNow();
    }

    /**
     * Clears the dirty flag first; on failure it marks the preferences dirty again with a new
     * timestamp so a later flush retries. The scale is also written as supersampleScale, which
     * loadExportPrefs reads when antiAliasing is missing.
     */
    private static void saveExportPrefsNow() {
        exportPrefsDirty = false;
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("advancedNormals", prefAdvancedNormals);
            obj.addProperty("depthMapStart", prefDepthStart);
            obj.addProperty("depthMapEnd", prefDepthEnd);
            obj.addProperty("depthMapInvert", prefDepthInvert);
            obj.addProperty("entitiesOnlyIncludeMannequins", prefEntitiesOnlyIncludeMannequins);
            obj.addProperty("entitiesOnlyIncludeOtherEntities", prefEntitiesOnlyIncludeOtherEntities);
            obj.addProperty("entityMaskIncludeMannequins", prefEntityMaskIncludeMannequins);
            obj.addProperty("entityMaskIncludeOtherEntities", prefEntityMaskIncludeOtherEntities);
            obj.addProperty("partMapIncludeMannequins", prefPartMapIncludeMannequins);
            obj.addProperty("partMapIncludeOtherEntities", prefPartMapIncludeOtherEntities);
            obj.addProperty("aoMapIncludeMannequins", prefAoMapIncludeMannequins);
            obj.addProperty("aoMapIncludeOtherEntities", prefAoMapIncludeOtherEntities);
            obj.addProperty("aoMapIncludeClouds", prefAoMapIncludeClouds);
            obj.addProperty("aoMapIncludeTerrain", prefAoMapIncludeTerrain);
            obj.addProperty("aoMapStrength", prefAoMapStrength);
            obj.addProperty("antiAliasing", prefAntiAliasingMode.name());
            obj.addProperty("supersampleScale", prefAntiAliasingMode.supersampleScale());
            obj.addProperty("resolution", prefResolution.name());
            Files.createDirectories(EXPORT_PREFS_FILE.getParent());
            Files.writeString(EXPORT_PREFS_FILE, obj.toString());
        } catch (IOException e) {
            exportPrefsDirty = true;
            exportPrefsDirtySinceMs = class_156.method_658();
            Mannequin.LOGGER.warn("Failed to save export preferences", e);
        }
    }

}
