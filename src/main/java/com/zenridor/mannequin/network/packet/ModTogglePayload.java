/*
 * Defines the network message that carries a single byte flag under the id mannequin:mod_toggle.
 * Its codec writes and reads only that byte, and the id below is what every instance reports as
 * its type.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record ModTogglePayload(byte disabled) implements class_8710 {
    
    public static final class_8710.class_9154<ModTogglePayload> ID = new class_8710.class_9154<>(class_2960.method_60655("mannequin", "mod_toggle"));
    
    /**
     * The single byte field is the whole wire form, so nothing else can be added without changing
     * both the getter and the constructor passed here.
     */
    public static final class_9139<class_9129, ModTogglePayload> CODEC = class_9139.method_56434(
        class_9135.field_48548, ModTogglePayload::disabled,
        ModTogglePayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
