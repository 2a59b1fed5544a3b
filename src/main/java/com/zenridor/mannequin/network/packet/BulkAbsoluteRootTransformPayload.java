/*
 * Sends a batch of per-entity absolute transforms, each entry holding a position, three pose
 * floats, an expected revision and a scale. The outer CODEC wraps Update.CODEC in
 * BulkPacketCodecs.list, so the batch size has the same bound as the other bulk lists. Decoding
 * ends in the canonical constructor, so a received batch passes through the same list copy as one
 * built locally.
 */
package com.zenridor.mannequin.network.packet;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record BulkAbsoluteRootTransformPayload(List<Update> updates) implements class_8710 {
    public static final class_8710.class_9154<BulkAbsoluteRootTransformPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "bulk_absolute_root_transform")
    );
    /**
     * Decoding produces an ArrayList, which the compact constructor then replaces with an
     * immutable copy.
     */
    public static final class_9139<class_9129, BulkAbsoluteRootTransformPayload> CODEC = class_9139.method_56434(
        BulkPacketCodecs.list(Update.CODEC),
        BulkAbsoluteRootTransformPayload::updates,
        BulkAbsoluteRootTransformPayload::new
    );

    /**
     * Runs for direct construction and for decoding alike; a null list becomes empty, and a null
     * element makes List.copyOf throw NullPointerException.
     */
    public BulkAbsoluteRootTransformPayload {
        updates = BulkPacketCodecs.copyOf(updates);
    }

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * One entity's entry; the record's component order matches the pair order in its CODEC, which
     * is the wire order.
     */
    public record Update(
        int entityId,
        double x,
        double y,
        double z,
        float poseX,
        float poseY,
        float poseZ,
        int expectedRevision,
        float scale
    ) {
        /**
         * Nine codec and getter pairs: the double coordinates x, y, z share field_48553, the float
         * pose values and scale share field_48552, and both ints use field_49675.
         */
        public static final class_9139<class_9129, Update> CODEC = class_9139.method_67079(
            class_9135.field_49675,
            Update::entityId,
            class_9135.field_48553,
            Update::x,
            class_9135.field_48553,
            Update::y,
            class_9135.field_48553,
            Update::z,
            class_9135.field_48552,
            Update::poseX,
            class_9135.field_48552,
            Update::poseY,
            class_9135.field_48552,
            Update::poseZ,
            class_9135.field_49675,
            Update::expectedRevision,
            class_9135.field_48552,
            Update::scale,
            Update::new
        );
    }
}
