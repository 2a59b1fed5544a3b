/*
 * At the end of Sodium's ShaderChunkRenderer.begin, lets RenderBackendCompat apply its active
 * capture viewport, so that setting comes after anything begin itself sets up for the pass. The
 * parameters are coerced to Object and never read; they are there only so the injector matches
 * begin's signature.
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
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/ShaderChunkRenderer", remap = false)
public class SodiumShaderChunkRendererViewportMixin {
	@Inject(
		method = "begin",
		at = @At("TAIL"),
		require = 0,
		remap = false
	)
	private void mannequin$applyCaptureViewport(
		@Coerce Object pass,
		@Coerce Object fogParameters,
		@Coerce Object terrainSampler,
		CallbackInfo ci
	) {
		RenderBackendCompat.applyActiveCaptureViewport();
	}
}
