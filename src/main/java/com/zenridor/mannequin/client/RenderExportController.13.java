package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;

@Environment(EnvType.CLIENT)
public final class RenderExportController {
    @Environment(EnvType.CLIENT)
    enum AntiAliasingMode {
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

        AntiAliasingMode next() {
            AntiAliasingMode[] vals = values();
            // This wraps around, so OFF.next() returns FXAA. The constant order is the cycle
            // order, while saved preferences use name(), so reordering does not break loading.
            return vals[(this.ordinal() + 1) % vals.length];
        }

        String label() { return this.label; }
        int supersampleScale() { return this.supersampleScale; }
        /**
         * This is true only for SSAA_2X and SSAA_4X, since FXAA, SMAA and OFF all use a scale of
         * 1.
         */
        boolean isSupersampled() { return this.supersampleScale > 1; }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Resolution mode for exports
    // ═══════════════════════════════════════════════════════════════

    @Environment(EnvType.CLIENT)
    enum ExportResolution {
        /**
         * A width or height of 0 means "use the window". resolveWidth and resolveHeight return the
         * window size for any non-positive dimension.
         */
        WINDOW("Window", 0, 0),       // 0 = use current window size
        HD_720("720p", 1280, 720),
        FHD_1080("1080p", 1920, 1080),
        QHD_1440("1440p", 2560, 1440),
        UHD_4K("4K", 3840, 2160);

        final String label; final int width; final int height;
        ExportResolution(String label, int w, int h) {
            this.label = label; this.width = w; this.height = h;
        }
        ExportResolution next() {
            ExportResolution[] vals = values();
            return vals[(this.ordinal() + 1) % vals.length];
        }
        /** Resolve actual output width given the current window width. */
        int resolveWidth(int windowW) { return width > 0 ? width : windowW; }
        /** Resolve actual output height given the current window height. */
        int resolveHeight(int windowH) { return height > 0 ? height : windowH; }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Export pass enum
    // ═══════════════════════════════════════════════════════════════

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
        ExportPass(String fileSuffix) { this.fileSuffix = fileSuffix; }
        public String fileSuffix() { return fileSuffix; }
    }

    private static boolean exportPrefsDirty = false;
    private static long exportPrefsDirtySinceMs = 0L;

    private static final Path EXPORT_PREFS_FILE = FabricLoader.getInstance()
        .getConfigDir().resolve("mannequin_export_prefs.json");

    // ═══════════════════════════════════════════════════════════════
    //  Preference state (loaded from config)
    // ═══════════════════════════════════════════════════════════════

    private static boolean prefAdvancedNormals = false;
    static float prefDepthStart = 0.0F;
    static float prefDepthEnd = 128.0F;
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
    private static float prefAoMapStrength = 1.0F;
    private static AntiAliasingMode prefAntiAliasingMode = AntiAliasingMode.FXAA;
    private static ExportResolution prefResolution = ExportResolution.WINDOW;

    @Environment(EnvType.CLIENT)
    private enum EntityFilterMode {
        ALL,
        MANNEQUINS_ONLY,
        OTHER_ENTITIES_ONLY,
        NONE
    }

    private static EntityFilterMode entityMaskFilterMode() {
        return entityFilterMode(prefEntityMaskIncludeMannequins, prefEntityMaskIncludeOtherEntities);
    }

    private static EntityFilterMode partMapFilterMode() {
        return entityFilterMode(prefPartMapIncludeMannequins, prefPartMapIncludeOtherEntities);
    }

    /**
     * This maps the two include flags to four modes, for example false/true gives
     * OTHER_ENTITIES_ONLY and false/false gives NONE.
     */
    private static EntityFilterMode entityFilterMode(boolean includeMannequins, boolean includeOtherEntities) {
        if (includeMannequins && includeOtherEntities) return EntityFilterMode.ALL;
        if (includeMannequins) return EntityFilterMode.MANNEQUINS_ONLY;
        if (includeOtherEntities) return EntityFilterMode.OTHER_ENTITIES_ONLY;
        return EntityFilterMode.NONE;
    }

    /**
     * Priority is ENTITIES_ONLY, then ENTITY_MASK, then PART_MAP. With none of these requested,
     * every entity is rendered.
     */
    private static EntityFilterMode primaryEntityPhaseFilterMode(PendingCapture p) {
        if (p.passes.contains(ExportPass.ENTITIES_ONLY)) return entitiesOnlyFilterMode();
        if (p.passes.contains(ExportPass.ENTITY_MASK)) return entityMaskFilterMode();
        if (p.passes.contains(ExportPass.PART_MAP)) return partMapFilterMode();
        return EntityFilterMode.ALL;
    }

