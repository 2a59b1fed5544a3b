package com.zenridor.mannequin.client;

import com.mojang.blaze3d.textures.GpuTexture;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_10868;
import net.minecraft.class_276;
import net.minecraft.class_310;
import org.lwjgl.stb.STBImageWrite;

@Environment(EnvType.CLIENT)
public final class RenderExportController {
    private static final ExecutorService EXPORT_ENCODER_EXECUTOR = Executors.newFixedThreadPool(EXPORT_ENCODER_THREADS, new ExportEncoderThreadFactory());
    /**
     * Guards both activeFastPngExports and previousPngCompressionLevel.
     */
    private static final Object PNG_COMPRESSION_LOCK = new Object();
    private static int activeFastPngExports = 0;
    private static int previousPngCompressionLevel = -1;

    @Environment(EnvType.CLIENT)
    /**
     * Defers export post-processing until the image is first requested, and
     * runs the cleanup as soon as processing is complete.
     */
    public static class LazyExport {
        private Supplier<class_1011> processor;
        private Runnable cleanup;
        private class_1011 processedImage;

        public LazyExport(Supplier<class_1011> processor, Runnable cleanup) {
            this.processor = processor;
            this.cleanup = cleanup;
        }

        /**
         * Processing runs at most once, even if it throws. The cleanup runs in the finally block
         * either way and the processor is dropped, so a failed image is never retried and later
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
         * Safe to call before, after or instead of get(). It runs a cleanup that never ran and
         * frees the processed image, so the image must not be used after this.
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

    @Environment(EnvType.CLIENT)
    enum AntiAliasingMode {
        FXAA("FXAA", 1),
        SMAA("SMAA", 1),
        SSAA_2X("2x SSAA", 2),
        SSAA_4X("4x SSAA", 4),
        OFF("Off", 1);

        private final String label;
        private final int supersampleScale;

        AntiAliasingMode(String label, int supersampleScale) {
            this.label = label;
            this.supersampleScale = supersampleScale;
        }

        /**
         * Cycles in declaration order; OFF wraps back to FXAA.
         */
        AntiAliasingMode next() {
            AntiAliasingMode[] vals = values();
            return vals[(ordinal() + 1) % vals.length];
        }

        String label() {
            return label;
        }

        /**
         * Only the SSAA modes have a scale above 1. FXAA, SMAA and OFF render at native size.
         */
        int supersampleScale() {
            return supersampleScale;
        }

        boolean isSupersampled() {
            return supersampleScale > 1;
        }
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

        private final String fileSuffix;

        ExportPass(String fileSuffix) {
            this.fileSuffix = fileSuffix;
        }

        public String fileSuffix() {
            return fileSuffix;
        }
    }

    /**
     * Returns {red, green, blue, tolerance} from the packed byte positions 16, 8 and 0. The image
     * must be at least 1x1.
     */
    private static int[] detectBackgroundKey(class_1011 image) {
        int w = image.method_4307();
        int h = image.method_4323();
        int[] corners = {
                image.method_61940(0, 0),
                image.method_61940(w - 1, 0),
                image.method_61940(0, h - 1),
                image.method_61940(w - 1, h - 1)
        };

        for (int corner : corners) {
            int high = (corner >> 16) & 0xFF;
            int mid = (corner >> 8) & 0xFF;
            int low = corner & 0xFF;
            // Prefer pure magenta when present.
            if (high > 200 && mid < 55 && low > 200) {
                return new int[]{255, 0, 255, 60};
            }
        }

        // Picks the corner with the smallest summed RGB distance to the other three. Example:
        // three corners at (10,10,10) and one at (200,0,0) score 210 each against 630, so a grey
        // corner wins with the tighter tolerance of 35.
        int bestCorner = 0;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < corners.length; i++) {
            int rI = (corners[i] >> 16) & 0xFF;
            int gI = (corners[i] >> 8) & 0xFF;
            int bI = corners[i] & 0xFF;
            int score = 0;
            for (int j = 0; j < corners.length; j++) {
                if (i == j) {
                    continue;
                }
                int rJ = (corners[j] >> 16) & 0xFF;
                int gJ = (corners[j] >> 8) & 0xFF;
                int bJ = corners[j] & 0xFF;
                score += Math.abs(rI - rJ) + Math.abs(gI - gJ) + Math.abs(bI - bJ);
            }
            if (score < bestScore) {
                bestScore = score;
                bestCorner = i;
            }
        }
        int c = corners[bestCorner];
        return new int[]{(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 35};
    }

