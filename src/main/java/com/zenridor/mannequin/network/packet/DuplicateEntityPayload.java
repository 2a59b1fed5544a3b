/*
 * Carries a single entity id under the duplicate_entity ID, with the same layout as
 * DeleteEntityPayload.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record DuplicateEntityPayload(int entityId) implements class_8710 {
    public static final class_8710.class_9154<DuplicateEntityPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "duplicate_entity")
    );
    /**
     * One pair, so the encoded payload is only the entityId int.
     */
    public static final class_9139<class_9129, DuplicateEntityPayload> CODEC = class_9139.method_56434(
        class_9135.field_49675,
        DuplicateEntityPayload::entityId,
        DuplicateEntityPayload::new
    );

    /**
     * Returns the shared static ID.
     */
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
