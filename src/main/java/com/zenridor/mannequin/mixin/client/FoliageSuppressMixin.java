/*
 * Wraps the call to class_2680.method_26217 made inside class_9810.method_60904. When
 * FoliageController.shouldHide accepts the state's block, class_2464.field_11455 is returned in
 * place of the real value; otherwise the original call runs unchanged.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.FoliageController;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_9810;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Hides blocks that the foliage controller marks as hidden. */
@Environment(EnvType.CLIENT)
@Mixin(class_9810.class)
public class FoliageSuppressMixin {

    @WrapOperation(
            method = "method_60904",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_2680;method_26217()Lnet/minecraft/class_2464;")
    )
    private class_2464 mannequin$hideFoliage(
            class_2680 state,
            Operation<class_2464> original
    ) {
        // The test uses the block from method_26204 rather than the full state, so every state of
        // a hidden block is treated alike.
        if (FoliageController.shouldHide(state.method_26204())) {
            return class_2464.field_11455;
        }
        return original.call(state);
    }
}
