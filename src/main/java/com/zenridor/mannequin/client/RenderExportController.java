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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;

@Environment(EnvType.CLIENT)
public final class RenderExportController {
    /**
     * Only static members and nested types; the class is never instantiated.
     */
    private RenderExportController() {
    }

    @Environment(EnvType.CLIENT)
    public static class LazyExport {
        private Supplier<class_1011> processor;
        private Runnable cleanup;
        private class_1011 processedImage;

        public LazyExport(Supplier<class_1011> processor, Runnable cleanup) {
            this.processor = processor;
            this.cleanup = cleanup;
        }

        /**
         * The processor is dropped in the finally block, so a build that throws is never retried.
         * Later calls then return null instead of rebuilding.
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
                    this.processor = null;
                }
            }
            return this.processedImage;
        }

        /**
         * Closing before any get() still runs the cleanup. Closing after get() also closes the
         * cached image, which callers must not use afterwards.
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

    @Environment(EnvType.CLIENT)
    public static class DepthMapLazyExport extends LazyExport {
        private final float[] depth;
        private final int width;
        private final int height;
        private final float farPlane;
        private final AntiAliasingMode antiAliasingMode;
        private final int supersampleScale;
        private final int outputW;
        private final int outputH;
        private float startDist;
        private float depthRange;
        private boolean inverted;
        /**
         * Hides LazyExport's field of the same name; only this subclass's methods read this one.
         */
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
            // Preview captures pass 0 as the output size instead of the requested width and
            // height.
            this.outputW = previewCapture ? 0 : outputW;
            this.outputH = previewCapture ? 0 : outputH;
            this.startDist = startDist;
            this.depthRange = depthRange;
            this.inverted = inverted;
        }

        /**
         * Changes smaller than 1.0E-4 in both distances are treated as equal when the inverted
         * flag also matches. Such calls keep the cached image, so small slider jitter does not
         * force a rebuild.
         */
        public synchronized void setDepthSettings(float startDist, float depthRange, boolean inverted) {
            if (Math.abs(this.startDist - startDist) < 1.0E-4F && Math.abs(this.depthRange - depthRange) < 1.0E-4F && this.inverted == inverted) {
                return;
            }
            this.startDist = startDist;
            this.depthRange = depthRange;
            this.inverted = inverted;
            // The next get() rebuilds from the retained depth array with the new settings.
            if (this.processedImage != null) {
                this.processedImage.close();
                this.processedImage = null;
            }
        }

        @Override
        public synchronized class_1011 get() {
            if (this.processedImage == null) {
                // The depth array is held by reference, not copied, so it must not be changed
                // while this export is alive.
                class_1011 depthMap = depthToLinearGrayscale(this.depth, this.width, this.height, this.startDist, this.depthRange, this.farPlane, this.inverted);
                try {
                    this.processedImage = processPassImage(depthMap, this.antiAliasingMode, this.supersampleScale, this.outputW, this.outputH);
                } finally {
                    // The intermediate grayscale image is closed even if processing throws; only
                    // the processed result stays cached.
                    depthMap.close();
                }
            }
            return this.processedImage;
        }

