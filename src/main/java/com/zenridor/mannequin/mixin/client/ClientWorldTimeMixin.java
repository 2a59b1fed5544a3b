package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.SunController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the client world's method_8532() return a frozen time of day when SunController is locked.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1937.class)
public class ClientWorldTimeMixin {
    /**
     * This targets class_1937, so the instanceof check below is what limits the override to
     * class_638 instances.
     */
    @Inject(method = "method_8532", at = @At("HEAD"), cancellable = true)
    private void mannequin$fakeLockTime(CallbackInfoReturnable<Long> cir) {
        // Only apply to client world instances
        if (!((Object) this instanceof class_638)) return;
        if (!SunController.isLocked()) return;

        // Worked values: angle 0.25 gives 0, 0.5 gives 6000, 0.0 gives 18000. The +1.0 keeps the %
        // operand non-negative for angles below 0.25, since Java's % keeps the dividend's sign.
        float angle = SunController.getLockedAngle();
        // Convert the locked sky angle back into a time of day: (angle - 0.25 + 1.0) % 1.0 of a 24000-tick day
        long fakeTod = (long)(((angle - 0.25f + 1.0f) % 1.0f) * 24000);
        cir.setReturnValue(fakeTod);
    }
}
