/*
 * Empty message with the id mannequin:npc_list_request, whose arrival alone is the signal.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record NpcListRequestPayload() implements class_8710 {
    public static final class_8710.class_9154<NpcListRequestPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("mannequin", "npc_list_request"));
    /**
     * The unit codec writes no bytes and, when decoding, returns this one shared instance.
     */
    public static final class_9139<class_9129, NpcListRequestPayload> CODEC = class_9139.method_56431(new NpcListRequestPayload());

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