    private static boolean needsEntityCapture(PendingCapture p) {
        return p.passes.contains(ExportPass.ENTITIES_ONLY) || p.passes.contains(ExportPass.ENTITY_MASK);
    }

    private static boolean needsTerrainMaskCapture(PendingCapture p) {
        return shouldUseIrisSceneColorMasks(p)
            && (p.passes.contains(ExportPass.NO_SKY) || p.passes.contains(ExportPass.BLOCKS_ONLY));
    }

    private static boolean needsMannequinMaskCapture(PendingCapture p) {
        return shouldUseIrisSceneColorMasks(p)
            && (p.passes.contains(ExportPass.NO_SKY)
            || (p.passes.contains(ExportPass.ENTITIES_ONLY) && prefEntitiesOnlyIncludeMannequins)
            || (p.passes.contains(ExportPass.ENTITY_MASK) && prefEntityMaskIncludeMannequins));
    }

    private static boolean needsOtherEntityMaskCapture(PendingCapture p) {
        return shouldUseIrisSceneColorMasks(p)
            && (p.passes.contains(ExportPass.NO_SKY)
            || (p.passes.contains(ExportPass.ENTITIES_ONLY) && prefEntitiesOnlyIncludeOtherEntities)
            || (p.passes.contains(ExportPass.ENTITY_MASK) && prefEntityMaskIncludeOtherEntities));
    }

    /**
     * A null capture returns false. Otherwise this stays true until every required mannequin and
     * other-entity mask phase has been captured.
     */
    private static boolean needsMoreIrisSceneMaskCaptures(PendingCapture p) {
        return p != null
            && ((needsMannequinMaskCapture(p) && !p.mannequinMaskPhaseCaptured)
            || (needsOtherEntityMaskCapture(p) && !p.otherEntityMaskPhaseCaptured));
    }

    private static boolean shouldSplitIrisEntityMaskPhase(PendingCapture p) {
        return p != null
            && p.irisShadersActiveAtStart
            && p.passes.contains(ExportPass.ENTITIES_ONLY)
            && p.passes.contains(ExportPass.ENTITY_MASK);
    }

    /**
     * When Iris scene color masks are in use this is always false. Otherwise a separate phase is
     * used only when both entity passes are requested and either Iris shaders were active at start
     * or the two passes filter entities differently.
     */
    private static boolean shouldUseSeparateEntityMaskPhase(PendingCapture p) {
        if (shouldUseIrisSceneColorMasks(p)) return false;
        return p.passes.contains(ExportPass.ENTITY_MASK)
            && p.passes.contains(ExportPass.ENTITIES_ONLY)
            && (shouldSplitIrisEntityMaskPhase(p)
            || entitiesOnlyFilterMode() != entityMaskFilterMode());
    }

    /**
     * Flags are set before the phase changes. The sky is kept, terrain is suppressed and shaders
     * are bypassed, so the mask frame contains only the filtered entities.
     */
    private static void scheduleEntityMaskPass(PendingCapture p) {
        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressTerrain = true;
        applyEntityFilterMode(entityMaskFilterMode());
        RenderPassCapture.bypassShaders = true;
        armDepthCapture(true, true);
        setPhase(p, CapturePhase.PREPARE_ENTITY_MASK_COLOR);
    }

    private static boolean needsVanillaDepthCapture(PendingCapture p) {
        return needsVanillaDepthCapture(p.passes)
            || needsEntityOcclusionDepth(p)
            || needsIrisSceneDepthMasks(p);
    }

    private static boolean needsEntityOcclusionDepth(PendingCapture p) {
        return p != null && (p.passes.contains(ExportPass.ENTITIES_ONLY)
            || p.passes.contains(ExportPass.ENTITY_MASK));
    }

    private static boolean needsIrisSceneDepthMasks(PendingCapture p) {
        return shouldUseIrisSceneColorMasks(p)
            && (p.passes.contains(ExportPass.NO_SKY)
            || p.passes.contains(ExportPass.BLOCKS_ONLY)
            || p.passes.contains(ExportPass.ENTITIES_ONLY)
            || p.passes.contains(ExportPass.ENTITY_MASK));
    }

