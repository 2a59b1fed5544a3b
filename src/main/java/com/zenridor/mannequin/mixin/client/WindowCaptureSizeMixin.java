/*
 * While RenderBackendCompat reports a positive capture width or height, four int-returning methods
 * of class_1041 stop at their start and return that size instead of their own result. Two of them
 * take the width and two take the height. A value of zero or less lets the original methods run
 * unchanged, so the override lasts only while a capture size is active.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1041.class)
public class WindowCaptureSizeMixin {

    /**
     * With require = 0, a target that cannot be found does not stop loading; this hook then never
     * runs.
     */
    @Inject(method = "method_4489", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$getCaptureFramebufferWidth(CallbackInfoReturnable<Integer> cir) {
        int captureWidth = RenderBackendCompat.getActiveCaptureWidth();
        // Returning without setting a value lets the original method compute its result; the other
        // three hooks follow the same rule.
        if (captureWidth > 0) {
            cir.setReturnValue(captureWidth);
        }
    }

    @Inject(method = "method_4506", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$getCaptureFramebufferHeight(CallbackInfoReturnable<Integer> cir) {
        int captureHeight = RenderBackendCompat.getActiveCaptureHeight();
        if (captureHeight > 0) {
            cir.setReturnValue(captureHeight);
        }
    }

    @Inject(method = "method_4480", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$getCaptureWindowWidth(CallbackInfoReturnable<Integer> cir) {
        int captureWidth = RenderBackendCompat.getActiveCaptureWidth();
        if (captureWidth > 0) {
            cir.setReturnValue(captureWidth);
        }
    }

    @Inject(method = "method_4507", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$getCaptureWindowHeight(CallbackInfoReturnable<Integer> cir) {
        int captureHeight = RenderBackendCompat.getActiveCaptureHeight();
        if (captureHeight > 0) {
            cir.setReturnValue(captureHeight);
        }
    }
}
