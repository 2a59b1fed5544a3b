package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.render.compat.CaptureRenderContext;
import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

@Environment(EnvType.CLIENT)
public final class RenderExportController {
	private static final Path EXPORT_DIR_DEFAULT = FabricLoader.getInstance().getConfigDir().resolve("mannequin_exports");
	private static final Path EXPORT_DIR_FILE = FabricLoader.getInstance().getConfigDir().resolve("mannequin_export_dir.txt");
	/**
	 * Runs during static init, so EXPORT_DIR_DEFAULT and EXPORT_DIR_FILE must stay declared above
	 * this field or the loader would see them as null.
	 */
	private static Path exportDirectory = loadExportDirectorySetting();
	private static boolean prefEntitiesOnlyIncludeMannequins = true;
	private static boolean prefEntitiesOnlyIncludeOtherEntities = false;
	private static boolean prefAoMapIncludeMannequins = true;
	private static boolean prefAoMapIncludeOtherEntities = true;

	private static PendingCapture pendingCapture;
	private static final ReviewFreezeState reviewFreezeState;

	@Environment(EnvType.CLIENT)
	public enum ExportPass{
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

		public String fileSuffix(){
			return this.fileSuffix;
		}
	}

	@Environment(EnvType.CLIENT)
	private enum EntityFilterMode{
		ALL,
		MANNEQUINS_ONLY,
		OTHER_ENTITIES_ONLY,
		NONE
	}

	/**
	 * Averages in premultiplied form so a transparent pixel does not darken the result. Opaque red
	 * 0xFFFF0000 with 0x00000000 gives alpha (255+1)/2 = 128 and red 65025/255 = 255, so
	 * 0x80FF0000.
	 */
	private static int averageArgb(int a, int b){
		int aa = (a >>> 24) & 0xFF;
		int ba = (b >>> 24) & 0xFF;
		int sumA = aa + ba;

		int sumPremulR = ((a >>> 16) & 0xFF) * aa + ((b >>> 16) & 0xFF) * ba;
		int sumPremulG = ((a >>> 8) & 0xFF) * aa + ((b >>> 8) & 0xFF) * ba;
		int sumPremulB = (a & 0xFF) * aa + (b & 0xFF) * ba;

		return packPremultipliedAverageArgb(sumA, sumPremulR, sumPremulG, sumPremulB, 2);
	}

	private static int blendArgb(int base, int target, float t){
		float tt = clamp01(t);
		int ba = (base >>> 24) & 0xFF;
		int br = (base >>> 16) & 0xFF;
		int bg = (base >>> 8) & 0xFF;
		int bb = base & 0xFF;

		int ta = (target >>> 24) & 0xFF;
		int tr = (target >>> 16) & 0xFF;
		int tg = (target >>> 8) & 0xFF;
		int tb = target & 0xFF;

		int outA = clamp((int)(ba + (ta - ba) * tt + 0.5f), 0, 255);
		// A fully transparent result returns 0 here because the premultiplied values below are
		// divided by outA.
		if(outA == 0){
			return 0;
		}

		// Colours are interpolated premultiplied by alpha and then divided by the blended alpha,
		// so a transparent endpoint does not pull the colour toward black.
		float premulR = br * ba + ((tr * ta) - (br * ba)) * tt;
		float premulG = bg * ba + ((tg * ta) - (bg * ba)) * tt;
		float premulB = bb * ba + ((tb * ta) - (bb * ba)) * tt;

		int outR = clamp((int)((premulR / outA) + 0.5f), 0, 255);
		int outG = clamp((int)((premulG / outA) + 0.5f), 0, 255);
		int outB = clamp((int)((premulB / outA) + 0.5f), 0, 255);
		return (outA << 24) | (outR << 16) | (outG << 8) | outB;
	}

	private static int packPremultipliedAverageArgb(int sumA, int sumPremulR, int sumPremulG, int sumPremulB, int count){
		// Adding half the divisor rounds to nearest. The sumA check avoids dividing by zero when
		// every sample is fully transparent.
		int outA = clamp((sumA + (count >> 1)) / count, 0, 255);
		if(sumA == 0 || outA == 0){
			return 0;
		}

		int outR = clamp((sumPremulR + (sumA >> 1)) / sumA, 0, 255);
		int outG = clamp((sumPremulG + (sumA >> 1)) / sumA, 0, 255);
		int outB = clamp((sumPremulB + (sumA >> 1)) / sumA, 0, 255);
		return (outA << 24) | (outR << 16) | (outG << 8) | outB;
	}

