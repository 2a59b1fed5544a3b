/*
 * Carries an entity id and one string, hiddenPartIds, under the hide_parts ID, with CODEC writing
 * the int then the string.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record HidePartsPayload(int entityId, String hiddenPartIds) implements class_8710 {
    public static final class_8710.class_9154<HidePartsPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "hide_parts")
    );
    /**
     * All part ids travel in one string, so any structure inside it is set by sender and receiver,
     * not by this codec.
     */
    public static final class_9139<class_9129, HidePartsPayload> CODEC = class_9139.method_56435(
        class_9135.field_49675,
        HidePartsPayload::entityId,
        class_9135.field_48554,
        HidePartsPayload::hiddenPartIds,
        HidePartsPayload::new
    );

    /**
     * Returns the shared static ID.
     */
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
