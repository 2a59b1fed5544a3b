/*
 * Batches float values keyed by entity id and type id, one value per Update. CODEC bounds the list
 * with BulkPacketCodecs.list and decodes through the compact constructor, which replaces the list
 * with an immutable copy.
 */
package com.zenridor.mannequin.network.packet;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record BulkTranslationPayload(List<Update> updates) implements class_8710 {
    public static final class_8710.class_9154<BulkTranslationPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "bulk_update_translation")
    );
    /**
     * Wraps Update.CODEC in the same bounded list codec used by the other bulk lists.
     */
    public static final class_9139<class_9129, BulkTranslationPayload> CODEC = class_9139.method_56434(
        BulkPacketCodecs.list(Update.CODEC),
        BulkTranslationPayload::updates,
        BulkTranslationPayload::new
    );

    public BulkTranslationPayload {
        // A null list becomes empty.
        updates = BulkPacketCodecs.copyOf(updates);
    }

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Shares its layout with BulkPosePayload.Update; on the wire only the enclosing payload's ID
     * tells them apart.
     */
    public record Update(int entityId, int typeId, float value) {
        public static final class_9139<class_9129, Update> CODEC = class_9139.method_56436(
            class_9135.field_49675,
            Update::entityId,
            class_9135.field_49675,
            Update::typeId,
            class_9135.field_48552,
            Update::value,
            Update::new
        );
    }
}
