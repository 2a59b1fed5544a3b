/*
 * Cancels Voxy's VoxyRenderSystem.renderOpaque before it starts whenever
 * RenderBackendCompat.shouldCancelVoxyTerrainRender returns true, leaving that decision entirely
 * to RenderBackendCompat. @Pseudo, remap = false and require = 0 let this load when Voxy is
 * absent, and the viewport argument is coerced to Object and never read.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "me/cortex/voxy/client/core/VoxyRenderSystem", remap = false)
public class VoxyRenderSystemSuppressMixin {
	@Inject(
		method = "renderOpaque",
		at = @At("HEAD"),
		cancellable = true,
		require = 0,
		remap = false
	)
	private void mannequin$cancelSuppressedVoxyTerrain(@Coerce Object viewport, CallbackInfo ci) {
		if (RenderBackendCompat.shouldCancelVoxyTerrainRender()) {
			ci.cancel();
		}
	}
}