    private static boolean needsNormalMapCloudlessDepthCapture(PendingCapture p) {
        return p.passes.contains(ExportPass.NORMALS)
            && !shouldUsePrimarySceneDepthForNormals(p);
    }

    private static boolean needsCloudlessDepthCapture(PendingCapture p) {
        return p != null
            && (needsNormalMapCloudlessDepthCapture(p)
            || p.passes.contains(ExportPass.DEPTH_MAP));
    }

    /**
     * Primary scene depth is used for normals only in non-preview captures that had Iris shaders
     * active at start, use scene color masks and recorded a positive scene capture size. In every
     * other case NORMALS needs its own cloudless depth capture.
     */
    private static boolean shouldUsePrimarySceneDepthForNormals(PendingCapture p) {
        return p != null
            && !p.previewCapture
            && p.irisShadersActiveAtStart
            && shouldUseIrisSceneColorMasks(p)
            && p.irisSceneCaptureW > 0
            && p.irisSceneCaptureH > 0;
    }

    /**
     * This applies only when Iris shaders were active at start and the export needs both shader
     * scene color and vanilla depth, with shaders bypassed for the vanilla phase.
     */
    private static boolean needsSeparateShaderVanillaPass(PendingCapture p) {
        return p != null
            && p.irisShadersActiveAtStart
            && needsShaderSceneColor(p)
            && needsVanillaDepthCapture(p)
            && shouldBypassShadersForVanilla(p);
    }

    /**
     * A depth-only vanilla phase applies when depth is needed but neither VANILLA nor AO_MAP color
     * is requested and no shader scene color is needed.
     */
    private static boolean shouldUseVanillaPhaseForDepthOnly(PendingCapture p) {
        return p != null
            && needsVanillaDepthCapture(p)
            && !p.passes.contains(ExportPass.VANILLA)
            && !p.passes.contains(ExportPass.AO_MAP)
            && !needsShaderSceneColor(p);
    }

    /**
     * This overload looks only at the requested passes. The PendingCapture overload also adds
     * entity occlusion depth and Iris scene depth masks.
     */
    private static boolean needsVanillaDepthCapture(EnumSet<ExportPass> passes) {
        return passes.contains(ExportPass.NORMALS)
            || passes.contains(ExportPass.DEPTH_MAP)
            || passes.contains(ExportPass.AO_MAP);
    }

    private static boolean needsBlocksOnlyCapture(PendingCapture p) {
        return p.passes.contains(ExportPass.BLOCKS_ONLY);
    }

    private static boolean shouldPrepareVanillaCaptureFrame(PendingCapture p) {
        return needsVanillaDepthCapture(p);
    }

    private static boolean shouldMaskEntitiesOnlyBackground() {
        return true;
    }

    private static boolean shouldMaskBlocksOnlyBackground() {
        return true;
    }