	private static int packPremultipliedAverageAbgr(int sumA, int sumPremulR, int sumPremulG, int sumPremulB, int count){
		int argb = packPremultipliedAverageArgb(sumA, sumPremulR, sumPremulG, sumPremulB, count);
		return argbToAbgr(argb);
	}

	private static float clamp01(float value){
		if(value < 0.0f){
			return 0.0f;
		}
		return Math.min(value, 1.0f);
	}

	private static Path ensureExportDirectory() throws IOException{
		Path dir = getExportDirectory();
		Files.createDirectories(dir);
		return dir;
	}

	private static Path getExportDirectory(){
		if(exportDirectory == null){
			exportDirectory = EXPORT_DIR_DEFAULT;
		}
		return exportDirectory;
	}

	private static String getExportDirectoryName(Path directory){
		Path dir = directory == null ? getExportDirectory() : directory;
		Path name = dir.getFileName();
		// A root path has no file name, so the whole path string is shown instead.
		return name == null ? dir.toString() : name.toString();
	}

	private static Path sanitizeExportDirectory(Path raw){
		if(raw == null){
			return EXPORT_DIR_DEFAULT;
		}
		// Relative paths are resolved against the working directory and normalized before saving.
		Path normalized = raw.toAbsolutePath().normalize();
		if(normalized.toString().isBlank()){
			return EXPORT_DIR_DEFAULT;
		}
		return normalized;
	}

	private static Path loadExportDirectorySetting(){
		if(!Files.exists(EXPORT_DIR_FILE)){
			return EXPORT_DIR_DEFAULT;
		}
		try{
			String text = Files.readString(EXPORT_DIR_FILE).trim();
			if(text.isEmpty()){
				return EXPORT_DIR_DEFAULT;
			}
			return sanitizeExportDirectory(Path.of(text));
		}catch(Exception ignored){
			return EXPORT_DIR_DEFAULT;
		}
	}

	private static void saveExportDirectorySetting(Path directory){
		try{
			Files.createDirectories(EXPORT_DIR_FILE.getParent());
			Files.writeString(EXPORT_DIR_FILE, sanitizeExportDirectory(directory).toString());
		}catch(IOException e){
			Mannequin.LOGGER.warn("Failed to save export directory setting", e);
		}
	}

	private static void chooseExportFolder(class_310 client, String title){
		if(client == null){
			return;
		}

		class_310 mc = client;
		// The folder dialog blocks until closed, so it runs on its own thread and sends messages
		// back through mc.execute instead of touching the client directly.
		Thread pickerThread = new Thread(() -> {
			try{
				String selectedPath = TinyFileDialogs.tinyfd_selectFolderDialog(title, getExportDirectory().toString());
				// A null or blank result means the dialog was cancelled; the current folder and
				// saved setting stay unchanged.
				if(selectedPath == null || selectedPath.isBlank()){
					return;
				}
				Path selected = sanitizeExportDirectory(Path.of(selectedPath));
				Files.createDirectories(selected);

				exportDirectory = selected;
				saveExportDirectorySetting(selected);

				mc.execute(() -> ShotCameraHelper.showCameraMessage(mc, "Export folder set to " + selected));
			}catch(InvalidPathException | IOException e){
				mc.execute(() -> ShotCameraHelper.showCameraMessage(mc, "Invalid export folder"));
			}
		}, "Posely-FolderPicker");
		// As a daemon thread, an open dialog does not keep the process alive on exit.
		pickerThread.setDaemon(true);
		pickerThread.start();
	}

