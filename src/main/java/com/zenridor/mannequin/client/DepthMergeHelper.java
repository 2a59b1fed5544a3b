/*
 * Combines a main depth buffer with a second far-terrain depth buffer that was rendered with its
 * own near and far planes. Both are linearised with their own projection and the nearer distance
 * is kept per pixel. The result is re-encoded under one shared projection using DEFAULT_NEAR_PLANE
 * and the larger far plane. linearizeRawDepth and rawDepthFromLinear invert each other for depths
 * inside the near-far range.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class DepthMergeHelper {
    public static final float DEFAULT_NEAR_PLANE = 0.05f;

    private static final float FAR_DEPTH_CUTOFF = 0.99999994f;

    private DepthMergeHelper() {
    }

    @Environment(EnvType.CLIENT)
    public record Result(float[] depth, float farPlane, boolean merged, String reason) {
    }

    /**
     * Any missing, wrongly sized or mismatched input returns the main buffer unchanged, with its
     * own far plane and merged false.
     */
    public static Result mergeFarTerrainDepth(float[] mcDepth,
                                              int width,
                                              int height,
                                              float mcFarPlane,
                                              float[] farDepth,
                                              int farWidth,
                                              int farHeight,
                                              float farNearPlane,
                                              float farFarPlane) {
        if (mcDepth == null || mcDepth.length != width * height || width <= 0 || height <= 0) {
            return new Result(mcDepth, mcFarPlane, false, "minecraft depth unavailable");
        }
        if (farDepth == null || farDepth.length != farWidth * farHeight || farWidth <= 0 || farHeight <= 0) {
            return new Result(mcDepth, mcFarPlane, false, "far terrain depth unavailable");
        }
        if (width != farWidth || height != farHeight) {
            return new Result(mcDepth, mcFarPlane, false, "far terrain depth size mismatch " + farWidth + "x" + farHeight);
        }

        float safeMcFar = sanitizeFarPlane(mcFarPlane);
        float safeFarNear = sanitizeNearPlane(farNearPlane);
        float safeFarFar = sanitizeFarPlane(farFarPlane);
        float canonicalFar = Math.max(safeMcFar, safeFarFar);
        float[] mergedDepth = new float[mcDepth.length];
        int farPixelsUsed = 0;

        for (int i = 0; i < mcDepth.length; i++) {
            float mcRaw = mcDepth[i];
            float farRaw = farDepth[i];
            boolean mcValid = isVisibleRawDepth(mcRaw);
            boolean farValid = isVisibleRawDepth(farRaw);

            // A pixel empty in both buffers gets canonicalFar, which re-encodes to raw 1.0.
            float chosenLinear = canonicalFar;
            boolean choseFarTerrain = false;
            if (mcValid) {
                chosenLinear = linearizeRawDepth(mcRaw, DEFAULT_NEAR_PLANE, safeMcFar);
            }
            if (farValid) {
                float farLinear = linearizeRawDepth(farRaw, safeFarNear, safeFarFar);
                // Far terrain wins where the main buffer is empty or where the far depth is
                // strictly nearer.
                if (!mcValid || farLinear < chosenLinear) {
                    chosenLinear = farLinear;
                    choseFarTerrain = true;
                }
            }

            if (choseFarTerrain) {
                farPixelsUsed++;
            }
            // Output always uses DEFAULT_NEAR_PLANE, whatever farNearPlane is.
            mergedDepth[i] = rawDepthFromLinear(chosenLinear, DEFAULT_NEAR_PLANE, canonicalFar);
        }

        // If the far plane grew, every main-buffer pixel's raw value changes, so the new array is
        // returned even when no far pixel was used.
        boolean changedProjection = Math.abs(canonicalFar - safeMcFar) > 0.001f;
        boolean merged = farPixelsUsed > 0 || changedProjection;
        String reason = farPixelsUsed > 0
                ? "merged " + farPixelsUsed + " far terrain pixels"
                : changedProjection ? "canonicalized far plane" : "far terrain had no nearer pixels";
        return new Result(merged ? mergedDepth : mcDepth, canonicalFar, merged, reason);
    }

    /**
     * Non-finite raw depths, or those at 1.0 or above, give the far plane.
     */
    public static float linearizeRawDepth(float rawDepth, float nearPlane, float farPlane) {
        float safeNear = sanitizeNearPlane(nearPlane);
        float safeFar = sanitizeFarPlane(farPlane);
        if (!Float.isFinite(rawDepth) || rawDepth >= 1.0f) {
            return safeFar;
        }

        float clampedRaw = clamp(rawDepth, 0.0f, 1.0f);
        float ndcDepth = clampedRaw * 2.0f - 1.0f;
        return (2.0f * safeNear * safeFar) / (safeFar + safeNear - ndcDepth * (safeFar - safeNear));
    }

    /**
     * With near 0.05 and far 1000, linear 0.1 gives NDC about 0.00005 and raw about 0.500025.
     * Distances at or past the far plane, or non-finite ones, give 1.0.
     */
    public static float rawDepthFromLinear(float linearDepth, float nearPlane, float farPlane) {
        float safeNear = sanitizeNearPlane(nearPlane);
        float safeFar = sanitizeFarPlane(farPlane);
        if (!Float.isFinite(linearDepth) || linearDepth >= safeFar) {
            return 1.0f;
        }

        float clampedLinear = clamp(linearDepth, safeNear, safeFar);
        float ndcDepth = (safeFar + safeNear - (2.0f * safeNear * safeFar / clampedLinear)) / (safeFar - safeNear);
        return clamp((ndcDepth + 1.0f) * 0.5f, 0.0f, 1.0f);
    }

    private static boolean isVisibleRawDepth(float rawDepth) {
        return Float.isFinite(rawDepth) && rawDepth > 0.0f && rawDepth <= FAR_DEPTH_CUTOFF;
    }

    private static float sanitizeNearPlane(float nearPlane) {
        return Float.isFinite(nearPlane) && nearPlane > 0.0f ? nearPlane : DEFAULT_NEAR_PLANE;
    }

    private static float sanitizeFarPlane(float farPlane) {
        // A far plane that is not above DEFAULT_NEAR_PLANE, or is not finite, falls back to 1000.
        return Float.isFinite(farPlane) && farPlane > DEFAULT_NEAR_PLANE ? farPlane : 1000.0f;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
