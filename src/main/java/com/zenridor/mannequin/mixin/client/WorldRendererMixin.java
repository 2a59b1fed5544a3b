package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.RenderPassCapture;
import com.zenridor.mannequin.client.SunController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Modifies method_62307 (celestial rendering) to support Sun Control.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_9975.class)
public class WorldRendererMixin {

    /**
     * Modifies the first rotationDegrees(float) call in method_62307.
     * When Sun Control is locked, the sun azimuth is added so the Sun and Moon
     * orbit on the selected sky plane.
     */
    @ModifyArg(method = "method_62307",
               at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/class_7833;rotationDegrees(F)Lorg/joml/Quaternionf;",
                       ordinal = 0),
               require = 0,
               index = 0)
    private float mannequin$modifySunOrbitPlane(float degrees) {
        // Only the first rotationDegrees call (ordinal 0) is changed, and the azimuth is added in
        // degrees. For example, an angle of 90 with an azimuth of 30 becomes 120. When unlocked,
        // the angle passes through unchanged.
        if (SunController.isLocked()) {
            return degrees + SunController.getSunAzimuth();
        }
        return degrees;
    }

    /**
     * Suppresses the Sun, Moon, and stars when sky suppression is set.
     * We cancel the entire method_62307 to ensure nothing from the celestial subsystem is drawn.
     */
    @Inject(method = "method_62307", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$suppressCelestialBodies(CallbackInfo ci) {
        // This cancels the whole method, so the orbit-plane change above has no effect while sky
        // suppression is on.
        if (RenderPassCapture.suppressSky) {
            ci.cancel();
        }
    }
}
