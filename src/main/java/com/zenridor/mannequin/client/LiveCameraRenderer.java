/*
 * Renders a saved shot's viewpoint into a 480x270 offscreen framebuffer through a separate camera
 * entity, then reads the result back into a dynamic texture under a fixed identifier.
 * performCaptureIfNeeded runs the whole path: guard checks, rate limiting, swapping the client's
 * camera entity and tilt to the shot, rendering through SceneCaptureRenderer, scheduling the
 * readback, and restoring the player's camera. All state is static and shared across calls.
 * capturePending and captureGeneration coordinate the asynchronous readback with
 * requestImmediateRefresh and cleanup, both of which reset that state.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.render.compat.CaptureRenderContext;
import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;
import com.zenridor.mannequin.client.render.compat.SceneCaptureRenderer;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_12393;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_9779;

/**
 * Captures the Reference Window shot from an independent camera entity into an
 * offscreen framebuffer.
 *
 * <p>Adaptive refresh: tracks world time and nearby entity positions between
 * captures. While the scene stays unchanged, the interval ramps up linearly to
 * 2 seconds. Any scene change (entity moved, time advanced past threshold, shot
 * switched) resets the rate to 5 FPS immediately.</p>
 */
@Environment(EnvType.CLIENT)
public final class LiveCameraRenderer {
	private static final long ACTIVE_INTERVAL_NS = 200_000_000L;  // 5 FPS baseline
	private static final long IDLE_INTERVAL_NS = 2_000_000_000L;  // 0.5 FPS when scene unchanged
	/**
	 * Number of captures with no detected change needed to reach IDLE_INTERVAL_NS; idleStreak is
	 * clamped here, so the interval stops growing at 2 seconds.
	 */
	private static final int MAX_IDLE_STREAK = 5;
	/**
	 * Half-width in blocks of the cube around the shot position. Both the poseable-target check
	 * and the change hash use it, so the cube is 64 blocks across.
	 */
	private static final double ENTITY_CHECK_RADIUS = 32.0;
	private static final long LIGHT_TIME_THRESHOLD = 20L; // ~1 second (20 ticks)
	private static final int PREVIEW_W = 480;
	private static final int PREVIEW_H = 270;
	/**
	 * Fixed id given to every camera entity this class creates, so a recreated entity keeps the
	 * same id.
	 */
	private static final int LIVE_CAMERA_ENTITY_ID = -710421;

	private static FreecamCameraEntity liveCameraEntity;
	private static class_6367 liveFbo;
	private static long lastCaptureNanos = 0;
	private static long currentIntervalNs = ACTIVE_INTERVAL_NS;
	private static int idleStreak = 0;
	/**
	 * -1 means no capture yet or a forced refresh. As long as the active index is not -1, the next
	 * call sees a shot change and skips the interval wait.
	 */
	private static int lastCapturedShotIndex = -1;
	/**
	 * True from scheduling a readback until its callback runs on the client thread; it blocks new
	 * captures so only one readback is in flight.
	 */
	private static boolean capturePending = false;
	/**
	 * Bumped by requestImmediateRefresh; a readback started under an older value closes its image
	 * instead of registering it.
	 */
	private static int captureGeneration = 0;
	/**
	 * Long.MIN_VALUE and NaN below are sentinels for no baseline, so the first comparison after a
	 * reset never counts as a scene change.
	 */
	private static long lastWorldTime = Long.MIN_VALUE;
	private static double lastEntityPosHash = Double.NaN;
	/**
	 * Raised only while the pre-render step of a live capture runs, and cleared by the post
	 * callback passed to renderToFramebuffer.
	 */
	public static boolean isCapturingLiveFrame = false;
	private static class_2960 liveTextureId;
	/**
	 * NaN whenever no capture is in progress; it holds the shot's FOV only between the camera swap
	 * and the restore.
	 */
	private static float forcedCaptureFov = Float.NaN;

	private LiveCameraRenderer() {
	}

	public static void tick(class_310 client) {
	}

	/**
	 * Every guard returns before lastCaptureNanos is updated, so a skipped frame does not delay
	 * the next eligible capture.
	 */
	public static void performCaptureIfNeeded(class_757 gameRenderer, class_9779 tickCounter) {
		if (!ReferenceWindowState.isVisible()) {
			return;
		}
		if (capturePending) {
			return;
		}
		// Skip during the shader shadow pass without consuming the capture interval
		if (RenderBackendCompat.isIrisRenderingShadowPass()) {
			return;
		}

		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null || client.field_1687 == null) {
			return;
		}
		// Any open screen other than the overlay picker pauses capture.
		if (client.field_1755 != null && !(client.field_1755 instanceof OverlayPickerScreen)) {
			return;
		}
		if (isRenderExportActive()) {
			return;
		}

