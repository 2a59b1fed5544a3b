// Stand-in for the game's native image (pixels held in memory, read from and written to PNG with
// javax.imageio); the game can't be had here.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Holds an image as one ARGB int per pixel in a row-major array (index y * width + x), which
 * single-pixel reads and writes check for bounds and for a closed image. ABGR input is converted
 * by swapping red and blue, and PNG files are read and written through javax.imageio. Closing
 * drops the array, so any later checked access throws.
 */
public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] argb;

    /**
     * useStb is ignored here: the pixels live in a Java array. The game's class allocates native
     * memory instead and uses this flag to pick the allocator.
     */
    public class_1011(int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.argb = new int[width * height];
    }

    public int method_4307() { return width; }
    public int method_4323() { return height; }

    private int index(int x, int y) {
        if (argb == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    private static int swapRedBlue(int c) {
        return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
    }

    /** Pixel as ARGB. */
    public int method_61940(int x, int y) { return argb[index(x, y)]; }

    /** Sets a pixel given as ARGB. */
    public void method_61941(int x, int y, int color) { argb[index(x, y)] = color; }

    /** Sets a pixel given as ABGR. */
    public void method_4305(int x, int y, int abgr) { argb[index(x, y)] = swapRedBlue(abgr); }

    /** Copies all pixels of another image of the same size. */
    public void method_4317(class_1011 other) {
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("Image sizes differ: " + other.width + "x" + other.height + " vs " + width + "x" + height);
        }
        index(0, 0);
        System.arraycopy(other.argb, 0, argb, 0, argb.length);
    }

    /** Scales the rectangle (x, y, w, h) of this image bilinearly onto the whole of target. */
    public void method_4300(int x, int y, int w, int h, class_1011 target) {
        index(x, y);
        index(x + w - 1, y + h - 1);
        for (int ty = 0; ty < target.height; ty++) {
            float sy = y + (ty + 0.5f) * h / target.height - 0.5f;
            for (int tx = 0; tx < target.width; tx++) {
                float sx = x + (tx + 0.5f) * w / target.width - 0.5f;
                target.method_61941(tx, ty, sampleBilinear(sx, sy, x, y, x + w - 1, y + h - 1));
            }
        }
    }

    private int sampleBilinear(float sx, float sy, int minX, int minY, int maxX, int maxY) {
        int x0 = Math.max(minX, Math.min(maxX, (int) Math.floor(sx)));
        int y0 = Math.max(minY, Math.min(maxY, (int) Math.floor(sy)));
        int x1 = Math.min(maxX, x0 + 1), y1 = Math.min(maxY, y0 + 1);
        float fx = Math.max(0f, Math.min(1f, sx - x0)), fy = Math.max(0f, Math.min(1f, sy - y0));
        int c00 = argb[y0 * width + x0], c10 = argb[y0 * width + x1], c01 = argb[y1 * width + x0], c11 = argb[y1 * width + x1];
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            float top = ((c00 >>> shift) & 0xFF) * (1 - fx) + ((c10 >>> shift) & 0xFF) * fx;
            float bottom = ((c01 >>> shift) & 0xFF) * (1 - fx) + ((c11 >>> shift) & 0xFF) * fx;
            out |= Math.round(top * (1 - fy) + bottom * fy) << shift;
        }
        return out;
    }

    /** Copies the w x h rectangle at (srcX, srcY) to (dstX, dstY) of target, optionally mirrored. */
    public void method_47594(class_1011 target, int srcX, int srcY, int dstX, int dstY, int w, int h, boolean flipX, boolean flipY) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = flipX ? w - 1 - x : x;
                int sy = flipY ? h - 1 - y : y;
                target.method_61941(dstX + x, dstY + y, method_61940(srcX + sx, srcY + sy));
            }
        }
    }

    /** Decodes a PNG (no other format, as the game's). */
    public static class_1011 method_4309(InputStream in) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
        BufferedImage decoded;
        try (ImageInputStream stream = ImageIO.createImageInputStream(in)) {
            reader.setInput(stream);
            decoded = reader.read(0);
        } finally {
            reader.dispose();
        }
        class_1011 image = new class_1011(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.argb, 0, image.width);
        return image;
    }

    /** Encodes this image as a PNG file. */
    public void method_4314(Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writePng(out);
        }
    }

    private void writePng(OutputStream out) throws IOException {
        index(0, 0);
        BufferedImage encoded = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        encoded.setRGB(0, 0, width, height, argb, 0, width);
        if (!ImageIO.write(encoded, "png", out)) throw new IOException("No PNG writer");
    }

    @Override
    public void close() {
        argb = null;
    }
}
