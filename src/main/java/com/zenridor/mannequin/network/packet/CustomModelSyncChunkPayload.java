/*
 * Carries one piece of a model's byte data along with the model id, display name, the chunk's
 * index and the total chunk count. Every chunk repeats displayName and totalChunks, so any single
 * chunk names its model and the total. The layout is the same as CustomModelUploadChunkPayload;
 * only the ID differs.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record CustomModelSyncChunkPayload(
    int modelId,
    String displayName,
    int chunkIndex,
    int totalChunks,
    byte[] chunkData
) implements class_8710 {
    public static final class_8710.class_9154<CustomModelSyncChunkPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "custom_model_sync_chunk")
    );
    /**
     * Five pairs in record order; chunkData uses field_48987 because its getter returns byte[],
     * and the three ints use field_49675.
     */
    public static final class_9139<class_9129, CustomModelSyncChunkPayload> CODEC = class_9139.method_56906(
        class_9135.field_49675,
        CustomModelSyncChunkPayload::modelId,
        class_9135.field_48554,
        CustomModelSyncChunkPayload::displayName,
        class_9135.field_49675,
        CustomModelSyncChunkPayload::chunkIndex,
        class_9135.field_49675,
        CustomModelSyncChunkPayload::totalChunks,
        class_9135.field_48987,
        CustomModelSyncChunkPayload::chunkData,
        CustomModelSyncChunkPayload::new
    );

    /**
     * Returns the shared static ID.
     */
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
