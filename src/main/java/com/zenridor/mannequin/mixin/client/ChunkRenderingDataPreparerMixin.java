/*
 * Cancels class_8679.method_52817 at its start whenever LiveCameraRenderer.isCapturingLiveFrame is
 * set, so that call does no work during a live capture frame.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.LiveCameraRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_8679;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_8679.class)
public class ChunkRenderingDataPreparerMixin {
	/**
	 * With require = 0, mixin loading does not fail when the target method is not found.
	 */
	@Inject(
		method = "method_52817",
		at = @At("HEAD"),
		cancellable = true,
		require = 0
	)
	private void mannequin$skipLiveCaptureTerrainRebuildScheduling(CallbackInfo ci) {
		if (LiveCameraRenderer.isCapturingLiveFrame) {
			ci.cancel();
		}
	}
}