    /**
     * Every RenderPassCapture flag must be returned to neutral here, with -1 as the cleared entity
     * id. Any new flag needs a matching reset, or it leaks into later frames.
     */
    private static void resetRenderPassFlags() {
        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressClouds = false;
        RenderPassCapture.suppressTerrain = false;
        RenderPassCapture.suppressFarTerrain = false;
        RenderPassCapture.suppressParticles = false;
        RenderPassCapture.terrainDepthOnly = false;
        RenderPassCapture.renderOnlyMannequins = false;
        RenderPassCapture.renderOnlyEntityId = -1;
        RenderPassCapture.suppressAllEntities = false;
        RenderPassCapture.suppressMannequins = false;
        RenderPassCapture.captureDepthThisFrame = false;
        RenderPassCapture.lenientDepthCapture = false;
        RenderPassCapture.bypassShaders = false;
        RenderPassCapture.bypassShadersForDepthCapture = false;
        RenderPassCapture.partColorPassActive = false;
        RenderPassCapture.suppressShading = false;
        RenderPassCapture.suppressBlockAmbientOcclusion = false;
        RenderPassCapture.suppressBlockMeshShading = false;
        RenderPassCapture.forceFullBrightLightmap = false;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Preference loading
    // ═══════════════════════════════════════════════════════════════

    private static void loadExportPrefs() {
        // A missing file, or one that is blank after trimming, leaves every preference at its
        // default.
        if (!Files.exists(EXPORT_PREFS_FILE)) return;
        try {
            String json = Files.readString(EXPORT_PREFS_FILE).trim();
            if (json.isEmpty()) return;
            // This throws if the top level is not a JSON object. Any exception below goes to the
            // outer catch, which logs it, and keys already read before the failing one stay
            // applied.
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            if (obj.has("advancedNormals")) prefAdvancedNormals = obj.get("advancedNormals").getAsBoolean();
            if (obj.has("depthMapStart")) prefDepthStart = obj.get("depthMapStart").getAsFloat();
            if (obj.has("depthMapEnd")) prefDepthEnd = obj.get("depthMapEnd").getAsFloat();
            if (obj.has("depthMapInvert")) prefDepthInvert = obj.get("depthMapInvert").getAsBoolean();
            if (obj.has("entitiesOnlyIncludeMannequins")) prefEntitiesOnlyIncludeMannequins = obj.get("entitiesOnlyIncludeMannequins").getAsBoolean();
            if (obj.has("entitiesOnlyIncludeOtherEntities")) prefEntitiesOnlyIncludeOtherEntities = obj.get("entitiesOnlyIncludeOtherEntities").getAsBoolean();
            if (obj.has("entityMaskIncludeMannequins")) prefEntityMaskIncludeMannequins = obj.get("entityMaskIncludeMannequins").getAsBoolean();
            if (obj.has("entityMaskIncludeOtherEntities")) prefEntityMaskIncludeOtherEntities = obj.get("entityMaskIncludeOtherEntities").getAsBoolean();
            if (obj.has("partMapIncludeMannequins")) prefPartMapIncludeMannequins = obj.get("partMapIncludeMannequins").getAsBoolean();
            if (obj.has("partMapIncludeOtherEntities")) prefPartMapIncludeOtherEntities = obj.get("partMapIncludeOtherEntities").getAsBoolean();
            // Older exclusion keys are honoured only when the newer inclusion key is absent
            if (obj.has("entitiesOnlyExcludeOtherEntities") && !obj.has("entitiesOnlyIncludeOtherEntities"))
                prefEntitiesOnlyIncludeOtherEntities = !obj.get("entitiesOnlyExcludeOtherEntities").getAsBoolean();
            if (obj.has("entityMaskExcludeOtherEntities") && !obj.has("entityMaskIncludeOtherEntities"))
                prefEntityMaskIncludeOtherEntities = !obj.get("entityMaskExcludeOtherEntities").getAsBoolean();
            if (obj.has("partMapExcludeOtherEntities") && !obj.has("partMapIncludeOtherEntities"))
                prefPartMapIncludeOtherEntities = !obj.get("partMapExcludeOtherEntities").getAsBoolean();
            if (obj.has("aoMapIncludeMannequins")) prefAoMapIncludeMannequins = obj.get("aoMapIncludeMannequins").getAsBoolean();
            if (obj.has("aoMapIncludeOtherEntities")) prefAoMapIncludeOtherEntities = obj.get("aoMapIncludeOtherEntities").getAsBoolean();
            if (obj.has("aoMapIncludeClouds")) prefAoMapIncludeClouds = obj.get("aoMapIncludeClouds").getAsBoolean();
            if (obj.has("aoMapIncludeTerrain")) prefAoMapIncludeTerrain = obj.get("aoMapIncludeTerrain").getAsBoolean();
            // The combined entity flag sets both AO entity flags, but only when neither of the
            // split keys is present.
            if (obj.has("aoMapIncludeEntities") && !obj.has("aoMapIncludeMannequins") && !obj.has("aoMapIncludeOtherEntities")) {
                boolean includeEntities = obj.get("aoMapIncludeEntities").getAsBoolean();
                prefAoMapIncludeMannequins = includeEntities;
                prefAoMapIncludeOtherEntities = includeEntities;
            }
            // Out-of-range strengths are pulled into 0.25..2.0, so 5.0 loads as 2.0 and 0.1 as
            // 0.25.
            if (obj.has("aoMapStrength")) prefAoMapStrength = clamp(obj.get("aoMapStrength").getAsFloat(), 0.25F, 2.0F);
            if (obj.has("antiAliasing")) {
                try {
                    // valueOf matches the constant name, not the label, and is case-sensitive. An
                    // unknown name is ignored and keeps the current mode.
                    prefAntiAliasingMode = AntiAliasingMode.valueOf(obj.get("antiAliasing").getAsString());
                } catch (IllegalArgumentException ignored) {
                }
            } else if (obj.has("supersampleScale")) {
                int s = obj.get("supersampleScale").getAsInt();
                // Only 1, 2 and 4 are accepted, and 1 maps to OFF rather than FXAA. Any other
                // value leaves the current mode unchanged.
                if (s == 1 || s == 2 || s == 4) prefAntiAliasingMode = antiAliasingFromLegacyScale(s);
            }
            if (obj.has("msaa")) {}
            if (obj.has("resolution")) {
                try {
                    String resolutionName = obj.get("resolution").getAsString();
                    // The former 8K option falls back to 4K
                    if ("UHD_8K".equals(resolutionName)) {
                        prefResolution = ExportResolution.UHD_4K;
                    } else {
                        prefResolution = ExportResolution.valueOf(resolutionName);
                    }
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to load export preferences", e);
        }
    }

    private static AntiAliasingMode antiAliasingFromLegacyScale(int scale) {
        return switch (scale) {
            case 2 -> AntiAliasingMode.SSAA_2X;
            case 4 -> AntiAliasingMode.SSAA_4X;
            default -> AntiAliasingMode.OFF;
        };
    }

    public static void flushExportPrefs() {
        flushPendingExportPrefsSave(true);
    }

    private static void queueExportPrefsSave() {
        exportPrefsDirty = true;
        exportPrefsDirtySinceMs = class_156.method_658();
    }

    private static void flushPendingExportPrefsSave(boolean force) {
        if (!exportPrefsDirty) return;
        long now = class_156.method_658();
        // A non-forced flush writes only once 350 has passed on the same clock since the last
        // queue call. Each queue call restamps the time, so a burst of changes produces one write.
        // A forced flush writes at once, and a clean state never writes.
        if (!force && now - exportPrefsDirtySinceMs < 350L) return;
        saveExportPrefsNow();
    }

    private static void saveExportPrefsNow() {
        // The dirty flag is cleared before writing. On an IOException it is set again with a fresh
        // stamp, so the next non-forced flush waits another 350 before it retries.
        exportPrefsDirty = false;
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("advancedNormals", prefAdvancedNormals);
            obj.addProperty("depthMapStart", prefDepthStart);
            obj.addProperty("depthMapEnd", prefDepthEnd);
            obj.addProperty("depthMapInvert", prefDepthInvert);
            obj.addProperty("entitiesOnlyIncludeMannequins", prefEntitiesOnlyIncludeMannequins);
            obj.addProperty("entitiesOnlyIncludeOtherEntities", prefEntitiesOnlyIncludeOtherEntities);
            obj.addProperty("entityMaskIncludeMannequins", prefEntityMaskIncludeMannequins);
            obj.addProperty("entityMaskIncludeOtherEntities", prefEntityMaskIncludeOtherEntities);
            obj.addProperty("partMapIncludeMannequins", prefPartMapIncludeMannequins);
            obj.addProperty("partMapIncludeOtherEntities", prefPartMapIncludeOtherEntities);
            obj.addProperty("aoMapIncludeMannequins", prefAoMapIncludeMannequins);
            obj.addProperty("aoMapIncludeOtherEntities", prefAoMapIncludeOtherEntities);
            obj.addProperty("aoMapIncludeClouds", prefAoMapIncludeClouds);
            obj.addProperty("aoMapIncludeTerrain", prefAoMapIncludeTerrain);
            obj.addProperty("aoMapStrength", prefAoMapStrength);
            obj.addProperty("antiAliasing", prefAntiAliasingMode.name());
            // The loader reads this key only when antiAliasing is absent. SSAA_2X writes 2 and
            // SSAA_4X writes 4. FXAA, SMAA and OFF all write 1, which would read back as OFF.
            obj.addProperty("supersampleScale", prefAntiAliasingMode.supersampleScale());
            obj.addProperty("resolution", prefResolution.name());
            // Creating the parent directories lets the first save succeed even if the config
            // directory does not exist yet.
            Files.createDirectories(EXPORT_PREFS_FILE.getParent());
            Files.writeString(EXPORT_PREFS_FILE, obj.toString());
        } catch (IOException e) {
            exportPrefsDirty = true;
            exportPrefsDirtySinceMs = class_156.method_658();
            Mannequin.LOGGER.warn("Failed to save export preferences", e);
        }
    }

}
