/*
 * Replaces the class_156.method_658 time read inside class_12250.method_76031 with
 * RenderPassCapture.frozenGlintTimeMs while freezeGlintAnimation is set, holding that time fixed;
 * when the flag is off, the real value is returned.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12250;
import net.minecraft.class_156;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Environment(EnvType.CLIENT)
@Mixin(class_12250.class)
public class RenderPhaseMixin {
	@Redirect(
		method = "method_76031",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/class_156;method_658()J"
		),
		require = 0
	)
	private static long mannequin$freezeExportGlintTime() {
		if (RenderPassCapture.freezeGlintAnimation) {
			return RenderPassCapture.frozenGlintTimeMs;
		}
		return class_156.method_658();
	}
}
