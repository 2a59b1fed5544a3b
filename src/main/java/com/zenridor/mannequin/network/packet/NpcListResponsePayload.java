/*
 * Carries the whole list as one string under mannequin:npc_list_response. Any structure of the
 * entries lives inside that string and is not parsed here.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record NpcListResponsePayload(String packedEntries) implements class_8710 {
    public static final class_8710.class_9154<NpcListResponsePayload> ID = new class_8710.class_9154<>(class_2960.method_60655("mannequin", "npc_list_response"));
    /**
     * Only the single string is written, so the packing and unpacking of entries must be done by
     * whoever builds or reads packedEntries.
     */
    public static final class_9139<class_9129, NpcListResponsePayload> CODEC = class_9139.method_56434(
        class_9135.field_48554, NpcListResponsePayload::packedEntries,
        NpcListResponsePayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
