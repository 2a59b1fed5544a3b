// Stand-in for Blaze3D's GPU buffer, kept as bytes in memory (the game's render system can't be had here).
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final int usage;
    private final byte[] data;
    private boolean closed;

    public GpuBuffer(String label, int usage, int size) {
        this.label = label;
        this.usage = usage;
        this.data = new byte[size];
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside buffer " + label + " of size " + data.length);
        }
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice slice() {
        return slice(0, data.length);
    }

    /** Copies bytes into the buffer at the given offset. */
    public void write(long offset, ByteBuffer source) {
        if (closed) throw new IllegalStateException("Buffer " + label + " is closed");
        source.duplicate().get(data, (int) offset, source.remaining());
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