    private static float[] readDepthBuffer(class_310 client, int expectedWidth, int expectedHeight) {
        try {
            class_276 fb = client.method_1522();
            int w = fb.field_1482;
            int h = fb.field_1481;
            // A depth buffer of another size cannot line up pixel for pixel with the image, so it
            // is refused and null is returned.
            if (w != expectedWidth || h != expectedHeight) {
                RenderPassCapture.debugDepth("vanilla-fallback-read",
                        "skipping framebuffer depth fallback at " + w + "x" + h
                                + ", expected " + expectedWidth + "x" + expectedHeight);
                return null;
            }
            GpuTexture depthTexture = fb.method_30278();
            if (!((Object) depthTexture instanceof class_10868 glTex)) {
                return null;
            }
            float[] depth = DepthTextureReader.read(glTex.method_68427(), w, h);
            if (depth == null || !isDepthBufferUseful(depth)) {
                return null;
            }
            return depth;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isDepthBufferUseful(float[] depth) {
        if (depth == null || depth.length == 0) {
            return false;
        }
        int samples = Math.min(depth.length, 1024);
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (int s = 0; s < samples; s++) {
            // The index is computed in long because s * (length - 1) can pass the int range on
            // large buffers. The max(…, 1) guards a one-element buffer. Samples are evenly spaced
            // and include both the first and the last entry.
            int idx = (int) ((long) s * (depth.length - 1) / Math.max(samples - 1, 1));
            float v = depth[idx];
            if (v < min) {
                min = v;
            }
            if (v > max) {
                max = v;
            }
        }
        // A depth range under 0.001 across the samples counts as a flat, unusable buffer.
        return (max - min) > 0.001f;
    }

    private static class_1011 computeGeometryNormals(float[] depth, int dW, int dH,
                                                     float camYaw, float camPitch,
                                                     float camFov, float farPlane,
                                                     boolean advanced) {
        return DepthImageReconstruction.computeGeometryNormals(depth, dW, dH, camYaw, camPitch, camFov, farPlane, advanced);
    }

    /**
     * Coordinates are clamped, so out-of-range reads repeat the edge value.
     */
    private static float sampleDepth(float[] depth, int x, int y, int w, int h) {
        return depth[clamp(y, 0, h - 1) * w + clamp(x, 0, w - 1)];
    }

    /**
     * The freecam FOV takes priority, then the game option, then 70.
     */
    private static float resolveCaptureFov(class_310 client) {
        if (FreecamController.isActive()) {
            return FreecamController.getCameraFov();
        }
        if (client != null && client.field_1690 != null
                && client.field_1690.method_41808() != null
                && client.field_1690.method_41808().method_41753() != null) {
            return ((Integer) client.field_1690.method_41808().method_41753()).intValue();
        }
        return 70f;
    }

    private static float resolveCaptureFarPlane(class_310 client) {
        if (client != null && client.field_1773 != null) {
            // The far plane is floored at 0.051; 1000 is used when no renderer is present.
            return Math.max(0.051f, client.field_1773.method_32796());
        }
        return 1000f;
    }

    /**
     * Turns a 0..1 depth value into linear distance. Values of 1 or more map straight to far.
     * Example: near 0.05, far 1000, d = 0 gives ndc -1 and 100 / 2000 = 0.05, which is the near
     * plane.
     */
    private static float linDepth(float d, float near, float far) {
        if (d >= 1.0f) {
            return far;
        }
        float ndc = d * 2f - 1f;
        return (2f * near * far) / (far + near - ndc * (far - near));
    }

    // Estimates normals from the luminance gradients of the image.
    private static class_1011 computeScreenSpaceNormalsImage(class_1011 sourceImage, float camYaw, float camPitch) {
        int width = sourceImage.method_4307();
        int height = sourceImage.method_4323();
        class_1011 out = new class_1011(width, height, false);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Neighbours are clamped at the image edge, so edge pixels compare against
                // themselves on that side.
                float left = luminance(sourceImage.method_61940(clamp(x - 1, 0, width - 1), y));
                float right = luminance(sourceImage.method_61940(clamp(x + 1, 0, width - 1), y));
                float up = luminance(sourceImage.method_61940(x, clamp(y - 1, 0, height - 1)));
                float down = luminance(sourceImage.method_61940(x, clamp(y + 1, 0, height - 1)));

                float dx = (right - left) * 2.0f;
                float dy = (down - up) * 2.0f;
                // Build a gradient normal and convert it into a world-space
                // normal.
                float nx = -dx;
                float ny = -dy;
                float nz = 1.0f;

                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (len > 1.0e-5f) {
                    nx /= len;
                    ny /= len;
                    nz /= len;
                }

                float[] worldNormal = viewToWorldNormal(nx, ny, nz, camYaw, camPitch);

                int[] rgb = encodeDirectionalNormal(worldNormal[0], worldNormal[1], worldNormal[2]);
                int r = rgb[0];
                int g = rgb[1];
                int b = rgb[2];
                out.method_4305(x, y, packAbgr(255, r, g, b));
            }
        }

        return out;
    }

