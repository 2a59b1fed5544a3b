package com.zenridor.mannequin.client;
import com.zenridor.mannequin.client.render.capture.CaptureFailure;
import com.zenridor.mannequin.client.render.capture.CapturePassGraph;
import com.zenridor.mannequin.client.render.capture.CaptureValidationReport;
import com.zenridor.mannequin.client.render.capture.LayerCaptureState;
import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;

/**
 * Handles export capture state, lazy image handling, and the review and disk export entry points.
 */
@Environment(EnvType.CLIENT)
public final class RenderExportController {

	/**
	 * Defers processing of one exported image until it is first requested.
	 * The cleanup action runs at most once, after processing or on close.
	 */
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
		 * Runs the processor at most once. Concurrent callers block on this monitor, so a second
		 * caller waits and then receives the same image instead of processing again.
		 */
		public synchronized class_1011 get() {
			if (processedImage == null && processor != null) {
				try {
					processedImage = processor.get();
				} finally {
					// Cleanup runs even when the processor throws, and the processor is dropped
					// either way. A failed or null result is therefore never retried, and later
					// calls return null.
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
		 * May be called whether or not get() ran. An unprocessed export still gets its cleanup, a
		 * processed image is closed, and afterwards get() returns null.
		 */
		public synchronized void close() {
			if (cleanup != null) {
				cleanup.run();
				cleanup = null;
			}
			// This object owns the image handed out by get(), so the image is closed here even if
			// a caller still holds it.
			if (processedImage != null) {
				processedImage.close();
				processedImage = null;
			}
			processor = null;
		}
	}

	/**
	 * The creator holds the first reference. Every retain() needs a matching release(), and the
	 * image is closed when the count reaches zero.
	 */
	@Environment(EnvType.CLIENT)
	private static final class SharedNativeImage {
		private class_1011 image;
		private int refCount = 1;

		private SharedNativeImage(class_1011 image) {
			this.image = image;
		}

		private synchronized class_1011 image() {
			return image;
		}

		private synchronized void retain() {
			// Once the image is closed, retain() does nothing, so a count cannot be revived from
			// zero.
			if (image != null) {
				refCount++;
			}
		}

		private synchronized void release() {
			// Releases after the image is closed are ignored instead of pushing the count further
			// down.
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

	/**
	 * Timestamps have one-second resolution, so within the same second only the pass suffix and
	 * scale tell file names apart.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

	// -----------------------------------------------------------------------
	// User preferences
	// -----------------------------------------------------------------------
	private static boolean prefAdvancedNormals = false;
	private static AntiAliasingMode prefAntiAliasingMode = AntiAliasingMode.FXAA;
	private static ExportResolution prefResolution = ExportResolution.WINDOW;

	private static PendingCapture pendingCapture;
	private static final Map<ExportPass, LayerStatus> lastLayerStatuses;
	private static CaptureValidationReport lastCaptureValidationReport;

	@Environment(EnvType.CLIENT)
	enum AntiAliasingMode {
		/**
		 * The second argument is the supersample factor. Only the SSAA modes render above output
		 * size.
		 */
		FXAA("FXAA", 1),
		SMAA("SMAA", 1),
		SSAA_2X("2x SSAA", 2),
		SSAA_4X("4x SSAA", 4),
		OFF("Off", 1);

		private final String label;
		private final int supersampleScale;

		AntiAliasingMode(String label, int supersampleScale) {
			this.label = label;
			this.supersampleScale = supersampleScale;
		}

		/**
		 * Cycles in declaration order and wraps from OFF back to FXAA, so reordering the constants
		 * changes the order the user steps through.
		 */
		AntiAliasingMode next() {
			AntiAliasingMode[] vals = values();
			return vals[(this.ordinal() + 1) % vals.length];
		}

		String label() {
			return label;
		}

		int supersampleScale() {
			return supersampleScale;
		}

		boolean isSupersampled() {
			return supersampleScale > 1;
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

		/**
		 * The suffix becomes part of exported file names, e.g. "<timestamp>_depth_map_4x.png", so
		 * renaming it changes what is written to disk.
		 */
		private final String fileSuffix;

		ExportPass(String fileSuffix) {
			this.fileSuffix = fileSuffix;
		}

		public String fileSuffix() {
			return fileSuffix;
		}
	}

	// -----------------------------------------------------------------------
	// Capture state
	// -----------------------------------------------------------------------

	@Environment(EnvType.CLIENT)
	private static final class PendingCapture {
		final EnumSet<ExportPass> requestedPasses;
		final EnumSet<ExportPass> passes;
		final AntiAliasingMode antiAliasingMode;
		final int supersampleScale;
		final boolean advancedNormals;
		final ClientPoseState.SelectionSnapshot selectionSnapshot;
		final CapturePassGraph passGraph;
		final CaptureValidationReport validationReport;
		final boolean previewCapture;
		final boolean irisShadersActiveAtStart;

		CapturePhase phase = CapturePhase.VANILLA;
		int warmupTicks = 0;
		int delayTicks = 2;

		int origFramebufferW = 0;
		int origFramebufferH = 0;

		float[] depthData = null;
		int depthW, depthH;

		float normalCamYaw = 0f, normalCamPitch = 0f;
		float normalCamFov = 70f;
		float normalCamFar = 1000f;
		float[] normalMapDepthData = null;
		int normalMapDepthW, normalMapDepthH;
		boolean normalMapDepthPhaseCaptured = false;
		SharedNativeImage shaderSceneImage = null;

		float[] terrainMaskDepthData = null;
		int terrainMaskDepthW = 0, terrainMaskDepthH = 0;
		float[] mannequinMaskDepthData = null;
		int mannequinMaskDepthW = 0, mannequinMaskDepthH = 0;
		float[] otherEntityMaskDepthData = null;
		int otherEntityMaskDepthW = 0, otherEntityMaskDepthH = 0;

		Path outputDir = null;
		String timestamp = null;
		int savedCount = 0;

		// Tracks whether the post-resize settle has been applied for this pending capture
		boolean postResizeDelay = false;
		// Set when a screenshot request is in flight
		boolean screenshotPending = false;
		CapturePhase queuedColorPhase = null;

		// Per-phase completion flags.
		boolean entityPhaseCaptured = false;
		boolean entityMaskPhaseCaptured = false;
		boolean terrainMaskPhaseCaptured = false;
		boolean mannequinMaskPhaseCaptured = false;
		boolean otherEntityMaskPhaseCaptured = false;
		boolean skyPhaseCaptured = false;
		boolean partMapPhaseCaptured = false;
		boolean aoShadingSourcePhaseCaptured = false;
		boolean noShadingPhaseCaptured = false;
		boolean aoBaselinePhaseCaptured = false;
		boolean shaderVanillaPhaseCaptured = false;
		boolean shaderBlocksOnlyPhaseCaptured = false;
		boolean vanillaPhasePrepared = false;
		// Retry counters for the mask depth phases
		int terrainMaskDepthRetries = 0;
		int mannequinMaskDepthRetries = 0;
		int otherEntityMaskDepthRetries = 0;
		int shaderCooldownTicks = 0;
		int irisShaderToggleSettleTicks = 0;
		// Counts ticks waiting for the baseline/source pass
		int aoBaselineWaitTicks = 0;
		int aoBaselineMaxWaitTicks = 0;
		int noShadingWaitTicks = 0;
		int noShadingMaxWaitTicks = 0;
		float frozenEntityTickProgress = 0f;

		boolean overridesApplied = false;
		// Whether the HUD was hidden before the export began.
		boolean prevHudHidden = false;
		boolean prevRenderShadows = true;
		Boolean irisShadersEnabledBeforeDepthCapture = null;
		boolean outerFrameExportTargetResized = false;
		int outerFrameOriginalW = 0;
		int outerFrameOriginalH = 0;
		RenderBackendCompat.CaptureSizeScope outerFrameSizeScope = null;
		RenderBackendCompat.CaptureAspectScope outerFrameAspectScope = null;
		RenderBackendCompat.CaptureFovScope outerFrameFovScope = null;
		RenderBackendCompat.VoxyCaptureScope outerFrameBackendScope = null;
		CapturePhase voxyOuterFrameSettledPhase = null;
		// Size of the active Iris scene capture
		int irisSceneCaptureW = 0;
		int irisSceneCaptureH = 0;

		final int outputW;
		final int outputH;
		boolean environmentFrozen = false;
		boolean prevSunLocked = false;
		float prevSunAngle = 0.5f;
		boolean prevTemporaryEnvironmentSunLock = false;
		boolean prevCloudFrozen = false;
		long prevCloudWorldTime = 0L;
		float prevCloudTickProgress = 0f;
		final Map<Integer, EntityFreezeSnapshot> frozenEntitySnapshots = new HashMap<>();
		final Map<ExportPass, LazyExport> lazyPasses = new EnumMap<>(ExportPass.class);
		final Consumer<Map<ExportPass, LazyExport>> onComplete;

		PendingCapture(EnumSet<ExportPass> requestedPasses, EnumSet<ExportPass> passes,
			AntiAliasingMode antiAliasingMode, boolean advancedNormals,
			ClientPoseState.SelectionSnapshot selectionSnapshot,
			CapturePassGraph passGraph, CaptureValidationReport validationReport,
			boolean previewCapture, boolean irisShadersActiveAtStart,
			int outputW, int outputH, int warmupTicks,
			Consumer<Map<ExportPass, LazyExport>> onComplete) {
			// Both sets are copied, so later changes by the caller cannot alter a capture in
			// progress. EnumSet.copyOf accepts an empty EnumSet.
			this.requestedPasses = EnumSet.copyOf(requestedPasses);
			this.passes = EnumSet.copyOf(passes);
			this.antiAliasingMode = antiAliasingMode;
			// Derived once from the mode: SSAA_4X gives 4, and FXAA, SMAA and OFF give 1.
			this.supersampleScale = antiAliasingMode.supersampleScale();
			this.advancedNormals = advancedNormals;
			this.selectionSnapshot = selectionSnapshot;
			this.passGraph = passGraph;
			// A null report is replaced by the empty report, so validationReport is never null.
			this.validationReport = validationReport == null
				? CaptureValidationReport.empty()
				: validationReport;
			this.previewCapture = previewCapture;
			this.irisShadersActiveAtStart = irisShadersActiveAtStart;
			this.outputW = outputW;
			this.outputH = outputH;
			// A negative warmup is clamped to zero.
			this.warmupTicks = Math.max(0, warmupTicks);
			this.onComplete = onComplete;
		}
	}

	@Environment(EnvType.CLIENT)
	private record CapturedDepth(float[] data, int width, int height, float farPlane) {
	}

	@Environment(EnvType.CLIENT)
	private record EntityFreezeSnapshot(
		class_243 pos,
		class_243 velocity,
		float yaw,
		float pitch,
		float headYaw,
		float bodyYaw,
		int age,
		double lastRenderX,
		double lastRenderY,
		double lastRenderZ
	) {
		/**
		 * apply() writes back every value read here, including the last render position, so the
		 * two methods must change together.
		 */
		static EntityFreezeSnapshot capture(class_1297 entity) {
			return new EntityFreezeSnapshot(
				new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321()),
				entity.method_18798(),
				entity.method_36454(),
				entity.method_36455(),
				entity.method_5791(),
				entity.method_73188(),
				entity.field_6012,
				entity.field_6038,
				entity.field_5971,
				entity.field_5989
			);
		}

		void apply(class_1297 entity) {
			entity.method_33574(pos);
			entity.method_18799(velocity);
			entity.method_36456(yaw);
			entity.method_36457(pitch);
			entity.method_5847(headYaw);
			entity.method_5636(bodyYaw);
			entity.field_6012 = age;
			entity.field_6038 = lastRenderX;
			entity.field_5971 = lastRenderY;
			entity.field_5989 = lastRenderZ;
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class ReviewFreezeState {
		boolean active = false;
		boolean prevSunLocked = false;
		float prevSunAngle = 0.5f;
		boolean prevTemporaryEnvironmentSunLock = false;
		boolean prevCloudFrozen = false;
		long prevCloudWorldTime = 0L;
		float prevCloudTickProgress = 0f;
		float frozenEntityTickProgress = 0f;
		final Map<Integer, EntityFreezeSnapshot> entitySnapshots = new HashMap<>();
	}

	@Environment(EnvType.CLIENT)
	private enum EntityFilterMode {
		ALL,
		MANNEQUINS_ONLY,
		OTHER_ENTITIES_ONLY,
		NONE
	}

	@Environment(EnvType.CLIENT)
	private enum MaskDepthRetry {
		TERRAIN,
		MANNEQUIN,
		OTHER_ENTITIES
	}

	@Environment(EnvType.CLIENT)
	private record ExportCaptureRequest(
		EnumSet<ExportPass> passes,
		AntiAliasingMode antiAliasingMode,
		boolean advancedNormals,
		boolean previewCapture,
		int outputW,
		int outputH,
		int warmupTicks,
		Consumer<Map<ExportPass, LazyExport>> onComplete
	) {
	}

	@Environment(EnvType.CLIENT)
	private record LayerStatus(LayerCaptureState state, String reason) {
		private static LayerStatus ready() {
			return new LayerStatus(LayerCaptureState.READY, "");
		}

		private static LayerStatus of(CaptureFailure failure) {
			return new LayerStatus(failure.state(), failure.reason());
		}
	}

	@Environment(EnvType.CLIENT)
	private record CaptureSize(int width, int height) {
	}

	// -----------------------------------------------------------------------
	// Helpers
	// -----------------------------------------------------------------------

	private static boolean isIrisShadersActive() {
		return RenderBackendCompat.isIrisShaderPackActive();
	}

	/**
	 * Returns the last layer capture state for the given pass, or READY if none is recorded.
	 */
	public static LayerCaptureState getLayerCaptureState(ExportPass pass) {
		// A pass with no recorded status counts as READY, and its reason is the empty string.
		LayerStatus status = lastLayerStatuses.get(pass);
		return status == null ? LayerCaptureState.READY : status.state();
	}

	/**
	 * Returns the reason recorded for the pass's last capture state, or an empty string.
	 */
	public static String getLayerCaptureReason(ExportPass pass) {
		LayerStatus status = lastLayerStatuses.get(pass);
		return status == null ? "" : status.reason();
	}

	public static CaptureValidationReport getLastCaptureValidationReport() {
		return lastCaptureValidationReport;
	}

	// -----------------------------------------------------------------------
	// Capture orchestration
	// -----------------------------------------------------------------------

	/** Returns true if an export is currently in progress. */
	public static boolean hasPendingExport() {
		// Only one capture may run at a time, and every entry point returns early while one is
		// pending.
		return pendingCapture != null;
	}

	public static void startReviewCapture(class_310 client, Consumer<Map<ExportPass, LazyExport>> onComplete) {
		startReviewCapture(client, getInitialReviewPasses(), onComplete);
	}

	public static void startReviewCaptureForPass(
		class_310 client,
		ExportPass pass,
		Consumer<Map<ExportPass, LazyExport>> onComplete
	) {
		if (pass == null) {
			return;
		}
		startReviewCapture(client, EnumSet.of(pass), onComplete);
	}

	private static void startReviewCapture(class_310 client, EnumSet<ExportPass> requested, Consumer<Map<ExportPass, LazyExport>> onComplete) {
		// Does nothing, with no message, when there is no player or world or when another export
		// is running.
		if (client == null || client.field_1724 == null || client.field_1687 == null || hasPendingExport()) return;

		CaptureSize windowSize = resolveUnscaledWindowFramebufferSize(client);
		// A null or empty request falls back to every pass.
		EnumSet<ExportPass> selected = requested == null || requested.isEmpty()
			? getReviewPasses()
			: EnumSet.copyOf(requested);
		// Iris restrictions may empty the set. That case is reported to the user instead of
		// starting an empty capture.
		applyIrisCaptureRestrictions(selected);
		if (selected.isEmpty()) {
			ShotCameraHelper.showCameraMessage(client, "Enable at least one reviewable export pass");
			return;
		}
		CaptureSize reviewSize = resolveReviewCaptureSize(windowSize.width(), windowSize.height());
		boolean advancedNormals = selected.contains(ExportPass.NORMALS) && prefAdvancedNormals;
		// Review captures always use OFF anti-aliasing, no warmup and preview mode, whatever the
		// export preferences are. Advanced normals apply only when NORMALS is selected.
		startCapture(client, new ExportCaptureRequest(
			selected,
			AntiAliasingMode.OFF,
			advancedNormals,
			true,
			reviewSize.width(),
			reviewSize.height(),
			0,
			onComplete
		));
	}

	/**
	 * Halves the window, then scales both sides so the longer one is at most 1280, keeping the
	 * aspect ratio. Example: 3840x2160 halves to 1920x1080, and a scale of 1280/1920 gives
	 * 1280x720. A 1920x1080 window halves to 960x540, which is kept as is. Each side is at least
	 * 1.
	 */
	private static CaptureSize resolveReviewCaptureSize(int windowW, int windowH) {
		int width = Math.max(1, Math.round(windowW * 0.5f));
		int height = Math.max(1, Math.round(windowH * 0.5f));
		int maxDimension = Math.max(width, height);
		if (maxDimension <= 1280) {
			return new CaptureSize(width, height);
		}
		double scale = 1280.0 / (double) maxDimension;
		return new CaptureSize(
			Math.max(1, (int) Math.round(width * scale)),
			Math.max(1, (int) Math.round(height * scale))
			);
	}

	private static CaptureSize resolveUnscaledWindowFramebufferSize(class_310 client) {
		class_276 framebuffer = client.method_1522();
		// Without a usable framebuffer size, a 1920x1080 default is used, so the later sizing
		// never starts from zero.
		if (framebuffer == null || framebuffer.field_1482 <= 0 || framebuffer.field_1481 <= 0) {
			return new CaptureSize(1920, 1080);
		}
		return new CaptureSize(framebuffer.field_1482, framebuffer.field_1481);
	}

	private static EnumSet<ExportPass> getReviewPasses() {
		return EnumSet.allOf(ExportPass.class);
	}

	private static EnumSet<ExportPass> getInitialReviewPasses() {
		return EnumSet.of(ExportPass.VANILLA);
	}

	/** Returns the passes that can appear in the in-game review menu. */
	public static EnumSet<ExportPass> getReviewMenuPasses() {
		// allOf builds a new set on each call, so the caller may modify the result.
		EnumSet<ExportPass> selected = getReviewPasses();
		removeIncompatiblePasses(selected, true);
		return selected;
	}

	/** Export one pass directly to the export folder, using the current export preferences. */
	public static void exportPassToDisk(class_310 client, ExportPass pass) {
		if (client == null || client.field_1724 == null || client.field_1687 == null) return;
		if (hasPendingExport()) return;

		EnumSet<ExportPass> selected = EnumSet.of(pass);
		applyIrisCaptureRestrictions(selected);
		// The pass was removed by the Iris restrictions.
		if (!selected.contains(pass)) {
			ShotCameraHelper.showCameraMessage(client, "That pass cannot be exported while Iris shaders are active");
			return;
		}

		CaptureSize windowSize = resolveUnscaledWindowFramebufferSize(client);
		int outW = prefResolution.resolveWidth(windowSize.width());
		int outH = prefResolution.resolveHeight(windowSize.height());
		boolean advancedNormals = pass == ExportPass.NORMALS && prefAdvancedNormals;
		// Read from the preference at start, matching the mode passed in the request. FXAA, SMAA
		// and OFF name the file 1x.
		int suffixScale = prefAntiAliasingMode.supersampleScale();

		Path outputDir;
		String timestamp;
		try {
			// The directory and timestamp are fixed before the capture starts. A directory failure
			// is therefore reported without capturing, and the file name reflects the start time.
			outputDir = ensureExportDirectory();
			timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
		} catch (IOException e) {
			ShotCameraHelper.showCameraMessage(client, "Export failed: cannot create output directory");
			return;
		}

		startCapture(client, new ExportCaptureRequest(
			selected,
			prefAntiAliasingMode,
			advancedNormals,
			false,
			outW,
			outH,
			0,
			images -> {
				LazyExport lazyExport = images.get(pass);
				// Without an image for the pass, nothing is written and no message is shown.
				if (lazyExport == null) {
					return;
				}

				ShotCameraHelper.showCameraMessage(client, "Creating exported images...");
				beginFastPngExportBatch();
				encodeExportAsync(
					lazyExport,
					outputDir.resolve(String.format("%s_%s_%dx.png", timestamp, pass.fileSuffix(), suffixScale))
				).whenComplete((exported, throwable) -> {
					// Runs on both success and exception, keeping the begin and end of the PNG
					// batch paired.
					endFastPngExportBatch();
					// Only an explicit TRUE counts as exported. False, null and an exception all
					// report failure.
					final boolean finalExported = throwable == null && Boolean.TRUE.equals(exported);
					// The completion may run off the client thread, so the message is passed to
					// client.execute.
					client.execute(() -> {
						if (finalExported) {
							String exportFolderName = getExportDirectoryName(outputDir);
							ShotCameraHelper.showCameraMessage(client, "Exported 1 render pass to \"" + exportFolderName + "\"");
						} else {
							ShotCameraHelper.showCameraMessage(client, "Failed to export " + pass.fileSuffix());
						}
					});
				});
			}
		));
	}
}
