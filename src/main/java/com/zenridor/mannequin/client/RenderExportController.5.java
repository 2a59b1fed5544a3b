package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.compat.IrisCompat;
import com.zenridor.mannequin.client.render.compat.CaptureRenderContext;
import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;
import com.zenridor.mannequin.client.render.compat.RenderDebug;
import com.zenridor.mannequin.client.ui.interfaces.export_review.RenderExportReviewScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_757;

/**
 * All state lives in static fields, so only one capture runs at a time, held in pendingCapture.
 * The outerFrame* fields hold copies of the RenderPassCapture flags and two client options, which
 * restoreExportFlagsForLogic writes back while a capture is pending.
 */
@Environment(EnvType.CLIENT)
public final class RenderExportController {
    private static PendingCapture pendingCapture;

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
    private static boolean outerFrameHudHidden;
    private static boolean outerFrameEntityShadows;
    private static boolean outerFrameCaptureDepthThisFrame;
    private static boolean outerFrameLenientDepthCapture;
    private static boolean outerFrameBypassShadersForDepthCapture;

    /**
     * ExportPass is what the user selects. CapturePhase (p.phase) is the finer internal step, so
     * phases such as MANNEQUIN_MASK, AO_BASELINE and the PREPARE_* steps have no ExportPass of
     * their own.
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
            return fileSuffix;
        }
    }

    /**
     * Each scope is closed at most once and then nulled, so calling this twice is harmless. The
     * size fields are reset even when no resize happens, so a later call never resizes again.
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
        // An original size of 0 means none was recorded. In that case the framebuffer keeps its
        // current size.
        if (p.outerFrameExportTargetResized && client != null && renderer != null && client.method_1522() != null
                && p.outerFrameOriginalW > 0 && p.outerFrameOriginalH > 0) {
            class_276 framebuffer = client.method_1522();
            RenderDebug.exportFramebuffer("outer-frame-export-target-restore", "phase={} main={} -> {}x{}",
                    p.phase, RenderDebug.framebuffer(framebuffer), p.outerFrameOriginalW, p.outerFrameOriginalH);
            // Resize the framebuffer first, then tell the renderer, then Iris, so that each one
            // sees the restored size.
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
     * A failed renderer resize is only logged. This lets the caller go on to the Iris resize and
     * the field resets.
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
     * NaN is passed for previews or when the output size is not positive. Otherwise the ratio is
     * the output size, e.g. 1920x1080 gives about 1.778.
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
     * With Iris scene projection the Iris scene size is used as is. Otherwise output times
     * supersample, e.g. 1920 * 2 = 3840. The result is never below 1.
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
     * True only for non-preview captures that started with Iris shaders on, use scene colour
     * masks, have a positive scene size, and are in one of the listed phases.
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
     * No-op without a pending capture. Otherwise the client is read without a null check, so this
     * must only run while the client exists.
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
     * The image's ownership passes to this method. It is closed at once when no capture is
     * pending. Otherwise it replaces RenderPassCapture.capturedColor after the old image is
     * closed. A null image still clears screenshotPending.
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
        // Clearing this lets tickPendingExport move past its screenshot wait on the next tick.
        p.screenshotPending = false;
    }

    /**
     * False while any warmup, delay, screenshot, AO, no-shading, cooldown or Iris settle wait is
     * still running.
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
     * Priority order: separate shader vanilla pass, initial vanilla phase, NO_SKY, BLOCKS_ONLY,
     * entities, then sky-only or finish. When an initial vanilla phase is needed, the current
     * phase is left unchanged.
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
            // When sky-only is requested without entities-only, the sky pass runs before the
            // entity passes.
            if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
                scheduleSkyOnlyPass(p);
            } else {
                scheduleEntityOrIrisSceneMaskPhase(client, p);
            }
        } else {
            advanceToSkyOnlyOrFinish(client, p);
        }
    }

    private static boolean needsInitialVanillaPhase(PendingCapture p) {
        return p != null && (p.passes.contains(ExportPass.VANILLA)
                || needsVanillaDepthCapture(p)
                || needsPrimaryShaderSceneSnapshot(p));
    }

    private static void startShaderCaptureCooldown(PendingCapture p) {
        if (p != null && isIrisShadersActive()) {
            // Math.max never shortens a cooldown that is already longer. This one only applies
            // while Iris shaders are on.
            p.shaderCooldownTicks = Math.max(p.shaderCooldownTicks, 20);
        }
    }

    private static void startShaderRestoreCooldown(PendingCapture p) {
        if (p != null) {
            p.shaderCooldownTicks = Math.max(p.shaderCooldownTicks, 40);
        }
    }

    /**
     * Returns true when the caller should end this tick. The pre-capture shader state is recorded
     * only on the first call, so a restore returns to the user's setting. A failed disable returns
     * false and the capture goes on with shaders on.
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
            // Shaders are already off, so depth can be armed now without a toggle.
            armCurrentDepthPhaseAfterIrisDisable(p);
            return false;
        }

        RenderDebug.exportFramebuffer("iris-depth-toggle", "disabling Iris shaders before phase={} clientFb={} gl={}",
                p.phase,
                RenderDebug.framebuffer(client == null ? null : client.method_1522()),
                RenderDebug.glState());
        // The armed depth capture is dropped before toggling. It is re-armed once the 20 settle
        // ticks have run out.
        clearArmedDepthCapture();
        if (!IrisCompat.setShadersEnabledAndApply(false)) {
            RenderDebug.exportFramebufferWarn("iris-depth-toggle", "failed to disable Iris shaders before phase={}",
                    p.phase);
            return false;
        }
        p.irisShaderToggleSettleTicks = 20;
        return true;
    }

    private static void armCurrentDepthPhaseAfterIrisDisable(PendingCapture p) {
        if (p == null || RenderPassCapture.captureDepthThisFrame
                || !shouldDisableIrisForCurrentDepthPhase(p)) {
            return;
        }
        // Mask and AO shading source phases use lenient depth capture. The current bypassShaders
        // value is kept.
        boolean lenient = switch (p.phase) {
            case ENTITY_MASK, MANNEQUIN_MASK, OTHER_ENTITIES_MASK, AO_SHADING_SOURCE -> true;
            default -> false;
        };
        armDepthCapture(lenient, RenderPassCapture.bypassShaders);
    }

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
     * When the shader state already matches, only the saved state is cleared. On a failed toggle
     * the saved state is kept, so a later call tries again. Turning shaders back on adds a 40-tick
     * cooldown.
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

    public static void tickPendingExport(class_310 client) {
        // Runs every tick, even with no capture pending.
        flushPendingExportPrefsSave(false);
        PendingCapture p = pendingCapture;
        if (p == null) {
            tickLightingRestore(client);
            return;
        }
        // A missing client, player or world aborts the capture.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            abortCapture(client, p, null);
            return;
        }

        // Any open screen pauses progress, except a review screen that allows it.
        if (client.field_1755 != null) {
            if (!(client.field_1755 instanceof RenderExportReviewScreen reviewScreen && reviewScreen.allowsCaptureProgress())) {
                return;
            }
        }

        // Each wait below uses up the whole tick. Waits run in this order, and each one runs only
        // after the ones before it have finished.
        if (p.warmupTicks > 0) {
            p.warmupTicks--;
            return;
        }
        if (p.delayTicks > 0) {
            // For example, delayTicks 3 counts down to 2, then to 1 (depth is armed here), then to
            // 0 (the armed capture is cleared).
            p.delayTicks--;
            if (p.delayTicks == 1) {
                // Arm depth capture one tick before the vanilla capture frame.
                if (p.phase == CapturePhase.VANILLA && needsVanillaDepthCapture(p)) {
                    armDepthCapture(false, shouldBypassShadersForVanilla(p));
                }
            }
            if (p.delayTicks == 0) {
                clearArmedDepthCapture();
            }
            return;
        }
        // One extra tick after a resize.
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

        // Vanilla preparation takes its own tick before the capture tick. vanillaPhasePrepared
        // makes sure it happens only once per phase.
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
            // Phases without a handler wait here until something else changes p.phase.
            default -> {
            }
        }
    }

    private static void prepareNoSkyColorPhase(PendingCapture p) {
        prepareColorAfterDepthCapture(p, CapturePhase.NO_SKY);
    }

    private static void scheduleNoSkyPass(PendingCapture p) {
        clearCapturedColor();
        // With Iris scene colour masks, NO_SKY is entered directly with reset flags and no depth
        // capture. Otherwise sky and clouds are suppressed and depth is armed first, and NO_SKY is
        // reached through PREPARE_NO_SKY_COLOR.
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

    /**
     * Unlike the other prepare steps, sky-only has no depth step before its colour phase.
     */
    private static void prepareSkyOnlyColorPhase(PendingCapture p) {
        setPhase(p, CapturePhase.SKY_ONLY);
    }

    /**
     * Entities are always hidden here. Sky, clouds and depth arming follow
     * shouldMaskBlocksOnlyBackground(). With Iris scene masks, shaders are bypassed, depth is
     * armed as lenient, and the PREPARE step is skipped.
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
}
