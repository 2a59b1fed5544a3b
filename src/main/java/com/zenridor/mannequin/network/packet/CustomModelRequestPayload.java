/*
 * Carries only a model id under the custom_model_request ID; it has the same layout as
 * CustomModelDeletePayload, so the ID alone tells them apart.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record CustomModelRequestPayload(int modelId) implements class_8710 {
    public static final class_8710.class_9154<CustomModelRequestPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "custom_model_request")
    );
    /**
     * A single pair, so the encoded payload is just the modelId int.
     */
    public static final class_9139<class_9129, CustomModelRequestPayload> CODEC = class_9139.method_56434(
        class_9135.field_49675,
        CustomModelRequestPayload::modelId,
        CustomModelRequestPayload::new
    );

    /**
     * Returns the shared static ID.
     */
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
