/*
 * Hooks the end of Sodium's DefaultChunkRenderer.render. When
 * RenderPassCapture.captureDepthThisFrame is set and the pass is translucent, it asks
 * DepthCaptureHelper to capture depth from the client's field_1773.method_32796 target under the
 * label "sodium-translucent". @Pseudo and require = 0 let the mod load without Sodium, and the
 * @Coerce Object parameters avoid compiling against Sodium's types.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.DepthCaptureHelper;
import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/DefaultChunkRenderer", remap = false)
public class SodiumDefaultChunkRendererDepthMixin {
	@Inject(
		method = "render",
		at = @At("RETURN"),
		require = 0,
		remap = false
	)
	private void mannequin$captureDepthAfterTranslucent(
		@Coerce Object matrices,
		@Coerce Object commandList,
		@Coerce Object renderLists,
		@Coerce Object terrainRenderPass,
		@Coerce Object camera,
		@Coerce Object fogParameters,
		boolean useTranslucentFaceSorting,
		@Coerce Object terrainSampler,
		CallbackInfo ci
	) {
		if (RenderPassCapture.captureDepthThisFrame && isTranslucentTerrainPass(terrainRenderPass)) {
			DepthCaptureHelper.captureFramebufferDepthIfArmed(
				"sodium-translucent",
				class_310.method_1551().field_1773.method_32796()
			);
		}
	}

	/**
	 * Calls isTranslucent reflectively on the pass. A null pass, a missing method, a non-Boolean
	 * result or any exception all count as not translucent, so the capture is skipped instead of
	 * failing the frame.
	 */
	private static boolean isTranslucentTerrainPass(Object terrainRenderPass) {
		try {
			return terrainRenderPass != null
				&& Boolean.TRUE.equals(terrainRenderPass.getClass().getMethod("isTranslucent").invoke(terrainRenderPass));
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}
}
