package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.compat.IrisCompat;
import com.zenridor.mannequin.client.render.capture.CaptureFailure;
import com.zenridor.mannequin.client.render.capture.CaptureValidationReport;
import com.zenridor.mannequin.client.render.capture.LayerCaptureState;
import com.zenridor.mannequin.client.render.compat.CaptureRenderContext;
import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;
import com.zenridor.mannequin.client.render.compat.RenderDebug;
import com.zenridor.mannequin.client.render.compat.SceneCaptureRenderer;
import com.zenridor.mannequin.client.ui.interfaces.export_review.RenderExportReviewScreen;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_9779;

/**
 * Runs the export capture through its phases, freezes the world and player while exporting or
 * reviewing, and saves and restores render flags around each captured frame.
 */
@Environment(EnvType.CLIENT)
public final class RenderExportController {
    /**
     * The capture in progress, or null; callbacks compare against it to tell whether their capture
     * is still current.
     */
    private static PendingCapture pendingCapture;
    /**
     * The last known status per pass; a pass not in the map has no recorded result.
     */
    private static final Map<ExportPass, LayerStatus> lastLayerStatuses;
    private static final ReviewFreezeState reviewFreezeState;
    /**
     * Number of ticks left in which terrain is reloaded after lighting flags are restored.
     */
    private static int lightingRestoreReloadTicks;
    /**
     * Volatile because it is read outside the render call that sets it; it is true only while an
     * offscreen capture frame renders.
     */
    public static volatile boolean isBackgroundCapturing;
    /**
     * Flag values saved from RenderPassCapture when an outer frame is prepared.
     */
    private static boolean outerFrameSuppressedSky;
    private static boolean outerFrameSuppressedClouds;
    private static boolean outerFrameSuppressedTerrain;
    private static boolean outerFrameSuppressedFarTerrain;
    private static boolean outerFrameSuppressedParticles;
    private static boolean outerFrameRenderOnlyMannequins;
    private static boolean outerFrameSuppressAllEntities;
    private static boolean outerFrameSuppressMannequins;
    private static boolean outerFrameTerrainDepthOnly;
    private static boolean outerFramePartColorPassActive;
    private static boolean outerFrameSuppressShading;
    private static boolean outerFrameSuppressBlockAmbientOcclusion;
    private static boolean outerFrameSuppressBlockMeshShading;
    private static boolean outerFrameForceFullBrightLightmap;
    private static boolean outerFrameBypassShaders;
    /**
     * HUD and shadow options saved from the client options at the same time.
     */
    private static boolean outerFrameHudHidden;
    private static boolean outerFrameEntityShadows;
    private static boolean outerFrameCaptureDepthThisFrame;
    private static boolean outerFrameLenientDepthCapture;
    private static boolean outerFrameBypassShadersForDepthCapture;

    @Environment(EnvType.CLIENT)
    private record LayerStatus(LayerCaptureState state, String reason) {
        private static LayerStatus ready() {
            // A ready layer carries an empty reason, not null.
            return new LayerStatus(LayerCaptureState.READY, "");
        }

        private static LayerStatus of(CaptureFailure failure) {
            return new LayerStatus(failure.state(), failure.reason());
        }
    }

    private static void markLayerReady(ExportPass pass) {
        if (pass != null) {
            lastLayerStatuses.put(pass, LayerStatus.ready());
        }
    }

    private static void markLayerFailed(ExportPass pass, String reason) {
        if (pass == null) {
            return;
        }
        LayerStatus existing = lastLayerStatuses.get(pass);
        // An UNSUPPORTED status is never overwritten by FAILED, so a later failure cannot hide
        // that the layer could not be captured at all.
        if (existing != null && existing.state() == LayerCaptureState.UNSUPPORTED) {
            return;
        }
        // A null or blank reason is stored as "Capture failed" so the status always has text to
        // show.
        lastLayerStatuses.put(pass, new LayerStatus(LayerCaptureState.FAILED, reason == null || reason.isBlank() ? "Capture failed" : reason));
    }

    private static String firstValidationReason(CaptureValidationReport report) {
        if (report == null) {
            return null;
        }
        // Returns the first pass failure in the map's iteration order; restore failures are used
        // only when no pass failed.
        for (CaptureFailure failure : report.failuresByPass().values()) {
            return failure.reason();
        }
        return report.restoreFailures().isEmpty() ? null : report.restoreFailures().get(0);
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

        /**
         * Lower-case suffix for the exported file of this pass.
         */
        private final String fileSuffix;

        ExportPass(String fileSuffix) {
            this.fileSuffix = fileSuffix;
        }

        public String fileSuffix() {
            return this.fileSuffix;
        }
    }

