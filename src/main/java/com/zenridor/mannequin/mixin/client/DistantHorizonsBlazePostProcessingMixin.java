/*
 * Suppresses the Distant Horizons post-processing passes on the Blaze backend, which are fog, far
 * fade, SSAO and vanilla fade for both loaders. One injection serves every target because each is
 * hooked through the same render(RenderParams) method. The decision comes from
 * RenderBackendCompat.shouldCancelDistantHorizonsPostProcessingRender, a separate predicate from
 * the one the apply and copy hooks consult.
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
        "com/seibel/distanthorizons/common/render/blaze/postProcessing/BlazeDhFogRenderer_fabric",
        "com/seibel/distanthorizons/common/render/blaze/postProcessing/BlazeDhFogRenderer_neoforge",
        "com/seibel/distanthorizons/common/render/blaze/postProcessing/BlazeDhFarFadeRenderer_fabric",
        "com/seibel/distanthorizons/common/render/blaze/postProcessing/BlazeDhFarFadeRenderer_neoforge",
        "com/seibel/distanthorizons/common/render/blaze/postProcessing/BlazeDhSsaoRenderer_fabric",
        "com/seibel/distanthorizons/common/render/blaze/postProcessing/BlazeDhSsaoRenderer_neoforge",
        "com/seibel/distanthorizons/common/render/blaze/postProcessing/BlazeVanillaFadeRenderer_fabric",
        "com/seibel/distanthorizons/common/render/blaze/postProcessing/BlazeVanillaFadeRenderer_neoforge",
}, remap = false)
public class DistantHorizonsBlazePostProcessingMixin
{
    // Injecting at HEAD with cancellable = true means a cancel skips the whole pass. With require
    // = 0, classes lacking this exact descriptor load unpatched.
    @Inject(
            method = "render(Lcom/seibel/distanthorizons/core/render/RenderParams;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void mannequin$cancelSuppressedFarTerrainPostProcessing(@Coerce Object renderParams, CallbackInfo ci)
    {
        if (RenderBackendCompat.shouldCancelDistantHorizonsPostProcessingRender())
        {
            ci.cancel();
        }
    }
}