        @Override
        public synchronized void close() {
            if (this.processedImage != null) {
                this.processedImage.close();
                this.processedImage = null;
            }
        }
    }

    @Environment(EnvType.CLIENT)
    public static class AoMapLazyExport extends LazyExport {
        /**
         * The largest float value below 1.0f.
         */
        private static final float AO_FAR_DEPTH_CUTOFF = 0.99999994F;
        private SharedNativeImage vanillaImage;
        private SharedNativeImage noShadingImage;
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
        private class_1011 baseImage;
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
            // Takes a reference for this export, so the caller keeps its own. A null argument
            // fails here with a NullPointerException.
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

        public synchronized void setVanillaImage(SharedNativeImage image) {
            // An image that has already been released to zero is ignored, and the current source
            // stays in place.
            if (image == null || image.image() == null) {
                return;
            }
            if (this.vanillaImage != null) {
                // The old source is released before the new one is retained. It is only closed if
                // this export held the last reference.
                this.vanillaImage.release();
            }
            image.retain();
            this.vanillaImage = image;
            this.clearBaseImage();
            this.clearProcessedImage();
        }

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

        public synchronized void setDepth(float[] depth, int depthWidth, int depthHeight) {
            // Invalid depth input is ignored, keeping the previous depth and caches.
            if (depth == null || depthWidth <= 0 || depthHeight <= 0) {
                return;
            }
            this.depth = depth;
            this.depthWidth = depthWidth;
            this.depthHeight = depthHeight;
            this.clearBaseImage();
            this.clearProcessedImage();
        }

        public synchronized void setAoSettings(boolean includeMannequins, boolean includeOtherEntities, boolean includeClouds, boolean includeTerrain, float strength) {
            // Only the inclusion toggles feed the base image. A change in strength alone keeps the
            // base image, for example going from 1.0 to 0.5 only rebuilds the processed image.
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

        @Override
        public synchronized class_1011 get() {
            if (this.processedImage == null) {
                // Strength is applied on top of the cached base image, so tuning it skips
                // re-deriving the lighting map.
                class_1011 strengthened = applyAmbientOcclusionStrength(this.getBaseImage(), this.strength);
                try {
                    this.processedImage = processPassImage(strengthened, this.antiAliasingMode, this.supersampleScale, this.outputW, this.outputH);
                } finally {
                    // The strengthened copy is a temporary and is closed even if processing
                    // throws.
                    strengthened.close();
                }
            }
            return this.processedImage;
        }

        @Override
        public synchronized void close() {
            // Caches are closed first, then the shared source images are released. Each source is
            // only closed when its last holder releases it.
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
         * Synchronized and reentrant, so it is also safe to call from get(), which already holds
         * the lock.
         */
        private synchronized class_1011 getBaseImage() {
            if (this.baseImage == null) {
                class_1011 vanilla = this.vanillaImage == null ? null : this.vanillaImage.image();
                class_1011 noShading = this.noShadingImage == null ? null : this.noShadingImage.image();
                // Without both captures there is nothing to compare, so a plain white image stands
                // in. It takes the vanilla image's size, or 1×1 when there is no vanilla image.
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

        private void clearBaseImage() {
            if (this.baseImage != null) {
                this.baseImage.close();
                this.baseImage = null;
            }
        }

        private void clearProcessedImage() {
            if (this.processedImage != null) {
                this.processedImage.close();
                this.processedImage = null;
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class SharedNativeImage {
        private class_1011 image;
        /**
         * Starts at 1 for the creator, who must call release() like every other holder.
         */
        private int refCount = 1;

        private SharedNativeImage(class_1011 image) {
            this.image = image;
        }

        private synchronized class_1011 image() {
            return this.image;
        }

        private synchronized void retain() {
            // After the image is closed, retain() does nothing, so a closed image cannot be
            // revived.
            if (this.image != null) {
                this.refCount++;
            }
        }

        private synchronized void release() {
            // Extra releases after the close are ignored, and the count never drives a second
            // close.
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

    @Environment(EnvType.CLIENT)
    private static final class ExportEncoderThreadFactory implements ThreadFactory {
        private final AtomicInteger nextId = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Thread names are numbered from 1 in creation order.
            Thread thread = new Thread(runnable, "Mannequin Export Encoder " + this.nextId.getAndIncrement());
            // Daemon threads, so pending encodes never keep the JVM running on exit.
            thread.setDaemon(true);
            return thread;
        }
    }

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

        AntiAliasingMode next() {
            AntiAliasingMode[] vals = values();
            // Cycles in declaration order, and OFF wraps back to FXAA. Reordering the constants
            // changes the cycle.
            return vals[(ordinal() + 1) % vals.length];
        }

        String label() { return this.label; }
        int supersampleScale() { return this.supersampleScale; }
        /**
         * True only for the SSAA modes; FXAA, SMAA and OFF all have scale 1.
         */
        boolean isSupersampled() { return this.supersampleScale > 1; }
    }

    @Environment(EnvType.CLIENT)
    enum ExportResolution {
        /**
         * A size of 0 means "use the window size"; see resolveWidth and resolveHeight.
         */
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
            // Wraps from UHD_4K back to WINDOW.
            return vals[(ordinal() + 1) % vals.length];
        }

        int resolveWidth(int windowW)    { return this.width  > 0 ? this.width  : windowW; }
        int resolveHeight(int windowH)   { return this.height > 0 ? this.height : windowH; }
    }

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
        final Map<Integer, EntityFreezeSnapshot> entitySnapshots = new HashMap<>();
    }

    @Environment(EnvType.CLIENT)
    private record LayerStatus(LayerCaptureState state, String reason) {
        private static LayerStatus ready() {
            // A ready status carries an empty reason rather than null.
            return new LayerStatus(LayerCaptureState.READY, "");
        }

        private static LayerStatus of(CaptureFailure failure) {
            return new LayerStatus(failure.state(), failure.reason());
        }
    }

    private static final Path EXPORT_DIR_DEFAULT = FabricLoader.getInstance().getConfigDir().resolve("mannequin_exports");
    private static final Path EXPORT_DIR_FILE    = FabricLoader.getInstance().getConfigDir().resolve("mannequin_export_dir.txt");
    /**
     * Produces 8 date digits, an underscore and 6 time digits, so names sort alphabetically in
     * time order.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final int REVIEW_CAPTURE_MAX_DIMENSION = 1280;
    private static final long EXPORT_PREFS_SAVE_DELAY_MS = 350L;
    /**
     * Leaves one core free and caps the pool at 4. For example, 8 processors give 4 threads, 3
     * give 2, and 1 or 2 give 1.
     */
    private static final int EXPORT_ENCODER_THREADS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
    private static final int FAST_EXPORT_PNG_COMPRESSION_LEVEL = 1;
    private static final ExecutorService EXPORT_ENCODER_EXECUTOR =
        Executors.newFixedThreadPool(EXPORT_ENCODER_THREADS, new ExportEncoderThreadFactory());
    private static final Object PNG_COMPRESSION_LOCK = new Object();
    private static int activeFastPngExports = 0;
    private static int previousPngCompressionLevel = -1;
    /**
     * Runs during class initialization, after the two paths above are set but before
     * EXPORT_PREFS_FILE below is assigned.
     */
    private static Path exportDirectory = loadExportDirectorySetting();
    private static boolean exportPrefsDirty = false;
    private static long exportPrefsDirtySinceMs = 0L;

    private static final Path EXPORT_PREFS_FILE =
        FabricLoader.getInstance().getConfigDir().resolve("mannequin_export_prefs.json");

    // ── Secondary export toggles ──────────────────────────────────────────────
    private static boolean prefAdvancedNormals = false;

    private static final float DEFAULT_AO_MAP_STRENGTH = 1.0f;
    static float prefDepthStart = 0f;
    static float prefDepthEnd = 128f;
    private static boolean prefDepthInvert = false;
    // Per-map entity inclusion toggles (mannequins + other mobs, independently controllable)
    private static boolean prefEntitiesOnlyIncludeMannequins = true;
    private static boolean prefEntitiesOnlyIncludeOtherEntities = false;
    private static boolean prefEntityMaskIncludeMannequins = true;
    private static boolean prefEntityMaskIncludeOtherEntities = false;
    private static boolean prefPartMapIncludeMannequins = true;
    private static boolean prefPartMapIncludeOtherEntities = false;
    private static boolean prefAoMapIncludeMannequins = true;
    private static boolean prefAoMapIncludeOtherEntities = true;
    private static boolean prefAoMapIncludeClouds = true;
    private static boolean prefAoMapIncludeTerrain = true;
    private static float prefAoMapStrength = DEFAULT_AO_MAP_STRENGTH;

    // ── Anti-aliasing mode ────────────────────────────────────────────────────
    private static AntiAliasingMode prefAntiAliasingMode = AntiAliasingMode.FXAA;

    private static ExportResolution prefResolution = ExportResolution.WINDOW;

    private static PendingCapture pendingCapture;

    // Load saved export preferences before the remaining state is set up
    static {
        // Static initializers run in textual order. When this block runs, the non-constant fields
        // declared below it still hold their defaults. Their initializers run afterwards and
        // overwrite anything stored into them here.
        loadExportPrefs();
    }

    private static final Map<ExportPass, LayerStatus> lastLayerStatuses = new EnumMap<>(ExportPass.class);

    private static CaptureValidationReport lastCaptureValidationReport = CaptureValidationReport.empty();

    private static final ReviewFreezeState reviewFreezeState = new ReviewFreezeState();

    private static final int LIGHTING_RESTORE_RELOAD_TICKS = 8;
    private static final int FLAT_LIGHTING_SYNC_REBUILD_SETTLE_TICKS = 2;
    private static final int FLAT_LIGHTING_ASYNC_REBUILD_MAX_TICKS = 200;
    private static final int IRIS_SHADER_TOGGLE_SETTLE_TICKS = 20;
    private static final int IRIS_SHADER_CAPTURE_SETTLE_TICKS = 20;
    private static final int IRIS_SHADER_RESTORE_SETTLE_TICKS = 40;
    private static final int REQUIRED_DEPTH_MASK_MAX_RETRIES = 5;

    private static int lightingRestoreReloadTicks = 0;

    /**
    * True while a background capture pass is running.
    */
    public static volatile boolean isBackgroundCapturing = false;

    // ── Outer-frame suppression flags ─────────────────────────────────────────

    private static boolean outerFrameSuppressedSky = false;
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

    private static boolean outerFrameHudHidden = false;

    private static boolean outerFrameEntityShadows = false;

    // True only for the single depth-only frame capture
    private static boolean outerFrameCaptureDepthThisFrame = false;

    private static boolean outerFrameLenientDepthCapture = false;
    private static boolean outerFrameBypassShadersForDepthCapture = false;

    private static GpuBufferSlice savedFogBeforePartMap = null;

    // -- Magenta chroma key for alpha cutout --
    private static final int[] MAGENTA_KEY = { 255, 0, 255, 60 };

}
