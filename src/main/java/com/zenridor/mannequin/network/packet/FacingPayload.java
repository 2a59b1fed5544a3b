/*
 * Carries an entity id and one float, bodyYaw, under the update_facing ID, with CODEC writing the
 * int first.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record FacingPayload(int entityId, float bodyYaw) implements class_8710 {
    public static final class_8710.class_9154<FacingPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "update_facing")
    );
    /**
     * bodyYaw uses field_48552, the same codec as the other float fields in this package.
     */
    public static final class_9139<class_9129, FacingPayload> CODEC = class_9139.method_56435(
        class_9135.field_49675,
        FacingPayload::entityId,
        class_9135.field_48552,
        FacingPayload::bodyYaw,
        FacingPayload::new
    );

    /**
     * Returns the shared static ID.
     */
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