    public static boolean isCaptureInputLocked() {
        // Input stays locked for as long as any capture is pending, including while its readback
        // is still in flight.
        return pendingCapture != null;
    }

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
        // Unlike the other freeze checks, a pending export freezes entity ticks even when no
        // client instance is available.
        return hasPendingExport()
                || (client != null && client.field_1755 instanceof RenderExportReviewScreen);
    }

    public static float getFrozenEntityAnimationTickProgress(float liveTickProgress) {
        // A pending capture's frozen progress takes priority over the review screen's frozen
        // progress.
        PendingCapture pending = pendingCapture;
        if (pending != null) {
            return pending.frozenEntityTickProgress;
        }
        return reviewFreezeState.active ? reviewFreezeState.frozenEntityTickProgress : liveTickProgress;
    }

    public static void freezePlayerForExport(class_310 client) {
        if (client == null) {
            return;
        }
        // Once nothing needs the freeze, the review freeze is released instead of being applied.
        if (!shouldFreezePlayer(client)) {
            restoreReviewFreeze();
            return;
        }
        if (client.field_1724 == null) {
            return;
        }
        if (client.field_1755 instanceof RenderExportReviewScreen) {
            freezeReviewSession(client);
        }
        freezeClientEntitiesForExport(client);
        freezeReviewEntities(client);
        // Velocity and fall distance are zeroed every call so the frozen player neither drifts nor
        // builds up fall damage.
        client.field_1724.method_18799(class_243.field_1353); // setDeltaMovement
        client.field_1724.field_6017 = 0.0; // fallDistance
    }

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

    private static void restoreWorldLightingState(class_310 client, boolean scheduleReloads) {
        RenderPassCapture.suppressShading = false;
        RenderPassCapture.suppressBlockAmbientOcclusion = false;
        RenderPassCapture.suppressBlockMeshShading = false;
        RenderPassCapture.forceFullBrightLightmap = false;

        if (client != null && client.field_1773 != null) {
            client.field_1773.method_71114().method_71034(class_308.class_11274.field_60025);
        }
        if (scheduleReloads) {
            // Math.max keeps a longer restore window that is already scheduled from being
            // shortened to 8 ticks.
            lightingRestoreReloadTicks = Math.max(lightingRestoreReloadTicks, 8);
        }
        // Terrain is reloaded right away even when no follow-up reloads are scheduled.
        RenderBackendCompat.reloadTerrainForCapture(client, "lighting-restore");
    }

    private static void tickLightingRestore(class_310 client) {
        if (lightingRestoreReloadTicks <= 0) {
            return;
        }
        // The lighting flags are cleared again on every counted tick, so a flag set between ticks
        // does not outlast the restore window.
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
        // A color image that has not been consumed yet blocks a new render for this phase.
        if (RenderPassCapture.capturedColor != null) return;
        // Derived phases and outer-frame phases are never rendered offscreen here; they are
        // produced elsewhere.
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
        // Both projection scopes are closed when the try block ends, so the export aspect and FOV
        // apply only to this offscreen render.
        try (RenderBackendCompat.CaptureAspectScope ignoredAspect = pushExportProjectionAspectForPhase(pending);
             RenderBackendCompat.CaptureFovScope ignoredFov = pushExportProjectionFov(client)) {
            rendered = SceneCaptureRenderer.renderToFramebuffer(
                    client,
                    gameRenderer,
                    deltaTracker,
                    captureFbo,
                    context,
                    () -> {
                        // The background flag and the capture shadow mode are set only inside the
                        // render callbacks, so they cover exactly the offscreen frame.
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
        if (!rendered) return;
        // The phase is marked as pending before the readback is queued, so an early or synchronous
        // callback already sees it as in flight.
        pending.screenshotPending = true;
        pending.queuedColorPhase = pending.phase;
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
            // A failed queue clears the in-flight markers before aborting, so nothing waits for a
            // readback that will never arrive.
            pending.screenshotPending = false;
            pending.queuedColorPhase = null;
            Mannequin.LOGGER.warn("[Mannequin] Export framebuffer readback failed for phase {}", pending.phase, e);
            abortCapture(client, pending, "Export failed: framebuffer readback failed");
            return;
        }
        // The armed depth capture is cleared only after the readback was queued; an exception
        // returns before this.
        clearArmedDepthCapture();
    }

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
        // A frame taken while far terrain is still settling is discarded, and the resized target
        // is restored so the next frame starts from the normal size.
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
        // Same ordering as the offscreen path: mark in flight, then queue, and undo the markers if
        // queuing throws.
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

    private static void queueNativeScreenshotReadback(class_310 client,
                                                      PendingCapture pending,
                                                      class_276 framebuffer,
                                                      CaptureRenderContext context,
                                                      boolean restoreOuterFrameAfterReadback,
                                                      class_757 gameRenderer) {
        // A framebuffer without a color texture is rejected before queuing, so the callback is
        // never registered for it.
        if (framebuffer == null || framebuffer.method_30277() == null) {
            throw new IllegalStateException("Capture framebuffer is incomplete");
        }
        class_318.method_1663(framebuffer, image -> {
            try {
                // The readback callback can run after this capture was aborted or replaced, so an
                // image for any capture other than the current one is closed and dropped instead
                // of being accepted.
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
                // The shader scene size is taken from the image actually read back, not from the
                // requested size, and only for outer frames of a capture that started with Iris
                // shaders active.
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
                // This runs in finally so the outer-frame target size comes back even when the
                // image is stale, null or throws while being accepted.
                if (restoreOuterFrameAfterReadback) {
                    restoreOuterFrameExportTargetSize(gameRenderer, pending);
                }
            }
        });
    }


    public static void applyVanillaFlagsForOuterFrame(class_757 gameRenderer) {
        PendingCapture pending = pendingCapture;
        if (pending == null) {
            return;
        }

        boolean capturingOuterFrame = shouldCaptureCurrentPhaseFromOuterFrame(pending);
        // Every export flag is copied into the outerFrame fields before anything below resets or
        // changes it.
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
                return;
            }
            // Shader bypass is turned off in both branches, so the visible or captured outer frame
            // renders through the active shader pipeline.
            RenderPassCapture.bypassShaders = false;
        } else {
            // Frames that are not captured get default pass flags, except block mesh shading and
            // the full-bright lightmap, which keep their saved values.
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

    private static boolean prepareOuterFrameExportTargetSize(class_757 gameRenderer, PendingCapture pending) {
        class_310 client = class_310.method_1551();
        if (shouldResizeOuterFrameForCurrentPhase(pending)) {
            if (client == null || client.method_1522() == null || gameRenderer == null) {
                return false;
            }
            int targetW = capturePixelWidthForCurrentPhase(pending);
            int targetH = capturePixelHeightForCurrentPhase(pending);
            class_276 framebuffer = client.method_1522();
            // Each scope is pushed only once per capture; later frames of the same phase reuse it
            // instead of stacking another.
            if (pending.outerFrameSizeScope == null) {
                pending.outerFrameSizeScope = RenderBackendCompat.pushForcedCaptureSize(targetW, targetH);
            }
            // The original size is recorded only before the first resize, so a second call never
            // saves the already-resized size as the original.
            if (!pending.outerFrameExportTargetResized) {
                pending.outerFrameOriginalW = framebuffer.field_1482;
                pending.outerFrameOriginalH = framebuffer.field_1481;
            }
            // The framebuffer is resized and the game renderer notified only when the size
            // differs, so frames already at the target size do no resize work.
            if (framebuffer.field_1482 != targetW || framebuffer.field_1481 != targetH) {
                RenderDebug.exportFramebuffer("outer-frame-export-target-resize",
                        "phase={} main={} -> {}x{}", pending.phase, RenderDebug.framebuffer(framebuffer), targetW, targetH);
                framebuffer.method_1234(targetW, targetH);
                notifyOuterFrameGameRendererResized(gameRenderer, targetW, targetH, "outer-frame-export-resize");
                pending.outerFrameExportTargetResized = true;
            }
            IrisCompat.forceResizeForCurrentFramebuffer("outer-frame-export-target");
        }
        // Preview captures keep the live aspect ratio; only real exports push the export aspect.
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

    private static boolean shouldResizeOuterFrameForCurrentPhase(PendingCapture pending) {
        // Only the sky-only phase rendered with a shader pack draws the outer frame at capture
        // resolution.
        return pending != null
                && pending.phase == CapturePhase.SKY_ONLY
                && shouldCaptureSkyOnlyWithShaderPack(pending);
    }

}
