/*
 * Carries only a model id, written with field_49675, under the custom_model_delete ID;
 * CustomModelRequestPayload has the same layout under another ID.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record CustomModelDeletePayload(int modelId) implements class_8710 {
    public static final class_8710.class_9154<CustomModelDeletePayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "custom_model_delete")
    );
    /**
     * method_56434 takes one codec and getter pair, so the whole payload is that single int.
     */
    public static final class_9139<class_9129, CustomModelDeletePayload> CODEC = class_9139.method_56434(
        class_9135.field_49675,
        CustomModelDeletePayload::modelId,
        CustomModelDeletePayload::new
    );

    /**
     * Returns the shared static ID.
     */
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
