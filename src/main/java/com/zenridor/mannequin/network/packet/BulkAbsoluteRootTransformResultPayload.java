/*
 * Sends a batch of per-entity results whose fields mirror BulkAbsoluteRootTransformPayload.Update,
 * with an accepted flag inserted after entityId and revision in place of expectedRevision. The
 * list is bounded by BulkPacketCodecs.list and replaced by an immutable copy in the compact
 * constructor, which decoding also goes through.
 */
package com.zenridor.mannequin.network.packet;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record BulkAbsoluteRootTransformResultPayload(List<Result> results) implements class_8710 {
    public static final class_8710.class_9154<BulkAbsoluteRootTransformResultPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "bulk_absolute_root_transform_result")
    );
    /**
     * Each element is written with Result.CODEC inside the bounded list codec.
     */
    public static final class_9139<class_9129, BulkAbsoluteRootTransformResultPayload> CODEC = class_9139.method_56434(
        BulkPacketCodecs.list(Result.CODEC),
        BulkAbsoluteRootTransformResultPayload::results,
        BulkAbsoluteRootTransformResultPayload::new
    );

    /**
     * A null list becomes empty, so code reading results never sees null.
     */
    public BulkAbsoluteRootTransformResultPayload {
        results = BulkPacketCodecs.copyOf(results);
    }

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Position, pose and scale are carried for every entry whatever the value of accepted, so the
     * layout stays fixed at ten fields.
     */
    public record Result(
        int entityId,
        boolean accepted,
        double x,
        double y,
        double z,
        float poseX,
        float poseY,
        float poseZ,
        int revision,
        float scale
    ) {
        /**
         * Ten pairs, one more than Update.CODEC: accepted is written with field_48547 right after
         * entityId, and the remaining fields keep Update's order, so x follows the boolean
         * directly.
         */
        public static final class_9139<class_9129, Result> CODEC = class_9139.method_74966(
            class_9135.field_49675,
            Result::entityId,
            class_9135.field_48547,
            Result::accepted,
            class_9135.field_48553,
            Result::x,
            class_9135.field_48553,
            Result::y,
            class_9135.field_48553,
            Result::z,
            class_9135.field_48552,
            Result::poseX,
            class_9135.field_48552,
            Result::poseY,
            class_9135.field_48552,
            Result::poseZ,
            class_9135.field_49675,
            Result::revision,
            class_9135.field_48552,
            Result::scale,
            Result::new
        );
    }
}
