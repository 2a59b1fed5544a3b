/*
 * Connects the capture pipeline to Distant Horizons through its event API, so far terrain depth
 * can be merged into captured frames. The first call to initialize detects the mod and binds four
 * DH events. While a capture is open (between beginCapture and endCapture), each DH after-render
 * event reads DH's depth texture and hashes a sampled grid of depth and color. Consecutive
 * identical hashes count as stable frames. Callers poll isReadyForCapture, shouldWaitForTerrain
 * and settleRenderPasses until enough frames are stable or a frame or time limit passes, then call
 * mergeFarTerrainDepth. Captures that suppress clouds or sky also switch DH's cloud config off and
 * later restore its earlier API value; all of this state lives in instance fields shared between
 * the event callbacks and the caller-facing methods.
 */
package com.zenridor.mannequin.client.render.compat;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.DepthMergeHelper;
import com.zenridor.mannequin.client.DepthTextureReader;
import com.zenridor.mannequin.client.render.capture.FarTerrainBackend;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiAfterColorDepthTextureCreatedEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiAfterDhInitEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiAfterRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiTextureCreatedParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;

@Environment(EnvType.CLIENT)
public final class DistantHorizonsBridge implements FarTerrainBackend, DistantHorizonsBackend {

    /**
     * Mod id checked through FabricLoader; when it is absent the bridge stays unloaded and no DH
     * class is touched.
     */
    private static final String MOD_ID = "distanthorizons";
    /**
     * A snapshot counts as settled after this many after-render snapshots in a row produce the
     * same combined hash.
     */
    private static final int REQUIRED_STABLE_FRAMES = 3;
    /**
     * Settling gives up after 240 observed after-render frames or 12 seconds since
     * settleStartNanos, whichever comes first.
     */
    private static final int MAX_SETTLE_FRAMES = 240;
    private static final long MAX_SETTLE_NANOS = 12_000_000_000L;
    /**
     * Hashes sample a 16x16 grid, 256 points spread evenly with the first and last rows and
     * columns on the texture edges.
     */
    private static final int HASH_GRID = 16;

    /**
     * Set on the first initialize call so that detection, event binding and logging run once;
     * loaded and apiAvailable keep the result.
     */
    private boolean initialized;
    private boolean loaded;
    private boolean eventsRegistered;
    private boolean apiAvailable;
    private boolean dhInitialized;
    /**
     * One-shot flags that keep each warning to a single log line however often the condition
     * repeats.
     */
    private boolean loggedDistantHorizonsMissing;
    private boolean loggedApiUnavailable;
    private boolean loggedCloudOverrideUnavailable;

    /**
     * Nesting counter for open captures; onAfterRender takes snapshots only while it is positive.
     */
    private int captureDepth;
    /**
     * Counts open captures that turned DH clouds off; the config is restored only when this drops
     * back to zero.
     */
    private int cloudOverrideDepth;
    /**
     * Identity of the capture setup the settle counters belong to; a different key restarts
     * settling from scratch.
     */
    private String captureKey = "";
    /**
     * Settle progress: start time, after-render frames seen, consecutive equal hashes and the last
     * hash compared against.
     */
    private long settleStartNanos;
    private int observedSettleFrames;
    private int stableFrames;
    private long lastSnapshotHash;
    /**
     * Set when settling timed out with no usable depth; shouldSuppressFor then reports true, so DH
     * render passes are cancelled for captures.
     */
    private boolean timeoutWithoutSnapshot;
    private boolean degradedSnapshot;
    /**
     * previousCloudRenderingApiValue holds DH's cloud API value from before the first override, so
     * restore can put it back or clear it when it was null.
     */
    private boolean cloudRenderingOverrideActive;
    private Boolean previousCloudRenderingApiValue;

    /**
     * DH texture ids, -1 when the render proxy is missing or reports failure; textureWidth and
     * textureHeight are the fallback size when a GL query returns zero.
     */
    private int colorTextureId = -1;
    private int depthTextureId = -1;
    private int textureWidth;
    private int textureHeight;
    /**
     * Updated on every DH before-render event, even outside captures, and read by
     * isRenderingActive.
     */
    private long lastRenderNanos;
    /**
     * Last render parameters from DH; captureDepthSnapshot takes the near and far clip planes from
     * them.
     */
    private DhApiRenderParam lastRenderParam;
    private DepthSnapshot latestSnapshot;
    /**
     * Human-readable cause reported by mergeFarTerrainDepth and describeState when no snapshot can
     * be used.
     */
    private String lastUnavailableReason = "no render observed";
    private IDhApiRenderProxy renderProxy;

