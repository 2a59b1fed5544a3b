/*
 * Runs RenderBackendCompat.applyDistantHorizonsCaptureViewport right after the glViewport call
 * inside the OpenGL meta renderer's setGLState, so whatever that helper applies replaces the
 * viewport just set.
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
        "com/seibel/distanthorizons/common/render/openGl/GlDhMetaRenderer_fabric",
        "com/seibel/distanthorizons/common/render/openGl/GlDhMetaRenderer_neoforge"
}, remap = false)
public class DistantHorizonsGlMetaRendererMixin
{
    // Shift AFTER places the hook after the viewport call, because at HEAD the original glViewport
    // would overwrite it. The hook is not cancellable, so the rest of setGLState still runs.
    @Inject(
            method = "setGLState",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/opengl/GL32;glViewport(IIII)V",
                    shift = At.Shift.AFTER
            ),
            require = 0,
            remap = false
    )
    private void mannequin$correctCaptureViewport(@Coerce Object renderEventParam, boolean firstPass, CallbackInfo ci)
    {
        RenderBackendCompat.applyDistantHorizonsCaptureViewport();
    }
}
