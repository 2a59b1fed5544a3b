/*
 * Carries a list of entity ids together with a single offset triple that applies to the whole list
 * rather than to each entry. CODEC writes the ids first, then offsetX, offsetY and offsetZ as
 * doubles, and the compact constructor turns the id list into an immutable copy both when the
 * payload is built and when it is decoded.
 */
package com.zenridor.mannequin.network.packet;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record BulkMovePayload(List<Integer> entityIds, double offsetX, double offsetY, double offsetZ)
    implements class_8710 {

    public static final class_8710.class_9154<BulkMovePayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "bulk_move")
    );
    /**
     * Four codec and getter pairs in record order; adding a component means adding its pair at the
     * matching position, or the constructor reference no longer fits.
     */
    public static final class_9139<class_9129, BulkMovePayload> CODEC = class_9139.method_56905(
        BulkPacketCodecs.ENTITY_IDS,
        BulkMovePayload::entityIds,
        class_9135.field_48553,
        BulkMovePayload::offsetX,
        class_9135.field_48553,
        BulkMovePayload::offsetY,
        class_9135.field_48553,
        BulkMovePayload::offsetZ,
        BulkMovePayload::new
    );

    /**
     * A null list becomes empty.
     */
    public BulkMovePayload {
        entityIds = BulkPacketCodecs.copyOf(entityIds);
    }

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
