/*
 * Sends one float value for one entity, selected by an int typeId, under mannequin:update_pose.
 * The codec carries the three fields in record order.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record PosePayload(int entityId, int typeId, float value) implements class_8710 {
    /**
     * A typeId of -1 is the one named selector here, marking the value as a scale. Other type ids
     * need their own values, distinct from -1.
     */
    public static final int SCALE_TYPE_ID = -1;

    public static final class_8710.class_9154<PosePayload> ID = new class_8710.class_9154<>(class_2960.method_60655("mannequin", "update_pose"));
    /**
     * The two ints are followed by a float, and the constructor gets them back in that order.
     */
    public static final class_9139<class_9129, PosePayload> CODEC = class_9139.method_56436(
        class_9135.field_49675, PosePayload::entityId,
        class_9135.field_49675, PosePayload::typeId,
        class_9135.field_48552, PosePayload::value,
        PosePayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
