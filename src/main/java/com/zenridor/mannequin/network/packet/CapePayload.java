/*
 * Carries an entity id and one string, capeTextureOverride, under the update_cape ID, with CODEC
 * writing the int before the string.
 */
package com.zenridor.mannequin.network.packet;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record CapePayload(int entityId, String capeTextureOverride) implements class_8710 {
    public static final class_8710.class_9154<CapePayload> ID = new class_8710.class_9154(
        class_2960.method_60655("mannequin", "update_cape")
    );
    /**
     * The string uses field_48554, the same codec as the other string fields in this package, such
     * as blockId and slotName.
     */
    public static final class_9139<class_9129, CapePayload> CODEC = class_9139.method_56435(
        class_9135.field_49675,
        CapePayload::entityId,
        class_9135.field_48554,
        CapePayload::capeTextureOverride,
        CapePayload::new
    );

    /**
     * Returns the shared static ID.
     */
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
