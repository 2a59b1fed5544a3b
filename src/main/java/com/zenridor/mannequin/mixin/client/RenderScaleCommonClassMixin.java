/*
 * Injects at the head of two methods of the CommonClass target, which @Pseudo lets be absent at
 * runtime; remap is off because the names are not game names.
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

/**
 * Keeps mannequin captures at normal scale while Render Scale is being ignored.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "dev/zelo/renderscale/CommonClass", remap = false)
public abstract class RenderScaleCommonClassMixin {
    /**
     * Skips setShouldScale entirely while captures ignore scaling, except for the compat class's
     * own internal calls.
     */
    @Inject(method = "setShouldScale", at = @At("HEAD"), cancellable = true, remap = false)
    private void mannequin$ignoreRenderScaleTargetSwap(boolean shouldScale, CallbackInfo ci) {
        if (RenderScaleCompat.shouldCancelRenderScaleTargetSwap()) {
            ci.cancel();
        }
    }

    /**
     * Returns 1.0 without running the original method whenever the ignore flag is set.
     */
    @Inject(method = "getCurrentScaleFactor", at = @At("HEAD"), cancellable = true, remap = false)
    private void mannequin$ignoreRenderScaleFactor(CallbackInfoReturnable<Double> cir) {
        if (RenderScaleCompat.shouldForceRenderScaleFactor()) {
            cir.setReturnValue(1.0D);
        }
    }
}
