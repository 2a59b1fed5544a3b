/*
 * While RenderPassCapture.suppressShading or forceFullBrightLightmap is set, class_765.method_3313
 * is cancelled at its head, and its field_57927 texture is cleared to -1 instead. On the first
 * normal call after such a stretch, field_4135 is set to true and the remembered flag is reset
 * before the method runs as usual.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.RenderPassCapture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_765.class)
public class LightmapTextureManagerMixin {
    @Shadow @Final private GpuTexture field_57927;
    @Shadow private boolean field_4135;
    /**
     * True after at least one cancelled call, so field_4135 is set only once per suppressed
     * stretch rather than on every frame.
     */
    @Unique private boolean mannequin$wasSuppressed = false;

    @Inject(method = "method_3313", at = @At("HEAD"), cancellable = true)
    private void mannequin$forceFullBrightLightmap(float tickDelta, CallbackInfo ci) {
        if (RenderPassCapture.suppressShading || RenderPassCapture.forceFullBrightLightmap) {
            // -1 as an int colour has every bit set, so each channel is filled at its maximum.
            RenderSystem.getDevice().createCommandEncoder().clearColorTexture(this.field_57927, -1);
            this.mannequin$wasSuppressed = true;
            ci.cancel();
        } else if (this.mannequin$wasSuppressed) {
            this.field_4135 = true;
            this.mannequin$wasSuppressed = false;
        }
    }
}
