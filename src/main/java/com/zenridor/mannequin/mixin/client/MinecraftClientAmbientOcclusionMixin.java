/*
 * Makes the static class_310.method_1588 return false whenever any of three RenderPassCapture
 * flags is set; with none of them set, the method runs normally.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Disables block ambient occlusion while an export render pass suppresses shading,
 * block ambient occlusion or block mesh shading.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class MinecraftClientAmbientOcclusionMixin {

    @Inject(method = "method_1588", at = @At("HEAD"), cancellable = true)
    private static void mannequin$disableBlockAmbientOcclusionForExport(
            CallbackInfoReturnable<Boolean> cir) {
        // Any one flag is enough: with only suppressBlockMeshShading set, the result is still
        // false.
        if (RenderPassCapture.suppressShading
                || RenderPassCapture.suppressBlockAmbientOcclusion
                || RenderPassCapture.suppressBlockMeshShading) {
            cir.setReturnValue(false);
        }
    }
}
