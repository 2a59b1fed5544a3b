/*
 * Applies the same terrain rule as the RenderSectionManager hook to
 * SodiumWorldRenderer.drawChunkLayer: the call is cancelled when suppressTerrain is set and
 * terrainDepthOnly is not. The two conditions must stay identical, or one path would draw terrain
 * that the other hides.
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
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/SodiumWorldRenderer", remap = false)
public class SodiumWorldRendererSuppressMixin {
	@Inject(method = "drawChunkLayer", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private void mannequin$suppressSodiumChunkLayer(CallbackInfo ci) {
		if (RenderPassCapture.suppressTerrain && !RenderPassCapture.terrainDepthOnly) {
			ci.cancel();
		}
	}
}