	private static void freezeExportEnvironment(class_310 client, PendingCapture p){
		if(client == null || client.field_1687 == null || p == null){
			return;
		}
		if(p.environmentFrozen){
			return;
		}

		// Saves every value it is about to override so restoreExportEnvironment can put them back;
		// the environmentFrozen check keeps a second call from saving already-frozen values.
		p.prevSunLocked = SunController.isLocked();
		p.prevSunAngle = SunController.getLockedAngle();
		p.prevTemporaryEnvironmentSunLock = RenderPassCapture.temporaryEnvironmentSunLock;
		p.prevCloudFrozen = CloudController.isFrozen();
		p.prevCloudWorldTime = CloudController.getFrozenWorldTime();
		p.prevCloudTickProgress = CloudController.getFrozenTickProgress();

		// Sample the current time of day and lock the sun to it.
		long timeOfDay = client.field_1687.method_8532();
		SunController.setAngleDegrees(timeOfDayToSkyAngleDegrees(timeOfDay));
		// Stays true if it was already true, and also becomes true when the sun was not locked
		// before, so the lock can be undone later.
		RenderPassCapture.temporaryEnvironmentSunLock = p.prevTemporaryEnvironmentSunLock || !p.prevSunLocked;

		// An existing cloud freeze is kept at its own time instead of being moved to the current
		// one.
		if(p.prevCloudFrozen){
			CloudController.freeze(p.prevCloudWorldTime, p.prevCloudTickProgress);
		}else{
			CloudController.freeze(client.field_1687.method_75260(), client.method_61966().method_60637(false));
		}

		p.environmentFrozen = true;
	}

	private static void restoreExportEnvironment(PendingCapture p){
		if(p == null || !p.environmentFrozen){
			return;
		}

		// The saved angle is multiplied by 360 before going back through setAngleDegrees.
		SunController.setAngleDegrees(p.prevSunAngle * 360.0f);
		SunController.setLocked(p.prevSunLocked);
		RenderPassCapture.temporaryEnvironmentSunLock = p.prevTemporaryEnvironmentSunLock;

		if(p.prevCloudFrozen){
			CloudController.freeze(p.prevCloudWorldTime, p.prevCloudTickProgress);
		}else{
			CloudController.unfreeze();
		}

		p.environmentFrozen = false;
	}

	private static void freezeReviewSession(class_310 client){
		if(client == null || client.field_1687 == null || reviewFreezeState.active){
			return;
		}

		reviewFreezeState.prevSunLocked = SunController.isLocked();
		reviewFreezeState.prevSunAngle = SunController.getLockedAngle();
		reviewFreezeState.prevTemporaryEnvironmentSunLock = RenderPassCapture.temporaryEnvironmentSunLock;
		reviewFreezeState.prevCloudFrozen = CloudController.isFrozen();
		reviewFreezeState.prevCloudWorldTime = CloudController.getFrozenWorldTime();
		reviewFreezeState.prevCloudTickProgress = CloudController.getFrozenTickProgress();
		reviewFreezeState.frozenEntityTickProgress = client.method_61966().method_60637(false);

		SunController.setAngleDegrees(timeOfDayToSkyAngleDegrees(client.field_1687.method_8532()));
		RenderPassCapture.temporaryEnvironmentSunLock = reviewFreezeState.prevTemporaryEnvironmentSunLock || !reviewFreezeState.prevSunLocked;
		// Unlike the export freeze, clouds always freeze at the current time here; any earlier
		// freeze is restored in restoreReviewFreeze.
		CloudController.freeze(client.field_1687.method_75260(), client.method_61966().method_60637(false));

		reviewFreezeState.active = true;
	}

	private static void restoreReviewFreeze(){
		if(!reviewFreezeState.active){
			return;
		}

		class_310 client = class_310.method_1551();
		// Entities are restored before the snapshots are cleared below, since clearing first would
		// leave nothing to apply.
		restoreFrozenEntities(client, reviewFreezeState.entitySnapshots);

		SunController.setAngleDegrees(reviewFreezeState.prevSunAngle * 360.0f);
		SunController.setLocked(reviewFreezeState.prevSunLocked);
		RenderPassCapture.temporaryEnvironmentSunLock = reviewFreezeState.prevTemporaryEnvironmentSunLock;

		if(reviewFreezeState.prevCloudFrozen){
			CloudController.freeze(reviewFreezeState.prevCloudWorldTime, reviewFreezeState.prevCloudTickProgress);
		}else{
			CloudController.unfreeze();
		}

		reviewFreezeState.entitySnapshots.clear();
		reviewFreezeState.active = false;
	}

