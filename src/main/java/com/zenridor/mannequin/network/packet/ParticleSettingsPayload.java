/*
 * Pairs an entity id with a free-form settings string under mannequin:update_particle_settings.
 * The string is sent as is, and any format inside it is up to the sender and the handler.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record ParticleSettingsPayload(int entityId, String settings) implements class_8710 {
    public static final class_8710.class_9154<ParticleSettingsPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("mannequin", "update_particle_settings"));
    /**
     * The int is encoded before the string, matching the record's component order that the
     * constructor expects.
     */
    public static final class_9139<class_9129, ParticleSettingsPayload> CODEC = class_9139.method_56435(
        class_9135.field_49675, ParticleSettingsPayload::entityId,
        class_9135.field_48554, ParticleSettingsPayload::settings,
        ParticleSettingsPayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
