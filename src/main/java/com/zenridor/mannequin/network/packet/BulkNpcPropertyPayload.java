/*
 * Batches integer property changes: each Update names an entity, a property id and an int value,
 * and all three use field_49675. The outer list is bounded by BulkPacketCodecs.list and kept as an
 * immutable copy after construction or decoding.
 */
package com.zenridor.mannequin.network.packet;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record BulkNpcPropertyPayload(List<Update> updates) implements class_8710 {
    public static final class_8710.class_9154<BulkNpcPropertyPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "bulk_update_npc_property")
    );
    /**
     * The list codec wraps Update.CODEC; the decoded ArrayList is replaced by the compact
     * constructor.
     */
    public static final class_9139<class_9129, BulkNpcPropertyPayload> CODEC = class_9139.method_56434(
        BulkPacketCodecs.list(Update.CODEC),
        BulkNpcPropertyPayload::updates,
        BulkNpcPropertyPayload::new
    );

    /**
     * A null list becomes empty, and a null entry throws NullPointerException.
     */
    public BulkNpcPropertyPayload {
        updates = BulkPacketCodecs.copyOf(updates);
    }

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Unlike the pose and translation updates, value is an int here, so it shares the codec of the
     * two ids.
     */
    public record Update(int entityId, int propertyId, int value) {
        public static final class_9139<class_9129, Update> CODEC = class_9139.method_56436(
            class_9135.field_49675,
            Update::entityId,
            class_9135.field_49675,
            Update::propertyId,
            class_9135.field_49675,
            Update::value,
            Update::new
        );
    }
}