    /**
     * The lazy export is always closed in the finally block, so the image is freed whether the
     * write succeeds, fails or yields null. Failures only show up as a false result.
     */
    private static CompletableFuture<Boolean> encodeExportAsync(LazyExport lazyExport, Path outputPath) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                class_1011 image = lazyExport.get();
                if (image == null) {
                    return false;
                }
                image.method_4314(outputPath);
                return true;
            } catch (Exception ignored) {
                return false;
            } finally {
                lazyExport.close();
            }
        }, EXPORT_ENCODER_EXECUTOR);
    }

    /**
     * Reference-counted because the stb compression level is one global setting shared by every
     * PNG write. The first open batch saves the current level and drops it to 1; nested batches
     * only bump the count.
     */
    private static void beginFastPngExportBatch() {
        synchronized (PNG_COMPRESSION_LOCK) {
            if (activeFastPngExports++ == 0) {
                previousPngCompressionLevel = STBImageWrite.stbi_write_png_compression_level.get(0);
                STBImageWrite.stbi_write_png_compression_level.put(0, 1);
            }
        }
    }

    /**
     * Unbalanced extra calls are ignored. The saved level is restored only when the last batch
     * ends, and only if one was recorded (-1 means none).
     */
    private static void endFastPngExportBatch() {
        synchronized (PNG_COMPRESSION_LOCK) {
            if (activeFastPngExports <= 0) {
                return;
            }
            activeFastPngExports--;
            if (activeFastPngExports == 0 && previousPngCompressionLevel >= 0) {
                STBImageWrite.stbi_write_png_compression_level.put(0, previousPngCompressionLevel);
                previousPngCompressionLevel = -1;
            }
        }
    }

    private static Path buildOutputPath(PendingCapture p, ExportPass pass) {
        // Example: timestamp "t", pass NORMALS and scale 2 give "t_normals_2x.png".
        String filename = String.format("%s_%s_%dx.png", p.timestamp, pass.fileSuffix(), p.supersampleScale);
        return p.outputDir.resolve(filename);
    }

    // Returns a same-sized copy of the source image.
    private static class_1011 copyNativeImage(class_1011 sourceImage) {
        int width = sourceImage.method_4307();
        int height = sourceImage.method_4323();
        class_1011 copy = new class_1011(width, height, false);
        copy.method_4317(sourceImage);
        return copy;
    }

    /**
     * A null capture means no anti-aliasing, scale 1 and no resize.
     */
    private static class_1011 processPassImage(PendingCapture p, class_1011 sourceImage) {
        if (p == null) {
            return processPassImage(sourceImage, AntiAliasingMode.OFF, 1);
        }
        // Preview captures pass 0x0 so that the resize step is skipped.
        return processPassImage(sourceImage, p.antiAliasingMode, p.supersampleScale, p.previewCapture ? 0 : p.outputW, p.previewCapture ? 0 : p.outputH);
    }

    private static class_1011 processPassImage(class_1011 sourceImage, AntiAliasingMode antiAliasingMode,
                                               int supersampleScale, int outputW, int outputH) {
        boolean resizeToOutput = outputW > 0 && outputH > 0;
        int expectedSupersampledW = Math.max(1, outputW * Math.max(1, supersampleScale));
        int expectedSupersampledH = Math.max(1, outputH * Math.max(1, supersampleScale));
        boolean sourceIsSupersampledTarget = resizeToOutput
                && sourceImage.method_4307() == expectedSupersampledW
                && sourceImage.method_4323() == expectedSupersampledH;
        class_1011 processed;
        // A supersampled mode whose source is not exactly output size times scale is copied and
        // resized instead of block-averaged. Block averaging would give the wrong size. Example:
        // output 800x600 at 2x expects 1600x1200. A 1600x1200 source averages straight to 800x600
        // with no resize; a 1000x700 source is copied and then resized to 800x600.
        if (resizeToOutput && antiAliasingMode.isSupersampled() && !sourceIsSupersampledTarget) {
            processed = copyNativeImage(sourceImage);
        } else {
            processed = processPassImage(sourceImage, antiAliasingMode, supersampleScale);
        }
        // The intermediate image is closed on both paths. The caller owns only the returned image.
        if (resizeToOutput && (processed.method_4307() != outputW || processed.method_4323() != outputH)) {
            try {
                class_1011 resized = resizeNativeImage(processed, outputW, outputH);
                processed.close();
                return resized;
            } catch (RuntimeException e) {
                processed.close();
                throw e;
            }
        }
        return processed;
    }

    private static class_1011 processPassImage(class_1011 sourceImage, AntiAliasingMode antiAliasingMode,
                                               int supersampleScale) {
        if (antiAliasingMode == AntiAliasingMode.FXAA) {
            return applyFxaaFilter(sourceImage);
        }
        if (antiAliasingMode == AntiAliasingMode.SMAA) {
            return applySmaaFilter(sourceImage);
        }

        // A copy rather than the source itself is returned, so the caller can always close the
        // result without touching the source.
        if (!antiAliasingMode.isSupersampled()) {
            return copyNativeImage(sourceImage);
        }

        // Supersampling: each scale x scale block of source pixels is averaged
        // down to one output pixel.
        int srcW = sourceImage.method_4307();
        int srcH = sourceImage.method_4323();

        // Integer division drops leftover edge pixels. Example: a 1001-wide source at 2x gives 500
        // columns and the last source column is ignored.
        int outW = srcW / supersampleScale;
        int outH = srcH / supersampleScale;

        class_1011 out = new class_1011(outW, outH, false);
        try {
            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    int sumA = 0;
                    int sumPremulR = 0;
                    int sumPremulG = 0;
                    int sumPremulB = 0;
                    int sx = x * supersampleScale;
                    int sy = y * supersampleScale;
                    for (int dy = 0; dy < supersampleScale; dy++) {
                        for (int dx = 0; dx < supersampleScale; dx++) {
                            int argb = sourceImage.method_61940(sx + dx, sy + dy);
                            // Average straight-alpha samples after premultiplying
                            // so transparent pixels cannot leak hidden color.
                            int a = (argb >>> 24) & 0xFF;
                            // Int sums cannot overflow here. The largest is 255 * 255 * 16 =
                            // 1,040,400 for a 4x4 block.
                            sumA += a;
                            sumPremulR += ((argb >>> 16) & 0xFF) * a;
                            sumPremulG += ((argb >>> 8) & 0xFF) * a;
                            sumPremulB += (argb & 0xFF) * a;
                        }
                    }
                    out.method_4305(x, y, packPremultipliedAverageAbgr(sumA, sumPremulR, sumPremulG, sumPremulB, supersampleScale * supersampleScale));
                }
            }
            return out;
        } catch (RuntimeException e) {
            out.close();
            throw e;
        }
    }

    private static class_1011 resizeNativeImage(class_1011 sourceImage, int width, int height) {
        // The target is at least 1x1, even for zero or negative sizes.
        class_1011 resized = new class_1011(Math.max(1, width), Math.max(1, height), false);
        try {
            sourceImage.method_4300(0, 0, sourceImage.method_4307(), sourceImage.method_4323(), resized);
            return resized;
        } catch (RuntimeException e) {
            resized.close();
            throw e;
        }
    }

    private static void savePassImage(class_1011 sourceImage, Path outputPath, AntiAliasingMode antiAliasingMode,
                                      int supersampleScale) throws IOException {
        class_1011 output = processPassImage(sourceImage, antiAliasingMode, supersampleScale);
        // The output is closed even when the write fails.
        try {
            output.method_4314(outputPath);
        } finally {
            output.close();
        }
    }

    private static class_1011 applyFxaaFilter(class_1011 sourceImage) {
        int width = sourceImage.method_4307();
        int height = sourceImage.method_4323();
        int[] pixels = readArgbPixels(sourceImage);
        byte[] luma = computeLumaLut(pixels);
        class_1011 out = new class_1011(width, height, true);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                // Border pixels are copied unchanged because the 3x3 neighbourhood would read
                // outside the image.
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    // Pixels are read as ARGB and converted to ABGR before writing.
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }
                int lCenter = luma[idx] & 0xFF;
                int lNorth = luma[idx - width] & 0xFF;
                int lSouth = luma[idx + width] & 0xFF;
                int lWest = luma[idx - 1] & 0xFF;
                int lEast = luma[idx + 1] & 0xFF;
                int lNorthWest = luma[idx - width - 1] & 0xFF;
                int lNorthEast = luma[idx - width + 1] & 0xFF;
                int lSouthWest = luma[idx + width - 1] & 0xFF;
                int lSouthEast = luma[idx + width + 1] & 0xFF;

                int lMin = Math.min(lCenter, Math.min(Math.min(lNorth, lSouth), Math.min(lWest, lEast)));
                int lMax = Math.max(lCenter, Math.max(Math.max(lNorth, lSouth), Math.max(lWest, lEast)));
                int range = lMax - lMin;
                // The threshold scales with brightness. Example: lMax 200 gives 25, while any lMax
                // below 80 gives the floor of 10.
                int threshold = Math.max(10, lMax >> 3);
                if (range < threshold) {
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }

                // Blend with the pair of neighbours along the axis that shows
                // the higher contrast.
                int edgeHorizontal = Math.abs(lWest - lEast) + Math.abs(lNorthWest - lNorthEast) + Math.abs(lSouthWest - lSouthEast);
                int edgeVertical = Math.abs(lNorth - lSouth) + Math.abs(lNorthWest - lSouthWest) + Math.abs(lNorthEast - lSouthEast);
                int blendNeighbour = edgeHorizontal >= edgeVertical
                        ? averageArgb(pixels[idx - 1], pixels[idx + 1])
                        : averageArgb(pixels[idx - width], pixels[idx + width]);

                // The blend is capped at 0.75. Example: range 73 and threshold 25 give 48 / 96 =
                // 0.5, and 0.5 * 0.75 = 0.375.
                float blend = clamp01((range - threshold) / 96f) * 0.75f;
                int filtered = blendArgb(pixels[idx], blendNeighbour, blend);
                out.method_4305(x, y, argbToAbgr(filtered));
            }
        }

        return out;
    }

    private static class_1011 applySmaaFilter(class_1011 sourceImage) {
        int width = sourceImage.method_4307();
        int height = sourceImage.method_4323();
        int[] pixels = readArgbPixels(sourceImage);
        byte[] luma = computeLumaLut(pixels);
        class_1011 out = new class_1011(width, height, true);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                // Borders are skipped, so the two-step clamps below only matter at x or y equal to
                // 1 or size - 2, where the far sample falls back to the border pixel.
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }

                int xMinus2 = Math.max(0, x - 2);
                int xPlus2 = Math.min(width - 1, x + 2);
                int yMinus2 = Math.max(0, y - 2);
                int yPlus2 = Math.min(height - 1, y + 2);

                int lCenter = luma[idx] & 0xFF;
                int lNorth = luma[idx - width] & 0xFF;
                int lSouth = luma[idx + width] & 0xFF;
                int lWest = luma[idx - 1] & 0xFF;
                int lEast = luma[idx + 1] & 0xFF;
                int lNorthWest = luma[idx - width - 1] & 0xFF;
                int lNorthEast = luma[idx - width + 1] & 0xFF;
                int lSouthWest = luma[idx + width - 1] & 0xFF;
                int lSouthEast = luma[idx + width + 1] & 0xFF;

                // Measure local edge strength in horizontal, vertical, and
                // diagonal directions.
                int horizontalContrast = Math.abs(lWest - lEast) + Math.abs(lNorthWest - lNorthEast) + Math.abs(lSouthWest - lSouthEast);
                int verticalContrast = Math.abs(lNorth - lSouth) + Math.abs(lNorthWest - lSouthWest) + Math.abs(lNorthEast - lSouthEast);
                int diagonalContrast = Math.abs(lNorthWest - lSouthEast) + Math.abs(lNorthEast - lSouthWest);
                int primaryContrast = Math.max(horizontalContrast, verticalContrast);

                if (primaryContrast < 18 && diagonalContrast < 26) {
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }

                // A strong left/right difference means the edge runs vertically, so blending
                // happens along the row.
                boolean verticalEdge = horizontalContrast >= verticalContrast;
                int nearA;
                int nearB;
                int farA;
                int farB;
                int farContrast;
                if (verticalEdge) {
                    nearA = pixels[idx - 1];
                    nearB = pixels[idx + 1];
                    farA = pixels[y * width + xMinus2];
                    farB = pixels[y * width + xPlus2];
                    farContrast = Math.abs((luma[y * width + xMinus2] & 0xFF) - lCenter)
                            + Math.abs((luma[y * width + xPlus2] & 0xFF) - lCenter);
                } else {
                    nearA = pixels[idx - width];
                    nearB = pixels[idx + width];
                    farA = pixels[yMinus2 * width + x];
                    farB = pixels[yPlus2 * width + x];
                    farContrast = Math.abs((luma[yMinus2 * width + x] & 0xFF) - lCenter)
                            + Math.abs((luma[yPlus2 * width + x] & 0xFF) - lCenter);
                }

                // Blend the direct neighbors with the pixels two steps out.
                int nearBlend = averageArgb(nearA, nearB);
                int farBlend = averageArgb(farA, farB);
                // The far pair gets at most half weight, which is reached at a far contrast of
                // 160.
                float farWeight = clamp01(farContrast / 160f) * 0.5f;

                int neighborhoodBlend = blendArgb(nearBlend, farBlend, farWeight);
                // The base blend runs from 0.32 to 0.65, diagonals add up to 0.2, and contrast on
                // both axes (a corner) removes up to 0.15. Example: primary 55 gives 0.32 + 0.165
                // = 0.485.
                float baseBlend = 0.32f + (clamp01(primaryContrast / 110f) * 0.33f);
                float diagonalBoost = clamp01(diagonalContrast / 255f) * 0.2f;
                float cornerPenalty = clamp01(Math.min(horizontalContrast, verticalContrast) / 255f) * 0.15f;
                float blend = clamp01(baseBlend + diagonalBoost - cornerPenalty);

                int filtered = blendArgb(pixels[idx], neighborhoodBlend, blend);
                out.method_4305(x, y, argbToAbgr(filtered));
            }
        }

        return out;
    }

    /**
     * Row-major ARGB array: pixel (x, y) sits at y * width + x, which is the indexing the filters
     * rely on.
     */
    private static int[] readArgbPixels(class_1011 image) {
        int width = image.method_4307();
        int height = image.method_4323();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                pixels[row + x] = image.method_61940(x, y);
            }
        }
        return pixels;
    }

    private static byte[] computeLumaLut(int[] pixels) {
        byte[] luma = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Luma is scaled by alpha, so transparent pixels count as dark.
            int argb = pixels[i];
            int a = (argb >>> 24) & 0xFF;
            int r = (argb >>> 16) & 0xFF;
            int g = (argb >>> 8) & 0xFF;
            int b = argb & 0xFF;
            // The weights sum to 256, so the shift yields 0..255. Example: opaque white gives 255;
            // white at alpha 128 gives (255 * 128 + 127) / 255 = 128. Values are stored as signed
            // bytes, so readers mask them with 0xFF.
            int opaqueLuma = (r * 54 + g * 183 + b * 19) >> 8;
            luma[i] = (byte) ((opaqueLuma * a + 127) / 255);
        }
        return luma;
    }

}