		SavedShotsStore.SavedShot shot = ReferenceWindow.getCurrentShot();
		if (shot == null) {
			return;
		}

		if (!hasLoadedPoseableTargets(client, shot)) {
			return;
		}

		// Detect shot navigation — reset rate on change
		int currentIdx = ReferenceWindowState.getActiveShotIndex();
		// Reading the index also records it, so a changed shot bypasses the interval only once.
		boolean shotChanged = currentIdx != lastCapturedShotIndex;
		lastCapturedShotIndex = currentIdx;

		long now = System.nanoTime();
		// With the 200 ms baseline, a call 150 ms after the last capture returns here, while a
		// shot change captures regardless of elapsed time.
		if (!shotChanged && now - lastCaptureNanos < currentIntervalNs) {
			return;
		}
		lastCaptureNanos = now;

		// A changed shot resets the sentinels so the next updateAdaptiveRate starts fresh instead
		// of comparing against the previous shot's scene.
		if (!shotChanged) {
			updateAdaptiveRate(client, shot);
		} else {
			idleStreak = 0;
			currentIntervalNs = ACTIVE_INTERVAL_NS;
			lastWorldTime = Long.MIN_VALUE;
			lastEntityPosHash = Double.NaN;
		}

		ensureCameraEntity(client);
		if (liveCameraEntity == null) {
			return;
		}
		ensureLiveFbo();
		if (liveFbo == null) {
			return;
		}

		// Position the camera entity (EXACT pose, no smoothing)
		ShotCameraHelper.snapEntityToPose(liveCameraEntity, new class_243(shot.x(), shot.y(), shot.z()), shot.yaw(), shot.pitch());

		// The current camera entity and tilt are saved before the swap so both the failure path
		// and the normal path can restore them.
		class_1297 savedCameraEntity = client.method_1560();
		float savedTilt = FreecamController.getCameraTilt(1f);
		client.method_1504(liveCameraEntity);
		int desiredFov = SavedShotsStore.sanitizeFov(shot.fov());
		FreecamController.setCameraTilt(shot.tilt());
		// Stays finite until one of the two restore blocks sets it back to NaN.
		forcedCaptureFov = desiredFov;

		// Render the scene to our dedicated framebuffer using the shared capture
		// context for shader and far-terrain settings.
		CaptureRenderContext context = CaptureRenderContext.builder("live-camera")
			.shaderPolicy(CaptureRenderContext.ShaderPolicy.NATIVE_SHADERED)
			.farTerrainPolicy(CaptureRenderContext.FarTerrainPolicy.INCLUDE)
			.build();
		// The first callback runs before the scene render: it refreshes the camera and pushes
		// frame settings sized to 480x270 with isCapturingLiveFrame raised. The second callback
		// clears the flag. A false result sends control to the restore block below.
		boolean rendered = SceneCaptureRenderer.renderToFramebuffer(client, gameRenderer, tickCounter, liveFbo, context,
			() -> {
				isCapturingLiveFrame = true;
				try {
					gameRenderer.method_76295(tickCounter);
					updateGlobalSettings(client, gameRenderer, tickCounter, PREVIEW_W, PREVIEW_H);
				} catch (Exception exception) {
					Mannequin.LOGGER.warn("Live camera updateCamera (pre-render) failed", exception);
				}
			},
			() -> isCapturingLiveFrame = false);

		if (!rendered) {
			// Restore state on early-return paths
			client.method_1504(savedCameraEntity);
			FreecamController.setCameraTilt(savedTilt);
			forcedCaptureFov = Float.NaN;
			restorePlayerCamera(client, gameRenderer, tickCounter);
			return;
		}

		// Capture the framebuffer to a NativeImage
		capturePending = true;
		// Snapshot of the generation so the callback can tell whether requestImmediateRefresh ran
		// in between.
		final int generation = captureGeneration;
		try {
			// The readback callback hands its image to the client thread. There, a stale
			// generation closes the image and a current one makes it the live texture.
			// capturePending is cleared on each of these outcomes, and also when scheduling itself
			// throws.
			class_318.method_1663(liveFbo, image -> {
				try {
					client.execute(() -> {
						if (generation == captureGeneration) {
							registerLiveTexture(client, image);
						} else {
							image.close();
						}
						capturePending = false;
					});
				} catch (Exception exception) {
					Mannequin.LOGGER.warn("Live camera capture failed", exception);
					image.close();
					capturePending = false;
				}
			});
		} catch (Exception exception) {
			Mannequin.LOGGER.warn("Live camera screenshot failed", exception);
			capturePending = false;
		}

