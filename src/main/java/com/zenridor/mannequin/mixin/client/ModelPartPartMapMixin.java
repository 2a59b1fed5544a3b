/*
 * While RenderPassCapture.partColorPassActive is set, each method_22699 call on a class_630 is
 * bracketed by PoseableEntityRenderer calls: a push of that part at HEAD and a pop at RETURN, so
 * nested calls pair up like a stack.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_630.class)
public class ModelPartPartMapMixin {
	@Inject(method = "method_22699", at = @At("HEAD"), require = 0)
	private void mannequin$pushPartMapPart(class_4587 matrices, class_4588 vertices, int light, int overlay, int color, CallbackInfo ci) {
		if (RenderPassCapture.partColorPassActive) {
			PoseableEntityRenderer.pushPartMapModelPart((class_630)(Object)this);
		}
	}

	/**
	 * RETURN injections do not run when the method throws, so an exception inside it would leave
	 * the pushed part in place. The flag is also read separately at each end, so it must not
	 * change between the two.
	 */
	@Inject(method = "method_22699", at = @At("RETURN"), require = 0)
	private void mannequin$popPartMapPart(class_4587 matrices, class_4588 vertices, int light, int overlay, int color, CallbackInfo ci) {
		if (RenderPassCapture.partColorPassActive) {
			PoseableEntityRenderer.popPartMapModelPart();
		}
	}
}
