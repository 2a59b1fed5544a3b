package com.zenridor.mannequin.client.ui.interfaces.export_review;

import com.zenridor.mannequin.client.RenderExportController;
import com.zenridor.mannequin.client.RenderExportController.ExportPass;
import com.zenridor.mannequin.client.RenderExportController.LazyExport;
import com.zenridor.mannequin.client.compat.IrisCompat;
import com.zenridor.mannequin.client.render.capture.LayerCaptureState;
import com.zenridor.mannequin.client.render.compat.RenderDebug;
import com.zenridor.mannequin.client.ui.components.export_review.LayerInfoDisplayWidget;
import com.zenridor.mannequin.client.ui.components.shared.CategoryHeaderRenderer;
import com.zenridor.mannequin.client.ui.components.shared.GuiTextures;
import com.zenridor.mannequin.client.ui.components.shared.HoverHintRenderer;
import com.zenridor.mannequin.client.ui.components.shared.NavIconButtonWidget;
import com.zenridor.mannequin.client.ui.components.shared.NumericValueWidget;
import com.zenridor.mannequin.client.ui.components.shared.TexturedCheckboxWidget;
import com.zenridor.mannequin.client.ui.components.shared.TexturedSliderWidget;
import com.zenridor.mannequin.client.ui.components.shared.TransparentIconButtonRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * The background step in startTextureBuild touches no field of this screen: it only locks and
 * reads the LazyExport it was handed and copies the image. Every change to the maps, sets and
 * flags below happens in the mc.execute continuation or in the render, input and widget callbacks.
 */
@Environment(EnvType.CLIENT)
public class RenderExportReviewScreen extends class_437 {
    private static final int LOADING_BACKGROUND_COLOR = -16119286;
    private static final int LOADING_HEADLINE_COLOR = -657931;
    private static final int LOADING_SUBTITLE_COLOR = -11382190;
    private static final int LOADING_GLINT_COLOR = -6184543;
    /**
     * REVIEW_CHECKER_LIGHT_COLOR doubles as the flat backdrop when no checkerboard texture can be
     * made, which happens with no client or a zero-sized screen.
     */
    private static final int REVIEW_CHECKER_LIGHT_COLOR = -15263977;
    private static final int REVIEW_CHECKER_DARK_COLOR = -16119286;
    /**
     * Side length in pixels of each checkerboard square. ensureCheckerboardTexture colours a pixel
     * by the parity of (x / 8 + y / 8), so pixel (9, 3) lands in tile (1, 0), the sum is odd, and
     * it gets the light colour.
     */
    private static final int REVIEW_CHECKER_TILE_SIZE = 8;
    /**
     * Shown under every loading headline, both while waiting for the first capture and while a
     * single layer is being regenerated.
     */
    private static final class_2561 LOADING_SUBTITLE = class_2561.method_30163("This will take a couple of moments.");
    /**
     * The headline is drawn at 1.5 times the overall overlay scale, so at the start of the enter
     * animation it is 1.5 × 1.18 = 1.77 times normal size.
     */
    private static final float LOADING_HEADLINE_SCALE = 1.5f;
    /**
     * One full sweep of the headline highlight per second. drawTransformedGradientText uses (now %
     * 1000) / 1000 as its progress, so 250 ms into a cycle the highlight centre is a quarter of
     * the way along its travel.
     */
    private static final long LOADING_GLINT_CYCLE_MS = 1000L;
    private static final int LOADING_SUBTITLE_SPACING = 6;
    /**
     * For the first 180 ms after an overlay appears, its alpha ramps in and its scale eases from
     * 1.18 down to 1.0. At 90 ms, easeOutCubic(0.5) = 0.875, which gives a scale of 1.18 − 0.18 ×
     * 0.875 ≈ 1.02.
     */
    private static final long LOADING_ENTER_DURATION_MS = 180L;
    private static final float LOADING_ENTER_START_SCALE = 1.18f;
    /**
     * Once the exit clock starts, the overlay fades linearly to nothing over 250 ms while its
     * scale eases toward 0.8.
     */
    private static final long LOADING_EXIT_DURATION_MS = 250L;
    private static final float LOADING_EXIT_TARGET_SCALE = 0.8f;
    /**
     * When a ready capture replaces a loading state that was on screen, the bottom controls rise
     * from 34 px below their place and the title drops in from 28 px above it, over 320 ms.
     */
    private static final long READY_INTRO_DURATION_MS = 320L;
    private static final int READY_INTRO_CONTROL_OFFSET_Y = 34;
    private static final int READY_INTRO_TITLE_OFFSET_Y = -28;
    /**
     * The bottom preview row is back (20) + gap (6) + export (100) + gap (6) + configure/close
     * (20) = 152 px wide. updateControlLayout and updateDepthSettingsLayout each recompute this
     * sum, so changing any of these constants moves both the buttons and the settings panel.
     */
    private static final int BUTTON_HEIGHT = 20;
    private static final int SECONDARY_BUTTON_SIZE = 20;
    private static final int BUTTON_GAP = 6;
    private static final int EXPORT_BUTTON_WIDTH = 100;
    /**
     * Horizontal padding added on each side of the arrow glyph when sizing the cycle buttons; the
     * button is then widened to at least CYCLE_BUTTON_HEIGHT so it stays square.
     */
    private static final int CYCLE_BUTTON_PADDING_X = 5;
    private static final int CYCLE_BUTTON_HEIGHT = 20;
    private static final int CYCLE_BUTTON_GAP = 8;
    private static final int CONTROL_STACK_GAP = 6;
    /**
     * Height reserved above the bottom row for the per-layer panel. The AO panel holds a slider
     * plus four checkbox rows (136), the depth panel two sliders and an invert row (84), and the
     * entity panels two checkbox rows (58).
     */
    private static final int DEPTH_SETTINGS_HEIGHT = 84;
    private static final int CHECKBOX_SETTINGS_HEIGHT = 58;
    private static final int AO_SETTINGS_HEIGHT = 136;
    private static final int SETTINGS_TOP_GAP = 6;
    /**
     * Vertical step between stacked checkbox rows in the settings panels. The same value also
     * spaces the rows of the depth panel through DEPTH_SETTINGS_ROW_GAP.
     */
    private static final int SETTINGS_ROW_STEP = 26;
    private static final int DEPTH_SETTINGS_ROW_GAP = 26;
    private static final int DEPTH_SETTINGS_INVERT_Y = 58;
    private static final int DEPTH_SLIDER_HEIGHT = 12;
    private static final int DEPTH_VALUE_BOX_WIDTH = 36;
    private static final int DEPTH_VALUE_BOX_HEIGHT = 16;
    private static final int DEPTH_CONTROL_GAP = 6;
    /**
     * Slider bounds for the depth panel. The numeric fields take the same bounds rounded to int,
     * so the start field accepts 0 to 4096 and the range field 1 to 4096.
     */
    private static final float DEPTH_START_MIN = 0.0f;
    private static final float DEPTH_START_MAX = 4096.0f;
    private static final float DEPTH_RANGE_MIN = 1.0f;
    private static final float DEPTH_RANGE_MAX = 4096.0f;
    /**
     * Bounds of the AO strength multiplier. The strength field works in percent, so it accepts 25
     * to 200, and a typed 150 becomes 1.5 on the slider.
     */
    private static final float AO_STRENGTH_MIN = 0.25f;
    private static final float AO_STRENGTH_MAX = 2.0f;

    /**
     * getMenuWidth takes 24% of the screen width and clamps it into these limits.
     */
    private static final int MENU_MIN_WIDTH = 186;
    private static final int MENU_MAX_WIDTH = 210;
    private static final int MENU_PADDING_X = 10;
    private static final int MENU_TOP = 12;
    private static final int MENU_BOTTOM_PADDING = 12;
    private static final int MENU_SECTION_GAP = 4;
    /**
     * Height of the menu title area, of each section header and of the shader-pack warning title.
     * handleMenuClick uses the same value to find which header row was clicked.
     */
    private static final int MENU_HEADER_HEIGHT = 24;
    private static final int MENU_LAYER_ROW_MIN_HEIGHT = 24;
    private static final int MENU_CONTROL_HEIGHT = 20;
    private static final int MENU_CONTROL_GAP = 6;
    /**
     * Space kept at the bottom of the sidebar for the two footer rows (20 + 6 + 20, plus margin).
     * The scrolled content stops MENU_CONTROL_GAP above this area.
     */
    private static final int MENU_FOOTER_HEIGHT = 58;
    private static final int MENU_TITLE_COLOR = -1;
    private static final int MENU_META_COLOR = -4671304;
    private static final int MENU_MUTED_COLOR = -7434610;
    private static final int MENU_PRIMARY_DISABLED_TEXT_COLOR = -8508916;
    private static final int MENU_BACKGROUND_COLOR = -1090519040;
    private static final int IRIS_WARNING_BACKGROUND_COLOR = 1430263808;
    private static final int IRIS_WARNING_STROKE_COLOR = -1711306492;
    private static final int IRIS_WARNING_TEXT_COLOR = -10333;
    private static final int IRIS_WARNING_PADDING = 7;
    private static final int IRIS_WARNING_TITLE_BODY_GAP = 4;
    private static final int IRIS_WARNING_GAP = 6;
    private static final int MENU_SELECTED_TOP_COLOR = 1157597444;
    private static final int MENU_SELECTED_BOTTOM_COLOR = 1157589248;
    private static final int MENU_SELECTED_ACCENT_TOP_COLOR = -855668476;
    private static final int MENU_SELECTED_ACCENT_BOTTOM_COLOR = -855676672;
    private static final int MENU_STROKE_COLOR = 1442840575;
    /**
     * Length of the first time-based slide-in of the sidebar after method_25426 records
     * menuOpenStartMs.
     */
    private static final long MENU_SLIDE_DURATION_MS = 260L;
    private static final class_2960 SHOW_ICON_TEXTURE = GuiTextures.icon("show.png");
    private static final class_2960 LAYERS_ICON_TEXTURE = GuiTextures.icon("layers.png");
    private static final class_2960 SETTINGS_ICON_TEXTURE = GuiTextures.icon("settings.png");
    private static final class_2960 CROSS_ICON_TEXTURE = GuiTextures.icon("cross.png");
    private static final class_2960 FOLDER_ICON_TEXTURE = GuiTextures.icon("folder.png");
    private static final class_2960 EXPORT_ICON_TEXTURE = GuiTextures.icon("export.png");
    private static final class_2960 WARNING_ICON_TEXTURE = GuiTextures.icon("warning.png");

    /**
     * The LazyExport currently shown for each pass. An entry may also be held by previewCache;
     * whether it is, decides if it is closed when replaced.
     */
    private final Map<ExportPass, LazyExport> capturedImages = new EnumMap<>(ExportPass.class);
    /**
     * Order of the sidebar rows and of arrow cycling. currentPassIndex indexes into this list and
     * is reset to 0 whenever the list is rebuilt.
     */
    private final List<ExportPass> passes = new ArrayList<>();
    /**
     * False until a ready batch of images has been accepted. Most controls, previews and exports
     * are gated on it.
     */
    private boolean captureReady;
    /**
     * Reported by allowsCaptureProgress. Set once a loading frame has been drawn, a ready batch
     * has arrived, or a single-layer capture has been started.
     */
    private boolean captureProgressArmed;
    /**
     * Set whenever the loading overlay is drawn. Only when it is set does the switch to ready
     * start the exit fade and the ready intro; a screen that is ready from the constructor appears
     * without them.
     */
    private boolean loadingStateWasVisible;
    /**
     * The three animation clocks use −1 to mean "not running". getLoadingOverlayVisibility and
     * getReadyIntroProgress put theirs back to −1 once the duration has passed.
     */
    private long loadingExitStartMs = -1L;
    private long loadingEnterStartMs = -1L;
    private long readyIntroStartMs = -1L;
    /**
     * Index into passes of the layer being previewed. cyclePass keeps it within range by wrapping
     * it around.
     */
    private int currentPassIndex = 0;
    /**
     * Registered texture id per pass. glTextureSources records the LazyExport each texture was
     * built from, so ensureTexture can tell when the source changed and a rebuild is needed.
     */
    private final Map<ExportPass, class_2960> glTextures = new EnumMap<>(ExportPass.class);
    private final Map<ExportPass, LazyExport> glTextureSources = new EnumMap<>(ExportPass.class);
    /**
     * Per-pass build counter. A finished build whose version no longer matches the counter is
     * discarded and, if the screen is still live, restarted at the newer version.
     */
    private final Map<ExportPass, Integer> textureBuildVersions = new EnumMap<>(ExportPass.class);
    /**
     * The last texture actually drawn, kept on screen by getFallbackPreviewTexture while the
     * current pass's own texture is still being built.
     */
    private class_2960 lastVisibleTexture;
    /**
     * Cached checkerboard texture and the screen size it was built for. A size change causes it to
     * be rebuilt.
     */
    private class_2960 checkerboardTextureId;
    private int checkerboardTextureW;
    private int checkerboardTextureH;

    private class_4185 cycleLeftBtn;
    private class_4185 cycleRightBtn;
    private class_4185 exportBtn;
    private class_4185 configureLayerBtn;
    private class_4185 closeLayerConfigureBtn;
    private class_4185 backBtn;

    private class_4185 menuPreviewModeBtn;
    private class_4185 menuOpenFolderBtn;
    private class_4185 menuRevealFolderBtn;
    private class_4185 menuExportBtn;
    private class_4185 menuBrowseFolderBtn;
    private class_4185 menuResolutionBtn;
    private class_4185 menuAntiAliasingBtn;
    private TexturedSliderWidget depthStartSlider;
    private TexturedSliderWidget depthRangeSlider;
    private NumericValueWidget depthStartField;
    private NumericValueWidget depthRangeField;
    private TexturedCheckboxWidget depthInvertButton;
    private TexturedSliderWidget aoStrengthSlider;
    private NumericValueWidget aoStrengthField;
    private TexturedCheckboxWidget entitiesOnlyIncludeMannequinsButton;
    private TexturedCheckboxWidget entitiesOnlyIncludeOtherEntitiesButton;
    private TexturedCheckboxWidget entityMaskIncludeMannequinsButton;
    private TexturedCheckboxWidget entityMaskIncludeOtherEntitiesButton;
    private TexturedCheckboxWidget partMapIncludeMannequinsButton;
    private TexturedCheckboxWidget partMapIncludeOtherEntitiesButton;
    private TexturedCheckboxWidget aoIncludeMannequinsButton;
    private TexturedCheckboxWidget aoIncludeOtherEntitiesButton;
    private TexturedCheckboxWidget aoIncludeCloudsButton;
    private TexturedCheckboxWidget aoIncludeTerrainButton;

    /**
     * Created in method_25426 but not passed to method_37063, so the render method draws it
     * explicitly after the other widgets.
     */
    private LayerInfoDisplayWidget layerInfoWidget;
    /**
     * The user's toggle for the per-layer panel. The panel only shows when
     * getDepthSettingsTargetVisible also finds capture ready and a current pass that has layer
     * controls.
     */
    private boolean depthSettingsOpen;
    /**
     * Mirrors of the controller's per-layer inclusion preferences. The checkboxes read these
     * fields and previewCacheKey builds keys from them, so they must be loaded before any capture
     * is cached.
     */
    private boolean depthMapInverted;
    private boolean entitiesOnlyIncludeMannequins;
    private boolean entitiesOnlyIncludeOtherEntities;
    private boolean entityMaskIncludeMannequins;
    private boolean entityMaskIncludeOtherEntities;
    private boolean partMapIncludeMannequins;
    private boolean partMapIncludeOtherEntities;
    private boolean aoMapIncludeMannequins;
    private boolean aoMapIncludeOtherEntities;
    private boolean aoMapIncludeClouds;
    private boolean aoMapIncludeTerrain;
    /**
     * Eased 0..1 visibility of the per-layer panel. It fades the controls and labels, and editing
     * is only allowed above 0.85.
     */
    private float depthSettingsProgress;
    /**
     * NaN marks "not yet laid out". The first updateControlLayout snaps the label and arrows
     * straight to their targets instead of sliding them in from zero.
     */
    private float labelBlockY = Float.NaN;
    private int labelBlockTargetY;
    private float leftArrowX = Float.NaN;
    private float leftArrowY = Float.NaN;
    private float rightArrowX = Float.NaN;
    private float rightArrowY = Float.NaN;
    private int leftArrowTargetX;
    private int leftArrowTargetY;
    private int rightArrowTargetX;
    private int rightArrowTargetY;
    private int bottomRowX;
    private int bottomButtonY;
    private long menuOpenStartMs;
    /**
     * Starts a full minimum menu width off the left edge. updateMenuSlide recomputes it from
     * sidebarProgress on each animation step.
     */
    private float menuX = -MENU_MIN_WIDTH;
    private boolean sidebarOpen = true;
    /**
     * 0 means the sidebar is hidden and 1 fully shown. Menu buttons are hidden at or below 0.01,
     * and menu clicks are ignored until it reaches 0.85.
     */
    private float sidebarProgress = 0.0f;
    private boolean previewControlsOpen;
    private float previewControlsProgress;
    /**
     * menuScrollOffset is clamped on each menu render. The other three values are measurements
     * from the last render, reused by the scrollbar hit test and drag so they match what was
     * drawn.
     */
    private int menuScrollOffset;
    private int menuContentHeight;
    private int menuViewportTop;
    private int menuViewportBottom;
    private boolean draggingMenuScrollbar;
    /**
     * Collapsible sidebar sections. The progress values scale each section body's height, and the
     * chevrons ease between 90 degrees (open) and −90 (closed).
     */
    private boolean layersSectionOpen = true;
    private boolean exportControlsSectionOpen = true;
    private float layersSectionProgress = 1.0f;
    private float exportControlsSectionProgress = 1.0f;
    private float layersChevronRotation = 90.0f;
    private float exportControlsChevronRotation = 90.0f;
    /**
     * Export checkboxes per pass. A missing entry counts as selected, and entries for passes no
     * longer listed are pruned when images are accepted.
     */
    private final Map<ExportPass, Boolean> selectedLayers = new EnumMap<>(ExportPass.class);
    /**
     * Captures keyed by previewCacheKey, so flipping a checkbox back to an earlier combination
     * reuses the earlier capture instead of recapturing. The cache owns its entries: other code
     * paths skip closing anything it still holds.
     */
    private final Map<String, LazyExport> previewCache = new HashMap<>();
    /**
     * pendingTextureBuilds holds passes with a copy in flight. pendingGeneratedTextureBuilds holds
     * passes whose next texture comes from a fresh capture; these show the layer-generating
     * overlay until it lands.
     */
    private final EnumSet<ExportPass> pendingTextureBuilds = EnumSet.noneOf(ExportPass.class);
    private final EnumSet<ExportPass> pendingGeneratedTextureBuilds = EnumSet.noneOf(ExportPass.class);
    /**
     * The pass and cache key of the single-layer capture currently requested from the controller.
     * The completion callback only accepts images that still match both.
     */
    private ExportPass generatingPreviewPass;
    private String generatingPreviewCacheKey;
    /**
     * Set when a refresh was asked for while the controller had an export pending. The capture
     * callback replays it once that capture finishes.
     */
    private boolean refreshCurrentLayerWhenCaptureIdle;
    /**
     * Reset at the start of every menu render and set again by the row and button hover checks.
     * renderTopmostHint prefers hoverHint over the hovered layer's description.
     */
    private ExportPass hoveredLayer;
    private int hoveredLayerMouseX;
    private int hoveredLayerMouseY;
    private String hoverHint;
    private int hoverHintMouseX;
    private int hoverHintMouseY;
    /**
     * Re-entrancy guard. While a field's value is being set from code, its change callback must
     * not push the value back into the slider and the controller.
     */
    private boolean updatingDepthTextFields;

