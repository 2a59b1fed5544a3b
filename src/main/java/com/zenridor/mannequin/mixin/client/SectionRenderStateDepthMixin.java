/*
 * When class_11532.method_72170 returns for the class_11531.field_61023 type, and only while
 * RenderPassCapture.captureDepthThisFrame is set, asks DepthCaptureHelper to capture depth from
 * the client's field_1773.method_32796 target. It uses the label "section-translucent" and is the
 * counterpart of the Sodium hook labelled "sodium-translucent".
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.DepthCaptureHelper;
import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11531;
import net.minecraft.class_11532;
import net.minecraft.class_12137;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_11532.class)
public class SectionRenderStateDepthMixin {
	@Inject(method = "method_72170", at = @At("RETURN"), require = 0)
	private void mannequin$captureDepthAfterTranslucent(class_11531 type, class_12137 chunkSection, CallbackInfo ci) {
		if (type == class_11531.field_61023 && RenderPassCapture.captureDepthThisFrame) {
			DepthCaptureHelper.captureFramebufferDepthIfArmed(
				"section-translucent",
				class_310.method_1551().field_1773.method_32796()
			);
		}
	}
}
