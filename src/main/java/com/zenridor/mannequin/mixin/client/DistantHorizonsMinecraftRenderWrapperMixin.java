/*
 * Redirects four Distant Horizons render-wrapper getters to values from RenderBackendCompat:
 * viewport width and height, and the color and depth texture ids. Each hook fetches its value at
 * HEAD and returns it only when it is positive. A zero or negative answer lets the wrapper's own
 * getter run unchanged, so the capture values apply only while the helper reports them.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = {
        "com/seibel/distanthorizons/common/wrappers/minecraft/MinecraftRenderWrapper_fabric",
        "com/seibel/distanthorizons/common/wrappers/minecraft/MinecraftRenderWrapper_neoforge"
}, remap = false)
public class DistantHorizonsMinecraftRenderWrapperMixin
{
    // With require = 0, a wrapper lacking this getter still loads.
    @Inject(
            method = "getTargetFramebufferViewportWidth",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void mannequin$useCaptureFramebufferWidth(CallbackInfoReturnable<Integer> cir)
    {
        // For example, a reported width of 1920 is returned directly, while 0 falls through to the
        // wrapper's own result.
        int width = RenderBackendCompat.getDistantHorizonsCaptureFramebufferWidth();
        if (width > 0)
        {
            cir.setReturnValue(width);
        }
    }

    @Inject(
            method = "getTargetFramebufferViewportHeight",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void mannequin$useCaptureFramebufferHeight(CallbackInfoReturnable<Integer> cir)
    {
        int height = RenderBackendCompat.getDistantHorizonsCaptureFramebufferHeight();
        if (height > 0)
        {
            cir.setReturnValue(height);
        }
    }

    @Inject(
            method = "getColorTextureId",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void mannequin$useCaptureColorTexture(CallbackInfoReturnable<Integer> cir)
    {
        // OpenGL reserves texture name 0 for no texture, so only positive ids replace the
        // wrapper's color texture.
        int textureId = RenderBackendCompat.getDistantHorizonsCaptureColorTextureId();
        if (textureId > 0)
        {
            cir.setReturnValue(textureId);
        }
    }

    @Inject(
            method = "getDepthTextureId",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void mannequin$useCaptureDepthTexture(CallbackInfoReturnable<Integer> cir)
    {
        // The color texture rule applies here too: a non-positive id keeps the wrapper's depth
        // texture.
        int textureId = RenderBackendCompat.getDistantHorizonsCaptureDepthTextureId();
        if (textureId > 0)
        {
            cir.setReturnValue(textureId);
        }
    }
}
