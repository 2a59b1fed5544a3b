/*
 * Skips class_769.method_3330 entirely while LiveCameraRenderer.isCapturingLiveFrame is set, so
 * the section position passed during a live capture frame has no effect.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.LiveCameraRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4076;
import net.minecraft.class_769;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_769.class)
public class BuiltChunkStorageMixin {
	/**
	 * With require = 0, loading does not fail if method_3330 is not found; the hook is simply not
	 * applied.
	 */
	@Inject(
		method = "method_3330",
		at = @At("HEAD"),
		cancellable = true,
		require = 0
	)
	private void mannequin$skipLiveCaptureCameraReposition(class_4076 sectionPos, CallbackInfo ci) {
		if (LiveCameraRenderer.isCapturingLiveFrame) {
			ci.cancel();
		}
	}
}
