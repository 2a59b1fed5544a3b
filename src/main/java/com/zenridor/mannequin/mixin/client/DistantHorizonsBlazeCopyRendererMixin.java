/*
 * Cancels the Blaze-backend copy renderer's render call at its start when
 * RenderBackendCompat.shouldCancelDistantHorizonsRender returns true, the same predicate the
 * apply-renderer hook checks, so copy and apply are suppressed together. Fabric and neoforge
 * builds each use their own wrapper classes, so the targets and descriptors come in pairs.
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
        "com/seibel/distanthorizons/common/render/blaze/apply/BlazeDhCopyRenderer_fabric",
        "com/seibel/distanthorizons/common/render/blaze/apply/BlazeDhCopyRenderer_neoforge",
}, remap = false)
public class DistantHorizonsBlazeCopyRendererMixin
{
    // Four descriptors cover both loaders and both destination forms, a texture view wrapper or a
    // plain texture wrapper. With require = 0, any descriptor that matches nothing is skipped.
    @Inject(
            method = {
                    "render(Lcom/seibel/distanthorizons/common/render/blaze/wrappers/texture/BlazeTextureWrapper_fabric;Lcom/seibel/distanthorizons/common/render/blaze/wrappers/texture/BlazeTextureViewWrapper_fabric;)V",
                    "render(Lcom/seibel/distanthorizons/common/render/blaze/wrappers/texture/BlazeTextureWrapper_fabric;Lcom/seibel/distanthorizons/common/render/blaze/wrappers/texture/BlazeTextureWrapper_fabric;)V",
                    "render(Lcom/seibel/distanthorizons/common/render/blaze/wrappers/texture/BlazeTextureWrapper_neoforge;Lcom/seibel/distanthorizons/common/render/blaze/wrappers/texture/BlazeTextureViewWrapper_neoforge;)V",
                    "render(Lcom/seibel/distanthorizons/common/render/blaze/wrappers/texture/BlazeTextureWrapper_neoforge;Lcom/seibel/distanthorizons/common/render/blaze/wrappers/texture/BlazeTextureWrapper_neoforge;)V"
            },
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void mannequin$cancelSuppressedFarTerrainCopy(
            @Coerce Object sourceTexture,
            @Coerce Object destinationTexture,
            CallbackInfo ci)
    {
        if (RenderBackendCompat.shouldCancelDistantHorizonsRender())
        {
            ci.cancel();
        }
    }
}
