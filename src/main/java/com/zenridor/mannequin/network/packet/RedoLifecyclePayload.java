/*
 * Empty message with the id mannequin:redo_lifecycle, carrying no data beyond its type.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RedoLifecyclePayload() implements class_8710 {
    public static final class_8710.class_9154<RedoLifecyclePayload> ID = new class_8710.class_9154<>(class_2960.method_60655("mannequin", "redo_lifecycle"));
    /**
     * The unit codec writes nothing, and decoding yields this single prebuilt instance.
     */
    public static final class_9139<class_9129, RedoLifecyclePayload> CODEC = class_9139.method_56431(new RedoLifecyclePayload());

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