    /**
     * Set first thing in method_25419 so that texture builds finishing afterwards drop their
     * images instead of registering them.
     */
    private boolean closed;

    /**
     * With no images the screen starts in the loading state and waits for acceptCapturedImages.
     */
    public RenderExportReviewScreen() {
        this(Collections.emptyMap());
    }

    /**
     * Preferences are loaded before images are accepted because acceptCapturedImagesInternal files
     * each image under previewCacheKey, which reads the inclusion flags. A non-empty map makes the
     * screen ready at once, without the loading exit animation.
     */
    public RenderExportReviewScreen(Map<ExportPass, LazyExport> capturedImages) {
        super(class_2561.method_30163("Preview Mode"));
        loadLayerSettingsFromPreferences();
        seedExpectedPasses();
        acceptCapturedImagesInternal(capturedImages, !capturedImages.isEmpty());
    }

    /**
     * Copies the controller's saved inclusion flags into this screen's mirrors. Called from the
     * constructor and again from method_25426, so the checkboxes and cache keys follow the stored
     * preferences.
     */
    private void loadLayerSettingsFromPreferences() {
        depthMapInverted = RenderExportController.isDepthMapInverted();
        entitiesOnlyIncludeMannequins = RenderExportController.isEntitiesOnlyIncludingMannequins();
        entitiesOnlyIncludeOtherEntities = RenderExportController.isEntitiesOnlyIncludingOtherEntities();
        entityMaskIncludeMannequins = RenderExportController.isEntityMaskIncludingMannequins();
        entityMaskIncludeOtherEntities = RenderExportController.isEntityMaskIncludingOtherEntities();
        partMapIncludeMannequins = RenderExportController.isPartMapIncludingMannequins();
        partMapIncludeOtherEntities = RenderExportController.isPartMapIncludingOtherEntities();
        aoMapIncludeMannequins = RenderExportController.isAoMapIncludingMannequins();
        aoMapIncludeOtherEntities = RenderExportController.isAoMapIncludingOtherEntities();
        aoMapIncludeClouds = RenderExportController.isAoMapIncludingClouds();
        aoMapIncludeTerrain = RenderExportController.isAoMapIncludingTerrain();
    }

    /**
     * Creates every widget at (0, 0) and leaves positioning to updateWidgetVisibility →
     * updateControlLayout at the end. Each field in the settings panels is re-read from
     * RenderExportController just before its widget is built, so the widget's initial state
     * matches the stored preference.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        loadLayerSettingsFromPreferences();
        menuOpenStartMs = System.currentTimeMillis();

        // Arrow buttons step through passes with wrap-around. Their width is the glyph width plus
        // 2 × 5 px of padding, and updateControlLayout later makes them square at no less than 20
        // px.
        cycleLeftBtn = method_37063(NavIconButtonWidget.secondary(
                class_2561.method_30163("<"),
                b -> cyclePass(-1)
        ).dimensions(0, 0, getPaddedButtonWidth(class_2561.method_30163("<")), BUTTON_HEIGHT).build());

        cycleRightBtn = method_37063(NavIconButtonWidget.secondary(
                class_2561.method_30163(">"),
                b -> cyclePass(1)
        ).dimensions(0, 0, getPaddedButtonWidth(class_2561.method_30163(">")), BUTTON_HEIGHT).build());

        // In preview mode this returns to the sidebar. Pressed again once preview has faded out,
        // closePreviewControls closes the whole screen.
        backBtn = method_37063(NavIconButtonWidget.secondary(
                class_2561.method_30163("\u2190"),
                b -> closePreviewControls()
        ).dimensions(0, 0, BUTTON_HEIGHT, BUTTON_HEIGHT).build());

        // Exports only the layer on screen. exportCurrentLayer closes the screen before handing
        // the pass to the controller.
        exportBtn = method_37063(NavIconButtonWidget.primary(
                class_2561.method_30163("Export Layer"),
                b -> exportCurrentLayer()
        ).icon(EXPORT_ICON_TEXTURE).contentColor(0xFFFFFFFF, MENU_PRIMARY_DISABLED_TEXT_COLOR).dimensions(0, 0, EXPORT_BUTTON_WIDTH, BUTTON_HEIGHT).build());

        // The settings and close buttons share one slot and the same toggle.
        // updateBottomControlPositions shows exactly one of them, depending on whether the panel
        // is targeted to be open.
        configureLayerBtn = method_37063(NavIconButtonWidget.secondary(
                class_2561.method_43473(),
                b -> configureLayer()
        ).icon(SETTINGS_ICON_TEXTURE, 14).dimensions(0, 0, BUTTON_HEIGHT, BUTTON_HEIGHT).build());

        closeLayerConfigureBtn = method_37063(NavIconButtonWidget.secondary(
                class_2561.method_43473(),
                b -> configureLayer()
        ).icon(CROSS_ICON_TEXTURE, 14).dimensions(0, 0, BUTTON_HEIGHT, BUTTON_HEIGHT).build());

        // Switches from the sidebar to full-screen preview. renderMenuFooter enables it only once
        // capture is ready.
        menuPreviewModeBtn = method_37063(NavIconButtonWidget.secondary(
                class_2561.method_30163("Go into Preview Mode"),
                b -> openPreviewControls()
        ).icon(SHOW_ICON_TEXTURE).contentColor(0xFFFFFFFF, MENU_MUTED_COLOR).dimensions(0, 0, 150, MENU_CONTROL_HEIGHT).build());

        menuOpenFolderBtn = method_37063(NavIconButtonWidget.secondary(
                class_2561.method_43473(),
                b -> RenderExportController.openExportFolder(field_22787)
        ).icon(FOLDER_ICON_TEXTURE, 14).dimensions(0, 0, 30, 30).build());
        menuRevealFolderBtn = method_37063(NavIconButtonWidget.secondary(
                class_2561.method_30163("\u25c9"),
                b -> RenderExportController.openExportFolder(field_22787)
        ).dimensions(0, 0, MENU_CONTROL_HEIGHT, MENU_CONTROL_HEIGHT).build());
        // Exports every checked layer, in passes order, after closing the screen.
        menuExportBtn = method_37063(NavIconButtonWidget.primary(
                class_2561.method_30163("Start Export"),
                b -> exportSelectedLayers()
        ).icon(EXPORT_ICON_TEXTURE).contentColor(0xFFFFFFFF, MENU_PRIMARY_DISABLED_TEXT_COLOR).dimensions(0, 0, 150, MENU_CONTROL_HEIGHT).build());
        menuBrowseFolderBtn = method_37063(NavIconButtonWidget.secondary(
                class_2561.method_30163("Browse..."),
                b -> RenderExportController.chooseExportFolder(field_22787)
        ).dimensions(0, 0, 90, MENU_CONTROL_HEIGHT).build());
        // The resolution and anti-aliasing buttons cycle the stored preference and relabel
        // themselves with the text the controller returns.
        menuResolutionBtn = method_37063(NavIconButtonWidget.secondary(
                RenderExportController.getPreferredResolutionLabel(),
                b -> {
                    b.method_25355(RenderExportController.cyclePreferredResolution());
                }
        ).dimensions(0, 0, 90, MENU_CONTROL_HEIGHT).build());
        menuAntiAliasingBtn = method_37063(NavIconButtonWidget.secondary(
                RenderExportController.getPreferredAntiAliasingLabel(),
                b -> {
                    b.method_25355(RenderExportController.cyclePreferredAntiAliasing());
                }
        ).dimensions(0, 0, 90, MENU_CONTROL_HEIGHT).build());

        // Both depth sliders report to applyDepthSettingsFromControls, which reads the two sliders
        // together, so moving either one re-applies the full start/range/invert triple.
        depthStartSlider = method_37063(new TexturedSliderWidget(
                0, 0, 100, DEPTH_SLIDER_HEIGHT,
                DEPTH_START_MIN,
                DEPTH_START_MAX,
                RenderExportController.getDepthMapStart(),
                this::applyDepthSettingsFromControls
        ));
        depthRangeSlider = method_37063(new TexturedSliderWidget(
                0, 0, 100, DEPTH_SLIDER_HEIGHT,
                DEPTH_RANGE_MIN,
                DEPTH_RANGE_MAX,
                RenderExportController.getDepthMapRange(),
                this::applyDepthSettingsFromControls
        ));
        // A typed value first moves the matching slider, then the whole depth configuration is
        // re-applied from the sliders. The guard keeps programmatic setValue calls from echoing
        // back.
        depthStartField = method_37063(createDepthValueField(
                "Start Distance",
                RenderExportController.getDepthMapStart(),
                DEPTH_START_MIN,
                DEPTH_START_MAX,
                value -> {
                    if (!updatingDepthTextFields && depthStartSlider != null) {
                        depthStartSlider.setMappedValue(value);
                    }
                    applyDepthSettingsFromControls();
                }
        ));
        depthRangeField = method_37063(createDepthValueField(
                "Max Distance",
                RenderExportController.getDepthMapRange(),
                DEPTH_RANGE_MIN,
                DEPTH_RANGE_MAX,
                value -> {
                    if (!updatingDepthTextFields && depthRangeSlider != null) {
                        depthRangeSlider.setMappedValue(value);
                    }
                    applyDepthSettingsFromControls();
                }
        ));
        // The invert checkbox reads depthMapInverted through its supplier, so toggling the field
        // is all the checkbox needs. The change goes straight to applyDepthSettingsFromControls,
        // which saves it and re-tones the existing depth export.
        depthMapInverted = RenderExportController.isDepthMapInverted();
        depthInvertButton = method_37063(new TexturedCheckboxWidget(
                0, 0, 16, 16,
                class_2561.method_30163("Invert depth map"),
                () -> depthMapInverted,
                () -> {
                    depthMapInverted = !depthMapInverted;
                    applyDepthSettingsFromControls();
                }
        ));
        aoStrengthSlider = method_37063(new TexturedSliderWidget(
                0, 0, 100, DEPTH_SLIDER_HEIGHT,
                AO_STRENGTH_MIN,
                AO_STRENGTH_MAX,
                RenderExportController.getAoMapStrength(),
                this::applyAoSettingsFromControls
        ));
        // The strength field shows percent. Bounds Math.round(0.25 × 100) = 25 and Math.round(2.0
        // × 100) = 200, and a typed value is divided by 100 before reaching the slider, so 125
        // sets strength 1.25.
        aoStrengthField = method_37063(new NumericValueWidget(
                this.field_22793, 0, 0, DEPTH_VALUE_BOX_WIDTH, DEPTH_VALUE_BOX_HEIGHT,
                class_2561.method_30163("Strength"),
                Math.round(AO_STRENGTH_MIN * 100.0f),
                Math.round(AO_STRENGTH_MAX * 100.0f),
                value -> {
                    if (!updatingDepthTextFields && aoStrengthSlider != null) {
                        aoStrengthSlider.setMappedValue(value / 100.0f);
                    }
                    applyAoSettingsFromControls();
                }
        ));
        // Sets the field's starting text under the guard, so no change callback runs during
        // construction.
        setAoStrengthFieldText(RenderExportController.getAoMapStrength());

        entitiesOnlyIncludeMannequins = RenderExportController.isEntitiesOnlyIncludingMannequins();
        // Each inclusion checkbox flips its mirror, saves both flags of its pair to the
        // controller, then refreshes. The flip changes previewCacheKey for that pass, so the
        // refresh finds a cached capture or starts a new one.
        entitiesOnlyIncludeMannequinsButton = method_37063(new TexturedCheckboxWidget(
                0, 0, 16, 16,
                class_2561.method_30163("Include mannequins"),
                () -> entitiesOnlyIncludeMannequins,
                () -> {
                    entitiesOnlyIncludeMannequins = !entitiesOnlyIncludeMannequins;
                    RenderExportController.setEntitiesOnlyEntityInclusion(entitiesOnlyIncludeMannequins, entitiesOnlyIncludeOtherEntities);
                    requestCurrentLayerRefresh();
                }
        ));
        entitiesOnlyIncludeOtherEntities = RenderExportController.isEntitiesOnlyIncludingOtherEntities();
        entitiesOnlyIncludeOtherEntitiesButton = method_37063(new TexturedCheckboxWidget(
                0, 0, 16, 16,
                class_2561.method_30163("Include other entities"),
                () -> entitiesOnlyIncludeOtherEntities,
                () -> {
                    entitiesOnlyIncludeOtherEntities = !entitiesOnlyIncludeOtherEntities;
                    RenderExportController.setEntitiesOnlyEntityInclusion(entitiesOnlyIncludeMannequins, entitiesOnlyIncludeOtherEntities);
                    requestCurrentLayerRefresh();
                }
        ));

        entityMaskIncludeMannequins = RenderExportController.isEntityMaskIncludingMannequins();
        entityMaskIncludeMannequinsButton = method_37063(new TexturedCheckboxWidget(
                0, 0, 16, 16,
                class_2561.method_30163("Include mannequins"),
                () -> entityMaskIncludeMannequins,
                () -> {
                    entityMaskIncludeMannequins = !entityMaskIncludeMannequins;
                    RenderExportController.setEntityMaskEntityInclusion(entityMaskIncludeMannequins, entityMaskIncludeOtherEntities);
                    requestCurrentLayerRefresh();
                }
        ));
        entityMaskIncludeOtherEntities = RenderExportController.isEntityMaskIncludingOtherEntities();
        entityMaskIncludeOtherEntitiesButton = method_37063(new TexturedCheckboxWidget(
                0, 0, 16, 16,
                class_2561.method_30163("Include other entities"),
                () -> entityMaskIncludeOtherEntities,
                () -> {
                    entityMaskIncludeOtherEntities = !entityMaskIncludeOtherEntities;
                    RenderExportController.setEntityMaskEntityInclusion(entityMaskIncludeMannequins, entityMaskIncludeOtherEntities);
                    requestCurrentLayerRefresh();
                }
        ));

        partMapIncludeMannequins = RenderExportController.isPartMapIncludingMannequins();
        partMapIncludeMannequinsButton = method_37063(new TexturedCheckboxWidget(
                0, 0, 16, 16,
                class_2561.method_30163("Include mannequins"),
                () -> partMapIncludeMannequins,
                () -> {
                    partMapIncludeMannequins = !partMapIncludeMannequins;
                    RenderExportController.setPartMapEntityInclusion(partMapIncludeMannequins, partMapIncludeOtherEntities);
                    requestCurrentLayerRefresh();
                }
        ));
        partMapIncludeOtherEntities = RenderExportController.isPartMapIncludingOtherEntities();
        partMapIncludeOtherEntitiesButton = method_37063(new TexturedCheckboxWidget(
                0, 0, 16, 16,
                class_2561.method_30163("Include other entities"),
                () -> partMapIncludeOtherEntities,
                () -> {
                    partMapIncludeOtherEntities = !partMapIncludeOtherEntities;
                    RenderExportController.setPartMapEntityInclusion(partMapIncludeMannequins, partMapIncludeOtherEntities);
                    requestCurrentLayerRefresh();
                }
        ));

        aoMapIncludeMannequins = RenderExportController.isAoMapIncludingMannequins();
        // AO checkboxes save all four flags and the strength through
        // applyAoPreferencesFromControls. The AO export itself is only updated once
        // requestCurrentLayerRefresh finds a capture cached under the new key, or a new one
        // arrives.
        aoIncludeMannequinsButton = method_37063(new TexturedCheckboxWidget(
                0, 0, 16, 16,
                class_2561.method_30163("Include mannequins in ambient occlusion"),
                () -> aoMapIncludeMannequins,
                () -> {
                    aoMapIncludeMannequins = !aoMapIncludeMannequins;
                    applyAoPreferencesFromControls();
                    requestCurrentLayerRefresh();
                }
        ));
        aoMapIncludeOtherEntities = RenderExportController.isAoMapIncludingOtherEntities();
        aoIncludeOtherEntitiesButton = method_37063(new TexturedCheckboxWidget(
                0, 0, 16, 16,
                class_2561.method_30163("Include other entities in ambient occlusion"),
                () -> aoMapIncludeOtherEntities,
                () -> {
                    aoMapIncludeOtherEntities = !aoMapIncludeOtherEntities;
                    applyAoPreferencesFromControls();
                    requestCurrentLayerRefresh();
                }
        ));
        aoMapIncludeClouds = RenderExportController.isAoMapIncludingClouds();
        aoIncludeCloudsButton = method_37063(new TexturedCheckboxWidget(
                0, 0, 16, 16,
                class_2561.method_30163("Include clouds in ambient occlusion"),
                () -> aoMapIncludeClouds,
                () -> {
                    aoMapIncludeClouds = !aoMapIncludeClouds;
                    applyAoPreferencesFromControls();
                    requestCurrentLayerRefresh();
                }
        ));
        aoMapIncludeTerrain = RenderExportController.isAoMapIncludingTerrain();
        aoIncludeTerrainButton = method_37063(new TexturedCheckboxWidget(
                0, 0, 16, 16,
                class_2561.method_30163("Include terrain in ambient occlusion"),
                () -> aoMapIncludeTerrain,
                () -> {
                    aoMapIncludeTerrain = !aoMapIncludeTerrain;
                    applyAoPreferencesFromControls();
                    requestCurrentLayerRefresh();
                }
        ));

        // Placed at the bottom centre for now; updateControlLayout moves it above the settings
        // panel.
        layerInfoWidget = new LayerInfoDisplayWidget(this.field_22789 / 2, this.field_22790 - 72);
        updateWidgetVisibility();
    }

    /**
     * Text width plus CYCLE_BUTTON_PADDING_X on both sides. A glyph 6 px wide gives 16 px, which
     * updateControlLayout then raises to the 20 px minimum.
     */
    private int getPaddedButtonWidth(class_2561 text) {
        return this.field_22793.method_27525(text) + CYCLE_BUTTON_PADDING_X * 2;
    }

