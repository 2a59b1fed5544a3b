/*
 * Generates getter and setter accessors on class_757 for its two float fields field_4019 and
 * field_3999, letting other code read and overwrite both values directly.
 */
package com.zenridor.mannequin.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public interface GameRendererAccessor {
    @Accessor("field_4019")
    float posely_getFovMultiplier();

    @Accessor("field_4019")
    void posely_setFovMultiplier(float value);

    @Accessor("field_3999")
    float posely_getLastFovMultiplier();

    @Accessor("field_3999")
    void posely_setLastFovMultiplier(float value);
}
