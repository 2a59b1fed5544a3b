/*
 * Reads the private String-keyed map in field_63987 of class_12247; its value type is a wildcard,
 * so callers can only read the values as Object.
 */
package com.zenridor.mannequin.mixin.client;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12247;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_12247.class)
public interface RenderSetupAccessor {
	@Accessor("field_63987")
	Map<String, ?> posely_getTextures();
}