    /**
     * Builds a depth value field whose int bounds are the rounded float bounds. The wrapper drops
     * callbacks while updatingDepthTextFields is set, and the initial value is written under that
     * guard.
     */
    private NumericValueWidget createDepthValueField(String label, float initialValue, float minValue, float maxValue, DepthFieldConsumer onValueChanged) {
        NumericValueWidget field = new NumericValueWidget(
                this.field_22793, 0, 0, DEPTH_VALUE_BOX_WIDTH, DEPTH_VALUE_BOX_HEIGHT,
                class_2561.method_30163(label),
                Math.round(minValue),
                Math.round(maxValue),
                value -> {
                    if (!updatingDepthTextFields) {
                        onValueChanged.accept(value);
                    }
                }
        );
        setDepthFieldText(field, initialValue);
        return field;
    }

    /**
     * Callback type for the depth value fields, taking the typed value as a float.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface DepthFieldConsumer {
        void accept(float value);
    }

    /**
     * Computes target positions only. The bottom row is fixed, while the layer label and the
     * arrows get targets that animateControlLayout eases toward. On a 400 px wide screen the 152
     * px row starts at x = 200 − 76 = 124, and buttonY is the height minus 34.
     */
    private void updateControlLayout() {
        int centerX = this.field_22789 / 2;
        int buttonY = this.field_22790 - 34;

        int rowWidth = SECONDARY_BUTTON_SIZE + BUTTON_GAP + EXPORT_BUTTON_WIDTH + BUTTON_GAP + SECONDARY_BUTTON_SIZE;
        int rowX = centerX - (rowWidth / 2);
        bottomRowX = rowX;
        bottomButtonY = buttonY;

        int controlsBottom = buttonY - CONTROL_STACK_GAP;
        // With the panel targeted open, the label is pushed up by the panel height plus a 6 px
        // gap, for example 84 + 6 = 90 px for the depth panel.
        int settingsOffset = getDepthSettingsTargetVisible()
                ? getLayerSettingsHeight() + SETTINGS_TOP_GAP
                : 0;

        if (backBtn != null) {
            backBtn.method_55444(SECONDARY_BUTTON_SIZE, BUTTON_HEIGHT, rowX, buttonY);
        }
        if (exportBtn != null) {
            exportBtn.method_55444(EXPORT_BUTTON_WIDTH, BUTTON_HEIGHT, rowX + SECONDARY_BUTTON_SIZE + BUTTON_GAP, buttonY);
        }
        if (configureLayerBtn != null) {
            configureLayerBtn.method_55444(SECONDARY_BUTTON_SIZE, BUTTON_HEIGHT, rowX + SECONDARY_BUTTON_SIZE + BUTTON_GAP + EXPORT_BUTTON_WIDTH + BUTTON_GAP, buttonY);
        }
        if (closeLayerConfigureBtn != null) {
            closeLayerConfigureBtn.method_55444(SECONDARY_BUTTON_SIZE, BUTTON_HEIGHT, rowX + SECONDARY_BUTTON_SIZE + BUTTON_GAP + EXPORT_BUTTON_WIDTH + BUTTON_GAP, buttonY);
        }

        // The bottom buttons can be placed before the label widget exists. Label and arrow targets
        // need its measured height, so they wait for it.
        if (layerInfoWidget == null) return;

        int labelHeight = layerInfoWidget.getLayoutHeight(field_22793);
        int labelWidth = getStableLayerInfoWidth();
        // The label block sits directly above the panel, or above the button row when the panel is
        // closed.
        labelBlockTargetY = controlsBottom - settingsOffset - labelHeight;
        if (Float.isNaN(labelBlockY)) {
            labelBlockY = labelBlockTargetY;
            layerInfoWidget.setPosition(centerX, labelBlockTargetY);
        }

        int leftArrowWidth = getPaddedButtonWidth(class_2561.method_30163("<"));
        int rightArrowWidth = getPaddedButtonWidth(class_2561.method_30163(">"));
        // Centres the 20 px arrows on the label block. A 30 px tall label gives an offset of (30 −
        // 20) / 2 = 5.
        int arrowY = labelBlockTargetY + (labelHeight - CYCLE_BUTTON_HEIGHT) / 2;

        if (cycleLeftBtn != null) {
            int arrowSize = Math.max(leftArrowWidth, CYCLE_BUTTON_HEIGHT);
            // The arrows sit 8 px outside half the stable label width. The right side uses
            // (labelWidth + 1) / 2, so with an odd width of 51 the left gap is measured from 25
            // and the right from 26, covering all 51 px between them.
            leftArrowTargetX = centerX - labelWidth / 2 - CYCLE_BUTTON_GAP - arrowSize;
            leftArrowTargetY = arrowY;
            cycleLeftBtn.method_55445(arrowSize, arrowSize);
            if (Float.isNaN(leftArrowX)) {
                leftArrowX = leftArrowTargetX;
                leftArrowY = leftArrowTargetY;
                cycleLeftBtn.method_48229(leftArrowTargetX, leftArrowTargetY);
            }
        }
        if (cycleRightBtn != null) {
            int arrowSize = Math.max(rightArrowWidth, CYCLE_BUTTON_HEIGHT);
            rightArrowTargetX = centerX + ((labelWidth + 1) / 2) + CYCLE_BUTTON_GAP;
            rightArrowTargetY = arrowY;
            cycleRightBtn.method_55445(arrowSize, arrowSize);
            if (Float.isNaN(rightArrowX)) {
                rightArrowX = rightArrowTargetX;
                rightArrowY = rightArrowTargetY;
                cycleRightBtn.method_48229(rightArrowTargetX, rightArrowTargetY);
            }
        }

        // The settings panel is laid out against the same button row so it stays directly above
        // it.
        updateDepthSettingsLayout(buttonY);
    }

    /**
     * t = 1 − 0.18^delta closes the same share of the gap per unit of delta whatever the frame
     * rate. delta 1 covers 82%, and two half steps each cover 1 − √0.18 ≈ 57.6%, leaving 0.18
     * either way.
     */
    private void animateControlLayout(float delta) {
        float t = 1.0f - (float) Math.pow(0.18f, Math.max(0.0f, delta));
        updateMenuSlide();
        // Preview mode progress; it also sets the intro offset that slides the bottom controls
        // away when preview closes.
        previewControlsProgress = animateToward(previewControlsProgress, previewControlsOpen ? 1.0f : 0.0f, t);
        int introOffsetY = getReadyIntroControlOffsetY();
        float targetSettingsProgress = getDepthSettingsTargetVisible() ? 1.0f : 0.0f;
        depthSettingsProgress = lerp(depthSettingsProgress, targetSettingsProgress, t);
        // Snaps once within 0.01 so the panel settles on exactly 0 or 1; the > 0.01 and > 0.85
        // checks elsewhere rely on reaching those ends.
        if (Math.abs(depthSettingsProgress - targetSettingsProgress) < 0.01f) {
            depthSettingsProgress = targetSettingsProgress;
        }
        layersSectionProgress = animateToward(layersSectionProgress, layersSectionOpen ? 1.0f : 0.0f, t);
        exportControlsSectionProgress = animateToward(exportControlsSectionProgress, exportControlsSectionOpen ? 1.0f : 0.0f, t);
        layersChevronRotation = animateToward(layersChevronRotation, layersSectionOpen ? 90.0f : -90.0f, t);
        exportControlsChevronRotation = animateToward(exportControlsChevronRotation, exportControlsSectionOpen ? 90.0f : -90.0f, t);

        // The eased label position plus the intro offset, so the label rises in with the buttons.
        if (layerInfoWidget != null && !Float.isNaN(labelBlockY)) {
            labelBlockY = lerp(labelBlockY, labelBlockTargetY, t);
            layerInfoWidget.setPosition(this.field_22789 / 2, Math.round(labelBlockY) + introOffsetY);
        }

        if (cycleLeftBtn != null && !Float.isNaN(leftArrowX)) {
            leftArrowX = lerp(leftArrowX, leftArrowTargetX, t);
            leftArrowY = lerp(leftArrowY, leftArrowTargetY, t);
            cycleLeftBtn.method_48229(Math.round(leftArrowX), Math.round(leftArrowY) + introOffsetY);
        }

        if (cycleRightBtn != null && !Float.isNaN(rightArrowX)) {
            rightArrowX = lerp(rightArrowX, rightArrowTargetX, t);
            rightArrowY = lerp(rightArrowY, rightArrowTargetY, t);
            cycleRightBtn.method_48229(Math.round(rightArrowX), Math.round(rightArrowY) + introOffsetY);
        }

        // Re-applies bottom row positions and the panel flags every frame, because intro offset,
        // preview progress and panel progress all change continuously.
        updateBottomControlPositions(introOffsetY);
        syncDepthSettingsWidgetState();
    }

    /**
     * Widest of the current label, a "N/N" counter and every pass name. This keeps the arrows
     * still while cycling; with 7 passes the counter probe is "7/7".
     */
    private int getStableLayerInfoWidth() {
        int width = layerInfoWidget == null ? 0 : layerInfoWidget.getLayoutWidth(field_22793);
        int total = Math.max(1, passes.size());
        width = Math.max(width, field_22793.method_1727(total + "/" + total));
        for (ExportPass pass : passes) {
            width = Math.max(width, LayerInfoDisplayWidget.getLayoutWidth(field_22793, formatPassName(pass)));
        }
        return width;
    }

    /**
     * Like lerp, but lands exactly on the target once within 0.01 so progress values stop
     * changing.
     */
    private static float animateToward(float current, float target, float t) {
        float next = lerp(current, target, t);
        return Math.abs(next - target) < 0.01f ? target : next;
    }

    /**
     * While the sidebar is open and progress is still at or below zero, the slide-in follows the
     * clock from menuOpenStartMs with ease-out. Once progress is positive, each call moves 22% of
     * the remaining distance toward open or closed.
     */
    private void updateMenuSlide() {
        if (sidebarProgress <= 0.0f && sidebarOpen) {
            long elapsed = System.currentTimeMillis() - menuOpenStartMs;
            sidebarProgress = elapsed >= MENU_SLIDE_DURATION_MS
                    ? 1.0f
                    : easeOutCubic(Math.max(0.0f, (float) elapsed / MENU_SLIDE_DURATION_MS));
        } else {
            float t = 0.22f;
            sidebarProgress = animateToward(sidebarProgress, sidebarOpen ? 1.0f : 0.0f, t);
        }
        // Maps progress to an x between −width and 0. A 186 px menu at progress 0.5 sits at −93.
        menuX = lerp(-getMenuWidth(), 0.0f, sidebarProgress);
    }

    /**
     * The bottom row shows only while preview progress is above 0.01. Export also needs a ready
     * capture with passes, and the configure and close buttons need a pass with layer controls,
     * each showing for the opposite panel state.
     */
    private void updateBottomControlPositions(int introOffsetY) {
        boolean showPreviewControls = previewControlsProgress > 0.01f;

        if (backBtn != null) {
            backBtn.method_48229(bottomRowX, bottomButtonY + introOffsetY);
            backBtn.field_22764 = showPreviewControls;
            backBtn.field_22763 = showPreviewControls;
        }
        if (exportBtn != null) {
            exportBtn.method_48229(bottomRowX + SECONDARY_BUTTON_SIZE + BUTTON_GAP, bottomButtonY + introOffsetY);
            exportBtn.field_22764 = showPreviewControls;
            exportBtn.field_22763 = showPreviewControls && captureReady && !passes.isEmpty();
        }
        if (configureLayerBtn != null) {
            configureLayerBtn.method_48229(bottomRowX + SECONDARY_BUTTON_SIZE + BUTTON_GAP + EXPORT_BUTTON_WIDTH + BUTTON_GAP, bottomButtonY + introOffsetY);
            configureLayerBtn.field_22764 = showPreviewControls && captureReady && !passes.isEmpty()
                    && hasLayerControls(passes.get(currentPassIndex)) && !getDepthSettingsTargetVisible();
            configureLayerBtn.field_22763 = configureLayerBtn.field_22764;
        }
        if (closeLayerConfigureBtn != null) {
            closeLayerConfigureBtn.method_48229(bottomRowX + SECONDARY_BUTTON_SIZE + BUTTON_GAP + EXPORT_BUTTON_WIDTH + BUTTON_GAP, bottomButtonY + introOffsetY);
            closeLayerConfigureBtn.field_22764 = showPreviewControls && captureReady && !passes.isEmpty()
                    && hasLayerControls(passes.get(currentPassIndex)) && getDepthSettingsTargetVisible();
            closeLayerConfigureBtn.field_22763 = closeLayerConfigureBtn.field_22764;
        }
    }

    /**
     * The panel's real target. It is closed whenever capture is not ready, there are no passes, or
     * the current pass has no layer controls, whatever depthSettingsOpen says.
     */
    private boolean getDepthSettingsTargetVisible() {
        return depthSettingsOpen && captureReady && !passes.isEmpty() && hasLayerControls(passes.get(currentPassIndex));
    }

    /**
     * Panels other than AO and depth are the entity checkbox panels. This is also the value
     * returned before capture is ready, since isCurrentPass is false then.
     */
    private int getLayerSettingsHeight() {
        if (isCurrentPass(ExportPass.AO_MAP)) {
            return AO_SETTINGS_HEIGHT;
        }
        if (isCurrentPass(ExportPass.DEPTH_MAP)) {
            return DEPTH_SETTINGS_HEIGHT;
        }
        return CHECKBOX_SETTINGS_HEIGHT;
    }

    /**
     * Adds two independent 34 px offsets: one for the unfinished ready intro and one for closed
     * preview. Before the intro with preview closed, controls sit 68 px below their place; with
     * both complete the offset is 0.
     */
    private int getReadyIntroControlOffsetY() {
        return Math.round(
                ((1.0f - getReadyIntroProgress()) * READY_INTRO_CONTROL_OFFSET_Y)
                        + ((1.0f - previewControlsProgress) * READY_INTRO_CONTROL_OFFSET_Y)
        );
    }

    /**
     * Slides the title from 28 px above its place and lifts it by up to 18 px more as preview
     * closes. With target 14, intro finished and preview closed, it lands at 14 − 18 = −4.
     */
    private int getReadyIntroTitleY(int targetY) {
        float progress = getReadyIntroProgress();
        return Math.round(lerp(targetY + READY_INTRO_TITLE_OFFSET_Y, targetY, progress) - ((1.0f - previewControlsProgress) * 18.0f));
    }

    /**
     * With no intro running, progress is 1 if ready and 0 if not. A running intro eases over 320
     * ms and then puts its clock back to −1.
     */
    private float getReadyIntroProgress() {
        if (readyIntroStartMs < 0L) {
            return captureReady ? 1.0f : 0.0f;
        }
        long elapsed = System.currentTimeMillis() - readyIntroStartMs;
        if (elapsed >= READY_INTRO_DURATION_MS) {
            readyIntroStartMs = -1L;
            return 1.0f;
        }
        return easeOutCubic(elapsed / (float) READY_INTRO_DURATION_MS);
    }

    /**
     * All per-layer panels share one area; syncDepthSettingsWidgetState shows only the current
     * pass's controls. On a 300 px tall screen with the depth panel, buttonY is 266, controlsTop
     * is 266 − 6 − 84 = 176, and the sliders sit at 189 and 215 with the invert box at 234.
     */
    private void updateDepthSettingsLayout(int buttonY) {
        int bottomRowWidth = SECONDARY_BUTTON_SIZE + BUTTON_GAP + EXPORT_BUTTON_WIDTH + BUTTON_GAP + SECONDARY_BUTTON_SIZE;
        // The panel is at most as wide as the 152 px button row and shrinks on narrow screens. The
        // slider keeps at least 80 px, for example 152 − 36 − 6 = 110, with the value box to its
        // right.
        int panelWidth = Math.min(this.field_22789 - 24, bottomRowWidth);
        int sliderWidth = Math.max(80, panelWidth - DEPTH_VALUE_BOX_WIDTH - DEPTH_CONTROL_GAP);
        int panelX = this.field_22789 / 2 - panelWidth / 2;
        int controlsTop = buttonY - CONTROL_STACK_GAP - getLayerSettingsHeight();
        int startSliderY = controlsTop + 13;
        int rangeSliderY = controlsTop + 13 + DEPTH_SETTINGS_ROW_GAP;

        if (depthStartSlider != null) {
            depthStartSlider.method_55444(sliderWidth, DEPTH_SLIDER_HEIGHT, panelX, startSliderY);
        }
        if (depthRangeSlider != null) {
            depthRangeSlider.method_55444(sliderWidth, DEPTH_SLIDER_HEIGHT, panelX, rangeSliderY);
        }
        if (depthStartField != null) {
            depthStartField.method_55444(DEPTH_VALUE_BOX_WIDTH, DEPTH_VALUE_BOX_HEIGHT, panelX + sliderWidth + DEPTH_CONTROL_GAP, startSliderY - 2);
        }
        if (depthRangeField != null) {
            depthRangeField.method_55444(DEPTH_VALUE_BOX_WIDTH, DEPTH_VALUE_BOX_HEIGHT, panelX + sliderWidth + DEPTH_CONTROL_GAP, rangeSliderY - 2);
        }
        if (depthInvertButton != null) {
            depthInvertButton.method_55444(BUTTON_HEIGHT, BUTTON_HEIGHT, panelX, controlsTop + DEPTH_SETTINGS_INVERT_Y);
        }
        // The entity checkbox panels stack two rows starting 6 px below the panel top, and the AO
        // checkboxes start 32 px down to leave room for the strength slider above them.
        int checkboxY = controlsTop + MENU_CONTROL_GAP;
        if (entitiesOnlyIncludeMannequinsButton != null) {
            entitiesOnlyIncludeMannequinsButton.method_55444(BUTTON_HEIGHT, BUTTON_HEIGHT, panelX, checkboxY);
        }
        if (entitiesOnlyIncludeOtherEntitiesButton != null) {
            entitiesOnlyIncludeOtherEntitiesButton.method_55444(BUTTON_HEIGHT, BUTTON_HEIGHT, panelX, checkboxY + SETTINGS_ROW_STEP);
        }
        if (entityMaskIncludeMannequinsButton != null) {
            entityMaskIncludeMannequinsButton.method_55444(BUTTON_HEIGHT, BUTTON_HEIGHT, panelX, checkboxY);
        }
        if (entityMaskIncludeOtherEntitiesButton != null) {
            entityMaskIncludeOtherEntitiesButton.method_55444(BUTTON_HEIGHT, BUTTON_HEIGHT, panelX, checkboxY + SETTINGS_ROW_STEP);
        }
        if (partMapIncludeMannequinsButton != null) {
            partMapIncludeMannequinsButton.method_55444(BUTTON_HEIGHT, BUTTON_HEIGHT, panelX, checkboxY);
        }
        if (partMapIncludeOtherEntitiesButton != null) {
            partMapIncludeOtherEntitiesButton.method_55444(BUTTON_HEIGHT, BUTTON_HEIGHT, panelX, checkboxY + SETTINGS_ROW_STEP);
        }
        if (aoIncludeMannequinsButton != null) {
            aoIncludeMannequinsButton.method_55444(BUTTON_HEIGHT, BUTTON_HEIGHT, panelX, controlsTop + 32);
        }
        if (aoIncludeOtherEntitiesButton != null) {
            aoIncludeOtherEntitiesButton.method_55444(BUTTON_HEIGHT, BUTTON_HEIGHT, panelX, controlsTop + 32 + SETTINGS_ROW_STEP);
        }
        if (aoIncludeCloudsButton != null) {
            aoIncludeCloudsButton.method_55444(BUTTON_HEIGHT, BUTTON_HEIGHT, panelX, controlsTop + 32 + (SETTINGS_ROW_STEP * 2));
        }
        if (aoIncludeTerrainButton != null) {
            aoIncludeTerrainButton.method_55444(BUTTON_HEIGHT, BUTTON_HEIGHT, panelX, controlsTop + 32 + (SETTINGS_ROW_STEP * 3));
        }
        if (aoStrengthSlider != null) {
            aoStrengthSlider.method_55444(sliderWidth, DEPTH_SLIDER_HEIGHT, panelX, startSliderY);
        }
        if (aoStrengthField != null) {
            aoStrengthField.method_55444(DEPTH_VALUE_BOX_WIDTH, DEPTH_VALUE_BOX_HEIGHT, panelX + sliderWidth + DEPTH_CONTROL_GAP, startSliderY - 2);
        }

        syncDepthSettingsWidgetState();
    }

