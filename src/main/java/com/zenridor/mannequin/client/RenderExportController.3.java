package com.zenridor.mannequin.client;
import com.zenridor.mannequin.client.render.capture.CaptureFailure;
import com.zenridor.mannequin.client.render.capture.CapturePassGraph;
import com.zenridor.mannequin.client.render.capture.CaptureRequest;
import com.zenridor.mannequin.client.render.capture.CaptureValidationReport;
import com.zenridor.mannequin.client.render.capture.LayerCaptureState;
import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;
import com.zenridor.mannequin.client.render.compat.RenderDebug;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11C;

// Controls capturing render passes and exporting them to disk.
@Environment(EnvType.CLIENT)
public final class RenderExportController {
	private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

	private static boolean prefAdvancedNormals = false;
	static float prefDepthStart = 0.0f;
	static float prefDepthEnd = 128.0f;
	private static boolean prefDepthInvert = false;
	private static boolean prefEntitiesOnlyIncludeMannequins = true;
	private static boolean prefEntitiesOnlyIncludeOtherEntities = false;
	private static boolean prefEntityMaskIncludeMannequins = true;
	private static boolean prefEntityMaskIncludeOtherEntities = false;
	private static boolean prefPartMapIncludeMannequins = true;
	private static boolean prefPartMapIncludeOtherEntities = false;
	private static boolean prefAoMapIncludeMannequins = true;
	private static boolean prefAoMapIncludeOtherEntities = true;
	private static boolean prefAoMapIncludeClouds = true;
	private static boolean prefAoMapIncludeTerrain = true;
	private static float prefAoMapStrength = 1.0f;
	private static AntiAliasingMode prefAntiAliasingMode = AntiAliasingMode.FXAA;
	private static ExportResolution prefResolution = ExportResolution.WINDOW;
	private static PendingCapture pendingCapture;
	private static final Map<ExportPass, LayerStatus> lastLayerStatuses;
	private static CaptureValidationReport lastCaptureValidationReport;

	/**
	 * Export resolution presets. WINDOW uses the live window framebuffer size; the rest are
	 * fixed targets.
	 */
	@Environment(EnvType.CLIENT)
	enum ExportResolution {
		WINDOW("Window", 0, 0),
		HD_720("720p", 1280, 720),
		FHD_1080("1080p", 1920, 1080),
		QHD_1440("1440p", 2560, 1440),
		UHD_4K("4K", 3840, 2160);

		final String label;
		final int width;
		final int height;

		ExportResolution(String label, int width, int height) {
			this.label = label;
			this.width = width;
			this.height = height;
		}

		/**
		 * Wraps from the last preset back to WINDOW.
		 */
		ExportResolution next() {
			ExportResolution[] vals = values();
			return vals[(ordinal() + 1) % vals.length];
		}

		/**
		 * Resolved width given the current window framebuffer width. WINDOW (width 0) follows
		 * the window; a fixed preset keeps its own width.
		 */
		int resolveWidth(int windowW) {
			// WINDOW has width and height 0, so it always follows the window. For example, a
			// 1600-wide window gives 1600, while 720p always gives 1280.
			return width > 0 ? width : windowW;
		}