	private static void restoreFrozenEntities(class_310 client, Map<Integer, EntityFreezeSnapshot> snapshots){
		if(client == null || client.field_1687 == null || snapshots == null || snapshots.isEmpty()){
			return;
		}

		for(class_1297 entity : client.field_1687.method_18112()){
			if(entity == null || entity.method_31481()){
				continue;
			}
			// Entities with no snapshot, such as ones that appeared after the freeze, are left as
			// they are.
			EntityFreezeSnapshot snapshot = snapshots.get(entity.method_5628());
			if(snapshot == null){
				continue;
			}
			snapshot.apply(entity);
		}
	}

	private static float timeOfDayToSkyAngleDegrees(long timeOfDay){
		// floorMod keeps negative times in 0..23999, and the 0.25 offset shifts the angle.
		// Examples: 0 -> 90 degrees, 6000 -> 180, -1000 -> 23000 -> 75.
		long dayTicks = Math.floorMod(timeOfDay, 24000L);
		float skyAngle = ((float)dayTicks / 24000.0f + 0.25f) % 1.0f;
		return skyAngle * 360.0f;
	}

	private static void freezeReviewEntities(class_310 client){
		if(client == null || client.field_1687 == null || !reviewFreezeState.active){
			return;
		}

		for(class_1297 entity : client.field_1687.method_18112()){
			if(entity == null || entity.method_31481()){
				continue;
			}
			// computeIfAbsent captures each entity the first time it is seen, so later calls
			// reapply that first state; entities that show up later are frozen from when they
			// appear.
			EntityFreezeSnapshot snapshot = reviewFreezeState.entitySnapshots.computeIfAbsent(entity.method_5628(), ignored -> EntityFreezeSnapshot.capture(entity));
			snapshot.apply(entity);
		}
	}

	private static void freezeClientEntitiesForExport(class_310 client){
		PendingCapture p = pendingCapture;
		if(client == null || client.field_1687 == null || p == null){
			return;
		}

		for(class_1297 entity : client.field_1687.method_18112()){
			if(entity == null || entity.method_31481()){
				continue;
			}
			EntityFreezeSnapshot snapshot = p.frozenEntitySnapshots.computeIfAbsent(entity.method_5628(), ignored -> EntityFreezeSnapshot.capture(entity));
			snapshot.apply(entity);
		}
	}