    /**
     * Controls stay drawn while fading out (progress above 0.01) but accept input only when the
     * panel is targeted open, more than 85% faded in, and the controller has no export pending.
     * Each control is handed the panel progress through method_25350.
     */
    private void syncDepthSettingsWidgetState() {
        boolean shouldRender = depthSettingsProgress > 0.01f || getDepthSettingsTargetVisible();
        boolean canEdit = getDepthSettingsTargetVisible() && depthSettingsProgress > 0.85f
                && !RenderExportController.hasPendingExport();

        boolean renderDepthControls = shouldRender && isCurrentPass(ExportPass.DEPTH_MAP);
        boolean renderAoControls = shouldRender && isCurrentPass(ExportPass.AO_MAP);
        boolean renderEntitiesOnlyControls = shouldRender && isCurrentPass(ExportPass.ENTITIES_ONLY);
        boolean renderEntityMaskControls = shouldRender && isCurrentPass(ExportPass.ENTITY_MASK);
        boolean renderPartMapControls = shouldRender && isCurrentPass(ExportPass.PART_MAP);

        if (depthStartSlider != null) {
            depthStartSlider.field_22764 = renderDepthControls;
            depthStartSlider.field_22763 = canEdit;
            depthStartSlider.method_25350(depthSettingsProgress);
        }
        if (depthRangeSlider != null) {
            depthRangeSlider.field_22764 = renderDepthControls;
            depthRangeSlider.field_22763 = canEdit;
            depthRangeSlider.method_25350(depthSettingsProgress);
        }
        if (depthStartField != null) {
            depthStartField.field_22764 = renderDepthControls;
            depthStartField.field_22763 = canEdit;
            depthStartField.method_25350(depthSettingsProgress);
        }
        if (depthRangeField != null) {
            depthRangeField.field_22764 = renderDepthControls;
            depthRangeField.field_22763 = canEdit;
            depthRangeField.method_25350(depthSettingsProgress);
        }
        if (depthInvertButton != null) {
            depthInvertButton.field_22764 = renderDepthControls;
            depthInvertButton.field_22763 = canEdit;
            depthInvertButton.method_25350(depthSettingsProgress);
        }
        if (aoStrengthSlider != null) {
            aoStrengthSlider.field_22764 = renderAoControls;
            aoStrengthSlider.field_22763 = canEdit;
            aoStrengthSlider.method_25350(depthSettingsProgress);
        }
        if (aoStrengthField != null) {
            aoStrengthField.field_22764 = renderAoControls;
            aoStrengthField.field_22763 = canEdit;
            aoStrengthField.method_25350(depthSettingsProgress);
        }
        if (entitiesOnlyIncludeMannequinsButton != null) {
            entitiesOnlyIncludeMannequinsButton.field_22764 = renderEntitiesOnlyControls;
            entitiesOnlyIncludeMannequinsButton.field_22763 = canEdit;
            entitiesOnlyIncludeMannequinsButton.method_25350(depthSettingsProgress);
        }
        if (entitiesOnlyIncludeOtherEntitiesButton != null) {
            entitiesOnlyIncludeOtherEntitiesButton.field_22764 = renderEntitiesOnlyControls;
            entitiesOnlyIncludeOtherEntitiesButton.field_22763 = canEdit;
            entitiesOnlyIncludeOtherEntitiesButton.method_25350(depthSettingsProgress);
        }
        if (entityMaskIncludeMannequinsButton != null) {
            entityMaskIncludeMannequinsButton.field_22764 = renderEntityMaskControls;
            entityMaskIncludeMannequinsButton.field_22763 = canEdit;
            entityMaskIncludeMannequinsButton.method_25350(depthSettingsProgress);
        }
        if (entityMaskIncludeOtherEntitiesButton != null) {
            entityMaskIncludeOtherEntitiesButton.field_22764 = renderEntityMaskControls;
            entityMaskIncludeOtherEntitiesButton.field_22763 = canEdit;
            entityMaskIncludeOtherEntitiesButton.method_25350(depthSettingsProgress);
        }
        if (partMapIncludeMannequinsButton != null) {
            partMapIncludeMannequinsButton.field_22764 = renderPartMapControls;
            partMapIncludeMannequinsButton.field_22763 = canEdit;
            partMapIncludeMannequinsButton.method_25350(depthSettingsProgress);
        }
        if (partMapIncludeOtherEntitiesButton != null) {
            partMapIncludeOtherEntitiesButton.field_22764 = renderPartMapControls;
            partMapIncludeOtherEntitiesButton.field_22763 = canEdit;
            partMapIncludeOtherEntitiesButton.method_25350(depthSettingsProgress);
        }
        if (aoIncludeMannequinsButton != null) {
            aoIncludeMannequinsButton.field_22764 = renderAoControls;
            aoIncludeMannequinsButton.field_22763 = canEdit;
            aoIncludeMannequinsButton.method_25350(depthSettingsProgress);
        }
        if (aoIncludeOtherEntitiesButton != null) {
            aoIncludeOtherEntitiesButton.field_22764 = renderAoControls;
            aoIncludeOtherEntitiesButton.field_22763 = canEdit;
            aoIncludeOtherEntitiesButton.method_25350(depthSettingsProgress);
        }
        if (aoIncludeCloudsButton != null) {
            aoIncludeCloudsButton.field_22764 = renderAoControls;
            aoIncludeCloudsButton.field_22763 = canEdit;
            aoIncludeCloudsButton.method_25350(depthSettingsProgress);
        }
        if (aoIncludeTerrainButton != null) {
            aoIncludeTerrainButton.field_22764 = renderAoControls;
            aoIncludeTerrainButton.field_22763 = canEdit;
            aoIncludeTerrainButton.method_25350(depthSettingsProgress);
        }
    }

    private void updateDepthInvertButton() {
        if (depthInvertButton != null) {
            depthInvertButton.method_25355(getDepthInvertMessage());
        }
    }

    private class_2561 getDepthInvertMessage() {
        return class_2561.method_30163(depthMapInverted
                ? "\u2713"
                : "");
    }

    /**
     * Reads both sliders, echoes them into unfocused fields, and saves them with the invert flag.
     * If the current depth capture is a DepthMapLazyExport, the new settings are applied to it and
     * its texture rebuilt, superseding any copy still in flight.
     */
    private void applyDepthSettingsFromControls() {
        if (depthStartSlider == null || depthRangeSlider == null) {
            return;
        }
        float start = depthStartSlider.getMappedValue();
        float range = depthRangeSlider.getMappedValue();
        syncDepthValueFields(start, range);
        RenderExportController.setDepthMapSettings(start, range, depthMapInverted);
        LazyExport lazyExport = capturedImages.get(ExportPass.DEPTH_MAP);
        if (lazyExport instanceof RenderExportController.DepthMapLazyExport depthExport) {
            depthExport.setDepthSettings(start, range, depthMapInverted);
            requestTextureRefresh(ExportPass.DEPTH_MAP, false, true);
        }
    }

    /**
     * Saves preferences, then pushes all four inclusion flags and the strength into the current AO
     * export and rebuilds its texture. Without a slider the saved strength is used.
     */
    private void applyAoSettingsFromControls() {
        float strength = aoStrengthSlider == null
                ? RenderExportController.getAoMapStrength()
                : aoStrengthSlider.getMappedValue();
        applyAoPreferencesFromControls();
        LazyExport lazyExport = capturedImages.get(ExportPass.AO_MAP);
        if (lazyExport instanceof RenderExportController.AoMapLazyExport aoExport) {
            aoExport.setAoSettings(aoMapIncludeMannequins, aoMapIncludeOtherEntities, aoMapIncludeClouds, aoMapIncludeTerrain, strength);
            requestTextureRefresh(ExportPass.AO_MAP, false, true);
        }
    }

    /**
     * Saves the AO preferences and refreshes the strength field text, without touching the export.
     */
    private void applyAoPreferencesFromControls() {
        float strength = aoStrengthSlider == null
                ? RenderExportController.getAoMapStrength()
                : aoStrengthSlider.getMappedValue();
        syncAoStrengthField(strength);
        RenderExportController.setAoMapSettings(
                aoMapIncludeMannequins,
                aoMapIncludeOtherEntities,
                aoMapIncludeClouds,
                aoMapIncludeTerrain,
                strength
        );
    }

    /**
     * Reuses a capture cached under the current key; does nothing if that exact request is already
     * running; defers while the controller has an export pending; otherwise asks the controller to
     * capture just this pass. Only one single-layer request is tracked at a time.
     */
    private void requestCurrentLayerRefresh() {
        if (field_22787 == null || passes.isEmpty() || !captureReady) {
            return;
        }
        ExportPass pass = passes.get(currentPassIndex);
        String cacheKey = previewCacheKey(pass);
        LazyExport cached = previewCache.get(cacheKey);
        if (cached != null) {
            refreshCurrentLayerWhenCaptureIdle = false;
            clearGeneratingPreview(pass);
            pendingGeneratedTextureBuilds.remove(pass);
            // A cached capture is swapped in only when it differs from what is shown, so the
            // texture source check in ensureTexture triggers a rebuild only when needed.
            if (capturedImages.get(pass) != cached) {
                replaceCapturedLayer(pass, cached);
            }
            // A cached AO capture may hold older strength settings, so the current controls are
            // pushed into it.
            if (pass == ExportPass.AO_MAP) {
                applyAoSettingsFromControls();
            }
            updateWidgetVisibility();
            return;
        }
        if (isGeneratingPreviewRequest(pass, cacheKey)) {
            return;
        }
        if (RenderExportController.hasPendingExport()) {
            refreshCurrentLayerWhenCaptureIdle = true;
            return;
        }
        refreshCurrentLayerWhenCaptureIdle = false;
        captureProgressArmed = true;
        generatingPreviewPass = pass;
        generatingPreviewCacheKey = cacheKey;
        // The callback may run after the screen was closed or replaced. It reschedules onto
        // mc.execute and keeps the images only if mc.field_1755 is still this screen and the
        // request still matches; otherwise it closes them.
        RenderExportController.startReviewCaptureForPass(field_22787, pass, images -> {
            class_310 mc = field_22787;
            if (mc == null) {
                closeLazyExports(images);
                return;
            }
            mc.execute(() -> {
                if (mc.field_1755 == this && isGeneratingPreviewRequest(pass, cacheKey)) {
                    clearGeneratingPreview(pass, cacheKey);
                    acceptCapturedLayerImages(images, pass, cacheKey);
                } else {
                    closeLazyExports(images);
                }
                // Runs a refresh that was deferred while this capture was pending. That later
                // request then sees the updated cache.
                refreshCurrentLayerAfterCaptureIdle();
            });
        });
        // If nothing is pending right after the start call, the request has already finished or
        // did not start; clearing the marker keeps the generating overlay from staying up.
        if (!RenderExportController.hasPendingExport() && isGeneratingPreviewRequest(pass, cacheKey)) {
            clearGeneratingPreview(pass, cacheKey);
        }
    }

    /**
     * Replays at most one deferred refresh, clearing the flag before the call so the refresh can
     * set it again.
     */
    private void refreshCurrentLayerAfterCaptureIdle() {
        if (!refreshCurrentLayerWhenCaptureIdle) {
            return;
        }
        refreshCurrentLayerWhenCaptureIdle = false;
        requestCurrentLayerRefresh();
    }

    /**
     * Files each returned image in previewCache and shows it. The requested pass uses the key
     * recorded when the capture started, so toggles made during the capture cannot misfile it.
     * Marking the pass as a generated build keeps the generating overlay up until its texture
     * lands.
     */
    private void acceptCapturedLayerImages(Map<ExportPass, LazyExport> images, ExportPass requestedPass, String requestedCacheKey) {
        if (images == null || images.isEmpty()) {
            return;
        }
        for (Map.Entry<ExportPass, LazyExport> entry : images.entrySet()) {
            ExportPass pass = entry.getKey();
            LazyExport next = entry.getValue();
            String cacheKey = pass == requestedPass && requestedCacheKey != null
                    ? requestedCacheKey
                    : previewCacheKey(pass);
            previewCache.put(cacheKey, next);
            replaceCapturedLayer(pass, next);
            pendingGeneratedTextureBuilds.add(pass);
            if (!passes.contains(pass)) {
                passes.add(pass);
                selectedLayers.putIfAbsent(pass, Boolean.TRUE);
            }
        }
        updateWidgetVisibility();
    }

    /**
     * Matches on both pass and key, so a capture started for an older checkbox combination is not
     * taken for the current one.
     */
    private boolean isGeneratingPreviewRequest(ExportPass pass, String cacheKey) {
        return generatingPreviewPass == pass
                && generatingPreviewCacheKey != null
                && generatingPreviewCacheKey.equals(cacheKey);
    }

    private void clearGeneratingPreview(ExportPass pass) {
        if (generatingPreviewPass == pass) {
            generatingPreviewPass = null;
            generatingPreviewCacheKey = null;
        }
    }

    /**
     * Clears only when the pass matches and the stored key is absent or equal, so a completion for
     * an older key cannot clear a newer request.
     */
    private void clearGeneratingPreview(ExportPass pass, String cacheKey) {
        if (generatingPreviewPass == pass
                && (generatingPreviewCacheKey == null || generatingPreviewCacheKey.equals(cacheKey))) {
            generatingPreviewPass = null;
            generatingPreviewCacheKey = null;
        }
    }

    /**
     * The previous export is closed only when the cache does not hold it, since cached entries may
     * be shown again later.
     */
    private void replaceCapturedLayer(ExportPass pass, LazyExport next) {
        LazyExport previous = capturedImages.put(pass, next);
        if (previous != null && previous != next && !previewCache.containsValue(previous)) {
            previous.close();
        }
    }

    /**
     * Keys carry each inclusion flag that changes the capture. ENTITY_MASK with mannequins on and
     * others off gives "ENTITY_MASK|m=true|o=false". Passes like DEPTH_MAP are keyed by name
     * alone, so their setting changes reuse the same capture.
     */
    private String previewCacheKey(ExportPass pass) {
        if (pass == null) {
            return "null";
        }
        return switch (pass) {
            case ENTITIES_ONLY -> pass.name()
                    + "|m=" + entitiesOnlyIncludeMannequins
                    + "|o=" + entitiesOnlyIncludeOtherEntities;
            case ENTITY_MASK -> pass.name()
                    + "|m=" + entityMaskIncludeMannequins
                    + "|o=" + entityMaskIncludeOtherEntities;
            case PART_MAP -> pass.name()
                    + "|m=" + partMapIncludeMannequins
                    + "|o=" + partMapIncludeOtherEntities;
            case AO_MAP -> pass.name()
                    + "|m=" + aoMapIncludeMannequins
                    + "|o=" + aoMapIncludeOtherEntities
                    + "|c=" + aoMapIncludeClouds
                    + "|t=" + aoMapIncludeTerrain;
            default -> pass.name();
        };
    }

    /**
     * Closes images this screen will not keep; null maps and null entries are skipped.
     */
    private static void closeLazyExports(Map<ExportPass, LazyExport> images) {
        if (images == null) {
            return;
        }
        for (LazyExport lazyExport : images.values()) {
            if (lazyExport != null) {
                lazyExport.close();
            }
        }
    }

    /**
     * Echoes slider values into the two depth fields under the guard. A field for which
     * method_25370 returns true is skipped, so the controls do not overwrite it.
     */
    private void syncDepthValueFields(float start, float range) {
        updatingDepthTextFields = true;
        try {
            if (depthStartField != null && !depthStartField.method_25370()) {
                setDepthFieldText(depthStartField, start);
            }
            if (depthRangeField != null && !depthRangeField.method_25370()) {
                setDepthFieldText(depthRangeField, range);
            }
        } finally {
            updatingDepthTextFields = false;
        }
    }

    /**
     * The field takes whole numbers, so 12.6 shows as 13. The guard stops the field's callback
     * from feeding the rounded value back.
     */
    private void setDepthFieldText(NumericValueWidget field, float value) {
        updatingDepthTextFields = true;
        try {
            field.setValue(Math.round(value));
        } finally {
            updatingDepthTextFields = false;
        }
    }

    /**
     * Same skip rule as the depth fields, for the strength field.
     */
    private void syncAoStrengthField(float strength) {
        if (aoStrengthField == null || aoStrengthField.method_25370()) {
            return;
        }
        setAoStrengthFieldText(strength);
    }

    /**
     * Converts the multiplier to percent, so 1.25 shows as 125, under the same guard used for the
     * depth fields.
     */
    private void setAoStrengthFieldText(float strength) {
        updatingDepthTextFields = true;
        try {
            if (aoStrengthField != null) {
                aoStrengthField.setValue(Math.round(strength * 100.0f));
            }
        } finally {
            updatingDepthTextFields = false;
        }
    }

