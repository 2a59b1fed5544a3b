// Stand-in for Blaze3D's std140 uniform block writer (the game's render system, which can't be had here).
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Vector3fc;
import org.lwjgl.system.MemoryStack;

public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
    }

    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.malloc(size));
    }

    private void align(int alignment) {
        int pos = buffer.position();
        int aligned = (pos + alignment - 1) / alignment * alignment;
        buffer.position(aligned);
    }

    public Std140Builder putVec3(float x, float y, float z) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public Std140Builder putFloat(float value) {
        align(4);
        buffer.putFloat(value);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putVec3(Vector3fc v) {
        return putVec3(v.x(), v.y(), v.z());
    }

    /** The written bytes, from the start to the current position. */
    public ByteBuffer get() {
        return buffer.duplicate().flip();
    }
}
