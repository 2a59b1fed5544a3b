/*
 * Skips the Blaze-backend step that applies far-terrain color and depth textures onto a
 * destination texture whenever RenderBackendCompat.shouldCancelDistantHorizonsRender returns true.
 * The mixin is pseudo and lists both loader class names, so whichever one exists gets patched.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = {
        "com/seibel/distanthorizons/common/render/blaze/apply/BlazeDhApplyRenderer_fabric",
        "com/seibel/distanthorizons/common/render/blaze/apply/BlazeDhApplyRenderer_neoforge",
}, remap = false)
public class DistantHorizonsBlazeApplyRendererMixin
{
    // With require = 0 and remap = false, a missing or renamed method is skipped instead of
    // failing, and the descriptor is matched literally.
    @Inject(
            method = "render(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/textures/GpuTexture;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void mannequin$cancelSuppressedFarTerrainApply(
            @Coerce Object sourceColorTexture,
            @Coerce Object sourceDepthTexture,
            @Coerce Object destinationColorTexture,
            CallbackInfo ci)
    {
        if (RenderBackendCompat.shouldCancelDistantHorizonsRender())
        {
            ci.cancel();
        }
    }
}
