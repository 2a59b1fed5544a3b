// Stand-in for the game's overlay vertex consumer (the block-breaking overlay over another consumer);
// the game can't be had here. Vertices go to the wrapped consumer.
package net.minecraft;

public class class_4583 implements class_4588 {
    private final class_4588 delegate;

    /** The pose and texture scale would place the breaking texture; the stand-in passes vertices on as given. */
    public class_4583(class_4588 delegate, class_4587.class_4665 entry, float textureScale) {
        this.delegate = delegate;
    }

    @Override public class_4588 method_22912(float x, float y, float z) { delegate.method_22912(x, y, z); return this; }
    @Override public class_4588 method_1336(int red, int green, int blue, int alpha) { delegate.method_1336(red, green, blue, alpha); return this; }
    @Override public class_4588 method_39415(int argb) { delegate.method_39415(argb); return this; }
    @Override public class_4588 method_22913(float u, float v) { delegate.method_22913(u, v); return this; }
    @Override public class_4588 method_60796(int u, int v) { delegate.method_60796(u, v); return this; }
    @Override public class_4588 method_22921(int u, int v) { delegate.method_22921(u, v); return this; }
    @Override public class_4588 method_22914(float x, float y, float z) { delegate.method_22914(x, y, z); return this; }
    @Override public class_4588 method_75298(float lineWidth) { delegate.method_75298(lineWidth); return this; }
}
