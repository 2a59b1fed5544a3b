/*
 * While PoseableEntityRenderer.GLOBAL_VCP_INTERCEPT holds a class_4597,
 * class_4597.class_4598.method_73477 returns that provider's buffer for the requested layer
 * instead of its own; with no intercept set, the method runs normally.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.PoseableEntityRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_4597.class_4598.class)
public class ImmediateCaptureMixin {

    @Inject(method = "method_73477", at = @At("HEAD"), cancellable = true)
    private void mannequin$interceptGlobalBufferForCapture(class_1921 layer, CallbackInfoReturnable<class_4588> cir) {
        // While an intercept is set, hand out its buffers instead; it is unset during the call to avoid recursion
        class_4597 intercept = PoseableEntityRenderer.GLOBAL_VCP_INTERCEPT.get();
        if (intercept != null) {
            try {
                PoseableEntityRenderer.GLOBAL_VCP_INTERCEPT.remove();
                cir.setReturnValue(intercept.method_73477(layer));
            } finally {
                // The finally block puts the intercept back even if the delegated call throws, so
                // later buffer requests are still redirected.
                PoseableEntityRenderer.GLOBAL_VCP_INTERCEPT.set(intercept);
            }
        }
    }
}
