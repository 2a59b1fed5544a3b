// Stand-in for the game's screenshot recorder; the game can't be had here. Nothing is drawn, so the
// image read back from a framebuffer is its size with transparent pixels.
package net.minecraft;

import java.util.function.Consumer;

public final class class_318 {
    private class_318() {
    }

    public static void method_1663(class_276 framebuffer, Consumer<class_1011> callback) {
        method_71641(framebuffer, 1, callback);
    }

    public static void method_71641(class_276 framebuffer, int downscale, Consumer<class_1011> callback) {
        if (framebuffer.method_30277() == null) throw new IllegalStateException("Framebuffer has no colour attachment");
        int factor = Math.max(1, downscale);
        callback.accept(new class_1011(Math.max(1, framebuffer.field_1482 / factor), Math.max(1, framebuffer.field_1481 / factor), false));
    }
}
