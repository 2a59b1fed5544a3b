// Stand-in for Sodium's API (an optional mod that can't be had here; absent at run time): a vertex
// consumer that also takes whole batches of vertices already laid out in memory.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.class_4588;
import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter {
    /** Takes count vertices of the given format starting at ptr. */
    void push(MemoryStack stack, long ptr, int count, VertexFormat format);

    default boolean canUseIntrinsics() {
        return true;
    }

    /** The consumer as a batch writer, or null when it is not one (or can't take batches now). */
    static VertexBufferWriter tryOf(class_4588 consumer) {
        return consumer instanceof VertexBufferWriter writer && writer.canUseIntrinsics() ? writer : null;
    }

    static VertexBufferWriter of(class_4588 consumer) {
        VertexBufferWriter writer = tryOf(consumer);
        if (writer == null) {
            throw new IllegalArgumentException("Not a vertex buffer writer: " + consumer);
        }
        return writer;
    }
}