    /**
     * False before capture is ready, so panels and layer-specific heights fall back to the entity
     * checkbox case during loading.
     */
    private boolean isCurrentPass(ExportPass pass) {
        return captureReady && !passes.isEmpty() && passes.get(currentPassIndex) == pass;
    }

    /**
     * Exposes captureProgressArmed to callers outside the screen.
     */
    public boolean allowsCaptureProgress() {
        return captureProgressArmed;
    }

    /**
     * Lists the controller's menu passes and marks each as selected unless an earlier choice
     * exists.
     */
    private void seedExpectedPasses() {
        passes.clear();
        for (ExportPass pass : RenderExportController.getReviewMenuPasses()) {
            passes.add(pass);
            selectedLayers.putIfAbsent(pass, Boolean.TRUE);
        }
    }

    /**
     * This override of method_25421 returns false.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Any batch delivered from outside marks the screen ready.
     */
    public void acceptCapturedImages(Map<ExportPass, LazyExport> images) {
        acceptCapturedImagesInternal(images, true);
    }

    /**
     * Rebuilds all capture state from a new batch. It closes shown exports the cache does not
     * hold, drops the cache only for a not-ready batch, unregisters built textures and clears
     * pending work. It then stores the new images in enum order and rebuilds passes from the
     * controller's menu passes.
     */
    private void acceptCapturedImagesInternal(Map<ExportPass, LazyExport> images, boolean ready) {
        RenderDebug.log("review-accept-images",
                "ready={} images={} captureReadyBefore={} previewCache={} capturedBefore={}",
                ready, images == null ? -1 : images.size(), captureReady, previewCache.size(), capturedImages.size());
        boolean wasReady = captureReady;

        // Must run before capturedImages.clear(), which would lose the only reference to these
        // exports.
        for (LazyExport lazyExport : capturedImages.values()) {
            if (lazyExport != null && !previewCache.containsValue(lazyExport)) {
                lazyExport.close();
            }
        }
        capturedImages.clear();
        if (!previewCache.isEmpty() && !ready) {
            closePreviewCache();
        }
        passes.clear();
        // Textures are unregistered through field_22787, which is still unset while the
        // constructor runs; the maps are cleared regardless.
        if (field_22787 != null) {
            for (class_2960 textureId : glTextures.values()) {
                if (textureId != null) {
                    field_22787.method_1531().method_4615(textureId);
                }
            }
        }
        glTextures.clear();
        glTextureSources.clear();
        textureBuildVersions.clear();
        lastVisibleTexture = null;
        pendingTextureBuilds.clear();
        pendingGeneratedTextureBuilds.clear();
        generatingPreviewPass = null;
        generatingPreviewCacheKey = null;
        refreshCurrentLayerWhenCaptureIdle = false;
        currentPassIndex = 0;

        if (images != null) {
            for (ExportPass pass : ExportPass.values()) {
                LazyExport lazyExport = images.get(pass);
                if (lazyExport != null) {
                    capturedImages.put(pass, lazyExport);
                    previewCache.put(previewCacheKey(pass), lazyExport);
                    RenderDebug.log("review-pass-accept", "pass={} cacheKey={} lazy={}",
                            pass, previewCacheKey(pass), lazyExport.getClass().getName());
                    // A ready batch shows the generating overlay on each pass until its first
                    // texture is built.
                    if (ready) {
                        pendingGeneratedTextureBuilds.add(pass);
                    }
                    selectedLayers.putIfAbsent(pass, Boolean.TRUE);
                }
            }
        }
        for (ExportPass pass : RenderExportController.getReviewMenuPasses()) {
            if (!passes.contains(pass)) {
                passes.add(pass);
                selectedLayers.putIfAbsent(pass, Boolean.TRUE);
            }
        }
        if (passes.isEmpty()) {
            seedExpectedPasses();
        }
        // Drops choices for passes that are no longer listed, so exportSelectedLayers only
        // iterates current passes.
        selectedLayers.keySet().removeIf(candidate -> !passes.contains(candidate));
        captureReady = ready;
        // The exit fade and ready intro start together, only on the switch from not ready to ready
        // and only if a loading frame was drawn.
        if (ready && !wasReady && loadingStateWasVisible) {
            loadingExitStartMs = System.currentTimeMillis();
            readyIntroStartMs = loadingExitStartMs;
        } else if (!ready) {
            loadingExitStartMs = -1L;
            readyIntroStartMs = -1L;
        }
        if (ready) {
            captureProgressArmed = true;
        }
        // Null only during construction, before method_25426 has built the widgets.
        if (layerInfoWidget != null) {
            updateWidgetVisibility();
        }
    }

    /**
     * Never blocks. Returns whatever texture is registered, which may be null or built from an
     * older source, and starts a build when the shown export differs from the texture's source.
     */
    private class_2960 ensureTexture(ExportPass pass) {
        class_2960 existing = glTextures.get(pass);
        if (field_22787 == null) {
            return existing;
        }
        LazyExport lazy = capturedImages.get(pass);
        if (lazy == null) {
            return existing;
        }
        if (existing != null && glTextureSources.get(pass) == lazy) {
            return existing;
        }

        requestTextureRefresh(pass, pendingGeneratedTextureBuilds.contains(pass), false);
        return existing;
    }

    /**
     * While the current pass is being captured or copied, the last drawn texture stays on screen
     * instead of a bare checkerboard; otherwise returns null.
     */
    private class_2960 getFallbackPreviewTexture(ExportPass pass) {
        if (lastVisibleTexture == null || capturedImages.get(pass) == null) {
            return null;
        }
        if (generatingPreviewPass == pass
                || pendingTextureBuilds.contains(pass)
                || pendingGeneratedTextureBuilds.contains(pass)) {
            return lastVisibleTexture;
        }
        return null;
    }

    /**
     * When a build is in flight, the counter is bumped only if markDirtyIfPending is set, so that
     * build finishes stale and restarts. With build 3 pending, a slider move sets the counter to
     * 4, and build 3 is discarded and reissued as 4.
     */
    private void requestTextureRefresh(ExportPass pass, boolean generatedPreview, boolean markDirtyIfPending) {
        LazyExport lazy = capturedImages.get(pass);
        if (pass == null || lazy == null || field_22787 == null) {
            return;
        }
        if (generatedPreview) {
            pendingGeneratedTextureBuilds.add(pass);
        }
        if (pendingTextureBuilds.contains(pass)) {
            if (markDirtyIfPending) {
                int nextVersion = textureBuildVersions.getOrDefault(pass, 0) + 1;
                textureBuildVersions.put(pass, nextVersion);
            }
            return;
        }

        int nextVersion = textureBuildVersions.getOrDefault(pass, 0) + 1;
        textureBuildVersions.put(pass, nextVersion);
        startTextureBuild(pass, lazy, nextVersion);
    }

    /**
     * Copies the image off the render path, then registers it in the mc.execute continuation. The
     * copy gives the texture its own image, independent of the LazyExport.
     */
    private void startTextureBuild(ExportPass pass, LazyExport lazy, int buildVersion) {
        pendingTextureBuilds.add(pass);
        class_310 mc = field_22787;
        class_156.method_27958().execute(() -> {
            class_1011 textureImage = null;
            try {
                // Locks the export while reading it, so two builds of the same export never read
                // it at once.
                synchronized (lazy) {
                    class_1011 image = lazy.get();
                    if (image != null) {
                        textureImage = copyNativeImage(image);
                    }
                }
            } catch (Exception ignored) {
            }

            // When lazy.get() throws or returns null, this stays null and the continuation still
            // clears the pending flags.
            class_1011 finalTextureImage = textureImage;
            mc.execute(() -> {
                pendingTextureBuilds.remove(pass);
                int latestVersion = textureBuildVersions.getOrDefault(pass, 0);
                // A newer version was requested meanwhile. This copy is dropped and, if the screen
                // is still shown, a build starts from whatever export is current.
                if (buildVersion != latestVersion) {
                    if (finalTextureImage != null) {
                        finalTextureImage.close();
                    }
                    if (closed || field_22787 == null || mc.field_1755 != this) {
                        pendingGeneratedTextureBuilds.remove(pass);
                    } else {
                        LazyExport latest = capturedImages.get(pass);
                        if (latest != null) {
                            startTextureBuild(pass, latest, latestVersion);
                        } else {
                            pendingGeneratedTextureBuilds.remove(pass);
                        }
                    }
                    return;
                }

                // Read before any early return, so the generated flag is consumed even when the
                // copy failed.
                boolean wasGeneratedPreview = pendingGeneratedTextureBuilds.remove(pass);
                if (finalTextureImage == null) {
                    return;
                }
                // The screen may have closed, or the pass may now show a different export, since
                // the copy began; either way this copy is not registered.
                if (closed || field_22787 == null || mc.field_1755 != this || capturedImages.get(pass) != lazy) {
                    finalTextureImage.close();
                    return;
                }

                // System.nanoTime makes each id unique, so the new texture registers while the
                // previous one is still registered; the old id is released only after the swap.
                class_2960 id = class_2960.method_60655("mannequin", "export_review_" + pass.name().toLowerCase() + "_" + System.nanoTime());
                try {
                    class_2960 previousId;
                    class_1043 texture = new class_1043(pass::name, finalTextureImage);
                    field_22787.method_1531().method_4616(id, texture);
                    previousId = glTextures.put(pass, id);
                    glTextureSources.put(pass, lazy);
                    // Keeps lastVisibleTexture pointing at a registered id: it moves to the new
                    // texture for the current pass, or is cleared if it pointed at the id about to
                    // be released.
                    if (isCurrentPass(pass)) {
                        lastVisibleTexture = id;
                    } else if (previousId != null && previousId.equals(lastVisibleTexture)) {
                        lastVisibleTexture = null;
                    }
                    if (previousId != null) {
                        field_22787.method_1531().method_4615(previousId);
                    }
                    // When the texture for a freshly generated current pass lands, the loading
                    // fade-out starts.
                    if (wasGeneratedPreview && isCurrentPass(pass)) {
                        loadingExitStartMs = System.currentTimeMillis();
                    }
                } catch (RuntimeException ignored) {
                    finalTextureImage.close();
                }
            });
        });
    }

    /**
     * Allocates an image of the same width and height and copies the source pixels into it with
     * method_4317.
     */
    private static class_1011 copyNativeImage(class_1011 source) {
        class_1011 copy = new class_1011(source.method_4307(), source.method_4323(), false);
        copy.method_4317(source);
        return copy;
    }

    /**
     * Built once per screen size, pixel by pixel, and reused until the size changes. Colours go
     * through argbToAbgr before being written with method_4305.
     */
    private class_2960 ensureCheckerboardTexture() {
        if (field_22787 == null || this.field_22789 <= 0 || this.field_22790 <= 0) {
            return null;
        }
        if (checkerboardTextureId != null
                && checkerboardTextureW == this.field_22789
                && checkerboardTextureH == this.field_22790) {
            return checkerboardTextureId;
        }
        destroyCheckerboardTexture();

        class_1011 image = new class_1011(this.field_22789, this.field_22790, false);
        for (int y = 0; y < this.field_22790; y++) {
            int tileY = y / REVIEW_CHECKER_TILE_SIZE;
            for (int x = 0; x < this.field_22789; x++) {
                int tileX = x / REVIEW_CHECKER_TILE_SIZE;
                int argb = ((tileX + tileY) & 1) == 0
                        ? REVIEW_CHECKER_DARK_COLOR
                        : REVIEW_CHECKER_LIGHT_COLOR;
                image.method_4305(x, y, argbToAbgr(argb));
            }
        }

        // The id carries the size, for example "..._checkerboard_640x360", and the previous one is
        // unregistered first by destroyCheckerboardTexture.
        class_2960 id = class_2960.method_60655("mannequin", "export_review_checkerboard_" + this.field_22789 + "x" + this.field_22790);
        field_22787.method_1531().method_4616(id, new class_1043(() -> "export_review_checkerboard", image));
        checkerboardTextureId = id;
        checkerboardTextureW = this.field_22789;
        checkerboardTextureH = this.field_22790;
        return id;
    }

    /**
     * Unregisters only when a client exists, but always resets the cached id and size so the next
     * call rebuilds.
     */
    private void destroyCheckerboardTexture() {
        if (checkerboardTextureId != null && field_22787 != null) {
            field_22787.method_1531().method_4615(checkerboardTextureId);
        }
        checkerboardTextureId = null;
        checkerboardTextureW = 0;
        checkerboardTextureH = 0;
    }

    private void destroyTexture(ExportPass pass) {
        class_2960 id = glTextures.remove(pass);
        if (id != null && id.equals(lastVisibleTexture)) {
            lastVisibleTexture = null;
        }
        glTextureSources.remove(pass);
        textureBuildVersions.remove(pass);
        pendingTextureBuilds.remove(pass);
        pendingGeneratedTextureBuilds.remove(pass);
        if (id != null && field_22787 != null) {
            field_22787.method_1531().method_4615(id);
        }
    }

    /**
     * Java's % keeps the sign, so stepping back from 0 with 7 passes gives −1 % 7 = −1, and adding
     * 7 wraps it to 6.
     */
    private void cyclePass(int dir) {
        if (passes.isEmpty()) return;
        currentPassIndex = (currentPassIndex + dir) % passes.size();
        if (currentPassIndex < 0) currentPassIndex += passes.size();
        updateWidgetVisibility();
        requestCurrentLayerRefresh();
    }

    /**
     * Central refresh after any state change. It gates the arrows on having more than one ready
     * pass, closes the panel for passes without controls, updates the label text and counter, and
     * recomputes layout targets.
     */
    private void updateWidgetVisibility() {
        boolean hasReadyPass = captureReady && !passes.isEmpty();
        if (cycleLeftBtn != null) {
            cycleLeftBtn.field_22763 = hasReadyPass && passes.size() > 1;
            cycleLeftBtn.field_22764 = hasReadyPass;
        }
        if (cycleRightBtn != null) {
            cycleRightBtn.field_22763 = hasReadyPass && passes.size() > 1;
            cycleRightBtn.field_22764 = hasReadyPass;
        }
        if (exportBtn != null) {
            exportBtn.field_22763 = hasReadyPass;
        }
        updateMenuButtonVisibility();
        if (captureReady && !passes.isEmpty() && !hasLayerControls(passes.get(currentPassIndex))) {
            depthSettingsOpen = false;
        }
        if (captureReady && !passes.isEmpty()) {
            ExportPass currentLayer = passes.get(currentPassIndex);
            layerInfoWidget.setText(formatPassName(currentLayer), currentPassIndex + 1, passes.size());
            updateControlLayout();
        } else {
            if (layerInfoWidget != null) {
                layerInfoWidget.setText("Preparing Export", 0, 0);
            }
            updateControlLayout();
        }
    }

    /**
     * Shows or hides the sidebar buttons by slide progress, with export also requiring ready
     * passes. renderReviewMenu then re-places and clips them each frame.
     */
    private void updateMenuButtonVisibility() {
        boolean showSidebar = sidebarProgress > 0.01f;
        setMenuButtonVisible(menuPreviewModeBtn, showSidebar);
        setMenuButtonVisible(menuOpenFolderBtn, showSidebar);
        setMenuButtonVisible(menuRevealFolderBtn, false);
        setMenuButtonVisible(menuExportBtn, showSidebar && captureReady && !passes.isEmpty());
        setMenuButtonVisible(menuBrowseFolderBtn, showSidebar);
        setMenuButtonVisible(menuResolutionBtn, showSidebar);
        setMenuButtonVisible(menuAntiAliasingBtn, showSidebar);
    }

    /**
     * Sets both widget flags from the same value, so a hidden button can never take clicks.
     */
    private void setMenuButtonVisible(class_4185 button, boolean visible) {
        if (button != null) {
            button.field_22764 = visible;
            button.field_22763 = visible;
        }
    }

    /**
     * Ignored for passes without layer controls, so the panel flag never opens for a pass that
     * cannot show one.
     */
    private void configureLayer() {
        if (passes.isEmpty() || !hasLayerControls(passes.get(currentPassIndex))) {
            return;
        }
        depthSettingsOpen = !depthSettingsOpen;
        updateWidgetVisibility();
    }

    /**
     * Entered from a sidebar row's icons. The settings icon opens the panel as well, the preview
     * icon does not. An out-of-range index is ignored.
     */
    private void selectLayerForPreview(int passIndex, boolean openControls) {
        if (passIndex < 0 || passIndex >= passes.size()) {
            return;
        }
        currentPassIndex = passIndex;
        ExportPass pass = passes.get(passIndex);
        depthSettingsOpen = openControls && hasLayerControls(pass);
        openPreviewControls();
        requestCurrentLayerRefresh();
    }

    /**
     * Preview mode and the sidebar are exclusive: opening one starts sliding the other away.
     */
    private void openPreviewControls() {
        sidebarOpen = false;
        previewControlsOpen = true;
        updateWidgetVisibility();
    }

    /**
     * When preview is neither open nor still fading, the back action closes the screen; otherwise
     * it returns to the sidebar with the panel shut.
     */
    private void closePreviewControls() {
        if (!previewControlsOpen && !(previewControlsProgress > 0.01f)) {
            this.method_25419();
            return;
        }
        previewControlsOpen = false;
        sidebarOpen = true;
        depthSettingsOpen = false;
        updateWidgetVisibility();
    }

    /**
     * The screen is closed first, so its release and restore steps run before the single-pass
     * export is requested with the client reference taken beforehand.
     */
    private void exportCurrentLayer() {
        if (!captureReady || passes.isEmpty() || field_22787 == null) {
            return;
        }
        ExportPass currentLayer = passes.get(currentPassIndex);
        class_310 client = field_22787;
        this.method_25419();
        RenderExportController.exportPassToDisk(client, currentLayer);
    }

