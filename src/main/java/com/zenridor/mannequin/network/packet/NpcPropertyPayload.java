/*
 * Sends one numbered property change for one entity as three ints: the target entity id, which
 * property, and its new value. The constants name the propertyId values, and value is interpreted
 * per property, as a flag or a number, by the code that handles it.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record NpcPropertyPayload(int entityId, int propertyId, int value) implements class_8710 {
    // Property ID constants
    public static final int PROPERTY_SNEAKING = 0;
    public static final int PROPERTY_HURT_OVERLAY = 1;
    /**
     * No constant uses 2, so the ids jump from 1 to 3. Code must not treat them as a dense range
     * or index an array by them without allowing for the gap.
     */
    public static final int PROPERTY_RIG_TYPE = 3;
    public static final int PROPERTY_MODEL_TYPE = 4;
    public static final int PROPERTY_NO_SHADOW = 5;
    public static final int PROPERTY_VARIANT = 6;
    public static final int PROPERTY_LOCKED = 7;
    public static final int PROPERTY_ENTITY_FEATURES = 8;
    public static final int PROPERTY_NAMETAG_VISIBLE = 9;
    public static final int PROPERTY_BREATHING = 10;
    public static final int PROPERTY_SKIN_MODEL_OVERRIDE = 11;
    public static final int PROPERTY_VILLAGER_PROFESSION = 12;
    public static final int PROPERTY_VILLAGER_LEVEL = 13;
    public static final int PROPERTY_ARM_MODE = 14;
    public static final int PROPERTY_ANGERED = 15;

    public static final class_8710.class_9154<NpcPropertyPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("mannequin", "update_npc_property"));
    /**
     * The three ints are encoded as entityId, propertyId, value, and the constructor takes them
     * back in that same order.
     */
    public static final class_9139<class_9129, NpcPropertyPayload> CODEC = class_9139.method_56436(
        class_9135.field_49675, NpcPropertyPayload::entityId,
        class_9135.field_49675, NpcPropertyPayload::propertyId,
        class_9135.field_49675, NpcPropertyPayload::value,
        NpcPropertyPayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
