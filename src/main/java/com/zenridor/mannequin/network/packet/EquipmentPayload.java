/*
 * Carries an entity id, a slot name string and a class_1799 value named stack under the
 * update_equipment ID, written in that order by CODEC.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record EquipmentPayload(int entityId, String slotName, class_1799 stack) implements class_8710 {
    public static final class_8710.class_9154<EquipmentPayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "update_equipment")
    );
    /**
     * The stack uses class_1799.field_49268, a codec declared on class_1799 itself; it has to work
     * over class_9129 because the combined CODEC does.
     */
    public static final class_9139<class_9129, EquipmentPayload> CODEC = class_9139.method_56436(
        class_9135.field_49675,
        EquipmentPayload::entityId,
        class_9135.field_48554,
        EquipmentPayload::slotName,
        class_1799.field_49268,
        EquipmentPayload::stack,
        EquipmentPayload::new
    );

    /**
     * Returns the shared static ID.
     */
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
