/*
 * Cancels two class_329 methods, method_1736 and method_55805, at their head whenever
 * FreecamController reports freecam as active, so neither draws in that frame; outside freecam
 * both run normally.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.FreecamController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides crosshair and hotbar while in freecam mode.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class InGameHudMixin {

    /**
     * With require = 0, either hook can fail to match without breaking the mixin, and that HUD
     * element then stays visible in freecam.
     */
    @Inject(method = "method_1736", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$hideCrosshairInCamera(class_332 ctx, class_9779 tickCounter, CallbackInfo ci) {
        if (FreecamController.isActive()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_55805", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$hideHotbarInCamera(class_332 ctx, class_9779 tickCounter, CallbackInfo ci) {
        if (FreecamController.isActive()) {
            ci.cancel();
        }
    }
}
