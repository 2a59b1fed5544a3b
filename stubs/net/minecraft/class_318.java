// Stand-in for the game's screenshot recorder; the game can't be had here. It reads the
// framebuffer's colour texture back from OpenGL into a native image (top row first) and hands it to
// the callback at once.
package net.minecraft;

import java.nio.ByteBuffer;
import java.util.function.Consumer;
import standin.GlTargets;

public final class class_318 {
    private class_318() {
    }

    public static void method_1663(class_276 framebuffer, Consumer<class_1011> callback) {
        method_71641(framebuffer, 1, callback);
    }

    /** Each pixel of the image is the average of a downscale x downscale block of the framebuffer. */
    public static void method_71641(class_276 framebuffer, int downscale, Consumer<class_1011> callback) {
        if (!(framebuffer.method_30277() instanceof class_10868 color)) {
            throw new IllegalStateException("Framebuffer has no colour attachment");
        }
        int width = color.width();
        int height = color.height();
        ByteBuffer rgba = GlTargets.readRgba(color);
        int factor = Math.max(1, downscale);
        class_1011 image = new class_1011(Math.max(1, width / factor), Math.max(1, height / factor), false);
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                int[] sum = new int[4];
                int count = 0;
                for (int dy = 0; dy < factor && y * factor + dy < height; dy++) {
                    // GL keeps the bottom row first; the image has the top row first.
                    int row = height - 1 - (y * factor + dy);
                    for (int dx = 0; dx < factor && x * factor + dx < width; dx++) {
                        int at = (row * width + x * factor + dx) * 4;
                        for (int c = 0; c < 4; c++) sum[c] += rgba.get(at + c) & 0xFF;
                        count++;
                    }
                }
                int r = sum[0] / count, g = sum[1] / count, b = sum[2] / count, a = sum[3] / count;
                image.method_61941(x, y, a << 24 | r << 16 | g << 8 | b);
            }
        }
        callback.accept(image);
    }
}
