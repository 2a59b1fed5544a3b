/*
 * Generates read-only accessors on class_10444 for its class_10446 array field_55340 and its int
 * field field_55339.
 */
package com.zenridor.mannequin.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10444;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_10444.class)
public interface ItemRenderStateAccessor {
    @Accessor("field_55340")
    class_10444.class_10446[] posely_getLayers();

    @Accessor("field_55339")
    int posely_getLayerCount();
}
