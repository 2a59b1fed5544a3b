/*
 * Forces method_24852 of class_638 to return a flat 1.0 whenever RenderPassCapture.suppressShading
 * is set, and leaves its result untouched otherwise.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public class BlockBrightnessMixin {
    /**
     * Injected at HEAD and cancellable, so setting a return value skips the original body. With
     * the flag off the callback does nothing and the normal per-direction value is computed.
     */
    @Inject(method = "method_24852", at = @At("HEAD"), cancellable = true)
    private void mannequin$flatBrightness(class_2350 direction, boolean shaded, CallbackInfoReturnable<Float> cir) {
        // Return 1.0 (no directional shading) when suppressShading is active
        if (RenderPassCapture.suppressShading) {
            cir.setReturnValue(1.0f);
        }
    }
}