	/**
	 * Rec. 709 weights on 0..255 channels give a value in 0..1; alpha is ignored.
	 */
	private static float luminance(int argb){
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;
		return (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255.0f;
	}

	private static int clamp(int value, int min, int max){
		return Math.max(min, Math.min(max, value));
	}

	private static float clamp(float value, float min, float max){
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Snaps the normal to its dominant axis; ties go to x, then y. Components map -1 -> 0, 0 ->
	 * 127 (truncated from 127.5), 1 -> 255, so (0.2, -0.9, 0.1) gives {127, 0, 127}.
	 */
	private static int[] encodeDirectionalNormal(float nx, float ny, float nz){
		float ax = Math.abs(nx);
		float ay = Math.abs(ny);
		float az = Math.abs(nz);
		float qx = 0.0f;
		float qy = 0.0f;
		float qz = 0.0f;

		if(ax >= ay && ax >= az){
			qx = nx >= 0.0f ? 1.0f : -1.0f;
		}else if(ay >= az){
			qy = ny >= 0.0f ? 1.0f : -1.0f;
		}else{
			qz = nz >= 0.0f ? 1.0f : -1.0f;
		}

		return new int[]{
			(int)((qx * 0.5f + 0.5f) * 255.0f),
			(int)((qy * 0.5f + 0.5f) * 255.0f),
			(int)((qz * 0.5f + 0.5f) * 255.0f)
		};
	}

	private static float[] viewToWorldNormal(float nx, float ny, float nz, float camYaw, float camPitch){
		class_243 forward = class_243.method_1030(camPitch, camYaw).method_1029();
		class_243 worldUp = new class_243(0, 1, 0);

		class_243 right = worldUp.method_1036(forward);
		// Looking straight up or down leaves right near zero length, so a fixed X axis is used
		// instead of normalizing a degenerate vector.
		if(right.method_1027() < 1.0e-8){
			right = new class_243(1, 0, 0);
		}else{
			right = right.method_1029();
		}

		class_243 up = forward.method_1036(right);
		if(up.method_1027() < 1.0e-8){
			up = worldUp;
		}else{
			up = up.method_1029();
		}

		class_243 world = right.method_1021(nx).method_1019(up.method_1021(ny)).method_1019(forward.method_1021(nz));
		double len2 = world.method_1027();
		// A near-zero result is returned unnormalized rather than divided by its tiny length.
		if(len2 > 1.0e-10){
			world = world.method_1021(1.0 / Math.sqrt(len2));
		}

		return new float[]{ (float)world.field_1352, (float)world.field_1351, (float)world.field_1350 };
	}

	private static int packAbgr(int a, int r, int g, int b){
		// Red and blue swap places: ARGB 0xFF112233 becomes ABGR 0xFF332211.
		return ((a & 0xFF) << 24) | ((b & 0xFF) << 16) | ((g & 0xFF) << 8) | (r & 0xFF);
	}

	private static int argbToAbgr(int argb){
		int a = (argb >>> 24) & 0xFF;
		int r = (argb >>> 16) & 0xFF;
		int g = (argb >>> 8) & 0xFF;
		int b = argb & 0xFF;
		return packAbgr(a, r, g, b);
	}

	private static void applyCaptureOverrides(class_310 client, PendingCapture p){
		// Guarded so a second call does not overwrite the saved HUD and shadow values with the
		// capture ones.
		if(p.overridesApplied){
			return;
		}
		p.prevHudHidden = client.field_1690.field_1842;
		p.prevRenderShadows = client.field_1690.method_42435().method_41753();

		client.field_1690.field_1842 = true;
		client.field_1690.method_42435().method_41748(false);
		p.overridesApplied = true;
	}

	private static void restoreCaptureOverrides(class_310 client, PendingCapture p){
		if(!p.overridesApplied){
			return;
		}
		client.field_1690.field_1842 = p.prevHudHidden;
		client.field_1690.method_42435().method_41748(p.prevRenderShadows);
		p.overridesApplied = false;
	}

	private static void applyEntityShadowModeForCaptureFrame(class_310 client){
		if(client == null){
			return;
		}
		client.field_1690.method_42435().method_41748(shouldRenderEntityShadowsForCurrentCaptureFrame());
	}

	private static void restoreEntityShadowModeAfterCaptureFrame(class_310 client, PendingCapture p){
		if(client == null || p == null){
			return;
		}
		// While capture overrides are active, shadows go back to the capture default of off;
		// otherwise the player's saved setting returns.
		client.field_1690.method_42435().method_41748(p.overridesApplied ? false : p.prevRenderShadows);
	}

	private static boolean shouldRenderEntityShadowsForCurrentCaptureFrame(){
		// Entity shadows are drawn only in frames that show full terrain and entities, outside the
		// part colour pass.
		return !RenderPassCapture.suppressTerrain
			&& !RenderPassCapture.terrainDepthOnly
			&& !RenderPassCapture.suppressAllEntities
			&& !RenderPassCapture.partColorPassActive;
	}

	private static boolean shouldBypassShadersForVanilla(PendingCapture p){
		return p != null && p.irisShadersActiveAtStart && needsVanillaDepthCapture(p);
	}

	private static boolean shouldCaptureCurrentPhaseFromOuterFrame(PendingCapture p){
		if(p == null || !isIrisShadersActive() || !needsShaderSceneColor(p)){
			return false;
		}
		return p.phase == CapturePhase.SHADER_VANILLA
			|| p.phase == CapturePhase.SHADER_BLOCKS_ONLY
			|| (p.phase == CapturePhase.SKY_ONLY && shouldCaptureSkyOnlyWithShaderPack(p))
			|| (p.phase == CapturePhase.VANILLA && !shouldBypassShadersForVanilla(p));
	}

	private static boolean shouldDiscardOuterFrameForFarTerrainSettle(PendingCapture p, CaptureRenderContext context){
		// Voxy settling discards exactly one outer frame per phase; the Distant Horizons wait can
		// discard frames again and again until it reports ready.
		if(p != null && p.voxyOuterFrameSettledPhase != p.phase){
			if(RenderBackendCompat.shouldSettleVoxyTerrain(context)){
				p.voxyOuterFrameSettledPhase = p.phase;
				return true;
			}
			return RenderBackendCompat.shouldWaitForDistantHorizonsTerrain(context);
		}
		if(RenderBackendCompat.shouldWaitForDistantHorizonsTerrain(context)){
			return true;
		}
		return false;
	}

	private static boolean shouldCaptureSkyOnlyWithShaderPack(PendingCapture p){
		return p != null && p.irisShadersActiveAtStart && p.passes.contains(ExportPass.SKY_ONLY);
	}

	private static boolean needsShaderSceneColor(PendingCapture p){
		return p != null
			&& p.irisShadersActiveAtStart
			&& (p.passes.contains(ExportPass.VANILLA) || shouldUseIrisSceneColorMasks(p));
	}

	private static boolean shouldUseIrisSceneColorMasks(PendingCapture p){
		return p != null && p.irisShadersActiveAtStart && (
			p.passes.contains(ExportPass.NO_SKY)
			|| p.passes.contains(ExportPass.SKY_ONLY)
			|| p.passes.contains(ExportPass.BLOCKS_ONLY)
			|| p.passes.contains(ExportPass.ENTITIES_ONLY)
			|| p.passes.contains(ExportPass.ENTITY_MASK));
	}

	private static boolean needsPrimaryShaderSceneSnapshot(PendingCapture p){
		return p != null
			&& p.irisShadersActiveAtStart
			&& (p.passes.contains(ExportPass.NO_SKY) || p.passes.contains(ExportPass.ENTITIES_ONLY) || p.passes.contains(ExportPass.ENTITY_MASK));
	}

	private static boolean shouldDeriveCurrentPhaseWithoutRender(PendingCapture p){
		// With scene colour masks in use, the NO_SKY image is built from captured scene colour
		// instead of a render of its own.
		return shouldUseIrisSceneColorMasks(p)
			&& p.phase == CapturePhase.NO_SKY;
	}

	private static boolean shouldBypassShadersForEntityPhase(PendingCapture p){
		if(p == null || !p.irisShadersActiveAtStart){
			return false;
		}

		// Order matters: the scene colour mask check wins before the ENTITIES_ONLY exclusion
		// below.
		if(shouldUseIrisSceneColorMasks(p)){
			return true;
		}

		if(p.passes.contains(ExportPass.ENTITIES_ONLY)){
			return false;
		}

		return p.passes.contains(ExportPass.ENTITY_MASK) || p.passes.contains(ExportPass.PART_MAP);
	}

	private static boolean shouldSuppressFarTerrainForShaderMaskPass(){
		return false;
	}

	private static void applyEntityFilterMode(EntityFilterMode mode){
		// ALL clears all three flags; each other mode sets exactly one of them.
		RenderPassCapture.renderOnlyMannequins = mode == EntityFilterMode.MANNEQUINS_ONLY;
		RenderPassCapture.suppressAllEntities = mode == EntityFilterMode.NONE;
		RenderPassCapture.suppressMannequins = mode == EntityFilterMode.OTHER_ENTITIES_ONLY;
	}

	/**
	 * The mode follows the two AO preferences: both on gives ALL, neither gives NONE.
	 */
	private static EntityFilterMode aoEntityFilterMode(){
		if(prefAoMapIncludeMannequins && prefAoMapIncludeOtherEntities){
			return EntityFilterMode.ALL;
		}
		if(prefAoMapIncludeMannequins){
			return EntityFilterMode.MANNEQUINS_ONLY;
		}
		if(prefAoMapIncludeOtherEntities){
			return EntityFilterMode.OTHER_ENTITIES_ONLY;
		}
		return EntityFilterMode.NONE;
	}

	private static EntityFilterMode entitiesOnlyFilterMode(){
		return entityFilterMode(prefEntitiesOnlyIncludeMannequins, prefEntitiesOnlyIncludeOtherEntities);
	}

}
