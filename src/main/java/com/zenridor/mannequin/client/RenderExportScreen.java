/*
 * Presents a settings screen for choosing export passes, anti-aliasing and output resolution,
 * persists those choices, and queues a multi-pass capture that tickPendingExport then drives one
 * client tick at a time. The static PendingCapture is the shared state: the tick method counts
 * down delays, resizes the main framebuffer and dispatches on its phase number to capture methods.
 * Those methods set RenderPassCapture flags, request an asynchronous screenshot, post-process it
 * (depth or colour keying, normals, FXAA/SMAA or box downsampling) and write a PNG. Each
 * screenshot callback picks the next phase before clearing screenshotPending, and cleanupCapture
 * restores the overridden settings.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.compat.IrisCompat;
import com.zenridor.mannequin.client.ui.FixedScaleHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_10868;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_7919;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11C;

/**
 * Multi-pass render export screen.
 *
 * Export passes include:
 *   - Beauty: full scene as the player sees it
 *   - No Sky: everything except sky, transparent background
 *   - Entities Only: all mannequins, transparent background
 *   - Entity Mask: mannequin silhouette, white on black
 *   - Geometry Normals: normals reconstructed from the depth buffer
 */
@Environment(EnvType.CLIENT)
public class RenderExportScreen extends class_437 {

    /**
     * Anti-aliasing choices for export. Only the SSAA modes carry a scale above 1; that scale
     * multiplies the render-target size and is later undone by box-averaging in savePassImage,
     * while FXAA and SMAA filter the image at its final size.
     */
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

        /**
         * Cycles in declaration order and wraps, so pressing the button while on OFF returns to
         * FXAA; the modulo keeps the index inside values().
         */
        AntiAliasingMode next() {
            AntiAliasingMode[] vals = values();
            return vals[(ordinal() + 1) % vals.length];
        }

