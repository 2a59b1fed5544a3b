/*
 * Sends an entity id paired with a block id string under the ID built from "mannequin" and
 * "update_block_state", encoded and decoded by the single CODEC below.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record BlockStatePayload(int entityId, String blockId) implements class_8710 {
    public static final class_8710.class_9154<BlockStatePayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "update_block_state")
    );
    /**
     * The order of the pairs is the byte order: entityId is written first, then blockId; swapping
     * them changes the layout for both encoding and decoding.
     */
    public static final class_9139<class_9129, BlockStatePayload> CODEC = class_9139.method_56435(
        class_9135.field_49675,
        BlockStatePayload::entityId,
        class_9135.field_48554,
        BlockStatePayload::blockId,
        BlockStatePayload::new
    );

    /**
     * Returns the shared static ID, so every instance reports the same identifier.
     */
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
