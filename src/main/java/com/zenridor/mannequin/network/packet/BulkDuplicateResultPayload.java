/*
 * Carries only an id list, the same layout as BulkDeletePayload, but under its own
 * bulk_duplicate_result ID, which is all that tells the two apart.
 */
package com.zenridor.mannequin.network.packet;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record BulkDuplicateResultPayload(List<Integer> entityIds) implements class_8710 {
    public static final class_8710.class_9154<BulkDuplicateResultPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "bulk_duplicate_result")
    );
    /**
     * Shared ENTITY_IDS codec, so a list longer than MAX_ENTRIES (4096) falls outside what it
     * accepts.
     */
    public static final class_9139<class_9129, BulkDuplicateResultPayload> CODEC = class_9139.method_56434(
        BulkPacketCodecs.ENTITY_IDS,
        BulkDuplicateResultPayload::entityIds,
        BulkDuplicateResultPayload::new
    );

    /**
     * A null list becomes an empty, immutable one.
     */
    public BulkDuplicateResultPayload {
        entityIds = BulkPacketCodecs.copyOf(entityIds);
    }

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
