/*
 * Cancels far-terrain rendering at the start of render whenever
 * RenderBackendCompat.shouldCancelDistantHorizonsTerrainRender returns true. This covers both the
 * OpenGL terrain shader program and the Blaze terrain renderer, for each loader.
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
        "com/seibel/distanthorizons/common/render/openGl/terrain/GlDhTerrainShaderProgram_fabric",
        "com/seibel/distanthorizons/common/render/openGl/terrain/GlDhTerrainShaderProgram_neoforge",
        "com/seibel/distanthorizons/common/render/blaze/BlazeDhTerrainRenderer_fabric",
        "com/seibel/distanthorizons/common/render/blaze/BlazeDhTerrainRenderer_neoforge"
}, remap = false)
public class DistantHorizonsTerrainShaderProgramMixin
{
    // The method is named without a descriptor, so the handler's parameters must line up with
    // render's: params, opaque flag, buffer containers and profiler. @Coerce lets the
    // non-primitive ones be Object, and require = 0 skips any target where nothing matches.
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void mannequin$cancelSuppressedFarTerrain(
            @Coerce Object renderParams,
            boolean opaquePass,
            @Coerce Object bufferContainers,
            @Coerce Object profiler,
            CallbackInfo ci)
    {
        if (RenderBackendCompat.shouldCancelDistantHorizonsTerrainRender())
        {
            ci.cancel();
        }
    }
}
