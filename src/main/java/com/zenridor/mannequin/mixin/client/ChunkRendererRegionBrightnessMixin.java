/*
 * Makes class_853.method_24852 return 1.0 for every direction while
 * RenderPassCapture.suppressBlockMeshShading is set. This flag is separate from the
 * suppressShading flag used on class_638, so mesh shading can be flattened on its own.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_853;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_853.class)
public class ChunkRendererRegionBrightnessMixin {
	/**
	 * Cancelling at HEAD means the original per-direction computation never runs while the flag is
	 * on.
	 */
	@Inject(method = "method_24852", at = @At("HEAD"), cancellable = true)
	private void mannequin$flatChunkMeshBrightness(class_2350 direction, boolean shaded, CallbackInfoReturnable<Float> cir) {
		if (RenderPassCapture.suppressBlockMeshShading) {
			cir.setReturnValue(1.0f);
		}
	}
}
