/*
 * Freezes particles when either ParticleController or RenderExportController asks for it: the
 * update method_3057 is cancelled at its start, and the tick progress passed to method_74283 is
 * forced to 1.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.ParticleController;
import com.zenridor.mannequin.client.RenderExportController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_702;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_702.class)
public class ParticleManagerMixin {
	/**
	 * Cancel particle updates when frozen.
	 */
	@Inject(method = "method_3057", at = @At("HEAD"), cancellable = true)
	private void mannequin$freezeParticles(CallbackInfo ci) {
		if (ParticleController.isFrozen() || RenderExportController.shouldFreezeParticles()) {
			ci.cancel();
		}
	}

	/**
	 * Pin the particle tick progress to 1 while frozen so rendering does not
	 * interpolate between ticks.
	 */
	@ModifyVariable(method = "method_74283", at = @At("HEAD"), ordinal = 0, argsOnly = true)
	private float mannequin$freezeParticleInterpolation(float tickProgress) {
		// Both injections test the same two conditions, so particles that stop updating also stop
		// interpolating. For example, a progress of 0.4 becomes 1.0 while frozen and is passed
		// through unchanged otherwise.
		if (ParticleController.isFrozen() || RenderExportController.shouldFreezeParticles()) {
			return 1.0f;
		}
		return tickProgress;
	}
}