        String label() { return label; }
        int supersampleScale() { return supersampleScale; }
        /**
         * Decides in savePassImage whether the image is downsampled; false for FXAA, SMAA and OFF
         * because their scale is 1.
         */
        boolean isSupersampled() { return supersampleScale > 1; }
    }

    /**
     * Default folder for exported PNGs and the fallback whenever the folder setting is null,
     * blank, missing or unreadable.
     */
    private static final Path EXPORT_DIR_DEFAULT = FabricLoader.getInstance().getConfigDir().resolve("mannequin_exports");
    /**
     * Plain-text file holding one folder path. It must stay declared above exportDirectory,
     * because static fields initialise in text order and loadExportDirectorySetting reads it.
     */
    private static final Path EXPORT_DIR_FILE = FabricLoader.getInstance().getConfigDir().resolve("mannequin_export_dir.txt");
    /**
     * Pattern shared by every file of one export, giving timestamps that sort chronologically as
     * plain text.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final int IRIS_WARNING_COLOR = 0xFFFFD35A;

    /**
     * Resolved once when the class loads and later replaced by the folder picker thread;
     * getExportDirectory falls back to the default if it is null.
     */
    private static Path exportDirectory = loadExportDirectorySetting();

    /**
     * JSON file read by the static block at the end of the class and rewritten by saveExportPrefs
     * whenever the screen closes or an export is queued.
     */
    private static final Path EXPORT_PREFS_FILE = FabricLoader.getInstance().getConfigDir().resolve("mannequin_export_prefs.json");

    /**
     * Remembered pass selections. They are static, so they survive between openings of the screen;
     * they are seeded from EXPORT_PREFS_FILE and read when the checkboxes are built.
     */
    private static boolean prefBeauty = true;
    private static boolean prefEntitiesOnly = false;
    private static boolean prefEntityMask = false;
    private static boolean prefNormals = false;
    private static boolean prefAdvancedNormals = false;
    private static boolean prefNoSky = false;
    private static boolean prefBlocksOnly = false;
    private static boolean prefSkyOnly = false;
    private static boolean prefDepthMap = false;
    private static boolean prefNoShading = false;
    /**
     * Depth-map start and range, package-visible unlike the other prefs; captureBeautyPhase passes
     * them to the depth-map converter when its screenshot callback runs.
     */
    static float prefDepthStart = 0.0f;
    static float prefDepthEnd = 128.0f;
    /**
     * Defaults copied into each new screen's instance fields at construction.
     */
    private static AntiAliasingMode prefAntiAliasingMode = AntiAliasingMode.FXAA;
    private static ExportResolution prefResolution = ExportResolution.WINDOW;

    /** Pending multi-pass capture being executed tick by tick. */
    private static PendingCapture pendingCapture;
    /**
     * Checkbox widgets, assigned during widget setup; isChecked tolerates null for the time before
     * that.
     */
    private class_4286 beautyPass;
    private class_4286 entitiesOnlyPass;
    private class_4286 entityMaskPass;
    private class_4286 normalsPass;
    private class_4286 advancedNormalsPass;
    private class_4286 noSkyPass;
    private class_4286 blocksOnlyPass;
    private class_4286 skyOnlyPass;
    private class_4286 depthMapPass;
    private class_4286 noShadingPass;
    private class_4185 depthMapSettingsButton;
    private class_4185 scaleButton;
    private class_4185 resolutionButton;
    private class_4185 openFolderButton;
    private class_4185 changeFolderButton;

    // --- Export Passes ---
    @Environment(EnvType.CLIENT)
    private enum ExportPass {
        /**
         * Each constant's suffix becomes part of the PNG name built by buildOutputPath; the beauty
         * pass is written with the vanilla suffix. PART_MAP has no checkbox and is only added when
         * Geometry Normals and Advanced Normals are both ticked.
         */
        BEAUTY("vanilla"),
        ENTITIES_ONLY("entities_only"),
        ENTITY_MASK("entity_mask"),
        NORMALS("normals"),
        NO_SKY("no_sky"),
        BLOCKS_ONLY("blocks_only"),
        SKY_ONLY("sky_only"),
        DEPTH_MAP("depth_map"),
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

    // --- Anti-aliasing and resolution settings ---

    @Environment(EnvType.CLIENT)
    enum ExportResolution {
        /**
         * WINDOW stores 0×0 so resolveWidth and resolveHeight fall back to the live framebuffer
         * size. For example, a 1600×900 window exports at 1600×900 under WINDOW but at 1920×1080
         * under FHD_1080.
         */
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
         * Same wrapping cycle as AntiAliasingMode.next, so UHD_4K is followed by WINDOW.
         */
        ExportResolution next() {
            ExportResolution[] vals = values();
            return vals[(ordinal() + 1) % vals.length];
        }

        int resolveWidth(int windowW) { return width > 0 ? width : windowW; }
        int resolveHeight(int windowH) { return height > 0 ? height : windowH; }
    }

    /**
     * Instance copies of the remembered settings; the buttons change these, and saveCurrentPrefs
     * copies them back to the static prefs.
     */
    private AntiAliasingMode antiAliasingMode = prefAntiAliasingMode;
    private ExportResolution exportResolution = prefResolution;

    /**
     * Factor between window pixels and the fixed virtual layout; every mouse coordinate handed to
     * the widgets is divided by it and all drawing is scaled by it.
     */
    private double renderScale = 1.0;
    /**
     * Y position of the two Iris warning lines, set below the last button row during widget setup.
     */
    private int irisWarningY = -1;

    // --- Sub-frame export state ---

    /** Captures the state of a pending multi-pass export. */
    @Environment(EnvType.CLIENT)
    private static final class PendingCapture {
        /**
         * The constructor stores a private copy of the pass set, so later changes to the caller's
         * set do not alter a running export. Final fields are fixed at queue time; the mutable
         * ones are advanced by tickPendingExport and the screenshot callbacks.
         */
        final EnumSet<ExportPass> passes;
        final AntiAliasingMode antiAliasingMode;
        /**
         * Copied from the mode so every size and file-name computation uses the same multiplier.
         */
        final int supersampleScale;
        final boolean advancedNormals;
        final ClientPoseState.SelectionSnapshot selectionSnapshot;

        // Phase tracking:
        // 0 = waiting to capture beauty after depth-matched resize
        // 1 = waiting for no-sky render, 2 = waiting for entities-only
        // 3 = waiting for part-colour-map render, 4 = waiting for blocks-only
        // 5 = waiting for sky-only, 6 = waiting for no-shading pass
        int phase = 0;
        /**
         * Starts at 2; the constructor raises it to 4 when a depth resize is needed, giving the
         * countdown a tick at value 3 to resize the framebuffer before depth is armed at value 1.
         */
        int delayTicks = 2; // ticks to wait before the first (vanilla) capture
        /**
         * Framebuffer size before the export changed it. 0 means not yet recorded, and
         * cleanupCapture only restores the size when this is positive.
         */
        int origFramebufferW = 0;
        int origFramebufferH = 0;
        /**
         * Depth samples from the beauty frame, bottom-up and row-major with depthW×depthH entries.
         * Null when no usable depth was obtained, which makes the normals and depth-map outputs
         * fail with a message.
         */
        float[] depthData = null;
        int depthW, depthH;
        /**
         * Camera values recorded alongside the beauty depth; these defaults are used only when no
         * camera is available at that moment.
         */
        float normalCamYaw = 0f, normalCamPitch = 0f, normalCamFov = 70f, normalCamFar = 1000f;
        /**
         * Set on the first beauty capture; every later pass writes into the same folder with the
         * same timestamp.
         */
        Path outputDir = null;
        String timestamp = null;
        /**
         * Number of PNGs written; finishCapture only shows a summary when it is above zero.
         */
        int savedCount = 0;
        /**
         * Set after the final framebuffer resize so one more tick passes, letting a frame render
         * at the new size before any phase work begins.
         */
        boolean postResizeDelay = false;
        /** True while a vanilla screenshot callback is in-flight; prevents tick from advancing phases prematurely. */
        boolean screenshotPending = false;
        /**
         * Completion flags that stop the entity, sky-only, entity-mask and part-map phases from
         * scheduling one another in a loop, since several of them can lead back into each other.
         */
        boolean entityPhaseCaptured = false;
        boolean entityMaskPhaseCaptured = false;
        boolean skyPhaseCaptured = false;
        boolean partMapPhaseCaptured = false;
        /**
         * Ensures the extra shader-bypassed preparation tick for phase 0 happens only once.
         */
        boolean beautyPhasePrepared = false;
        /** Extra wait ticks after phase work so Iris can settle back into a stable render state. */
        int shaderCooldownTicks = 0;
        /** Ticks to wait after reloading the world renderer before capturing the no-shading pass. */
        int noShadingWaitTicks = 0;
        /** Tracks whether beauty-phase overrides were applied so they can be cleaned up. */
        boolean overridesApplied = false;
        /**
         * User options saved by applyCaptureOverrides; only meaningful while overridesApplied is
         * true.
         */
        boolean prevHudHidden = false;
        boolean prevRenderShadows = true;
        /**
         * Final image size after any downsampling; the depth capture size below is this times
         * supersampleScale.
         */
        final int outputW;
        final int outputH;
        final int depthCaptureW;
        final int depthCaptureH;
        final boolean needsDepthResize;

        /**
         * Works out whether depth-dependent passes need the framebuffer resized before depth
         * capture. Example: 1920×1080 output with 2x SSAA gives a 3840×2160 depth capture size; in
         * a 1920×1080 window that differs, so needsDepthResize is true and delayTicks becomes 4.
         * With FXAA in the same window no resize is needed and delayTicks stays 2.
         */
        PendingCapture(EnumSet<ExportPass> passes, AntiAliasingMode antiAliasingMode, boolean advancedNormals, ClientPoseState.SelectionSnapshot selectionSnapshot,
                       int outputW, int outputH, int windowW, int windowH) {
            this.passes = EnumSet.copyOf(passes);
            this.antiAliasingMode = antiAliasingMode;
            this.supersampleScale = antiAliasingMode.supersampleScale();
            this.advancedNormals = advancedNormals;
            this.selectionSnapshot = selectionSnapshot;
            this.outputW = outputW;
            this.outputH = outputH;
            boolean wantsDepth = needsBeautyDepthCapture(passes);
            this.depthCaptureW = outputW * supersampleScale;
            this.depthCaptureH = outputH * supersampleScale;
            this.needsDepthResize = wantsDepth
                && (depthCaptureW != windowW || depthCaptureH != windowH);
            if (this.needsDepthResize) this.delayTicks = 4;
        }
    }

    public RenderExportScreen() {
        super(class_2561.method_30163("Render Export"));
    }

    /**
     * Builds the widgets in a 300-pixel-wide column centred on the virtual width, one row every 24
     * virtual pixels, each checkbox starting from its remembered preference. Because it reads the
     * static prefs, a rebuilt layout shows the last saved choices, not unsaved clicks.
     */
    @Override
    protected void method_25426() {
        // Queried once, so the No Sky and No Shading boxes start unticked while a shader pack is
        // active, matching applyIrisUiRestrictions at the end of setup.
        boolean irisShadersActive = isIrisShadersActive();
        // Lay the screen out in a fixed virtual resolution and scale it in software
        // to fill the window.
        if (this.field_22787 != null) {
            this.renderScale = FixedScaleHelper.renderScale(this.field_22787);
            this.field_22789 = FixedScaleHelper.virtualWidth(this.field_22787);
            this.field_22790 = FixedScaleHelper.virtualHeight(this.field_22787);
        }
        // left is the centre minus half of the 300-pixel control width; for example, a virtual
        // width of 640 gives centerX 320 and left 170.
        int centerX = this.field_22789 / 2;
        int left = centerX - 150;
        int y = 40;
        int spacing = 24;

        beautyPass = this.method_37063(class_4286.method_54787(class_2561.method_30163("Vanilla"), this.field_22793)
                .method_54789(left, y)
                .method_54794(prefBeauty)
                .method_54788());
        y += spacing;

        entitiesOnlyPass = this.method_37063(class_4286.method_54787(class_2561.method_30163("Entities Only"), this.field_22793)
                .method_54789(left, y)
                .method_54794(prefEntitiesOnly)
                .method_54788());
        y += spacing;

        entityMaskPass = this.method_37063(class_4286.method_54787(class_2561.method_30163("Entity Mask"), this.field_22793)
                .method_54789(left, y)
                .method_54794(prefEntityMask)
                .method_54788());
        y += spacing;

        normalsPass = this.method_37063(class_4286.method_54787(class_2561.method_30163("Geometry Normals"), this.field_22793)
                .method_54789(left, y)
                .method_54794(prefNormals)
                .method_54788());
        y += spacing;

        // Indented 16 pixels under Geometry Normals. Its value only has an effect together with
        // that pass: queueExportAndClose adds PART_MAP only in that case, and the flag is
        // otherwise only read by normal reconstruction.
        advancedNormalsPass = this.method_37063(class_4286.method_54787(class_2561.method_30163("Advanced Normals"), this.field_22793)
                .method_54789(left + 16, y)
                .method_54794(prefAdvancedNormals)
                .method_54793(class_7919.method_47407(class_2561.method_30163("Smooth per-pixel normals without quantisation.\n\nEach surface gets its own unique colour instead of being\nsnapped to 6 flat face directions.\n\nAlso exports a part colour map where inner skin, outer\nskin layer, and armour each have distinct colours.")))
                .method_54788());
        y += spacing;

        // Forced unticked under Iris; applyIrisUiRestrictions then also deactivates the box.
        noSkyPass = this.method_37063(class_4286.method_54787(class_2561.method_30163("No Sky"), this.field_22793)
                .method_54789(left, y)
                .method_54794(prefNoSky && !irisShadersActive)
                .method_54788());
        y += spacing;

        blocksOnlyPass = this.method_37063(class_4286.method_54787(class_2561.method_30163("Blocks Only"), this.field_22793)
                .method_54789(left, y)
                .method_54794(prefBlocksOnly)
                .method_54793(class_7919.method_47407(class_2561.method_30163("Renders the world without any entities or their\nshadows. Sky is transparent.")))
                .method_54788());
        y += spacing;

        skyOnlyPass = this.method_37063(class_4286.method_54787(class_2561.method_30163("Sky Only"), this.field_22793)
                .method_54789(left, y)
                .method_54794(prefSkyOnly)
                .method_54793(class_7919.method_47407(class_2561.method_30163("Renders only the sky. Terrain and entities\nare transparent.")))
                .method_54788());
        y += spacing;

        depthMapPass = this.method_37063(class_4286.method_54787(class_2561.method_30163("Depth Map"), this.field_22793)
                .method_54789(left, y)
                .method_54794(prefDepthMap)
                .method_54793(class_7919.method_47407(class_2561.method_30163("Exports a linear depth map where black is close\nand white is far. Click the gear to adjust\nstart distance and depth range.")))
                .method_54788());
        // Small button beside the Depth Map checkbox that opens the depth settings screen through
        // openDepthSettings.
        depthMapSettingsButton = this.method_37063(class_4185.method_46430(
                class_2561.method_30163("\u2195"), button -> openDepthSettings())
                .method_46434(left + 130, y, 20, 20)
                .method_46431());
        y += spacing;

        noShadingPass = this.method_37063(class_4286.method_54787(class_2561.method_30163("No Shading"), this.field_22793)
                .method_54789(left, y)
                .method_54794(prefNoShading && !irisShadersActive)
                .method_54793(class_7919.method_47407(class_2561.method_30163("Renders with flat lighting and no directional\nshading on entities. Useful as a base layer\nfor custom lighting in compositing tools.")))
                .method_54788());
        // An extra 10-pixel gap separates the pass checkboxes from the setting buttons.
        y += spacing + 10;

        scaleButton = this.method_37063(class_4185.method_46430(
                        getScaleLabel(),
                        button -> {
                            // Changes only the instance mode; nothing is persisted until
                            // saveCurrentPrefs runs on close or export.
                            antiAliasingMode = antiAliasingMode.next();
                            button.method_25355(getScaleLabel());
                        })
                .method_46434(left, y, 300, 20)
                .method_46436(class_7919.method_47407(class_2561.method_30163(
                        "Choose anti-aliasing quality for export.\n\n"
                                + "FXAA (default): Fast post-process smoothing.\nBest for quick previews and large exports.\n\n"
                                + "SMAA: Sharper edge-aware post-process.\nUse when you want cleaner thin lines than FXAA.\n\n"
                                + "2x SSAA: Render 4x pixels then downscale.\nHigher quality at a notable VRAM/perf cost.\n\n"
                                + "4x SSAA: Render 16x pixels then downscale.\nBest quality, heaviest cost.\n\n"
                                + "Off: No anti-aliasing, sharpest and fastest raw output.")))
                .method_46431());
        y += spacing;

        resolutionButton = this.method_37063(class_4185.method_46430(
                        getResolutionLabel(),
                        button -> {
                            // Same pattern for resolution: instance field first, label refreshed,
                            // persisted later.
                            exportResolution = exportResolution.next();
                            button.method_25355(getResolutionLabel());
                        })
                .method_46434(left, y, 300, 20)
                .method_46436(class_7919.method_47407(class_2561.method_30163(
                        "Output resolution for exported images.\n\n"
                                + "Window = current game window size.\n"
                                + "Larger resolutions need more VRAM.\n"
                                + "SSAA modes render above this resolution, then downscale.")))
                .method_46431());
        y += spacing + 6;

        changeFolderButton = this.method_37063(class_4185.method_46430(
                        class_2561.method_30163("Change Folder..."),
                        button -> chooseExportFolder())
                .method_46434(left, y, 146, 20)
                .method_46431());

        openFolderButton = this.method_37063(class_4185.method_46430(
                        class_2561.method_30163("Open Folder"),
                        button -> openExportFolder())
                .method_46434(left + 154, y, 146, 20)
                .method_46431());

        y += spacing + 6;

        // Queues the capture and closes the screen; the capture itself only starts once no screen
        // is open, as checked in tickPendingExport.
        this.method_37063(class_4185.method_46430(
                        class_2561.method_30163("Export Selected"),
                        button -> queueExportAndClose())
                .method_46434(left, y, 146, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(
                        class_2561.method_30163("Cancel"),
                        button -> this.method_25419())
                .method_46434(left + 154, y, 146, 20)
                .method_46431());

        // The warning goes 26 pixels below the last button row. applyIrisUiRestrictions must run
        // after the checkboxes exist, because it changes them.
        irisWarningY = y + 26;
        applyIrisUiRestrictions();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Convert screen-space mouse coords to virtual (scaled) space so that hover
        // detection matches the software-scaled widget rendering.
        int vmx = (int)(mouseX / renderScale);
        int vmy = (int)(mouseY / renderScale);

        // All drawing happens inside a scaled matrix. The finally block pops it even if drawing
        // throws, which keeps the matrix stack balanced.
        context.method_51448().pushMatrix();
        context.method_51448().scale((float)renderScale, (float)renderScale);
        try {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
            super.method_25394(context, vmx, vmy, delta);

            int centerX = this.field_22789 / 2;
            context.method_27534(this.field_22793, this.field_22785, centerX, 14, 0xFFFFFFFF);

            context.method_27534(this.field_22793, class_2561.method_30163("F7 opens this menu. F2 remains untouched."), centerX, 24, 0xFFB0B0B0);
            // Checked every frame, so the warning follows the current shader state even though the
            // widgets were configured once.
            if (isIrisShadersActive()) {
                context.method_27534(this.field_22793, class_2561.method_30163("Some options have been disabled due to Iris being active,"), centerX, irisWarningY, IRIS_WARNING_COLOR);
                context.method_27534(this.field_22793, class_2561.method_30163("and the outputs of certain modes may be impacted."), centerX, irisWarningY + 10, IRIS_WARNING_COLOR);
            }

            String exportPathText = "Export Folder: " + getExportDirectory().toString();
            // Trimmed to the virtual width minus 16 so long folder paths stay inside the screen.
            String trimmedPath = this.field_22793.method_27523(exportPathText, this.field_22789 - 16);
            context.method_27534(this.field_22793, class_2561.method_30163(trimmedPath), centerX, this.field_22790 - 36, 0xFFB0B0B0);
        } finally {
            context.method_51448().popMatrix();
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Click coordinates are rescaled the same way as in rendering, so clicks land on the
        // widgets drawn in virtual space.
        return super.method_25402(new class_11909(click.comp_4798() / renderScale, click.comp_4799() / renderScale, click.comp_4800()), doubled);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return super.method_25406(new class_11909(click.comp_4798() / renderScale, click.comp_4799() / renderScale, click.comp_4800()));
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // Drag deltas are scaled as well, since they are distances measured in window pixels.
        return super.method_25403(new class_11909(click.comp_4798() / renderScale, click.comp_4799() / renderScale, click.comp_4800()), deltaX / renderScale, deltaY / renderScale);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the position is rescaled; the scroll amounts are not screen distances and pass
        // through unchanged.
        return super.method_25401(mouseX / renderScale, mouseY / renderScale, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int keyCode = input.comp_4795();
        // Escape and F7 both go through the close override and therefore save preferences before
        // the screen is cleared.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_F7) {
            this.method_25419();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Every way of closing saves the current widget state first, including the close issued at
        // the end of queueExportAndClose.
        saveCurrentPrefs();
        if (this.field_22787 != null) this.field_22787.method_1507(null);
    }

    private void openDepthSettings() {
        if (this.field_22787 != null) {
            saveCurrentPrefs();
            // Saving first means the pref fields hold the current ticks if this screen's widgets
            // are set up again after returning from the child screen.
            this.field_22787.method_1507(new DepthMapSettingsScreen(this));
        }
    }

    private void saveCurrentPrefs() {
        // isChecked returns false for a missing widget, so calling this before setup would record
        // every pass as unticked.
        prefBeauty = isChecked(beautyPass);
        prefEntitiesOnly = isChecked(entitiesOnlyPass);
        prefEntityMask = isChecked(entityMaskPass);
        prefNormals = isChecked(normalsPass);
        prefAdvancedNormals = isChecked(advancedNormalsPass);
        prefNoSky = isChecked(noSkyPass);
        prefBlocksOnly = isChecked(blocksOnlyPass);
        prefSkyOnly = isChecked(skyOnlyPass);
        prefDepthMap = isChecked(depthMapPass);
        prefNoShading = isChecked(noShadingPass);
        prefAntiAliasingMode = antiAliasingMode;
        prefResolution = exportResolution;
        // Rewrites the JSON file each time; a write failure is logged and the in-memory prefs are
        // kept.
        saveExportPrefs();
    }

    private static boolean isIrisShadersActive() {
        return IrisCompat.isShaderPackActive();
    }

    /**
     * Deactivates the two passes that depend on vanilla output while a shader pack is active and
     * replaces their tooltips with the reason. The pref fields are cleared too, so the next save
     * does not keep them switched on.
     */
    private void applyIrisUiRestrictions() {
        if (!isIrisShadersActive()) return;

        prefNoSky = false;
        noSkyPass.field_22763 = false;
        noSkyPass.method_47400(class_7919.method_47407(class_2561.method_30163("Disabled while Iris shaders are active. This pass needs a depth-keyed\nbackground that Iris shader rendering does not preserve reliably.")));
        prefNoShading = false;
        noShadingPass.field_22763 = false;
        noShadingPass.method_47400(class_7919.method_47407(class_2561.method_30163("Disabled while Iris shaders are active. This pass requires vanilla\nlighting, so it cannot be exported reliably with shaders active.")));
    }

    /**
     * Both queries report the same thing: a capture counts as pending from queue time until
     * cleanupCapture clears the field.
     */
    public static boolean hasPendingExport() {
        return pendingCapture != null;
    }

    public static boolean isCaptureInputLocked() {
        return pendingCapture != null;
    }

    /**
     * True only on a tick where no countdown, resize settle, in-flight screenshot, no-shading wait
     * or shader cooldown is outstanding.
     */
    private static boolean isActiveCaptureSourceFrame(PendingCapture p) {
        return p.delayTicks == 0
            && !p.postResizeDelay
            && !p.screenshotPending
            && p.noShadingWaitTicks == 0
            && p.shaderCooldownTicks == 0;
    }

    private static void startShaderCaptureCooldown(PendingCapture p) {
        // Twenty client ticks of waiting after the render flags change, before the next phase
        // runs.
        p.shaderCooldownTicks = 20;
    }

    // =====================================================================
    //  Multi-pass export — driven by client tick
    // =====================================================================

    /**
     * Advances the pending export by one client tick.
     *
     * The framebuffer is resized to the capture size after the initial delay.
     * If depth capture needs a different render-target size, the next pass
     * advances only after that resized frame has rendered first.
     */
    public static void tickPendingExport(class_310 client) {
        // Works on one capture object for the whole tick, read once from the static field.
        PendingCapture p = pendingCapture;
        if (p == null) return;
        // Without a player or a level there is nothing to render, so the export is cancelled
        // without a message and its state restored; cleanupCapture also copes with a null client.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            abortCapture(client, p, null);
            return;
        }
        // Wait until no screen is open so user can compose the shot
        if (client.field_1755 != null) return;

        // Countdown before the first capture. Traced with delayTicks 4: tick one reaches 3 and
        // resizes for depth, tick three reaches 1 and arms depth, tick four reaches 0 and disarms
        // it, then rechecks the size. Starting from 2, the first tick arms depth and the second
        // finalises the size.
        if (p.delayTicks > 0) {
            p.delayTicks--;

            if (p.delayTicks == 1 && needsBeautyDepthCapture(p)) {
                armDepthCapture(false, true);
            }

            // Records the original size before the first resize so cleanupCapture can put it back.
            if (p.delayTicks == 3 && p.needsDepthResize) {
                class_276 fb = client.method_1522();
                p.origFramebufferW = fb.field_1482;
                p.origFramebufferH = fb.field_1481;
                fb.method_1234(p.depthCaptureW, p.depthCaptureH);
            }

            // Final countdown tick: disarms depth, records the original size if the depth resize
            // did not, and resizes to the output size times the supersample scale when they
            // differ, e.g. 1280×720 with 4x SSAA becomes 5120×2880.
            if (p.delayTicks == 0) {
                clearArmedDepthCapture();
                class_276 fb = client.method_1522();

                if (p.origFramebufferW == 0) {
                    p.origFramebufferW = fb.field_1482;
                    p.origFramebufferH = fb.field_1481;
                }
                int targetW = p.outputW * p.supersampleScale;
                int targetH = p.outputH * p.supersampleScale;
                if (targetW != fb.field_1482 || targetH != fb.field_1481) {
                    fb.method_1234(targetW, targetH);
                    p.postResizeDelay = true;
                }
            }
            return;
        }

        // Spends the settle tick set after the final resize, so capture waits for one frame at the
        // new size.
        if (p.postResizeDelay) {
            p.postResizeDelay = false;
            return;
        }

        // If a screenshot callback is in-flight, don't advance phases —
        // the pass flags are being used by the current render capture.
        if (p.screenshotPending) return;

        if (p.noShadingWaitTicks > 0) {
            // Wait for the no-shading reload to settle
            p.noShadingWaitTicks--;
            return;
        }

        // Cooldown set by the schedule methods; it holds back the prepare phases and the shader
        // beauty phase until the new flags have been active for a while.
        if (p.shaderCooldownTicks > 0) {
            p.shaderCooldownTicks--;
            return;
        }

        // Only under Iris with a normals or depth-map pass: one extra tick sets shader bypass and
        // arms depth from neutral flags, so the frame taken in phase 0 is rendered without
        // shaders. beautyPhasePrepared keeps this from repeating.
        if (p.phase == 0 && shouldPrepareBeautyCaptureFrame(p) && !p.beautyPhasePrepared) {
            resetRenderPassFlags();
            RenderPassCapture.bypassShaders = shouldBypassShadersForBeauty(p);
            if (needsBeautyDepthCapture(p)) {
                armDepthCapture(false, true);
            }
            p.beautyPhasePrepared = true;
            return;
        }

        // Phases 0 to 6, 11 and 13 take screenshots. Phases 7 to 10 disarm depth capture and
        // switch to their capture phase (7→1, 8→4, 9→2, 10→11), while 12 only switches to 5,
        // leaving a tick between arming depth and taking the colour image.
        switch (p.phase) {
            case 0 -> captureBeautyPhase(client, p);
            case 1 -> captureNoSkyPhase(client, p);
            case 2 -> captureEntitiesPhase(client, p);
            case 3 -> capturePartMapPhase(client, p);
            case 4 -> captureBlocksOnlyPhase(client, p);
            case 5 -> captureSkyOnlyPhase(client, p);
            case 6 -> captureNoShadingPhase(client, p);
            case 7 -> prepareNoSkyColorPhase(p);
            case 8 -> prepareBlocksOnlyColorPhase(p);
            case 9 -> prepareEntitiesColorPhase(p);
            case 10 -> prepareEntityMaskColorPhase(p);
            case 11 -> captureEntityMaskPhase(client, p);
            case 12 -> prepareSkyOnlyColorPhase(p);
            case 13 -> captureShaderBeautyPhase(client, p);
        }
    }

    private static void prepareNoSkyColorPhase(PendingCapture p) {
        prepareColorAfterDepthCapture(p, 1);
    }

    private static void prepareBlocksOnlyColorPhase(PendingCapture p) {
        prepareColorAfterDepthCapture(p, 4);
    }

    private static void prepareEntitiesColorPhase(PendingCapture p) {
        prepareColorAfterDepthCapture(p, 2);
    }

    private static void prepareEntityMaskColorPhase(PendingCapture p) {
        prepareColorAfterDepthCapture(p, 11);
    }

    private static void prepareSkyOnlyColorPhase(PendingCapture p) {
        // Sky-only never arms depth, so there is nothing to disarm before phase 5.
        p.phase = 5;
    }

    /**
     * Hides entities and, without Iris, the sky, arming depth so the blocks-only image can be
     * alpha-keyed by depth. Under Iris the sky stays and no depth is armed, because the image is
     * saved unkeyed.
     */
    private static void scheduleBlocksOnlyPass(PendingCapture p) {
        RenderPassCapture.suppressSky = shouldMaskBlocksOnlyBackground();
        RenderPassCapture.suppressAllEntities = true;
        RenderPassCapture.bypassShaders = false;
        if (shouldMaskBlocksOnlyBackground()) {
            armDepthCapture(false, false);
        } else {
            clearArmedDepthCapture();
        }
        startShaderCaptureCooldown(p);
        p.phase = 8;
    }

    /**
     * Leaves only the sky enabled; no depth is armed because the sky-only image is saved without
     * keying.
     */
    private static void scheduleSkyOnlyPass(PendingCapture p) {
        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressTerrain = true;
        RenderPassCapture.suppressAllEntities = true;
        RenderPassCapture.renderOnlyMannequins = false;
        RenderPassCapture.bypassShaders = false;
        startShaderCaptureCooldown(p);
        p.phase = 12;
    }

    /**
     * Used when the phase 0 frame had shaders bypassed for depth: resets the flags so phase 13
     * screenshots a normal shader-rendered frame for the beauty file.
     */
    private static void scheduleShaderBeautyPass(PendingCapture p) {
        resetRenderPassFlags();
        RenderPassCapture.bypassShaders = false;
        startShaderCaptureCooldown(p);
        p.phase = 13;
    }

    /**
     * Renders only mannequins; without Iris the sky is hidden and depth armed for alpha keying.
     * Depth is also armed whenever Entity Mask is requested, always leniently, and with shaders
     * bypassed only for a mask-only export under Iris.
     */
    private static void scheduleEntityPhase(PendingCapture p) {
        RenderPassCapture.suppressSky = shouldMaskEntitiesOnlyBackground();
        RenderPassCapture.suppressTerrain = true;
        RenderPassCapture.renderOnlyMannequins = true;
        RenderPassCapture.bypassShaders = shouldBypassShadersForEntityPhase(p);
        boolean needsDepthCapture = shouldMaskEntitiesOnlyBackground() || p.passes.contains(ExportPass.ENTITY_MASK);
        if (needsDepthCapture) {
            armDepthCapture(true, shouldBypassShadersForEntityPhase(p));
        } else {
            clearArmedDepthCapture();
        }
        startShaderCaptureCooldown(p);
        p.phase = 9;
    }

    /**
     * Disarming before the capture phase means the next screenshot comes from a frame rendered
     * without depth capture, while any depth already stored stays available to
     * consumeCapturedDepth.
     */
    private static void prepareColorAfterDepthCapture(PendingCapture p, int nextPhase) {
        clearArmedDepthCapture();
        p.phase = nextPhase;
    }

    // ---- Per-phase single-frame capture methods ----

    private static void captureBeautyPhase(class_310 client, PendingCapture p) {
        // Each beauty attempt starts from neutral flags, bypassing shaders only in the Iris depth
        // case. Overrides were already applied at queue time, so this call does nothing unless
        // they were missing.
        resetRenderPassFlags();
        RenderPassCapture.bypassShaders = shouldBypassShadersForBeauty(p);
        applyCaptureOverrides(client, p);

        // Initialize output dir on first capture
        if (p.outputDir == null) {
            // The timestamp is fixed here, once, so every pass of the export shares it in its file
            // name; failing to create the folder aborts the whole export.
            try {
                p.outputDir = ensureExportDirectory();
                p.timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
            } catch (IOException e) {
                abortCapture(client, p, "Export failed: cannot create output directory");
                return;
            }
        }

        // Takes the depth captured while armed during the countdown or the preparation tick, plus
        // the camera yaw, pitch, FOV and far plane needed to turn depth into normals and linear
        // distances.
        if (needsBeautyDepthCapture(p)) {
            CapturedDepth capturedDepth = consumeCapturedDepth();
            if (capturedDepth != null) {
                p.depthData = capturedDepth.data();
                p.depthW = capturedDepth.width();
                p.depthH = capturedDepth.height();
            }
            if (client.field_1773 != null && client.field_1773.method_19418() != null) {
                class_4184 cam = client.field_1773.method_19418();
                p.normalCamYaw = cam.method_19330();
                p.normalCamPitch = cam.method_19329();
                p.normalCamFov = resolveCaptureFov(client);
                p.normalCamFar = resolveCaptureFarPlane(client);
            }
        }

        // Blocks tickPendingExport from advancing until the callback below has saved its images
        // and chosen the next phase.
        p.screenshotPending = true;
        class_318.method_1663(client.method_1522(), image -> {
            try {
                // Under Iris with a depth pass this frame was rendered with shaders bypassed, so
                // the beauty file is left for phase 13 instead.
                if (p.passes.contains(ExportPass.BEAUTY) && !needsSeparateShaderBeautyPass(p)) {
                    savePassImage(image, buildOutputPath(p, ExportPass.BEAUTY), p.antiAliasingMode, p.supersampleScale);
                    p.savedCount++;
                }

                // Normals and the depth map are derived from the stored depth rather than the
                // screenshot pixels; each temporary image is closed after saving.
                if (p.passes.contains(ExportPass.NORMALS)) {
                    if (p.depthData != null) {
                        var normals = computeGeometryNormals(p.depthData, p.depthW, p.depthH,
                                p.normalCamYaw, p.normalCamPitch, p.normalCamFov, p.normalCamFar,
                                p.advancedNormals);
                        try {
                            savePassImage(normals, buildOutputPath(p, ExportPass.NORMALS), p.antiAliasingMode, p.supersampleScale);
                            p.savedCount++;
                        } finally {
                            normals.close();
                        }
                    } else {
                        ShotCameraHelper.showCameraMessage(client, "Geometry normals failed: depth buffer unavailable");
                    }
                }

                if (p.passes.contains(ExportPass.DEPTH_MAP)) {
                    if (p.depthData != null) {
                        // The pref values are read when the callback runs, so settings saved from
                        // the depth settings screen before queueing apply.
                        var depthMap = depthToLinearGrayscale(p.depthData, p.depthW, p.depthH,
                                prefDepthStart, prefDepthEnd, p.normalCamFar);
                        try {
                            savePassImage(depthMap, buildOutputPath(p, ExportPass.DEPTH_MAP), p.antiAliasingMode, p.supersampleScale);
                            p.savedCount++;
                        } finally {
                            depthMap.close();
                        }
                    } else {
                        ShotCameraHelper.showCameraMessage(client, "Depth map failed: depth buffer unavailable");
                    }
                }
            } catch (Exception e) {
                // A failure only shows a message; the export still moves on to the next phase
                // instead of aborting.
                ShotCameraHelper.showCameraMessage(client, "Export error during beauty phase");
            } finally {
                image.close();
            }

            // Scheduling phase 13 skips the pass chain below; phase 13 runs the same chain after
            // saving the shader beauty image.
            if (needsSeparateShaderBeautyPass(p)) {
                scheduleShaderBeautyPass(p);
                p.screenshotPending = false;
                return;
            }

            // Pass order from here: no-sky, then blocks-only, then entities (sky-only first when
            // Entity Mask is chosen without Entities Only), otherwise sky-only, part map,
            // no-shading or finish. No-sky arms depth for alpha keying and goes to phase 7 with no
            // cooldown.
            if (p.passes.contains(ExportPass.NO_SKY)) {
                // Set no-sky flags — will be captured on the NEXT rendered frame
                RenderPassCapture.suppressSky = true;
                RenderPassCapture.suppressTerrain = false;
                RenderPassCapture.renderOnlyMannequins = false;
                RenderPassCapture.bypassShaders = false;
                armDepthCapture(false, false);
                p.phase = 7;
            } else if (p.passes.contains(ExportPass.BLOCKS_ONLY)) {
                scheduleBlocksOnlyPass(p);
            } else if (p.passes.contains(ExportPass.ENTITIES_ONLY) || p.passes.contains(ExportPass.ENTITY_MASK)) {
                if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
                    scheduleSkyOnlyPass(p);
                } else {
                    scheduleEntityPhase(p);
                }
            } else {
                advanceToSkyOnlyOrFinish(client, p);
            }
            // Cleared last, after the next phase is set, so a tick cannot run the old phase again
            // in between.
            p.screenshotPending = false;
        });

        // Fallback when no depth was supplied through RenderPassCapture: reads the framebuffer's
        // depth texture directly and records the framebuffer size as the depth size. It runs after
        // the screenshot request has been issued.
        if (needsBeautyDepthCapture(p) && p.depthData == null) {
            p.depthData = readDepthBuffer(client);
            if (p.depthData != null) {
                // Fallback readback: depth dimensions match the current framebuffer.
                class_276 depthFb = client.method_1522();
                p.depthW = depthFb.field_1482;
                p.depthH = depthFb.field_1481;
            }
        }
    }

    /**
     * Phase 13: a screenshot with shaders on produces the beauty file, followed by the same pass
     * chain the beauty callback uses.
     */
    private static void captureShaderBeautyPhase(class_310 client, PendingCapture p) {
        resetRenderPassFlags();
        RenderPassCapture.bypassShaders = false;
        applyCaptureOverrides(client, p);

        p.screenshotPending = true;
        class_318.method_1663(client.method_1522(), image -> {
            try {
                if (p.passes.contains(ExportPass.BEAUTY)) {
                    savePassImage(image, buildOutputPath(p, ExportPass.BEAUTY), p.antiAliasingMode, p.supersampleScale);
                    p.savedCount++;
                }
            } catch (Exception e) {
                ShotCameraHelper.showCameraMessage(client, "Export error during shader beauty phase");
            } finally {
                image.close();
            }

            if (p.passes.contains(ExportPass.NO_SKY)) {
                RenderPassCapture.suppressSky = true;
                RenderPassCapture.suppressTerrain = false;
                RenderPassCapture.renderOnlyMannequins = false;
                RenderPassCapture.bypassShaders = false;
                armDepthCapture(false, false);
                p.phase = 7;
            } else if (p.passes.contains(ExportPass.BLOCKS_ONLY)) {
                scheduleBlocksOnlyPass(p);
            } else if (p.passes.contains(ExportPass.ENTITIES_ONLY) || p.passes.contains(ExportPass.ENTITY_MASK)) {
                if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
                    scheduleSkyOnlyPass(p);
                } else {
                    scheduleEntityPhase(p);
                }
            } else {
                advanceToSkyOnlyOrFinish(client, p);
            }
            p.screenshotPending = false;
        });
    }

    /**
     * Phase 1: takes the depth from the armed frame before the screenshot, so the callback can
     * alpha-key the sky by depth, or by the fixed magenta key when none was captured.
     */
    private static void captureNoSkyPhase(class_310 client, PendingCapture p) {
        RenderPassCapture.bypassShaders = false;
        applyCaptureOverrides(client, p);
        CapturedDepth noSkyDepth = consumeCapturedDepth();
        p.screenshotPending = true;
        class_318.method_1663(client.method_1522(), image -> {
            // Restores the suppressed layers inside the callback, so frames after this one render
            // normally until the next pass sets its own flags.
            RenderPassCapture.suppressSky = false;
            RenderPassCapture.suppressTerrain = false;
            RenderPassCapture.renderOnlyMannequins = false;
            try {
                var chromakeyed = noSkyDepth != null
                        ? applyDepthAlphaMask(image, noSkyDepth.data(), noSkyDepth.width(), noSkyDepth.height())
                        : chromakeyToAlpha(image, true);
                try {
                    savePassImage(chromakeyed, buildOutputPath(p, ExportPass.NO_SKY), p.antiAliasingMode, p.supersampleScale);
                    p.savedCount++;
                } finally {
                    chromakeyed.close();
                }
            } catch (Exception e) {
                ShotCameraHelper.showCameraMessage(client, "Export error during no-sky phase");
            } finally {
                image.close();
            }

            // Advance to next phase
            if (p.passes.contains(ExportPass.BLOCKS_ONLY)) {
                scheduleBlocksOnlyPass(p);
            } else if (p.passes.contains(ExportPass.ENTITIES_ONLY) || p.passes.contains(ExportPass.ENTITY_MASK)) {
                if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
                    scheduleSkyOnlyPass(p);
                } else {
                    scheduleEntityPhase(p);
                }
            } else {
                advanceToSkyOnlyOrFinish(client, p);
            }
            p.screenshotPending = false;
        });
    }

    /**
     * Phase 2: saves Entities Only and, unless the mask is split into its own frame, Entity Mask,
     * both from one screenshot and its depth.
     */
    private static void captureEntitiesPhase(class_310 client, PendingCapture p) {
        RenderPassCapture.bypassShaders = shouldBypassShadersForEntityPhase(p);
        applyCaptureOverrides(client, p);
        CapturedDepth entityDepth = consumeCapturedDepth();
        p.screenshotPending = true;
        class_318.method_1663(client.method_1522(), image -> {
            RenderPassCapture.suppressSky = false;
            RenderPassCapture.suppressTerrain = false;
            RenderPassCapture.renderOnlyMannequins = false;
            try {
                if (p.passes.contains(ExportPass.ENTITIES_ONLY)) {
                    // Entities only — transparent background (like No Sky but alpha on non-entities)
                    if (shouldMaskEntitiesOnlyBackground()) {
                        var keyed = entityDepth != null
                                ? applyDepthAlphaMask(image, entityDepth.data(), entityDepth.width(), entityDepth.height())
                                : chromakeyToAlpha(image, true);
                        try {
                            savePassImage(keyed, buildOutputPath(p, ExportPass.ENTITIES_ONLY), p.antiAliasingMode, p.supersampleScale);
                            p.savedCount++;
                        } finally {
                            keyed.close();
                        }
                    } else {
                        savePassImage(image, buildOutputPath(p, ExportPass.ENTITIES_ONLY), p.antiAliasingMode, p.supersampleScale);
                        p.savedCount++;
                    }
                }
                // Mask from depth when captured, white wherever depth is nearer than the far
                // plane; otherwise from the fixed magenta key.
                if (p.passes.contains(ExportPass.ENTITY_MASK) && !shouldSplitIrisEntityMaskPhase(p)) {
                    var mask = entityDepth != null
                            ? depthToMask(entityDepth.data(), entityDepth.width(), entityDepth.height())
                            : chromakeyToMask(image, true);
                    try {
                        savePassImage(mask, buildOutputPath(p, ExportPass.ENTITY_MASK), p.antiAliasingMode, p.supersampleScale);
                        p.savedCount++;
                    } finally {
                        mask.close();
                    }
                }
            } catch (Exception e) {
                ShotCameraHelper.showCameraMessage(client, "Export error during entities phase");
            } finally {
                image.close();
            }

            // Set before choosing the next phase, so a later sky-only capture does not schedule
            // this phase again.
            p.entityPhaseCaptured = true;

            // Advance to next phase: sky-only, entity-mask, part-colour-map, or done
            if (p.passes.contains(ExportPass.SKY_ONLY) && !p.skyPhaseCaptured) {
                scheduleSkyOnlyPass(p);
            } else if (shouldSplitIrisEntityMaskPhase(p) && !p.entityMaskPhaseCaptured) {
                scheduleEntityMaskPass(p);
            } else {
                advanceToPartMapOrFinish(client, p);
            }
            p.screenshotPending = false;
        });
    }

    /**
     * Phase 11, reached only for Iris exports with both entity passes: a frame with shaders
     * bypassed produces the mask. Without depth it falls back to corner-detected keying rather
     * than the fixed magenta key.
     */
    private static void captureEntityMaskPhase(class_310 client, PendingCapture p) {
        RenderPassCapture.bypassShaders = true;
        applyCaptureOverrides(client, p);
        CapturedDepth entityDepth = consumeCapturedDepth();
        p.screenshotPending = true;
        class_318.method_1663(client.method_1522(), image -> {
            RenderPassCapture.suppressSky = false;
            RenderPassCapture.suppressTerrain = false;
            RenderPassCapture.renderOnlyMannequins = false;
            try {
                var mask = entityDepth != null
                        ? depthToMask(entityDepth.data(), entityDepth.width(), entityDepth.height())
                        : chromakeyToMask(image);
                try {
                    savePassImage(mask, buildOutputPath(p, ExportPass.ENTITY_MASK), p.antiAliasingMode, p.supersampleScale);
                    p.savedCount++;
                } finally {
                    mask.close();
                }
            } catch (Exception e) {
                ShotCameraHelper.showCameraMessage(client, "Export error during entity mask phase");
            } finally {
                image.close();
            }

            p.entityMaskPhaseCaptured = true;

            // Advance to part-colour-map, no-shading, or done
            advanceToPartMapOrFinish(client, p);
            p.screenshotPending = false;
        });
    }

    /**
     * After entities/entity-mask capture, go to part colour map if requested,
     * otherwise skip to no-shading or finish.
     */
    private static void advanceToPartMapOrFinish(class_310 client, PendingCapture p) {
        // The part map renders only mannequins with part colours and shaders bypassed; fog is
        // swapped for a no-fog slice and the previous fog kept in savedFogBeforePartMap for
        // restoring.
        if (p.passes.contains(ExportPass.PART_MAP) && !p.partMapPhaseCaptured) {
            RenderPassCapture.suppressSky = true;
            RenderPassCapture.suppressTerrain = true;
            RenderPassCapture.terrainDepthOnly = false;
            RenderPassCapture.renderOnlyMannequins = true;
            RenderPassCapture.partColorPassActive = true;
            RenderPassCapture.bypassShaders = true;
            savedFogBeforePartMap = RenderSystem.getShaderFog();
            RenderSystem.setShaderFog(PoseableEntityRenderer.getNoFogSlice());
            p.phase = 3;
        } else {
            advanceToNoShadingOrFinish(client, p);
        }
    }

    /**
     * Shared tail: sky-only if it is still owed, otherwise the part map, no-shading or finish
     * chain.
     */
    private static void advanceToSkyOnlyOrFinish(class_310 client, PendingCapture p) {
        if (p.passes.contains(ExportPass.SKY_ONLY) && !p.skyPhaseCaptured) {
            scheduleSkyOnlyPass(p);
        } else {
            advanceToPartMapOrFinish(client, p);
        }
    }

    /**
     * No-shading needs a world renderer reload and 20 ticks of waiting before phase 6; the reload
     * is repeated in the phase 6 callback once the flag is reset.
     */
    private static void advanceToNoShadingOrFinish(class_310 client, PendingCapture p) {
        if (p.passes.contains(ExportPass.NO_SHADING)) {
            resetRenderPassFlags();
            RenderPassCapture.suppressShading = true;
            RenderPassCapture.bypassShaders = true;
            client.field_1769.method_3279();
            p.noShadingWaitTicks = 20;
            p.phase = 6;
        } else {
            finishCapture(client, p);
        }
    }

    /**
     * Holds the fog slice replaced for the part-map pass; non-null only between
     * advanceToPartMapOrFinish and the restore in capturePartMapPhase or cleanupCapture.
     */
    private static GpuBufferSlice savedFogBeforePartMap;

    /**
     * Phase 3: Capture the part-colour-map pass.
     * The detected background becomes opaque black; everything else is kept opaque.
     */
    private static void capturePartMapPhase(class_310 client, PendingCapture p) {
        // Fog is restored before the screenshot request because the screenshot reads the already
        // rendered framebuffer; restoring here gives later frames their normal fog.
        RenderPassCapture.bypassShaders = true;
        applyCaptureOverrides(client, p);
        // Restore normal fog so the next frame renders properly
        if (savedFogBeforePartMap != null) {
            RenderSystem.setShaderFog(savedFogBeforePartMap);
            savedFogBeforePartMap = null;
        }
        p.screenshotPending = true;
        class_318.method_1663(client.method_1522(), image -> {
            try {
                var composited = compositePartMap(image);
                try {
                    savePassImage(composited, buildOutputPath(p, ExportPass.PART_MAP), p.antiAliasingMode, p.supersampleScale);
                    p.savedCount++;
                } finally {
                    composited.close();
                }
            } catch (Exception e) {
                ShotCameraHelper.showCameraMessage(client, "Export error during part map phase");
            } finally {
                image.close();
            }

            // Going through advanceToSkyOnlyOrFinish still reaches no-shading or finish
            // afterwards, because partMapPhaseCaptured is now set.
            p.partMapPhaseCaptured = true;

            // Advance to sky-only, no-shading, or done
            advanceToSkyOnlyOrFinish(client, p);
            p.screenshotPending = false;
        });
    }

    /**
     * Phase 4: Capture the blocks-only pass (no entities, transparent sky).
     */
    private static void captureBlocksOnlyPhase(class_310 client, PendingCapture p) {
        // Phase 4: the same depth-or-chromakey choice as the no-sky pass, applied only when not
        // under Iris.
        RenderPassCapture.bypassShaders = false;
        applyCaptureOverrides(client, p);
        CapturedDepth blocksDepth = consumeCapturedDepth();
        p.screenshotPending = true;
        class_318.method_1663(client.method_1522(), image -> {
            RenderPassCapture.suppressSky = false;
            // Re-enables sky and entities for the frames that follow.
            RenderPassCapture.suppressAllEntities = false;
            try {
                if (shouldMaskBlocksOnlyBackground()) {
                    var chromakeyed = blocksDepth != null
                            ? applyDepthAlphaMask(image, blocksDepth.data(), blocksDepth.width(), blocksDepth.height())
                            : chromakeyToAlpha(image, true);
                    try {
                        savePassImage(chromakeyed, buildOutputPath(p, ExportPass.BLOCKS_ONLY), p.antiAliasingMode, p.supersampleScale);
                        p.savedCount++;
                    } finally {
                        chromakeyed.close();
                    }
                } else {
                    savePassImage(image, buildOutputPath(p, ExportPass.BLOCKS_ONLY), p.antiAliasingMode, p.supersampleScale);
                    p.savedCount++;
                }
            } catch (Exception e) {
                ShotCameraHelper.showCameraMessage(client, "Export error during blocks-only phase");
            } finally {
                image.close();
            }

            // Advance to entity, sky-only, part-map, or done
            if (p.passes.contains(ExportPass.ENTITIES_ONLY) || p.passes.contains(ExportPass.ENTITY_MASK)) {
                if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
                    scheduleSkyOnlyPass(p);
                } else {
                    scheduleEntityPhase(p);
                }
            } else {
                advanceToSkyOnlyOrFinish(client, p);
            }
            p.screenshotPending = false;
        });
    }

    /**
     * Phase 5: Capture the sky-only pass (terrain and entities suppressed).
     */
    private static void captureSkyOnlyPhase(class_310 client, PendingCapture p) {
        // Phase 5: saved without keying; the terrain and entity layers are switched back on in the
        // callback.
        RenderPassCapture.bypassShaders = false;
        applyCaptureOverrides(client, p);
        p.screenshotPending = true;
        class_318.method_1663(client.method_1522(), image -> {
            RenderPassCapture.suppressTerrain = false;
            RenderPassCapture.suppressAllEntities = false;
            try {
                savePassImage(image, buildOutputPath(p, ExportPass.SKY_ONLY), p.antiAliasingMode, p.supersampleScale);
                p.savedCount++;
            } catch (Exception e) {
                ShotCameraHelper.showCameraMessage(client, "Export error during sky-only phase");
            } finally {
                image.close();
            }

            p.skyPhaseCaptured = true;

            // Order after sky-only: the entity phase if still owed, then the split Iris mask, then
            // part map, no-shading or finish.
            if (!p.entityPhaseCaptured && (p.passes.contains(ExportPass.ENTITIES_ONLY) || p.passes.contains(ExportPass.ENTITY_MASK))) {
                scheduleEntityPhase(p);
            } else if (shouldSplitIrisEntityMaskPhase(p) && !p.entityMaskPhaseCaptured) {
                scheduleEntityMaskPass(p);
            } else {
                advanceToPartMapOrFinish(client, p);
            }
            p.screenshotPending = false;
        });
    }

    /**
     * Phase 6: Capture the no-shading pass and finish.
     */
    private static void captureNoShadingPhase(class_310 client, PendingCapture p) {
        // Phase 6, the last pass: captures the flat-lit frame, then resets the shading flag and
        // reloads the world renderer so normal lighting returns.
        RenderPassCapture.bypassShaders = true;
        applyCaptureOverrides(client, p);
        p.screenshotPending = true;
        class_318.method_1663(client.method_1522(), image -> {
            // Reset flags before finishing so next frame renders normally
            RenderPassCapture.suppressShading = false;
            client.field_1769.method_3279();
            try {
                savePassImage(image, buildOutputPath(p, ExportPass.NO_SHADING), p.antiAliasingMode, p.supersampleScale);
                p.savedCount++;
            } catch (Exception e) {
                ShotCameraHelper.showCameraMessage(client, "Export error during no-shading phase");
            } finally {
                image.close();
            }

            // Now all passes done
            finishCapture(client, p);
            p.screenshotPending = false;
        });
    }

    /**
     * Composite the part-colour-map capture: pixels matching the detected background
     * become opaque black, all other pixels are kept and made opaque.
     */
    private static class_1011 compositePartMap(class_1011 source) {
        // Same key and distance test as chromakeyToAlpha, but the background becomes opaque black
        // instead of transparent. With the magenta key (255, 0, 255, tolerance 60), a pixel (230,
        // 20, 240) has distance 25 + 20 + 15 = 60 and turns black; (200, 0, 200) has 110 and keeps
        // its colour.
        int w = source.method_4307();
        int h = source.method_4323();
        class_1011 out = new class_1011(w, h, true);

        int[] key = detectBackgroundKey(source);
        int keyR = key[0], keyG = key[1], keyB = key[2], tolerance = key[3];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = source.method_61940(x, y);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;

                int dist = Math.abs(r - keyR) + Math.abs(g - keyG) + Math.abs(b - keyB);
                int abgr = argbToAbgr(argb);

                out.method_4305(x, y, dist <= tolerance ? 0xFF000000 : (abgr | 0xFF000000));
            }
        }

        return out;
    }

    /**
     * Restores state before reporting; count and path are copied into locals for the queued
     * message, and a run that saved nothing shows no message.
     */
    private static void finishCapture(class_310 client, PendingCapture p) {
        cleanupCapture(client, p);
        int count = p.savedCount;
        String exportPath = p.outputDir == null ? getExportDirectory().toString() : p.outputDir.toString();
        client.execute(() -> {
            if (count > 0) {
                ShotCameraHelper.showCameraMessage(client, "Exported " + count + " render pass" + (count == 1 ? "" : "es") + " to " + exportPath);
            }
        });
    }

    /**
     * cleanupCapture handles a null client, so abort works even without one; a message is queued
     * only when there is a client and the text is not blank.
     */
    private static void abortCapture(class_310 client, PendingCapture p, String message) {
        cleanupCapture(client, p);
        if (client != null && message != null && !message.isBlank()) {
            client.execute(() -> ShotCameraHelper.showCameraMessage(client, message));
        }
    }

    /**
     * Restore order: framebuffer size, user options, selection, fog, then a renderer reload under
     * Iris. Flags, glint freeze and captured depth are reset even without a client, and clearing
     * pendingCapture last ends the export.
     */
    private static void cleanupCapture(class_310 client, PendingCapture p) {
        if (client != null && p.origFramebufferW > 0) {
            client.method_1522().method_1234(p.origFramebufferW, p.origFramebufferH);
        }
        if (client != null) {
            restoreCaptureOverrides(client, p);
            ClientPoseState.restoreSelectionSnapshot(p.selectionSnapshot);
            // Restore fog if part-map export was in progress
            if (savedFogBeforePartMap != null) {
                RenderSystem.setShaderFog(savedFogBeforePartMap);
                savedFogBeforePartMap = null;
            }
            if (isIrisShadersActive()) {
                client.field_1769.method_3279();
            }
        }
        resetRenderPassFlags();
        RenderPassCapture.freezeGlintAnimation = false;
        RenderPassCapture.frozenGlintTimeMs = 0L;
        clearCapturedDepth();
        pendingCapture = null;
    }

    /**
     * Requests depth capture through RenderPassCapture; lenient and bypassShaders are passed
     * through as its flags.
     */
    private static void armDepthCapture(boolean lenient, boolean bypassShaders) {
        RenderPassCapture.captureDepthThisFrame = true;
        RenderPassCapture.lenientDepthCapture = lenient;
        RenderPassCapture.bypassShadersForDepthCapture = bypassShaders;
    }

    private static void clearArmedDepthCapture() {
        RenderPassCapture.captureDepthThisFrame = false;
        RenderPassCapture.lenientDepthCapture = false;
        RenderPassCapture.bypassShadersForDepthCapture = false;
    }

    /**
     * Takes the stored depth and clears the shared fields, so a later pass cannot pick up the same
     * depth again; returns null when nothing was captured.
     */
    private static CapturedDepth consumeCapturedDepth() {
        float[] depth = RenderPassCapture.capturedDepth;
        if (depth == null) return null;
        CapturedDepth captured = new CapturedDepth(depth, RenderPassCapture.capturedDepthW, RenderPassCapture.capturedDepthH);
        RenderPassCapture.capturedDepth = null;
        RenderPassCapture.capturedDepthW = 0;
        RenderPassCapture.capturedDepthH = 0;
        return captured;
    }

    /**
     * Same reset without returning the data; used at queue time and in cleanup to drop depth left
     * from earlier frames.
     */
    private static void clearCapturedDepth() {
        RenderPassCapture.capturedDepth = null;
        RenderPassCapture.capturedDepthW = 0;
        RenderPassCapture.capturedDepthH = 0;
    }

    // =====================================================================
    //  Pass processors
    // =====================================================================

    /** Known magenta chromakey background as {R, G, B, tolerance}. */
    private static final int[] MAGENTA_KEY = {255, 0, 255, 60};

    /**
     * Remove the sampled background colour by converting it to alpha = 0.
     * Samples the four corners to find the most common background colour,
     * then clears everything within a tolerance of that colour.
     * Also converts all pixels to ABGR format for correct NativeImage output.
     * <p>
     * When {@code knownMagentaBg} is true, uses the fixed magenta key instead of
     * corner detection.
     */
    private static class_1011 chromakeyToAlpha(class_1011 source) {
        // The one-argument form detects the key from the corners; it is the fallback when a depth
        // mask cannot be applied.
        return chromakeyToAlpha(source, false);
    }

    /**
     * Distance is the sum of absolute channel differences. With the magenta key and tolerance 60,
     * a pixel (240, 30, 250) scores 15 + 30 + 5 = 50 and becomes fully transparent, written as 0.
     */
    private static class_1011 chromakeyToAlpha(class_1011 source, boolean knownMagentaBg) {
        int w = source.method_4307();
        int h = source.method_4323();
        class_1011 out = new class_1011(w, h, true);

        int[] key = knownMagentaBg ? MAGENTA_KEY : detectBackgroundKey(source);
        int keyR = key[0], keyG = key[1], keyB = key[2], tolerance = key[3];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = source.method_61940(x, y);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;

                int dist = Math.abs(r - keyR) + Math.abs(g - keyG) + Math.abs(b - keyB);
                int abgr = argbToAbgr(argb);
                // Within tolerance: fully transparent, otherwise opaque
                out.method_4305(x, y, dist <= tolerance ? 0 : (abgr | 0xFF000000));
            }
        }

        return out;
    }

    /**
     * Depth-buffer-based alpha masking.
     * Uses the depth buffer to identify sky pixels (depth at the far plane)
     * and sets their alpha to 0.
     * Falls back to chromakey if depth buffer is unavailable or mismatched in size.
     */
    private static class_1011 applyDepthAlphaMask(class_1011 source, float[] depth, int dW, int dH) {
        int w = source.method_4307();
        int h = source.method_4323();

        // Depth must match the image size exactly, because it is indexed with the image width; a
        // 3840×2160 screenshot with 1920×1080 depth, for example, takes the chromakey path.
        if (depth == null || dW <= 0 || dH <= 0 || dW != w || dH != h) {
            // No usable depth buffer — fall back to chromakey
            return chromakeyToAlpha(source);
        }

        class_1011 out = new class_1011(w, h, true);

        for (int y = 0; y < h; y++) {
            // Depth is bottom-up (GL), image is top-down — flip Y
            int gy = h - 1 - y;
            for (int x = 0; x < w; x++) {
                float d = depth[gy * w + x];
                int argb = source.method_61940(x, y);
                int abgr = argbToAbgr(argb);

                // A depth value above 0.9999 counts as the far plane, where nothing was drawn.
                if (d > 0.9999f) {
                    // Sky pixel: transparent
                    out.method_4305(x, y, 0);
                } else {
                    // Geometry pixel: opaque
                    out.method_4305(x, y, abgr | 0xFF000000);
                }
            }
        }

        return out;
    }

    /**
     * The opposite of applyDepthAlphaMask: only far-plane pixels stay opaque and geometry becomes
     * transparent. With a missing or mismatched buffer it returns a fresh same-size image with no
     * pixels written.
     */
    private static class_1011 applyInverseDepthAlphaMask(class_1011 source, float[] depth, int dW, int dH) {
        int w = source.method_4307();
        int h = source.method_4323();

        if (depth == null || dW <= 0 || dH <= 0 || dW != w || dH != h) {
            return new class_1011(w, h, true);
        }

        class_1011 out = new class_1011(w, h, true);

        for (int y = 0; y < h; y++) {
            int gy = h - 1 - y;
            for (int x = 0; x < w; x++) {
                float d = depth[gy * w + x];
                int argb = source.method_61940(x, y);
                int abgr = argbToAbgr(argb);
                out.method_4305(x, y, d > 0.9999f ? (abgr | 0xFF000000) : 0);
            }
        }

        return out;
    }

    /**
     * Far-plane pixels become opaque black and geometry keeps its colour; without matching depth
     * it falls back to corner-detected chromakeyToBlack.
     */
    private static class_1011 applyDepthBlackMask(class_1011 source, float[] depth, int dW, int dH) {
        int w = source.method_4307();
        int h = source.method_4323();

        if (depth == null || dW <= 0 || dH <= 0 || dW != w || dH != h) {
            return chromakeyToBlack(source);
        }

        class_1011 out = new class_1011(w, h, false);

        for (int y = 0; y < h; y++) {
            int gy = h - 1 - y;
            for (int x = 0; x < w; x++) {
                float d = depth[gy * w + x];
                if (d > 0.9999f) {
                    out.method_4305(x, y, packAbgr(255, 0, 0, 0));
                } else {
                    int argb = source.method_61940(x, y);
                    out.method_4305(x, y, argbToAbgr(argb) | 0xFF000000);
                }
            }
        }

        return out;
    }

    /**
     * Convert an entity-only capture into a mask image.
     * Background (matching the background key) becomes black;
     * everything else becomes white.
     * NativeImage stores pixels as ABGR uint32. Use packAbgr() for correct output.
     */
    private static class_1011 chromakeyToMask(class_1011 source) {
        // Corner-detected variant, used by the split entity-mask phase when no depth was captured.
        return chromakeyToMask(source, false);
    }

    /**
     * Writes opaque greyscale: 0 for pixels within tolerance of the key, 255 for everything else,
     * so the output carries no transparency.
     */
    private static class_1011 chromakeyToMask(class_1011 source, boolean knownMagentaBg) {
        int w = source.method_4307();
        int h = source.method_4323();
        class_1011 out = new class_1011(w, h, false);
        // Polarity: white entity / black background.

        int[] key = knownMagentaBg ? MAGENTA_KEY : detectBackgroundKey(source);
        int keyR = key[0], keyG = key[1], keyB = key[2], tolerance = key[3];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = source.method_61940(x, y);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;

                int dist = Math.abs(r - keyR) + Math.abs(g - keyG) + Math.abs(b - keyB);
                int v = dist <= tolerance ? 0x00 : 0xFF;
                out.method_4305(x, y, packAbgr(0xFF, v, v, v));
            }
        }

        return out;
    }

    /**
     * Replace the detected background with opaque black and keep all other
     * pixels as opaque colour.
     */
    private static class_1011 chromakeyToBlack(class_1011 source) {
        // Always keys on detectBackgroundKey; unlike the alpha and mask helpers it has no flag for
        // the fixed magenta key.
        int w = source.method_4307();
        int h = source.method_4323();
        class_1011 out = new class_1011(w, h, false);

        int[] key = detectBackgroundKey(source);
        int keyR = key[0], keyG = key[1], keyB = key[2], tolerance = key[3];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = source.method_61940(x, y);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;

                int dist = Math.abs(r - keyR) + Math.abs(g - keyG) + Math.abs(b - keyB);
                out.method_4305(x, y, dist <= tolerance
                        ? packAbgr(0xFF, 0x00, 0x00, 0x00)
                        : (argbToAbgr(argb) | 0xFF000000));
            }
        }

        return out;
    }

    /**
     * Depth-buffer-based mask for an entity capture (white silhouette on black).
     * Pixels at the far plane (no entity) become black; entity-occupied regions
     * become white.
     */
    private static class_1011 depthToMask(float[] depth, int dW, int dH) {
        // Output size comes from the depth dimensions, not from a screenshot, so the mask matches
        // whatever size the depth was captured at.
        class_1011 out = new class_1011(dW, dH, false);
        // Iterate in NativeImage's top-down coordinate space; convert to
        // GL-bottom-up depth-buffer indexing via gy.
        for (int y = 0; y < dH; y++) {
            int gy = dH - 1 - y;
            for (int x = 0; x < dW; x++) {
                float d = depth[gy * dW + x];
                int v = d > 0.9999f ? 0x00 : 0xFF; // no entity:0, entity:255
                out.method_4305(x, y, packAbgr(0xFF, v, v, v));
            }
        }
        return out;
    }

    /**
     * Thin wrapper; the start and range arrive from the prefs and the far plane from the camera
     * recorded at beauty time.
     */
    private static class_1011 depthToLinearGrayscale(float[] depth, int dW, int dH, float startDist, float depthRange, float farPlane) {
        return DepthImageReconstruction.depthToLinearGrayscale(depth, dW, dH, startDist, depthRange, farPlane);
    }

    /**
     * Sample the four corners to find the dominant background colour.
     * Returns {R, G, B, tolerance}.
     * <p>
     * Two-pass: first check for known magenta, then fall back to the corner
     * that best agrees with the others.
     */
    private static int[] detectBackgroundKey(class_1011 image) {
        // Needs an image of at least 1×1; all four corners are read, so a 1×1 image samples the
        // same pixel four times.
        int w = image.method_4307();
        int h = image.method_4323();

        // Sample corners to detect background colour
        int[] corners = {
                image.method_61940(0, 0), image.method_61940(w - 1, 0),
                image.method_61940(0, h - 1), image.method_61940(w - 1, h - 1)
        };

        // Pass 1: Known magenta detection
        // If any corner is strongly magenta, use the fixed magenta key immediately.
        for (int c : corners) {
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            // One strongly magenta corner is enough. A new array is returned rather than
            // MAGENTA_KEY itself, so a caller cannot change the constant through it.
            if (r > 200 && g < 55 && b > 200) {
                return new int[]{
                        MAGENTA_KEY[0], MAGENTA_KEY[1], MAGENTA_KEY[2], MAGENTA_KEY[3]
                };
            }
        }

        // Pass 2: Pick the corner closest to the other corners
        int bestCorner = 0, bestScore = Integer.MAX_VALUE;

        // Each corner scores its summed distance to the other three and the lowest score wins,
        // ties keeping the earlier corner. If three corners show sky and one shows a tree, each
        // sky corner scores only its distance to the tree while the tree corner scores three times
        // that, so a sky corner is chosen.
        for (int i = 0; i < corners.length; i++) {
            int ri = (corners[i] >> 16) & 0xFF;
            int gi = (corners[i] >> 8) & 0xFF;
            int bi = corners[i] & 0xFF;
            int score = 0;
            for (int j = 0; j < corners.length; j++) {
                if (i == j) continue;
                int rj = (corners[j] >> 16) & 0xFF;
                int gj = (corners[j] >> 8) & 0xFF;
                int bj = corners[j] & 0xFF;
                score += Math.abs(ri - rj) + Math.abs(gi - gj) + Math.abs(bi - bj);
            }
            if (score < bestScore) {
                bestScore = score;
                bestCorner = i;
            }
        }

        int c = corners[bestCorner];
        // The detected key gets a tolerance of 35, tighter than the 60 of the fixed magenta key.
        return new int[]{(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 35};
    }

    /**
     * Read the depth attachment of the game framebuffer.
     * Returns float[w*h] with depth values 0.0–1.0 (bottom-up, GL convention),
     * or null if readback fails or the buffer holds no useful data.
     */
    private static float[] readDepthBuffer(class_310 client) {
        // Reads at the current framebuffer size; an array is returned only if the depth texture is
        // the class_10868 subtype, the reader returns data and the contents vary.
        try {
            class_276 fb = client.method_1522();
            int w = fb.field_1482;
            int h = fb.field_1481;

            GpuTexture depthTexture = fb.method_30278();
            if (!(depthTexture instanceof class_10868 glTex)) return null;

            float[] depth = DepthTextureReader.read(glTex.method_68427(), w, h);
            if (depth == null || !isDepthBufferUseful(depth)) return null;
            return depth;
        } catch (Exception e) {
            // Silently skip depth — normals/alpha masks will use fallback
        }
        return null;
    }

    /**
     * Quick sanity check: sample some depth values and verify the buffer
     * contains meaningful data (not all identical).
     */
    private static boolean isDepthBufferUseful(float[] depth) {
        if (depth == null || depth.length == 0) return false;

        // Up to 1024 evenly spaced samples, including the first and last entries. The long
        // multiply matters: for a 3840×2160 buffer, 1023 × 8,294,399 is about 8.5 billion, beyond
        // int range. With a single sample the divisor is held at 1 and index 0 is read.
        int samples = Math.min(depth.length, 1024);
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;

        for (int s = 0; s < samples; s++) {
            int idx = (int) ((long) s * (depth.length - 1) / Math.max(samples - 1, 1));
            float v = depth[idx];
            if (v < min) min = v;
            if (v > max) max = v;
        }

        // Flat buffer—depth not captured correctly
        return (max - min) > 0.001f;
    }

    /**
     * Geometry normals reconstructed from the depth buffer.
     */
    private static class_1011 computeGeometryNormals(
            float[] depth, int dW, int dH,
            float camYaw, float camPitch, float camFov, float farPlane,
            boolean advanced) {
        // Delegates to DepthImageReconstruction with the camera values recorded at beauty time;
        // advanced selects the unquantised variant described in the checkbox tooltip.
        return DepthImageReconstruction.computeGeometryNormals(depth, dW, dH, camYaw, camPitch, camFov, farPlane, advanced);
    }

    /**
     * Clamps coordinates to the buffer edges, so reads just outside return the nearest border
     * sample; rows are indexed in the same flat layout as the other depth helpers.
     */
    private static float sampleDepth(float[] depth, int x, int y, int w, int h) {
        return depth[clamp(y, 0, h - 1) * w + clamp(x, 0, w - 1)];
    }

    /**
     * Freecam's own FOV takes priority; otherwise the options value is used, and 70 when any link
     * of that chain is null.
     */
    private static float resolveCaptureFov(class_310 client) {
        if (FreecamController.isActive()) {
            return FreecamController.getCameraFov();
        }
        if (client == null || client.field_1690 == null || client.field_1690.method_41808() == null || client.field_1690.method_41808().method_41753() == null) {
            return 70.0f;
        }
        return client.field_1690.method_41808().method_41753();
    }

    /**
     * Held at 0.051 or more so later divisions by the far plane cannot reach zero; 1000 when no
     * renderer is available.
     */
    private static float resolveCaptureFarPlane(class_310 client) {
        if (client != null && client.field_1773 != null) {
            return Math.max(0.051f, client.field_1773.method_32796());
        }
        return 1000.0f;
    }

    /**
     * Converts a depth value to distance with the standard perspective formula. Example with near
     * 0.05 and far 1000: d = 0.5 gives NDC 0 and 100 / 1000.05, about 0.1; any d of 1 or more
     * returns far directly.
     */
    private static float linDepth(float d, float near, float far) {
        if (d >= 1.0f) {
            return far;
        }
        float ndc = d * 2.0f - 1.0f;
        return 2.0f * near * far / (far + near - ndc * (far - near));
    }

    /**
     * Treats luminance as a height field: doubled central differences tilt a view-space normal
     * (−dx, −dy, 1), which is normalised, rotated to world space and snapped to one of six axis
     * colours. A flat area keeps (0, 0, 1), the forward axis before rotation.
     */
    private static class_1011 computeScreenSpaceNormalsImage(class_1011 sourceImage, float camYaw, float camPitch) {
        int width = sourceImage.method_4307();
        int height = sourceImage.method_4323();
        class_1011 out = new class_1011(width, height, false);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float left = luminance(sourceImage.method_61940(clamp(x - 1, 0, width - 1), y));
                float right = luminance(sourceImage.method_61940(clamp(x + 1, 0, width - 1), y));
                float up = luminance(sourceImage.method_61940(x, clamp(y - 1, 0, height - 1)));
                float down = luminance(sourceImage.method_61940(x, clamp(y + 1, 0, height - 1)));
                float dx = (right - left) * 2.0f;
                float dy = (down - up) * 2.0f;
                float nx = -dx;
                float ny = -dy;
                float nz = 1.0f;
                float len = (float) Math.sqrt((nx * nx) + (ny * ny) + (nz * nz));
                if (len > 1e-5f) {
                    nx /= len;
                    ny /= len;
                    nz /= len;
                }
                float[] worldNormal = viewToWorldNormal(nx, ny, nz, camYaw, camPitch);
                int[] rgb = encodeDirectionalNormal(worldNormal[0], worldNormal[1], worldNormal[2]);
                int r = rgb[0];
                int g = rgb[1];
                int b = rgb[2];
                out.method_4305(x, y, packAbgr(255, r, g, b));
            }
        }

        return out;
    }

    // =====================================================================
    //  Naming and IO helpers
    // =====================================================================

    private static Path buildOutputPath(PendingCapture p, ExportPass pass) {
        // Needs outputDir and timestamp, which phase 0 sets before any file is written. The scale
        // suffix is 1x for FXAA, SMAA and Off, so a 2x SSAA normals file ends in _normals_2x.png.
        String filename = String.format("%s_%s_%dx.png", p.timestamp, pass.fileSuffix(), p.supersampleScale);
        return p.outputDir.resolve(filename);
    }

    /**
     * FXAA and SMAA filter at the captured size and return; Off writes as-is. Only SSAA
     * downsamples: each output pixel averages a scale×scale block, so 2x turns 3840×2160 into
     * 1920×1080 with four samples per pixel and truncated sums. Sizes not divisible by the scale
     * drop their trailing columns or rows.
     */
    private static void savePassImage(class_1011 sourceImage, java.nio.file.Path outputPath,
                                      AntiAliasingMode antiAliasingMode,
                                      int supersampleScale) throws IOException {
        if (antiAliasingMode == AntiAliasingMode.FXAA) {
            class_1011 fxaa = applyFxaaFilter(sourceImage);
            try {
                fxaa.method_4314(outputPath);
            } finally {
                fxaa.close();
            }
            return;
        }

        if (antiAliasingMode == AntiAliasingMode.SMAA) {
            class_1011 smaa = applySmaaFilter(sourceImage);
            try {
                smaa.method_4314(outputPath);
            } finally {
                smaa.close();
            }
            return;
        }

        if (!antiAliasingMode.isSupersampled()) {
            sourceImage.method_4314(outputPath);
            return;
        }

        int srcW = sourceImage.method_4307();
        int srcH = sourceImage.method_4323();
        int outW = srcW / supersampleScale;
        int outH = srcH / supersampleScale;
        int count = supersampleScale * supersampleScale;
        class_1011 out = new class_1011(outW, outH, false);

        try {
            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
                    int sx = x * supersampleScale;
                    int sy = y * supersampleScale;
                    for (int dy = 0; dy < supersampleScale; dy++) {
                        for (int dx = 0; dx < supersampleScale; dx++) {
                            int argb = sourceImage.method_61940(sx + dx, sy + dy);
                            // Alpha is averaged as well, so keyed edges become partly transparent
                            // after downsampling.
                            sumA += (argb >>> 24) & 0xFF;
                            sumR += (argb >> 16) & 0xFF;
                            sumG += (argb >> 8) & 0xFF;
                            sumB += argb & 0xFF;
                        }
                    }
                    out.method_4305(x, y, packAbgr(sumA / count, sumR / count, sumG / count, sumB / count));
                }
            }
            out.method_4314(outputPath);
        } finally {
            out.close();
        }
    }

    /**
     * Simplified FXAA on a luma copy: the one-pixel border is copied, and other pixels blend only
     * when local contrast reaches max(10, lMax / 8). Example: lMax 200 and lMin 79 give threshold
     * 25 and range 121, so blend is min(1, 96 / 96) × 0.75 = 0.75, the maximum.
     */
    private static class_1011 applyFxaaFilter(class_1011 sourceImage) {
        int width = sourceImage.method_4307();
        int height = sourceImage.method_4323();
        int[] pixels = readArgbPixels(sourceImage);
        byte[] luma = computeLumaLut(pixels);
        class_1011 out = new class_1011(width, height, true);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;

                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }

                int lCenter = luma[idx] & 0xFF;
                int lNorth = luma[idx - width] & 0xFF;
                int lSouth = luma[idx + width] & 0xFF;
                int lWest = luma[idx - 1] & 0xFF;
                int lEast = luma[idx + 1] & 0xFF;

                int lNorthWest = luma[idx - width - 1] & 0xFF;
                int lNorthEast = luma[idx - width + 1] & 0xFF;
                int lSouthWest = luma[idx + width - 1] & 0xFF;
                int lSouthEast = luma[idx + width + 1] & 0xFF;

                int lMin = Math.min(lCenter, Math.min(Math.min(lNorth, lSouth), Math.min(lWest, lEast)));
                int lMax = Math.max(lCenter, Math.max(Math.max(lNorth, lSouth), Math.max(lWest, lEast)));
                int range = lMax - lMin;
                int threshold = Math.max(10, lMax >> 3);

                if (range < threshold) {
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }

                int edgeHorizontal = Math.abs(lWest - lEast)
                        + Math.abs(lNorthWest - lNorthEast)
                        + Math.abs(lSouthWest - lSouthEast);
                int edgeVertical = Math.abs(lNorth - lSouth)
                        + Math.abs(lNorthWest - lSouthWest)
                        + Math.abs(lNorthEast - lSouthEast);

                // A strong left-right difference means the edge runs vertically, so the pixel
                // blends toward the average of its west and east neighbours; otherwise toward
                // north and south.
                int blendNeighbour = edgeHorizontal >= edgeVertical
                        ? averageArgb(pixels[idx - 1], pixels[idx + 1])
                        : averageArgb(pixels[idx - width], pixels[idx + width]);

                float blend = clamp01((range - threshold) / 96f) * 0.75f;
                int filtered = blendArgb(pixels[idx], blendNeighbour, blend);
                out.method_4305(x, y, argbToAbgr(filtered));
            }
        }

        return out;
    }

    /**
     * Edge-aware filter with the same border copying. A pixel is left alone when the stronger of
     * its horizontal and vertical contrasts is under 18 and its diagonal contrast is under 26.
     */
    private static class_1011 applySmaaFilter(class_1011 sourceImage) {
        int width = sourceImage.method_4307();
        int height = sourceImage.method_4323();
        int[] pixels = readArgbPixels(sourceImage);
        byte[] luma = computeLumaLut(pixels);
        class_1011 out = new class_1011(width, height, true);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }

                // Offsets two pixels out, clamped; since borders were skipped x is at least 1, so
                // x − 2 can be −1 and is clamped to 0.
                int xMinus2 = Math.max(0, x - 2);
                int xPlus2 = Math.min(width - 1, x + 2);
                int yMinus2 = Math.max(0, y - 2);
                int yPlus2 = Math.min(height - 1, y + 2);

                int lCenter = luma[idx] & 0xFF;
                int lNorth = luma[idx - width] & 0xFF;
                int lSouth = luma[idx + width] & 0xFF;
                int lWest = luma[idx - 1] & 0xFF;
                int lEast = luma[idx + 1] & 0xFF;

                int lNorthWest = luma[idx - width - 1] & 0xFF;
                int lNorthEast = luma[idx - width + 1] & 0xFF;
                int lSouthWest = luma[idx + width - 1] & 0xFF;
                int lSouthEast = luma[idx + width + 1] & 0xFF;

                int horizontalContrast = Math.abs(lWest - lEast)
                        + Math.abs(lNorthWest - lNorthEast)
                        + Math.abs(lSouthWest - lSouthEast);
                int verticalContrast = Math.abs(lNorth - lSouth)
                        + Math.abs(lNorthWest - lSouthWest)
                        + Math.abs(lNorthEast - lSouthEast);
                int diagonalContrast = Math.abs(lNorthWest - lSouthEast)
                        + Math.abs(lNorthEast - lSouthWest);

                int primaryContrast = Math.max(horizontalContrast, verticalContrast);
                if (primaryContrast < 18 && diagonalContrast < 26) {
                    out.method_4305(x, y, argbToAbgr(pixels[idx]));
                    continue;
                }

                boolean verticalEdge = horizontalContrast >= verticalContrast;
                int nearA;
                int nearB;
                int farA;
                int farB;
                int farContrast;

                if (verticalEdge) {
                    nearA = pixels[idx - 1];
                    nearB = pixels[idx + 1];
                    farA = pixels[y * width + xMinus2];
                    farB = pixels[y * width + xPlus2];
                    farContrast = Math.abs((luma[y * width + xMinus2] & 0xFF) - lCenter)
                            + Math.abs((luma[y * width + xPlus2] & 0xFF) - lCenter);
                } else {
                    nearA = pixels[idx - width];
                    nearB = pixels[idx + width];
                    farA = pixels[yMinus2 * width + x];
                    farB = pixels[yPlus2 * width + x];
                    farContrast = Math.abs((luma[yMinus2 * width + x] & 0xFF) - lCenter)
                            + Math.abs((luma[yPlus2 * width + x] & 0xFF) - lCenter);
                }

                int nearBlend = averageArgb(nearA, nearB);
                int farBlend = averageArgb(farA, farB);
                // Far neighbours make up at most half of the neighbourhood colour, scaled by how
                // much they differ from the centre.
                float farWeight = clamp01(farContrast / 160f) * 0.50f;
                int neighborhoodBlend = blendArgb(nearBlend, farBlend, farWeight);

                // The weight starts at 0.32, rises to 0.65 with primary contrast, gains up to 0.20
                // for diagonals and loses up to 0.15 when both directions are strong. Example:
                // primary 110, diagonal 0 and weaker direction 0 give 0.65.
                float baseBlend = 0.32f + (clamp01(primaryContrast / 110f) * 0.33f);
                float diagonalBoost = clamp01(diagonalContrast / 255f) * 0.20f;
                float cornerPenalty = clamp01(Math.min(horizontalContrast, verticalContrast) / 255f) * 0.15f;
                float blend = clamp01(baseBlend + diagonalBoost - cornerPenalty);

                int filtered = blendArgb(pixels[idx], neighborhoodBlend, blend);
                out.method_4305(x, y, argbToAbgr(filtered));
            }
        }

        return out;
    }

    /**
     * Copies the image into a row-major array at index y × width + x, the layout both filters
     * index with.
     */
    private static int[] readArgbPixels(class_1011 image) {
        int width = image.method_4307();
        int height = image.method_4323();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                pixels[row + x] = image.method_61940(x, y);
            }
        }
        return pixels;
    }

    /**
     * Integer luma whose weights sum to 256, so the shift by 8 keeps results in 0 to 255; white
     * gives 255 × 256 >> 8 = 255. Values are stored as bytes and read back with & 0xFF.
     */
    private static byte[] computeLumaLut(int[] pixels) {
        byte[] luma = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            int r = (argb >>> 16) & 0xFF;
            int g = (argb >>> 8) & 0xFF;
            int b = argb & 0xFF;
            luma[i] = (byte) ((54 * r + 183 * g + 19 * b) >> 8);
        }
        return luma;
    }

    /**
     * Per-channel average that rounds halves up, e.g. 10 and 13 give (23 + 1) >> 1 = 12.
     */
    private static int averageArgb(int a, int b) {
        int aa = (((a >>> 24) & 0xFF) + ((b >>> 24) & 0xFF) + 1) >> 1;
        int rr = (((a >>> 16) & 0xFF) + ((b >>> 16) & 0xFF) + 1) >> 1;
        int gg = (((a >>> 8) & 0xFF) + ((b >>> 8) & 0xFF) + 1) >> 1;
        int bb = ((a & 0xFF) + (b & 0xFF) + 1) >> 1;
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Linear interpolation per channel with round-to-nearest, t clamped to 0 to 1. Example: base
     * 100, target 200, t 0.25 gives 125.
     */
    private static int blendArgb(int base, int target, float t) {
        float tt = clamp01(t);

        int ba = (base >>> 24) & 0xFF;
        int br = (base >>> 16) & 0xFF;
        int bg = (base >>> 8) & 0xFF;
        int bb = base & 0xFF;

        int ta = (target >>> 24) & 0xFF;
        int tr = (target >>> 16) & 0xFF;
        int tg = (target >>> 8) & 0xFF;
        int tb = target & 0xFF;

        int outA = clamp((int) (ba + (ta - ba) * tt + 0.5f), 0, 255);
        int outR = clamp((int) (br + (tr - br) * tt + 0.5f), 0, 255);
        int outG = clamp((int) (bg + (tg - bg) * tt + 0.5f), 0, 255);
        int outB = clamp((int) (bb + (tb - bb) * tt + 0.5f), 0, 255);
        return (outA << 24) | (outR << 16) | (outG << 8) | outB;
    }

    private static float clamp01(float value) {
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    /**
     * Creates the folder and any parents; throws on failure so callers can abort or report it.
     */
    private static Path ensureExportDirectory() throws IOException {
        Path dir = getExportDirectory();
        Files.createDirectories(dir);
        return dir;
    }

    private static Path getExportDirectory() {
        if (exportDirectory == null) {
            exportDirectory = EXPORT_DIR_DEFAULT;
        }
        return exportDirectory;
    }

    /**
     * Makes the path absolute and normalised, so relative text resolves against the working
     * directory; null or blank results fall back to the default.
     */
    private static Path sanitizeExportDirectory(Path raw) {
        if (raw == null) return EXPORT_DIR_DEFAULT;
        Path normalized = raw.toAbsolutePath().normalize();
        if (normalized.toString().isBlank()) return EXPORT_DIR_DEFAULT;
        return normalized;
    }

    /**
     * A missing file, empty text or any exception yields the default folder; this runs from a
     * static initialiser, where an escaping exception would fail class loading.
     */
    private static Path loadExportDirectorySetting() {
        if (!Files.exists(EXPORT_DIR_FILE)) {
            return EXPORT_DIR_DEFAULT;
        }

        try {
            String text = Files.readString(EXPORT_DIR_FILE).trim();
            if (text.isEmpty()) return EXPORT_DIR_DEFAULT;
            return sanitizeExportDirectory(Path.of(text));
        } catch (Exception ignored) {
            return EXPORT_DIR_DEFAULT;
        }
    }

    /**
     * Stores the sanitised form so the next load reads an absolute path.
     */
    private static void saveExportDirectorySetting(Path directory) {
        try {
            Files.createDirectories(EXPORT_DIR_FILE.getParent());
            Files.writeString(EXPORT_DIR_FILE, sanitizeExportDirectory(directory).toString());
        } catch (IOException e) {
            // Best-effort; only logged
            Mannequin.LOGGER.warn("Failed to save export directory setting", e);
        }
    }

    /**
     * The folder is created before opening; any failure shows a message instead of propagating.
     */
    private void openExportFolder() {
        if (this.field_22787 == null) return;

        try {
            Path directory = ensureExportDirectory();
            class_156.method_668().method_672(directory.toFile());
            ShotCameraHelper.showCameraMessage(this.field_22787, "Opened export folder: " + directory);
        } catch (Exception ignored) {
            ShotCameraHelper.showCameraMessage(this.field_22787, "Unable to open export folder");
        }
    }

    /**
     * Runs a PowerShell Windows Forms folder dialog on a separate daemon thread so the client
     * thread keeps running while it is open; messages are handed back through the client's execute
     * queue.
     */
    private void chooseExportFolder() {
        if (this.field_22787 == null) return;

        class_310 mc = this.field_22787;
        Thread pickerThread = new Thread(() -> {
            try {
                // Single quotes are doubled because the path is embedded in a PowerShell
                // single-quoted string; for example, it's becomes it''s.
                String initialDir = getExportDirectory().toString().replace("'", "''");
                String psScript = String.join(" ",
                        "Add-Type -AssemblyName System.Windows.Forms;",
                        "$f = New-Object System.Windows.Forms.FolderBrowserDialog;",
                        "$f.Description = 'Select Export Folder';",
                        "$f.SelectedPath = '" + initialDir + "';",
                        "$f.ShowNewFolderButton = $true;",
                        "$owner = New-Object System.Windows.Forms.Form;",
                        "$owner.TopMost = $true;",
                        "$result = $f.ShowDialog($owner);",
                        "$owner.Dispose();",
                        "if ($result -eq 'OK') { Write-Output $f.SelectedPath } else { Write-Output '' }"
                );
                // -STA is passed because Windows Forms dialogs need a single-threaded apartment;
                // stderr is merged into the stream that readLine reads.
                ProcessBuilder pb = new ProcessBuilder("powershell", "-NoProfile", "-STA", "-Command", psScript);
                pb.redirectErrorStream(true);
                Process proc = pb.start();
                String selectedPath;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(proc.getInputStream()))) {
                    selectedPath = reader.readLine();
                }
                proc.waitFor();
                // Cancel prints an empty line, so a blank or missing line leaves the folder
                // unchanged.
                if (selectedPath == null || selectedPath.isBlank()) return;

                Path selected = sanitizeExportDirectory(Path.of(selectedPath));
                Files.createDirectories(selected);
                // Written from the picker thread; reads on the client thread see whichever value
                // is current.
                exportDirectory = selected;
                saveExportDirectorySetting(selected);
                mc.execute(() -> ShotCameraHelper.showCameraMessage(mc, "Export folder set to " + selected));
            } catch (InvalidPathException | IOException | InterruptedException ignored) {
                mc.execute(() -> ShotCameraHelper.showCameraMessage(mc, "Invalid export folder"));
            }
        }, "Posely-FolderPicker");
        // Daemon, so an open dialog does not keep the JVM alive on exit.
        pickerThread.setDaemon(true);
        pickerThread.start();
    }

    // =====================================================================
    //  Export
    // =====================================================================

    private void queueExportAndClose() {
        // Builds the pass set from the ticked boxes, adding PART_MAP only when normals are
        // requested together with the advanced option.
        EnumSet<ExportPass> selected = EnumSet.noneOf(ExportPass.class);
        if (isChecked(beautyPass)) selected.add(ExportPass.BEAUTY);
        if (isChecked(entitiesOnlyPass)) selected.add(ExportPass.ENTITIES_ONLY);
        if (isChecked(entityMaskPass)) selected.add(ExportPass.ENTITY_MASK);
        if (isChecked(normalsPass)) selected.add(ExportPass.NORMALS);
        if (isChecked(noSkyPass)) selected.add(ExportPass.NO_SKY);
        if (isChecked(blocksOnlyPass)) selected.add(ExportPass.BLOCKS_ONLY);
        if (isChecked(skyOnlyPass)) selected.add(ExportPass.SKY_ONLY);
        if (isChecked(depthMapPass)) selected.add(ExportPass.DEPTH_MAP);
        if (isChecked(noShadingPass)) selected.add(ExportPass.NO_SHADING);
        boolean advancedNormals = isChecked(advancedNormalsPass);
        if (advancedNormals && selected.contains(ExportPass.NORMALS)) {
            selected.add(ExportPass.PART_MAP);
        }

        // An empty selection keeps the screen open with a message and queues nothing.
        if (selected.isEmpty()) {
            ShotCameraHelper.showCameraMessage(this.field_22787, "Select at least one pass to export");
            return;
        }

        // Saved before the size check, so a rejected export still remembers the choices.
        saveCurrentPrefs();

        class_310 mc = this.field_22787;

        // Resolve output resolution: Window uses current framebuffer dimensions
        class_276 fb = mc != null ? mc.method_1522() : null;
        // Falls back to 1920×1080 when there is no client framebuffer to read.
        int windowW = fb != null ? fb.field_1482 : 1920;
        int windowH = fb != null ? fb.field_1481 : 1080;
        int outW = exportResolution.resolveWidth(windowW);
        int outH = exportResolution.resolveHeight(windowH);

        // Validate GPU texture size limits
        int targetScale = antiAliasingMode.supersampleScale();
        int targetW = outW * targetScale;
        int targetH = outH * targetScale;
        // Queried from the current GL context. Example: 4K with 4x SSAA needs 15360×8640, which
        // passes a 16384 limit but fails an 8192 one and keeps the screen open.
        int maxTextureSize = GL11C.glGetInteger(GL11C.GL_MAX_TEXTURE_SIZE);
        if (targetW > maxTextureSize || targetH > maxTextureSize) {
            ShotCameraHelper.showCameraMessage(this.field_22787, "Export size exceeds GPU texture limit (" + maxTextureSize + "px). Lower resolution or anti-aliasing.");
            return;
        }

        // The selection is snapshotted and cleared for the capture and restored by cleanupCapture;
        // leftover depth is dropped so the first pass cannot read depth from earlier frames.
        ClientPoseState.SelectionSnapshot selectionSnapshot = ClientPoseState.snapshotSelection();
        ClientPoseState.clearSelection();
        clearCapturedDepth();

        pendingCapture = new PendingCapture(selected, antiAliasingMode, advancedNormals, selectionSnapshot,
                outW, outH, windowW, windowH);
        // The glint animation time is frozen at queue time; cleanupCapture clears both fields.
        RenderPassCapture.freezeGlintAnimation = true;
        RenderPassCapture.frozenGlintTimeMs = class_156.method_658();
        if (mc != null) {
            // Overrides go on before the screen closes; applyCaptureOverrides records the original
            // HUD and shadow settings only once.
            applyCaptureOverrides(mc, pendingCapture);
        }
        // Closing goes through the close override, which saves prefs again and clears the screen
        // so tickPendingExport can begin.
        method_25419();
    }

    // =====================================================================
    //  Colour math
    // =====================================================================

    private static float luminance(int argb) {
        // Rec. 709 weighted luminance, scaled to the range 0 to 1.
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255.0f;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Quantize a world-space normal to the nearest axis-aligned direction
     * (6 faces: +X -X +Y -Y +Z -Z) and encode as RGB [0,255].
     *
     * @return {R, G, B} encoded bytes
     */
    private static int[] encodeDirectionalNormal(float nx, float ny, float nz) {
        // Ties favour X, then Y, because of the >= comparisons. Example: (0.6, 0.8, 0) snaps to +Y
        // and encodes as (127, 255, 127), since 0 maps to 0.5 × 255 = 127.5, truncated.
        float ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
        float qx = 0, qy = 0, qz = 0;
        if (ax >= ay && ax >= az) {
            qx = nx >= 0 ? 1 : -1;
        } else if (ay >= az) {
            qy = ny >= 0 ? 1 : -1;
        } else {
            qz = nz >= 0 ? 1 : -1;
        }
        return new int[]{
                (int) ((qx * 0.5f + 0.5f) * 255f),
                (int) ((qy * 0.5f + 0.5f) * 255f),
                (int) ((qz * 0.5f + 0.5f) * 255f)
        };
    }

    /**
     * Transform a view-space normal (camera-relative) to world-space
     * using the camera yaw/pitch basis.
     * View-space:  +X = right, +Y = up, +Z = forward axis.
     */
    private static float[] viewToWorldNormal(float nx, float ny, float nz, float camYaw, float camPitch) {
        // Builds the camera basis from yaw and pitch: forward, right from forward and world up,
        // then camera up from right and forward. Looking straight up or down makes the first
        // product near zero length, so +X is used as right instead.
        class_243 forward = class_243.method_1030(camPitch, camYaw).method_1029();
        class_243 up = new class_243(0.0, 1.0, 0.0);
        class_243 right = forward.method_1036(up);
        if (right.method_1027() < 1.0e-8) {
            right = new class_243(1.0, 0.0, 0.0);
        } else {
            right = right.method_1029();
        }
        class_243 camUp = right.method_1036(forward);
        if (camUp.method_1027() < 1.0e-8) {
            camUp = up;
        } else {
            camUp = camUp.method_1029();
        }

        // Weights the three basis vectors by the view components, then renormalises unless the
        // result is almost zero.
        class_243 world = right.method_1021(nx)
                .method_1019(camUp.method_1021(ny))
                .method_1019(forward.method_1021(nz));

        double len2 = world.method_1027();
        if (len2 > 1.0e-10) world = world.method_1021(1.0 / Math.sqrt(len2));
        return new float[]{(float) world.field_1352, (float) world.field_1351, (float) world.field_1350};
    }

    /**
     * Packs A, B, G, R from the high byte down; packAbgr(255, 0x12, 0x34, 0x56) gives 0xFF563412.
     */
    private static int packAbgr(int a, int r, int g, int b) {
        return ((a & 0xFF) << 24)
                | ((b & 0xFF) << 16)
                | ((g & 0xFF) << 8)
                | (r & 0xFF);
    }

    /**
     * NativeImage stores pixels in ABGR format.
     * This converts 0xAARRGGBB to ABGR by swapping the R and B bytes.
     */
    private static int argbToAbgr(int argb) {
        // 0xFF123456 becomes 0xFF563412; alpha and green keep their positions.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        return packAbgr(a, r, g, b);
    }

    /**
     * Idempotent: the originals are saved only on the first call, so later phase calls cannot
     * overwrite them with values that are already overridden.
     */
    private static void applyCaptureOverrides(class_310 client, PendingCapture p) {
        if (p.overridesApplied) return;
        p.prevHudHidden = client.field_1690.field_1842;
        p.prevRenderShadows = client.field_1690.method_42435().method_41753();
        client.field_1690.field_1842 = true;
        client.field_1690.method_42435().method_41748(false);
        p.overridesApplied = true;
    }

    /**
     * Restores only what applyCaptureOverrides changed and resets the flag, so a second restore
     * does nothing.
     */
    private static void restoreCaptureOverrides(class_310 client, PendingCapture p) {
        if (!p.overridesApplied) return;
        client.field_1690.field_1842 = p.prevHudHidden;
        client.field_1690.method_42435().method_41748(p.prevRenderShadows);
        p.overridesApplied = false;
    }

    /**
     * With Iris shaders active, the beauty frame bypasses shaders whenever a
     * depth-dependent pass (normals, depth map) needs the beauty depth.
     * Without Iris active, shaders are never bypassed here.
     */
    private static boolean shouldBypassShadersForBeauty(PendingCapture p) {
        // Requires both an active shader pack and a normals or depth-map pass.
        if (!isIrisShadersActive()) return false;
        return needsBeautyDepthCapture(p);
    }

    /**
     * Bypass applies only to a mask-only export under Iris; when Entities Only is also chosen, the
     * entity frame keeps shaders and the mask gets its own frame.
     */
    private static boolean shouldBypassShadersForEntityPhase(PendingCapture p) {
        if (!isIrisShadersActive()) return false;
        return p.passes.contains(ExportPass.ENTITY_MASK) && !p.passes.contains(ExportPass.ENTITIES_ONLY);
    }

    /**
     * When true, Entity Mask is skipped in phase 2 and captured separately through phases 10 and
     * 11.
     */
    private static boolean shouldSplitIrisEntityMaskPhase(PendingCapture p) {
        return isIrisShadersActive()
            && p.passes.contains(ExportPass.ENTITIES_ONLY)
            && p.passes.contains(ExportPass.ENTITY_MASK);
    }

    /**
     * The mask frame renders only mannequins with the sky left on; depth is armed leniently with
     * shaders bypassed.
     */
    private static void scheduleEntityMaskPass(PendingCapture p) {
        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressTerrain = true;
        RenderPassCapture.renderOnlyMannequins = true;
        // The separate mask pass always renders with shaders bypassed
        RenderPassCapture.bypassShaders = true;
        armDepthCapture(true, true);
        p.phase = 10;
    }

    private static boolean needsBeautyDepthCapture(PendingCapture p) {
        return needsBeautyDepthCapture(p.passes);
    }

    /**
     * True when the phase 0 frame is rendered with shaders bypassed for depth, so the beauty image
     * must come from a later frame with shaders on.
     */
    private static boolean needsSeparateShaderBeautyPass(PendingCapture p) {
        return isIrisShadersActive() && p.passes.contains(ExportPass.BEAUTY) && needsBeautyDepthCapture(p);
    }

    /**
     * Normals and the depth map are the only passes read from the beauty frame's depth.
     */
    private static boolean needsBeautyDepthCapture(EnumSet<ExportPass> passes) {
        return passes.contains(ExportPass.NORMALS)
            || passes.contains(ExportPass.DEPTH_MAP);
    }

    /**
     * Phase 0 needs its extra preparation tick exactly when shaders are bypassed for the beauty
     * frame.
     */
    private static boolean shouldPrepareBeautyCaptureFrame(PendingCapture p) {
        return shouldBypassShadersForBeauty(p);
    }

    /**
     * Under Iris the entities-only and blocks-only outputs keep their rendered background, and no
     * depth is armed for keying them.
     */
    private static boolean shouldMaskEntitiesOnlyBackground() {
        return !isIrisShadersActive();
    }

    private static boolean shouldMaskBlocksOnlyBackground() {
        return !isIrisShadersActive();
    }

    /** Reset all render-pass flags to neutral state. */
    private static void resetRenderPassFlags() {
        // Covers the pass and depth-arming flags but not the glint freeze or captured depth, which
        // cleanupCapture resets separately.
        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressTerrain = false;
        RenderPassCapture.terrainDepthOnly = false;
        RenderPassCapture.renderOnlyMannequins = false;
        RenderPassCapture.suppressAllEntities = false;
        RenderPassCapture.captureDepthThisFrame = false;
        RenderPassCapture.lenientDepthCapture = false;
        RenderPassCapture.bypassShaders = false;
        RenderPassCapture.bypassShadersForDepthCapture = false;
        RenderPassCapture.partColorPassActive = false;
        RenderPassCapture.suppressShading = false;
    }

    // =====================================================================
    //  UI label helpers
    // =====================================================================

    private class_2561 getScaleLabel() {
        // Rebuilt after each click so the button text follows the current mode.
        return class_2561.method_30163("Anti-aliasing: " + antiAliasingMode.label());
    }

    /**
     * WINDOW shows no size, because it is resolved from the framebuffer only at export time.
     */
    private class_2561 getResolutionLabel() {
        if (exportResolution == ExportResolution.WINDOW) {
            return class_2561.method_30163("Resolution: Window");
        }
        return class_2561.method_30163("Resolution: " + exportResolution.label + " (" + exportResolution.width + "\u00d7" + exportResolution.height + ")");
    }

    // =====================================================================
    //  Preference persistence
    // =====================================================================

    private static boolean isChecked(class_4286 checkbox) {
        // Null-safe, so saving preferences works even if a checkbox was never created.
        return checkbox != null && checkbox.method_20372();
    }

    /**
     * Maps an integer scale to a mode; anything other than 2 or 4, including 1, becomes OFF.
     */
    private static AntiAliasingMode antiAliasingFromLegacyScale(int scale) {
        return switch (scale) {
            case 2 -> AntiAliasingMode.SSAA_2X;
            case 4 -> AntiAliasingMode.SSAA_4X;
            default -> AntiAliasingMode.OFF;
        };
    }

    /**
     * Each key is optional and only overrides the declared default when present. antiAliasing
     * takes priority over supersampleScale, and an unknown mode name keeps the current value. A
     * malformed file is logged, and values read before the error stay set.
     */
    private static void loadExportPrefs() {
        if (!Files.exists(EXPORT_PREFS_FILE)) return;
        try {
            String json = Files.readString(EXPORT_PREFS_FILE).trim();
            if (json.isEmpty()) return;
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            if (obj.has("beauty")) prefBeauty = obj.get("beauty").getAsBoolean();
            if (obj.has("entitiesOnly")) prefEntitiesOnly = obj.get("entitiesOnly").getAsBoolean();
            if (obj.has("entityMask")) prefEntityMask = obj.get("entityMask").getAsBoolean();
            if (obj.has("normals")) prefNormals = obj.get("normals").getAsBoolean();
            if (obj.has("advancedNormals")) prefAdvancedNormals = obj.get("advancedNormals").getAsBoolean();
            if (obj.has("noSky")) prefNoSky = obj.get("noSky").getAsBoolean();
            if (obj.has("blocksOnly")) prefBlocksOnly = obj.get("blocksOnly").getAsBoolean();
            if (obj.has("skyOnly")) prefSkyOnly = obj.get("skyOnly").getAsBoolean();
            if (obj.has("depthMap")) prefDepthMap = obj.get("depthMap").getAsBoolean();
            if (obj.has("noShading")) prefNoShading = obj.get("noShading").getAsBoolean();
            if (obj.has("depthMapStart")) prefDepthStart = obj.get("depthMapStart").getAsFloat();
            if (obj.has("depthMapEnd")) prefDepthEnd = obj.get("depthMapEnd").getAsFloat();
            if (obj.has("antiAliasing")) {
                try {
                    prefAntiAliasingMode = AntiAliasingMode.valueOf(obj.get("antiAliasing").getAsString());
                } catch (IllegalArgumentException ignored) {}
            } else if (obj.has("supersampleScale")) {
                int s = obj.get("supersampleScale").getAsInt();
                if (s == 1 || s == 2 || s == 4) {
                    prefAntiAliasingMode = antiAliasingFromLegacyScale(s);
                }
            }
            if (obj.has("msaa")) {
                // Legacy key; ignored.
            }
            if (obj.has("resolution")) {
                try {
                    String resolutionName = obj.get("resolution").getAsString();
                    // UHD_8K, which no constant has, maps to UHD_4K; any other unknown name is
                    // ignored by the catch.
                    if ("UHD_8K".equals(resolutionName)) {
                        // Legacy 8K preset maps to 4K.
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

    /**
     * Writes both the mode name and its scale; loadExportPrefs uses the scale only when the name
     * is absent. Only IOException is caught here.
     */
    private static void saveExportPrefs() {
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("beauty", prefBeauty);
            obj.addProperty("entitiesOnly", prefEntitiesOnly);
            obj.addProperty("entityMask", prefEntityMask);
            obj.addProperty("normals", prefNormals);
            obj.addProperty("advancedNormals", prefAdvancedNormals);
            obj.addProperty("noSky", prefNoSky);
            obj.addProperty("blocksOnly", prefBlocksOnly);
            obj.addProperty("skyOnly", prefSkyOnly);
            obj.addProperty("depthMap", prefDepthMap);
            obj.addProperty("noShading", prefNoShading);
            obj.addProperty("depthMapStart", prefDepthStart);
            obj.addProperty("depthMapEnd", prefDepthEnd);
            obj.addProperty("antiAliasing", prefAntiAliasingMode.name());
            obj.addProperty("supersampleScale", prefAntiAliasingMode.supersampleScale());
            obj.addProperty("resolution", prefResolution.name());
            Files.createDirectories(EXPORT_PREFS_FILE.getParent());
            Files.writeString(EXPORT_PREFS_FILE, obj.toString());
        } catch (IOException e) {
            Mannequin.LOGGER.warn("Failed to save export preferences", e);
        }
    }

    static {
        // Runs after all the static field initialisers above, because static initialisers execute
        // in text order, so loaded values replace the declared defaults instead of being
        // overwritten by them.
        loadExportPrefs();
    }

    /**
     * Depth samples with their size, row-major and bottom-up; consumeCapturedDepth hands out one
     * per capture.
     */
    @Environment(EnvType.CLIENT)
    private record CapturedDepth(float[] data, int width, int height) {
    }
}
