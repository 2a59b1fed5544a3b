// Stand-in for the game's buffer builder: counts the vertices it is given (their data is discarded);
// the game can't be had here.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public class class_287 implements class_4588 {
    private final class_9799 allocator;
    private final VertexFormat.class_5596 mode;
    private final VertexFormat format;
    private int vertexCount;
    private boolean building = true;

    public class_287(class_9799 allocator, VertexFormat.class_5596 mode, VertexFormat format) {
        this.allocator = allocator;
        this.mode = mode;
        this.format = format;
    }

    private void checkBuilding() {
        if (!building) throw new IllegalStateException("Not building");
        if (allocator.isClosed()) throw new IllegalStateException("Allocator is closed");
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        checkBuilding();
        vertexCount++;
        return this;
    }

    @Override public class_4588 method_1336(int red, int green, int blue, int alpha) { return this; }
    @Override public class_4588 method_39415(int argb) { return this; }
    @Override public class_4588 method_22913(float u, float v) { return this; }
    @Override public class_4588 method_60796(int u, int v) { return this; }
    @Override public class_4588 method_22921(int u, int v) { return this; }
    @Override public class_4588 method_22914(float x, float y, float z) { return this; }
    @Override public class_4588 method_75298(float lineWidth) { return this; }

    /** Ends building: the built buffer, or null when no vertex was written. */
    public class_9801 method_60794() {
        checkBuilding();
        building = false;
        return vertexCount == 0 ? null : new class_9801(format, mode, vertexCount);
    }
}
