/*
 * Carries one rotation for a whole list of entity ids: an int axis, a float angle and a pivot
 * point given as three doubles. CODEC writes six pairs in record order, starting with the shared
 * ENTITY_IDS codec, and the compact constructor keeps the id list as an immutable copy.
 */
package com.zenridor.mannequin.network.packet;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record BulkRotatePayload(
    List<Integer> entityIds,
    int axis,
    float angle,
    double pivotX,
    double pivotY,
    double pivotZ
) implements class_8710 {

    public static final class_8710.class_9154<BulkRotatePayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "bulk_rotate")
    );
    /**
     * Nothing in this record limits axis or angle, so any range a handler relies on is not checked
     * at decode.
     */
    public static final class_9139<class_9129, BulkRotatePayload> CODEC = class_9139.method_58025(
        BulkPacketCodecs.ENTITY_IDS,
        BulkRotatePayload::entityIds,
        class_9135.field_49675,
        BulkRotatePayload::axis,
        class_9135.field_48552,
        BulkRotatePayload::angle,
        class_9135.field_48553,
        BulkRotatePayload::pivotX,
        class_9135.field_48553,
        BulkRotatePayload::pivotY,
        class_9135.field_48553,
        BulkRotatePayload::pivotZ,
        BulkRotatePayload::new
    );

    public BulkRotatePayload {
        // A null list becomes empty.
        entityIds = BulkPacketCodecs.copyOf(entityIds);
    }

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
