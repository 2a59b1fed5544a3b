/*
 * Reads the private class_12247 held in field_64013 of class_1921, which RenderSetupAccessor can
 * then open up further.
 */
package com.zenridor.mannequin.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12247;
import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_1921.class)
public interface RenderLayerAccessor {
	@Accessor("field_64013")
	class_12247 posely_getRenderSetup();
}
