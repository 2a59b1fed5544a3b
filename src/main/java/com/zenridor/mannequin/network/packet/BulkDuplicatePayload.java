/*
 * Carries a list of entity ids followed by a selectDuplicates flag; the ids use the shared
 * ENTITY_IDS codec and the flag is written with field_48547 after them.
 */
package com.zenridor.mannequin.network.packet;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record BulkDuplicatePayload(List<Integer> entityIds, boolean selectDuplicates) implements class_8710 {
    public static final class_8710.class_9154<BulkDuplicatePayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "bulk_duplicate")
    );
    public static final class_9139<class_9129, BulkDuplicatePayload> CODEC = class_9139.method_56435(
        BulkPacketCodecs.ENTITY_IDS,
        BulkDuplicatePayload::entityIds,
        class_9135.field_48547,
        BulkDuplicatePayload::selectDuplicates,
        BulkDuplicatePayload::new
    );

    /**
     * Convenience constructor that sets selectDuplicates to false; it delegates to the canonical
     * constructor, so the list copy below still applies.
     */
    public BulkDuplicatePayload(List<Integer> entityIds) {
        this(entityIds, false);
    }

    /**
     * Also the decoding path, since BulkDuplicatePayload::new in CODEC resolves to this
     * two-argument constructor.
     */
    public BulkDuplicatePayload {
        entityIds = BulkPacketCodecs.copyOf(entityIds);
    }

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
