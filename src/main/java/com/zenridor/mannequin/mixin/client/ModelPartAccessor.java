/*
 * Exposes two private fields of class_630 through generated accessors: the String-keyed map in
 * field_3661 and the list of class_630.class_628 entries in field_3663.
 */
package com.zenridor.mannequin.mixin.client;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_630.class)
public interface ModelPartAccessor {
	@Accessor("field_3661")
	Map<String, class_630> posely_getChildren();

	@Accessor("field_3663")
	List<class_630.class_628> posely_getCuboids();
}
