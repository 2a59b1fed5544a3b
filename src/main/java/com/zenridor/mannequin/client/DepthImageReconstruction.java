/*
 * Turns a raw [0, 1] depth buffer into three kinds of RGBA image: a grayscale depth ramp, a
 * per-pixel surface normal map and an ambient occlusion map. Each path builds a Projection from
 * the frame size, vertical field of view and far plane. It converts raw depths to linear view
 * distance through that Projection and treats raw depths above FAR_DEPTH_CUTOFF as empty
 * background. Every output loop reads depth row height-1-y for image row y, so the depth array's
 * first row ends up at the bottom of the image. The occlusion path may first median-downsample the
 * depth, and then the returned image has the reduced size.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class DepthImageReconstruction {

    /**
     * Near plane distance every Projection uses; the far plane always comes from the caller.
     */
    private static final float NEAR_PLANE = 0.05f;
    /**
     * The largest float below 1.0, so in these comparisons only raw depths of 1.0 or more count as
     * background.
     */
    private static final float FAR_DEPTH_CUTOFF = 0.99999994f;
    /**
     * Largest frame side at which AO sample offsets stay unscaled; a 2560x1440 frame gives
     * kernelScale 2560 / 1280 = 2, doubling each offset.
     */
    private static final float AO_REFERENCE_MAX_DIMENSION = 1280.0f;
    /**
     * Floor on the depth difference an AO sample must exceed to count, and the minimum
     * farther-side gap in the slope test.
     */
    private static final float AO_MIN_DEPTH_BIAS = 0.006f;
    /**
     * Fraction of the projected pixel size used as AO bias when that exceeds AO_MIN_DEPTH_BIAS.
     */
    private static final float AO_PIXEL_RADIUS_BIAS_SCALE = 0.08f;

    private DepthImageReconstruction() {
    }

    /**
     * Maps linear depth to gray with a fixed 70 degree vertical field of view: startDist maps to
     * black and startDist + depthRange to white, clamped beyond both, while background pixels are
     * opaque white. For example startDist 2, depthRange 10 and linear depth 7 give t = 0.5 and
     * gray 127.
     */
    static class_1011 depthToLinearGrayscale(float[] depth, int width, int height, float startDist, float depthRange, float farPlane) {
        class_1011 img = new class_1011(width, height, true);
        Projection projection = Projection.create(width, height, 70.0f, farPlane);

        for (int y = 0; y < height; y++) {
            // Image row y reads depth row height-1-y, flipping the frame vertically.
            int gy = height - 1 - y;
            for (int x = 0; x < width; x++) {
                float rawDepth = sampleDepth(depth, x, gy, width, height);
                if (rawDepth > FAR_DEPTH_CUTOFF) {
                    img.method_4305(x, y, packAbgr(255, 255, 255, 255));
                    continue;
                }

                float linearDepth = projection.linearizeDepth(rawDepth);
                float t = (linearDepth - startDist) / depthRange;
                t = Math.max(0.0f, Math.min(1.0f, t));
                int gray = clamp((int) (t * 255.0f), 0, 255);
                img.method_4305(x, y, packAbgr(255, gray, gray, gray));
            }
        }
        return img;
    }

    /**
     * Estimates each pixel's surface normal from the depths of its four neighbours, rotates it
     * into world space with the camera yaw and pitch, and writes it as color; background pixels
     * become opaque black. With advanced set, each component is mapped from [-1, 1] to [0, 255];
     * otherwise the normal is snapped to its dominant axis by encodeDirectionalNormal.
     */
    static class_1011 computeGeometryNormals(float[] depth,
                                             int width,
                                             int height,
                                             float camYaw,
                                             float camPitch,
                                             float camFov,
                                             float farPlane,
                                             boolean advanced) {
        class_1011 out = new class_1011(width, height, true);
        Projection projection = Projection.create(width, height, camFov, farPlane);

        for (int y = 0; y < height; y++) {
            int gy = height - 1 - y;
            for (int x = 0; x < width; x++) {
                float centerDepth = sampleDepth(depth, x, gy, width, height);
                if (centerDepth > FAR_DEPTH_CUTOFF) {
                    out.method_4305(x, y, packAbgr(255, 0, 0, 0));
                    continue;
                }

                float z0 = projection.linearizeDepth(centerDepth);
                // Inverse depth varies linearly across the screen over a flat surface, so
                // gradients are taken on 1/z rather than on z.
                float W0 = 1.0f / z0;

                // Out-of-frame neighbours read as 1.0 and so fail the validity tests below, unlike
                // the edge clamping sampleDepth applies to the centre.
                float dL = sampleDepthOrFar(depth, x - 1, gy, width, height);
                float dR = sampleDepthOrFar(depth, x + 1, gy, width, height);
                float dU = sampleDepthOrFar(depth, x, gy + 1, width, height);
                float dD = sampleDepthOrFar(depth, x, gy - 1, width, height);

                boolean leftValid = dL <= FAR_DEPTH_CUTOFF;
                boolean rightValid = dR <= FAR_DEPTH_CUTOFF;
                boolean upValid = dU <= FAR_DEPTH_CUTOFF;
                boolean downValid = dD <= FAR_DEPTH_CUTOFF;

                float WL = leftValid ? 1.0f / projection.linearizeDepth(dL) : 0.0f;
                float WR = rightValid ? 1.0f / projection.linearizeDepth(dR) : 0.0f;
                float WU = upValid ? 1.0f / projection.linearizeDepth(dU) : 0.0f;
                float WD = downValid ? 1.0f / projection.linearizeDepth(dD) : 0.0f;

                float dWdx;
                // With both neighbours present, the smaller one-sided difference is kept, so a
                // pixel on a silhouette takes the slope of its own surface rather than the jump to
                // the other one; with neither, the gradient is zero.
                if (leftValid && rightValid) {
                    float diffR = WR - W0;
                    float diffL = W0 - WL;
                    dWdx = Math.abs(diffR) <= Math.abs(diffL) ? diffR : diffL;
                } else if (rightValid) {
                    dWdx = WR - W0;
                } else if (leftValid) {
                    dWdx = W0 - WL;
                } else {
                    dWdx = 0.0f;
                }

                float dWdy;
                // Same choice vertically; up is gy + 1, one row higher in the depth array.
                if (downValid && upValid) {
                    float diffU = WU - W0;
                    float diffD = W0 - WD;
                    dWdy = Math.abs(diffU) <= Math.abs(diffD) ? diffU : diffD;
                } else if (upValid) {
                    dWdy = WU - W0;
                } else if (downValid) {
                    dWdy = W0 - WD;
                } else {
                    dWdy = 0.0f;
                }

                // Turns per-pixel gradients into gradients over tangent-space u and v, since one
                // pixel spans 2 * tanHalfFov / size in u or v. A plane through view-space points z
                // * (u, v, 1) satisfies 1/z = A*u + B*v + C, with (A, B, C) proportional to its
                // normal.
                float A = dWdx * width / (2.0f * projection.tanHalfFovX);
                float B = dWdy * height / (2.0f * projection.tanHalfFovY);
                float u0 = (((x + 0.5f) / width) * 2.0f - 1.0f) * projection.tanHalfFovX;
                float v0 = (((gy + 0.5f) / height) * 2.0f - 1.0f) * projection.tanHalfFovY;
                // C0 is the plane's 1/z at u = v = 0, solved from the centre pixel's own u0, v0
                // and W0.
                float C0 = W0 - A * u0 - B * v0;
                // Negated so that a surface facing the camera, which has positive C0, gets a
                // normal with negative z, pointing back toward the viewer.
                float[] bestNormal = normalizeVector(-A, -B, -C0);
                float[] worldNormal = viewToWorldNormal(bestNormal[0], bestNormal[1], bestNormal[2], camYaw, camPitch);

                int r, g, b;
                if (advanced) {
                    r = clamp((int) ((worldNormal[0] * 0.5f + 0.5f) * 255.0f), 0, 255);
                    g = clamp((int) ((worldNormal[1] * 0.5f + 0.5f) * 255.0f), 0, 255);
                    b = clamp((int) ((worldNormal[2] * 0.5f + 0.5f) * 255.0f), 0, 255);
                } else {
                    int[] rgb = encodeDirectionalNormal(worldNormal[0], worldNormal[1], worldNormal[2]);
                    r = rgb[0];
                    g = rgb[1];
                    b = rgb[2];
                }

                out.method_4305(x, y, packAbgr(255, r, g, b));
            }
        }

        return out;
    }

    /**
     * Fixed 70 degree vertical field of view, no downsampling and full strength.
     */
    static class_1011 computeAmbientOcclusionMap(float[] depth, int width, int height, float farPlane) {
        return computeAmbientOcclusionMap(depth, width, height, 70.0f, farPlane, 1, 1.0f);
    }

    /**
     * No downsampling and full strength.
     */
    static class_1011 computeAmbientOcclusionMap(float[] depth, int width, int height, float fovYDegrees, float farPlane) {
        return computeAmbientOcclusionMap(depth, width, height, fovYDegrees, farPlane, 1, 1.0f);
    }

    /**
     * Fixed 70 degree vertical field of view.
     */
    static class_1011 computeAmbientOcclusionMap(float[] depth,
                                                 int width,
                                                 int height,
                                                 float farPlane,
                                                 int sampleScale,
                                                 float strength) {
        return computeAmbientOcclusionMap(depth, width, height, 70.0f, farPlane, sampleScale, strength);
    }

    /**
     * With sampleScale above 1, occlusion is computed on a median-downsampled grid. The returned
     * image is then width/sampleScale by height/sampleScale (at least 1 by 1), not the input size.
     * strength scales how dark occlusion is drawn.
     */
    static class_1011 computeAmbientOcclusionMap(float[] depth,
                                                 int width,
                                                 int height,
                                                 float fovYDegrees,
                                                 float farPlane,
                                                 int sampleScale,
                                                 float strength) {
        if (sampleScale > 1) {
            DepthGrid downsampled = downsampleDepthForAo(depth, width, height, sampleScale);
            return computeAmbientOcclusionMapRaw(
                    downsampled.depth(),
                    downsampled.width(),
                    downsampled.height(),
                    fovYDegrees,
                    farPlane,
                    strength);
        }

        return computeAmbientOcclusionMapRaw(depth, width, height, fovYDegrees, farPlane, strength);
    }

    /**
     * Darkens each valid pixel by how far nearer neighbouring samples sit in front of it, using
     * gaps sized to the pixel's projected size, and draws invalid pixels white. Linear depths and
     * validity are computed once up front and occlusion is accumulated per source index. A second
     * pass then writes the flipped image.
     */
    private static class_1011 computeAmbientOcclusionMapRaw(float[] depth,
                                                            int width,
                                                            int height,
                                                            float fovYDegrees,
                                                            float farPlane,
                                                            float strength) {
        Projection projection = Projection.create(width, height, fovYDegrees, farPlane);
        float[] linearDepth = new float[width * height];
        boolean[] valid = new boolean[width * height];
        float[] occlusion = new float[width * height];

        // Stops at the shorter of the two arrays, so pixels past the end of depth stay invalid.
        // Raw depth 0 also counts as invalid here, unlike in the other two paths.
        for (int i = 0; i < depth.length && i < linearDepth.length; i++) {
            float rawDepth = depth[i];
            boolean isValid = rawDepth <= FAR_DEPTH_CUTOFF && rawDepth > 0.0f;
            valid[i] = isValid;
            linearDepth[i] = isValid ? projection.linearizeDepth(rawDepth) : projection.farPlane;
        }

        // Twenty offsets in rings of radius 1, sqrt 2, 2, 2*sqrt 2 and 4 pixels. Their weights,
        // computed from this unscaled radius, fall from 0.8 to 0.2.
        int[][] samples = new int[][]{
                {-1, 0}, {1, 0}, {0, -1}, {0, 1},
                {-1, -1}, {1, -1}, {-1, 1}, {1, 1},
                {-2, 0}, {2, 0}, {0, -2}, {0, 2},
                {-2, -2}, {2, -2}, {-2, 2}, {2, 2},
                {-4, 0}, {4, 0}, {0, -4}, {0, 4}
        };

        // Widen the sample offsets for frames larger than the reference resolution.
        float kernelScale = Math.max(1.0f, Math.max(width, height) / AO_REFERENCE_MAX_DIMENSION);

        for (int y = 0; y < height; y++) {
            // Sampling works in depth-array rows, so neighbour offsets and the opposite-side test
            // use gy, not y.
            int gy = height - 1 - y;
            for (int x = 0; x < width; x++) {
                int sourceIndex = gy * width + x;
                if (!valid[sourceIndex]) {
                    continue;
                }

                float centerDepth = linearDepth[sourceIndex];
                float value = 0.0f;
                float totalWeight = 0.0f;

                for (int[] sample : samples) {
                    int sampleDx = scaleSampleOffset(sample[0], kernelScale);
                    int sampleDy = scaleSampleOffset(sample[1], kernelScale);
                    int sx = x + sampleDx;
                    int sy = gy + sampleDy;
                    if (sx < 0 || sx >= width || sy < 0 || sy >= height) {
                        continue;
                    }

                    int sampleIndex = sy * width + sx;
                    if (!valid[sampleIndex]) {
                        continue;
                    }

                    float sampleDepth = linearDepth[sampleIndex];
                    // Positive when the sample is nearer the camera than the centre, that is, a
                    // possible occluder.
                    float depthDelta = centerDepth - sampleDepth;
                    float baseRadius = (float) Math.sqrt(sample[0] * sample[0] + sample[1] * sample[1]);
                    float sampleRadius = (float) Math.sqrt(sampleDx * sampleDx + sampleDy * sampleDy);
                    // World-space width of one pixel at the centre's depth, times the sample's
                    // pixel distance. At 70 degrees (tanHalfFovY about 0.70), height 720, centre
                    // depth 10 and sampleRadius 2, this is about 0.039. That gives bias 0.006,
                    // maxOccluderGap about 0.117, silhouetteGap about 0.029 and range about 0.175.
                    float pixelWorldRadius = centerDepth
                            * (2.0f * projection.tanHalfFovY / height)
                            * Math.max(1.0f, sampleRadius);
                    float bias = Math.max(AO_MIN_DEPTH_BIAS, pixelWorldRadius * AO_PIXEL_RADIUS_BIAS_SCALE);
                    float maxOccluderGap = Math.max(0.04f, pixelWorldRadius * 3.0f);

                    // Small locally-continuous discontinuities are still contact shadows.
                    // Require the opposite side to slope away like a crease/base while also
                    // distrusting broad front-plane bridges across foreground gaps.
                    if (depthDelta <= bias) {
                        continue;
                    }
                    // Gaps up to silhouetteGap count without further checks; larger ones count
                    // only when the mirrored sample on the other side lies farther away, as at a
                    // crease. maxOccluderGap is never below silhouetteGap, so any delta past it
                    // has already passed that test.
                    float silhouetteGap = Math.max(0.015f, pixelWorldRadius * 0.75f);
                    boolean continuousSlope = false;
                    if (depthDelta > silhouetteGap) {
                        continuousSlope = isContinuousAoSlope(
                                linearDepth,
                                valid,
                                width,
                                height,
                                x,
                                gy,
                                sampleDx,
                                sampleDy,
                                centerDepth,
                                depthDelta);
                        if (!continuousSlope) {
                            continue;
                        }
                    }
                    float effectiveDepthDelta = depthDelta;
                    if (depthDelta > maxOccluderGap) {
                        if (!continuousSlope) {
                            continue;
                        }
                        // A large gap that passed the slope test is capped here, so a distant
                        // occluder adds no more than one exactly at maxOccluderGap.
                        effectiveDepthDelta = maxOccluderGap;
                    }
                    if (effectiveDepthDelta <= bias) {
                        continue;
                    }

                    float range = Math.max(0.08f, maxOccluderGap * 1.5f);
                    // Ramps from 0 at the bias to 1 at bias + range. With the numbers above, a
                    // delta of 0.02 gives input 0.08 and contribution about 0.018, then weight 0.6
                    // for a radius-2 sample.
                    float contribution = smoothstep(clamp01((effectiveDepthDelta - bias) / range));
                    float weight = Math.max(0.0f, 1.0f - baseRadius / 5.0f);
                    value += contribution * weight;
                    totalWeight += weight;
                }

                // totalWeight sums only samples that passed every test, so this is a weighted mean
                // over occluders. Dividing by at least 3 keeps a pixel with few occluders from
                // going fully dark: one radius-1 occluder with contribution c gives 0.8c / 3. The
                // 0.85 power then lifts mid values.
                float normalized = totalWeight > 0.0f ? value / Math.max(3.0f, totalWeight) : 0.0f;
                occlusion[sourceIndex] = (float) Math.pow(clamp01(normalized), 0.85f);
            }
        }

        class_1011 out = new class_1011(width, height, false);
        for (int y = 0; y < height; y++) {
            int gy = height - 1 - y;
            for (int x = 0; x < width; x++) {
                int sourceIndex = gy * width + x;
                if (!valid[sourceIndex]) {
                    // Background draws white, the same as a surface with no occlusion.
                    out.method_4305(x, y, packAbgr(255, 255, 255, 255));
                    continue;
                }

                float value = occlusion[sourceIndex];
                // A strength above 1 can push gray below 0, which the clamp holds at black.
                int gray = clamp(Math.round(255.0f * (1.0f - clamp01(value) * strength)), 0, 255);
                out.method_4305(x, y, packAbgr(255, gray, gray, gray));
            }
        }

        return out;
    }

    /**
     * Reduces each scale-by-scale block to the median of its valid raw depths; a block with fewer
     * than half its samples valid becomes background 1.0. Pixels past the last whole block are
     * dropped, and the bounds checks only matter when a frame side is smaller than scale.
     */
    private static DepthGrid downsampleDepthForAo(float[] depth, int width, int height, int scale) {
        int outWidth = Math.max(1, width / scale);
        int outHeight = Math.max(1, height / scale);
        float[] out = new float[outWidth * outHeight];
        // Scratch buffer reused for every block, sized to hold a full block.
        float[] validDepths = new float[Math.max(1, scale * scale)];

        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int validCount = 0;
                int sampleCount = 0;
                for (int dy = 0; dy < scale; dy++) {
                    int sy = y * scale + dy;
                    if (sy >= height) {
                        continue;
                    }
                    for (int dx = 0; dx < scale; dx++) {
                        int sx = x * scale + dx;
                        if (sx >= width) {
                            continue;
                        }
                        sampleCount++;
                        float candidate = depth[sy * width + sx];
                        if (candidate > 0.0f && candidate <= FAR_DEPTH_CUTOFF) {
                            validDepths[validCount++] = candidate;
                        }
                    }
                }

                if (validCount == 0 || validCount * 2 < Math.max(1, sampleCount)) {
                    out[y * outWidth + x] = 1.0f;
                    continue;
                }

                sortSmall(validDepths, validCount);
                // For an even count this takes the upper of the two middle values. With scale 2
                // and block depths 0.5, 1.0, 0.6, 0.7, three of four are valid (6 >= 4), sorted
                // 0.5, 0.6, 0.7, giving 0.6; with only one valid the block becomes 1.0.
                out[y * outWidth + x] = validDepths[validCount / 2];
            }
        }

        return new DepthGrid(out, outWidth, outHeight);
    }

    /**
     * Ascending insertion sort of the first length entries in place; entries past length are left
     * untouched.
     */
    private static void sortSmall(float[] values, int length) {
        for (int i = 1; i < length; i++) {
            float value = values[i];
            int j = i - 1;
            while (j >= 0 && values[j] > value) {
                values[j + 1] = values[j];
                j--;
            }
            values[j + 1] = value;
        }
    }

    /**
     * Tests the pixel mirrored through the centre from the sample, at (x - sampleDx, y - sampleDy)
     * in depth-array rows. It passes only if that pixel is in frame and valid, lies farther than
     * the centre by more than AO_MIN_DEPTH_BIAS, and its gap is 0.08 to 12 times the nearer gap.
     * For nearerDelta 0.1, a farther gap of 0.05 gives ratio 0.5 and passes; 2.0 gives 20 and
     * fails.
     */
    private static boolean isContinuousAoSlope(float[] linearDepth,
                                               boolean[] valid,
                                               int width,
                                               int height,
                                               int x,
                                               int y,
                                               int sampleDx,
                                               int sampleDy,
                                               float centerDepth,
                                               float nearerDelta) {
        int oppositeX = x - sampleDx;
        int oppositeY = y - sampleDy;
        if (oppositeX < 0 || oppositeX >= width || oppositeY < 0 || oppositeY >= height) {
            return false;
        }

        int oppositeIndex = oppositeY * width + oppositeX;
        if (!valid[oppositeIndex]) {
            return false;
        }

        float fartherDelta = linearDepth[oppositeIndex] - centerDepth;
        if (fartherDelta <= AO_MIN_DEPTH_BIAS) {
            return false;
        }

        // A real crease/base darkens on both sides without creating a steep bridge.
        // This filters out broad front-plane samples arching over depth discontinuities.
        float ratio = fartherDelta / Math.max(AO_MIN_DEPTH_BIAS, nearerDelta);
        return ratio >= 0.08f && ratio <= 12.0f;
    }

    /**
     * Rounds offset * scale to the nearest int but never turns a nonzero offset into 0, which
     * could only happen for scale under 1. With scale 1.6, offsets 1 and -1 become 2 and -2; with
     * 1.2 they stay 1 and -1.
     */
    private static int scaleSampleOffset(int offset, float scale) {
        if (offset == 0) {
            return 0;
        }

        int scaled = Math.round(offset * scale);
        if (scaled == 0) {
            return offset < 0 ? -1 : 1;
        }
        return scaled;
    }

    /**
     * Downsampled raw depths with their grid size, stored row by row as width * height.
     */
    @Environment(EnvType.CLIENT)
    private record DepthGrid(float[] depth, int width, int height) {
    }

    /**
     * A near-zero vector falls back to (0, 0, -1), the normal of a surface squarely facing the
     * camera.
     */
    private static float[] normalizeVector(float nx, float ny, float nz) {
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len <= 1.0e-6f) {
            return new float[]{0.0f, 0.0f, -1.0f};
        }
        return new float[]{nx / len, ny / len, nz / len};
    }

    /**
     * Coordinates outside the frame clamp to the nearest edge pixel.
     */
    private static float sampleDepth(float[] depth, int x, int y, int width, int height) {
        return depth[clamp(y, 0, height - 1) * width + clamp(x, 0, width - 1)];
    }

    /**
     * Positions outside the frame return 1.0, which callers then treat as background.
     */
    private static float sampleDepthOrFar(float[] depth, int x, int y, int width, int height) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return 1.0f;
        }
        return depth[y * width + x];
    }

    /**
     * Keeps only the sign of the largest-magnitude component, with ties going to x, then y, and
     * writes each axis as 0, 127 or 255; (0.3, -0.9, 0.2) becomes (127, 0, 127).
     */
    private static int[] encodeDirectionalNormal(float nx, float ny, float nz) {
        float ax = Math.abs(nx);
        float ay = Math.abs(ny);
        float az = Math.abs(nz);

        float qx = 0.0f;
        float qy = 0.0f;
        float qz = 0.0f;
        if (ax >= ay && ax >= az) {
            qx = nx >= 0.0f ? 1.0f : -1.0f;
        } else if (ay >= az) {
            qy = ny >= 0.0f ? 1.0f : -1.0f;
        } else {
            qz = nz >= 0.0f ? 1.0f : -1.0f;
        }

        return new int[]{
                (int) ((qx * 0.5f + 0.5f) * 255.0f),
                (int) ((qy * 0.5f + 0.5f) * 255.0f),
                (int) ((qz * 0.5f + 0.5f) * 255.0f)
        };
    }

    /**
     * Puts view-space x on the camera's right axis, y on its up axis and z on forward, then
     * renormalises the sum.
     */
    private static float[] viewToWorldNormal(float nx, float ny, float nz, float camYaw, float camPitch) {
        class_243 forward = class_243.method_1030(camPitch, camYaw).method_1029();
        class_243 worldUp = new class_243(0.0, 1.0, 0.0);
        class_243 right = forward.method_1036(worldUp);

        // When right has near-zero length, as with forward along world up, a fixed x axis is used
        // instead.
        if (right.method_1027() < 1.0e-8) {
            right = new class_243(1.0, 0.0, 0.0);
        } else {
            right = right.method_1029();
        }

        class_243 up = right.method_1036(forward);
        if (up.method_1027() < 1.0e-8) {
            up = worldUp;
        } else {
            up = up.method_1029();
        }

        class_243 world = right.method_1021(nx).method_1019(up.method_1021(ny)).method_1019(forward.method_1021(nz));
        double len2 = world.method_1027();
        // A degenerate sum falls back to (0, 0, 1).
        if (len2 < 1.0e-8) {
            return new float[]{0.0f, 0.0f, 1.0f};
        }
        double invLen = 1.0 / Math.sqrt(len2);
        return new float[]{(float) (world.field_1352 * invLen), (float) (world.field_1351 * invLen), (float) (world.field_1350 * invLen)};
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Computes 3t^2 - 2t^3 on the clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smoothstep(float value) {
        float t = clamp01(value);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Alpha goes in the top byte, then blue and green, with red in the low byte; packAbgr(255,
     * 255, 0, 0) is 0xFF0000FF.
     */
    private static int packAbgr(int a, int r, int g, int b) {
        return ((a & 0xff) << 24) | ((b & 0xff) << 16) | ((g & 0xff) << 8) | (r & 0xff);
    }

    @Environment(EnvType.CLIENT)
    private static final class Projection {
        final int width;
        final int height;
        final float tanHalfFovX;
        final float tanHalfFovY;
        final float nearPlane;
        final float farPlane;

        private Projection(int width, int height, float tanHalfFovX, float tanHalfFovY, float nearPlane, float farPlane) {
            this.width = width;
            this.height = height;
            this.tanHalfFovX = tanHalfFovX;
            this.tanHalfFovY = tanHalfFovY;
            this.nearPlane = nearPlane;
            this.farPlane = farPlane;
        }

        /**
         * Raises the far plane to at least NEAR_PLANE + 0.001 and the height to at least 1, so
         * neither the depth formula nor the aspect divides by zero. The horizontal tangent is the
         * vertical one times width / height.
         */
        static Projection create(int width, int height, float verticalFovDegrees, float farPlane) {
            float safeFar = Math.max(NEAR_PLANE + 0.001f, farPlane);
            float aspect = Math.max(1.0e-6f, (float) width / Math.max(1, height));
            float tanHalfFovY = (float) Math.tan(Math.toRadians(verticalFovDegrees) * 0.5);
            float tanHalfFovX = tanHalfFovY * aspect;
            return new Projection(width, height, tanHalfFovX, tanHalfFovY, NEAR_PLANE, safeFar);
        }

        /**
         * Maps raw [0, 1] to NDC [-1, 1], then to view distance between nearPlane and farPlane.
         * With near 0.05 and far 1000, raw 0.5 gives about 0.1, so most of the raw range covers
         * the first few units.
         */
        float linearizeDepth(float rawDepth) {
            if (rawDepth >= 1.0f) {
                return farPlane;
            }

            float ndcDepth = rawDepth * 2.0f - 1.0f;
            return (2.0f * nearPlane * farPlane) / (farPlane + nearPlane - ndcDepth * (farPlane - nearPlane));
        }

        /**
         * View-space x of a pixel centre at the given linear depth; viewY does the same on the
         * vertical axis.
         */
        float viewX(int pixelX, float linearDepth) {
            float ndcX = (((pixelX + 0.5f) / width) * 2.0f) - 1.0f;
            return ndcX * linearDepth * tanHalfFovX;
        }

        float viewY(int pixelY, float linearDepth) {
            float ndcY = (((pixelY + 0.5f) / height) * 2.0f) - 1.0f;
            return ndcY * linearDepth * tanHalfFovY;
        }
    }
}
