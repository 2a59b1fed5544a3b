/*
 * When RenderPassCapture.captureDepthThisFrame is set, reads the depth attachment of the client's
 * main framebuffer into a float array. It may merge far terrain depth in through
 * RenderBackendCompat, then checks the result and stores it in RenderPassCapture's static fields,
 * with its width, height and far plane. A rejected capture leaves the flag set so a later call can
 * try again. Every exit except a null client reports its outcome through noteDepthCaptureResult.
 * The lenient flag chooses the test: any non-zero sample, or a spread of more than 0.001.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;
import com.zenridor.mannequin.client.render.compat.RenderDebug;
import com.mojang.blaze3d.textures.GpuTexture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10868;
import net.minecraft.class_276;
import net.minecraft.class_310;

/**
 * Captures framebuffer depth for RenderPassCapture when a depth capture is armed.
 */
@Environment(EnvType.CLIENT)
public final class DepthCaptureHelper {

    private DepthCaptureHelper() {}

    public static void captureFramebufferDepthIfArmed(String source, float farPlane) {
        if (!RenderPassCapture.captureDepthThisFrame) {
            return;
        }
        // Shadow-pass frames are skipped with the flag still set, so a later pass in the same
        // frame can capture.
        if (RenderBackendCompat.isIrisRenderingShadowPass()) {
            RenderPassCapture.noteDepthCaptureResult(source, null, 0, 0, false,
                "ignored Iris shadow pass");
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) return;

        class_276 fb = client.method_1522();
        int width = fb.field_1482;
        int height = fb.field_1481;

        int expectedWidth = RenderBackendCompat.getActiveCaptureWidth();
        int expectedHeight = RenderBackendCompat.getActiveCaptureHeight();
        // While an export is pending but no capture size is known, the framebuffer here is the
        // visible one, not the export target.
        if (RenderExportController.hasPendingExport() && (expectedWidth <= 0 || expectedHeight <= 0)) {
            RenderPassCapture.noteDepthCaptureResult(source, null, width, height, false,
                "ignored visible framebuffer while export capture is pending");
            return;
        }
        // A framebuffer of a different size is not the capture target; for example, 854x480 is
        // rejected when 1920x1080 is expected.
        if (expectedWidth > 0 && expectedHeight > 0
                && (width != expectedWidth || height != expectedHeight)) {
            RenderPassCapture.noteDepthCaptureResult(source, null, width, height, false,
                "ignored non-capture framebuffer, expected "
                    + expectedWidth + "x" + expectedHeight);
            return;
        }

        boolean lenient = RenderPassCapture.lenientDepthCapture;

        GpuTexture depthTexture = fb.method_30278();
        if (depthTexture instanceof class_10868 glTexture) {
            float[] depth;
            try {
                // Catching Throwable turns any reader failure into a reported rejection instead of
                // letting it escape the render call.
                depth = DepthTextureReader.read(glTexture.method_68427(), width, height);
            } catch (Throwable t) {
                RenderPassCapture.noteDepthCaptureResult(source, null, width, height, false,
                    "DepthTextureReader threw " + t.getClass().getSimpleName());
                return;
            }
            if (depth == null) {
                RenderPassCapture.noteDepthCaptureResult(source, null, width, height, false,
                    "DepthTextureReader returned null");
                return;
            }

            // The merge may replace both the depth array and the far plane; a null result or null
            // depth keeps the original values.
            RenderBackendCompat.MergedFarTerrainDepth mergedDepth =
                    RenderBackendCompat.mergeFarTerrainDepth(depth, width, height, farPlane);
            if (mergedDepth != null && mergedDepth.depth() != null) {
                depth = mergedDepth.depth();
                farPlane = mergedDepth.farPlane();
                if (mergedDepth.merged()) {
                    RenderDebug.exportFramebuffer("depth-merge",
                        "{} merged far terrain depth: {} {}",
                        source, mergedDepth.reason(), RenderDebug.depthStats(depth, width, height));
                }
            }
            // The far plane is stored even when validation rejects the depth.
            RenderPassCapture.capturedDepthFarPlane = farPlane;

            boolean accepted = lenient
                ? hasAnyNonZeroDepth(depth)
                : hasDepthVariation(depth);
            RenderPassCapture.noteDepthCaptureResult(source, depth, width, height, accepted,
                accepted
                    ? ("captured depth" + (mergedDepth != null && mergedDepth.merged() ? " with far terrain" : ""))
                    : (lenient ? "lenient validation rejected all-zero depth" : "strict validation rejected flat depth"));
            // Only an accepted capture clears both flags and publishes the data; a rejected one
            // stays set.
            if (accepted) {
                RenderPassCapture.captureDepthThisFrame = false;
                RenderPassCapture.lenientDepthCapture = false;
                RenderPassCapture.capturedDepth = depth;
                RenderPassCapture.capturedDepthW = width;
                RenderPassCapture.capturedDepthH = height;
            }
        } else {
            RenderPassCapture.noteDepthCaptureResult(source, null, width, height, false,
                "depth attachment was not a GlTexture");
        }
    }

    private static boolean hasDepthVariation(float[] depth) {
        if (depth == null || depth.length == 0) {
            return false;
        }
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        // Takes up to 1024 evenly spaced samples from the first to the last element. The long cast
        // prevents overflow: a 3840x2160 buffer has 8,294,400 values, and 1023 times 8,294,399 is
        // larger than an int can hold. Math.max keeps the divisor at 1 when there is only one
        // value.
        int samples = Math.min(depth.length, 1024);
        for (int i = 0; i < samples; i++) {
            int index = (int) ((long) i * (depth.length - 1) / Math.max(samples - 1, 1));
            float value = depth[index];
            if (value < min) {
                min = value;
            }
            if (value > max) {
                max = value;
            }
        }
        // Depth counts as varied only if the sampled spread is more than 0.001.
        return max - min > 0.001f;
    }

    private static boolean hasAnyNonZeroDepth(float[] depth) {
        if (depth == null || depth.length == 0) {
            return false;
        }
        // The same even sampling with 256 samples; a single non-zero sample is enough to accept.
        int samples = Math.min(depth.length, 256);
        for (int i = 0; i < samples; i++) {
            int index = (int) ((long) i * (depth.length - 1) / Math.max(samples - 1, 1));
            if (depth[index] != 0.0f) {
                return true;
            }
        }
        return false;
    }
}
