// Stand-in for the game's sprite (a region of a texture atlas given by its UV bounds); the game can't be had here.
package net.minecraft;

public class class_1058 {
    private final float minU;
    private final float maxU;
    private final float minV;
    private final float maxV;
    /** The pixels of padding around the sprite in its atlas. */
    private final int field_64248;

    public class_1058(float minU, float maxU, float minV, float maxV) {
        this(minU, maxU, minV, maxV, 0);
    }

    public class_1058(float minU, float maxU, float minV, float maxV, int padding) {
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
        this.field_64248 = padding;
    }

    /** A consumer that maps the 0..1 texture coordinates it is given into this sprite's region. */
    public class_4588 method_24108(class_4588 consumer) {
        return new SpriteTexturedConsumer(consumer);
    }

    private final class SpriteTexturedConsumer implements class_4588 {
        private final class_4588 delegate;

        SpriteTexturedConsumer(class_4588 delegate) {
            this.delegate = delegate;
        }

        @Override public class_4588 method_22912(float x, float y, float z) { delegate.method_22912(x, y, z); return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) { delegate.method_1336(r, g, b, a); return this; }
        @Override public class_4588 method_39415(int argb) { delegate.method_39415(argb); return this; }
        @Override public class_4588 method_60796(int u, int v) { delegate.method_60796(u, v); return this; }
        @Override public class_4588 method_22921(int u, int v) { delegate.method_22921(u, v); return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { delegate.method_22914(x, y, z); return this; }
        @Override public class_4588 method_75298(float width) { delegate.method_75298(width); return this; }

        @Override
        public class_4588 method_22913(float u, float v) {
            delegate.method_22913(minU + (maxU - minU) * u, minV + (maxV - minV) * v);
            return this;
        }
    }
}