		int resolveHeight(int windowH) {
			return height > 0 ? height : windowH;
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
			return fileSuffix;
		}
	}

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
		 * Runs the processor at most once, even if it throws. Cleanup always runs in the finally
		 * block and the processor is dropped, so a failed build is never retried and later calls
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
		 * Releases whatever is still held. Cleanup runs here only if get() never ran; the built
		 * image is closed and forgotten. A later get() then returns null.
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
			// READY carries an empty reason, so callers never see a null reason.
			return new LayerStatus(LayerCaptureState.READY, "");
		}

		private static LayerStatus of(CaptureFailure failure) {
			return new LayerStatus(failure.state(), failure.reason());
		}
	}

	@Environment(EnvType.CLIENT)
	private record CaptureSize(int width, int height) {
	}

	public static void exportPassesToDisk(class_310 client, EnumSet<ExportPass> requested) {
		// Does nothing without a player and world, or while another export is still pending.
		if (client == null || client.field_1724 == null || client.field_1687 == null || hasPendingExport()) {
			return;
		}
		if (requested == null || requested.isEmpty()) {
			ShotCameraHelper.showCameraMessage(client, "Select at least one layer to export");
			return;
		}

		// The copy lets the Iris restrictions trim passes without changing the caller's set.
		EnumSet<ExportPass> selected = EnumSet.copyOf(requested);
		applyIrisCaptureRestrictions(selected);
		if (selected.isEmpty()) {
			ShotCameraHelper.showCameraMessage(client, "Selected layers cannot be exported while Iris shaders are active");
			return;
		}
		{
			CaptureSize windowSize = resolveUnscaledWindowFramebufferSize(client);
			int outW = prefResolution.resolveWidth(windowSize.width());
			int outH = prefResolution.resolveHeight(windowSize.height());
			int targetScale = prefAntiAliasingMode.supersampleScale();
			// The limit applies to the supersampled target, not the output. For example, 4K with a
			// 2x scale needs 7680x4320, which is checked against GL_MAX_TEXTURE_SIZE.
			int targetW = outW * targetScale;
			int targetH = outH * targetScale;
			int maxTextureSize = GL11C.glGetInteger(GL11C.GL_MAX_TEXTURE_SIZE);
			if (targetW > maxTextureSize || targetH > maxTextureSize) {
				ShotCameraHelper.showCameraMessage(client, "Export size exceeds GPU texture limit (" + maxTextureSize + "px). Lower resolution or anti-aliasing.");
				return;
			}

			// Advanced normals are requested only when the NORMALS pass is part of the export.
			boolean advancedNormals = selected.contains(ExportPass.NORMALS) && prefAdvancedNormals;

		int suffixScale = prefAntiAliasingMode.supersampleScale();

		Path outputDir;
		String timestamp;
		try {
			outputDir = ensureExportDirectory();
			timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
		} catch (IOException exception) {
			ShotCameraHelper.showCameraMessage(client, "Export failed: cannot create output directory");
			return;
		}

			// The requested passes go in a copy. The preview flag is off and warmup is 0 ticks.
			// The callback receives one LazyExport per pass that was captured.
			startCapture(client, new ExportCaptureRequest(selected, prefAntiAliasingMode, advancedNormals, false, outW, outH, 0, images -> {
			ShotCameraHelper.showCameraMessage(client, "Creating exported images...");
			List<CompletableFuture<Boolean>> exportTasks = new ArrayList<>(images.size());
			AtomicInteger count = new AtomicInteger();
			beginFastPngExportBatch();
			for (Map.Entry<ExportPass, LazyExport> entry : images.entrySet()) {
				LazyExport lazyExport = entry.getValue();
				if (lazyExport == null) {
					continue;
				}

				// Names follow <timestamp>_<suffix>_<scale>x.png, e.g. "..._depth_map_2x.png" for
				// a 2x supersample. The scale is read once, before the capture starts, so cycling
				// the mode meanwhile does not rename files.
				String filename = String.format("%s_%s_%dx.png", timestamp, entry.getKey().fileSuffix(), suffixScale);
				exportTasks.add(encodeExportAsync(lazyExport, outputDir.resolve(filename))
					.thenApply(exported -> {
						if (Boolean.TRUE.equals(exported)) {
							count.incrementAndGet();
						}
						return exported;
					}));
			}

			// This runs once every encode has finished, including failed ones, so the PNG batch is
			// always ended. Only encodes that returned TRUE are counted, and no message is shown
			// when none succeeded.
			CompletableFuture.allOf(exportTasks.toArray(CompletableFuture[]::new)).whenComplete((ignored, throwable) -> {
				endFastPngExportBatch();

				int finalCount = count.get();
				if (finalCount > 0) {
					// The message is posted back to the client thread because this completion can
					// run on an encoder thread.
					client.execute(() -> {
						String exportFolderName = getExportDirectoryName(outputDir);
						ShotCameraHelper.showCameraMessage(client, "Exported " + finalCount + " render pass" + (finalCount == 1 ? "" : "es") + " to \"" + exportFolderName + "\"");
					});
				}
			});
			}));
		}
	}

	public static float getDepthMapStart() {
		return prefDepthStart;
	}

	public static float getDepthMapRange() {
		return prefDepthEnd;
	}

	public static boolean isDepthMapInverted() {
		return prefDepthInvert;
	}

	public static void setDepthMapSettings(float start, float range, boolean inverted) {
		// Start is held to 0..4096 and range to 1..4096, so the range is never zero. The range is
		// stored in prefDepthEnd and returned by getDepthMapRange.
		float nextStart = clamp(start, 0.0f, 4096.0f);
		float nextRange = clamp(range, 1.0f, 4096.0f);
		// Changes smaller than 0.0001 count as no change, so dragging a slider to the same value
		// queues no save.
		if (Math.abs(prefDepthStart - nextStart) < 0.0001f && Math.abs(prefDepthEnd - nextRange) < 0.0001f && prefDepthInvert == inverted) {
			return;
		}
		prefDepthStart = nextStart;
		prefDepthEnd = nextRange;
		prefDepthInvert = inverted;
		queueExportPrefsSave();
	}

	public static boolean isEntitiesOnlyIncludingMannequins() {
		return prefEntitiesOnlyIncludeMannequins;
	}

	public static boolean isEntitiesOnlyIncludingOtherEntities() {
		return prefEntitiesOnlyIncludeOtherEntities;
	}

	public static void setEntitiesOnlyEntityInclusion(boolean includeMannequins, boolean includeOtherEntities) {
		if (prefEntitiesOnlyIncludeMannequins == includeMannequins && prefEntitiesOnlyIncludeOtherEntities == includeOtherEntities) {
			return;
		}
		prefEntitiesOnlyIncludeMannequins = includeMannequins;
		prefEntitiesOnlyIncludeOtherEntities = includeOtherEntities;
		queueExportPrefsSave();
	}

	public static boolean isEntityMaskIncludingMannequins() {
		return prefEntityMaskIncludeMannequins;
	}

	public static boolean isEntityMaskIncludingOtherEntities() {
		return prefEntityMaskIncludeOtherEntities;
	}

	public static void setEntityMaskEntityInclusion(boolean includeMannequins, boolean includeOtherEntities) {
		if (prefEntityMaskIncludeMannequins == includeMannequins && prefEntityMaskIncludeOtherEntities == includeOtherEntities) {
			return;
		}
		prefEntityMaskIncludeMannequins = includeMannequins;
		prefEntityMaskIncludeOtherEntities = includeOtherEntities;
		queueExportPrefsSave();
	}

	public static boolean isPartMapIncludingMannequins() {
		return prefPartMapIncludeMannequins;
	}

	public static boolean isPartMapIncludingOtherEntities() {
		return prefPartMapIncludeOtherEntities;
	}

	public static void setPartMapEntityInclusion(boolean includeMannequins, boolean includeOtherEntities) {
		if (prefPartMapIncludeMannequins == includeMannequins && prefPartMapIncludeOtherEntities == includeOtherEntities) {
			return;
		}
		prefPartMapIncludeMannequins = includeMannequins;
		prefPartMapIncludeOtherEntities = includeOtherEntities;
		queueExportPrefsSave();
	}

	public static boolean isAoMapIncludingMannequins() {
		return prefAoMapIncludeMannequins;
	}

	public static boolean isAoMapIncludingOtherEntities() {
		return prefAoMapIncludeOtherEntities;
	}

	public static boolean isAoMapIncludingClouds() {
		return prefAoMapIncludeClouds;
	}

	public static boolean isAoMapIncludingTerrain() {
		return prefAoMapIncludeTerrain;
	}

	public static float getAoMapStrength() {
		return prefAoMapStrength;
	}

	public static void setAoMapSettings(boolean includeMannequins, boolean includeOtherEntities, boolean includeClouds, boolean includeTerrain, float strength) {
		// Strength is held to 0.25..2.0 before the comparison, so out-of-range input that clamps
		// to the current value saves nothing.
		float nextStrength = clamp(strength, 0.25f, 2.0f);
		if (prefAoMapIncludeMannequins == includeMannequins
			&& prefAoMapIncludeOtherEntities == includeOtherEntities
			&& prefAoMapIncludeClouds == includeClouds
			&& prefAoMapIncludeTerrain == includeTerrain
			&& Math.abs(prefAoMapStrength - nextStrength) < 0.0001f) {
			return;
		}
		prefAoMapIncludeMannequins = includeMannequins;
		prefAoMapIncludeOtherEntities = includeOtherEntities;
		prefAoMapIncludeClouds = includeClouds;
		prefAoMapIncludeTerrain = includeTerrain;
		prefAoMapStrength = nextStrength;
		queueExportPrefsSave();
	}

	public static net.minecraft.class_2561 getPreferredAntiAliasingLabel() {
		return net.minecraft.class_2561.method_30163(prefAntiAliasingMode.label());
	}

	public static net.minecraft.class_2561 cyclePreferredAntiAliasing() {
		// Cycling saves at once, while slider-style setters only queue a save.
		prefAntiAliasingMode = prefAntiAliasingMode.next();
		saveExportPrefsNow();
		return getPreferredAntiAliasingLabel();
	}

	public static net.minecraft.class_2561 getPreferredResolutionLabel() {
		if (prefResolution == ExportResolution.WINDOW) {
			return net.minecraft.class_2561.method_30163("Window");
		}
		return net.minecraft.class_2561.method_30163(prefResolution.label);
	}

	public static net.minecraft.class_2561 cyclePreferredResolution() {
		prefResolution = prefResolution.next();
		saveExportPrefsNow();
		return getPreferredResolutionLabel();
	}

	public static net.minecraft.class_2561 getExportDirectoryLabel(int maxWidth, net.minecraft.class_327 textRenderer) {
		String value = getExportDirectory().toString();
		// The width is floored at 8 pixels before trimming the path. Without a text renderer the
		// full path is shown.
		return net.minecraft.class_2561.method_30163(textRenderer == null ? value : textRenderer.method_27523(value, Math.max(8, maxWidth)));
	}

	public static net.minecraft.class_2561 getExportDirectoryNameLabel(int maxWidth, net.minecraft.class_327 textRenderer) {
		Path dir = getExportDirectory();
		// getFileName returns null for a root path, so the full path is shown in that case.
		Path name = dir.getFileName();
		String value = name == null ? dir.toString() : name.toString();
		return net.minecraft.class_2561.method_30163(textRenderer == null ? value : textRenderer.method_27523(value, Math.max(8, maxWidth)));
	}

	public static void openExportFolder(class_310 client) {
		Path dir = getExportDirectory();
		try {
			// The folder is created before opening so the platform open call always has a
			// directory to show.
			Files.createDirectories(dir);
		} catch (IOException exception) {
			ShotCameraHelper.showCameraMessage(client, "Export folder could not be created");
			return;
		}
		net.minecraft.class_156.method_668().method_672(dir.toFile());
	}

	public static void chooseExportFolder(class_310 client) {
		chooseExportFolder(client, "Select Export Folder");
	}

	private static void applyIrisCaptureRestrictions(EnumSet<ExportPass> passes) {
	}

	private static void removeIncompatiblePasses(EnumSet<ExportPass> passes, boolean preview) {
		if (passes == null || passes.isEmpty()) {
			return;
		}
		// The 1x1 size at scale 1 means only the pass selection is judged here, never the output
		// size.
		CaptureRequest request = new CaptureRequest(passes, 1, 1, 1, preview, false);
		CaptureValidationReport report = RenderBackendCompat.validateCaptureRequest(request);
		if (!report.hasFailures()) {
			return;
		}
		// Only passes that have their own failure are removed; the rest of the set is kept.
		passes.removeIf(report::hasPassFailure);
	}

	private static void startCapture(class_310 client, ExportCaptureRequest request) {
		if (client == null || client.field_1724 == null || client.field_1687 == null || hasPendingExport()) {
			return;
		}

		// EnumSet.copyOf on an empty collection that is not an EnumSet throws, so null or empty
		// input becomes an empty set.
		EnumSet<ExportPass> requestedPasses = request.passes() == null || request.passes().isEmpty() ? EnumSet.noneOf(ExportPass.class) : EnumSet.copyOf(request.passes());
		// Every requested layer starts as READY. applyValidationReport then overwrites only the
		// layers that failed.
		initializeLayerStatuses(requestedPasses);

		class_276 fb = client.method_1522();
		int targetScale = request.antiAliasingMode().supersampleScale();
		int targetW = request.outputW() * targetScale;
		int targetH = request.outputH() * targetScale;
		// This repeats the caller's check because capture requests can also come from paths other
		// than exportPassesToDisk.
		int maxTextureSize = GL11C.glGetInteger(GL11C.GL_MAX_TEXTURE_SIZE);
		if (targetW > maxTextureSize || targetH > maxTextureSize) {
			ShotCameraHelper.showCameraMessage(client, "Export size exceeds GPU texture limit (" + maxTextureSize + "px). Lower resolution or anti-aliasing.");
			return;
		}

		CaptureRequest publicRequest = new CaptureRequest(requestedPasses, request.outputW(), request.outputH(), request.antiAliasingMode().supersampleScale(), request.previewCapture(), request.advancedNormals());
		CaptureValidationReport validationReport = RenderBackendCompat.validateCaptureRequest(publicRequest);
		lastCaptureValidationReport = validationReport;
		applyValidationReport(validationReport);

		EnumSet<ExportPass> effectivePasses = copyPasses(requestedPasses);
		// Passes that fail validation are dropped from this capture, but their failure status
		// stays recorded for the UI.
		effectivePasses.removeIf(validationReport::hasPassFailure);
		if (effectivePasses.isEmpty()) {
			String reason = firstValidationReason(validationReport);
			if (reason == null || reason.isBlank()) {
				reason = "Selected layers are not supported by the active render stack";
			}
			// With a callback present, it still receives an empty map on the client thread, so its
			// completion path runs. The reason is shown only when there is no callback.
			if (request.onComplete() != null) {
				Map<ExportPass, LazyExport> empty = new EnumMap<>(ExportPass.class);
				client.execute(() -> request.onComplete().accept(empty));
			} else {
				ShotCameraHelper.showCameraMessage(client, reason);
			}
			return;
		}

		boolean irisShadersActiveAtStart = isIrisShadersActive();
		// The capture set can be larger than the effective passes. Extra passes may be rendered to
		// support others, but only the effective set is reported as requested.
		EnumSet<ExportPass> capturePasses = expandCapturePasses(effectivePasses, request.previewCapture(), irisShadersActiveAtStart);

		CaptureRequest captureRequest = new CaptureRequest(capturePasses, request.outputW(), request.outputH(), request.antiAliasingMode().supersampleScale(), request.previewCapture(), request.advancedNormals());
		CapturePassGraph passGraph = CapturePassGraph.plan(captureRequest);
		// The selection is snapshotted before it is cleared so it is not drawn into the capture.
		// The snapshot travels with the pending capture.
		ClientPoseState.SelectionSnapshot selectionSnapshot = ClientPoseState.snapshotSelection();
		ClientPoseState.clearSelection();
		clearCapturedDepth();

		pendingCapture = new PendingCapture(
			effectivePasses,
			capturePasses,
			request.antiAliasingMode(),
			request.advancedNormals(),
			selectionSnapshot,
			passGraph,
			validationReport,
			request.previewCapture(),
			irisShadersActiveAtStart,
			request.outputW(),
			request.outputH(),
			request.warmupTicks(),
			request.onComplete()
		);
		RenderDebug.exportFramebuffer("start-capture",
			"requested={} capture={} output={}x{} ssaa={} target={}x{} windowFb={} maxTexture={} iris={} sodium={} voxy={} dhLoaded={} dhActive={} gl={}",
			effectivePasses,
			capturePasses,
			request.outputW(),
			request.outputH(),
			request.antiAliasingMode().supersampleScale(),
			targetW,
			targetH,
			RenderDebug.framebuffer(fb),
			maxTextureSize,
			irisShadersActiveAtStart,
			RenderBackendCompat.isSodiumLoaded(),
			RenderBackendCompat.isVoxyLoaded(),
			RenderBackendCompat.isDistantHorizonsLoaded(),
			RenderBackendCompat.isDistantHorizonsActive(),
			RenderDebug.glState());
		// Glint time and entity tick progress are pinned before the capture starts so that every
		// pass renders the same frame of animation.
		RenderPassCapture.freezeGlintAnimation = true;
		RenderPassCapture.frozenGlintTimeMs = net.minecraft.class_156.method_658();
		pendingCapture.frozenEntityTickProgress = client.method_61966().method_60637(false);
		// pendingCapture must be assigned first, because the freeze, override and scheduling steps
		// all receive it.
		freezeExportEnvironment(client, pendingCapture);
		freezeClientEntitiesForExport(client);
		applyCaptureOverrides(client, pendingCapture);
		scheduleInitialCapturePhase(client, pendingCapture);
	}

	private static EnumSet<ExportPass> copyPasses(EnumSet<ExportPass> passes) {
		EnumSet<ExportPass> copy = EnumSet.noneOf(ExportPass.class);
		if (passes != null) {
			copy.addAll(passes);
		}
		return copy;
	}

	private static EnumSet<ExportPass> expandCapturePasses(EnumSet<ExportPass> requestedPasses, boolean previewCapture, boolean irisShadersActive) {
		EnumSet<ExportPass> capturePasses = copyPasses(requestedPasses);
		if (!irisShadersActive || capturePasses.isEmpty()) {
			return capturePasses;
		}

		// With Iris active, NORMALS alone gets NO_SKY added as a scene mask pass. Nothing is added
		// if a mask output is already requested.
		if (capturePasses.contains(ExportPass.NORMALS) && !containsIrisSceneMaskOutput(capturePasses)) {
			capturePasses.add(ExportPass.NO_SKY);
		}

		// A preview with any mask output captures all four mask passes together.
		if (previewCapture && containsIrisSceneMaskOutput(capturePasses)) {
			capturePasses.add(ExportPass.NO_SKY);
			capturePasses.add(ExportPass.BLOCKS_ONLY);
			capturePasses.add(ExportPass.ENTITIES_ONLY);
			capturePasses.add(ExportPass.ENTITY_MASK);
		}

		return capturePasses;
	}

	private static boolean containsIrisSceneMaskOutput(EnumSet<ExportPass> passes) {
		return passes != null && (passes.contains(ExportPass.NO_SKY)
			|| passes.contains(ExportPass.BLOCKS_ONLY)
			|| passes.contains(ExportPass.ENTITIES_ONLY)
			|| passes.contains(ExportPass.ENTITY_MASK));
	}

	private static void initializeLayerStatuses(EnumSet<ExportPass> requestedPasses) {
		lastLayerStatuses.clear();
		// A null set leaves the statuses empty rather than stale from the previous capture.
		if (requestedPasses == null) {
			return;
		}
		for (ExportPass pass : requestedPasses) {
			lastLayerStatuses.put(pass, LayerStatus.ready());
		}
	}

	private static void applyValidationReport(CaptureValidationReport report) {
		if (report == null) {
			return;
		}
		// Each failure is recorded under its own pass. A later failure for the same pass replaces
		// an earlier one.
		for (CaptureFailure failure : report.failuresByPass().values()) {
			lastLayerStatuses.put(failure.pass(), LayerStatus.of(failure));
		}
	}

}
