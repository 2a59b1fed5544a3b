// Stand-in for the game's built vertex buffer (vertex count, draw mode and format of a finished batch);
// the game can't be had here.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public class class_9801 implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.class_5596 mode;
    private final int vertexCount;
    private boolean closed;

    public class_9801(VertexFormat format, VertexFormat.class_5596 mode, int vertexCount) {
        this.format = format;
        this.mode = mode;
        this.vertexCount = vertexCount;
    }

    public VertexFormat format() { return format; }

    @Override
    public void close() {
        closed = true;
    }
}
