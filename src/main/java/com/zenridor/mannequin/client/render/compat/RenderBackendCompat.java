/*
 * Detects which rendering mods are installed and routes capture work to the bridge objects IRIS,
 * VOXY, DISTANT_HORIZONS and SODIUM_TERRAIN. Nearly every entry point calls initialize() first, so
 * detection runs lazily on first use and only once. beginCapture and beginVoxyCapture store the
 * context, and optionally a framebuffer, in thread-locals and then call each bridge's begin. The
 * AutoCloseable scope they return ends the bridges and clears that state. The push methods
 * override capture size, aspect ratio and FOV for the current thread. Each returns a scope that
 * restores the earlier value, and the getActive* queries read these overrides together with the
 * active framebuffer.
 */
package com.zenridor.mannequin.client.render.compat;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.RenderExportController;
import com.zenridor.mannequin.client.render.capture.CaptureRequest;
import com.zenridor.mannequin.client.render.capture.CaptureValidationReport;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11C;

/**
 * Cross-mod renderer compatibility facade for Mannequin captures.
 *
 * <p>Owns Mannequin's integrations with third-party rendering mods (Sodium,
 * Iris, Voxy, Distant Horizons).</p>
 *
 * <p>Public surface:</p>
 * <ul>
 *   <li>{@link #initialize()} &mdash; detects installed backends and logs a
 *       single-line banner of their versions.</li>
 *   <li>{@link #beginCapture(CaptureRenderContext)} &mdash; opens the per-pass
 *       backend mode with an AutoCloseable scope.</li>
 *   <li>{@link #reloadTerrainForCapture(class_310, String)} &mdash; terrain reload
 *       used before a capture.</li>
 *   <li>{@link #isTerrainRenderComplete(class_310)} &mdash; reports whether terrain
 *       rebuilding has finished.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class RenderBackendCompat {
    /**
     * Set on the first initialize() call and never cleared, so detection and bridge setup run once
     * for the life of the class.
     */
    private static boolean initialized;
    /**
     * Cached result of the "sodium" mod check, read by isSodiumLoaded and handed to SODIUM_TERRAIN
     * during initialize().
     */
    private static boolean sodiumLoaded;
    /**
     * Guards logDetectedBackends so the version banner is written at most once.
     */
    private static boolean logged;

    private static final IrisShaderBridge IRIS = new IrisShaderBridge();
    private static final VoxyBridge VOXY = new VoxyBridge();
    /**
     * Not final: it starts as an anonymous DistantHorizonsBackend that adds no members of its own,
     * and initialize() replaces it with DistantHorizonsBridge only when the distanthorizons mod is
     * loaded and the bridge constructs without error.
     */
    private static DistantHorizonsBackend DISTANT_HORIZONS = new DistantHorizonsBackend() {};
    private static final SodiumTerrainBridge SODIUM_TERRAIN = new SodiumTerrainBridge();

    /**
     * Capture state is kept per thread, so values set by beginCapture on one thread are invisible
     * to getters on any other thread, and each entry has to be removed when its capture ends so it
     * does not reach later renders on that thread.
     */
    private static final ThreadLocal<CaptureRenderContext> ACTIVE_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<class_276> ACTIVE_FRAMEBUFFER = new ThreadLocal<>();
    /**
     * Stored as {width, height}, both raised to at least 1 by pushForcedCaptureSize; the width and
     * height getters read it only when no framebuffer is active.
     */
    private static final ThreadLocal<int[]> FORCED_CAPTURE_SIZE = new ThreadLocal<>();
    private static final ThreadLocal<Float> FORCED_CAPTURE_ASPECT_RATIO = new ThreadLocal<>();
    private static final ThreadLocal<Float> FORCED_CAPTURE_FOV = new ThreadLocal<>();

    private RenderBackendCompat() {
    }

    public static void initialize() {
        // The flag is set before any bridge is initialized, so a nested call made while a bridge
        // initializes returns at once instead of recursing, and a step that throws is not retried
        // on a later call.
        if (initialized) {
            return;
        }
        initialized = true;

        FabricLoader loader = FabricLoader.getInstance();
        sodiumLoaded = loader.isModLoaded("sodium");

        IRIS.initialize();
        VOXY.initialize();
        if (loader.isModLoaded("distanthorizons")) {
            // Constructing the bridge loads the mod's classes, so a missing or mismatched class
            // shows up here as a LinkageError; in that case only a warning is logged and the
            // default instance stays in place.
            try {
                DISTANT_HORIZONS = new DistantHorizonsBridge();
            } catch (LinkageError | RuntimeException e) {
                Mannequin.LOGGER.warn("[Mannequin] Distant Horizons detected but bridge could not load: {}", e.getMessage());
            }
        }
        // Runs on whichever instance is now held, so the default backend is initialized when the
        // mod is absent or the bridge failed to load.
        DISTANT_HORIZONS.initialize();
        SODIUM_TERRAIN.initialize(sodiumLoaded);
        logDetectedBackends();
    }

    public static boolean isSodiumLoaded() {
        initialize();
        return sodiumLoaded;
    }

    public static boolean isIrisLoaded() {
        initialize();
        return IRIS.isLoaded();
    }

    public static boolean isVoxyLoaded() {
        initialize();
        return VOXY.isLoaded();
    }

    public static boolean isDistantHorizonsLoaded() {
        initialize();
        return DISTANT_HORIZONS.isLoaded();
    }

    public static boolean isDistantHorizonsActive() {
        initialize();
        return DISTANT_HORIZONS.isRenderingActive();
    }

    public static boolean isDistantHorizonsReady(CaptureRenderContext context) {
        initialize();
        return DISTANT_HORIZONS.isReadyForCapture(context);
    }

    public static boolean isIrisShaderPackActive() {
        initialize();
        return IRIS.isShaderPackActive();
    }

    public static boolean isIrisRenderingShadowPass() {
        initialize();
        return IRIS.isRenderingShadowPass();
    }

    /**
     * Returns an empty report for a null request or one without passes. Otherwise AO_MAP and
     * NO_SHADING are each marked unsupported when an Iris shader pack is active, and again with a
     * separate reason when DISTANT_HORIZONS reports it is initialized. No other pass is flagged
     * here.
     */
    public static CaptureValidationReport validateCaptureRequest(CaptureRequest request) {
        initialize();
        CaptureValidationReport.Builder report = CaptureValidationReport.builder();
        if (request == null || request.passes().isEmpty()) {
            return report.build();
        }

        if (IRIS.isShaderPackActive()) {
            if (request.passes().contains(RenderExportController.ExportPass.AO_MAP)) {
                report.unsupported(
                    RenderExportController.ExportPass.AO_MAP,
                    "AO map is not supported while Iris shaders are active"
                );
            }
            if (request.passes().contains(RenderExportController.ExportPass.NO_SHADING)) {
                report.unsupported(
                    RenderExportController.ExportPass.NO_SHADING,
                    "No shading is not supported while Iris shaders are active"
                );
            }
        }

        // Tests isInitialized() rather than isLoaded(), so the result depends on the bridge having
        // finished its own initialization.
        if (DISTANT_HORIZONS.isInitialized()) {
            // Distant Horizons LOD terrain has no unshaded surface, so these passes are reported as unsupported.
            if (request.passes().contains(RenderExportController.ExportPass.AO_MAP)) {
                report.unsupported(
                    RenderExportController.ExportPass.AO_MAP,
                    "Distant Horizons does not expose unshaded LOD terrain through API."
                );
            }
            if (request.passes().contains(RenderExportController.ExportPass.NO_SHADING)) {
                report.unsupported(
                    RenderExportController.ExportPass.NO_SHADING,
                    "Distant Horizons does not expose unshaded LOD terrain through API."
                );
            }
        }

        return report.build();
    }

    /**
     * Passes no framebuffer, so the width and height getters fall back to any forced size and
     * applyActiveCaptureViewport returns false.
     */
    public static CaptureScope beginCapture(CaptureRenderContext context) {
        return beginCapture(context, null);
    }

    /**
     * Unlike beginCapture, this skips IRIS and always clears the active framebuffer. Its scope
     * ends only DISTANT_HORIZONS and VOXY and removes only the context.
     */
    public static VoxyCaptureScope beginVoxyCapture(CaptureRenderContext context) {
        initialize();
        // A null context is replaced by one built from the current flags under the name "capture",
        // so callers may pass null.
        CaptureRenderContext captureContext = context == null
            ? CaptureRenderContext.fromCurrentFlags("capture")
            : context;
        ACTIVE_CONTEXT.set(captureContext);
        // Cleared so that a framebuffer left by an earlier capture on this thread cannot drive
        // width, height or viewport during this one.
        ACTIVE_FRAMEBUFFER.remove();
        RenderDebug.exportFramebuffer(
            "voxy-begin",
            "{} gl={} {}",
            captureContext.name(),
            RenderDebug.glState(),
            RenderDebug.context(captureContext)
        );
        VOXY.beginCapture(captureContext);
        DISTANT_HORIZONS.beginCapture(captureContext);
        return new VoxyCaptureScope(captureContext);
    }

    public static CaptureScope beginCapture(CaptureRenderContext context, class_276 framebuffer) {
        initialize();
        CaptureRenderContext captureContext = context == null
            ? CaptureRenderContext.fromCurrentFlags("capture")
            : context;
        ACTIVE_CONTEXT.set(captureContext);
        // Passing null removes any framebuffer left by an earlier capture on this thread.
        if (framebuffer != null) {
            ACTIVE_FRAMEBUFFER.set(framebuffer);
        } else {
            ACTIVE_FRAMEBUFFER.remove();
        }
        RenderDebug.exportFramebuffer(
            "backend-begin",
            "{} activeFramebuffer={} gl={} {}",
            captureContext.name(),
            RenderDebug.framebuffer(framebuffer),
            RenderDebug.glState(),
            RenderDebug.context(captureContext)
        );

        // Backends begin in the order Iris, Voxy, Distant Horizons, and endCapture ends them in
        // reverse. If any begin throws, endCapture runs and clears the thread-locals before the
        // original exception is rethrown, with any cleanup failure attached to it as suppressed.
        try {
            IRIS.beginCapture(captureContext);
            VOXY.beginCapture(captureContext);
            DISTANT_HORIZONS.beginCapture(captureContext);
            return new CaptureScope(captureContext);
        } catch (RuntimeException e) {
            try {
                endCapture(captureContext);
            } catch (RuntimeException cleanupFailure) {
                e.addSuppressed(cleanupFailure);
            }
            throw e;
        }
    }

    public static CaptureRenderContext getActiveContext() {
        return ACTIVE_CONTEXT.get();
    }

    /**
     * A valid forced ratio takes precedence over the framebuffer. Otherwise the ratio is
     * field_1482 / field_1481 of the active framebuffer, so 1920 and 1080 give about 1.778. NaN
     * means neither source is usable, which callers can detect with Float.isNaN.
     */
    public static float getActiveCaptureAspectRatio() {
        Float forcedAspectRatio = FORCED_CAPTURE_ASPECT_RATIO.get();
        if (forcedAspectRatio != null && Float.isFinite(forcedAspectRatio) && forcedAspectRatio > 0.0F) {
            return forcedAspectRatio;
        }

        class_276 framebuffer = ACTIVE_FRAMEBUFFER.get();
        if (framebuffer == null || framebuffer.field_1482 <= 0 || framebuffer.field_1481 <= 0) {
            return Float.NaN;
        }
        return (float)framebuffer.field_1482 / (float)framebuffer.field_1481;
    }

    public static float getActiveCaptureFov() {
        // FOV has only a forced source. NaN means no override is in effect on this thread.
        Float forcedFov = FORCED_CAPTURE_FOV.get();
        return forcedFov != null && Float.isFinite(forcedFov) && forcedFov > 0.0F
            ? forcedFov
            : Float.NaN;
    }

    /**
     * Precedence is the reverse of the aspect ratio: an active framebuffer's field_1482 wins over
     * a forced size, and 0 means neither is set.
     */
    public static int getActiveCaptureWidth() {
        class_276 framebuffer = ACTIVE_FRAMEBUFFER.get();
        if (framebuffer != null) {
            return framebuffer.field_1482;
        }
        int[] forcedSize = FORCED_CAPTURE_SIZE.get();
        return forcedSize == null ? 0 : forcedSize[0];
    }

    /**
     * Same precedence as getActiveCaptureWidth, reading field_1481 or index 1 of the forced size.
     */
    public static int getActiveCaptureHeight() {
        class_276 framebuffer = ACTIVE_FRAMEBUFFER.get();
        if (framebuffer != null) {
            return framebuffer.field_1481;
        }
        int[] forcedSize = FORCED_CAPTURE_SIZE.get();
        return forcedSize == null ? 0 : forcedSize[1];
    }

    /**
     * True only inside a beginCapture that received a framebuffer; beginVoxyCapture always leaves
     * this false.
     */
    public static boolean hasActiveCaptureFramebuffer() {
        return ACTIVE_CONTEXT.get() != null && ACTIVE_FRAMEBUFFER.get() != null;
    }

    /**
     * Sets the GL viewport to cover the whole active framebuffer from the origin. It returns false
     * without touching GL state when there is no capture, no framebuffer, or a dimension at or
     * below zero.
     */
    public static boolean applyActiveCaptureViewport() {
        class_276 framebuffer = ACTIVE_FRAMEBUFFER.get();
        if (ACTIVE_CONTEXT.get() == null || framebuffer == null
            || framebuffer.field_1482 <= 0 || framebuffer.field_1481 <= 0) {
            return false;
        }

        GL11C.glViewport(0, 0, framebuffer.field_1482, framebuffer.field_1481);
        return true;
    }

    /**
     * Values below 1 are raised to 1, so (0, 720) stores {1, 720}. The scope keeps the previous
     * array, so nested pushes restore correctly only when their scopes close in reverse order, as
     * try-with-resources ensures.
     */
    public static CaptureSizeScope pushForcedCaptureSize(int width, int height) {
        int[] previous = FORCED_CAPTURE_SIZE.get();
        FORCED_CAPTURE_SIZE.set(new int[]{Math.max(1, width), Math.max(1, height)});
        return new CaptureSizeScope(previous);
    }

    public static CaptureAspectScope pushForcedCaptureAspectRatio(float aspectRatio) {
        Float previous = FORCED_CAPTURE_ASPECT_RATIO.get();
        // A NaN, infinite, zero or negative ratio is not stored. It removes any outer override
        // until the scope closes, so getActiveCaptureAspectRatio falls back to the framebuffer
        // meanwhile.
        if (Float.isFinite(aspectRatio) && aspectRatio > 0.0F) {
            FORCED_CAPTURE_ASPECT_RATIO.set(aspectRatio);
        } else {
            FORCED_CAPTURE_ASPECT_RATIO.remove();
        }
        return new CaptureAspectScope(previous);
    }

    public static CaptureFovScope pushForcedCaptureFov(float fovDegrees) {
        Float previous = FORCED_CAPTURE_FOV.get();
        // Filtered the same way as the aspect ratio: an invalid angle removes any outer FOV
        // override until the scope closes.
        if (Float.isFinite(fovDegrees) && fovDegrees > 0.0F) {
            FORCED_CAPTURE_FOV.set(fovDegrees);
        } else {
            FORCED_CAPTURE_FOV.remove();
        }
        return new CaptureFovScope(previous);
    }

    public static boolean shouldCancelVoxyTerrainRender() {
        initialize();
        // Outside a capture, a context built from the current render flags under the name
        // "current-render-flags" is used, so VOXY is still consulted during ordinary rendering.
        CaptureRenderContext context = ACTIVE_CONTEXT.get();
        if (context == null) {
            context = CaptureRenderContext.fromCurrentFlags("current-render-flags");
        }
        return VOXY.shouldSuppressFor(context);
    }

    public static boolean shouldSettleVoxyTerrain(CaptureRenderContext context) {
        initialize();
        return VOXY.shouldSettleTerrainFor(context);
    }

    public static boolean shouldSettleDistantHorizonsTerrain(CaptureRenderContext context) {
        initialize();
        return DISTANT_HORIZONS.shouldSettleTerrainFor(context);
    }

    public static boolean shouldWaitForDistantHorizonsTerrain(CaptureRenderContext context) {
        initialize();
        return DISTANT_HORIZONS.shouldWaitForTerrain(context);
    }

    public static int distantHorizonsSettleRenderPasses(CaptureRenderContext context) {
        initialize();
        return DISTANT_HORIZONS.settleRenderPasses(context);
    }

    public static MergedFarTerrainDepth mergeFarTerrainDepth(float[] depth, int width, int height, float farPlane) {
        initialize();
        return DISTANT_HORIZONS.mergeFarTerrainDepth(depth, width, height, farPlane);
    }

    public static String distantHorizonsDebugState() {
        initialize();
        return DISTANT_HORIZONS.describeState();
    }

    public static void reloadTerrain(class_310 client) {
        initialize();
        SODIUM_TERRAIN.reloadTerrain(client);
    }

    public static boolean reloadTerrainForCapture(class_310 client, String reason) {
        initialize();
        return SODIUM_TERRAIN.reloadTerrainForCapture(client, reason);
    }

    /**
     * @return {@code true} if terrain rendering is in a stable state suitable for capture,
     * {@code false} if rebuilding is still in progress.
     */
    public static boolean isTerrainRenderComplete(class_310 client) {
        initialize();
        return SODIUM_TERRAIN.isTerrainRenderComplete(client);
    }

    public static int rebuildTerrainSynchronously(class_310 client) {
        initialize();
        return SODIUM_TERRAIN.rebuildTerrainSynchronously(client);
    }

    /**
     * Resets VOXY and DISTANT_HORIZONS capture state and removes the context and framebuffer
     * without calling any endCapture. The forced size, aspect and FOV overrides are left
     * untouched.
     */
    public static void clearTransientCaptureState() {
        initialize();
        VOXY.clearCaptureState();
        DISTANT_HORIZONS.clearCaptureState();
        ACTIVE_CONTEXT.remove();
        ACTIVE_FRAMEBUFFER.remove();
    }

    /**
     * The nested finally blocks make every step run even if an earlier one throws: Distant
     * Horizons ends, then Voxy, then Iris, then the debug line is written and the thread-locals
     * are cleared. Only IRIS receives the context.
     */
    private static void endCapture(CaptureRenderContext context) {
        try {
            try {
                DISTANT_HORIZONS.endCapture();
            } finally {
                VOXY.endCapture();
            }
        } finally {
            try {
                IRIS.endCapture(context);
            } finally {
                // Written before the removals below so the framebuffer still held by this thread
                // appears in the message.
                RenderDebug.exportFramebuffer(
                    "backend-end",
                    "{} activeFramebuffer={} gl={}",
                    context == null ? "context=null" : context.name(),
                    RenderDebug.framebuffer(ACTIVE_FRAMEBUFFER.get()),
                    RenderDebug.glState()
                );
                ACTIVE_CONTEXT.remove();
                ACTIVE_FRAMEBUFFER.remove();
            }
        }
    }

    private static void logDetectedBackends() {
        if (logged) {
            return;
        }
        logged = true;
        Mannequin.LOGGER.info(
            "[Mannequin] Render backends: Sodium={}, Iris={}, Voxy={}, DistantHorizons={}",
            versionOrAbsent("sodium"),
            versionOrAbsent("iris"),
            versionOrAbsent("voxy"),
            versionOrAbsent("distanthorizons")
        );
    }

    /**
     * Returns the version of the first loaded id, "loaded" when the loader has no container for
     * it, or "absent" when none is loaded; every call in this class passes a single id.
     */
    private static String versionOrAbsent(String... ids) {
        FabricLoader loader = FabricLoader.getInstance();
        for (String id : ids) {
            if (loader.isModLoaded(id)) {
                return loader.getModContainer(id).map(RenderBackendCompat::versionOf).orElse("loaded");
            }
        }
        return "absent";
    }

    private static String versionOf(ModContainer container) {
        return container.getMetadata().getVersion().getFriendlyString();
    }

    /**
     * Holds the result of mergeFarTerrainDepth, whose field values all come from the
     * DISTANT_HORIZONS backend.
     */
    @Environment(EnvType.CLIENT)
    public record MergedFarTerrainDepth(
        float[] depth,
        float farPlane,
        boolean merged,
        String reason
    ) {
    }

    /**
     * Closing the scope the first time runs endCapture, and later calls return at once. The
     * thread-locals cleared are those of the closing thread, so the scope needs to be closed on
     * the thread that began the capture.
     */
    @Environment(EnvType.CLIENT)
    public static final class CaptureScope implements AutoCloseable {
        private final CaptureRenderContext context;
        private boolean closed;

        private CaptureScope(CaptureRenderContext context) {
            this.context = context;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            endCapture(this.context);
        }
    }

    /**
     * Closing ends DISTANT_HORIZONS then VOXY and removes only the context. IRIS is not involved,
     * and ACTIVE_FRAMEBUFFER, already cleared by beginVoxyCapture, is left alone.
     */
    @Environment(EnvType.CLIENT)
    public static final class VoxyCaptureScope implements AutoCloseable {
        private final CaptureRenderContext context;
        private boolean closed;

        private VoxyCaptureScope(CaptureRenderContext context) {
            this.context = context;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                try {
                    DISTANT_HORIZONS.endCapture();
                } finally {
                    VOXY.endCapture();
                }
            } finally {
                RenderDebug.exportFramebuffer(
                    "voxy-end",
                    "{} gl={}",
                    this.context == null ? "context=null" : this.context.name(),
                    RenderDebug.glState()
                );
                ACTIVE_CONTEXT.remove();
            }
        }
    }

    /**
     * Puts back the size array that was current at push time, or removes the entry if there was
     * none. The closed flag stops a second close from overwriting a value set later by an
     * enclosing push.
     */
    @Environment(EnvType.CLIENT)
    public static final class CaptureSizeScope implements AutoCloseable {
        private final int[] previous;
        private boolean closed;

        private CaptureSizeScope(int[] previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                FORCED_CAPTURE_SIZE.remove();
            } else {
                FORCED_CAPTURE_SIZE.set(previous);
            }
        }
    }

    /**
     * Restores the aspect override that was current at push time, or removes it if none was set;
     * closing twice has no further effect.
     */
    @Environment(EnvType.CLIENT)
    public static final class CaptureAspectScope implements AutoCloseable {
        private final Float previous;
        private boolean closed;

        private CaptureAspectScope(Float previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                FORCED_CAPTURE_ASPECT_RATIO.remove();
            } else {
                FORCED_CAPTURE_ASPECT_RATIO.set(previous);
            }
        }
    }

    /**
     * Restores the FOV override that was current at push time, or removes it if none was set;
     * closing twice has no further effect.
     */
    @Environment(EnvType.CLIENT)
    public static final class CaptureFovScope implements AutoCloseable {
        private final Float previous;
        private boolean closed;

        private CaptureFovScope(Float previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                FORCED_CAPTURE_FOV.remove();
            } else {
                FORCED_CAPTURE_FOV.set(previous);
            }
        }
    }
}
