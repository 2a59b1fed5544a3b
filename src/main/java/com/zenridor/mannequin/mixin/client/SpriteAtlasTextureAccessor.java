/*
 * Gives read access to three private fields of class_1059: the class_2960-to-class_1058 map in
 * field_5280, and the two ints field_43113 and field_43114, exposed as width and height.
 */
package com.zenridor.mannequin.mixin.client;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_1059.class)
public interface SpriteAtlasTextureAccessor {
	@Accessor("field_5280")
	Map<class_2960, class_1058> posely_getSprites();

	@Accessor("field_43113")
	int posely_getWidth();

	@Accessor("field_43114")
	int posely_getHeight();
}
