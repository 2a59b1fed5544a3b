/*
 * Sends one float for one entity, chosen by an int typeId, under mannequin:update_translation. Its
 * layout matches the pose message, but it has its own id, so the two can be told apart.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record TranslationPayload(int entityId, int typeId, float value) implements class_8710 {

    public static final class_8710.class_9154<TranslationPayload> ID = new class_8710.class_9154<>(
            class_2960.method_60655("mannequin", "update_translation"));

    /**
     * Two ints are followed by a float, and the constructor receives them in that order. With no
     * constant defined here, the meaning of typeId is left to the sender and the handler.
     */
    public static final class_9139<class_9129, TranslationPayload> CODEC = class_9139.method_56436(
            class_9135.field_49675, TranslationPayload::entityId,
            class_9135.field_49675, TranslationPayload::typeId,
            class_9135.field_48552, TranslationPayload::value,
            TranslationPayload::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
