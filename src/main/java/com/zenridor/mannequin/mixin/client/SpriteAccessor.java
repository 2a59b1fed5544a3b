/*
 * Exposes the private int field_64248 of class_1058 as posely_getPadding for code outside the
 * class.
 */
package com.zenridor.mannequin.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_1058.class)
public interface SpriteAccessor {
	@Accessor("field_64248")
	int posely_getPadding();
}
