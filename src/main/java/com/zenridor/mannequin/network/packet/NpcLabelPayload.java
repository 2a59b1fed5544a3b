/*
 * Carries a text label for one entity, keyed by its numeric entity id, under
 * mannequin:update_npc_label. The codec encodes the int and then the string in that order.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record NpcLabelPayload(int entityId, String label) implements class_8710 {
    public static final class_8710.class_9154<NpcLabelPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("mannequin", "update_npc_label"));
    /**
     * The two field codecs are paired with their getters in record order, and the constructor
     * receives the decoded values in the same order; swapping one pair would misread the stream.
     */
    public static final class_9139<class_9129, NpcLabelPayload> CODEC = class_9139.method_56435(
        class_9135.field_49675, NpcLabelPayload::entityId,
        class_9135.field_48554, NpcLabelPayload::label,
        NpcLabelPayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