		// Restore camera entity, tilt, FOV override, and re-render original scene
		client.method_1504(savedCameraEntity);
		FreecamController.setCameraTilt(savedTilt);
		forcedCaptureFov = Float.NaN;
		restorePlayerCamera(client, gameRenderer, tickCounter);
	}

	/**
	 * Recomputes the camera and frame settings at the window's framebuffer size, so the main view
	 * does not keep the 480x270 values from the capture.
	 */
	private static void restorePlayerCamera(class_310 client, class_757 gameRenderer, class_9779 tickCounter) {
		try {
			gameRenderer.method_76295(tickCounter);
			updateGlobalSettings(client, gameRenderer, tickCounter,
				client.method_22683().method_4489(), client.method_22683().method_4506());
		} catch (Exception exception) {
			Mannequin.LOGGER.warn("Live camera updateCamera (post-restore) failed", exception);
		}
	}

	private static void updateGlobalSettings(class_310 client, class_757 gameRenderer, class_9779 tickCounter,
		int framebufferWidth, int framebufferHeight) {
		// Guard: skip when no world is loaded
		if (client.field_1687 == null) return;
		gameRenderer.method_71113().method_71116(
			framebufferWidth, framebufferHeight,
			(double) client.field_1690.method_48581().method_41753(),
			client.field_1687.method_75260(), tickCounter,
			client.field_1690.method_57703(), gameRenderer.method_19418(),
			client.field_1690.method_76747().method_41753() == class_12393.field_64664);
	}

	/**
	 * Releases the texture registered under the previous id, then registers a new texture wrapping
	 * the image under the same fixed id.
	 */
	private static void registerLiveTexture(class_310 client, class_1011 scaled) {
		if (liveTextureId != null) {
			client.method_1531().method_4615(liveTextureId);
		}
		liveTextureId = class_2960.method_60655("mannequin", "dynamic/live_camera");
		class_1043 tex = new class_1043(() -> "live_camera", scaled);
		client.method_1531().method_4616(liveTextureId, tex);
	}

	public static class_2960 getLiveTextureId() {
		return liveTextureId;
	}

	public static boolean hasLiveTexture() {
		return liveTextureId != null;
	}

	public static boolean hasForcedCaptureFov() {
		return Float.isFinite(forcedCaptureFov);
	}

	/**
	 * Falls back to 70 when no capture is running.
	 */
	public static float getForcedCaptureFov() {
		return Float.isFinite(forcedCaptureFov) ? forcedCaptureFov : 70.0f;
	}

	/**
	 * 480 / 270, about 1.778.
	 */
	public static float getCaptureAspectRatio() {
		return (float) PREVIEW_W / PREVIEW_H;
	}

	/**
	 * Zeroing the timestamp and index makes the next performCaptureIfNeeded capture at the base
	 * rate. The generation bump makes any in-flight readback discard its image, and the old
	 * texture is released so hasLiveTexture reports false until a new frame arrives.
	 */
	public static void requestImmediateRefresh() {
		lastCaptureNanos = 0;
		lastCapturedShotIndex = -1;
		captureGeneration++;
		if (liveTextureId != null) {
			class_310 client = class_310.method_1551();
			if (client != null) {
				client.method_1531().method_4615(liveTextureId);
			}
			liveTextureId = null;
		}
	}

	// --- Adaptive rate helpers ---

	private static void updateAdaptiveRate(class_310 client, SavedShotsStore.SavedShot shot) {
		// A world-time jump or a change in the nearby-entity hash since the previous capture
		// resets the interval to 200 ms; otherwise the interval grows with idleStreak.
		boolean sceneChanged = false;

		long worldTime = client.field_1687.method_75260();
		if (lastWorldTime != Long.MIN_VALUE) {
			// abs makes a backwards time jump count too; for example, a 15-tick gap stays idle and
			// a 20-tick gap resets.
			long dt = Math.abs(worldTime - lastWorldTime);
			if (dt >= LIGHT_TIME_THRESHOLD) {
				sceneChanged = true;
			}
		}
		lastWorldTime = worldTime;

		class_243 shotPos = new class_243(shot.x(), shot.y(), shot.z());
		class_238 checkBox = new class_238(shotPos, shotPos).method_1014(ENTITY_CHECK_RADIUS);
		// Every entity in the cube feeds the hash, not only poseable ones.
		List<class_1297> nearby = client.field_1687.method_8333(null, checkBox, e -> true);
		double posHash = computeEntityPosHash(nearby);
		if (!Double.isNaN(lastEntityPosHash) && posHash != lastEntityPosHash) {
			sceneChanged = true;
		}
		lastEntityPosHash = posHash;

		if (sceneChanged) {
			idleStreak = 0;
			currentIntervalNs = ACTIVE_INTERVAL_NS;
		} else {
			// Worked ramp: streaks 1 to 5 give t = 0.2 to 1.0, so the intervals are 560, 920,
			// 1280, 1640 and 2000 ms.
			idleStreak = Math.min(idleStreak + 1, MAX_IDLE_STREAK);
			// Linear ramp from ACTIVE_INTERVAL_NS to IDLE_INTERVAL_NS over MAX_IDLE_STREAK captures
			float t = (float) idleStreak / MAX_IDLE_STREAK;
			currentIntervalNs = ACTIVE_INTERVAL_NS + (long) (t * (IDLE_INTERVAL_NS - ACTIVE_INTERVAL_NS));
		}
	}

	/**
	 * True when at least one PoseableEntity lies inside the 64-block cube centred on the shot;
	 * without one, no capture happens.
	 */
	private static boolean hasLoadedPoseableTargets(class_310 client, SavedShotsStore.SavedShot shot) {
		class_243 shotPos = new class_243(shot.x(), shot.y(), shot.z());
		class_238 checkBox = new class_238(shotPos, shotPos).method_1014(ENTITY_CHECK_RADIUS);
		return !client.field_1687.method_8333(null, checkBox, entity -> entity instanceof PoseableEntity).isEmpty();
	}

	/**
	 * Sums each entity's coordinates weighted by three fixed multipliers into one double, so list
	 * order does not matter and an empty list gives 0.0. For one entity at (1, 0, 0) the result is
	 * 73856093.0.
	 */
	private static double computeEntityPosHash(List<class_1297> entities) {
		if (entities.isEmpty()) {
			return 0.0;
		}
		double hash = 0.0;
		for (class_1297 e : entities) {
			class_243 p = e.method_73189();
			hash += p.field_1352 * 73856093.0 + p.field_1351 * 19349669.0 + p.field_1350 * 83492791.0;
		}
		return hash;
	}

	// --- Internal helpers ---

	private static void ensureLiveFbo() {
		// Looked up by name on every capture; the same name is passed to deleteFramebuffer in
		// cleanupNow.
		liveFbo = SceneCaptureRenderer.getFramebuffer(
			"posely_live_camera", PREVIEW_W, PREVIEW_H, true);
	}

	private static void ensureCameraEntity(class_310 client) {
		// Reuses the entity unless it is null or method_31481 returns true. A failed construction
		// leaves it null, so the caller skips the frame.
		if (liveCameraEntity != null && !liveCameraEntity.method_31481()) {
			return;
		}
		try {
			liveCameraEntity = new FreecamCameraEntity(client);
			liveCameraEntity.method_5838(LIVE_CAMERA_ENTITY_ID);
		} catch (Exception exception) {
			Mannequin.LOGGER.warn("Failed to create live camera entity", exception);
			liveCameraEntity = null;
		}
	}

	private static boolean isRenderExportActive() {
		// Any of these RenderPassCapture flags being set means another capture pass is configuring
		// the render, so live capture waits.
		return RenderPassCapture.captureDepthThisFrame
			|| RenderPassCapture.suppressSky
			|| RenderPassCapture.suppressTerrain
			|| RenderPassCapture.renderOnlyMannequins
			|| RenderPassCapture.suppressAllEntities
			|| RenderPassCapture.partColorPassActive
			|| RenderPassCapture.suppressShading;
	}

	/**
	 * When method_18854 returns false, the reset is queued through execute and runs later;
	 * otherwise it runs at once.
	 */
	public static void cleanup() {
		class_310 client = class_310.method_1551();
		if (client != null && !client.method_18854()) {
			client.execute(LiveCameraRenderer::cleanupNow);
			return;
		}
		cleanupNow();
	}

	/**
	 * Releases the texture and the named framebuffer and returns the rate and capture fields to
	 * their initial values, so the next capture behaves as on first use.
	 */
	private static void cleanupNow() {
		if (liveTextureId != null) {
			class_310.method_1551().method_1531().method_4615(liveTextureId);
			liveTextureId = null;
		}
		SceneCaptureRenderer.deleteFramebuffer("posely_live_camera");
		liveFbo = null;
		liveCameraEntity = null;
		capturePending = false;
		isCapturingLiveFrame = false;
		forcedCaptureFov = Float.NaN;
		lastCaptureNanos = 0;
		currentIntervalNs = ACTIVE_INTERVAL_NS;
		idleStreak = 0;
		lastCapturedShotIndex = -1;
		lastWorldTime = Long.MIN_VALUE;
		lastEntityPosHash = Double.NaN;
	}
}
