/*
 * Generates a setter for the class_276 field field_1689 of class_310; @Mutable removes the field's
 * final modifier so the setter can replace the instance.
 */
package com.zenridor.mannequin.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public interface MinecraftClientAccessor {
    @Accessor("field_1689")
    @Mutable
    void posely_setFramebuffer(class_276 framebuffer);
}
