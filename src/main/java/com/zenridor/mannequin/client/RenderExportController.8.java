package com.zenridor.mannequin.client;
import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;
import com.zenridor.mannequin.client.render.compat.RenderDebug;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class RenderExportController {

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

    private static void storeDirectPartMap(PendingCapture p, SharedNativeImage partColorImage) {
        // This adds a reference for the lazy export, released by its cleanup. The caller still
        // owns and releases its own reference.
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

    private static int rebuildTerrainForFlatLighting(class_310 client, String reason) {
        boolean asyncReload = RenderBackendCompat.reloadTerrainForCapture(client, reason);
        // The wait count is always 2. Neither asyncReload nor the 200 logged here affects the
        // return value.
        int waitTicks = 2;
        RenderDebug.log("flat-lighting-rebuild", "reason={} asyncReload={} waitTicks={} maxWaitTicks={}",
                reason, asyncReload, waitTicks, 200);
        return waitTicks;
    }

    /**
     * Returns true while the caller should wait another tick. The max-wait budget counts down
     * first, while terrain is incomplete. Once terrain is complete or the budget runs out, the
     * budget is zeroed and the settle ticks count down. Example: settle 2, max 200, terrain done
     * after 5 ticks: max falls to 195, then true, true, then false. If both are zero, it returns
     * false at once without checking terrain.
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

    private static void captureBlocksOnlyPhase(class_310 client, PendingCapture p) {
        RenderPassCapture.bypassShaders = shouldUseIrisSceneColorMasks(p);
        applyCaptureOverrides(client, p);
        CapturedDepth blocksDepth = consumeCapturedDepth();
        SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "blocks-only-phase");
        // Null means no color image is available yet. This returns before any suppression flag is
        // reset.
        if (sharedImage == null) return;
        // With shader scene masks, terrain depth is required. Flags are restored before retrying
        // or aborting.
        if (shouldUseIrisSceneColorMasks(p) && blocksDepth == null) {
            RenderPassCapture.suppressSky = false;
            RenderPassCapture.suppressClouds = false;
            RenderPassCapture.suppressAllEntities = false;
            RenderPassCapture.suppressParticles = false;
            RenderPassCapture.suppressFarTerrain = false;
            // Released here because the finally block below is not reached on this path.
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
                    // Returning from inside the try still runs the finally release. The lazy pass
                    // keeps its own reference.
                    scheduleShaderBlocksOnlyPass(p);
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
            // Entities are captured first when they are requested or when there is no sky pass.
            // Otherwise the sky pass runs first, and captureSkyOnlyPhase schedules the entity
            // phase afterwards.
            if (p.passes.contains(ExportPass.ENTITIES_ONLY) || !p.passes.contains(ExportPass.SKY_ONLY)) {
                scheduleEntityOrIrisSceneMaskPhase(client, p);
                return;
            }
            scheduleSkyOnlyPass(p);
            return;
        }
        advanceToSkyOnlyOrFinish(client, p);
    }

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
        // The phase is marked captured even if storing failed, so scheduling moves on instead of
        // repeating it.
        p.shaderBlocksOnlyPhaseCaptured = true;
        scheduleEntityOrIrisSceneMaskPhase(client, p);
    }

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
        // Set before choosing the next phase. The entity phase runs next if it has not run yet and
        // is still needed.
        p.skyPhaseCaptured = true;
        if (!p.entityPhaseCaptured && needsEntityCapture(p)) {
            scheduleEntityOrIrisSceneMaskPhase(client, p);
        } else if (shouldUseSeparateEntityMaskPhase(p) && !p.entityMaskPhaseCaptured) {
            scheduleEntityMaskPass(p);
        } else {
            advanceToPartMapOrFinish(client, p);
        }
    }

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
        // Terrain is rebuilt after lighting flags are restored, so later frames render with normal
        // shading. The returned tick count is not used here.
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
                // The sum under 24 is the same darkness cut used when sampling the border.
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
        int w = source.method_4307();
        int h = source.method_4323();
        // There are 32768 buckets, one per 15-bit key (5 bits per channel).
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
        // The columns skip the first and last rows, so corners are counted only once. The h>1 and
        // w>1 checks stop one-pixel-wide images from counting the same pixel twice.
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
        // The bucket needs at least 8 hits and at least a quarter of the non-dark border samples.
        // Example: a 100x100 image has 396 border pixels, so if all are non-dark the bucket needs
        // 99.
        if (bestKey < 0 || bestCount < Math.max(8, samples / 4)) {
            return 0;
        }
        // This uses the mean of the actual pixels in the bucket, not the bucket's center color.
        int r = (int) (rSums[bestKey] / bestCount);
        int g = (int) (gSums[bestKey] / bestCount);
        int b = (int) (bSums[bestKey] / bestCount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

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

    private static boolean isCloseColor(int argb, int targetArgb, int tolerance) {
        if (targetArgb == 0) {
            return false;
        }
        int dr = ((argb >>> 16) & 0xFF) - ((targetArgb >>> 16) & 0xFF);
        int dg = ((argb >>> 8) & 0xFF) - ((targetArgb >>> 8) & 0xFF);
        int db = (argb & 0xFF) - (targetArgb & 0xFF);
        // Compares squared RGB distance, so a tolerance of 18 allows a squared distance of up to
        // 324. Alpha is ignored.
        return dr * dr + dg * dg + db * db <= tolerance * tolerance;
    }

    private static class_1011 processPartMapImage(PendingCapture p, class_1011 sourceImage) {
        // A preview capture or a null capture skips output sizing. With null the scale is 1, which
        // yields a plain copy.
        if (p == null || p.previewCapture) {
            return processPartMapImage(sourceImage, p == null ? 1 : p.supersampleScale);
        }

        int outputW = Math.max(1, p.outputW);
        int outputH = Math.max(1, p.outputH);
        int supersampleScale = Math.max(1, p.supersampleScale);
        int expectedSupersampledW = outputW * supersampleScale;
        int expectedSupersampledH = outputH * supersampleScale;
        // The mode downsample runs only when the source is exactly output times scale. Example:
        // 1920x1080 at scale 2 expects 3840x2160. Any other size is copied and then resized.
        boolean sourceIsSupersampledTarget =
                sourceImage.method_4307() == expectedSupersampledW
                && sourceImage.method_4323() == expectedSupersampledH;

        class_1011 processed = sourceIsSupersampledTarget
                ? processPartMapImage(sourceImage, supersampleScale)
                : copyNativeImage(sourceImage);
        if (processed.method_4307() == outputW && processed.method_4323() == outputH) {
            return processed;
        }

        // The intermediate image is closed on both success and failure, so only the returned image
        // stays open.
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
        // Integer division drops trailing source pixels. Example: a 5-pixel width at scale 2 gives
        // 2 output pixels, and column 4 is never read. The min clamps below only matter when the
        // source is smaller than one block.
        int outW = Math.max(1, srcW / supersampleScale);
        int outH = Math.max(1, srcH / supersampleScale);
        class_1011 out = new class_1011(outW, outH, false);
        try {
            int blockSize = supersampleScale * supersampleScale;
            // A block holds at most scale squared distinct colors, so these arrays cannot
            // overflow.
            int[] colors = new int[blockSize];
            int[] counts = new int[blockSize];
            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    int colorCount = 0;
                    for (int dy = 0; dy < supersampleScale; dy++) {
                        for (int dx = 0; dx < supersampleScale; dx++) {
                            int sx = Math.min(srcW - 1, x * supersampleScale + dx);
                            int sy = Math.min(srcH - 1, y * supersampleScale + dy);
                            // Alpha is forced opaque so pixels compare by RGB only.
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
     * Storing a pass that is already present replaces its export and leaves savedCount unchanged.
     * Only requested passes, or any pass in a preview, are marked ready.
     */
    private static void storeLazyPass(PendingCapture p, ExportPass pass, LazyExport export) {
        p.lazyPasses.put(pass, export);
        p.savedCount = p.lazyPasses.size();
        if (p.requestedPasses.contains(pass) || p.previewCapture) {
            markLayerReady(pass);
        }
    }

    private static void storeLazySnapshotPass(PendingCapture p, ExportPass pass, SharedNativeImage sourceImage) {
        sourceImage.retain();
        // The raw image is read now. It stays valid until cleanup because of the retain above.
        class_1011 rawImage = sourceImage.image();
        storeLazyPass(p, pass, new LazyExport(
                () -> processPassImage(p, rawImage),
                sourceImage::release));
    }

    private static void storeLazyDerivedSnapshotPass(
            PendingCapture p,
            ExportPass pass,
            SharedNativeImage sourceImage,
            Function<class_1011, class_1011> transform) {
        sourceImage.retain();
        class_1011 rawImage = sourceImage.image();
        // The transform must return its own image, because that image is closed after processing.
        storeLazyPass(p, pass, new LazyExport(() -> {
            class_1011 transformed = transform.apply(rawImage);
            try {
                return processPassImage(p, transformed);
            } finally {
                transformed.close();
            }
        }, sourceImage::release));
    }

    private static void storeLazyTerrainAlphaMaskedPass(
            PendingCapture p,
            ExportPass pass,
            SharedNativeImage sourceImage,
            CapturedDepth depth,
            boolean forceMagentaFallback) {
        storeLazyAlphaMaskedPass(p, pass, sourceImage, depth, forceMagentaFallback);
    }

    private static void storeLazyAlphaMaskedPass(
            PendingCapture p,
            ExportPass pass,
            SharedNativeImage sourceImage,
            CapturedDepth depth,
            boolean forceMagentaFallback) {
        // With depth, alpha comes from the depth buffer; without it, from chromakey.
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

    private static void storeLazyVisibleEntityAlphaMaskedPass(
            PendingCapture p,
            ExportPass pass,
            SharedNativeImage sourceImage,
            CapturedDepth entityDepth,
            boolean forceMagentaFallback) {
        // The combined visible mask needs both the entity depth and a valid scene depth; otherwise
        // this falls back to the plain depth or chromakey mask. The scene depth references are
        // captured now, so reassigning fields on p later does not affect this pass.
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

    @Environment(EnvType.CLIENT)
    private enum MaskDepthRetry {
        TERRAIN,
        MANNEQUIN,
        OTHER_ENTITIES
    }

    // Reference-counted image; closed when the last holder releases it.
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

        private synchronized void retain() {
            if (image != null) {
                refCount++;
            }
        }

        private synchronized void release() {
            if (image == null) return;
            refCount--;
            if (refCount <= 0) {
                image.close();
                image = null;
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private record CapturedDepth(float[] data, int width, int height, float farPlane) {}

    // Runs the processor at most once on first access; cleanup always runs afterwards.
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
         * Runs the processor at most once. Cleanup runs in the finally block even if the processor
         * throws, and the processor is then dropped, so a failed export is not retried and later
         * calls return null.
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
         * Closing an export that was never processed still runs cleanup, which releases the source
         * image reference taken when the pass was stored.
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

}
