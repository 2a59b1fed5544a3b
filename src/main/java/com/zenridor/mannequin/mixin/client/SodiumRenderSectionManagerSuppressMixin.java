/*
 * Cancels Sodium's RenderSectionManager.renderLayer while RenderPassCapture.suppressTerrain is
 * set, unless terrainDepthOnly is also set, in which case the layer still draws. @Pseudo with
 * require = 0 lets this apply only when Sodium is present.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/RenderSectionManager", remap = false)
public class SodiumRenderSectionManagerSuppressMixin {
	@Inject(method = "renderLayer", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private void mannequin$suppressSodiumRenderLayer(CallbackInfo ci) {
		if (RenderPassCapture.suppressTerrain && !RenderPassCapture.terrainDepthOnly) {
			ci.cancel();
		}
	}
}
