package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.FreecamCameraEntity;
import com.zenridor.mannequin.client.FreecamController;
import com.zenridor.mannequin.client.LiveCameraRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraMixin {
	@Shadow
	private class_1297 field_18711;
	@Shadow
	private float field_18721;
	@Shadow
	private float field_18722;
	@Shadow
	private Quaternionf field_21518;

	/**
	 * At the start of Camera.update (before the focused entity is replaced),
	 * snap both camera eye-height fields when the focused entity changes so the
	 * camera pops to the new position instead of smoothly lerping there.
	 * Only applies when entering or leaving a FreecamCameraEntity.
	 */
	@Inject(method = "method_19321", at = @At("HEAD"))
	private void mannequin$snapEyeHeight(class_1937 area, class_1297 newFocusedEntity,
	                         boolean thirdPerson, boolean inverseView,
	                         float tickProgress, CallbackInfo ci) {
		// A null entity, or the same entity as before, leaves both eye-height fields to the normal
		// update.
		if (newFocusedEntity != null && newFocusedEntity != field_18711) {
			// Only snap when entering or leaving a freecam entity
			if (newFocusedEntity instanceof FreecamCameraEntity ||
			    field_18711 instanceof FreecamCameraEntity) {
				// Freecam entities anchor at 0; other entities use their eye height.
				float eyeHeight = (newFocusedEntity instanceof FreecamCameraEntity)
					? 0.0f
					: newFocusedEntity.method_5751();
				// Both fields get the same value, so the lerp between them has nothing to
				// interpolate for that frame.
				field_18721 = eyeHeight;
				field_18722 = eyeHeight;
			}
		}
	}

	/**
	 * Prevent the eye-height update from lerping toward a new value
	 * when the focused entity is a FreecamCameraEntity.
	 */
	@Inject(method = "method_19317", at = @At("HEAD"), cancellable = true)
	private void mannequin$lockFreecamEyeHeight(CallbackInfo ci) {
		// The snap above only covers the frame of the switch; without this cancel, later updates
		// would move the fields away from 0 while freecam stays focused.
		if (field_18711 instanceof FreecamCameraEntity) {
			// Freeze both eye-height fields to 0 (matching the snap value) and
			// cancel the method so no lerp happens.
			field_18721 = 0.0f;
			field_18722 = 0.0f;
			ci.cancel();
		}
	}

	/**
	 * At TAIL of Camera.update, apply roll as a world-forward axis rotation.
	 * Using field_21518.transform(forward) gives the actual world-space look
	 * direction (taking pitch + yaw into account) so the roll axis stays
	 * correct even when the camera is pointing up or down.
	 */
	@Inject(method = "method_19321", at = @At("TAIL"))
	private void mannequin$applyFreecamTilt(class_1937 area, class_1297 focusedEntity,
	                            boolean thirdPerson, boolean inverseView,
	                            float tickProgress, CallbackInfo ci) {
		// Non-freecam entities keep the rotation the original update produced.
		if (!(focusedEntity instanceof FreecamCameraEntity)) return;
		// Apply roll during both the live preview and the capture render.
		if (!FreecamController.isActive() && !LiveCameraRenderer.isCapturingLiveFrame) return;
		float tiltDeg = FreecamController.getCameraTilt(tickProgress);
		// Zero tilt leaves field_21518 exactly as the original update set it.
		if (tiltDeg == 0.0f) return;
		// Degrees to radians via π/180; for example 90 degrees gives about 1.5708.
		float tiltRad = tiltDeg * 0.017453292f;
		// (0, 0, -1) rotated by the current rotation gives the world-space look direction,
		// including pitch.
		Vector3f forward = field_21518.transform(new Vector3f(0, 0, -1));
		// mul writes its result back into field_21518, so anything reading the rotation after this
		// hook sees the roll.
		new Quaternionf().rotateAxis(tiltRad, forward).mul(field_21518, field_21518);
	}
}