    /**
     * Widgets get the click first. A left click on the scrollbar band starts a drag and jumps the
     * content at once; any remaining click goes to the sidebar hit test.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (super.method_25402(click, doubled)) {
            return true;
        }
        if (click.method_74245() == 0 && isInsideMenuScrollbar(click.comp_4798(), click.comp_4799())) {
            draggingMenuScrollbar = true;
            updateMenuScrollbarDrag(click.comp_4799());
            return true;
        }
        return handleMenuClick((int) click.comp_4798(), (int) click.comp_4799());
    }

    /**
     * During a scrollbar drag, left-button drags move the content instead of reaching widgets.
     */
    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (draggingMenuScrollbar && click.method_74245() == 0) {
            updateMenuScrollbarDrag(click.comp_4799());
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    /**
     * Ends a drag and consumes that release.
     */
    @Override
    public boolean method_25406(class_11909 click) {
        if (draggingMenuScrollbar) {
            draggingMenuScrollbar = false;
            return true;
        }
        return super.method_25406(click);
    }

    /**
     * Recomputes the same viewport as renderReviewMenu and scrolls 18 px per unit of wheel
     * movement. One notch up reduces the offset by 18, clamped between 0 and the content overflow.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isInsideMenu(mouseX, mouseY)) {
            int menuWidth = getMenuWidth();
            int contentTop = MENU_TOP + MENU_HEADER_HEIGHT;
            int footerTop = Math.max(contentTop + MENU_CONTROL_HEIGHT, this.field_22790 - MENU_FOOTER_HEIGHT);
            int contentBottom = Math.max(contentTop + MENU_CONTROL_HEIGHT, footerTop - MENU_CONTROL_GAP);
            int viewportHeight = Math.max(MENU_CONTROL_HEIGHT, contentBottom - contentTop);
            int maxScroll = Math.max(0, measureMenuContentHeight(menuWidth) - viewportHeight);
            menuScrollOffset = Math.max(0, Math.min(maxScroll, menuScrollOffset - (int) Math.round(verticalAmount * 18)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Left empty; the render method paints its own backdrop, checkerboard and overlays.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { }

    /**
     * Before capture is ready, only the loading overlay, sidebar, widgets and hints are drawn.
     * Once ready, the order is backdrop, preview texture, overlays, sidebar, field backgrounds,
     * widgets, labels, title, layer label and finally the hint, so each later item draws over the
     * earlier ones.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!captureReady) {
            animateControlLayout(delta);
            loadingStateWasVisible = true;
            renderLoadingOverlay(context, 1.0f);
            renderReviewMenu(context, mouseX, mouseY);
            super.method_25394(context, mouseX, mouseY, delta);
            updateWidgetHoverHint(mouseX, mouseY);
            renderTopmostHint(context);
            captureProgressArmed = true;
            return;
        }

        ExportPass currentPass = captureReady && !passes.isEmpty()
                ? passes.get(currentPassIndex)
                : null;
        class_2960 activeTexture = null;
        if (currentPass != null) {
            activeTexture = ensureTexture(currentPass);
        }

        // While the current layer is generating, a solid backdrop replaces the checkerboard; the
        // fallback texture may still draw over it.
        boolean showLayerGeneratingOverlay = shouldShowLayerGeneratingOverlay(currentPass);
        if (showLayerGeneratingOverlay) {
            context.method_25294(0, 0, this.field_22789, this.field_22790, LOADING_BACKGROUND_COLOR);
        } else {
            class_2960 checkerboardTexture = ensureCheckerboardTexture();
            if (checkerboardTexture != null) {
                context.method_25290(class_10799.field_56883, checkerboardTexture, 0, 0, 0.0f, 0.0f, this.field_22789, this.field_22790, this.field_22789, this.field_22790);
            } else {
                context.method_25294(0, 0, this.field_22789, this.field_22790, REVIEW_CHECKER_LIGHT_COLOR);
            }
        }

        if (currentPass != null) {
            class_2960 textureToDraw = activeTexture != null ? activeTexture : getFallbackPreviewTexture(currentPass);
            if (textureToDraw != null) {
                context.method_25290(class_10799.field_56883, textureToDraw, 0, 0, 0.0f, 0.0f, this.field_22789, this.field_22790, this.field_22789, this.field_22790);
                // Only a texture that belongs to this pass updates lastVisibleTexture; a fallback
                // that was drawn leaves it alone.
                if (activeTexture != null) {
                    lastVisibleTexture = activeTexture;
                }
            }
        }

        animateControlLayout(delta);
        updateMenuSlide();

        // Reading the visibility also ends the exit fade after 250 ms by putting its clock back to
        // −1.
        float loadingOverlayVisibility = getLoadingOverlayVisibility();
        if (showLayerGeneratingOverlay) {
            renderLoadingOverlay(context, 1.0f, getLayerGeneratingHeadline(currentPass), LOADING_SUBTITLE);
        } else if (loadingOverlayVisibility > 0.0f) {
            renderLoadingOverlay(context, loadingOverlayVisibility);
        }
        // Resetting the enter clock means the next overlay that appears replays its scale-in.
        if (loadingOverlayVisibility <= 0.0f && !showLayerGeneratingOverlay) {
            clearLoadingEnterState();
        }

        renderReviewMenu(context, mouseX, mouseY);

        // Field backgrounds go under the widgets and labels over them, so both must sit on either
        // side of the super render call.
        renderDepthSettingsFieldBackgrounds(context);
        super.method_25394(context, mouseX, mouseY, delta);
        renderDepthSettingsLabels(context);
        updateWidgetHoverHint(mouseX, mouseY);

        int centerX = this.field_22789 / 2;
        if (previewControlsProgress > 0.01f) {
            drawCenteredTransformedTextWithShadow(context, this.field_22785, centerX, getReadyIntroTitleY(14), 1.5f, 0xFFFFFFFF);
        }
        if (layerInfoWidget != null) {
            layerInfoWidget.method_25394(context, mouseX, mouseY, delta);
        }

        renderTopmostHint(context);

    }

    /**
     * Hides all menu buttons and then re-shows only those placed this frame, so buttons in
     * collapsed or scrolled-away parts stay inert. The section geometry here must match
     * measureMenuContentHeight and handleMenuClick.
     */
    private void renderReviewMenu(class_332 context, int mouseX, int mouseY) {
        int x = Math.round(menuX);
        int menuWidth = getMenuWidth();
        int right = x + menuWidth;
        hoveredLayer = null;
        hoverHint = null;
        // A menu that is fully off-screen or nearly closed draws nothing and leaves every menu
        // button hidden.
        if (right <= 0 || sidebarProgress <= 0.01f) {
            hideMenuButtons();
            updateMenuButtonsForClip(0, 0, 0);
            return;
        }
        context.method_25294(x, 0, right, this.field_22790, MENU_BACKGROUND_COLOR);
        context.method_25294(right - 1, 0, right, this.field_22790, 0x44000000);

        hideMenuButtons();

        int textX = x + MENU_PADDING_X;
        int textRight = right - MENU_PADDING_X;
        int y = MENU_TOP;
        drawTransformedTextWithShadow(context, class_2561.method_30163("Export Scene"), textX, y, 1.5f, MENU_TITLE_COLOR);
        int contentTop = y + MENU_HEADER_HEIGHT;
        int footerTop = Math.max(contentTop + MENU_CONTROL_HEIGHT, this.field_22790 - MENU_FOOTER_HEIGHT);
        int contentBottom = Math.max(contentTop + MENU_CONTROL_HEIGHT, footerTop - MENU_CONTROL_GAP);
        menuViewportTop = contentTop;
        menuViewportBottom = contentBottom;
        int viewportHeight = Math.max(MENU_CONTROL_HEIGHT, contentBottom - contentTop);
        int contentHeight = measureMenuContentHeight(menuWidth);
        menuContentHeight = contentHeight;
        // Re-clamps scroll each frame, because collapsing a section or resizing can shrink the
        // content below the current offset.
        menuScrollOffset = Math.max(0, Math.min(menuScrollOffset, Math.max(0, contentHeight - viewportHeight)));
        // Scrolled content is drawn inside the method_44379 / method_44380 pair with bounds from
        // contentTop to contentBottom.
        context.method_44379(Math.max(0, x), contentTop, Math.max(0, right), contentBottom);
        int contentY = contentTop - menuScrollOffset;
        contentY = renderIrisWarningIfNeeded(context, textX, textRight, contentY);
        contentY = renderLayerSection(context, x, right, textX, textRight, contentY, mouseX, mouseY);
        contentY += MENU_SECTION_GAP;
        contentY = renderExportControlsSection(context, x, right, textX, textRight, contentY);
        context.method_44380();
        // Run after the sections so their positions are final. Buttons still flagged shown are
        // kept only if they overlap the viewport.
        updateMenuButtonsForClip(contentTop, contentBottom, menuScrollOffset);
        renderMenuScrollbar(context, right, contentTop, contentBottom, contentHeight);
        renderMenuFooter(context, textX, textRight, footerTop);
    }

    /**
     * Draws the shader-pack warning box only when IrisCompat reports an active pack, and returns
     * the y below it with the 6 px gap included.
     */
    private int renderIrisWarningIfNeeded(class_332 context, int textX, int textRight, int y) {
        if (!shouldShowIrisWarning()) {
            return y;
        }
        int warningHeight = getIrisWarningHeight(textRight - textX);
        int bottom = y + warningHeight - IRIS_WARNING_GAP;
        context.method_25294(textX, y, textRight, bottom, IRIS_WARNING_BACKGROUND_COLOR);
        drawRectBorder(context, textX, y, textRight, bottom, IRIS_WARNING_STROKE_COLOR);
        CategoryHeaderRenderer.drawIconLabel(
                context,
                this.field_22793,
                textX + IRIS_WARNING_PADDING,
                y + IRIS_WARNING_PADDING,
                y + 2,
                MENU_HEADER_HEIGHT,
                WARNING_ICON_TEXTURE,
                "Iris Detected",
                IRIS_WARNING_TEXT_COLOR,
                IRIS_WARNING_TEXT_COLOR
        );
        int lineY = y + MENU_HEADER_HEIGHT + IRIS_WARNING_TITLE_BODY_GAP;
        int lineWidth = Math.max(8, textRight - textX - IRIS_WARNING_PADDING * 2);
        for (class_5481 line : this.field_22793.method_1728(class_2561.method_30163(getIrisWarningText()), lineWidth)) {
            context.method_51430(this.field_22793, line, textX + IRIS_WARNING_PADDING, lineY, IRIS_WARNING_TEXT_COLOR, true);
            lineY += this.field_22793.field_2000 + 2;
        }
        return y + warningHeight;
    }

    /**
     * The body height is scaled by the section progress and drawn under its own bound, so rows
     * slide away as the section collapses. Returns the y just below the visible part.
     */
    private int renderLayerSection(class_332 context, int menuX, int menuRight, int textX, int textRight, int y, int mouseX, int mouseY) {
        renderDropdownHeader(context, textX, textRight, y, LAYERS_ICON_TEXTURE, "Layers", layersChevronRotation);
        y += MENU_HEADER_HEIGHT;
        int bodyHeight = getLayersBodyHeight(textRight - textX);
        int visibleHeight = Math.round(bodyHeight * layersSectionProgress);
        if (visibleHeight <= 0) {
            return y;
        }
        context.method_44379(Math.max(0, menuX), y, Math.max(0, menuRight), y + visibleHeight);
        int bodyY = y;
        if (passes.isEmpty()) {
            drawMenuText(context, "Waiting for captured layers", textX, textRight, bodyY + 2, MENU_META_COLOR);
        } else {
            for (ExportPass pass : passes) {
                bodyY = renderLayerRow(context, menuX, menuRight, textX, textRight, bodyY, pass, mouseX, mouseY);
            }
        }
        context.method_44380();
        return y + visibleHeight;
    }

    /**
     * Rows are drawn as painted shapes rather than widgets. The selected row gets a gradient with
     * an accent bar, hovering darkens others, and the preview and settings icons appear only while
     * the row is hovered and previewable.
     */
    private int renderLayerRow(class_332 context, int menuX, int menuRight, int textX, int textRight, int y, ExportPass pass, int mouseX, int mouseY) {
        int rowHeight = getLayerRowHeight(pass, textRight - textX);
        boolean current = captureReady && !passes.isEmpty() && passes.get(currentPassIndex) == pass;
        boolean hovered = mouseX >= menuX && mouseX < menuRight && mouseY >= y && mouseY < y + rowHeight;
        if (current) {
            context.method_25296(menuX + 4, y, menuRight - 4, y + rowHeight, MENU_SELECTED_TOP_COLOR, MENU_SELECTED_BOTTOM_COLOR);
            context.method_25296(menuX + 4, y, menuX + 6, y + rowHeight, MENU_SELECTED_ACCENT_TOP_COLOR, MENU_SELECTED_ACCENT_BOTTOM_COLOR);
        } else if (hovered) {
            context.method_25294(menuX + 4, y, menuRight - 4, y + rowHeight, 0x22000000);
        }
        if (hovered && getLayerHint(pass) != null) {
            hoveredLayer = pass;
            hoveredLayerMouseX = mouseX;
            hoveredLayerMouseY = mouseY;
        }

        int checkboxSize = 16;
        int checkboxX = textX;
        int checkboxY = y + (rowHeight - checkboxSize) / 2;
        boolean checked = selectedLayers.getOrDefault(pass, Boolean.TRUE);
        TexturedCheckboxWidget.drawBox(context, checkboxX, checkboxY, checkboxSize, hovered, checked, 0xFFFFFFFF);
        int previewButtonSize = 16;
        int previewX = menuRight - MENU_PADDING_X - previewButtonSize;
        int configureX = previewX - previewButtonSize - 4;
        boolean showRowActions = captureReady && isPreviewable(pass) && hovered;
        boolean showConfigureAction = showRowActions && hasLayerControls(pass);
        // The name is cut short to leave room for the hover icons. The preview icon sits at
        // menuRight − 10 − 16, and the settings icon 20 px further left.
        int nameRight = showRowActions
                ? (showConfigureAction ? configureX - 5 : previewX - 5)
                : textRight;
        int labelY = y + (rowHeight - field_22793.field_2000) / 2 + 1;
        drawMenuText(context, formatPassName(pass), checkboxX + checkboxSize + 6, nameRight, labelY, current ? 0xFFFFFFFF : MENU_META_COLOR);
        if (showRowActions) {
            int buttonY = y + (rowHeight - previewButtonSize) / 2;
            if (showConfigureAction) {
                boolean configureHovered = mouseX >= configureX && mouseX < configureX + previewButtonSize
                        && mouseY >= buttonY && mouseY < buttonY + previewButtonSize;
                if (configureHovered) {
                    hoverHint = "Configure Layer";
                    hoverHintMouseX = mouseX;
                    hoverHintMouseY = mouseY;
                }
                TransparentIconButtonRenderer.draw(context, SETTINGS_ICON_TEXTURE, configureX, buttonY, previewButtonSize, current && getDepthSettingsTargetVisible(), configureHovered);
            }
            boolean previewHovered = mouseX >= previewX && mouseX < previewX + previewButtonSize
                    && mouseY >= buttonY && mouseY < buttonY + previewButtonSize;
            if (previewHovered) {
                hoverHint = "Preview Layer";
                hoverHintMouseX = mouseX;
                hoverHintMouseY = mouseY;
            }
            TransparentIconButtonRenderer.draw(context, SHOW_ICON_TEXTURE, previewX, buttonY, previewButtonSize, current && previewControlsOpen && !getDepthSettingsTargetVisible(), previewHovered);
        }
        return y + rowHeight;
    }

    /**
     * The three setting rows are spaced 26, 26 and 24 px apart, with the folder name row below;
     * getExportControlsBodyHeight reserves 100 px for them.
     */
    private int renderExportControlsSection(class_332 context, int menuX, int menuRight, int textX, int textRight, int y) {
        renderDropdownHeader(context, textX, textRight, y, SETTINGS_ICON_TEXTURE, "Export Controls", exportControlsChevronRotation);
        y += MENU_HEADER_HEIGHT;
        int bodyHeight = getExportControlsBodyHeight();
        int visibleHeight = Math.round(bodyHeight * exportControlsSectionProgress);
        if (visibleHeight <= 0) {
            return y;
        }
        context.method_44379(Math.max(0, menuX), y, Math.max(0, menuRight), y + visibleHeight);
        int startY = y;
        // Buttons are right-aligned and never start left of textX + 72, which keeps room for the
        // row labels.
        int minControlX = textX + 72;
        int resolutionX = placeContentHuggingMenuButton(menuResolutionBtn, minControlX, textRight, y, startY, startY + visibleHeight);
        drawMenuText(context, "Resolution", textX, resolutionX - 6, y + 6, MENU_META_COLOR);
        y += 26;
        int antiAliasingX = placeContentHuggingMenuButton(menuAntiAliasingBtn, minControlX, textRight, y, startY, startY + visibleHeight);
        drawMenuText(context, "Anti-aliasing", textX, antiAliasingX - 6, y + 6, MENU_META_COLOR);
        y += 26;
        int folderX = placeContentHuggingMenuButton(menuBrowseFolderBtn, minControlX, textRight, y, startY, startY + visibleHeight);
        drawMenuText(context, "Export Folder", textX, folderX - 6, y + 6, MENU_META_COLOR);
        y += 24;
        int folderIconSize = 14;
        int folderNameX = textX + folderIconSize + 5;
        drawGuiTexture(context, FOLDER_ICON_TEXTURE, textX, y + 2, folderIconSize, folderIconSize, 2006686619);
        drawMenuText(context, RenderExportController.getExportDirectoryNameLabel(textRight - folderNameX, field_22793).getString(), folderNameX, textRight, y + 4, MENU_MUTED_COLOR);
        context.method_44380();
        return startY + visibleHeight;
    }

    /**
     * The footer is placed without scroll clipping. With a 186 px menu the text area is 166 px
     * wide, so the preview button gets 166 − 20 − 6 = 140 px beside a 20 px folder button.
     */
    private void renderMenuFooter(class_332 context, int textX, int textRight, int footerTop) {
        if (sidebarProgress <= 0.01f) {
            return;
        }
        int openFolderSize = MENU_CONTROL_HEIGHT;
        int previewW = Math.max(40, textRight - textX - openFolderSize - MENU_CONTROL_GAP);
        placeMenuButton(menuPreviewModeBtn, textX, footerTop, previewW, MENU_CONTROL_HEIGHT);
        if (menuPreviewModeBtn != null) {
            menuPreviewModeBtn.field_22763 = captureReady;
        }
        placeMenuButton(menuOpenFolderBtn, textX + previewW + MENU_CONTROL_GAP, footerTop, openFolderSize, openFolderSize);
        int exportY = footerTop + MENU_CONTROL_HEIGHT + MENU_CONTROL_GAP;
        placeMenuButton(menuExportBtn, textX, exportY, textRight - textX, MENU_CONTROL_HEIGHT);
        if (menuExportBtn != null) {
            menuExportBtn.field_22763 = captureReady && !passes.isEmpty();
        }
    }

    /**
     * Draws a one-pixel frame as four thin fills, all inside the given bounds.
     */
    private static void drawRectBorder(class_332 context, int left, int top, int right, int bottom, int color) {
        context.method_25294(left, top, right, top + 1, color);
        context.method_25294(left, bottom - 1, right, bottom, color);
        context.method_25294(left, top, left + 1, bottom, color);
        context.method_25294(right - 1, top, right, bottom, color);
    }

    private void renderDropdownHeader(class_332 context, int x, int right, int y, class_2960 icon, String label, float chevronRotationDegrees) {
        CategoryHeaderRenderer.drawCollapsible(
                context,
                this.field_22793,
                x,
                right,
                y,
                MENU_HEADER_HEIGHT,
                icon,
                label,
                chevronRotationDegrees,
                0xFFFFFFFF
        );
    }

    /**
     * Trims the string to the space between x and right, never narrower than 8 px, and draws it
     * with a shadow.
     */
    private void drawMenuText(class_332 context, String text, int x, int right, int y, int color) {
        context.method_51439(this.field_22793, class_2561.method_30163(this.field_22793.method_27523(text, Math.max(8, right - x))), x, y, color, true);
    }

    /**
     * A hint already set by the menu rows keeps priority. Otherwise the first matching widget in
     * this fixed order supplies the text.
     */
    private void updateWidgetHoverHint(int mouseX, int mouseY) {
        if (hoverHint != null && !hoverHint.isBlank()) {
            return;
        }
        if (isWidgetHovered(menuOpenFolderBtn, mouseX, mouseY)) {
            setHoverHint("Open Export Folder", mouseX, mouseY);
        } else if (isWidgetHovered(backBtn, mouseX, mouseY)) {
            setHoverHint("Go Back", mouseX, mouseY);
        } else if (isWidgetHovered(configureLayerBtn, mouseX, mouseY)) {
            setHoverHint("Configure Layer", mouseX, mouseY);
        } else if (isWidgetHovered(closeLayerConfigureBtn, mouseX, mouseY)) {
            setHoverHint("Close", mouseX, mouseY);
        }
    }

    /**
     * Only a widget with field_22764 set can report a hover, so hidden buttons left in place never
     * show hints.
     */
    private boolean isWidgetHovered(class_339 widget, int mouseX, int mouseY) {
        return widget != null
                && widget.field_22764
                && mouseX >= widget.method_46426()
                && mouseX < widget.method_46426() + widget.method_25368()
                && mouseY >= widget.method_46427()
                && mouseY < widget.method_46427() + widget.method_25364();
    }

    private void setHoverHint(String text, int mouseX, int mouseY) {
        hoverHint = text;
        hoverHintMouseX = mouseX;
        hoverHintMouseY = mouseY;
    }

    private void drawRotatedText(class_332 context, String text, float centerX, float centerY, float rotationDegrees, int color) {
        CategoryHeaderRenderer.drawRotatedText(context, field_22793, text, centerX, centerY, rotationDegrees, color);
    }

    private static void drawGuiTexture(class_332 context, class_2960 texture, int x, int y, int width, int height, int color) {
        GuiTextures.draw(context, texture, x, y, width, height, color);
    }

    /**
     * The thumb is viewport² / content tall, at least 18 px. With a viewport of 200 and content of
     * 400 the thumb is 100 px, and an offset of 100 out of a maximum of 200 puts it 50 px below
     * the top.
     */
    private void renderMenuScrollbar(class_332 context, int menuRight, int top, int bottom, int contentHeight) {
        int viewportHeight = bottom - top;
        if (contentHeight <= viewportHeight) {
            return;
        }
        int trackX = menuRight - 3;
        context.method_25294(trackX, top, trackX + 1, bottom, 0x33000000);
        int thumbHeight = Math.max(18, viewportHeight * viewportHeight / contentHeight);
        int maxScroll = contentHeight - viewportHeight;
        int thumbY = top + ((viewportHeight - thumbHeight) * menuScrollOffset / Math.max(1, maxScroll));
        context.method_25294(trackX - 1, thumbY, trackX + 1, thumbY + thumbHeight, 0x66FFFFFF);
    }

    /**
     * Accepts a 7 px band around the 1 px track, and only when the content actually overflows.
     */
    private boolean isInsideMenuScrollbar(double mouseX, double mouseY) {
        int viewportHeight = menuViewportBottom - menuViewportTop;
        if (!isInsideMenu(mouseX, mouseY) || viewportHeight <= 0 || menuContentHeight <= viewportHeight) {
            return false;
        }
        int menuRight = Math.round(menuX) + getMenuWidth();
        int trackX = menuRight - 3;
        return mouseX >= trackX - 3 && mouseX < trackX + 4
                && mouseY >= menuViewportTop && mouseY < menuViewportBottom;
    }

    /**
     * Centres the thumb on the cursor. With a viewport starting at 36 and 200 tall, content 400
     * and thumb 100, a cursor at 136 gives (136 − 36 − 50) / 100 = 0.5, so the offset becomes 100.
     */
    private void updateMenuScrollbarDrag(double mouseY) {
        int viewportHeight = menuViewportBottom - menuViewportTop;
        int maxScroll = Math.max(0, menuContentHeight - viewportHeight);
        if (viewportHeight <= 0 || maxScroll <= 0) {
            menuScrollOffset = 0;
            return;
        }
        int thumbHeight = Math.max(18, viewportHeight * viewportHeight / Math.max(1, menuContentHeight));
        int thumbTravel = Math.max(1, viewportHeight - thumbHeight);
        double rel = (mouseY - menuViewportTop - thumbHeight * 0.5D) / thumbTravel;
        rel = Math.max(0.0D, Math.min(1.0D, rel));
        menuScrollOffset = (int) Math.round(rel * maxScroll);
    }

    /**
     * Layer descriptions are wrapped to 210 px and at most 6 lines before drawing.
     */
    private void renderLayerHint(class_332 context) {
        String hint = getLayerHint(hoveredLayer);
        if (hint == null) {
            return;
        }
        List<String> lines = wrapMenuText(hint, 210, 6);
        if (lines.isEmpty()) {
            return;
        }
        HoverHintRenderer.renderLines(context, this.field_22793, lines, this.field_22789, this.field_22790, hoveredLayerMouseX, hoveredLayerMouseY);
    }

    /**
     * A button hint beats the layer description, so only one tooltip shows.
     */
    private void renderTopmostHint(class_332 context) {
        if (hoverHint != null && !hoverHint.isBlank()) {
            renderHoverHint(context);
            return;
        }
        renderLayerHint(context);
    }

    private void renderHoverHint(class_332 context) {
        if (hoverHint == null || hoverHint.isBlank()) {
            return;
        }
        HoverHintRenderer.render(context, this.field_22793, hoverHint, this.field_22789, this.field_22790, hoverHintMouseX, hoverHintMouseY);
    }

    /**
     * 24% of the screen width, capped at 210 and at width − 24, but never under 186. An 854 px
     * screen gives round(204.96) = 205; a 600 px screen gives 144, raised to 186.
     */
    private int getMenuWidth() {
        if (this.field_22789 <= 0) {
            return MENU_MIN_WIDTH;
        }
        int responsive = Math.round(this.field_22789 * 0.24f);
        return Math.max(MENU_MIN_WIDTH, Math.min(MENU_MAX_WIDTH, Math.min(this.field_22789 - 24, responsive)));
    }

    /**
     * Must add up the same pieces renderReviewMenu draws, including the warning and section
     * progress, since scroll limits and the scrollbar come from this total.
     */
    private int measureMenuContentHeight(int menuWidth) {
        int contentWidth = Math.max(40, menuWidth - MENU_PADDING_X * 2);
        int height = shouldShowIrisWarning()
                ? getIrisWarningHeight(contentWidth)
                : 0;
        height += MENU_HEADER_HEIGHT + Math.round(getLayersBodyHeight(contentWidth) * layersSectionProgress);
        height += MENU_SECTION_GAP + MENU_HEADER_HEIGHT;
        height += Math.round(getExportControlsBodyHeight() * exportControlsSectionProgress);
        return height;
    }

    private boolean shouldShowIrisWarning() {
        return IrisCompat.isShaderPackActive();
    }

    /**
     * Padding, title row, gap, wrapped lines with 2 px between them, and the trailing gap. Three
     * lines of 9 px text give 7 + 24 + 4 + 27 + 4 + 6 = 72.
     */
    private int getIrisWarningHeight(int contentWidth) {
        int lineWidth = Math.max(8, contentWidth - IRIS_WARNING_PADDING * 2);
        int lineCount = Math.max(1, this.field_22793.method_1728(class_2561.method_30163(getIrisWarningText()), lineWidth).size());
        return IRIS_WARNING_PADDING
                + MENU_HEADER_HEIGHT
                + IRIS_WARNING_TITLE_BODY_GAP
                + lineCount * this.field_22793.field_2000
                + Math.max(0, lineCount - 1) * 2
                + IRIS_WARNING_GAP;
    }

    private static String getIrisWarningText() {
        return "For correct exports, turn off shader pack waving effects like leaves, grass, plants, and foliage.";
    }

    /**
     * An empty list reserves 18 px for the "waiting" message; otherwise the row heights are
     * summed.
     */
    private int getLayersBodyHeight(int contentWidth) {
        if (passes.isEmpty()) {
            return 18;
        }
        return passes.stream().mapToInt(pass -> getLayerRowHeight(pass, contentWidth)).sum();
    }

    /**
     * Matches the three 26/26/24 px control rows plus the folder name line drawn by
     * renderExportControlsSection.
     */
    private int getExportControlsBodyHeight() {
        int height = 78;
        height += 22;
        return height;
    }

    private int getLayerRowHeight(ExportPass pass, int contentWidth) {
        return MENU_LAYER_ROW_MIN_HEIGHT;
    }

    /**
     * Footer variant with no clipping: the button is placed and both flags are set.
     */
    private void placeMenuButton(class_4185 button, int x, int y, int width, int height) {
        if (button == null) {
            return;
        }
        button.method_55444(width, height, x, y);
        button.field_22764 = true;
        button.field_22763 = true;
    }

    /**
     * Scrolled variant: the button is enabled only when it lies fully inside both the section
     * bounds and the menu viewport, so a half-visible button cannot be clicked.
     */
    private void placeMenuButton(class_4185 button, int x, int y, int width, int height, int clipTop, int clipBottom) {
        if (button == null) {
            return;
        }
        button.method_55444(width, height, x, y);
        int effectiveTop = Math.max(clipTop, menuViewportTop);
        int effectiveBottom = Math.min(clipBottom, menuViewportBottom);
        boolean fullyVisible = y >= effectiveTop && y + height <= effectiveBottom;
        button.field_22764 = fullyVisible;
        button.field_22763 = fullyVisible;
    }

    /**
     * Sizes the button to its label plus 22 px, at least 48 px and at most the space to the right
     * of minX. A 40 px label gives 62 px. Returns the left edge so the caller can end its label
     * there.
     */
    private int placeContentHuggingMenuButton(class_4185 button, int minX, int right, int y, int clipTop, int clipBottom) {
        if (button == null) {
            return right;
        }
        int width = Math.min(Math.max(48, field_22793.method_27525(button.method_25369()) + 22), Math.max(48, right - minX));
        int x = right - width;
        placeMenuButton(button, x, y, width, MENU_CONTROL_HEIGHT, clipTop, clipBottom);
        return x;
    }

    private void hideMenuButtons() {
        setMenuButtonVisible(menuPreviewModeBtn, false);
        setMenuButtonVisible(menuOpenFolderBtn, false);
        setMenuButtonVisible(menuRevealFolderBtn, false);
        setMenuButtonVisible(menuExportBtn, false);
        setMenuButtonVisible(menuBrowseFolderBtn, false);
        setMenuButtonVisible(menuResolutionBtn, false);
        setMenuButtonVisible(menuAntiAliasingBtn, false);
    }

    /**
     * Hides shown buttons that no longer overlap the viewport. The check is overlap rather than
     * full containment, and hidden buttons are skipped.
     */
    private void updateMenuButtonsForClip(int top, int bottom, int scrollOffset) {
        updateMenuButtonForClip(menuPreviewModeBtn, top, bottom);
        updateMenuButtonForClip(menuOpenFolderBtn, top, bottom);
        updateMenuButtonForClip(menuExportBtn, top, bottom);
        updateMenuButtonForClip(menuBrowseFolderBtn, top, bottom);
        updateMenuButtonForClip(menuResolutionBtn, top, bottom);
        updateMenuButtonForClip(menuAntiAliasingBtn, top, bottom);
    }

    private void updateMenuButtonForClip(class_4185 button, int top, int bottom) {
        if (button == null || !button.field_22764) {
            return;
        }
        boolean inClip = button.method_46427() + button.method_25364() > top && button.method_46427() < bottom;
        button.field_22764 = inClip;
        button.field_22763 = inClip;
    }

    /**
     * A pass can only be previewed after capture is ready and while the controller reports its
     * layer as READY.
     */
    private boolean isPreviewable(ExportPass pass) {
        return pass != null
                && captureReady
                && RenderExportController.getLayerCaptureState(pass) == LayerCaptureState.READY;
    }

    /**
     * The five passes that own a settings panel. It decides whether the settings button and the
     * per-layer panel can appear.
     */
    private boolean hasLayerControls(ExportPass pass) {
        return pass == ExportPass.DEPTH_MAP
                || pass == ExportPass.AO_MAP
                || pass == ExportPass.ENTITIES_ONLY
                || pass == ExportPass.ENTITY_MASK
                || pass == ExportPass.PART_MAP;
    }

    /**
     * Repeats the menu geometry of renderReviewMenu to map a click to the layers header, a row
     * icon, a row checkbox or the export-controls header. Any other click inside an open menu is
     * consumed, so it never reaches the preview behind.
     */
    private boolean handleMenuClick(int mouseX, int mouseY) {
        if (!sidebarOpen || sidebarProgress < 0.85f) {
            return false;
        }
        if (!isInsideMenu(mouseX, mouseY)) {
            return false;
        }

        int menuWidth = getMenuWidth();
        int x = Math.round(menuX);
        int right = x + menuWidth;
        int textX = x + MENU_PADDING_X;
        int textRight = right - MENU_PADDING_X;
        int contentTop = MENU_TOP + MENU_HEADER_HEIGHT;
        int y = contentTop - menuScrollOffset;
        if (shouldShowIrisWarning()) {
            y += getIrisWarningHeight(textRight - textX);
        }
        if (mouseY >= y && mouseY < y + MENU_HEADER_HEIGHT) {
            layersSectionOpen = !layersSectionOpen;
            playClickSound();
            return true;
        }
        y += MENU_HEADER_HEIGHT;
        if (layersSectionProgress > 0.01f) {
            int visibleBody = Math.round(getLayersBodyHeight(textRight - textX) * layersSectionProgress);
            int bodyStart = y;
            if (!passes.isEmpty()) {
                for (int i = 0; i < passes.size(); i++) {
                    ExportPass pass = passes.get(i);
                    int rowHeight = getLayerRowHeight(pass, textRight - textX);
                    // Rows below the visible part of a collapsing section cannot be clicked.
                    if (mouseY >= y + visibleBody) {
                        break;
                    }
                    if (mouseY >= y && mouseY < y + rowHeight) {
                        int previewSize = 16;
                        int previewX = right - MENU_PADDING_X - previewSize;
                        int configureX = previewX - previewSize - 4;
                        int previewY = y + (rowHeight - previewSize) / 2;
                        if (captureReady && isPreviewable(pass) && hasLayerControls(pass)
                                && mouseX >= configureX && mouseX < configureX + previewSize
                                && mouseY >= previewY && mouseY < previewY + previewSize) {
                            selectLayerForPreview(i, true);
                            playClickSound();
                            return true;
                        }
                        if (captureReady && isPreviewable(pass)
                                && mouseX >= previewX && mouseX < previewX + previewSize
                                && mouseY >= previewY && mouseY < previewY + previewSize) {
                            selectLayerForPreview(i, false);
                            playClickSound();
                            return true;
                        }
                        // A missing entry counts as checked, so the first click on a new row
                        // unchecks it.
                        selectedLayers.put(pass, !selectedLayers.getOrDefault(pass, Boolean.TRUE));
                        playClickSound();
                        return true;
                    }
                    y += rowHeight;
                }
            }
            y = bodyStart + visibleBody;
        }
        y += MENU_SECTION_GAP;
        if (mouseY >= y && mouseY < y + MENU_HEADER_HEIGHT) {
            exportControlsSectionOpen = !exportControlsSectionOpen;
            playClickSound();
            return true;
        }
        return true;
    }

    /**
     * Plays the click sound through class_310.method_1551, used for the hand-drawn rows and
     * headers.
     */
    private void playClickSound() {
        class_310 client = class_310.method_1551();
        if (client != null) {
            client.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    /**
     * Covers the whole sidebar column at its current slide position, full screen height.
     */
    private boolean isInsideMenu(double mouseX, double mouseY) {
        int x = Math.round(menuX);
        return mouseX >= x && mouseX < x + getMenuWidth()
                && mouseY >= 0 && mouseY < this.field_22790;
    }

    /**
     * Collects checked passes into an EnumSet in enum order, closes the screen, then hands the set
     * to the controller.
     */
    private void exportSelectedLayers() {
        if (field_22787 == null) {
            return;
        }
        EnumSet<ExportPass> selected = EnumSet.noneOf(ExportPass.class);
        for (ExportPass pass : passes) {
            if (selectedLayers.getOrDefault(pass, Boolean.TRUE)) {
                selected.add(pass);
            }
        }
        class_310 mc = field_22787;
        this.method_25419();
        RenderExportController.exportPassesToDisk(mc, selected);
    }

    /**
     * Greedy word wrap on spaces. A word wider than the limit still gets its own line. Once
     * maxLines lines are full, the rest of the text is dropped.
     */
    private List<String> wrapMenuText(String text, int width, int maxLines) {
        if (text == null || text.isBlank()) {
            return Collections.emptyList();
        }

        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = current.length() == 0 ? word : current + " " + word;
            if (field_22793.method_1727(candidate) > width && current.length() != 0) {
                lines.add(current.toString());
                current.setLength(0);
                current.append(word);
                if (lines.size() >= maxLines) {
                    break;
                }
            } else {
                current.setLength(0);
                current.append(candidate);
            }
        }
        if (lines.size() < maxLines && current.length() > 0) {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * Two passes have fixed names; the rest title-case the enum name, so ENTITY_MASK becomes
     * "Entity Mask" and NO_SHADING becomes "No Shading".
     */
    private static String formatPassName(ExportPass pass) {
        if (pass == ExportPass.AO_MAP) {
            return "AO Map";
        }
        if (pass == ExportPass.NORMALS) {
            return "Normal Map";
        }
        String lower = pass.name().toLowerCase().replace('_', ' ');
        StringBuilder formatted = new StringBuilder(lower.length());
        boolean capitalizeNext = true;
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            if (ch == ' ') {
                capitalizeNext = true;
                formatted.append(ch);
            } else if (capitalizeNext) {
                formatted.append(Character.toUpperCase(ch));
                capitalizeNext = false;
            } else {
                formatted.append(ch);
            }
        }
        return formatted.toString();
    }

    /**
     * Descriptions show only for layers the controller reports as READY; other states and unlisted
     * passes return null.
     */
    private static String getLayerHint(ExportPass pass) {
        if (pass == null) {
            return null;
        }
        LayerCaptureState state = RenderExportController.getLayerCaptureState(pass);
        if (state != LayerCaptureState.READY) {
            return null;
        }
        return switch (pass) {
            case ENTITIES_ONLY -> "Exports only mannequins and other entities with transparent background pixels. Use this when you want to place characters over another background or edit them separately from the world.";
            case ENTITY_MASK -> "Exports entities as a solid silhouette mask. In an image editor, use it as a selection or layer mask to isolate mannequins quickly without hand painting edges.";
            case PART_MAP -> "Assigns distinct colors to model parts and material regions. Use it to select skin, armor, outer layers, or individual model pieces precisely.";
            case AO_MAP -> "Exports a Minecraft-derived multiplier matte. Multiply it over No Shading to reconstruct the vanilla lighting result.";
            case NORMALS -> "Encodes visible surface directions as colors. Compositing tools can use this to fake relighting, rim light, bevel-like effects, or direction-based masks.";
            case DEPTH_MAP -> "Encodes distance from the camera as grayscale. Dark pixels are close and bright pixels are far, which is useful for depth blur, fog, atmospheric masks, and cutouts by distance.";
            case NO_SHADING -> "Exports a flatter lighting version of the render. Use it as a neutral paint/compositing base when you plan to add your own shadows and highlights.";
            default -> null;
        };
    }

    /**
     * Draws the value box behind each numeric field of the current panel, faded by panel progress.
     * It runs before the widgets are drawn, so the fields appear on top.
     */
    private void renderDepthSettingsFieldBackgrounds(class_332 context) {
        if (depthSettingsProgress <= 0.01f || !captureReady) {
            return;
        }
        if (isCurrentPass(ExportPass.AO_MAP)) {
            renderDepthValueFieldBackground(context, aoStrengthField);
            return;
        }
        if (!isCurrentPass(ExportPass.DEPTH_MAP)) {
            return;
        }
        renderDepthValueFieldBackground(context, depthStartField);
        renderDepthValueFieldBackground(context, depthRangeField);
    }

    private void renderDepthValueFieldBackground(class_332 context, NumericValueWidget field) {
        if (field == null) {
            return;
        }
        int boxFill = withAlpha(0xB0000000, depthSettingsProgress);
        int boxStroke = withAlpha(0xFFF5F5F5, depthSettingsProgress);
        context.method_25294(field.method_46426(), field.method_46427(), field.method_46426() + field.method_25368(), field.method_46427() + field.method_25364(), boxFill);
        context.method_73198(field.method_46426(), field.method_46427(), field.method_25368(), field.method_25364(), boxStroke);
    }

    /**
     * The labels are plain text drawn after the widgets with the panel's alpha. AO and the entity
     * passes return early; any other pass reaching the end is the depth panel.
     */
    private void renderDepthSettingsLabels(class_332 context) {
        if (depthSettingsProgress <= 0.01f || !captureReady) {
            return;
        }
        if (isCurrentPass(ExportPass.AO_MAP)) {
            renderDepthSliderRow(context, "Strength", aoStrengthSlider);
            renderCheckboxLabel(context, aoIncludeMannequinsButton, "Include Mannequins");
            renderCheckboxLabel(context, aoIncludeOtherEntitiesButton, "Include Other Entities");
            renderCheckboxLabel(context, aoIncludeCloudsButton, "Clouds");
            renderCheckboxLabel(context, aoIncludeTerrainButton, "Terrain");
            return;
        }
        if (isCurrentPass(ExportPass.ENTITIES_ONLY)) {
            renderCheckboxLabel(context, entitiesOnlyIncludeMannequinsButton, "Include Mannequins");
            renderCheckboxLabel(context, entitiesOnlyIncludeOtherEntitiesButton, "Include Other Entities");
            return;
        }
        if (isCurrentPass(ExportPass.ENTITY_MASK)) {
            renderCheckboxLabel(context, entityMaskIncludeMannequinsButton, "Include Mannequins");
            renderCheckboxLabel(context, entityMaskIncludeOtherEntitiesButton, "Include Other Entities");
            return;
        }
        if (isCurrentPass(ExportPass.PART_MAP)) {
            renderCheckboxLabel(context, partMapIncludeMannequinsButton, "Include Mannequins");
            renderCheckboxLabel(context, partMapIncludeOtherEntitiesButton, "Include Other Entities");
            return;
        }
        renderDepthSliderRow(context, "Start Distance", depthStartSlider);
        renderDepthSliderRow(context, "Max Distance", depthRangeSlider);

        if (depthInvertButton != null) {
            int color = withAlpha(0xFFF5F5F5, depthSettingsProgress);
            context.method_51433(this.field_22793, "Invert", depthInvertButton.method_46426() + BUTTON_HEIGHT + MENU_CONTROL_GAP + 1, depthInvertButton.method_46427() + MENU_CONTROL_GAP, color, true);
        }
    }

    /**
     * Puts the label to the right of the 20 px box with a 6 px gap plus one pixel, lowered by 6
     * px.
     */
    private void renderCheckboxLabel(class_332 context, TexturedCheckboxWidget button, String label) {
        if (button == null) {
            return;
        }
        int color = withAlpha(0xFFF5F5F5, depthSettingsProgress);
        context.method_51433(this.field_22793, label, button.method_46426() + BUTTON_HEIGHT + MENU_CONTROL_GAP + 1, button.method_46427() + MENU_CONTROL_GAP, color, true);
    }

    /**
     * Draws the label 11 px above the slider's top edge.
     */
    private void renderDepthSliderRow(class_332 context, String label, TexturedSliderWidget slider) {
        if (slider == null) {
            return;
        }
        int labelColor = withAlpha(0xFFF5F5F5, depthSettingsProgress);
        context.method_51433(this.field_22793, label, slider.method_46426(), slider.method_46427() - 11, labelColor, true);
    }

    /**
     * Picks the headline for the pass being captured or shown and uses the shared subtitle.
     */
    private void renderLoadingOverlay(class_332 context, float visibility) {
        class_2561 headline = getLayerGeneratingHeadline(getCurrentLoadingPass());
        renderLoadingOverlay(context, visibility, headline, LOADING_SUBTITLE);
    }

    /**
     * Alpha is visibility × enter progress. A fully transparent backdrop is skipped, but the text
     * is always drawn.
     */
    private void renderLoadingOverlay(class_332 context, float visibility, class_2561 headline, class_2561 subtitle) {
        float enterProgress = getLoadingEnterProgress();
        float visibleAlpha = visibility * enterProgress;
        int backgroundColor = withAlpha(LOADING_BACKGROUND_COLOR, visibleAlpha);
        if ((backgroundColor >>> 24 & 0xFF) > 0) {
            context.method_25294(0, 0, this.field_22789, this.field_22790, backgroundColor);
        }

        renderLoadingState(context, visibility, enterProgress, headline, subtitle);
    }

    /**
     * Centres the headline and subtitle as one block and scales it by enter × exit. Entering from
     * scale 1.18 and at visibility 0.5 the exit scale is 1 − 0.2 × easeOutCubic(0.5) = 0.825.
     */
    private void renderLoadingState(class_332 context, float visibility, float enterProgress, class_2561 headline, class_2561 subtitle) {
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        float transitionProgress = 1.0f - visibility;
        float easedTransition = easeOutCubic(transitionProgress);
        float enterScale = lerp(LOADING_ENTER_START_SCALE, 1.0f, enterProgress);
        float exitScale = lerp(1.0f, LOADING_EXIT_TARGET_SCALE, easedTransition);
        float overlayScale = enterScale * exitScale;
        float headlineScale = LOADING_HEADLINE_SCALE * overlayScale;
        float subtitleScale = overlayScale;

        int headlineWidth = field_22793.method_27525(headline);
        int subtitleWidth = field_22793.method_27525(subtitle);
        float scaledHeadlineH = field_22793.field_2000 * headlineScale;
        float scaledSubtitleH = field_22793.field_2000 * subtitleScale;
        float scaledSpacing = LOADING_SUBTITLE_SPACING * overlayScale;
        float blockHeight = scaledHeadlineH + scaledSpacing + scaledSubtitleH;
        float blockTop = centerY - blockHeight * 0.5f;
        float headlineTop = blockTop;
        float subtitleTop = blockTop + scaledHeadlineH + scaledSpacing;

        float headlineLeft = centerX - headlineWidth * headlineScale * 0.5f;
        float subtitleLeft = centerX - subtitleWidth * subtitleScale * 0.5f;

        float visibleAlpha = visibility * enterProgress;
        int headlineColor = withAlpha(LOADING_HEADLINE_COLOR, visibleAlpha);
        int glintColor = withAlpha(LOADING_GLINT_COLOR, visibleAlpha);
        int subtitleColor = withAlpha(LOADING_SUBTITLE_COLOR, visibleAlpha);

        drawTransformedGradientText(context, headline, headlineLeft, headlineTop, headlineScale, headlineColor, glintColor);
        drawTransformedText(context, subtitle, subtitleLeft, subtitleTop, subtitleScale, subtitleColor);
    }

    /**
     * Draws at (0, 0) under a translate and scale, and pops the matrix in finally so a failed draw
     * cannot leave the transform in place.
     */
    private void drawTransformedText(class_332 context, class_2561 text, float screenX, float screenY, float scale, int color) {
        context.method_51448().pushMatrix();
        context.method_51448().translate(screenX, screenY);
        context.method_51448().scale(scale, scale);
        try {
            context.method_51439(this.field_22793, text, 0, 0, color, false);
        } finally {
            context.method_51448().popMatrix();
        }
    }

    /**
     * Same as drawTransformedText but with a shadow, used for the menu and preview titles.
     */
    private void drawTransformedTextWithShadow(class_332 context, class_2561 text, float screenX, float screenY, float scale, int color) {
        context.method_51448().pushMatrix();
        context.method_51448().translate(screenX, screenY);
        context.method_51448().scale(scale, scale);
        try {
            context.method_51439(this.field_22793, text, 0, 0, color, true);
        } finally {
            context.method_51448().popMatrix();
        }
    }

    private void drawCenteredTransformedText(class_332 context, class_2561 text, float centerX, float screenY, float scale, int color) {
        float screenX = centerX - (field_22793.method_27525(text) * scale * 0.5f);
        drawTransformedText(context, text, screenX, screenY, scale, color);
    }

    /**
     * Centres using the scaled text width: 80 px of text at 1.5× starts 60 px left of the centre.
     */
    private void drawCenteredTransformedTextWithShadow(class_332 context, class_2561 text, float centerX, float screenY, float scale, int color) {
        float screenX = centerX - (field_22793.method_27525(text) * scale * 0.5f);
        drawTransformedTextWithShadow(context, text, screenX, screenY, scale, color);
    }

    /**
     * Draws glyph by glyph so each can be tinted by its distance to a highlight that sweeps from
     * −radius to width + radius. Blend is a smoothstep boosted by 1.35: half a radius away gives
     * 0.5 → 0.5 → 0.675.
     */
    private void drawTransformedGradientText(class_332 context, class_2561 text, float screenX, float screenY, float scale, int baseColor, int glintColor) {
        String rawText = text.getString();
        int textWidth = field_22793.method_1727(rawText);
        float glintRadius = Math.max(14.0f, textWidth * 0.40f);
        long now = System.currentTimeMillis();
        float progress = (now % LOADING_GLINT_CYCLE_MS) / (float) LOADING_GLINT_CYCLE_MS;
        float glintCenter = -glintRadius + (textWidth + glintRadius * 2.0f) * progress;

        context.method_51448().pushMatrix();
        context.method_51448().translate(screenX, screenY);
        context.method_51448().scale(scale, scale);
        try {
            int cursorX = 0;
            for (int i = 0; i < rawText.length(); i++) {
                String glyph = rawText.substring(i, i + 1);
                int glyphWidth = field_22793.method_1727(glyph);
                float glyphCenter = cursorX + glyphWidth * 0.5f;
                float distance = Math.abs(glyphCenter - glintCenter);
                float blend = Math.max(0.0f, 1.0f - (distance / glintRadius));
                blend = blend * blend * (3.0f - 2.0f * blend);
                blend = Math.min(1.0f, blend * 1.35f);
                int glyphColor = lerpColor(baseColor, glintColor, blend);
                context.method_51433(this.field_22793, glyph, cursorX, 0, glyphColor, false);
                cursorX += glyphWidth;
            }
        } finally {
            context.method_51448().popMatrix();
        }
    }

    /**
     * Interpolates alpha, red, green and blue separately, using unsigned shifts so negative ARGB
     * ints split correctly.
     */
    private static int lerpColor(int from, int to, float t) {
        int a = lerpChannel((from >>> 24) & 0xFF, (to >>> 24) & 0xFF, t);
        int r = lerpChannel((from >>> 16) & 0xFF, (to >>> 16) & 0xFF, t);
        int g = lerpChannel((from >>> 8) & 0xFF, (to >>> 8) & 0xFF, t);
        int b = lerpChannel(from & 0xFF, to & 0xFF, t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Swaps the red and blue bytes, leaving alpha and green: 0x11223344 becomes 0x11443322.
     */
    private static int argbToAbgr(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * Linear fade from 1 to 0 over 250 ms after the exit clock starts, so 125 ms in gives 0.5; at
     * the end the clock is put back to −1.
     */
    private float getLoadingOverlayVisibility() {
        if (loadingExitStartMs < 0L) {
            return 0.0f;
        }
        long elapsed = System.currentTimeMillis() - loadingExitStartMs;
        if (elapsed >= LOADING_EXIT_DURATION_MS) {
            loadingExitStartMs = -1L;
            return 0.0f;
        }
        return 1.0f - (float) elapsed / LOADING_EXIT_DURATION_MS;
    }

    /**
     * Starts the enter clock on the first call, so each new overlay times its fade-in from the
     * first frame it is drawn.
     */
    private float getLoadingEnterProgress() {
        long now = System.currentTimeMillis();
        if (loadingEnterStartMs < 0L) {
            loadingEnterStartMs = now;
        }
        long elapsed = now - loadingEnterStartMs;
        if (elapsed >= LOADING_ENTER_DURATION_MS) {
            return 1.0f;
        }
        return easeOutCubic((float) elapsed / LOADING_ENTER_DURATION_MS);
    }

    private void clearLoadingEnterState() {
        loadingEnterStartMs = -1L;
    }

    /**
     * True while the current pass is the one being captured, or its generated texture has not
     * landed yet.
     */
    private boolean shouldShowLayerGeneratingOverlay(ExportPass pass) {
        if (!captureReady || pass == null) {
            return false;
        }
        return generatingPreviewPass == pass
                || pendingGeneratedTextureBuilds.contains(pass);
    }

    /**
     * Names the pass being captured if there is one, otherwise the shown pass, for example
     * "Generating \"Depth Map\"...".
     */
    private class_2561 getLayerGeneratingHeadline(ExportPass currentPass) {
        ExportPass pass = generatingPreviewPass != null ? generatingPreviewPass : currentPass;
        String layerName = pass == null ? "Layer" : formatPassName(pass);
        return class_2561.method_30163("Generating \"" + layerName + "\"...");
    }

    /**
     * Prefers the pass being captured, then the current index clamped into range, then the first
     * menu pass, and null only when none exists.
     */
    private ExportPass getCurrentLoadingPass() {
        if (generatingPreviewPass != null) {
            return generatingPreviewPass;
        }
        if (!passes.isEmpty()) {
            int index = Math.max(0, Math.min(currentPassIndex, passes.size() - 1));
            return passes.get(index);
        }
        EnumSet<ExportPass> menuPasses = RenderExportController.getReviewMenuPasses();
        return menuPasses.isEmpty() ? null : menuPasses.iterator().next();
    }

    private static int withAlpha(int color, float alphaMultiplier) {
        return GuiTextures.withAlpha(color, alphaMultiplier);
    }

    /**
     * Clamps to 0..1 and eases out. 0.5 gives 1 − 0.5³ = 0.875.
     */
    private static float easeOutCubic(float t) {
        float clamped = Math.max(0.0f, Math.min(1.0f, t));
        float inverse = 1.0f - clamped;
        return 1.0f - inverse * inverse * inverse;
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /**
     * Rounds to the nearest channel value, so 0 to 255 at t = 0.5 gives round(127.5) = 128.
     */
    private static int lerpChannel(int from, int to, float t) {
        return Math.round(from + (to - from) * t);
    }

    /**
     * Marks the screen closed before anything else. A capture that never became ready is
     * cancelled. The controller then restores its review, lighting and preference state, the
     * screen's resources are released, and finally method_1507(null) is called.
     */
    @Override
    public void method_25419() {
        closed = true;
        if (!captureReady && field_22787 != null) {
            RenderExportController.cancelPendingExport(field_22787, null);
        }
        RenderExportController.restoreIrisStateAfterReview(field_22787);
        RenderExportController.restoreWorldLightingState(field_22787);
        RenderExportController.flushExportPrefs();
        releaseCapturedResources();
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    /**
     * Performs the same restore and release steps as method_25419 before the superclass version
     * runs.
     */
    @Override
    public void method_25432() {
        RenderExportController.restoreIrisStateAfterReview(field_22787);
        RenderExportController.restoreWorldLightingState(field_22787);
        RenderExportController.flushExportPrefs();
        releaseCapturedResources();
        super.method_25432();
    }

    /**
     * Unregisters all textures and clears the build state, closes shown exports the cache does not
     * hold, then closes the cache. Exports held by both are therefore closed once, through the
     * cache.
     */
    private void releaseCapturedResources() {
        destroyCheckerboardTexture();
        if (field_22787 != null) {
            for (class_2960 id : glTextures.values()) {
                field_22787.method_1531().method_4615(id);
            }
        }
        glTextures.clear();
        glTextureSources.clear();
        textureBuildVersions.clear();
        lastVisibleTexture = null;
        pendingTextureBuilds.clear();
        pendingGeneratedTextureBuilds.clear();
        generatingPreviewPass = null;
        generatingPreviewCacheKey = null;
        refreshCurrentLayerWhenCaptureIdle = false;

        for (LazyExport lazy : capturedImages.values()) {
            if (lazy != null) {
                if (!previewCache.containsValue(lazy)) {
                    lazy.close();
                }
            }
        }
        capturedImages.clear();
        closePreviewCache();
    }

    /**
     * Collects the values into a set first, so an export stored under more than one key is closed
     * only once; the map is emptied before closing.
     */
    private void closePreviewCache() {
        HashSet<LazyExport> unique = new HashSet<>(previewCache.values());
        previewCache.clear();
        for (LazyExport lazy : unique) {
            if (lazy != null) {
                lazy.close();
            }
        }
    }

}
