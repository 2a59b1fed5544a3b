/*
 * Applies an empty client-only mixin to class_9975 that adds no fields, methods or injections.
 */
package com.zenridor.mannequin.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(class_9975.class)
public class ClientWorldMixin {
}
