package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

/*
 * Depth-based alpha and black masks, chromakey mask helpers, depth-to-grayscale
 * and ambient occlusion conversions, and the lighting ratio math used when exporting renders.
 */
@Environment(EnvType.CLIENT)
public final class RenderExportController {

    // ── Preferences ──────────────────────────────────────────────────
    private static float  prefAoMapStrength = 1.0f;


    // ── Depth alpha mask ──────────────────────────────────────────────

    /**
     * Magenta chromakey background key: R, G, B and tolerance.
     * Used as the known background key when the render background is explicitly set to magenta.
     */
    private static final int[] MAGENTA_KEY;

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
        // Depth must match the source exactly, because it is indexed as gy * w + x with no
        // scaling.
        if (depth == null || dW <= 0 || dH <= 0 || dW != w || dH != h)
            return chromakeyToAlpha(source, knownMagentaBg);

        int[] key = resolveAlphaMaskBackgroundKey(source, knownMagentaBg);
        int keyR = key[0], keyG = key[1], keyB = key[2], tolerance = key[3];

        class_1011 out = new class_1011(w, h, true);
        for (int y = 0; y < h; y++) {
            // The depth buffer stores row 0 at the bottom and the image stores it at the top, so
            // rows are mirrored before indexing.
            int gy = h - 1 - y; // flip depth row
            for (int x = 0; x < w; x++) {
                float d = depth[gy * w + x];
                int argb = source.method_61940(x, y);
                int abgr = argbToAbgr(argb);
                // A far-plane pixel is still kept when it is partly transparent (alpha 1–249) and
                // differs from the background key. Fully transparent pixels and pixels with alpha
                // 250 or more at far depth are dropped.
                boolean foreground = d <= 0.999999f
                        || isFarDepthTranslucentScenePixel(argb, keyR, keyG, keyB, tolerance);
                // Kept pixels are forced to alpha 255. Dropped pixels become 0, which is
                // transparent black in ABGR.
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

    /**
     * Uses the magenta key only when the caller reports a magenta background, the image has a
     * size, and at least two corners match. Otherwise the key is detected from the image.
     */
    private static int[] resolveAlphaMaskBackgroundKey(class_1011 source, boolean knownMagentaBg) {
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

    private static boolean isFarDepthTranslucentScenePixel(int argb, int keyR, int keyG, int keyB, int tolerance) {
        int alpha = (argb >>> 24) & 0xFF;
        return alpha > 0 && alpha < 250 && !isBackgroundColor(argb, keyR, keyG, keyB, tolerance);
    }

    /**
     * Inverse of the depth alpha mask: only far-plane pixels are kept (opaque) and geometry
     * becomes transparent. Without a matching depth buffer it returns a freshly allocated image
     * and does not read the source.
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
     * Keeps source pixels (made opaque) wherever an included mask is nearer than the scene, and
     * makes everything else alpha 0. The mask buffers are scaled through sampleDepth, so unlike
     * applyDepthAlphaMask they need not match the source size.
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
        // If no included mask is usable, the method returns a freshly allocated image of the
        // source size and does not read the source.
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
                    // The 0.0005 bias stops a mask surface lying on the scene surface from hiding
                    // itself through depth precision. Far-plane scene depth never hides a mask.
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
     * Keeps only the pixels where no included mask has geometry. This path has no validity
     * early-out: with no usable masks every pixel reads as far, so the whole source is kept
     * opaque.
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
     * Same visibility test as applyCombinedVisibleDepthAlphaMask, written out as an opaque
     * white-on-black mask of the given size.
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
     * Returns the nearest (smallest) depth among the masks that are present. It starts at 1.0, so
     * when no mask is present every pixel reads as far.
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

    private static boolean isValidDepthBuffer(float[] depth, int width, int height) {
        return depth != null && width > 0 && height > 0 && depth.length >= width * height;
    }

    /**
     * Nearest-neighbour lookup from output coordinates into a depth buffer that may have a
     * different size. gy must already be flipped to the buffer's bottom-up row order. An unusable
     * buffer reads as 1.0, which counts as far or empty.
     */
    private static float sampleDepth(float[] depth, int depthWidth, int depthHeight,
            int x, int gy, int width, int height) {
        if (!isValidDepthBuffer(depth, depthWidth, depthHeight)) return 1.0f;
        // The long product keeps x * depthWidth from overflowing int. Example: output width 100
        // and depth width 50 give x = 99 → 49. The min/max clamp keeps the index inside the
        // buffer.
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
        int w = image.method_4307(), h = image.method_4323();
        class_1011 out = new class_1011(w, h, false);

        // With knownMagentaBg set, MAGENTA_KEY is used directly, without the corner check done in
        // resolveAlphaMaskBackgroundKey.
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
        // The depth array is read unchecked, so it must hold at least dW * dH values.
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
        class_1011 image = depthToLinearGrayscale(depth, dW, dH, startDist, depthRange, farPlane);
        if (!inverted) return image;
        // Edits the freshly returned image in place. Gray is taken from the lowest byte, so this
        // assumes the channels are equal.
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
        // The strength comes from prefAoMapStrength, which defaults to 1.0 (no rescaling).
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
     * Rescales occlusion (255 - gray) by strength. Example: gray 191 is occlusion 0.25, and
     * strength 2 gives 255 × 0.5 = 127.5, so 128. Large strengths clamp to 0 and negative ones
     * clamp to 255.
     */
    private static class_1011 applyAmbientOcclusionStrength(class_1011 baseImage, float strength) {
        // At strength 1 the method still returns a copy, so the caller always owns a separate
        // image.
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
     * Writes into baseImage in place, keeping the darker gray of the two and base alpha. Only the
     * overlapping area is touched, and null input does nothing.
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
     * Builds a per-pixel lighting multiplier by comparing a normally shaded render with an
     * unshaded one. The output covers only the area both images share, and every pixel is opaque.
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
     * Samples at the pixel centre (+0.5) with a vertical flip. Only depth at or above 0.99999994f,
     * the largest float below 1.0, counts as far, which is stricter than the 0.999999 used
     * elsewhere. A missing buffer reports not far.
     */
    private static boolean isFarDepthPixel(float[] depth, int depthWidth, int depthHeight,
            int x, int y, int width, int height) {
        if (depth == null || depthWidth <= 0 || depthHeight <= 0) return false;
        int sx = clamp((int) ((x + 0.5f) * depthWidth / Math.max(1, width)), 0, depthWidth - 1);
        int sy = clamp((int) ((height - 1 - y + 0.5f) * depthHeight / Math.max(1, height)), 0, depthHeight - 1);
        return depth[sy * depthWidth + sx] >= 0.99999994f;
    }

    private static class_1011 createWhiteImage(int width, int height) {
        // Each side is raised to at least 1 so the allocation never has a zero size.
        class_1011 image = new class_1011(Math.max(1, width), Math.max(1, height), false);
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                image.method_4305(x, y, packAbgr(255, 255, 255, 255));
            }
        }
        return image;
    }

    /**
     * Returns the vanilla/unshaded brightness ratio as a 0–255 gray, where 255 means no darkening.
     * Example: unshaded (200,100,5) and vanilla (100,50,3) leave blue out, giving 150/300 = 0.5
     * and a gray of 128.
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
        // Channels below 12 in the unshaded image are left out of the ratio, because a tiny
        // denominator would turn small noise into large swings.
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
        // If every channel is too dark to use, the ratio falls back to luminance. An almost black
        // unshaded pixel (luma below 0.02) gives 255 so it adds no darkening.
        if (denominator == 0) {
            float baseLuma = luminance(noShadingArgb);
            if (baseLuma < 0.02f) return 255;
            return clamp(Math.round(255.0f * clamp01(luminance(vanillaArgb) / baseLuma)), 0, 255);
        }
        // clamp01 caps the ratio at 1, so a vanilla pixel brighter than the unshaded one still
        // maps to 255 and never above.
        return clamp(Math.round(255.0f * clamp01(numerator / (float) denominator)), 0, 255);
    }

}
