/*
 * Swaps the model returned by class_773.method_3335 for a HiddenBlockStateModel wrapper whenever
 * FoliageController.shouldHide accepts the state's block. Every other state keeps the model it was
 * given.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.FoliageController;
import com.zenridor.mannequin.client.HiddenBlockStateModel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1087;
import net.minecraft.class_2680;
import net.minecraft.class_773;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_773.class)
public class BlockModelsMixin {
    /**
     * Runs at RETURN, so the original model is already resolved and can be wrapped instead of
     * replaced.
     */
    @Inject(method = "method_3335", at = @At("RETURN"), cancellable = true)
    private void mannequin$hideFoliage(class_2680 state, CallbackInfoReturnable<class_1087> cir) {
        if (!FoliageController.shouldHide(state.method_26204())) {
            return;
        }

        class_1087 model = cir.getReturnValue();
        // Null results pass through, and a model that is already a wrapper is not wrapped again,
        // so wrappers never nest.
        if (model == null || model instanceof HiddenBlockStateModel) {
            return;
        }

        cir.setReturnValue(HiddenBlockStateModel.of(model));
    }
}
