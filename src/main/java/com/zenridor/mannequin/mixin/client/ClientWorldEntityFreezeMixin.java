/*
 * Cancels class_638.method_18116 while RenderExportController.shouldFreezeClientEntityTicks
 * returns true. The check runs on every call, so the method resumes as soon as it returns false.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.RenderExportController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public class ClientWorldEntityFreezeMixin {
	@Inject(method = "method_18116", at = @At("HEAD"), cancellable = true)
	private void mannequin$freezeEntitiesDuringExport(CallbackInfo ci) {
		if (RenderExportController.shouldFreezeClientEntityTicks()) {
			ci.cancel();
		}
	}
}
