/*
 * Applies the same two head injections to the RenderScale target, the second class name the compat
 * class probes, so whichever one is present is covered.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.compat.RenderScaleCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "dev/zelo/renderscale/RenderScale", remap = false)
public abstract class RenderScaleMixin {
    /**
     * Cancels outside setShouldScale calls during a capture.
     */
    @Inject(method = "setShouldScale", at = @At("HEAD"), cancellable = true, remap = false)
    private void mannequin$ignoreRenderScaleTargetSwap(boolean shouldScale, CallbackInfo ci) {
        if (RenderScaleCompat.shouldCancelRenderScaleTargetSwap()) {
            ci.cancel();
        }
    }

    /**
     * Forces a factor of 1.0 while the ignore flag is set.
     */
    @Inject(method = "getCurrentScaleFactor", at = @At("HEAD"), cancellable = true, remap = false)
    private void mannequin$ignoreRenderScaleFactor(CallbackInfoReturnable<Double> cir) {
        if (RenderScaleCompat.shouldForceRenderScaleFactor()) {
            cir.setReturnValue(1.0D);
        }
    }
}