    @Override
    public String id() {
        return "dh";
    }

    @Override
    public void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        loaded = FabricLoader.getInstance().isModLoaded(MOD_ID);
        if (!loaded) {
            if (!loggedDistantHorizonsMissing) {
                loggedDistantHorizonsMissing = true;
                RenderDebug.log("dh-missing", "Distant Horizons is not installed");
            }
            return;
        }

        try {
            // Events are bound before the proxy is read, so a DH init that happens later is still
            // seen through the after-init event.
            registerEvents();
            refreshApiHandles();
            apiAvailable = true;
            Mannequin.LOGGER.info(
                "[Mannequin] Distant Horizons detected, API {}.{}.{} mod={}",
                DhApi.getApiMajorVersion(),
                DhApi.getApiMinorVersion(),
                DhApi.getApiPatchVersion(),
                DhApi.getModVersion()
            );
        } catch (LinkageError | RuntimeException e) {
            apiAvailable = false;
            logApiUnavailable(e);
        }
    }

    @Override
    public boolean isLoaded() {
        initialize();
        return loaded;
    }

    @Override
    public boolean isApiAvailable() {
        initialize();
        return loaded && apiAvailable;
    }

    @Override
    public boolean isInitialized() {
        initialize();
        refreshApiHandles();
        return isApiAvailable() && dhInitialized;
    }

    @Override
    public boolean isRenderingActive() {
        initialize();
        return isInitialized() && System.nanoTime() - lastRenderNanos < 2_000_000_000L;
    }

    @Override
    public boolean canProvideCaptureDepth() {
        return isApiAvailable();
    }

    @Override
    public boolean canProvideCaptureColor() {
        return isApiAvailable();
    }

    @Override
    public void beginCapture(CaptureRenderContext context) {
        initialize();
        // This check has to run before the shouldSettleTerrainFor test: a timeout makes
        // shouldSuppressFor true, so without it a timed-out bridge would return early forever. A
        // capture with a new key clears the timeout and DH gets another try.
        if (timeoutWithoutSnapshot && context != null) {
            String timedOutKey = captureKey(context);
            if (!timedOutKey.equals(captureKey)) {
                resetSettleState(timedOutKey);
            }
        }
        if (!isApiAvailable() || context == null || !shouldSettleTerrainFor(context)) {
            return;
        }
        // Incremented only for captures that settle terrain, so onAfterRender ignores DH frames
        // drawn for other captures.
        captureDepth++;
        if (shouldSuppressDhClouds(context)) {
            cloudOverrideDepth++;
            applyCloudRenderingOverride(false);
        }
        // The same key keeps the stable-frame count from earlier captures, so a repeated identical
        // capture can be ready at once.
        String key = captureKey(context);
        if (!key.equals(captureKey)) {
            resetSettleState(key);
        }
    }

    @Override
    public void endCapture() {
        if (captureDepth > 0) {
            captureDepth--;
        }
        if (cloudOverrideDepth > 0) {
            cloudOverrideDepth--;
            if (cloudOverrideDepth == 0) {
                restoreCloudRenderingOverride();
            }
        }
    }

    @Override
    public void clearCaptureState() {
        captureDepth = 0;
        cloudOverrideDepth = 0;
        restoreCloudRenderingOverride();
        resetSettleState("");
    }

    /**
     * Also true after a settle timeout without a snapshot, which makes onBeforeRender cancel DH
     * passes and shouldSettleTerrainFor report false.
     */
    public boolean shouldSuppressFor(CaptureRenderContext context) {
        return context != null && (
            context.farTerrainPolicy() == CaptureRenderContext.FarTerrainPolicy.SUPPRESS
                || context.suppressTerrain()
                || context.partColorPass()
                || timeoutWithoutSnapshot
        );
    }

    @Override
    public boolean shouldSettleTerrainFor(CaptureRenderContext context) {
        return isApiAvailable()
            && context != null
            && !shouldSuppressFor(context)
            && context.farTerrainPolicy() != CaptureRenderContext.FarTerrainPolicy.SUPPRESS;
    }

    @Override
    public boolean isReadyForCapture(CaptureRenderContext context) {
        if (!shouldSettleTerrainFor(context)) {
            return true;
        }
        DepthSnapshot snapshot = latestSnapshot;
        return snapshot != null
            && snapshot.matches(expectedCaptureWidth(), expectedCaptureHeight())
            && snapshot.hasDepthVariation()
            && stableFrames >= REQUIRED_STABLE_FRAMES;
    }

    @Override
    public boolean shouldWaitForTerrain(CaptureRenderContext context) {
        if (!shouldSettleTerrainFor(context) || isReadyForCapture(context)) {
            return false;
        }
        // The first call after a reset with settleStartNanos at zero starts the timer, so the 12
        // seconds count from the first wait rather than from construction.
        if (hasSettleTimedOut()) {
            DepthSnapshot snapshot = latestSnapshot;
            if (snapshot != null && snapshot.hasDepthVariation()) {
                // The snapshot stays in use; the flag only appends a note to the merge reason.
                degradedSnapshot = true;
                RenderDebug.exportFramebufferWarn(
                    "dh-settle-timeout",
                    "{} proceeding with degraded Distant Horizons depth: {}",
                    context.name(),
                    describeState()
                );
            } else {
                // No usable depth was seen, so DH is dropped for this capture; beginCapture clears
                // this only when the capture key changes.
                timeoutWithoutSnapshot = true;
                RenderDebug.exportFramebufferWarn(
                    "dh-settle-timeout",
                    "{} disabling Distant Horizons for capture: {}",
                    context.name(),
                    describeState()
                );
            }
            return false;
        }
        return true;
    }

    @Override
    public int settleRenderPasses(CaptureRenderContext context) {
        if (!shouldWaitForTerrain(context)) {
            return 0;
        }
        int remainingStableFrames = Math.max(1, REQUIRED_STABLE_FRAMES - stableFrames);
        return Math.min(3, remainingStableFrames);
    }

    @Override
    public RenderBackendCompat.MergedFarTerrainDepth mergeFarTerrainDepth(
        float[] mcDepth,
        int width,
        int height,
        float mcFarPlane
    ) {
        // Returns the Minecraft depth unchanged, with merged=false, when there is no snapshot, its
        // size differs from the capture, or its depth is flat.
        DepthSnapshot snapshot = latestSnapshot;
        if (snapshot == null || !snapshot.matches(width, height) || !snapshot.hasDepthVariation()) {
            return new RenderBackendCompat.MergedFarTerrainDepth(
                mcDepth,
                mcFarPlane,
                false,
                snapshot == null ? lastUnavailableReason : "Distant Horizons depth does not match capture size"
            );
        }

        // The actual blending happens in DepthMergeHelper, using both depth arrays and both sets
        // of clip planes; this method only picks the inputs and labels the result.
        DepthMergeHelper.Result result = DepthMergeHelper.mergeFarTerrainDepth(
            mcDepth,
            width,
            height,
            mcFarPlane,
            snapshot.depth(),
            snapshot.width(),
            snapshot.height(),
            snapshot.nearPlane(),
            snapshot.farPlane()
        );
        return new RenderBackendCompat.MergedFarTerrainDepth(
            result.depth(),
            result.farPlane(),
            result.merged(),
            degradedSnapshot ? result.reason() + " (degraded DH snapshot)" : result.reason()
        );
    }

    @Override
    public String describeState() {
        DepthSnapshot s = latestSnapshot;
        return "loaded=" + loaded
            + ", api=" + apiAvailable
            + ", initialized=" + dhInitialized
            + ", colorTex=" + colorTextureId
            + ", depthTex=" + depthTextureId
            + ", texSize=" + textureWidth + "x" + textureHeight
            + ", expected=" + expectedCaptureWidth() + "x" + expectedCaptureHeight()
            + ", stable=" + stableFrames + "/" + REQUIRED_STABLE_FRAMES
            + ", observedFrames=" + observedSettleFrames
            + ", snapshot=" + (s == null ? "none" : s.width() + "x" + s.height())
            + ", degraded=" + degradedSnapshot
            + ", unavailable=" + lastUnavailableReason;
    }

    private void registerEvents() {
        // The flag is set before binding, so a failure partway through never leads to a second set
        // of bindings on a later call.
        if (eventsRegistered) {
            return;
        }
        eventsRegistered = true;

        DhApi.events.bind(DhApiAfterDhInitEvent.class, new DhApiAfterDhInitEvent() {
            @Override
            public void afterDistantHorizonsInit(DhApiEventParam<Void> input) {
                refreshApiHandles();
                // DH re-initialization makes earlier textures and snapshots meaningless, so
                // settling restarts while the current capture key is kept.
                resetSettleState(captureKey);
            }
        });

        DhApi.events.bind(DhApiBeforeRenderEvent.class, new DhApiBeforeRenderEvent() {
            @Override
            public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
                onBeforeRender(event);
            }
        });

        DhApi.events.bind(DhApiAfterRenderEvent.class, new DhApiAfterRenderEvent() {
            @Override
            public void afterRender(DhApiEventParam<Void> event) {
                DistantHorizonsBridge.this.onAfterRender();
            }
        });

        DhApi.events.bind(DhApiAfterColorDepthTextureCreatedEvent.class, new DhApiAfterColorDepthTextureCreatedEvent() {
            @Override
            public void onResize(DhApiEventParam<DhApiTextureCreatedParam> event) {
                // A null event becomes a null parameter, which onTextureCreated treats as unknown
                // size.
                DistantHorizonsBridge.this.onTextureCreated(event == null ? null : event.value);
            }
        });
    }

    private void onBeforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
        // Runs before every DH render. It records params and time first, so render activity and
        // clip planes are tracked even when no capture is active.
        CaptureRenderContext context = RenderBackendCompat.getActiveContext();
        DhApiRenderParam params = event == null ? null : event.value;
        lastRenderParam = params;
        lastRenderNanos = System.nanoTime();
        refreshApiHandles();
        if (context == null) {
            return;
        }
        // Suppressed captures get no DH pass at all, and the old snapshot is dropped so it cannot
        // be merged.
        if (shouldSuppressFor(context)) {
            latestSnapshot = null;
            lastUnavailableReason = "suppressed by " + context.farTerrainPolicy();
            if (event != null) {
                event.cancelEvent();
            }
            return;
        }
        // With clouds or sky suppressed, only DH's transparent pass is cancelled and its cloud
        // config forced off; opaque terrain still renders and feeds depth.
        if (shouldSuppressCloudPass(context, params)) {
            applyCloudRenderingOverride(false);
            if (event != null) {
                event.cancelEvent();
            }
            return;
        }
        // Texture ids are refreshed just before DH draws, so the after-render readback uses the
        // current textures.
        refreshTextureIds();
    }

    private boolean shouldSuppressCloudPass(CaptureRenderContext context, DhApiRenderParam params) {
        return context != null
            && params != null
            && params.renderPass != null
            && (context.suppressClouds() || context.suppressSky())
            && params.renderPass == EDhApiRenderPass.TRANSPARENT;
    }

    private boolean shouldSuppressDhClouds(CaptureRenderContext context) {
        return context != null && (context.suppressClouds() || context.suppressSky());
    }

    private void applyCloudRenderingOverride(boolean enabled) {
        // Forces DH's cloud config to the given value and records the value it had before.
        IDhApiConfigValue<Boolean> cloudConfig = cloudRenderingConfig();
        if (cloudConfig == null) {
            logCloudOverrideUnavailable();
            return;
        }

        // The earlier value is saved only on the first override; a repeated call would otherwise
        // save the forced false as the value to restore.
        if (!cloudRenderingOverrideActive) {
            previousCloudRenderingApiValue = cloudConfig.getApiValue();
            cloudRenderingOverrideActive = true;
        }
        if (!cloudConfig.setValue(enabled)) {
            logCloudOverrideUnavailable();
        }
    }

    private void restoreCloudRenderingOverride() {
        // Puts back the saved API value, or clears the override when none was set. The finally
        // block resets the flags even if the config is unreachable, so the next override saves a
        // fresh value.
        if (!cloudRenderingOverrideActive) {
            return;
        }

        IDhApiConfigValue<Boolean> cloudConfig = cloudRenderingConfig();
        try {
            if (cloudConfig == null) {
                logCloudOverrideUnavailable();
                return;
            }
            if (previousCloudRenderingApiValue == null) {
                if (!cloudConfig.clearValue()) {
                    logCloudOverrideUnavailable();
                }
            } else if (!cloudConfig.setValue(previousCloudRenderingApiValue)) {
                logCloudOverrideUnavailable();
            }
        } finally {
            cloudRenderingOverrideActive = false;
            previousCloudRenderingApiValue = null;
        }
    }

    private IDhApiConfigValue<Boolean> cloudRenderingConfig() {
        // Walks the config chain with null checks at each level. A linkage or runtime failure
        // marks the API unavailable for every later query.
        if (!loaded) {
            return null;
        }
        try {
            if (DhApi.Delayed.configs == null
                || DhApi.Delayed.configs.graphics() == null
                || DhApi.Delayed.configs.graphics().genericRendering() == null) {
                return null;
            }
            return DhApi.Delayed.configs.graphics().genericRendering().cloudRenderingEnabled();
        } catch (LinkageError | RuntimeException e) {
            apiAvailable = false;
            logApiUnavailable(e);
            return null;
        }
    }

    private void logCloudOverrideUnavailable() {
        if (loggedCloudOverrideUnavailable) {
            return;
        }
        loggedCloudOverrideUnavailable = true;
        RenderDebug.exportFramebufferWarn(
            "dh-cloud-override-unavailable",
            "Distant Horizons cloud rendering config could not be overridden: {}",
            describeState()
        );
    }

    private void onAfterRender() {
        // Counts and snapshots DH frames only while a settling capture is open; each counted frame
        // brings the 240-frame limit closer.
        CaptureRenderContext context = RenderBackendCompat.getActiveContext();
        if (context == null || captureDepth <= 0) {
            return;
        }
        if (!shouldSettleTerrainFor(context)) {
            return;
        }
        observedSettleFrames++;
        refreshApiHandles();
        refreshTextureIds();
        captureDepthSnapshot(context);
    }

    private void onTextureCreated(DhApiTextureCreatedParam param) {
        // Recreated DH textures make the old snapshot and hash history invalid, so settling
        // restarts for the same key; sizes from the event serve as a fallback.
        if (param != null) {
            textureWidth = param.newWidth;
            textureHeight = param.newHeight;
        }
        resetSettleState(captureKey);
        RenderDebug.exportFramebuffer(
            "dh-texture-created",
            "{}x{} previous={}x{} state={}",
            param == null ? 0 : param.newWidth,
            param == null ? 0 : param.newHeight,
            param == null ? 0 : param.previousWidth,
            param == null ? 0 : param.previousHeight,
            describeState()
        );
    }

    private void captureDepthSnapshot(CaptureRenderContext context) {
        // Builds a snapshot from the current DH depth texture and updates the stable-frame count.
        // Each early return records why no snapshot was made.
        int expectedWidth = expectedCaptureWidth();
        int expectedHeight = expectedCaptureHeight();
        int[] size = queryTextureSize(depthTextureId);
        // The live GL size wins; the size stored from the texture event is used only when the
        // query gives zero.
        int width = size[0] > 0 ? size[0] : textureWidth;
        int height = size[1] > 0 ? size[1] : textureHeight;
        if (width <= 0 || height <= 0) {
            lastUnavailableReason = "Distant Horizons texture size unavailable";
            return;
        }
        // A size mismatch drops the snapshot; an expected size of zero skips this check.
        if (expectedWidth > 0 && expectedHeight > 0 && (width != expectedWidth || height != expectedHeight)) {
            latestSnapshot = null;
            lastUnavailableReason = "Distant Horizons texture size " + width + "x" + height
                + " did not match capture " + expectedWidth + "x" + expectedHeight;
            return;
        }
        if (depthTextureId <= 0) {
            latestSnapshot = null;
            lastUnavailableReason = "Distant Horizons depth texture id unavailable";
            return;
        }

        // Flat or failed readback leaves stableFrames alone, so a later good frame continues the
        // existing count.
        float[] depth = DepthTextureReader.read(depthTextureId, width, height);
        if (depth == null || !hasDepthVariation(depth)) {
            latestSnapshot = null;
            lastUnavailableReason = depth == null
                ? "Distant Horizons depth readback failed"
                : "Distant Horizons depth was flat";
            return;
        }

        // Consecutive frames with the same hash count towards the settled state.
        long depthHash = hashDepthGrid(depth, width, height);
        long colorHash = colorTextureId > 0 ? hashColorGrid(colorTextureId, width, height) : 0L;
        // Both hashes are combined into one value, so a change in either the depth or the color
        // image resets stability to 1. Three identical values in a row raise stableFrames to 3 and
        // make the capture ready.
        long snapshotHash = depthHash * 31L + colorHash;
        if (snapshotHash == lastSnapshotHash) {
            stableFrames++;
        } else {
            stableFrames = 1;
            lastSnapshotHash = snapshotHash;
        }

        DhApiRenderParam params = lastRenderParam;
        // Without render params the near plane defaults to 0.05 and the far plane comes from
        // resolveMinecraftFarPlane.
        float nearPlane = params == null ? 0.05f : params.nearClipPlane;
        float farPlane = params == null ? resolveMinecraftFarPlane() : params.farClipPlane;
        // The stable flag records whether the stable count was reached when this snapshot was
        // taken; lastUnavailableReason is then cleared.
        latestSnapshot = new DepthSnapshot(depth, width, height, nearPlane, farPlane, stableFrames >= REQUIRED_STABLE_FRAMES, snapshotHash);
        lastUnavailableReason = "";
        RenderDebug.exportFramebuffer(
            "dh-snapshot",
            "{} size={}x{} near={} far={} stable={} hash={} {}",
            context.name(),
            width,
            height,
            nearPlane,
            farPlane,
            stableFrames,
            snapshotHash,
            describeState()
        );
    }

    private void refreshApiHandles() {
        // A non-null render proxy is taken to mean DH has finished initializing.
        if (!loaded) {
            return;
        }
        try {
            IDhApiRenderProxy proxy = DhApi.Delayed.renderProxy;
            renderProxy = proxy;
            dhInitialized = proxy != null;
        } catch (LinkageError | RuntimeException e) {
            apiAvailable = false;
            logApiUnavailable(e);
        }
    }

    private void refreshTextureIds() {
        // Without a proxy both ids become -1, which makes captureDepthSnapshot report the depth
        // texture id as unavailable.
        IDhApiRenderProxy proxy = renderProxy;
        if (proxy == null) {
            colorTextureId = -1;
            depthTextureId = -1;
            return;
        }

        colorTextureId = textureId(proxy.getDhColorTextureId());
        depthTextureId = textureId(proxy.getDhDepthTextureId());
        if (depthTextureId > 0) {
            int[] size = queryTextureSize(depthTextureId);
            if (size[0] > 0 && size[1] > 0) {
                textureWidth = size[0];
                textureHeight = size[1];
            }
        }
    }

    private int textureId(DhApiResult<Integer> result) {
        // Unsuccessful results, null payloads and ids of zero or less all map to -1.
        if (result == null || !result.success || result.payload == null || result.payload <= 0) {
            return -1;
        }
        return result.payload;
    }

    private boolean hasSettleTimedOut() {
        // Zero means settling has not been timed yet; resetSettleState normally sets the start
        // time already.
        if (settleStartNanos == 0L) {
            settleStartNanos = System.nanoTime();
        }
        long elapsed = System.nanoTime() - settleStartNanos;
        return observedSettleFrames >= MAX_SETTLE_FRAMES || elapsed >= MAX_SETTLE_NANOS;
    }

    private void resetSettleState(String nextKey) {
        // Clears all settle progress and the snapshot and sets the waiting reason; a null key is
        // stored as an empty string.
        captureKey = nextKey == null ? "" : nextKey;
        settleStartNanos = System.nanoTime();
        observedSettleFrames = 0;
        stableFrames = 0;
        lastSnapshotHash = 0L;
        timeoutWithoutSnapshot = false;
        degradedSnapshot = false;
        latestSnapshot = null;
        lastUnavailableReason = "waiting for Distant Horizons render";
    }

    private String captureKey(CaptureRenderContext context) {
        // Joins world, quantized camera position and two camera values from method_19330 and
        // method_19329, expected size, context name, both policies and the Iris flag. Any change
        // to these restarts settling.
        class_310 mc = class_310.method_1551();
        String worldKey = mc == null || mc.field_1687 == null
            ? "world=null"
            : mc.field_1687.method_27983().method_29177().toString();

        String cameraKey = "camera=null";
        if (mc != null && mc.field_1773 != null && mc.field_1773.method_19418() != null) {
            class_4184 camera = mc.field_1773.method_19418();
            class_243 pos = camera.method_71156();
            cameraKey = quantize(pos.field_1352) + ","
                + quantize(pos.field_1351) + ","
                + quantize(pos.field_1350) + ","
                + quantize(camera.method_19330()) + ","
                + quantize(camera.method_19329());
        }

        return worldKey + "|" + cameraKey + "|" + expectedCaptureWidth() + "x" + expectedCaptureHeight()
            + "|" + context.name() + "|" + context.farTerrainPolicy() + "|" + context.shaderPolicy()
            + "|iris=" + RenderBackendCompat.isIrisShaderPackActive();
    }

    private long quantize(double value) {
        // Rounds to thousandths: 12.3456 becomes 12346, so changes smaller than 0.0005 keep the
        // same key.
        return Math.round(value * 1000.0d);
    }

    private int expectedCaptureWidth() {
        // Uses the active capture width, otherwise field_1482 of the method_1522 result, otherwise
        // 0; 0 turns off the size checks in matches and captureDepthSnapshot.
        int width = RenderBackendCompat.getActiveCaptureWidth();
        if (width > 0) {
            return width;
        }
        class_310 mc = class_310.method_1551();
        return mc == null || mc.method_1522() == null ? 0 : mc.method_1522().field_1482;
    }

    private int expectedCaptureHeight() {
        int height = RenderBackendCompat.getActiveCaptureHeight();
        if (height > 0) {
            return height;
        }
        class_310 mc = class_310.method_1551();
        return mc == null || mc.method_1522() == null ? 0 : mc.method_1522().field_1481;
    }

    private float resolveMinecraftFarPlane() {
        // Used only when DH has supplied no render params; falls back to 1000 when field_1773 is
        // missing.
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1773 != null) {
            return mc.field_1773.method_32796();
        }
        return 1000.0f;
    }

    private int[] queryTextureSize(int textureId) {
        // Saves and restores the active texture unit and its 2D binding, so callers see their GL
        // state unchanged. Invalid ids or errors give {0, 0}.
        if (textureId <= 0) {
            return new int[] {0, 0};
        }
        int savedActive = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        int savedTexture = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        try {
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, textureId);
            int width = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_WIDTH);
            int height = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_HEIGHT);
            return new int[] {width, height};
        } catch (RuntimeException e) {
            return new int[] {0, 0};
        } finally {
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, savedTexture);
            GL13C.glActiveTexture(savedActive);
        }
    }

    private long hashColorGrid(int textureId, int width, int height) {
        // Reads the whole color texture as tightly packed RGBA bytes and hashes the 16x16 sample
        // grid; a GL error or exception gives 0.
        if (textureId <= 0 || width <= 0 || height <= 0) {
            return 0L;
        }
        int savedActive = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        int savedTexture = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        int savedPackAlignment = GL11C.glGetInteger(GL11C.GL_PACK_ALIGNMENT);
        int savedPackRowLength = GL11C.glGetInteger(GL11C.GL_PACK_ROW_LENGTH);
        int savedPackSkipRows = GL11C.glGetInteger(GL11C.GL_PACK_SKIP_ROWS);
        int savedPackSkipPixels = GL11C.glGetInteger(GL11C.GL_PACK_SKIP_PIXELS);
        try {
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, textureId);
            // Pack state is forced to 1-byte alignment with no row length or skips, so byte
            // offsets are exactly (x + y * width) * 4; the saved values are restored afterwards.
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            GL11C.glPixelStorei(GL11C.GL_PACK_ROW_LENGTH, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_ROWS, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_PIXELS, 0);

            ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);
            GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buffer);
            if (GL11C.glGetError() != GL11C.GL_NO_ERROR) {
                return 0L;
            }

            long hash = 1125899906842597L;
            for (int gy = 0; gy < HASH_GRID; gy++) {
                // Spreads samples from row 0 to height - 1. With a height of 1080, gy 1 gives 1079
                // / 15 = 71 and gy 15 gives 1079.
                int y = (int) ((long) gy * (height - 1) / Math.max(1, HASH_GRID - 1));
                for (int gx = 0; gx < HASH_GRID; gx++) {
                    int x = (int) ((long) gx * (width - 1) / Math.max(1, HASH_GRID - 1));
                    int offset = (x + y * width) * 4;
                    int r = buffer.get(offset) & 0xFF;
                    int g = buffer.get(offset + 1) & 0xFF;
                    int b = buffer.get(offset + 2) & 0xFF;
                    int a = buffer.get(offset + 3) & 0xFF;
                    // Each sample packs its four channels into 32 bits and is added to the running
                    // hash after multiplying by 31, so the order of samples matters.
                    hash = hash * 31L + ((long) r << 24) + ((long) g << 16) + ((long) b << 8) + a;
                }
            }
            return hash;
        } catch (RuntimeException e) {
            return 0L;
        } finally {
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, savedTexture);
            GL13C.glActiveTexture(savedActive);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, savedPackAlignment);
            GL11C.glPixelStorei(GL11C.GL_PACK_ROW_LENGTH, savedPackRowLength);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_ROWS, savedPackSkipRows);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_PIXELS, savedPackSkipPixels);
        }
    }

    private long hashDepthGrid(float[] depth, int width, int height) {
        // Hashes the same 16x16 grid of the depth array by XOR and multiply.
        long hash = 1469598103934665603L;
        for (int gy = 0; gy < HASH_GRID; gy++) {
            int y = (int) ((long) gy * (height - 1) / Math.max(1, HASH_GRID - 1));
            for (int gx = 0; gx < HASH_GRID; gx++) {
                int x = (int) ((long) gx * (width - 1) / Math.max(1, HASH_GRID - 1));
                float value = depth[x + y * width];
                // Depth is rounded to five decimals first, so tiny float jitter does not break
                // stability; 0.9876543 becomes 0.98765.
                int quantized = Float.floatToIntBits(Math.round(value * 100_000.0f) / 100_000.0f);
                hash ^= quantized;
                hash *= 1099511628211L;
            }
        }
        return hash;
    }

    private boolean hasDepthVariation(float[] depth) {
        // Samples at most 1024 evenly spaced entries. Values that are non-finite, zero or less, or
        // at least 0.99999994 (the largest float below 1.0) are ignored as empty depth.
        if (depth == null || depth.length == 0) {
            return false;
        }
        int samples = Math.min(depth.length, 1024);
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        int visible = 0;
        for (int sample = 0; sample < samples; sample++) {
            // The last sample lands on the last element: a length of 1,000,000 with 1024 samples
            // gives index 999,999 for sample 1023.
            int index = (int) ((long) sample * (depth.length - 1) / Math.max(samples - 1, 1));
            float value = depth[index];
            if (!Float.isFinite(value) || value <= 0.0f || value >= 0.99999994f) {
                continue;
            }
            visible++;
            if (value < min) {
                min = value;
            }
            if (value > max) {
                max = value;
            }
        }
        // Requires at least one visible sample and a spread over 0.00001; a single visible value
        // gives a spread of 0 and counts as flat.
        return visible > 0 && max - min > 0.00001f;
    }

    private void logApiUnavailable(Throwable throwable) {
        // Logs only the first failure, whichever API call raised it.
        if (loggedApiUnavailable) {
            return;
        }
        loggedApiUnavailable = true;
        Mannequin.LOGGER.warn(
            "[Mannequin] Distant Horizons detected but API 6.1.0 was unavailable: {}",
            throwable == null ? "unknown" : throwable.getMessage()
        );
    }

    @Environment(EnvType.CLIENT)
    private record DepthSnapshot(
        float[] depth,
        int width,
        int height,
        float nearPlane,
        float farPlane,
        boolean stable,
        long hash
    ) {
        boolean matches(int expectedWidth, int expectedHeight) {
            // Expected sizes of zero or less match any snapshot size.
            if (expectedWidth <= 0 || expectedHeight <= 0) {
                return true;
            }
            return width == expectedWidth && height == expectedHeight;
        }

        boolean hasDepthVariation() {
            // True when the snapshot was stable or its hash is non-zero; a snapshot is built only
            // after the array passed the sampled variation check.
            return stable || hash != 0L;
        }
    }
}
