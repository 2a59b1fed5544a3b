/*
 * Routes mouse input away from the player while the mod's capture or freecam modes are on. Look
 * deltas are dropped when RenderExportController or ShotManagerScreen reports capture input
 * locked. Otherwise they go to FreecamController when freecam is active, and to the player in all
 * other cases. Scroll is swallowed or turned into freecam FOV changes only while client.field_1755
 * is null.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.FreecamController;
import com.zenridor.mannequin.client.RenderExportController;
import com.zenridor.mannequin.client.ShotManagerScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public class MouseMixin {
	private static boolean mannequin$isCaptureInputLocked() {
		return RenderExportController.isCaptureInputLocked() || ShotManagerScreen.isCaptureInputLocked();
	}

	/**
	 * Redirect the player's mouse look to freecam when active, or drop it while capture input is locked.
	 */
	@Redirect(
		method = "method_1606",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_5872(DD)V")
	)
	private void mannequin$redirectMouseLook(class_746 player, double cursorDeltaX, double cursorDeltaY) {
		if (mannequin$isCaptureInputLocked()) {
			return;
		}
		if (FreecamController.isActive()) {
			FreecamController.changeLookDirection(cursorDeltaX, cursorDeltaY);
		} else {
			player.method_5872(cursorDeltaX, cursorDeltaY);
		}
	}

	/**
	 * Intercept scroll events for FOV adjustment when freecam is active.
	 */
	@Inject(method = "method_1598", at = @At("HEAD"), cancellable = true, require = 0)
	private void mannequin$scrollFovInCamera(long window, double horizontal, double vertical, CallbackInfo ci) {
		class_310 client = class_310.method_1551();
		// The lock check comes first, so a locked capture also blocks freecam FOV scrolling; when
		// field_1755 is not null, neither branch applies and scrolling passes through.
		if (client.field_1755 == null && mannequin$isCaptureInputLocked()) {
			ci.cancel();
			return;
		}
		if (FreecamController.isActive() && client.field_1755 == null) {
			FreecamController.scrollFov(vertical);
			ci.cancel();
		}
	}
}
