package com.zenridor.mannequin.client;
import com.zenridor.mannequin.client.render.compat.CaptureRenderContext;
import com.zenridor.mannequin.client.render.compat.RenderDebug;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;

/**
 * Orchestrates the multi-phase capture pipeline used when exporting shots.
 * Each phase sets RenderPassCapture flags, waits for the captured buffers,
 * and advances through a state machine until all requested passes are complete.
 */
@Environment(EnvType.CLIENT)
public final class RenderExportController {
    /**
     * Each pass writes its own output, named with fileSuffix.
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
     * The far plane is stored with the depth values so they are always interpreted with the plane
     * they were captured at.
     */
    @Environment(EnvType.CLIENT)
    private record CapturedDepth(float[] data, int width, int height, float farPlane) {
    }

    /**
     * A reference-counted holder, so that one captured color image can feed several lazy passes.
     * The count starts at 1 for the creator. The image is closed exactly once, when the count
     * reaches zero.
     */
    @Environment(EnvType.CLIENT)
    private static final class SharedNativeImage {
        private class_1011 image;
        private int refCount = 1;

        private SharedNativeImage(class_1011 image) {
            this.image = image;
        }

        private synchronized class_1011 image() {
            return image;
        }

        /**
         * Once the image has been closed, retain does nothing, so a late retain cannot revive a
         * closed image.
         */
        private synchronized void retain() {
            if (image != null) {
                refCount++;
            }
        }

        /**
         * Extra releases after the image has been closed are ignored rather than driving the count
         * below zero a second time.
         */
        private synchronized void release() {
            if (image == null) {
                return;
            }
            refCount--;
            if (refCount <= 0) {
                image.close();
                image = null;
            }
        }
    }

    /**
     * Lazy wrapper for export passes that stores the processing logic as a supplier.
     * The actual processing is deferred until {@link #get()} is first called.
     */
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
         * The processor runs at most once. The cleanup runs even if the processor throws. Because
         * the processor is cleared either way, a failed get is not retried, and later calls return
         * null.
         */
        public synchronized class_1011 get() {
            if (processedImage == null && processor != null) {
                try {
                    processedImage = processor.get();
                } finally {
                    if (cleanup != null) {
                        cleanup.run();
                        cleanup = null;
                    }
                    processor = null;
                }
            }
            return processedImage;
        }

