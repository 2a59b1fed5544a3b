package com.zenridor.mannequin.client;
import com.zenridor.mannequin.client.render.compat.CaptureRenderContext;
import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;
import com.zenridor.mannequin.client.render.compat.RenderDebug;
import com.zenridor.mannequin.client.render.compat.SceneCaptureRenderer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class RenderExportController {
	@Environment(EnvType.CLIENT)
	public static class LazyExport {
		private Supplier<class_1011> processor;
		private Runnable cleanup;
		private class_1011 processedImage;

		public LazyExport(Supplier<class_1011> processor, Runnable cleanup) {
			this.processor = processor;
			this.cleanup = cleanup;
		}

		/**
		 * Runs the processor at most once. Cleanup runs and the processor is dropped even if it
		 * throws, so after a failure the exception reaches only the first caller and later calls
		 * return null.
		 */
		public synchronized class_1011 get() {
			if (processedImage == null && processor != null) {
				try {
					processedImage = processor.get();
				} finally {
					if (cleanup != null) {
						cleanup.run();
						cleanup = null;
					}
					processor = null;
				}
			}
			return processedImage;
		}

		/**
		 * Runs cleanup only if get never did, so input held for a pass that was never produced is
		 * still released. After close, get returns null.
		 */
		public synchronized void close() {
			if (cleanup != null) {
				cleanup.run();
				cleanup = null;
			}
			if (processedImage != null) {
				processedImage.close();
				processedImage = null;
			}
			processor = null;
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class SharedNativeImage {
		private class_1011 image;
		/**
		 * The count starts at 1 for whoever created the wrapper. Each retain must be paired with
		 * exactly one release.
		 */
		private int refCount = 1;

		private SharedNativeImage(class_1011 image) {
			this.image = image;
		}

		private synchronized class_1011 image() {
			return image;
		}

		/**
		 * Once the image has been closed, retain does nothing, so a late retain cannot bring a
		 * freed image back.
		 */
		private synchronized void retain() {
			if (image != null) {
				refCount++;
			}
		}

		/**
		 * The image is closed when the count reaches zero. Releases after that are ignored rather
		 * than driving the count negative.
		 */
		private synchronized void release() {
			if (image == null) {
				return;
			}
			refCount--;
			if (refCount <= 0) {
				image.close();
				image = null;
			}
		}
	}

	@Environment(EnvType.CLIENT)
	public enum ExportPass {
		VANILLA("vanilla"),
		ENTITIES_ONLY("entities_only"),
		ENTITY_MASK("entity_mask"),
		NORMALS("normals"),
		NO_SKY("no_sky"),
		BLOCKS_ONLY("blocks_only"),
		SKY_ONLY("sky_only"),
		DEPTH_MAP("depth_map"),
		AO_MAP("ao_map"),
		PART_MAP("part_map"),
		NO_SHADING("no_shading");

		private final String fileSuffix;

		ExportPass(String fileSuffix) {
			this.fileSuffix = fileSuffix;
		}

		public String fileSuffix() {
			return this.fileSuffix;
		}
	}

	@Environment(EnvType.CLIENT)
	private record CapturedDepth(float[] data, int width, int height, float farPlane) {
	}


	private static boolean prefEntitiesOnlyIncludeMannequins = true;


	private static boolean prefEntitiesOnlyIncludeOtherEntities = false;


	private static boolean prefEntityMaskIncludeMannequins = true;


	private static boolean prefEntityMaskIncludeOtherEntities = false;


	private static PendingCapture pendingCapture;

	public static volatile boolean isBackgroundCapturing = false;

	private static GpuBufferSlice savedFogBeforePartMap;


	private static void storeLazyVisibleEntityMaskPass(
			PendingCapture p,
			ExportPass pass,
			SharedNativeImage sourceImage,
			CapturedDepth entityDepth,
			boolean forceMagentaFallback
	) {
		// Falls back to the plain mask path when there is no entity depth or the scene depth is
		// unusable. Without scene depth, occlusion by the scene cannot be tested.
		if (entityDepth == null || !isValidDepthBuffer(p.depthData, p.depthW, p.depthH)) {
			storeLazyMaskPass(p, pass, sourceImage, entityDepth, forceMagentaFallback);
			return;
		}
		final float[] entityDepthCopy = entityDepth.data();
		final int entityDepthW = entityDepth.width();
		final int entityDepthH = entityDepth.height();
		final float[] sceneDepth = p.depthData;
		final int sceneDepthW = p.depthW;
		final int sceneDepthH = p.depthH;
		storeLazyPass(p, pass, new LazyExport(() -> {
			// Math.max(1, ...) keeps the mask at least 1x1 even when the captured depth has a zero
			// size.
			class_1011 mask = combinedVisibleDepthToMask(
					Math.max(1, entityDepthW),
					Math.max(1, entityDepthH),
					entityDepthCopy, entityDepthW, entityDepthH, true,
					null, 0, 0, false,
					null, 0, 0, false,
					sceneDepth, sceneDepthW, sceneDepthH
			);
			// The mask is closed once processing finishes, so processPassImage must return a
			// different image than the one it is given.
			try {
				return processPassImage(p, mask);
			} finally {
				mask.close();
			}
		}, () -> {}));
	}


	private static void storeLazyIrisSceneDepthMaskedPass(PendingCapture p, ExportPass pass) {
		SharedNativeImage sceneImage = requireShaderSceneImage(p);
		storeLazyDerivedSnapshotPass(p, pass, sceneImage, raw -> applyCombinedVisibleDepthAlphaMask(
				raw,
				p.terrainMaskDepthData, p.terrainMaskDepthW, p.terrainMaskDepthH, true,
				p.mannequinMaskDepthData, p.mannequinMaskDepthW, p.mannequinMaskDepthH, true,
				p.otherEntityMaskDepthData, p.otherEntityMaskDepthW, p.otherEntityMaskDepthH, true,
				null, 0, 0
		));
	}


	private static void storeLazyIrisSceneSkyMaskedPass(PendingCapture p, ExportPass pass) {
		SharedNativeImage sceneImage = requireShaderSceneImage(p);
		// Only terrain depth feeds this mask. Entities are not included.
		storeLazyDerivedSnapshotPass(p, pass, sceneImage, raw -> applyInverseCombinedVisibleDepthAlphaMask(
				raw,
				p.terrainMaskDepthData, p.terrainMaskDepthW, p.terrainMaskDepthH, true,
				null, 0, 0, false,
				null, 0, 0, false
		));
	}


	private static void storeLazyIrisSceneEntityMaskedPass(PendingCapture p, ExportPass pass) {
		SharedNativeImage sceneImage = requireShaderSceneImage(p);
		float[] sceneDepth = p.depthData;
		int sceneDepthW = p.depthW;
		int sceneDepthH = p.depthH;
		// These use the ENTITIES_ONLY preferences. The ENTITY_MASK pass reads its own separate
		// pair.
		storeLazyDerivedSnapshotPass(p, pass, sceneImage, raw -> applyCombinedVisibleDepthAlphaMask(
				raw,
				p.mannequinMaskDepthData, p.mannequinMaskDepthW, p.mannequinMaskDepthH, prefEntitiesOnlyIncludeMannequins,
				p.otherEntityMaskDepthData, p.otherEntityMaskDepthW, p.otherEntityMaskDepthH, prefEntitiesOnlyIncludeOtherEntities,
				null, 0, 0, false,
				sceneDepth, sceneDepthW, sceneDepthH
		));
	}


	private static void storeLazyIrisSceneBlocksMaskedPass(PendingCapture p, ExportPass pass) {
		SharedNativeImage sceneImage = requireShaderSceneImage(p);
		float[] sceneDepth = p.depthData;
		int sceneDepthW = p.depthW;
		int sceneDepthH = p.depthH;
		storeLazyDerivedSnapshotPass(p, pass, sceneImage, raw -> applyCombinedVisibleDepthAlphaMask(
				raw,
				p.terrainMaskDepthData, p.terrainMaskDepthW, p.terrainMaskDepthH, true,
				null, 0, 0, false,
				null, 0, 0, false,
				sceneDepth, sceneDepthW, sceneDepthH
		));
	}


	private static void storeLazyIrisBlocksOnlyBasePass(PendingCapture p, ExportPass pass, SharedNativeImage sourceImage) {
		// The retain keeps the raw image alive until this pass is either produced or closed. The
		// matching release is the LazyExport cleanup, not the caller.
		sourceImage.retain();
		class_1011 rawImage = sourceImage.image();
		storeLazyPass(p, pass, new LazyExport(() -> {
			class_1011 masked = applyCombinedVisibleDepthAlphaMask(
					rawImage,
					p.terrainMaskDepthData, p.terrainMaskDepthW, p.terrainMaskDepthH, true,
					null, 0, 0, false,
					null, 0, 0, false,
					null, 0, 0
			);
			try {
				return processPassImage(p, masked);
			} finally {
				masked.close();
			}
		}, sourceImage::release));
	}


	private static void storeLazyIrisSceneEntityMaskPass(PendingCapture p, ExportPass pass) {
		SharedNativeImage sceneImage = requireShaderSceneImage(p);
		float[] sceneDepth = p.depthData;
		int sceneDepthW = p.depthW;
		int sceneDepthH = p.depthH;
		storeLazyDerivedSnapshotPass(p, pass, sceneImage, raw -> combinedVisibleDepthToMask(
				raw.method_4307(), raw.method_4323(),
				p.mannequinMaskDepthData, p.mannequinMaskDepthW, p.mannequinMaskDepthH, prefEntityMaskIncludeMannequins,
				p.otherEntityMaskDepthData, p.otherEntityMaskDepthW, p.otherEntityMaskDepthH, prefEntityMaskIncludeOtherEntities,
				null, 0, 0, false,
				sceneDepth, sceneDepthW, sceneDepthH
		));
	}

	/**
	 * The Iris scene passes need the shader scene image and fail loudly without it instead of
	 * producing an empty layer.
	 */
	private static SharedNativeImage requireShaderSceneImage(PendingCapture p) {
		if (p.shaderSceneImage == null || p.shaderSceneImage.image() == null) {
			throw new IllegalStateException("Shader scene image unavailable");
		}
		return p.shaderSceneImage;
	}


	private static void storeLazyMaskPass(PendingCapture p, ExportPass pass, SharedNativeImage sourceImage, CapturedDepth depth, boolean forceMagentaFallback) {
		if (depth != null) {
			final float[] depthCopy = depth.data();
			final int depthW = depth.width();
			final int depthH = depth.height();
			storeLazyPass(p, pass, new LazyExport(() -> {
				class_1011 mask = depthToMask(depthCopy, depthW, depthH);
				try {
					return processPassImage(p, mask);
				} finally {
					mask.close();
				}
			}, () -> {}));
			return;
		}

		// Without depth, the mask comes from chroma-keying the source colour image.
		storeLazyDerivedSnapshotPass(p, pass, sourceImage, raw -> chromakeyToMask(raw, forceMagentaFallback));
	}


	private static class_1011 createEntityMaskImage(class_1011 sourceImage, CapturedDepth depth, boolean forceMagentaFallback) {
		if (depth != null) {
			return depthToMask(depth.data(), depth.width(), depth.height());
		}

		return chromakeyToMask(sourceImage, forceMagentaFallback);
	}


	private static void finishCapture(class_310 client, PendingCapture p) {
		RenderDebug.exportFramebuffer(
				"finish-capture",
				"passes={} lazyPasses={} phase={} clientFb={} gl={}",
				p.passes,
				p.lazyPasses.keySet(),
				p.phase,
				RenderDebug.framebuffer(client == null ? null : client.method_1522()),
				RenderDebug.glState()
		);
		// A requested pass that is missing from lazyPasses is reported as failed before the map is
		// filtered.
		for (ExportPass pass : p.requestedPasses) {
			if (!p.lazyPasses.containsKey(pass)) {
				markLayerFailed(pass, "Capture did not produce this layer");
			}
		}
		// Preview captures return every produced pass. Normal exports return only the requested
		// ones.
		final Map<ExportPass, LazyExport> lazyPasses = p.previewCapture
				? new EnumMap<>(p.lazyPasses)
				: filterLazyPasses(p.lazyPasses, p.requestedPasses);
		// Entries are compared by identity. Any LazyExport not handed to the consumer is closed
		// here, because nothing else would free its native image.
		closeUnreturnedLazyPasses(p.lazyPasses, lazyPasses);
		// The callback is read before cleanupCapture runs, then invoked on the client thread. When
		// a callback exists, no export message is shown.
		Consumer<Map<ExportPass, LazyExport>> onComplete = p.onComplete;

		cleanupCapture(client, p);

		if (onComplete != null) {
			client.execute(() -> onComplete.accept(lazyPasses));
			return;
		}

		final int count = lazyPasses.size();
		final String exportFolderName = getExportDirectoryName(p.outputDir == null ? getExportDirectory() : p.outputDir);
		client.execute(() -> {
			if (count > 0) {
				ShotCameraHelper.showCameraMessage(client,
						"Exported " + count + " render pass" + (count == 1 ? "" : "es") + " to \"" + exportFolderName + "\""
				);
			}
		});
	}

	private static Map<ExportPass, LazyExport> filterLazyPasses(Map<ExportPass, LazyExport> source, EnumSet<ExportPass> passes) {
		EnumMap<ExportPass, LazyExport> filtered = new EnumMap<>(ExportPass.class);
		// A null source or pass set gives an empty map, never null.
		if (source == null || passes == null) {
			return filtered;
		}
		for (ExportPass pass : passes) {
			LazyExport lazyExport = source.get(pass);
			if (lazyExport != null) {
				filtered.put(pass, lazyExport);
			}
		}
		return filtered;
	}

	private static void closeUnreturnedLazyPasses(Map<ExportPass, LazyExport> source, Map<ExportPass, LazyExport> returned) {
		if (source == null || source.isEmpty()) {
			return;
		}
		for (Map.Entry<ExportPass, LazyExport> entry : source.entrySet()) {
			LazyExport lazyExport = entry.getValue();
			if (lazyExport != null && (returned == null || returned.get(entry.getKey()) != lazyExport)) {
				lazyExport.close();
			}
		}
	}


	private static void abortCapture(class_310 client, PendingCapture p, String message) {
		RenderDebug.exportFramebufferWarn(
				"abort-capture",
				"message={} phase={} clientFb={} gl={}",
				message,
				p.phase,
				RenderDebug.framebuffer(client == null ? null : client.method_1522()),
				RenderDebug.glState()
		);
		// All lazy passes are closed on abort, including ones already produced. Only passes that
		// were never produced are marked failed.
		for (LazyExport lazyPass : p.lazyPasses.values()) {
			if (lazyPass != null) {
				lazyPass.close();
			}
		}
		for (ExportPass pass : p.requestedPasses) {
			if (!p.lazyPasses.containsKey(pass)) {
				markLayerFailed(pass, message == null ? "Capture was cancelled" : message);
			}
		}
		cleanupCapture(client, p);
		// A null or blank message cancels the capture without showing anything.
		if (client != null && message != null && !message.isBlank()) {
			client.execute(() -> ShotCameraHelper.showCameraMessage(client, message));
		}
	}


	private static void cleanupCapture(class_310 client, PendingCapture p) {
		RenderDebug.exportFramebuffer(
				"cleanup-enter",
				"phase={} clientFb={} flags={} gl={}",
				p.phase,
				RenderDebug.framebuffer(client == null ? null : client.method_1522()),
				RenderDebug.context(CaptureRenderContext.fromCurrentFlags("cleanup-enter-flags")),
				RenderDebug.glState()
		);
		// The background flag is cleared first, so the rest of cleanup and anything it triggers
		// runs as a normal frame.
		isBackgroundCapturing = false;
		RenderBackendCompat.clearTransientCaptureState();

		if (savedFogBeforePartMap != null) {
			RenderSystem.setShaderFog(savedFogBeforePartMap);
			savedFogBeforePartMap = null;
		}

		if (client != null && client.field_1773 != null) {
			// The export target size is restored before the main framebuffer is resized back to
			// its original dimensions.
			restoreOuterFrameExportTargetSize(client.field_1773, p);
		}

		// An origFramebufferW of 0 means the framebuffer was never resized, so it is left alone.
		if (client != null && p.origFramebufferW > 0) {
			client.method_1522().method_1234(p.origFramebufferW, p.origFramebufferH);
		}

		restoreExportEnvironment(p);

		if (client != null) {
			restoreFrozenEntities(client, p.frozenEntitySnapshots);
			restoreCaptureOverrides(client, p);
			ClientPoseState.restoreSelectionSnapshot(p.selectionSnapshot);
			// The lighting state is restored when any shading-related flag is still set or when a
			// pass that changed shading was requested.
			boolean needsLightingRestore =
					RenderPassCapture.suppressShading ||
					RenderPassCapture.suppressBlockAmbientOcclusion ||
					RenderPassCapture.suppressBlockMeshShading ||
					RenderPassCapture.forceFullBrightLightmap ||
					p.passes.contains(ExportPass.NO_SHADING) ||
					p.passes.contains(ExportPass.AO_MAP);
			if (needsLightingRestore) {
				restoreWorldLightingState(client, true);
			}
			restoreIrisStateAfterDepthCapture(client, p);
			if (isIrisShadersActive()) {
				RenderBackendCompat.reloadTerrain(client);
			}
		}

		resetRenderPassFlags();
		RenderPassCapture.debugDepthThisCapture = false;
		RenderPassCapture.freezeGlintAnimation = false;
		RenderPassCapture.frozenGlintTimeMs = 0L;
		p.frozenEntitySnapshots.clear();
		restoreReviewFreeze();

		clearCapturedDepth();
		clearCapturedColor();
		// This drops only the controller's own reference to the scene image. Lazy passes that
		// retained it keep it alive until they are produced or closed.
		releaseShaderSceneImage(p);

		pendingCapture = null;
		SceneCaptureRenderer.deleteFramebuffer("mannequin_export_capture");
		RenderDebug.exportFramebuffer(
				"cleanup-exit",
				"clientFb={} flags={} gl={}",
				RenderDebug.framebuffer(client == null ? null : client.method_1522()),
				RenderDebug.context(CaptureRenderContext.fromCurrentFlags("cleanup-exit-flags")),
				RenderDebug.glState()
		);
	}

	/**
	 * Arms depth capture for the next rendered frame and records the current capture state for debugging.
	 */
	private static void armDepthCapture(boolean lenient, boolean bypassShaders) {
		RenderPassCapture.captureDepthThisFrame = true;
		RenderPassCapture.lenientDepthCapture = lenient;
		RenderPassCapture.bypassShadersForDepthCapture = bypassShaders;
		PendingCapture currentCapture = pendingCapture;
		String context = currentCapture == null
				? "pendingCapture=null"
				: "phase=" + currentCapture.phase
				+ ", passes=" + currentCapture.passes
				+ ", screenshotPending=" + currentCapture.screenshotPending
				+ ", backgroundCapturing=" + isBackgroundCapturing;
		RenderPassCapture.noteDepthArm(context, lenient, bypassShaders);
	}

	private static void clearArmedDepthCapture() {
		// Disarming is logged only when a depth capture was armed but never fired.
		if (RenderPassCapture.captureDepthThisFrame) {
			RenderPassCapture.noteDepthDisarm("cleared before in-frame capture fired");
		}
		RenderPassCapture.captureDepthThisFrame = false;
		RenderPassCapture.lenientDepthCapture = false;
		RenderPassCapture.bypassShadersForDepthCapture = false;
	}

	/**
	 * Consumes the captured depth buffer (if any).
	 * Returns null if nothing was captured or its size doesn't match the current phase.
	 */
	private static CapturedDepth consumeCapturedDepth() {
		float[] data = RenderPassCapture.capturedDepth;
		if (data == null) {
			RenderPassCapture.noteDepthConsume("consumeCapturedDepth", null, 0, 0);
			return null;
		}
		int w = RenderPassCapture.capturedDepthW;
		int h = RenderPassCapture.capturedDepthH;
		float farPlane = RenderPassCapture.capturedDepthFarPlane;

		PendingCapture p = pendingCapture;
		int expectedWidth = expectedDepthPixelWidthForCurrentPhase(p);
		int expectedHeight = expectedDepthPixelHeightForCurrentPhase(p);

		RenderPassCapture.noteDepthConsume("consumeCapturedDepth", data, w, h);
		// The static slots are cleared before the size check, so a mismatched buffer is discarded
		// and not picked up by a later phase.
		RenderPassCapture.capturedDepth = null;
		RenderPassCapture.capturedDepthW = 0;
		RenderPassCapture.capturedDepthH = 0;
		RenderPassCapture.capturedDepthFarPlane = Float.NaN;

		// An expected size of 0, which happens when no capture is pending, accepts any size.
		if (expectedWidth > 0
				&& expectedHeight > 0
				&& (w != expectedWidth || h != expectedHeight)) {
			RenderPassCapture.debugDepth(
					"consumeCapturedDepth",
					"discarding depth " + w + "x" + h + ", expected " + expectedWidth + "x" + expectedHeight
			);
			return null;
		}

		// A far plane that is NaN, infinite or not above 0.051 is replaced with the value resolved
		// from the client.
		if (!Float.isFinite(farPlane) || farPlane <= 0.051F) {
			farPlane = resolveCaptureFarPlane(class_310.method_1551());
		}

		return new CapturedDepth(data, w, h, farPlane);
	}

	private static int expectedDepthPixelWidthForCurrentPhase(PendingCapture p) {
		if (p == null) {
			return 0;
		}
		return capturePixelWidthForCurrentPhase(p);
	}

	private static int expectedDepthPixelHeightForCurrentPhase(PendingCapture p) {
		if (p == null) {
			return 0;
		}
		return capturePixelHeightForCurrentPhase(p);
	}

	/**
	 * Takes ownership of the captured image. The returned wrapper's single reference belongs to
	 * the caller.
	 */
	private static SharedNativeImage consumeCapturedColor() {
		class_1011 image = RenderPassCapture.capturedColor;
		if (image == null) {
			return null;
		}
		RenderPassCapture.capturedColor = null;
		return new SharedNativeImage(image);
	}

	private static void clearCapturedDepth() {
		RenderPassCapture.capturedDepth = null;
		RenderPassCapture.capturedDepthW = 0;
		RenderPassCapture.capturedDepthH = 0;
		RenderPassCapture.capturedDepthFarPlane = Float.NaN;
	}

	private static void clearCapturedColor() {
		// The field is cleared before the image is closed, so no reader can see a closed image
		// through it.
		class_1011 image = RenderPassCapture.capturedColor;
		RenderPassCapture.capturedColor = null;
		if (image != null) {
			image.close();
		}
	}

	private static void retainShaderSceneImage(PendingCapture p, SharedNativeImage sceneImage) {
		if (p == null || sceneImage == null || sceneImage.image() == null) {
			return;
		}
		// Retaining the image already held would add a second reference that cleanupCapture never
		// releases.
		if (p.shaderSceneImage == sceneImage) {
			return;
		}
		// The previous scene image is released before the new one is retained and stored.
		releaseShaderSceneImage(p);
		sceneImage.retain();
		p.shaderSceneImage = sceneImage;
	}

	private static void releaseShaderSceneImage(PendingCapture p) {
		if (p == null || p.shaderSceneImage == null) {
			return;
		}
		p.shaderSceneImage.release();
		p.shaderSceneImage = null;
	}

	private static class_1011 chromakeyToAlpha(class_1011 source) {
		return chromakeyToAlpha(source, false);
	}

	private static class_1011 chromakeyToAlpha(class_1011 source, boolean knownMagentaBg) {
		int w = source.method_4307(), h = source.method_4323();
		class_1011 out = new class_1011(w, h, true);
		int[] key = resolveAlphaMaskBackgroundKey(source, knownMagentaBg);
		int keyR = key[0];
		int keyG = key[1];
		int keyB = key[2];
		int tolerance = key[3];

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = source.method_61940(x, y);
				int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
				// The distance is the sum of per-channel differences. For example, key 255,0,255
				// against pixel 250,5,250 gives 5+5+5 = 15.
				int dist = java.lang.Math.abs(r - keyR) + java.lang.Math.abs(g - keyG) + java.lang.Math.abs(b - keyB);
				int abgr = argbToAbgr(p);
				// Pixels within tolerance become fully transparent 0. All others are forced opaque
				// after the ARGB-to-ABGR conversion.
				out.method_4305(x, y, dist <= tolerance ? 0 : (abgr | 0xFF000000));
			}
		}
		return out;
	}

	private static class_1011 applyDepthAlphaMask(class_1011 source, float[] depth, int dW, int dH) {
		return applyDepthAlphaMask(source, depth, dW, dH, false);
	}

}
