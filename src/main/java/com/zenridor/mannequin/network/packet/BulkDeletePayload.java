/*
 * Carries only a list of entity ids under the bulk_delete ID, encoded with the shared ENTITY_IDS
 * codec.
 */
package com.zenridor.mannequin.network.packet;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record BulkDeletePayload(List<Integer> entityIds) implements class_8710 {
    public static final class_8710.class_9154<BulkDeletePayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "bulk_delete")
    );
    /**
     * Reusing ENTITY_IDS gives this list the same size bound and element codec as every other
     * id-list payload in the package.
     */
    public static final class_9139<class_9129, BulkDeletePayload> CODEC = class_9139.method_56434(
        BulkPacketCodecs.ENTITY_IDS,
        BulkDeletePayload::entityIds,
        BulkDeletePayload::new
    );

    /**
     * A null list becomes empty, so entityIds can be iterated without a null check.
     */
    public BulkDeletePayload {
        entityIds = BulkPacketCodecs.copyOf(entityIds);
    }

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
