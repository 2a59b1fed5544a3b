/*
 * Carries one piece of a model's byte data with its model id, display name, chunk index and total
 * chunk count, under the custom_model_upload_chunk ID. It matches CustomModelSyncChunkPayload
 * field for field, so code handling both must go by the ID.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record CustomModelUploadChunkPayload(
    int modelId,
    String displayName,
    int chunkIndex,
    int totalChunks,
    byte[] chunkData
) implements class_8710 {
    public static final class_8710.class_9154<CustomModelUploadChunkPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "custom_model_upload_chunk")
    );
    /**
     * chunkIndex and totalChunks are plain ints; nothing here checks that the index is below the
     * total or that either is non-negative.
     */
    public static final class_9139<class_9129, CustomModelUploadChunkPayload> CODEC = class_9139.method_56906(
        class_9135.field_49675,
        CustomModelUploadChunkPayload::modelId,
        class_9135.field_48554,
        CustomModelUploadChunkPayload::displayName,
        class_9135.field_49675,
        CustomModelUploadChunkPayload::chunkIndex,
        class_9135.field_49675,
        CustomModelUploadChunkPayload::totalChunks,
        class_9135.field_48987,
        CustomModelUploadChunkPayload::chunkData,
        CustomModelUploadChunkPayload::new
    );

    /**
     * Returns the shared static ID.
     */
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