        /**
         * If get never ran, the cleanup still runs here, so the resources it owns are not leaked.
         * A processed image is closed as well, so the result of get must not be used after close.
         */
        public synchronized void close() {
            if (cleanup != null) {
                cleanup.run();
                cleanup = null;
            }
            if (processedImage != null) {
                processedImage.close();
                processedImage = null;
            }
            processor = null;
        }
    }

    private static boolean prefDepthInvert = false;
    private static boolean prefAoMapIncludeMannequins = true;
    private static boolean prefAoMapIncludeOtherEntities = true;
    private static boolean prefAoMapIncludeClouds = true;
    private static boolean prefAoMapIncludeTerrain = true;
    private static float prefAoMapStrength = 1.0f;

    /**
     * Iris state is restored before the flags are set. Entities, clouds and particles are hidden,
     * while sky and all terrain stay visible.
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

    private static void scheduleSkyOnlyPass(PendingCapture p) {
        clearCapturedColor();
        // Iris state is only restored when the sky-only pass is captured with the shader pack.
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

    private static void scheduleShaderVanillaPass(PendingCapture p) {
        resetRenderPassFlags();
        RenderPassCapture.bypassShaders = false;
        clearCapturedColor();
        startShaderCaptureCooldown(p);
        setPhase(p, CapturePhase.SHADER_VANILLA);
    }

    /**
     * vanillaPhasePrepared is reset so the VANILLA phase prepares itself again instead of reusing
     * the state from the first vanilla capture.
     */
    private static void scheduleVanillaDepthPass(PendingCapture p) {
        clearCapturedColor();
        resetRenderPassFlags();
        RenderPassCapture.suppressClouds = true;
        p.vanillaPhasePrepared = false;
        setPhase(p, CapturePhase.VANILLA);
    }

    /**
     * The depth capture is armed with the same shader-bypass setting as the render, so depth comes
     * from the same pipeline as the color frame.
     */
    private static void scheduleNormalMapDepthPass(PendingCapture p) {
        clearCapturedColor();
        resetRenderPassFlags();
        RenderPassCapture.suppressClouds = true;
        RenderPassCapture.bypassShaders = shouldBypassShadersForVanilla(p);
        armDepthCapture(false, RenderPassCapture.bypassShaders);
        setPhase(p, CapturePhase.NORMAL_MAP_DEPTH);
    }

    private static void scheduleEntityPhase(PendingCapture p) {
        clearCapturedColor();
        RenderPassCapture.suppressSky = shouldMaskEntitiesOnlyBackground();
        RenderPassCapture.suppressTerrain = true;
        applyEntityFilterMode(primaryEntityPhaseFilterMode(p));
        RenderPassCapture.bypassShaders = shouldBypassShadersForEntityPhase(p);
        // Depth is needed when the background is masked out or when ENTITY_MASK is requested.
        // Otherwise the armed depth capture is cleared, so stale depth is not picked up.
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
     * Mannequin and other-entity masks use mirrored flags: one renders only mannequins, the other
     * suppresses them. Both bypass shaders and arm depth to match.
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

    /**
     * No extra preparation is done between depth and color; only the phase changes.
     */
    private static void prepareColorAfterDepthCapture(PendingCapture p, CapturePhase nextPhase) {
        setPhase(p, nextPhase);
    }

    /**
     * queuedColorPhase is always cleared, even when the phase is set to itself, so the next color
     * render is queued again. voxyOuterFrameSettledPhase is only reset on a real phase change.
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
     * Returning null means the caller should stop and try again on a later frame. The only
     * exception is when a color image was already captured, which is handed back at once.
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

        // The color render for the current phase has not run yet. setPhase clears
        // queuedColorPhase, so this stays true until a render is queued for the new phase.
        if (p.queuedColorPhase != p.phase) {
            RenderPassCapture.debugDepth(stage, "waiting for offscreen scene color render to run for phase=" + p.phase);
            return null;
        }

        // The callback ran for this phase but produced no image. Clearing queuedColorPhase lets
        // the same phase be queued and rendered again rather than waiting forever.
        p.queuedColorPhase = null;
        RenderPassCapture.debugDepth(stage, "scene color callback completed without image; retrying phase=" + p.phase);
        return null;
    }

    private static void captureVanillaPhase(class_310 client, PendingCapture p) {
        resetRenderPassFlags();
        RenderPassCapture.suppressClouds = shouldUseVanillaPhaseForDepthOnly(p);
        RenderPassCapture.bypassShaders = shouldBypassShadersForVanilla(p);
        applyCaptureOverrides(client, p);

        if (needsVanillaDepthCapture(p)) {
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
                // A far plane recorded with the in-frame depth capture takes precedence. The
                // camera's far plane is only used when no captured depth arrived.
                if (capturedDepth == null) {
                    p.normalCamFar = resolveCaptureFarPlane(client);
                }
            }
        }

        boolean needsVanillaSnapshot = p.passes.contains(ExportPass.VANILLA) && !needsSeparateShaderVanillaPass(p);
        boolean needsAoSourceSnapshot = p.passes.contains(ExportPass.AO_MAP);
        boolean needsShaderSceneSnapshot = needsShaderSceneColor(p) && !needsSeparateShaderVanillaPass(p);
        SharedNativeImage sharedImage = null;
        // Only wait for a color image when some requested output uses it. Otherwise the phase
        // completes from depth alone.
        if (needsVanillaSnapshot || needsAoSourceSnapshot || needsShaderSceneSnapshot) {
            sharedImage = consumeCapturedColorOrWait(p, "vanilla-phase");
            if (sharedImage == null) {
                return;
            }
        }

        // The finally block releases the reference obtained above on every path, including
        // exceptions. Anything that keeps the image beyond this block must hold its own reference.
        try {
            if (needsShaderSceneSnapshot) {
                retainShaderSceneImage(p, sharedImage);
            }

            if (needsVanillaSnapshot) {
                storeLazySnapshotPass(p, ExportPass.VANILLA, sharedImage);
            }

            if (p.passes.contains(ExportPass.AO_MAP)) {
                storeLazyPass(p, ExportPass.AO_MAP, new AoMapLazyExport(sharedImage, p.depthData, p.depthW, p.depthH,
                    p.antiAliasingMode, p.supersampleScale, p.outputW, p.outputH, p.previewCapture,
                    prefAoMapIncludeMannequins, prefAoMapIncludeOtherEntities, prefAoMapIncludeClouds, prefAoMapIncludeTerrain,
                    prefAoMapStrength));
            }

            if (p.passes.contains(ExportPass.NORMALS) && !needsNormalMapCloudlessDepthCapture(p)) {
                if (p.depthData != null) {
                    // Values are copied into locals now, so later changes to p's fields don't
                    // alter what the deferred job uses. The depth array itself is shared by
                    // reference, not copied.
                    final float[] depthCopy = p.depthData;
                    final int dW    = p.depthW,  dH    = p.depthH;
                    final float yaw = p.normalCamYaw, pitch = p.normalCamPitch, fov = p.normalCamFov;
                    final float camFar = p.normalCamFar;
                    final boolean advanced = p.advancedNormals;
                    storeLazyPass(p, ExportPass.NORMALS, new LazyExport(() -> {
                        class_1011 normals = computeGeometryNormals(depthCopy, dW, dH, yaw, pitch, fov, camFar, advanced);
                        // The intermediate normals image is closed whether processing succeeds or
                        // throws. Only the processed result is kept by the LazyExport.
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
        // Returning here skips the fallback depth read below. The shader vanilla phase schedules a
        // VANILLA depth pass afterwards whenever vanilla depth is still needed.
        if (needsSeparateShaderVanillaPass(p) && !p.shaderVanillaPhaseCaptured) {
            scheduleShaderVanillaPass(p);
            return;
        }

        // Order of the remaining passes: cloudless depth, then NO_SKY, then blocks only, then
        // entities, then sky only or finish. Each capture method repeats this order from its own
        // position in it.
        if (needsCloudlessDepthCapture(p) && !p.normalMapDepthPhaseCaptured) {
            scheduleNormalMapDepthPass(p);
        } else if (p.passes.contains(ExportPass.NO_SKY)) {
            scheduleNoSkyPass(p);
        } else if (needsBlocksOnlyCapture(p)) {
            scheduleBlocksOnlyPass(p);
        } else if (needsEntityCapture(p)) {
            // If SKY_ONLY is requested without ENTITIES_ONLY, the sky-only pass runs before the
            // entity pass.
            if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
                scheduleSkyOnlyPass(p);
            } else {
                scheduleEntityOrIrisSceneMaskPhase(client, p);
            }
        } else {
            advanceToSkyOnlyOrFinish(client, p);
        }

        // Fallback when no in-frame depth arrived. Width and height are taken from the client
        // framebuffer, not from the requested capture size.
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
    }

    /**
     * A separate shader-enabled color capture for VANILLA and the shader scene. Depth-dependent
     * outputs are still produced by the vanilla depth pass scheduled afterwards.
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
        // Marked as captured even after an error, so captureVanillaPhase does not schedule this
        // pass again.
        p.shaderVanillaPhaseCaptured = true;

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

    private static void captureNormalMapDepthPhase(class_310 client, PendingCapture p) {
        RenderPassCapture.bypassShaders = shouldBypassShadersForVanilla(p);
        RenderPassCapture.suppressClouds = true;
        applyCaptureOverrides(client, p);

        // Depth is consumed before waiting for color. The color image here only confirms that the
        // frame was rendered, and it is released at once.
        CapturedDepth capturedDepth = consumeCapturedDepth();
        SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "normal-map-depth-phase");
        if (sharedImage == null) {
            return;
        }
        sharedImage.release();
        // Clouds were hidden only for this depth capture, so they are shown again for the passes
        // that follow.
        RenderPassCapture.suppressClouds = false;

        // If no depth arrived, the earlier normalMapDepth fields are kept. They may still be null,
        // which is reported below.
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
     * Default depth-map range, from 0 to 128, passed to every DepthMapLazyExport together with
     * prefDepthInvert.
     */
    static float prefDepthStart = 0f;
    static float prefDepthEnd = 128f;

}
