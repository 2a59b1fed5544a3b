/*
 * Runs a pose editor for one PoseableEntity across four tabs (pose, skins, models, presets).
 * method_25426 builds only the active tab's widgets, so a tab switch, a model change or a preset
 * apply each pairs method_37067 with method_25426 to rebuild. The screen owns skin and preset
 * selection and scroll offsets and hands them to the browser panels around each render, click and
 * scroll. Edits are written locally to each entity returned by
 * ClientPoseState.getOperationTargetEntities() and sent to the server through
 * ClientPlayNetworking, either one packet per change or one bulk packet per kind of change. Saved
 * skins and presets persist through SavedSkinsStore and PosePresetStore, and drawing and input
 * coordinates are divided by renderScale so layout works in a fixed virtual resolution.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.ui.EquipmentSelectionHelper;
import com.zenridor.mannequin.client.ui.FixedScaleHelper;
import com.zenridor.mannequin.client.ui.ModelBrowserPanel;
import com.zenridor.mannequin.client.ui.PresetBrowserPanel;
import com.zenridor.mannequin.client.ui.SkinBrowserPanel;
import com.zenridor.mannequin.client.ui.components.pose.PartTreePanel;
import com.zenridor.mannequin.client.ui.components.pose.PoseTabPanel;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.entity.SpecialMobEquipmentHelper;
import com.zenridor.mannequin.network.packet.BulkNpcPropertyPayload;
import com.zenridor.mannequin.network.packet.BulkPosePayload;
import com.zenridor.mannequin.network.packet.BulkTranslationPayload;
import com.zenridor.mannequin.network.packet.EquipmentPayload;
import com.zenridor.mannequin.network.packet.NpcPropertyPayload;
import com.zenridor.mannequin.network.packet.PosePayload;
import com.zenridor.mannequin.network.packet.SkinPayload;
import com.zenridor.mannequin.network.packet.TranslationPayload;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_630;
import net.minecraft.class_6379;
import net.minecraft.class_7923;
import net.minecraft.class_898;
import net.minecraft.class_9129;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

@Environment(EnvType.CLIENT)
public class PoseScreen extends class_437 {

    /**
     * 90 degrees in radians, about 1.5708; resetItemDisplayPose writes it into pose slot 1 of each
     * target when the item display model is chosen.
     */
    private static final float ITEM_DISPLAY_DEFAULT_YAW = (float) Math.toRadians(90.0);

    /**
     * The mannequin the screen was opened for. It drives the rig, the name and URL fields and the
     * preset capture, and it is the one target whose text fields are updated when a skin is
     * applied to several targets.
     */
    private final PoseableEntity entity;
    /**
     * Created on first use by getPoseableEntityGuiRenderer and closed and nulled in method_25432,
     * so a later call builds a new one.
     */
    private PoseableEntityGuiElementRenderer poseableEntityGuiRenderer;
    /**
     * Both panels are created once in the constructor and survive every rebuild; they receive the
     * rig and part index again from refreshRigFromEntity and the pose branch of method_25426.
     */
    private PartTreePanel partTreePanel;
    private PoseTabPanel poseTabPanel;
    
    // Pose data
    private PoseRig rig;
    /**
     * Kept within the rig's range through rig.clampPartIndex and copied into
     * ClientPoseState.currentPartIndex whenever it changes, so both hold the same value.
     */
    private int currentPartIndex;
    /**
     * Replaced together with rig each time a rig is derived, so names and rig never come from
     * different models.
     */
    private String[] partNames;

    /**
     * Chooses which sidebar widgets and browser panel method_25426 builds; method_25420 skips the
     * default background only for POSE.
     */
    @Environment(EnvType.CLIENT)
    private enum UiTab {
        POSE,
        SKINS,
        MODELS,
        PRESETS
    }

    /**
     * Kept as a field so it survives method_37067 and method_25426; code that wants another tab
     * sets it before rebuilding, as browseForCustomModelFile does.
     */
    private UiTab activeTab = UiTab.POSE;
    /**
     * Recreated on every method_25426 call; renderTabButtons then paints each tab's look using the
     * same button positions.
     */
    private class_4185 poseTabButton;
    private class_4185 skinsTabButton;
    private class_4185 modelsTabButton;
    private class_4185 presetsTabButton;
    /**
     * These widget fields are assigned only when their tab is built and are not reset to null when
     * another tab is built, so they keep referring to the last built instance.
     */
    private class_4185 skinSaveCurrentButton;
    private class_4185 skinDeleteSelectedButton;
    private class_4185 skinApplyUrlButton;
    private class_4185 skinBrowseFileButton;
    private class_4185 skinSearchClearButton;
    private class_342 skinUrlField;
    private class_342 skinSearchField;
    private class_342 modelSearchField;
    private class_4185 modelSearchClearButton;
    private class_4185 customImportModelButton;
    private class_342 presetNameField;
    private class_342 presetSearchField;
    private class_342 presetUrlField;
    private class_4185 presetSaveButton;
    private class_4185 presetApplyButton;
    private class_4185 presetDeleteButton;
    private class_4185 presetImportButton;
    private class_4185 presetImportUrlButton;
    private class_4185 presetExportButton;
    private class_4185 presetShareUrlButton;
    private class_4185 presetSearchClearButton;
    /**
     * Normalized skin references loaded in the constructor; the same list object is handed to each
     * SkinBrowserPanel, and it is written back through SavedSkinsStore after each add or delete.
     */
    private final List<String> savedSkins = new ArrayList<>();
    /**
     * New presets are inserted at index 0, while a preset whose name matches an existing one
     * case-insensitively replaces it in place.
     */
    private final List<PosePresetStore.PosePreset> savedPresets = new ArrayList<>();
    /**
     * The same map is passed to every ModelBrowserPanel built in method_25426, so its contents
     * outlive panel replacement.
     */
    private final Map<Integer, class_1309> modelPreviewEntities = new HashMap<>();
    /**
     * Index into savedSkins, -1 for none; the constructor sets it to 0 when the list is not empty,
     * and selectedPresetIndex follows the same rule for savedPresets.
     */
    private int selectedSkinIndex = -1;
    private int selectedPresetIndex = -1;
    /**
     * Scroll offsets count rows, not pixels; the clamp methods compare them with row counts.
     */
    private int skinScrollOffset = 0;
    private int modelScrollOffset = 0;
    private int presetScrollOffset = 0;
    private SkinBrowserPanel skinBrowserPanel;
    private ModelBrowserPanel modelBrowserPanel;
    private PresetBrowserPanel presetBrowserPanel;
    /**
     * Non-null while the rename overlay is open; clicks, key presses and typed characters go to
     * the overlay before anything else.
     */
    private ModelBrowserPanel.ModelBrowserEntry renamingModelEntry = null;
    private class_342 renameTextField = null;
    
    // Dynamic render scaling
    private double renderScale = 1.0;
    
    // UI elements
    private class_342 nameField;

    /**
     * Width of the sidebar background; the browser area starts 14 further right, at x 200.
     */
    private static final int SIDEBAR_WIDTH = 186;
    /**
     * Card sizes feed the column and row counts; with a content width of 450 there are (450 + 10)
     * / (104 + 10) = 4 columns.
     */
    private static final int SKIN_CARD_WIDTH = 104;
    private static final int SKIN_CARD_HEIGHT = 128;
    private static final int SKIN_CARD_GAP = 10;
    private static final int SKIN_SCROLLBAR_WIDTH = 9;
    private static final int MODEL_CARD_WIDTH = 120;
    private static final int MODEL_CARD_HEIGHT = 112;
    private static final int MODEL_CARD_GAP = 10;
    /**
     * Rows visible are (cards height + 4) / 34; a cards height of 290 gives 294 / 34 = 8 rows.
     */
    private static final int PRESET_ROW_HEIGHT = 30;
    private static final int PRESET_ROW_GAP = 4;
    /**
     * The eight slots captured into presets, snapshotted before model and variant changes and
     * compared afterwards; their order is also the key order of capturePresetEquipment's
     * LinkedHashMap.
     */
    private static final class_1304[] PRESET_EQUIPMENT_SLOTS = {
        class_1304.field_6169,
        class_1304.field_6174,
        class_1304.field_6172,
        class_1304.field_6166,
        class_1304.field_48824,
        class_1304.field_55946,
        class_1304.field_6173,
        class_1304.field_6171
    };

    // Shared preview model for static 3D previews
    private PoseableEntityModel previewModel = null;

    // Shared layout constants
    private static final int TAB_ROW_Y = 34;
    /**
     * Added to startY 55, so the first widget on the skins, models and presets tabs sits at y 67.
     */
    private static final int NON_POSE_TAB_TOP_PADDING = 12;
    /**
     * TAB_ROW_Y 34 minus 2 gives a browser top of y 32, two units above the tab row.
     */
    private static final int BROWSER_TOP_Y = TAB_ROW_Y - 2;

    /**
     * Derives the rig from the entity and loads stored skins and presets, but creates no widgets;
     * those come from method_25426 once the screen is shown.
     */
    public PoseScreen(PoseableEntity entity, int initialPartIndex) {
        super(class_2561.method_30163("Pose Editor"));
        this.entity = entity;
        this.rig = PoseRigs.forEntity(entity);
        this.partNames = rig.getPartNames();
        // -1 asks for the first part and skips clamping; any other value is kept inside the rig's
        // range by clampPartIndex.
        this.currentPartIndex = initialPartIndex == -1 ? 0 : rig.clampPartIndex(initialPartIndex);
        this.savedSkins.addAll(SavedSkinsStore.load());
        if (!this.savedSkins.isEmpty()) {
            this.selectedSkinIndex = 0;
        }
        this.savedPresets.addAll(PosePresetStore.load());
        if (!this.savedPresets.isEmpty()) {
            this.selectedPresetIndex = 0;
        }
        // Both panels receive the rig, names and part index here so they are ready before the
        // first method_25426 call.
        this.partTreePanel = new PartTreePanel(this, entity);
        this.partTreePanel.setRig(rig, partNames);
        this.partTreePanel.setCurrentPartIndex(currentPartIndex);
        this.partTreePanel.syncVisibilityFromClient();
        this.poseTabPanel = new PoseTabPanel(this, entity);
        this.poseTabPanel.setRig(rig, partNames);
        this.poseTabPanel.setCurrentPartIndex(currentPartIndex);
        // Publishes the entity and part index to the static ClientPoseState, which other code
        // shares with this screen.
        ClientPoseState.currentEntity = entity;
        ClientPoseState.currentPartIndex = currentPartIndex;

    }

    /** Lazily initializes shared preview model instances used for static 3D entity previews. */
    private void initPreviewModels() {
        // The first guard lets method_25426 call this on every rebuild while building the model
        // once; with no client yet nothing is built and a later call retries.
        if (previewModel != null) return;
        if (field_22787 == null) return;

        class_5599 loadedModels = field_22787.method_31974();
        // The part loaded for class_5602.field_27577 becomes the root of the shared preview model
        // handed to the skin and model browsers.
        class_630 playerPart = loadedModels.method_32072(class_5602.field_27577);
        previewModel = new PoseableEntityModel(playerPart, false);
    }

    /**
     * Rebuilds the whole UI for activeTab: virtual size, rig, tab row and name field first, then
     * exactly one tab branch. It runs on first display and after every method_37067 in this class.
     */
    @Override
    protected void method_25426() {
        // Update cached scale values in case window was resized
        if (field_22787 != null) {
            // Width and height are replaced by virtual values, so every layout number below is in
            // virtual units and matches mouse coordinates divided by renderScale.
            this.renderScale = FixedScaleHelper.renderScale(field_22787);
            this.field_22789 = FixedScaleHelper.virtualWidth(field_22787);
            this.field_22790 = FixedScaleHelper.virtualHeight(field_22787);
        }

        // Runs before refreshRigFromEntity and before any browser panel is created further down.
        CustomEntityModelRegistry.getInstance().initializeIfNeeded(field_22787);
        
        // Re-derives the rig so a model change made since the last build is picked up, and clamps
        // currentPartIndex into the new rig.
        refreshRigFromEntity();

        initPreviewModels();

        // The sidebar column starts at x 10, its first widget row at y 55, and full-width widgets
        // are 166 wide, which is SIDEBAR_WIDTH minus 20.
        int sidebarX = 10;
        int startY = 55;
        int buttonWidth = 166;
        int spacing = 24;

        // Always force-hide part tree on Init
        if (partTreePanel != null) partTreePanel.setTreeVisible(false);


        int tabY = TAB_ROW_Y;
        int tabGap = 6;
        int poseTabW = 30;
        int skinsTabW = 32;
        int modelsTabW = 38;
        int presetTabW = 42;
        // 30 + 6 + 32 + 6 + 38 + 6 + 42 = 160, so tabStartX is (186 - 160) / 2 = 13 and the tab
        // row is centred in the sidebar.
        int totalTabW = poseTabW + tabGap + skinsTabW + tabGap + modelsTabW + tabGap + presetTabW;
        int tabStartX = (SIDEBAR_WIDTH - totalTabW) / 2;
        // Each tab button calls switchTab, which ignores a click on the tab that is already
        // active.
        poseTabButton = class_4185.method_46430(class_2561.method_30163("Pose"), button -> switchTab(UiTab.POSE))
            .method_46434(tabStartX, tabY, poseTabW, 18)
            .method_46431();
        poseTabButton.method_25350(0f);
        method_37063(poseTabButton);

        skinsTabButton = class_4185.method_46430(class_2561.method_30163("Skins"), button -> switchTab(UiTab.SKINS))
            .method_46434(tabStartX + poseTabW + tabGap, tabY, skinsTabW, 18)
            .method_46431();
        skinsTabButton.method_25350(0f);
        method_37063(skinsTabButton);

        modelsTabButton = class_4185.method_46430(class_2561.method_30163("Models"), button -> switchTab(UiTab.MODELS))
            .method_46434(tabStartX + poseTabW + tabGap + skinsTabW + tabGap, tabY, modelsTabW, 18)
            .method_46431();
        modelsTabButton.method_25350(0f);
        method_37063(modelsTabButton);

        presetsTabButton = class_4185.method_46430(class_2561.method_30163("Presets"), button -> switchTab(UiTab.PRESETS))
            .method_46434(tabStartX + poseTabW + tabGap + skinsTabW + tabGap + modelsTabW + tabGap, tabY, presetTabW, 18)
            .method_46431();
        presetsTabButton.method_25350(0f);
        method_37063(presetsTabButton);
        // Sets field_22763 to false only for the active tab's button and to true for the other
        // three.
        updateTabButtonLabels();
        
        // Built for every tab at the top of the sidebar, limited to 64 characters; Enter in it
        // applies the typed username through method_25404.
        nameField = new class_342(field_22793, sidebarX, 10, 166, 20, class_2561.method_30163("Username"));
        nameField.method_1880(64);
        nameField.method_47404(placeholderText("Username (Enter to apply)"));
        String currentRef = entity.getSkinUsername();
        // Only a USER reference fills the field; URL, file or data references leave it empty so it
        // never shows a value that is not a username.
        if (SkinReferenceUtil.getType(currentRef) == SkinReferenceUtil.SkinType.USER) {
            nameField.method_1852(SkinReferenceUtil.getValue(currentRef));
        } else {
            nameField.method_1852("");
        }
        // Resets the field to the same fixed state on every rebuild.
        updateNameFieldState();
        method_37063(nameField);

        // Skin widgets are stacked from y 67: Save at 67, Delete at 103, URL field at 141, Apply
        // URL at 163 and Browse at 199, since most steps are spacing + 12 = 36 and the URL field
        // step is 24.
        if (activeTab == UiTab.SKINS) {
            int currentY = startY + NON_POSE_TAB_TOP_PADDING;

            // Save stores the entity's current skin reference, or the typed username when the
            // entity has none.
            skinSaveCurrentButton = class_4185.method_46430(class_2561.method_30163("Save"), button -> saveSkinEntry(nameField.method_1882()))
                    .method_46434(sidebarX, currentY, buttonWidth, 20)
                    .method_46431();
            method_37063(skinSaveCurrentButton);
            currentY += spacing + 12;

            skinDeleteSelectedButton = class_4185.method_46430(class_2561.method_30163("Delete"), button -> deleteSelectedSkin())
                    .method_46434(sidebarX, currentY, buttonWidth, 20)
                    .method_46431();
            method_37063(skinDeleteSelectedButton);
            currentY += spacing + 12;

            skinUrlField = new class_342(field_22793, sidebarX, currentY + 2, buttonWidth, 16, class_2561.method_30163("URL"));
            skinUrlField.method_1880(300);
            skinUrlField.method_47404(placeholderText("https://.../skin.png"));
            method_37063(skinUrlField);
            currentY += 24;

            skinApplyUrlButton = class_4185.method_46430(class_2561.method_30163("Apply URL"), button -> applySkinUrl(skinUrlField.method_1882()))
                    .method_46434(sidebarX, currentY, buttonWidth, 20)
                    .method_46431();
            method_37063(skinApplyUrlButton);
            currentY += spacing + 12;

            skinBrowseFileButton = class_4185.method_46430(class_2561.method_30163("Browse Skin File..."), button -> browseForSkinFile())
                    .method_46434(sidebarX, currentY, buttonWidth, 20)
                    .method_46431();
            method_37063(skinBrowseFileButton);
            currentY += spacing + 12;

            // Pre-fills the URL field only when the current reference is a URL.
            if (SkinReferenceUtil.getType(currentRef) == SkinReferenceUtil.SkinType.URL) {
                skinUrlField.method_1852(SkinReferenceUtil.getValue(currentRef));
            }

            // The search box sits inside the browser at x 204 and y 34, width clamped to 80..260.
            // For a virtual width of 640, browser width is 428, content width 413 and searchWidth
            // min(260, 383) = 260.
            int searchX = getBrowserX() + 4;
            int searchY = getBrowserY() + 2;
            int clearWidth = 18;
            int searchWidth = Math.max(80, Math.min(260, getBrowserContentWidth() - 8 - clearWidth - 4));

            // Initialize skin browser panel
            skinBrowserPanel = new SkinBrowserPanel(this, entity, savedSkins);
            skinBrowserPanel.setPreviewModel(previewModel);
            skinBrowserPanel.setNameField(nameField);
            skinBrowserPanel.setSkinUrlField(skinUrlField);
            skinBrowserPanel.setSkinSaveCurrentButton(skinSaveCurrentButton);
            skinBrowserPanel.setSkinDeleteSelectedButton(skinDeleteSelectedButton);
            skinBrowserPanel.setSkinApplyUrlButton(skinApplyUrlButton);
            skinBrowserPanel.setSkinBrowseFileButton(skinBrowseFileButton);

            // The panel is new on each build, so selection and scroll are restored from the
            // screen's fields.
            skinBrowserPanel.setSelectedSkinIndex(selectedSkinIndex);
            skinBrowserPanel.setScrollOffset(skinScrollOffset);
            skinBrowserPanel.initSearchField(searchX, searchY, searchWidth);
            skinSearchField = skinBrowserPanel.getSearchField();
            method_37063(skinSearchField);
            method_25395(skinSearchField);
            skinSearchClearButton = skinBrowserPanel.getSearchClearButton();
            method_37063(skinSearchClearButton);

            // Ticks once right after building, before the first render, instead of waiting for the
            // next method_25393 call.
            skinBrowserPanel.tick();

        } else if (activeTab == UiTab.MODELS) {
            // The models tab has one sidebar button at y 67 for importing a .bbmodel file.
            int currentY = startY + NON_POSE_TAB_TOP_PADDING;
            customImportModelButton = class_4185.method_46430(class_2561.method_30163("Import .bbmodel..."), button -> browseForCustomModelFile())
                    .method_46434(sidebarX, currentY, buttonWidth, 20)
                    .method_46431();
            method_37063(customImportModelButton);

            int searchX = getBrowserX() + 4;
            int searchY = getBrowserY() + 2;
            int clearWidth = 18;
            int searchWidth = Math.max(80, Math.min(260, getBrowserContentWidth() - 8 - clearWidth - 4));

            // Dispose the previous panel before re-initializing
            if (modelBrowserPanel != null) modelBrowserPanel.close();

            modelBrowserPanel = new ModelBrowserPanel(this, entity, modelPreviewEntities);
            modelBrowserPanel.setPreviewModel(previewModel);
            modelBrowserPanel.setCustomImportModelButton(customImportModelButton);
            // The offset chosen by scrollToModel is copied into modelScrollOffset because render
            // pushes modelScrollOffset back into the panel; without the copy the first frame would
            // restore the old offset.
            modelBrowserPanel.scrollToModel(entity.getNpcModelType());
            modelScrollOffset = modelBrowserPanel.getScrollOffset();
            modelBrowserPanel.initSearchField(searchX, searchY, searchWidth);
            modelSearchField = modelBrowserPanel.getSearchField();
            method_37063(modelSearchField);
            method_25395(modelSearchField);
            modelSearchClearButton = modelBrowserPanel.getSearchClearButton();
            method_37063(modelSearchClearButton);

            modelBrowserPanel.tick();

        } else if (activeTab == UiTab.PRESETS) {
            // Preset widgets: name field at 67, Save at 87, Apply at 111, Import and Export at
            // 147, and Delete at 179.
            int currentY = startY + NON_POSE_TAB_TOP_PADDING;

            presetNameField = new class_342(field_22793, sidebarX, currentY, buttonWidth, 16, class_2561.method_30163("Preset name"));
            presetNameField.method_1880(64);
            presetNameField.method_47404(placeholderText("Preset name"));
            method_37063(presetNameField);
            currentY += 20;

            // The null check keeps the Save action from failing if the name field reference is
            // ever absent.
            presetSaveButton = class_4185.method_46430(class_2561.method_30163("Save"), button -> savePosePreset(presetNameField == null ? "" : presetNameField.method_1882()))
                    .method_46434(sidebarX, currentY, buttonWidth, 20)
                    .method_46431();
            method_37063(presetSaveButton);
            currentY += spacing;

            presetApplyButton = class_4185.method_46430(class_2561.method_30163("Apply Selected"), button -> applySelectedPreset())
                    .method_46434(sidebarX, currentY, buttonWidth, 20)
                    .method_46431();
            method_37063(presetApplyButton);
            currentY += spacing + 12;

            // (166 - 4) / 2 = 81, so Import and Export are 81 wide each with a 4 unit gap between
            // them.
            int halfW = (buttonWidth - 4) / 2;
            presetImportButton = class_4185.method_46430(class_2561.method_30163("Import"), button -> importPosePresetFile())
                    .method_46434(sidebarX, currentY, halfW, 20)
                    .method_46431();
            method_37063(presetImportButton);

            presetExportButton = class_4185.method_46430(class_2561.method_30163("Export"), button -> exportSelectedPosePresetFile())
                    .method_46434(sidebarX + halfW + 4, currentY, halfW, 20)
                    .method_46431();
            method_37063(presetExportButton);
            currentY += spacing + 4;

            presetDeleteButton = class_4185.method_46430(class_2561.method_30163("Delete Selected"), button -> deleteSelectedPreset())
                    .method_46434(sidebarX, currentY, buttonWidth, 20)
                    .method_46431();
            method_37063(presetDeleteButton);

            int searchX = getBrowserX() + 4;
            int searchY = getBrowserY() + 2;
            int clearWidth = 18;
            int searchWidth = Math.max(80, Math.min(260, getBrowserContentWidth() - 8 - clearWidth - 4));

            // Receives the savedPresets list itself, not a copy, so edits made by the screen are
            // visible to the panel.
            presetBrowserPanel = new PresetBrowserPanel(this, savedPresets);
            presetBrowserPanel.setPresetDeleteButton(presetDeleteButton);

            presetBrowserPanel.setSelectedPresetIndex(selectedPresetIndex);
            presetBrowserPanel.setScrollOffset(presetScrollOffset);
            presetBrowserPanel.initSearchField(searchX, searchY, searchWidth);
            presetSearchField = presetBrowserPanel.getSearchField();
            method_37063(presetSearchField);
            method_25395(presetSearchField);
            presetSearchClearButton = presetBrowserPanel.getSearchClearButton();
            method_37063(presetSearchClearButton);

            presetBrowserPanel.tick();

        } else if (poseTabPanel != null) {
            // Forward to PoseTabPanel
            poseTabPanel.setRig(rig, partNames);
            poseTabPanel.setCurrentPartIndex(currentPartIndex);
            // Builds the pose widgets from (10, 55); the part tree panel is handed over so the
            // pose panel can place and drive it.
            poseTabPanel.initWidgets(sidebarX, startY, partTreePanel);
        }
    }

    /**
     * Draws the whole frame in virtual units; each of the three browser tabs returns early so pose
     * overlays are drawn only on the pose tab.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Scale mouse coordinates for virtual resolution
        int vmx = (int) (mouseX / renderScale);
        // Mouse positions are divided by renderScale and truncated; with renderScale 2.0 a pointer
        // at (301, 200) becomes (150, 100).
        int vmy = (int) (mouseY / renderScale);
        
        // The scale is pushed here and popped in finally, so the early returns of the tab branches
        // still restore the matrix.
        context.method_51448().pushMatrix();
        context.method_51448().scale((float)renderScale, (float)renderScale);
        try {
            // Translucent backdrop covering the sidebar's 186 width at full virtual height.
            context.method_25294(0, 0, SIDEBAR_WIDTH, field_22790, 0x52000000);

            // Drawn before super.method_25394 and the tab row, so they appear over the pose
            // sidebar.
            if (activeTab == UiTab.POSE && poseTabPanel != null) {
                poseTabPanel.renderSidebar(context, vmx, vmy);
            }

            // super.method_25394 receives virtual coordinates so hover tests match the scaled
            // drawing.
            super.method_25394(context, vmx, vmy, delta);
            renderTabButtons(context, vmx, vmy);
            renderNameFieldStateOverlay(context);

            // Render entity ID
            String idLabel = "ID: " + entity.method_5628();
            // Drawn 12 units above the bottom edge at x 4 on every tab.
            context.method_51433(field_22793, idLabel, 4, field_22790 - 12, 0xFFFFFFFF, false);

            // The screen fields own selection and scroll. They are pushed into the panel before it
            // draws and read back after; the click and scroll handlers follow the same pattern,
            // the tick only reads back, and the screen's own edits push their result.
            if (activeTab == UiTab.SKINS) {
                if (skinBrowserPanel != null) {
                    skinBrowserPanel.setSelectedSkinIndex(selectedSkinIndex);
                    skinBrowserPanel.setScrollOffset(skinScrollOffset);
                    skinBrowserPanel.render(context, vmx, vmy);
                    selectedSkinIndex = skinBrowserPanel.getSelectedSkinIndex();
                    skinScrollOffset = skinBrowserPanel.getScrollOffset();

                    // The search field and its clear button are drawn after the panel so they
                    // appear over the panel's drawing.
                    if (skinSearchField != null) {
                        skinSearchField.method_25394(context, vmx, vmy, delta);
                    }
                    if (skinSearchClearButton != null) {
                        skinSearchClearButton.method_25394(context, vmx, vmy, delta);
                    }
                }
                // Returning here skips the pose overlays; the finally block still pops the matrix.
                return;
            }

            if (activeTab == UiTab.MODELS) {
                if (modelBrowserPanel != null) {
                    // Only scroll is handed to the model panel; model selection is read from the
                    // entity rather than kept by the screen.
                    modelBrowserPanel.setScrollOffset(modelScrollOffset);
                    modelBrowserPanel.render(context, vmx, vmy);
                    modelScrollOffset = modelBrowserPanel.getScrollOffset();

                    if (modelSearchField != null) {
                        modelSearchField.method_25394(context, vmx, vmy, delta);
                    }
                    if (modelSearchClearButton != null) {
                        modelSearchClearButton.method_25394(context, vmx, vmy, delta);
                    }
                }

                // Drawn last on the models tab so the dimmed overlay covers the browser and its
                // search widgets.
                if (renamingModelEntry != null) {
                    renderRenameOverlay(context, vmx, vmy);
                }
                return;
            }

            if (activeTab == UiTab.PRESETS) {
                if (presetBrowserPanel != null) {
                    presetBrowserPanel.setSelectedPresetIndex(selectedPresetIndex);
                    presetBrowserPanel.setScrollOffset(presetScrollOffset);
                    presetBrowserPanel.render(context, vmx, vmy);
                    selectedPresetIndex = presetBrowserPanel.getSelectedPresetIndex();
                    presetScrollOffset = presetBrowserPanel.getScrollOffset();

                    // Apply, Export and Delete get field_22763 from whether a preset is selected,
                    // re-evaluated every frame after the selection is read back from the panel.
                    if (presetApplyButton != null) {
                        presetApplyButton.field_22763 = selectedPresetIndex >= 0;
                    }
                    if (presetExportButton != null) {
                        presetExportButton.field_22763 = selectedPresetIndex >= 0;
                    }
                    if (presetDeleteButton != null) {
                        presetDeleteButton.field_22763 = selectedPresetIndex >= 0;
                    }

                    if (presetSearchField != null) {
                        presetSearchField.method_25394(context, vmx, vmy, delta);
                    }
                    if (presetSearchClearButton != null) {
                        presetSearchClearButton.method_25394(context, vmx, vmy, delta);
                    }
                }
                return;
            }

            // Part tree and its toggle are drawn after super.method_25394 so they appear over the
            // pose widgets.
            if (poseTabPanel != null) {
                poseTabPanel.renderOverlays(context, vmx, vmy);
                poseTabPanel.renderPartTree(context, vmx, vmy, delta);
                poseTabPanel.renderPartTreeToggleOverlay(context, vmx, vmy);
            }
        } finally {
            context.method_51448().popMatrix();
        }
    }
    
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // The pose tab draws no background; the other tabs keep the default one.
        if (activeTab != UiTab.POSE) {
            super.method_25420(context, mouseX, mouseY, delta);
        }
    }



    /**
     * Public so panels can style their own placeholders the same way, with grey colour 0xFF9B9B9B.
     */
    public class_2561 placeholderText(String value) {
        return class_2561.method_43470(value).method_27694(style -> style.method_36139(0xFF9B9B9B));
    }

    private boolean isPlayerModelSelected() {
        return entity.getNpcModelType() == NpcModelType.PLAYER.id();
    }

    /**
     * Applies one fixed state to nameField: method_1888(true), white text 0xFFFFFFFF and the
     * username placeholder; before the first build the field is null and nothing happens.
     */
    private void updateNameFieldState() {
        if (nameField == null) {
            return;
        }

        nameField.method_1888(true);
        nameField.method_1868(0xFFFFFFFF);
        nameField.method_47404(placeholderText("Username (Enter to apply)"));
    }

    private void renderNameFieldStateOverlay(class_332 context) {
    }

    /**
     * Property ids follow applyNpcPropertyLocally: 0 sneaking, 1 hurt overlay, 3 rig type, 4 model
     * type, 5 no shadow, 6 variant, 8 entity features, 9 nametag and 10 breathing.
     */
    private void applyNpcModelType(int nextId) {
        if (partTreePanel != null) {
            partTreePanel.resetVisibilityState();
        }

        applyNpcPropertyToTargets(4, nextId);
        // The variant goes back to 0 after the model id is set; property 6 also re-runs the
        // equipment sync and, on the pose tab, rebuildScreen.
        applyNpcPropertyToTargets(6, 0);
        // Item display targets get a class_1802.field_8802 stack in an empty field_6173 slot and
        // yaw 90 degrees; block display and particle emitter targets get zero rotation instead.
        if (nextId == NpcModelType.ITEM_DISPLAY.id()) {
            equipDefaultItemDisplay();
            resetItemDisplayPose(true);
        } else if (nextId == NpcModelType.BLOCK_DISPLAY.id() || nextId == NpcModelType.PARTICLE_EMITTER.id()) {
            resetItemDisplayPose(false);
        }

        refreshRigFromEntity();
        // The crowd part and both copies of the part index go back to 0 so the selection cannot
        // point past the new rig's parts.
        ClientPoseState.setCrowdPart(entity, 0);
        currentPartIndex = 0;
        ClientPoseState.currentPartIndex = 0;
        // The rebuild comes after the index reset so the pose widgets are created for the new rig
        // and part 0.
        this.method_37067();
        this.method_25426();
        if (poseTabPanel != null) {
            poseTabPanel.updateNpcPropertyButtonLabels();
        }
    }

    private void resetModelPoseIfNeeded(int modelId) {
        if (isRuntimeCustomModel(modelId)) {
            return;
        }
        for (PoseableEntity target : ClientPoseState.getOperationTargetEntities()) {
            resetModelPoseIfNeeded(target, modelId);
        }
    }

    /**
     * Zeroes the first 1024 pose and translation slots locally, matching the 1024 cap used when
     * presets are captured and applied; runtime custom models keep their values. No packet is sent
     * from here.
     */
    private void resetModelPoseIfNeeded(PoseableEntity target, int modelId) {
        if (target == null || isRuntimeCustomModel(modelId)) {
            return;
        }
        for (int index = 0; index < 1024; index++) {
            target.setPoseData(index, 0.0f);
            target.setTranslationData(index, 0.0f);
        }
    }

    /**
     * True when either the id range check or the registry recognizes the id as custom.
     */
    private static boolean isRuntimeCustomModel(int modelId) {
        return NpcModelType.isRuntimeCustomModelId(modelId)
            || CustomEntityModelRegistry.getInstance().isCustomModel(modelId);
    }

    /**
     * Breathing is offered only for the PLAYER model; every other model has it forced off by the
     * callers.
     */
    private static boolean supportsBreathingToggle(int modelId) {
        return modelId == NpcModelType.PLAYER.id();
    }

    /**
     * One template stack is created, and each target and each payload gets its own method_7972
     * result of it.
     */
    private void equipDefaultItemDisplay() {
        class_1799 sword = new class_1799(class_1802.field_8802);
        for (PoseableEntity target : ClientPoseState.getOperationTargetEntities()) {
            // Targets whose field_6173 stack fails method_7960 are left unchanged and get no
            // packet.
            if (!target.method_6118(class_1304.field_6173).method_7960()) {
                continue;
            }
            target.method_5673(class_1304.field_6173, sword.method_7972());
            ClientPlayNetworking.send(new EquipmentPayload(
                target.method_5628(),
                class_1304.field_6173.method_5923(),
                sword.method_7972()
            ));
        }
    }

    /**
     * Writes pose slots 0, 1 and 2 as pitch, yaw and roll and zeroes translation slots 0 to 2,
     * sending one PosePayload and one TranslationPayload per slot, six packets per target.
     */
    private void resetItemDisplayPose(boolean itemDisplay) {
        for (PoseableEntity target : ClientPoseState.getOperationTargetEntities()) {
            float defaultPitch = 0.0f;
            float defaultYaw = itemDisplay ? ITEM_DISPLAY_DEFAULT_YAW : 0.0f;
            float defaultRoll = 0.0f;

            // The default branch cannot be reached because index only runs from 0 to 2.
            for (int index = 0; index < 3; index++) {
                float poseValue = switch (index) {
                    case 0 -> defaultPitch;
                    case 1 -> defaultYaw;
                    case 2 -> defaultRoll;
                    default -> 0.0f;
                };

                target.setPoseData(index, poseValue);
                ClientPlayNetworking.send(new PosePayload(target.method_5628(), index, poseValue));

                target.setTranslationData(index, 0.0f);
                ClientPlayNetworking.send(new TranslationPayload(target.method_5628(), index, 0.0f));
            }
        }
    }

    /**
     * Public entry for changing an NPC property on every operation target. With no targets nothing
     * happens, not even an undo snapshot; one target uses single packets, two or more use one bulk
     * packet.
     */
    public void applyNpcPropertyToTargets(int propertyId, int value) {
        List<PoseableEntity> targets = ClientPoseState.getOperationTargetEntities();
        if (targets.isEmpty()) {
            return;
        }
        // For the model property, ids of 100 and above are passed to
        // CustomModelSyncClient.ensureModelUploaded before any property packet is sent.
        if (propertyId == 4 && value >= 100) {
            CustomModelSyncClient.ensureModelUploaded(value);
        }
        // The undo snapshot is taken before any target is changed, so undo restores the state from
        // before this call.
        ClientPoseState.captureUndoSnapshot();
        if (targets.size() == 1) {
            PoseableEntity target = targets.get(0);
            // The equipment is snapshotted before the change so the sync afterwards can send only
            // the slots that changed.
            EnumMap<class_1304, class_1799> previousEquipment = snapshotEquipment(target);
            applyNpcPropertyLocally(target, propertyId, value);
            ClientPlayNetworking.send(new NpcPropertyPayload(target.method_5628(), propertyId, value));
            // Equipment packets go out after the property packet, so the server sees the new model
            // or variant before the equipment that depends on it.
            syncEquipmentChangesAfterPropertyUpdate(target, propertyId, previousEquipment);
            // A variant change on the pose tab rebuilds the screen so the pose widgets match the
            // new variant.
            if (propertyId == 6 && activeTab == UiTab.POSE) {
                rebuildScreen();
            }
            return;
        }
        // One update per target, in target order, all in one bulk payload.
        List<BulkNpcPropertyPayload.Update> updates = new ArrayList<>();
        // syncedTargets and previousEquipment share indexes, so entry i of each refers to the same
        // target.
        List<PoseableEntity> syncedTargets = new ArrayList<>();
        List<EnumMap<class_1304, class_1799>> previousEquipment = new ArrayList<>();
        for (PoseableEntity target : targets) {
            previousEquipment.add(snapshotEquipment(target));
            applyNpcPropertyLocally(target, propertyId, value);
            syncedTargets.add(target);
            updates.add(new BulkNpcPropertyPayload.Update(target.method_5628(), propertyId, value));
        }
        ClientPlayNetworking.send(new BulkNpcPropertyPayload(updates));
        // Each target is compared with its own snapshot, after the bulk packet has been sent.
        for (int i = 0; i < syncedTargets.size(); i++) {
            syncEquipmentChangesAfterPropertyUpdate(syncedTargets.get(i), propertyId, previousEquipment.get(i));
        }
        if (propertyId == 6 && activeTab == UiTab.POSE) {
            rebuildScreen();
        }
    }

    /**
     * Boolean properties treat any non-zero value as on; rig type, model type and variant store
     * the value itself, and ids with no branch here, such as 2 or 7, change nothing locally.
     */
    private void applyNpcPropertyLocally(PoseableEntity target, int propertyId, int value) {
        boolean enabled = value != 0;
        if (propertyId == 0) {
            target.setNpcSneaking(enabled);
        } else if (propertyId == 1) {
            target.setNpcHurtOverlay(enabled);
        } else if (propertyId == 10) {
            if (supportsBreathingToggle(target.getNpcModelType())) {
                target.setNpcBreathing(enabled);
            }
        } else if (propertyId == 8) {
            target.setNpcEntityFeatures(enabled);
        } else if (propertyId == 3) {
            target.setNpcRigType(value);
        } else if (propertyId == 4) {
            // The old model and variant are read before setNpcModelType so wasHappyGhast describes
            // the model being replaced.
            int previousModelType = target.getNpcModelType();
            int previousVariant = target.getNpcVariant();
            boolean wasHappyGhast = isResolvedHappyGhast(previousModelType, previousVariant);
            target.setNpcModelType(value);
            // Models without breathing support have it switched off locally.
            if (!supportsBreathingToggle(value)) {
                target.setNpcBreathing(false);
            }
            // The pose is zeroed even when the model id does not change, since this call comes
            // before the previousModelType check.
            resetModelPoseIfNeeded(target, value);
            // Harness removal and the snow golem head happen only on a real model change, so
            // re-applying the same model leaves equipment alone.
            if (previousModelType != value) {
                if (wasHappyGhast) {
                    SpecialMobEquipmentHelper.clearHarnessIfPresent(target);
                }
                equipDefaultSnowGolemHeadIfNeeded(target);
            }
        } else if (propertyId == 5) {
            target.setNoShadow(value != 0);
        } else if (propertyId == 6) {
            // Captured before setNpcVariant so a move away from the happy ghast variant can clear
            // the harness.
            boolean wasHappyGhast = isResolvedHappyGhast(target.getNpcModelType(), target.getNpcVariant());
            target.setNpcVariant(value);
            // Entering the happy ghast variant ensures a harness; leaving it clears one, and other
            // variant changes touch no equipment.
            if (isResolvedHappyGhast(target.getNpcModelType(), target.getNpcVariant())) {
                ensureHappyGhastHarnessResolved(target);
            } else if (wasHappyGhast) {
                SpecialMobEquipmentHelper.clearHarnessIfPresent(target);
            }
        } else if (propertyId == 9) {
            target.setNpcNametagVisible(enabled);
        }
    }

    /**
     * Holds a method_7972 result for each of the eight preset slots, taken before a property
     * change.
     */
    private EnumMap<class_1304, class_1799> snapshotEquipment(PoseableEntity target) {
        EnumMap<class_1304, class_1799> snapshot = new EnumMap<>(class_1304.class);
        for (class_1304 slot : PRESET_EQUIPMENT_SLOTS) {
            snapshot.put(slot, target.method_6118(slot).method_7972());
        }
        return snapshot;
    }

    /**
     * Runs only for model and variant changes. Equipment the new rig does not support is cleared
     * first, then each of the eight slots whose stack changed is sent, which also carries the
     * harness and head edits made by applyNpcPropertyLocally to the server.
     */
    private void syncEquipmentChangesAfterPropertyUpdate(
        PoseableEntity target,
        int propertyId,
        EnumMap<class_1304, class_1799> previousEquipment
    ) {
        if (propertyId != 4 && propertyId != 6) {
            return;
        }
        // The rig is taken from the target after the change, so support is judged against the new
        // model.
        EquipmentSelectionHelper.clearUnsupportedEquipment(target, PoseRigs.forEntity(target));
        for (class_1304 slot : PRESET_EQUIPMENT_SLOTS) {
            // A slot missing from the snapshot is compared against class_1799.field_8037.
            syncEquipmentSlotIfChanged(target, slot, previousEquipment.getOrDefault(slot, class_1799.field_8037));
        }
    }

    private void syncEquipmentSlotIfChanged(PoseableEntity target, class_1304 slot, class_1799 previousStack) {
        class_1799 currentStack = target.method_6118(slot);
        // When class_1799.method_7973 reports true for the old and new stacks, no packet is sent
        // for that slot.
        if (class_1799.method_7973(previousStack, currentStack)) {
            return;
        }
        ClientPlayNetworking.send(new EquipmentPayload(
            target.method_5628(),
            slot.method_5923(),
            currentStack.method_7972()
        ));
    }

    /**
     * True only when the model resolves to GHAST and the variant is 1; a ghast model on variant 0
     * gives false.
     */
    private boolean isResolvedHappyGhast(int modelType, int variant) {
        return NpcModelVariants.resolveVariantModelType(modelType) == NpcModelType.GHAST.id()
            && variant == 1;
    }

    /**
     * Three cases: a harness already in field_48824 is kept; a harness found in field_6169 moves
     * to field_48824 and leaves field_6169 empty; otherwise a default harness replaces whatever
     * field_48824 held.
     */
    private void ensureHappyGhastHarnessResolved(PoseableEntity target) {
        class_1799 bodyStack = target.method_6118(class_1304.field_48824);
        if (SpecialMobEquipmentHelper.isHarnessItem(bodyStack)) {
            return;
        }

        class_1799 legacyHeadStack = target.method_6118(class_1304.field_6169);
        if (SpecialMobEquipmentHelper.isHarnessItem(legacyHeadStack)) {
            target.method_5673(class_1304.field_48824, legacyHeadStack.method_7972());
            target.method_5673(class_1304.field_6169, class_1799.field_8037);
            return;
        }

        target.method_5673(class_1304.field_48824, SpecialMobEquipmentHelper.createDefaultHappyGhastHarness());
    }

    /**
     * Applies only when the model resolves to SNOW_GOLEM.
     */
    private void equipDefaultSnowGolemHeadIfNeeded(PoseableEntity target) {
        if (NpcModelVariants.resolveVariantModelType(target.getNpcModelType()) != NpcModelType.SNOW_GOLEM.id()) {
            return;
        }

        // A class_1802.field_17519 stack is placed only in an empty field_6169 slot, so an
        // existing item there is kept.
        if (target.method_6118(class_1304.field_6169).method_7960()) {
            target.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
        }
    }

    /**
     * Picks the part to select after a model import. Rigs with one part or none give 0; otherwise
     * index 0 is skipped and the search runs from 1.
     */
    private int getDefaultPartIndexForRig() {
        if (rig == null || rig.getPartCount() <= 1) return 0;
        // Ids are lowercased, so a part id like UpperBody matches "body"; the body pass runs
        // first, so with ids root, Head, Torso the result is 2, not 1.
        for (int i = 1; i < rig.getPartCount(); i++) {
            String raw = rig.getPartId(i);
            if (raw == null) continue;
            String id = raw.toLowerCase();
            if (id.contains("body") || id.contains("torso") || id.contains("trunk") || id.contains("core")) {
                return i;
            }
        }
        for (int i = 1; i < rig.getPartCount(); i++) {
            String raw = rig.getPartId(i);
            if (raw == null) continue;
            String id = raw.toLowerCase();
            if (id.contains("head")) {
                return i;
            }
        }
        // When no id matches either pass, the first part after index 0 is chosen.
        return 1;
    }

    /**
     * Pushes the new rig to the part tree panel only; poseTabPanel receives it in the pose branch
     * of method_25426.
     */
    private void refreshRigFromEntity() {
        this.rig = PoseRigs.forEntity(entity);
        this.partNames = rig.getPartNames();
        // An index that was valid for the old rig may be out of range for the new one, so it is
        // clamped before it is published.
        this.currentPartIndex = rig.clampPartIndex(currentPartIndex);
        ClientPoseState.currentPartIndex = currentPartIndex;
        if (partTreePanel != null) {
            partTreePanel.setRig(rig, partNames);
            partTreePanel.setCurrentPartIndex(currentPartIndex);
            // The tree is rebuilt before pruning so visibility entries are checked against the new
            // rig's parts.
            partTreePanel.rebuild();
            partTreePanel.pruneVisibilityToRig();
        }
    }

    /**
     * Selecting the already active tab does nothing, so it does not rebuild.
     */
    private void switchTab(UiTab tab) {
        if (activeTab == tab) {
            return;
        }
        activeTab = tab;
        // Force-hide part tree on tab switch
        if (partTreePanel != null) partTreePanel.setTreeVisible(false);
        if (partTreePanel != null) partTreePanel.updateToggleLabel();
        // The rebuild builds the new tab's widgets from scratch.
        this.method_37067();
        this.method_25426();
    }

    /**
     * The labels are set to the same fixed text each time; only field_22763 depends on the active
     * tab.
     */
    private void updateTabButtonLabels() {
        if (poseTabButton != null) {
            poseTabButton.field_22763 = activeTab != UiTab.POSE;
            poseTabButton.method_25355(class_2561.method_30163("Pose"));
        }
        if (skinsTabButton != null) {
            skinsTabButton.field_22763 = activeTab != UiTab.SKINS;
            skinsTabButton.method_25355(class_2561.method_30163("Skins"));
        }
        if (modelsTabButton != null) {
            modelsTabButton.field_22763 = activeTab != UiTab.MODELS;
            modelsTabButton.method_25355(class_2561.method_30163("Models"));
        }
        if (presetsTabButton != null) {
            presetsTabButton.field_22763 = activeTab != UiTab.PRESETS;
            presetsTabButton.method_25355(class_2561.method_30163("Presets"));
        }
    }

    private void renderTabButtons(class_332 context, int mouseX, int mouseY) {
        drawTabButton(context, poseTabButton, "Pose", activeTab == UiTab.POSE, mouseX, mouseY);
        drawTabButton(context, skinsTabButton, "Skins", activeTab == UiTab.SKINS, mouseX, mouseY);
        drawTabButton(context, modelsTabButton, "Models", activeTab == UiTab.MODELS, mouseX, mouseY);
        drawTabButton(context, presetsTabButton, "Presets", activeTab == UiTab.PRESETS, mouseX, mouseY);
    }

    /**
     * Paints a 1 unit border outside the button, a fill, and a 2 unit accent strip along its
     * bottom edge; the active tab is orange 0xFFDA6025 and a hovered inactive tab gets a lighter
     * border.
     */
    private void drawTabButton(class_332 context, class_4185 button, String label, boolean selected, int mouseX, int mouseY) {
        if (button == null) return;
        int x = button.method_46426();
        int y = button.method_46427();
        int w = button.method_25368();
        int h = button.method_25364();
        boolean hovered = button.method_25405(mouseX, mouseY);

        int border = selected ? 0xFFDA6025 : (hovered ? 0xFF8A8A8A : 0xFF2E2E2E);
        int bg = selected ? 0xCC1E3555 : 0xCC242424;
        int accent = selected ? 0xFFDA6025 : 0xFF3C3C3C;
        int textColor = selected ? 0xFFFFFFFF : (hovered ? 0xFFE6E6E6 : 0xFFB8B8B8);

        context.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, border);
        context.method_25294(x, y, x + w, y + h, bg);
        context.method_25294(x, y + h - 2, x + w, y + h, accent);

        // The label is centred: a 30 wide tab with 20 wide text gives textX = x + 5, and for
        // height 18 textY = y + (18 - 8) / 2 = y + 5.
        int textX = x + (w - field_22793.method_1727(label)) / 2;
        int textY = y + (h - 8) / 2;
        context.method_51433(field_22793, label, textX, textY, textColor, false);
    }

    public int getCurrentPartIndex() {
        return currentPartIndex;
    }
    
    public class_327 method_64506() {
        return field_22793;
    }
    
    public class_310 getClient() {
        return field_22787;
    }
    
    public PoseableEntity getEntity() {
        return entity;
    }

    /**
     * Width and height are virtual values once method_25426 has run, since it overwrites
     * field_22789 and field_22790.
     */
    public int getScreenWidth() {
        return field_22789;
    }
    
    public int getScreenHeight() {
        return field_22790;
    }

    /**
     * Needs field_22787 to be set; the instance is reused until method_25432 closes it.
     */
    public PoseableEntityGuiElementRenderer getPoseableEntityGuiRenderer() {
        if (poseableEntityGuiRenderer == null) {
            poseableEntityGuiRenderer = new PoseableEntityGuiElementRenderer(field_22787.method_22940().method_23000());
        }
        return poseableEntityGuiRenderer;
    }

    /**
     * Lets panels register widgets through method_37063 with the same type bounds that method
     * takes.
     */
    public <T extends class_364 & class_4068 & class_6379> T addScreenWidget(T widget) {
        return method_37063(widget);
    }

    /**
     * Public form of the method_37067 and method_25426 pair; activeTab, selections and scroll
     * offsets are fields and survive it.
     */
    public void rebuildScreen() {
        method_37067();
        method_25426();
    }

    /**
     * Only updates labels and sliders; no widgets are rebuilt.
     */
    public void refreshPartSelectionUi() {
        if (partTreePanel != null) {
            partTreePanel.updateButtonLabel();
        }
        if (poseTabPanel != null) {
            poseTabPanel.refreshSliders();
        }
    }

    /**
     * Skips the message when there is no client or player or when the text is blank, and otherwise
     * sends it prefixed with "Mannequin: ".
     */
    public void showEditorMessage(String message) {
        if (field_22787 == null || field_22787.field_1724 == null || message == null || message.isBlank()) {
            return;
        }
        field_22787.field_1724.method_7353(class_2561.method_30163("Mannequin: " + message), true);
    }

    // ==========================================
    // Input Methods
    // ==========================================

    private boolean isTypingIntoField() {
        // renameTextField is tested with method_25370 and the other fields with method_25367.
        // Fields built for a tab other than the active one are still tested because their
        // references are kept.
        if (renameTextField != null && renameTextField.method_25370()) return true;
        if (nameField != null && nameField.method_25367()) return true;
        if (skinUrlField != null && skinUrlField.method_25367()) return true;
        if (skinSearchField != null && skinSearchField.method_25367()) return true;
        if (modelSearchField != null && modelSearchField.method_25367()) return true;
        if (presetNameField != null && presetNameField.method_25367()) return true;
        if (presetSearchField != null && presetSearchField.method_25367()) return true;
        if (poseTabPanel != null && poseTabPanel.isTypingIntoField()) return true;
        return false;
    }

    /**
     * Clamps the index, stores the crowd part in ClientPoseState, then updates both panels.
     */
    public void selectPartFromTree(int partIndex, boolean additive) {
        int clampedPartIndex = rig.clampPartIndex(partIndex);
        ClientPoseState.setCrowdPart(entity, clampedPartIndex);
        // The index is read back from ClientPoseState rather than using the clamped value, so
        // whatever setCrowdPart stored is shown.
        currentPartIndex = ClientPoseState.currentPartIndex;
        if (partTreePanel != null) {
            partTreePanel.setCurrentPartIndex(currentPartIndex);
            partTreePanel.ensureAncestorsExpanded();
            partTreePanel.clampScroll();
            partTreePanel.scrollToSelection();
        }
        // poseTabPanel is used without a null check; the constructor always assigns it.
        poseTabPanel.setCurrentPartIndex(currentPartIndex);
        refreshPartSelectionUi();
    }

    /**
     * Normalizes once and stops on an empty result; only the target that is the screen's own
     * entity updates the text fields.
     */
    private void applySkinReference(String referenceRaw) {
        String reference = SkinReferenceUtil.normalize(referenceRaw);
        if (reference.isEmpty()) {
            return;
        }
        for (PoseableEntity target : ClientPoseState.getOperationTargetEntities()) {
            applySkinReferenceToTarget(target, reference, target == entity);
        }
    }

    /**
     * Normalizes again, so callers may pass raw text; a null target or empty reference does
     * nothing.
     */
    private void applySkinReferenceToTarget(PoseableEntity target, String referenceRaw, boolean updateUiFields) {
        String reference = SkinReferenceUtil.normalize(referenceRaw);
        if (target == null || reference.isEmpty()) {
            return;
        }

        // The skin is set locally before the SkinPayload is sent.
        target.setSkinUsername(reference);
        ClientPlayNetworking.send(new SkinPayload(target.method_5628(), reference));

        SkinReferenceUtil.SkinType type = SkinReferenceUtil.getType(reference);
        String value = SkinReferenceUtil.getValue(reference);
        // Other targets stop here, so the name and URL fields always reflect the screen's own
        // entity.
        if (!updateUiFields) {
            return;
        }
        // Only USER and URL references change a field, and only when the text differs; file and
        // data references leave both fields as they are.
        if (type == SkinReferenceUtil.SkinType.USER && nameField != null && !value.equals(nameField.method_1882())) {
            nameField.method_1852(value);
        } else if (type == SkinReferenceUtil.SkinType.URL && skinUrlField != null && !value.equals(skinUrlField.method_1882())) {
            skinUrlField.method_1852(value);
        }
    }

    /**
     * Wraps a typed username into a USER reference; blank input does nothing.
     */
    private void applySkinUsername(String usernameRaw) {
        String username = SkinReferenceUtil.normalize(usernameRaw);
        if (username.isEmpty()) {
            return;
        }
        applySkinReference(SkinReferenceUtil.encodeUser(username));
    }

    /**
     * Wraps a typed URL into a URL reference; blank input does nothing.
     */
    private void applySkinUrl(String urlRaw) {
        String url = SkinReferenceUtil.normalize(urlRaw);
        if (url.isEmpty()) {
            return;
        }
        applySkinReference(SkinReferenceUtil.encodeUrl(url));
    }

    /**
     * Files of up to 24500 bytes are embedded as a base64 data reference; larger files and files
     * that cannot be read are referenced by their path.
     */
    private void applySkinFile(String filePathRaw) {
        String filePath = SkinReferenceUtil.normalize(filePathRaw);
        if (filePath.isEmpty()) {
            return;
        }

        try {
            byte[] bytes = Files.readAllBytes(Path.of(filePath));
            // A 24500 byte file is embedded, about 32668 base64 characters, while a 24501 byte
            // file becomes a file reference.
            if (bytes.length > 24500) {
                applySkinReference(SkinReferenceUtil.encodeFile(filePath));
                return;
            }

            String encoded = Base64.getEncoder().encodeToString(bytes);
            applySkinReference(SkinReferenceUtil.encodeData(encoded));
        } catch (Exception ignored) {
            // Any read failure still applies the path as a file reference.
            applySkinReference(SkinReferenceUtil.encodeFile(filePath));
        }
    }

    /**
     * Opens a PNG chooser starting at the current file skin, if any; cancelling returns null or
     * blank and changes nothing, and errors are logged.
     */
    private void browseForSkinFile() {
        try {
            String defaultPath = "";
            String currentRef = SkinReferenceUtil.normalize(entity.getSkinUsername());
            if (SkinReferenceUtil.getType(currentRef) == SkinReferenceUtil.SkinType.FILE) {
                String currentFile = SkinReferenceUtil.getValue(currentRef);
                if (!currentFile.isEmpty()) {
                    defaultPath = currentFile;
                }
            }

            String selectedPath;
            // The filter string and pointer buffer live on the MemoryStack frame, which is popped
            // when the try block ends after the dialog returns.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.png"));
                // flip sets the buffer's limit to the one pointer written, so the dialog sees
                // exactly one filter.
                filters.flip();

                selectedPath = TinyFileDialogs.tinyfd_openFileDialog(
                    "Select Skin PNG",
                    defaultPath,
                    filters,
                    "PNG Images (*.png)",
                    false
                );
            }
            if (selectedPath == null || selectedPath.isBlank()) {
                return;
            }

            applySkinFile(selectedPath);
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to browse for skin file", e);
        }
    }

    /**
     * Imports a Blockbench model, assigns it to every target, selects a sensible part and reopens
     * on the models tab.
     */
    private void browseForCustomModelFile() {
        try {
            String selectedPath;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.bbmodel"));
                filters.flip();

                selectedPath = TinyFileDialogs.tinyfd_openFileDialog(
                    "Import Blockbench Model",
                    "",
                    filters,
                    "Blockbench Model (*.bbmodel)",
                    false
                );
            }

            if (selectedPath == null || selectedPath.isBlank()) {
                return;
            }

            // A null result means the import produced nothing to apply, and the method stops.
            CustomEntityModelRegistry.ImportResult result = CustomEntityModelRegistry.getInstance()
                .importModelFile(Path.of(selectedPath), true);
            if (result == null) {
                return;
            }

            // Goes through applyNpcPropertyToTargets, so the undo snapshot, model upload and
            // equipment sync all run.
            applyNpcPropertyToTargets(4, result.modelId());
            refreshRigFromEntity();
            // The default part is chosen after the rig refresh so it is measured against the
            // imported model's parts.
            this.currentPartIndex = getDefaultPartIndexForRig();
            ClientPoseState.currentPartIndex = this.currentPartIndex;
            // activeTab is set directly instead of through switchTab, so the rebuild below happens
            // even when the models tab is already active.
            this.activeTab = UiTab.MODELS;
            this.modelScrollOffset = 0;
            if (partTreePanel != null) partTreePanel.setTreeVisible(false);
            method_37067();
            method_25426();
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to browse for custom model file", e);
        }
    }

    /**
     * Captures the entity's current state under the given name; an empty normalized name saves
     * nothing.
     */
    private void savePosePreset(String nameRaw) {
        PosePresetStore.PosePreset preset = createPosePreset(nameRaw);
        if (preset == null) {
            return;
        }

        String name = preset.name();
        // Names match case-insensitively, so saving "Wave" over "wave" replaces that entry and
        // keeps its position.
        int existing = findPresetIndexIgnoreCase(name);
        if (existing >= 0) {
            savedPresets.set(existing, preset);
            selectedPresetIndex = existing;
        } else {
            savedPresets.add(0, preset);
            selectedPresetIndex = 0;
        }
        // Saved before the selection is adjusted; the filter step may move the selection if the
        // search text hides the new preset.
        PosePresetStore.save(savedPresets);
        ensurePresetSelectionForCurrentFilter();
        clampPresetSelectionAndScroll();
        // The panel keeps its own copy of the selection, which the next tick reads back.
        if (presetBrowserPanel != null) {
            presetBrowserPanel.setSelectedPresetIndex(selectedPresetIndex);
            presetBrowserPanel.setScrollOffset(presetScrollOffset);
        }
    }

    /**
     * Returns null for an empty name. Otherwise copies the first min(1024, poseValueCount) pose
     * and translation values of the screen's entity only, along with model, scale, skin, flags and
     * equipment.
     */
    private PosePresetStore.PosePreset createPosePreset(String nameRaw) {
        String name = PosePresetStore.normalizeName(nameRaw);
        if (name.isEmpty()) {
            return null;
        }

        PoseRig currentRig = PoseRigs.forEntity(entity);
        // A rig with 40 pose values yields arrays of length 40; the cap keeps arrays at 1024
        // entries at most.
        int poseValueCount = Math.min(1024, currentRig.getPoseValueCount());
        float[] pose = new float[poseValueCount];
        float[] translation = new float[poseValueCount];
        for (int i = 0; i < poseValueCount; i++) {
            pose[i] = entity.getPoseData(i);
            translation[i] = entity.getTranslationData(i);
        }

        return new PosePresetStore.PosePreset(
            name,
            entity.getNpcModelType(),
            entity.getPoseScale(),
            pose,
            translation,
            SkinReferenceUtil.normalize(entity.getSkinUsername()),
            entity.isNpcSneaking(),
            entity.hasNpcHurtOverlay(),
            entity.hasNpcBreathing(),
            entity.hasNoShadow(),
            capturePresetEquipment(entity)
        );
    }

    private void sharePosePresetUrl(String nameRaw) {
        PosePresetStore.PosePreset preset = createPosePreset(nameRaw);
        if (preset == null && selectedPresetIndex >= 0 && selectedPresetIndex < savedPresets.size()) {
            preset = savedPresets.get(selectedPresetIndex);
        }
        if (preset == null) {
            sendPresetStatus("Enter a preset name or select a preset");
            return;
        }
        if (field_22787 == null) {
            return;
        }
        if (PosePresetShareUploader.hasPendingShare()) {
            sendPresetStatus("Already sharing a preset");
            return;
        }

        sendPresetStatus("Capturing share preview");
        PosePresetShareUploader.queueShare(field_22787, entity, preset);
        field_22787.method_1507(null);
    }

    /**
     * Does nothing when the selection is -1 or past the end of the list.
     */
    private void applySelectedPreset() {
        if (selectedPresetIndex < 0 || selectedPresetIndex >= savedPresets.size()) {
            return;
        }
        applyPosePreset(savedPresets.get(selectedPresetIndex));
    }

    /**
     * Writes the selected preset to a file chosen in a save dialog; cancelling does nothing, and
     * failures are logged and reported to the player.
     */
    private void exportSelectedPosePresetFile() {
        if (selectedPresetIndex < 0 || selectedPresetIndex >= savedPresets.size()) {
            return;
        }

        PosePresetStore.PosePreset preset = savedPresets.get(selectedPresetIndex);
        // The suggested file name is the sanitized preset name plus ".mannequin".
        String defaultName = sanitizePresetFileName(preset.name()) + ".mannequin";
        try {
            String selectedPath;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.mannequin"));
                filters.flip();
                selectedPath = TinyFileDialogs.tinyfd_saveFileDialog(
                    "Export Mannequin Pose Preset",
                    defaultName,
                    filters,
                    "Mannequin Pose Preset (*.mannequin)"
                );
            }

            if (selectedPath == null || selectedPath.isBlank()) {
                return;
            }

            // The chosen path is passed through ensureMannequinExtension before writing.
            Path out = PosePresetStore.ensureMannequinExtension(Path.of(selectedPath));
            PosePresetStore.exportPreset(preset, out);
            sendPresetStatus("Exported preset " + preset.name());
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to export pose preset", e);
            sendPresetStatus("Failed to export preset");
        }
    }

    /**
     * Reads a preset file, adds it to the list and rebuilds the screen; a null result is reported
     * as an invalid file.
     */
    private void importPosePresetFile() {
        try {
            String selectedPath;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.mannequin"));
                filters.flip();
                selectedPath = TinyFileDialogs.tinyfd_openFileDialog(
                    "Import Mannequin Pose Preset",
                    "",
                    filters,
                    "Mannequin Pose Preset (*.mannequin)",
                    false
                );
            }

            if (selectedPath == null || selectedPath.isBlank()) {
                return;
            }

            PosePresetStore.PosePreset preset = PosePresetStore.importPreset(Path.of(selectedPath));
            if (preset == null) {
                sendPresetStatus("Invalid preset file");
                return;
            }

            // An imported preset with an existing name, compared case-insensitively, replaces the
            // saved one.
            addOrReplaceImportedPreset(preset, "Imported preset " + preset.name(), true);
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to import pose preset", e);
            sendPresetStatus("Failed to import preset");
        }
    }

    private void importPosePresetUrl() {
        if (presetUrlField == null) {
            return;
        }
        String rawUrl = presetUrlField.method_1882().trim();
        if (rawUrl.isEmpty()) {
            sendPresetStatus("Enter a preset URL");
            return;
        }

        if (presetImportUrlButton != null) {
            presetImportUrlButton.field_22763 = false;
        }
        sendPresetStatus("Importing preset URL");

        class_310 minecraft = field_22787;
        CompletableFuture
            .supplyAsync(() -> {
                try {
                    return PosePresetStore.importPresetUrl(rawUrl);
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            })
            .thenAccept(preset -> {
                if (minecraft == null) {
                    return;
                }
                minecraft.execute(() -> {
                    if (presetImportUrlButton != null) {
                        presetImportUrlButton.field_22763 = true;
                    }
                    if (preset == null) {
                        sendPresetStatus("Invalid preset URL");
                        return;
                    }
                    addOrReplaceImportedPreset(preset, "Imported preset " + preset.name(), true);
                });
            })
            .exceptionally(error -> {
                if (minecraft != null) {
                    minecraft.execute(() -> {
                        if (presetImportUrlButton != null) {
                            presetImportUrlButton.field_22763 = true;
                        }
                        Mannequin.LOGGER.warn("Failed to import pose preset URL", error);
                        sendPresetStatus("Failed to import preset URL");
                    });
                }
                return null;
            });
    }

    /**
     * Uses the same placement rule as savePosePreset, then saves and re-filters; with rebuild set,
     * the screen widgets are rebuilt afterwards.
     */
    private void addOrReplaceImportedPreset(PosePresetStore.PosePreset preset, String statusMessage, boolean rebuild) {
        int existing = findPresetIndexIgnoreCase(preset.name());
        if (existing >= 0) {
            savedPresets.set(existing, preset);
            selectedPresetIndex = existing;
        } else {
            savedPresets.add(0, preset);
            selectedPresetIndex = 0;
        }
        PosePresetStore.save(savedPresets);
        ensurePresetSelectionForCurrentFilter();
        clampPresetSelectionAndScroll();
        sendPresetStatus(statusMessage);
        if (rebuild) {
            method_37067();
            method_25426();
        }
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore, so "a:b" becomes "a_b"; a name that
     * normalizes to empty becomes "pose_preset".
     */
    private String sanitizePresetFileName(String name) {
        String cleaned = PosePresetStore.normalizeName(name).replaceAll("[\\\\/:*?\"<>|]", "_");
        return cleaned.isEmpty() ? "pose_preset" : cleaned;
    }

    /**
     * Same checks and prefix as showEditorMessage.
     */
    private void sendPresetStatus(String message) {
        if (field_22787 == null || field_22787.field_1724 == null || message == null || message.isBlank()) {
            return;
        }
        field_22787.field_1724.method_7353(class_2561.method_30163("Mannequin: " + message), true);
    }

    /**
     * Applies a preset to every operation target in one step: model, skin, flags, equipment, pose,
     * translation and scale, then sends three bulk packets and rebuilds.
     */
    private void applyPosePreset(PosePresetStore.PosePreset preset) {
        if (preset == null) {
            return;
        }
        List<PoseableEntity> targets = ClientPoseState.getOperationTargetEntities();
        // With no operation targets the screen's own entity becomes the only target.
        if (targets.isEmpty() && entity != null) {
            targets = List.of(entity);
        }
        if (targets.isEmpty()) {
            return;
        }
        // The undo snapshot is taken before any target changes.
        ClientPoseState.captureUndoSnapshot();

        // A model id this client does not know is skipped, and the rest of the preset is still
        // applied on each target's current model.
        boolean modelAvailable = isModelIdAvailable(preset.modelType());
        boolean anyModelChange = false;
        if (modelAvailable) {
            for (PoseableEntity target : targets) {
                if (target.getNpcModelType() != preset.modelType()) {
                    anyModelChange = true;
                    break;
                }
            }
        }
        // Part visibility is reset only when at least one target will change model.
        if (anyModelChange && partTreePanel != null) {
            partTreePanel.resetVisibilityState();
        }
        if (anyModelChange) {
            // Ids of 100 and above are made sure to be uploaded before targets switch to them.
            if (preset.modelType() >= 100) {
                CustomModelSyncClient.ensureModelUploaded(preset.modelType());
            }
            // Model types are set directly here, not through applyNpcPropertyLocally, so its pose
            // zeroing, harness and snow golem handling do not run on this path.
            for (PoseableEntity target : targets) {
                target.setNpcModelType(preset.modelType());
            }
        }
        // The rig comes from the screen's entity after its model may have changed; the part index
        // is clamped against it near the end.
        refreshRigFromEntity();

        String presetSkinReference = SkinReferenceUtil.normalize(preset.skinReference());
        int appliedCount = 0;
        List<BulkNpcPropertyPayload.Update> bulkNpcProperties = new ArrayList<>();
        List<BulkPosePayload.Update> bulkPose = new ArrayList<>();
        List<BulkTranslationPayload.Update> bulkTranslation = new ArrayList<>();
        for (PoseableEntity target : targets) {
            // An empty skin reference in the preset leaves each target's skin unchanged.
            if (!presetSkinReference.isEmpty()) {
                applySkinReferenceToTarget(target, presetSkinReference, target == entity);
            }
            // When any target differs, every target gets a model update entry, including targets
            // already on that model.
            if (anyModelChange) {
                bulkNpcProperties.add(new BulkNpcPropertyPayload.Update(target.method_5628(), 4, preset.modelType()));
            }

            // Sneaking, hurt overlay, breathing and shadow are sent for every target even when
            // unchanged. Each one adds an update to the same bulk payload as the model change.
            target.setNpcSneaking(preset.npcSneaking());
            bulkNpcProperties.add(new BulkNpcPropertyPayload.Update(target.method_5628(), 0, preset.npcSneaking() ? 1 : 0));
            target.setNpcHurtOverlay(preset.npcHurtOverlay());
            bulkNpcProperties.add(new BulkNpcPropertyPayload.Update(target.method_5628(), 1, preset.npcHurtOverlay() ? 1 : 0));
            // Breathing is kept only when the target's model supports it, so a player preset
            // applied to another model turns breathing off.
            boolean presetBreathing = supportsBreathingToggle(target.getNpcModelType()) && preset.npcBreathing();
            target.setNpcBreathing(presetBreathing);
            bulkNpcProperties.add(new BulkNpcPropertyPayload.Update(target.method_5628(), 10, presetBreathing ? 1 : 0));
            target.setNoShadow(preset.noShadow());
            bulkNpcProperties.add(new BulkNpcPropertyPayload.Update(target.method_5628(), 5, preset.noShadow() ? 1 : 0));

            // Equipment packets are sent here, per slot and per target, before any of the bulk
            // packets below.
            applyPresetEquipment(target, preset.equipment());

            // Each target's own rig gives its value count, since targets may keep different models
            // when the preset's model is unknown.
            PoseRig targetRig = PoseRigs.forEntity(target);
            int poseValueCount = Math.min(1024, targetRig.getPoseValueCount());
            for (int i = 0; i < poseValueCount; i++) {
                float poseVal = PosePresetStore.valueAt(preset.pose(), i);
                target.setPoseData(i, poseVal);
                bulkPose.add(new BulkPosePayload.Update(target.method_5628(), i, poseVal));
                // Translation passes through two clamps, a general one and then one specific to
                // data index i.
                float translationVal = ClientPoseState.clampTranslation(PosePresetStore.valueAt(preset.translation(), i));
                translationVal = ClientPoseState.clampTranslationForDataIndex(i, translationVal);
                target.setTranslationData(i, translationVal);
                bulkTranslation.add(new BulkTranslationPayload.Update(target.method_5628(), i, translationVal));
            }
            // preset.scale() passes through class_3532.method_15363 with bounds 0.1 and 5.0 before
            // it is stored.
            float scale = class_3532.method_15363(preset.scale(), 0.1f, 5.0f);
            target.setPoseScale(scale);
            // Scale is sent inside the pose bulk payload under data index -1, which the server
            // reads as scale, not as a pose slot.
            bulkPose.add(new BulkPosePayload.Update(target.method_5628(), -1, scale));
            // Called after all values are written for this target.
            target.resetClientInterpolation();
            appliedCount++;
        }
        // Sent in a fixed order: NPC properties, then pose with scale, then translation; the lists
        // are only empty if there are no targets.
        if (!bulkNpcProperties.isEmpty()) {
            ClientPlayNetworking.send(new BulkNpcPropertyPayload(bulkNpcProperties));
        }
        if (!bulkPose.isEmpty()) {
            ClientPlayNetworking.send(new BulkPosePayload(bulkPose));
        }
        if (!bulkTranslation.isEmpty()) {
            ClientPlayNetworking.send(new BulkTranslationPayload(bulkTranslation));
        }

        // The rig may have changed above, so the index is clamped again.
        currentPartIndex = rig.clampPartIndex(currentPartIndex);
        ClientPoseState.currentPartIndex = currentPartIndex;
        if (field_22787 != null && field_22787.field_1724 != null && appliedCount > 0) {
            String message = "Applied preset " + preset.name();
            // With three targets the message reads "Applied preset Wave to 3 mannequins"; with one
            // target the count is left out.
            if (appliedCount > 1) {
                message += " to " + appliedCount + " mannequins";
            }
            field_22787.field_1724.method_7353(class_2561.method_30163("Mannequin: " + message), true);
        }

        // The final rebuild recreates the widgets for the possibly new rig.
        if (partTreePanel != null) partTreePanel.setTreeVisible(false);
        method_37067();
        method_25426();
    }

    /**
     * Removes the selected preset and keeps a valid selection: none when the list becomes empty,
     * or the new last entry when the removed one was last.
     */
    private void deleteSelectedPreset() {
        if (selectedPresetIndex >= 0 && selectedPresetIndex < savedPresets.size()) {
            String removed = savedPresets.get(selectedPresetIndex).name();
            savedPresets.remove(selectedPresetIndex);

            // An empty list also resets scroll to the top.
            if (savedPresets.isEmpty()) {
                selectedPresetIndex = -1;
                presetScrollOffset = 0;
            } else if (selectedPresetIndex >= savedPresets.size()) {
                selectedPresetIndex = savedPresets.size() - 1;
            }

            // The list is saved before the selection is re-filtered.
            PosePresetStore.save(savedPresets);
            ensurePresetSelectionForCurrentFilter();
            clampPresetSelectionAndScroll();
            // The panel keeps its own copy of the selection, which the next tick reads back.
            if (presetBrowserPanel != null) {
                presetBrowserPanel.setSelectedPresetIndex(selectedPresetIndex);
                presetBrowserPanel.setScrollOffset(presetScrollOffset);
            }
        }
    }

    /**
     * Returns the first index whose name equals the given one ignoring case, or -1.
     */
    private int findPresetIndexIgnoreCase(String name) {
        for (int i = 0; i < savedPresets.size(); i++) {
            if (savedPresets.get(i).name().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks whether the client recognizes a model ID so presets cannot
     * silently switch a mannequin to an unavailable custom model.
     */
    private boolean isModelIdAvailable(int modelId) {
        // Registered custom models count first; otherwise only an exact NpcModelType id counts.
        if (CustomEntityModelRegistry.getInstance().isCustomModel(modelId)) {
            return true;
        }
        return getVanillaModelTypeExact(modelId) != null;
    }

    /**
     * Returns indices into savedPresets, in list order, whose name or model display name contains
     * the trimmed, lowercased search text; an empty search matches every preset.
     */
    private List<Integer> getFilteredPresetIndices() {
        List<Integer> filtered = new ArrayList<>();
        String query = "";
        if (presetSearchField != null && presetSearchField.method_1882() != null) {
            query = presetSearchField.method_1882().trim().toLowerCase();
        }
        for (int i = 0; i < savedPresets.size(); i++) {
            PosePresetStore.PosePreset preset = savedPresets.get(i);
            String presetName = preset.name() == null ? "" : preset.name().toLowerCase();
            String modelName = getModelDisplayName(preset.modelType()).toLowerCase();
            // A preset for a model with no custom or enum name shows as "Model 123", so the search
            // "123" matches it.
            if (query.isEmpty() || presetName.contains(query) || modelName.contains(query)) {
                filtered.add(i);
            }
        }
        return filtered;
    }

    /**
     * When the selection is hidden by the search, the first visible preset is selected; when
     * nothing is visible the selection becomes -1.
     */
    private void ensurePresetSelectionForCurrentFilter() {
        List<Integer> filtered = getFilteredPresetIndices();
        if (filtered.isEmpty()) {
            selectedPresetIndex = -1;
            return;
        }
        if (!filtered.contains(selectedPresetIndex)) {
            selectedPresetIndex = filtered.get(0);
        }
    }

    /**
     * Re-applies the filter rule, then moves scroll so the selected row is visible. With 20
     * visible matches and 8 rows, the maximum offset is 12.
     */
    private void clampPresetSelectionAndScroll() {
        List<Integer> filtered = getFilteredPresetIndices();
        if (filtered.isEmpty()) {
            selectedPresetIndex = -1;
            presetScrollOffset = 0;
            return;
        }

        if (!filtered.contains(selectedPresetIndex)) {
            selectedPresetIndex = filtered.get(0);
        }

        // The offset is first passed through class_3532.method_15340 with bounds 0 and maxOffset.
        int maxOffset = getPresetBrowserMaxRowOffset(filtered.size());
        presetScrollOffset = class_3532.method_15340(presetScrollOffset, 0, maxOffset);

        // The selection's position among filtered rows, not its list index, gives its row; one
        // preset per row.
        int selectedPosition = filtered.indexOf(selectedPresetIndex);
        int selectedRow = selectedPosition < 0 ? 0 : selectedPosition;
        int visibleRows = getPresetBrowserRowsVisible();

        // Row 1 with offset 5 moves the offset up to 1; row 15 with offset 3 and 8 visible rows
        // moves it down to 15 - 8 + 1 = 8.
        if (selectedRow < presetScrollOffset) {
            presetScrollOffset = selectedRow;
        } else if (selectedRow >= presetScrollOffset + visibleRows) {
            presetScrollOffset = selectedRow - visibleRows + 1;
        }

        // Bounded again in case the selection adjustment moved past the maximum.
        presetScrollOffset = class_3532.method_15340(presetScrollOffset, 0, getPresetBrowserMaxRowOffset(filtered.size()));
    }

    /**
     * The browser starts 14 units right of the sidebar, at x 200.
     */
    private int getBrowserX() {
        return SIDEBAR_WIDTH + 14;
    }

    private int getBrowserY() {
        return BROWSER_TOP_Y;
    }

    /**
     * For a virtual width of 640 this gives 640 - 200 - 12 = 428, never less than 120; for a
     * height of 360 the browser is 360 - 32 - 4 = 324 tall.
     */
    private int getBrowserWidth() {
        return Math.max(120, field_22789 - getBrowserX() - 12);
    }

    private int getBrowserHeight() {
        return Math.max(80, field_22790 - getBrowserY() - 4);
    }

    /**
     * The scrollbar width 9 plus 6 spacing are removed, so 428 becomes 413; the result is never
     * below 40.
     */
    private int getBrowserContentWidth() {
        return Math.max(40, getBrowserWidth() - SKIN_SCROLLBAR_WIDTH - 6);
    }

    /**
     * At least one row is reported even when the area is too short for one.
     */
    private int getPresetBrowserRowsVisible() {
        return Math.max(1, (getPresetBrowserCardsHeight() + PRESET_ROW_GAP) / (PRESET_ROW_HEIGHT + PRESET_ROW_GAP));
    }

    /**
     * Cards start 34 units lower when a search field exists; the cards height shrinks by the same
     * amount, so 324 becomes 290.
     */
    private int getPresetBrowserCardsY() {
        return getBrowserY() + (presetSearchField != null ? 34 : 0);
    }

    private int getPresetBrowserCardsHeight() {
        return Math.max(40, getBrowserHeight() - (presetSearchField != null ? 34 : 0));
    }

    /**
     * The offset at which the last row sits at the bottom, never negative.
     */
    private int getPresetBrowserMaxRowOffset(int filteredItemCount) {
        return Math.max(0, filteredItemCount - getPresetBrowserRowsVisible());
    }

    /**
     * The entity's current skin is preferred; only when it has none is the typed username saved
     * instead.
     */
    private void saveSkinEntry(String usernameRaw) {
        String reference = SkinReferenceUtil.normalize(entity.getSkinUsername());
        if (reference.isEmpty()) {
            String username = SkinReferenceUtil.normalize(usernameRaw);
            if (!username.isEmpty()) {
                reference = SkinReferenceUtil.encodeUser(username);
            }
        }
        if (reference.isEmpty()) {
            return;
        }

        // References are matched ignoring case; a duplicate is selected but nothing is saved.
        int existing = findSavedSkinIndexIgnoreCase(reference);
        // New skins go to the end of the list, unlike presets, which go to the front.
        if (existing == -1) {
            savedSkins.add(reference);
            selectedSkinIndex = savedSkins.size() - 1;
            SavedSkinsStore.save(savedSkins);
            ensureSelectionForCurrentFilter();
            clampSkinSelectionAndScroll();
        } else {
            // The existing entry is selected and the list is not saved again.
            selectedSkinIndex = existing;
            ensureSelectionForCurrentFilter();
            clampSkinSelectionAndScroll();
        }
        // The panel keeps its own copy of the selection, which the next tick reads back.
        if (skinBrowserPanel != null) {
            skinBrowserPanel.setSelectedSkinIndex(selectedSkinIndex);
            skinBrowserPanel.setScrollOffset(skinScrollOffset);
        }
    }

    /**
     * Does nothing when the selection is -1 or past the end of the list.
     */
    private void applySelectedSkin() {
        if (selectedSkinIndex < 0 || selectedSkinIndex >= savedSkins.size()) {
            return;
        }
        String reference = savedSkins.get(selectedSkinIndex);
        applySkinReference(reference);
    }

    /**
     * Same selection rule as deleteSelectedPreset: none when empty, the new last entry when the
     * removed one was last.
     */
    private void deleteSelectedSkin() {
        if (selectedSkinIndex < 0 || selectedSkinIndex >= savedSkins.size()) {
            return;
        }
        savedSkins.remove(selectedSkinIndex);

        if (savedSkins.isEmpty()) {
            selectedSkinIndex = -1;
            skinScrollOffset = 0;
        } else if (selectedSkinIndex >= savedSkins.size()) {
            selectedSkinIndex = savedSkins.size() - 1;
        }

        // Saved before the selection is re-filtered and pushed into the panel.
        SavedSkinsStore.save(savedSkins);
        ensureSelectionForCurrentFilter();
        clampSkinSelectionAndScroll();
        // The panel keeps its own copy of the selection, which the next tick reads back.
        if (skinBrowserPanel != null) {
            skinBrowserPanel.setSelectedSkinIndex(selectedSkinIndex);
            skinBrowserPanel.setScrollOffset(skinScrollOffset);
        }
    }

    /**
     * Compares full stored references ignoring case, even though the parameter is named username.
     */
    private int findSavedSkinIndexIgnoreCase(String username) {
        for (int i = 0; i < savedSkins.size(); i++) {
            if (savedSkins.get(i).equalsIgnoreCase(username)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches the search against both the display name and the raw reference, each lowercased.
     */
    private List<Integer> getFilteredSkinIndices() {
        List<Integer> filtered = new ArrayList<>();
        String query = "";
        if (skinSearchField != null && skinSearchField.method_1882() != null) {
            query = skinSearchField.method_1882().trim().toLowerCase();
        }

        for (int i = 0; i < savedSkins.size(); i++) {
            String name = savedSkins.get(i);
            String display = SkinReferenceUtil.toDisplayName(name).toLowerCase();
            if (query.isEmpty() || display.contains(query) || name.toLowerCase().contains(query)) {
                filtered.add(i);
            }
        }
        return filtered;
    }

    /**
     * Same filter rule as for presets, applied to savedSkins.
     */
    private void ensureSelectionForCurrentFilter() {
        List<Integer> filtered = getFilteredSkinIndices();
        if (filtered.isEmpty()) {
            selectedSkinIndex = -1;
            return;
        }
        if (!filtered.contains(selectedSkinIndex)) {
            selectedSkinIndex = filtered.get(0);
        }
    }

    /**
     * Works like the preset clamp but counts rows of cards. With 4 columns and 10 skins there are
     * 3 rows; with 2 visible rows the maximum offset is 1.
     */
    private void clampSkinSelectionAndScroll() {
        List<Integer> filtered = getFilteredSkinIndices();
        if (filtered.isEmpty()) {
            selectedSkinIndex = -1;
            skinScrollOffset = 0;
            return;
        }

        if (!filtered.contains(selectedSkinIndex)) {
            selectedSkinIndex = filtered.get(0);
        }

        int columns = getSkinBrowserColumns();
        int maxOffset = getSkinBrowserMaxRowOffset(filtered.size());
        skinScrollOffset = class_3532.method_15340(skinScrollOffset, 0, maxOffset);

        int selectedPosition = filtered.indexOf(selectedSkinIndex);
        // Position 9 with 4 columns is row 2; at offset 0 with 2 visible rows the offset becomes 2
        // - 2 + 1 = 1.
        int selectedRow = selectedPosition < 0 ? 0 : (selectedPosition / columns);
        int visibleRows = getSkinBrowserRowsVisible();

        if (selectedRow < skinScrollOffset) {
            skinScrollOffset = selectedRow;
        } else if (selectedRow >= skinScrollOffset + visibleRows) {
            skinScrollOffset = selectedRow - visibleRows + 1;
        }

        skinScrollOffset = class_3532.method_15340(skinScrollOffset, 0, getSkinBrowserMaxRowOffset(filtered.size()));
    }

    /**
     * At least one column is reported even when the area is narrower than a card.
     */
    private int getSkinBrowserColumns() {
        return Math.max(1, (getBrowserContentWidth() + SKIN_CARD_GAP) / (SKIN_CARD_WIDTH + SKIN_CARD_GAP));
    }

    private int getSkinBrowserCardsY() {
        return getBrowserY() + (skinSearchField != null ? 34 : 0);
    }

    private int getSkinBrowserCardsHeight() {
        return Math.max(40, getBrowserHeight() - (skinSearchField != null ? 34 : 0));
    }

    /**
     * A cards height of 290 gives (290 + 10) / (128 + 10) = 2 rows.
     */
    private int getSkinBrowserRowsVisible() {
        return Math.max(1, (getSkinBrowserCardsHeight() + SKIN_CARD_GAP) / (SKIN_CARD_HEIGHT + SKIN_CARD_GAP));
    }

    private int getSkinBrowserMaxRowOffset(int filteredItemCount) {
        int columns = getSkinBrowserColumns();
        // Integer ceiling of items over columns: 10 items in 4 columns gives (10 + 3) / 4 = 3
        // rows.
        int totalRows = (filteredItemCount + columns - 1) / columns;
        return Math.max(0, totalRows - getSkinBrowserRowsVisible());
    }

    private String getSelectedSkinNameForPreview() {
        if (selectedSkinIndex >= 0 && selectedSkinIndex < savedSkins.size()) {
            return savedSkins.get(selectedSkinIndex);
        }
        if (nameField != null) {
            String typed = nameField.method_1882() == null ? "" : nameField.method_1882().trim();
            if (!typed.isEmpty()) {
                return SkinReferenceUtil.encodeUser(typed);
            }
        }
        if (skinUrlField != null) {
            String typed = SkinReferenceUtil.normalize(skinUrlField.method_1882());
            if (!typed.isEmpty()) {
                return SkinReferenceUtil.encodeUrl(typed);
            }
        }
        return entity.getSkinUsername();
    }

    /**
     * Linear scan of the enum; returns null for ids with no exact match.
     */
    private NpcModelType getVanillaModelTypeExact(int modelId) {
        for (NpcModelType type : NpcModelType.values()) {
            if (type.id() == modelId) {
                return type;
            }
        }
        return null;
    }

    /**
     * A non-blank custom name wins, then the enum's display name, then "Model " followed by the
     * id.
     */
    private String getModelDisplayName(int modelId) {
        String customDisplayName = CustomEntityModelRegistry.getInstance().getDisplayName(modelId);
        if (customDisplayName != null && !customDisplayName.isBlank()) {
            return customDisplayName;
        }
        NpcModelType exact = getVanillaModelTypeExact(modelId);
        if (exact != null) {
            return exact.displayName();
        }
        return "Model " + modelId;
    }

    private void renderBodyPartPreview(class_332 context, int partIndex, int x, int y, int size) {
        if (entity == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_898 dispatcher = client.method_1561();

        if (dispatcher.method_3953(entity) instanceof PoseableEntityRenderer poseableRenderer) {
            PoseableEntityRenderState state = poseableRenderer.method_55269();
            poseableRenderer.method_62355(entity, state, 1.0f);
            class_2960 texture = poseableRenderer.method_3885(state);
            int skinX1 = x;
            int skinY1 = y;
            int skinX2 = x + size;
            int skinY2 = y + size;
            float scale = size * 0.35f;
            float yPivot = 0.0f;

            double rScale = FixedScaleHelper.renderScale(client);
            if (rScale < 1.0) {
                skinX1 = (int) (x * rScale);
                skinY1 = (int) (y * rScale);
                skinX2 = (int) ((x + size) * rScale);
                skinY2 = (int) ((y + size) * rScale);
                scale = (float) (scale * rScale);
            }

            context.method_44379(x, y, x + size, y + size);
            
            class_5599 loadedModels = client.method_31974();
            class_630 playerPart = loadedModels.method_32072(class_5602.field_27577);
            
            if (partIndex == 0) {
                PoseableEntityModel fullModel = new PoseableEntityModel(playerPart, false);
                setAllVisible(fullModel, true);
                addPlayerSkinPreview(context, fullModel, texture, scale, 10.0f, -30.0f, yPivot, skinX1, skinY1, skinX2, skinY2);
                context.method_44380();
                return;
            }
            
            PoseableEntityModel ghostModel = new PoseableEntityModel(playerPart, false);
            setAllVisible(ghostModel, true);
            setPartVisible(ghostModel, partIndex, false);
            context.method_25294(x, y, x + size, y + size, 0xFF1A1A1A);
            addPlayerSkinPreview(context, ghostModel, texture, scale, 10.0f, -30.0f, yPivot, skinX1, skinY1, skinX2, skinY2);
            
            PoseableEntityModel highlightModel = new PoseableEntityModel(playerPart, false);
            setAllVisible(highlightModel, false);
            setPartVisible(highlightModel, partIndex, true);
            addPlayerSkinPreview(context, highlightModel, texture, scale, 10.0f, -30.0f, yPivot, skinX1, skinY1, skinX2, skinY2);
            
            int partColor = getPartHighlightColor(partIndex);
            context.method_25294(x, y, x + size, y + 1, partColor);
            context.method_25294(x, y + size - 1, x + size, y + size, partColor);
            context.method_25294(x, y, x + 1, y + size, partColor);
            context.method_25294(x + size - 1, y, x + size, y + size, partColor);

            context.method_44380();
        } else {
            context.method_25294(x + 2, y + 2, x + size - 2, y + size - 2, getPartColor(partIndex));
        }
    }

    private static void addPlayerSkinPreview(
        class_332 context,
        PoseableEntityModel model,
        class_2960 texture,
        float scale,
        float yRotation,
        float xRotation,
        float yPivot,
        int x1,
        int y1,
        int x2,
        int y2
    ) {
        SkinLayersCompat.applyPlayerOuterLayers(model, texture, false, class_1799.field_8037);
        try {
            context.method_70854(model, texture, scale, yRotation, xRotation, yPivot, x1, y1, x2, y2);
        } finally {
            SkinLayersCompat.clearPlayerOuterLayers(model);
        }
    }


    private int getPartHighlightColor(int partIndex) {
        return switch (partIndex) {
            default -> 0xFFFFFFFF;
        };
    }

    /**
     * The switch behind it has only a default branch, so every part index gives 0xFFFFFFFF.
     */
    public int getPartColor(int partIndex) {
        return getPartHighlightColor(partIndex);
    }
    
    private void setAllVisible(PoseableEntityModel model, boolean visible) {
        model.field_3398.field_3665 = visible;
        model.field_3394.field_3665 = visible;
        model.field_3391.field_3665 = visible;
        model.field_3483.field_3665 = visible;
        model.field_27433.field_3665 = visible;
        model.field_3484.field_3665 = visible;
        model.field_3401.field_3665 = visible;
        model.field_3486.field_3665 = visible;
        model.field_3397.field_3665 = visible;
        model.field_3482.field_3665 = visible;
        model.field_3392.field_3665 = visible;
        model.field_3479.field_3665 = visible;
    }

    private void setPartVisible(PoseableEntityModel model, int partIndex, boolean visible) {
        switch (partIndex) {
            case 1 -> {
                model.field_3398.field_3665 = visible;
                model.field_3394.field_3665 = visible;
            }
            case 2 -> {
                model.field_3391.field_3665 = visible;
                model.field_3483.field_3665 = visible;
            }
            case 3 -> {
                model.field_3401.field_3665 = visible;
                model.field_3486.field_3665 = visible;
            }
            case 4 -> {
                model.field_27433.field_3665 = visible;
                model.field_3484.field_3665 = visible;
            }
            case 5 -> {
                model.field_3392.field_3665 = visible;
                model.field_3479.field_3665 = visible;
            }
            case 6 -> {
                model.field_3397.field_3665 = visible;
                model.field_3482.field_3665 = visible;
            }
            default -> {}
        }
    }

    /**
     * Clicks are converted to virtual coordinates and offered in order to the rename overlay, the
     * pose panel and the active browser panel; only if none handles it does the scaled click reach
     * super.method_25402.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798() / renderScale;
        double mouseY = click.comp_4799() / renderScale;
        int button = click.method_74245();

        // While renaming, every click goes to the overlay, which reports it handled, so nothing
        // underneath reacts.
        if (renamingModelEntry != null) {
            return handleRenameMouseClicked(mouseX, mouseY, button);
        }

        // Shift state is read at click time and passed to the pose panel.
        if (activeTab == UiTab.POSE && poseTabPanel != null 
                && poseTabPanel.handleMouseClicked(mouseX, mouseY, button, InputHelper.hasShiftDown())) {
            return true;
        }
        
        if (activeTab == UiTab.SKINS && skinBrowserPanel != null) {
            // The selection before the click is kept to tell whether the click changed it.
            int previousSelection = selectedSkinIndex;
            skinBrowserPanel.setSelectedSkinIndex(selectedSkinIndex);
            skinBrowserPanel.setScrollOffset(skinScrollOffset);
            if (skinBrowserPanel.mouseClicked(mouseX, mouseY, button)) {
                selectedSkinIndex = skinBrowserPanel.getSelectedSkinIndex();
                skinScrollOffset = skinBrowserPanel.getScrollOffset();
                // A skin is applied only when the click moved the selection to a valid entry, so
                // clicking the selected card again applies nothing.
                if (selectedSkinIndex != previousSelection && selectedSkinIndex >= 0) {
                    applySelectedSkin();
                }
                return true;
            }
        }

        // Scroll is pushed even when the panel does not handle the click.
        if (activeTab == UiTab.MODELS) {
            if (modelBrowserPanel != null) {
                modelBrowserPanel.setScrollOffset(modelScrollOffset);
            }
            if (modelBrowserPanel != null && modelBrowserPanel.mouseClicked(mouseX, mouseY, button)) {
                modelScrollOffset = modelBrowserPanel.getScrollOffset();
                // Model and variant are applied in this order because applyNpcModelType resets the
                // variant to 0; applying a pending variant afterwards keeps the chosen one.
                Integer selectedModelId = modelBrowserPanel.consumePendingSelectedModelId();
                Integer variantId = modelBrowserPanel.consumePendingVariantId();
                if (selectedModelId != null) {
                    applyNpcModelType(selectedModelId);
                }
                if (variantId != null) {
                    applyNpcPropertyToTargets(6, variantId);
                }
                // A rename request opens the overlay after any model or variant change from the
                // same click.
                ModelBrowserPanel.ModelBrowserEntry renameEntry = modelBrowserPanel.consumePendingRenameEntry();
                if (renameEntry != null) {
                    startRenameFlow(renameEntry);
                }
                return true;
            }
        }

        // Selection and scroll are pushed before the click and read back after it.
        if (activeTab == UiTab.PRESETS && presetBrowserPanel != null) {
            int previousSelection = selectedPresetIndex;
            presetBrowserPanel.setSelectedPresetIndex(selectedPresetIndex);
            presetBrowserPanel.setScrollOffset(presetScrollOffset);
            if (presetBrowserPanel.mouseClicked(mouseX, mouseY, button)) {
                selectedPresetIndex = presetBrowserPanel.getSelectedPresetIndex();
                presetScrollOffset = presetBrowserPanel.getScrollOffset();
                // Unlike skins, any handled click with a valid selection applies the preset,
                // including a click on the preset already selected.
                if (selectedPresetIndex >= 0) {
                    applySelectedPreset();
                }
                return true;
            }
        }

        // A new click object carries the scaled position and the original comp_4800 value.
        class_11909 scaledClick = new class_11909(mouseX, mouseY, click.comp_4800());
        return super.method_25402(scaledClick, doubled);
    }

    /**
     * Only the position is scaled; the scroll amounts pass through unchanged.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX /= renderScale;
        mouseY /= renderScale;

        // Handlers are tried in the same order as for clicks, and the first one that reports
        // handling stops the rest.
        if (activeTab == UiTab.POSE && poseTabPanel != null
                && poseTabPanel.handleMouseScrolled(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        if (activeTab == UiTab.SKINS && skinBrowserPanel != null) {
            skinBrowserPanel.setSelectedSkinIndex(selectedSkinIndex);
            skinBrowserPanel.setScrollOffset(skinScrollOffset);
            if (skinBrowserPanel.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                selectedSkinIndex = skinBrowserPanel.getSelectedSkinIndex();
                skinScrollOffset = skinBrowserPanel.getScrollOffset();
                return true;
            }
        }

        if (activeTab == UiTab.MODELS) {
            if (modelBrowserPanel != null) {
                modelBrowserPanel.setScrollOffset(modelScrollOffset);
            }
            if (modelBrowserPanel != null && modelBrowserPanel.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                modelScrollOffset = modelBrowserPanel.getScrollOffset();
                return true;
            }
        }
        if (activeTab == UiTab.PRESETS && presetBrowserPanel != null) {
            presetBrowserPanel.setSelectedPresetIndex(selectedPresetIndex);
            presetBrowserPanel.setScrollOffset(presetScrollOffset);
            if (presetBrowserPanel.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                selectedPresetIndex = presetBrowserPanel.getSelectedPresetIndex();
                presetScrollOffset = presetBrowserPanel.getScrollOffset();
                return true;
            }
        }
        // The scaled position also goes to super.method_25401.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    public String getModelDisplayNameForUi(int modelId) {
        return getModelDisplayName(modelId);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Release positions are scaled the same way as clicks so widgets see virtual coordinates.
        return super.method_25406(new class_11909(click.comp_4798() / renderScale, click.comp_4799() / renderScale, click.comp_4800()));
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // Both the position and the drag deltas are divided by renderScale; a 10 unit drag at
        // scale 2.0 arrives as 5.
        return super.method_25403(new class_11909(click.comp_4798() / renderScale, click.comp_4799() / renderScale, click.comp_4800()),
                deltaX / renderScale, deltaY / renderScale);
    }

    /**
     * Keys go first to the rename overlay, then the pose panel, then grid navigation when no field
     * is being typed in, then Enter on the text fields, then Delete, and finally
     * super.method_25404.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        int keyCode = input.comp_4795();
        int scanCode = input.comp_4796();
        int modifiers = input.comp_4797();

        // While renaming, Enter or keypad Enter confirms, Escape cancels, and every other key goes
        // to the rename field or is swallowed.
        if (renamingModelEntry != null) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                confirmRename();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelRename();
                return true;
            }
            if (renameTextField != null) return renameTextField.method_25404(input);
            return true;
        }

        // The pose panel is told whether a field is being typed in so it can leave those keys
        // alone.
        if (activeTab == UiTab.POSE && poseTabPanel != null
                && poseTabPanel.handleKeyPressed(keyCode, scanCode, modifiers, isTypingIntoField())) {
            return true;
        }

        // Arrow and Enter navigation only runs while no text field is focused, so typing in a
        // search box is not hijacked.
        if (!isTypingIntoField()) {
            if (activeTab == UiTab.MODELS && modelBrowserPanel != null) {
                int cols = modelBrowserPanel.columnCount();
                if (keyCode == GLFW.GLFW_KEY_LEFT) { modelBrowserPanel.moveKeyboardHighlight(-1); return true; }
                if (keyCode == GLFW.GLFW_KEY_RIGHT) { modelBrowserPanel.moveKeyboardHighlight(1); return true; }
                // Up and Down move by a whole row; with 4 columns Down moves the highlight by 4.
                if (keyCode == GLFW.GLFW_KEY_UP) { modelBrowserPanel.moveKeyboardHighlight(-cols); return true; }
                if (keyCode == GLFW.GLFW_KEY_DOWN) { modelBrowserPanel.moveKeyboardHighlight(cols); return true; }
                // Enter applies only a pending model; a pending variant from the model panel is
                // not consumed here.
                if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && modelBrowserPanel.applyKeyboardHighlight()) {
                    Integer sel = modelBrowserPanel.consumePendingSelectedModelId();
                    if (sel != null) applyNpcModelType(sel);
                    return true;
                }
            }
            if (activeTab == UiTab.SKINS && skinBrowserPanel != null) {
                int cols = skinBrowserPanel.columnCount();
                if (keyCode == GLFW.GLFW_KEY_LEFT) { skinBrowserPanel.moveKeyboardHighlight(-1); return true; }
                if (keyCode == GLFW.GLFW_KEY_RIGHT) { skinBrowserPanel.moveKeyboardHighlight(1); return true; }
                if (keyCode == GLFW.GLFW_KEY_UP) { skinBrowserPanel.moveKeyboardHighlight(-cols); return true; }
                if (keyCode == GLFW.GLFW_KEY_DOWN) { skinBrowserPanel.moveKeyboardHighlight(cols); return true; }
                // Unlike a click, Enter applies the highlighted skin even when it was already
                // selected.
                if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && skinBrowserPanel.applyKeyboardHighlight()) {
                    selectedSkinIndex = skinBrowserPanel.getSelectedSkinIndex();
                    skinScrollOffset = skinBrowserPanel.getScrollOffset();
                    applySelectedSkin();
                    return true;
                }
            }
            // Presets form a single column, so only Up and Down move, by one row each.
            if (activeTab == UiTab.PRESETS && presetBrowserPanel != null) {
                if (keyCode == GLFW.GLFW_KEY_UP) { presetBrowserPanel.moveKeyboardSelection(-1); return true; }
                if (keyCode == GLFW.GLFW_KEY_DOWN) { presetBrowserPanel.moveKeyboardSelection(1); return true; }
                if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                    applySelectedPreset();
                    return true;
                }
            }
        }

        // Only the main Enter key reaches here; keypad Enter does not trigger these field actions.
        if (keyCode == GLFW.GLFW_KEY_ENTER) {
            // The preset name field is checked first, then the username field, then the URL field.
            if (presetNameField != null && presetNameField.method_25367()) {
                savePosePreset(presetNameField.method_1882());
                return true;
            }
            if (nameField.method_25367()) {
                String newName = nameField.method_1882();
                applySkinUsername(newName);
                return true;
            } else if (skinUrlField != null && skinUrlField.method_25367()) {
                applySkinUrl(skinUrlField.method_1882());
                return true;
            }
        }


        // Delete crowd entities with the Delete key
        if (keyCode == GLFW.GLFW_KEY_DELETE && !isTypingIntoField() && poseTabPanel != null) {
            // Removes crowd entities through the pose panel; skipped while typing so Delete still
            // edits text.
            poseTabPanel.deleteCrowdEntities();
            return true;
        }

        return super.method_25404(input);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // While the overlay is open, typed characters go to the rename field instead of the
        // screen's widgets.
        if (renamingModelEntry != null && renameTextField != null) {
            return renameTextField.method_25400(input);
        }
        return super.method_25400(input);
    }
    
    @Override
    public void method_25393() {
        // The pose panel is ticked only on the pose tab, but each browser panel is ticked whenever
        // its field is set, whichever tab is active.
        super.method_25393();
        if (activeTab == UiTab.POSE && poseTabPanel != null) {
            poseTabPanel.tick();
        }
        // Skin and preset ticks overwrite the screen's selection and scroll with the panel's
        // values; the model panel's offset is not read back here.
        if (skinBrowserPanel != null) {
            skinBrowserPanel.tick();
            selectedSkinIndex = skinBrowserPanel.getSelectedSkinIndex();
            skinScrollOffset = skinBrowserPanel.getScrollOffset();
        }
        if (modelBrowserPanel != null) {
            modelBrowserPanel.tick();
        }
        if (presetBrowserPanel != null) {
            presetBrowserPanel.tick();
            selectedPresetIndex = presetBrowserPanel.getSelectedPresetIndex();
            presetScrollOffset = presetBrowserPanel.getScrollOffset();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Releases resources when the screen goes away: the pose panel is notified, the renderer
     * closed, the model and preset panels closed, then super.method_25432 runs.
     */
    @Override
    public void method_25432() {
        if (poseTabPanel != null) {
            poseTabPanel.onScreenRemoved();
        }
        // Nulled after closing so a later getPoseableEntityGuiRenderer call builds a fresh one.
        if (poseableEntityGuiRenderer != null) {
            poseableEntityGuiRenderer.close();
            poseableEntityGuiRenderer = null;
        }
        // Close the browser panels
        if (modelBrowserPanel != null) {
            modelBrowserPanel.close();
        }
        if (presetBrowserPanel != null) {
            presetBrowserPanel.close();
        }
        super.method_25432();
    }

    /**
     * Keys each of the eight slots by method_5923 in PRESET_EQUIPMENT_SLOTS order; an empty slot
     * is stored as an empty string and a null source gives an empty map.
     */
    private Map<String, String> capturePresetEquipment(PoseableEntity source) {
        Map<String, String> encoded = new LinkedHashMap<>();
        if (source == null) {
            return encoded;
        }

        for (class_1304 slot : PRESET_EQUIPMENT_SLOTS) {
            encoded.put(slot.method_5923(), encodeStackForPreset(source.method_6118(slot)));
        }
        return encoded;
    }

    /**
     * Only slots with a non-blank value that decodes to a non-empty stack are equipped and sent,
     * so a preset saved with an empty slot leaves that slot on the target unchanged.
     */
    private void applyPresetEquipment(PoseableEntity target, Map<String, String> equipmentData) {
        if (target == null || equipmentData == null || equipmentData.isEmpty()) {
            return;
        }

        for (class_1304 slot : PRESET_EQUIPMENT_SLOTS) {
            String encoded = equipmentData.get(slot.method_5923());
            // Missing slots and empty-string slots from capturePresetEquipment are skipped here.
            if (encoded == null || encoded.isBlank()) {
                continue;
            }

            class_1799 stack = decodeStackFromPreset(encoded);
            if (stack.method_7960()) {
                continue;
            }

            // The target and the payload each get their own method_7972 result.
            target.method_5673(slot, stack.method_7972());
            ClientPlayNetworking.send(new EquipmentPayload(target.method_5628(), slot.method_5923(), stack.method_7972()));
        }
    }

    /**
     * With a world present, the stack is written with class_1799.field_49268 into a class_9129
     * buffer and stored as "b64:" plus base64; without a world, or on failure, it falls back to
     * "item id@count".
     */
    private String encodeStackForPreset(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }

        try {
            // The class_9129 buffer is built from field_1687.method_30349(), so it needs a world
            // as well as a client.
            if (field_22787 != null && field_22787.field_1687 != null) {
                class_9129 buf = new class_9129(
                    Unpooled.buffer(),
                    field_22787.field_1687.method_30349()
                );
                class_1799.field_49268.encode(buf, stack.method_7972());
                byte[] bytes = new byte[buf.readableBytes()];
                buf.method_52952(0, bytes);
                return "b64:" + Base64.getEncoder().encodeToString(bytes);
            }
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to encode item stack for preset", e);
        }

        // Fallback format, for example "minecraft:stone@3"; an item with no registry id gives an
        // empty string.
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (itemId == null) {
            return "";
        }
        // The count is passed through class_3532.method_15340 with bounds 1 and method_7914 before
        // it is written.
        int count = class_3532.method_15340(stack.method_7947(), 1, stack.method_7914());
        return itemId + "@" + count;
    }

    /**
     * Reverses encodeStackForPreset; blank input gives class_1799.field_8037.
     */
    private class_1799 decodeStackFromPreset(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return class_1799.field_8037;
        }

        String trimmed = encoded.trim();
        // The "b64:" form is only decoded while a world exists; decode errors continue into the
        // plain id parser below.
        if (trimmed.startsWith("b64:")) {
            try {
                if (field_22787 != null && field_22787.field_1687 != null) {
                    byte[] bytes = Base64.getDecoder().decode(trimmed.substring(4));
                    class_9129 buf = new class_9129(
                        Unpooled.wrappedBuffer(bytes),
                        field_22787.field_1687.method_30349()
                    );
                    class_1799 stack = class_1799.field_49268.decode(buf);
                    return stack == null ? class_1799.field_8037 : stack;
                }
            } catch (Exception ignored) {
                // Fall through to plain item id parser.
            }
        }

        String itemIdText = trimmed;
        int count = 1;

        // The count is split off at the last '@' only when it is neither the first nor the last
        // character: "minecraft:stone@3" gives count 3, "minecraft:stone@x" gives count 1, and a
        // trailing '@' leaves the whole string as the id.
        int at = trimmed.lastIndexOf('@');
        if (at > 0 && at < trimmed.length() - 1) {
            itemIdText = trimmed.substring(0, at).trim();
            try {
                count = Integer.parseInt(trimmed.substring(at + 1).trim());
            } catch (NumberFormatException ignored) {
                count = 1;
            }
        }

        // Text that class_2960.method_12829 cannot parse gives class_1799.field_8037.
        class_2960 itemId = class_2960.method_12829(itemIdText);
        if (itemId == null) {
            return class_1799.field_8037;
        }

        class_1792 item = class_7923.field_41178.method_63535(itemId);
        // An unknown item, or the item class_1802.field_8162, gives class_1799.field_8037 rather
        // than a stack of it.
        if (item == null || item == class_1802.field_8162) {
            return class_1799.field_8037;
        }

        // The parsed count is passed through class_3532.method_15340 with bounds 1 and
        // method_7882.
        int clampedCount = class_3532.method_15340(count, 1, item.method_7882());
        return new class_1799(item, clampedCount);
    }

    // Inline rename overlay — no child screen allocation

    private void startRenameFlow(ModelBrowserPanel.ModelBrowserEntry entry) {
        // The rename field is not registered with method_37063; drawing, clicks, keys and
        // characters reach it only through the overlay code in this class.
        this.renamingModelEntry = entry;
        int dialogW = 220;
        // The dialog is 220 by 76 and centred; at a virtual size of 640 by 360 it sits at (210,
        // 142), with the field at (218, 170).
        int dialogX = (this.field_22789 - dialogW) / 2;
        int dialogY = (this.field_22790 - 76) / 2;
        renameTextField = new class_342(field_22793, dialogX + 8, dialogY + 28, dialogW - 16, 16, class_2561.method_30163("Name"));
        renameTextField.method_1880(64);
        renameTextField.method_1852(entry.displayName());
        // The field starts focused and holds the current display name, up to 64 characters.
        renameTextField.method_25365(true);
    }

    /**
     * Returns true after the null check whatever was clicked, so clicks never fall through to
     * widgets behind the overlay.
     */
    private boolean handleRenameMouseClicked(double mouseX, double mouseY, int button) {
        if (renamingModelEntry == null) return false;
        int dialogW = 220;
        int dialogX = (this.field_22789 - dialogW) / 2;
        int dialogY = (this.field_22790 - 76) / 2;
        // These hit boxes match the buttons drawn by renderRenameOverlay: OK at the dialog's left,
        // Cancel 98 from its right edge, both 90 by 16 at dialog y + 52.
        int okX = dialogX + 8, okY = dialogY + 52, okW = 90, okH = 16;
        int cancelX = dialogX + dialogW - 98, cancelY = dialogY + 52, cancelW = 90, cancelH = 16;
        // Only button 0 acts; other buttons are swallowed without effect.
        if (button == 0) {
            if (mouseX >= okX && mouseX < okX + okW && mouseY >= okY && mouseY < okY + okH) {
                confirmRename(); return true;
            }
            if (mouseX >= cancelX && mouseX < cancelX + cancelW && mouseY >= cancelY && mouseY < cancelY + cancelH) {
                cancelRename(); return true;
            }
            // A left click outside both buttons goes to the text field as a new class_11909 built
            // with class_11910(button, 0).
            if (renameTextField != null) {
                renameTextField.method_25402(new class_11909(mouseX, mouseY, new class_11910(button, 0)), false);
            }
        }
        return true;
    }

    /**
     * Drawn over the models tab: a dim layer over the whole screen, then the panel, title, old
     * name, field and two buttons whose colours change on hover.
     */
    private void renderRenameOverlay(class_332 context, int mouseX, int mouseY) {
        int dialogW = 220, dialogH = 76;
        int dialogX = (this.field_22789 - dialogW) / 2;
        int dialogY = (this.field_22790 - dialogH) / 2;
        // Dim background
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xBB000000);
        // Border + panel
        context.method_25294(dialogX - 1, dialogY - 1, dialogX + dialogW + 1, dialogY + dialogH + 1, 0xFF4A4A4A);
        // The 2 unit strip along the top uses the same orange 0xFFDA6025 as the active tab.
        context.method_25294(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF161616);
        context.method_25294(dialogX, dialogY, dialogX + dialogW, dialogY + 2, 0xFFDA6025);
        // Title
        context.method_51433(field_22793, "Rename Model", dialogX + 8, dialogY + 7, 0xFFFFFFFF, false);
        // Current name label
        context.method_51433(field_22793, renamingModelEntry.displayName(), dialogX + 8, dialogY + 18, 0xFF888888, false);
        // Text field
        if (renameTextField != null) {
            renameTextField.method_25394(context, mouseX, mouseY, 0);
        }
        // OK button
        int okX = dialogX + 8, okY = dialogY + 52;
        // Hover uses the same rectangles as handleRenameMouseClicked, so the highlight matches
        // what a click hits.
        boolean okHov = mouseX >= okX && mouseX < okX + 90 && mouseY >= okY && mouseY < okY + 16;
        context.method_25294(okX - 1, okY - 1, okX + 91, okY + 17, okHov ? 0xFF5A8A4A : 0xFF3A6A3A);
        context.method_25294(okX, okY, okX + 90, okY + 16, okHov ? 0xFF3A6A3A : 0xFF253C25);
        context.method_51433(field_22793, "OK", okX + (90 - field_22793.method_1727("OK")) / 2, okY + 4, 0xFFCCFFCC, false);
        // Cancel button
        int cancelX = dialogX + dialogW - 98, cancelY = dialogY + 52;
        boolean cancelHov = mouseX >= cancelX && mouseX < cancelX + 90 && mouseY >= cancelY && mouseY < cancelY + 16;
        context.method_25294(cancelX - 1, cancelY - 1, cancelX + 91, cancelY + 17, cancelHov ? 0xFF8A4A4A : 0xFF6A3A3A);
        context.method_25294(cancelX, cancelY, cancelX + 90, cancelY + 16, cancelHov ? 0xFF6A3A3A : 0xFF3C2525);
        context.method_51433(field_22793, "Cancel", cancelX + (90 - field_22793.method_1727("Cancel")) / 2, cancelY + 4, 0xFFFFCCCC, false);
    }

    /**
     * Renames only when the trimmed text is not blank; in every case the overlay then closes
     * through cancelRename.
     */
    private void confirmRename() {
        if (renamingModelEntry != null && renameTextField != null) {
            String newName = renameTextField.method_1882().trim();
            // A blank name keeps the model's current name.
            if (!newName.isBlank()) {
                CustomEntityModelRegistry.getInstance().renameModel(renamingModelEntry.modelId(), newName);
            }
        }
        // Closing runs whether or not a rename happened.
        cancelRename();
    }

    /**
     * Clears the overlay state and rebuilds the screen so the models tab is recreated after the
     * overlay closes.
     */
    private void cancelRename() {
        renamingModelEntry = null;
        renameTextField = null;
        method_37067();
        method_25426();
    }
}
