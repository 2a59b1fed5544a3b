/*
 * Carries a username string for one entity under the id mannequin:update_skin. The codec writes
 * the entity id and then the username.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record SkinPayload(int entityId, String username) implements class_8710 {

    public static final class_8710.class_9154<SkinPayload> ID = new class_8710.class_9154<>(
            class_2960.method_60655("mannequin", "update_skin"));

    /**
     * The field order in the codec must match the record components, because the constructor
     * reference receives the decoded values positionally.
     */
    public static final class_9139<class_9129, SkinPayload> CODEC = class_9139.method_56435(
            class_9135.field_49675, SkinPayload::entityId,
            class_9135.field_48554, SkinPayload::username,
            SkinPayload::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
