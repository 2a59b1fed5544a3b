/*
 * Builds and drives the pose tab of the mannequin editor. It has a scrollable left sidebar with
 * part selection, rotation sliders, world-position fields, scale, snapping, state toggles and an
 * actions menu. A column of equipment slot entries sits near the right edge, with item-state and
 * equipment pickers that can stack up to three layers. initWidgets creates the widgets and
 * registers them with the host PoseScreen. The public tick, render, click, scroll and key methods
 * then keep them in step, and each handler returns true when it consumed the event. Edits usually
 * loop over ClientPoseState.getOperationTargetEntities, changing each target locally and then
 * sending a payload for it. Open popups are modelled as non-null fields, clicks go to the
 * innermost layer first, and typed positions are committed inside one undo transaction.
 */
package com.zenridor.mannequin.client.ui.components.pose;

import com.zenridor.mannequin.client.BlockPickerScreen;
import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.NpcModelSupport;
import com.zenridor.mannequin.client.ParticleSettingsScreen;
import com.zenridor.mannequin.client.PoseScreen;
import com.zenridor.mannequin.client.config.PoselyConfig;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.client.ui.EquipmentSelectionHelper;
import com.zenridor.mannequin.client.ui.ItemStateHelper;
import com.zenridor.mannequin.client.ui.components.shared.SectionTitleRenderer;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.BulkDeletePayload;
import com.zenridor.mannequin.network.packet.BulkDuplicatePayload;
import com.zenridor.mannequin.network.packet.EquipmentPayload;
import com.zenridor.mannequin.network.packet.FacingPayload;
import com.zenridor.mannequin.network.packet.PosePayload;
import com.zenridor.mannequin.network.packet.TranslationPayload;
import com.zenridor.mannequin.util.EntityPositionUtil;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4185;

import org.joml.Vector3f;

/**
 * Widget references stay null until initWidgets runs, which is why the render and update methods
 * null-check them. Popup layers, the sidebar scroll offset and the undo-transaction flag are
 * instance fields. Snap settings, the selection and the actions-menu open flag are static fields
 * of ClientPoseState, read here on each use.
 */
@Environment(EnvType.CLIENT)
public class PoseTabPanel {

    /**
     * Selects which per-entity array resetCurrentPartAxis reads and writes. ROTATION goes through
     * getPoseData, setPoseData and PosePayload. TRANSLATION goes through getTranslationData,
     * setTranslationData and TranslationPayload.
     */
    @Environment(EnvType.CLIENT)
    private enum AxisChannelType {
        ROTATION,
        TRANSLATION
    }

    /* ── Layout / Rendering Configuration ── */
    private static final int ITEM_STATE_POPUP_SLOT_SIZE = 20;
    /**
     * The item-state popup is a single row of 20-pixel slots inside 2 pixels of padding, so three
     * states give 3*20+2*2 = 64 by 20+4 = 24 pixels. The gap is the space kept between the popup's
     * right edge and the equipment dock.
     */
    private static final int ITEM_STATE_POPUP_PADDING = 2;
    private static final int ITEM_STATE_POPUP_GAP = 8;

    private static final int EQUIPMENT_PICKER_SLOT_SIZE = 20;
    private static final int EQUIPMENT_PICKER_PADDING = 2;
    private static final int EQUIPMENT_PICKER_GAP = 8;
    /**
     * Column cap only: getEffectivePickerColumns narrows it to the number of choices, so five
     * choices give a five-wide main picker rather than eight.
     */
    private static final int EQUIPMENT_PICKER_COLUMNS = 8;
    /**
     * Rows past this limit are reached by scrolling, one row per scroll event in
     * handleMouseScrolled.
     */
    private static final int EQUIPMENT_PICKER_MAX_VISIBLE_ROWS = 6;
    /**
     * The trim and trim-material layers share this three-column cap and six-row limit, and reuse
     * the main picker's slot size and padding for layout and hit testing.
     */
    private static final int EQUIPMENT_TRIM_PICKER_COLUMNS = 3;
    private static final int EQUIPMENT_TRIM_PICKER_MAX_VISIBLE_ROWS = 6;

    /* ── Core Dependencies ── */
    private final PoseScreen poseScreen;
    /**
     * The primary mannequin. Dock labels, the visible slot list, the position fields and the items
     * drawn in the dock are all read from it, while most edits loop over the operation targets
     * instead.
     */
    private final PoseableEntity entity;
    /**
     * Set through setRig. It maps a part index and axis to a data index and supplies the part
     * count that gates Mirror Pose; resetCurrentPartAxis and menu item 7 check it for null.
     */
    private PoseRig rig;
    /**
     * Only its length is used in this class, as the wrap point when cyclePart steps past the last
     * part.
     */
    private String[] partNames;
    /**
     * Index 0 is handled as the root: getLimbWorldPos returns the entity position and
     * updateTranslationFromWorld writes root translation directly. A negative value turns off
     * field_22763 on the six reset controls.
     */
    private int currentPartIndex;
    /**
     * Supplied by initWidgets. It gets first refusal on clicks and scrolls and has updateLayout
     * called after every sidebar scroll.
     */
    private PartTreePanel partTreePanel;

    /* ── Widget Fields: Rotation & Translation ── */
    private EditableSlider sliderRotX, sliderRotY, sliderRotZ;
    /**
     * These fields show and accept world coordinates of the selected part's anchor, not stored
     * translation data; updateTranslationFromWorld converts a typed value back into data.
     */
    private net.minecraft.class_342 fieldTransX, fieldTransY, fieldTransZ;
    private EditableSlider sliderScale;

    /* ── Widget Fields: Snapping & State Toggles ── */
    private class_4185 moveSnapToggleButton, rotSnapToggleButton;
    /**
     * Step fields accept at most 8 characters; text that does not parse, or parses to zero or
     * less, leaves the previous step in ClientPoseState.
     */
    private net.minecraft.class_342 moveSnapStepField, rotSnapStepField;
    /**
     * State toggles label themselves ON, OFF or MIXED across all operation targets.
     * npcBreathingToggleButton stays null unless every target uses the player model.
     */
    private class_4185 npcSneakingToggleButton, npcHurtOverlayToggleButton;
    private class_4185 npcBreathingToggleButton, npcEntityFeaturesToggleButton;
    private class_4185 blockPickerButton;
    private class_4185 particleSettingsButton;

    /* ── Widget Fields: Actions & Reset ── */
    private class_4185 actionsMenuButton;
    /**
     * Each reset control zeroes one axis on every target part. updateTransformActionButtons and
     * applySidebarScroll both write their field_22763 flag.
     */
    private class_4185 resetRotXButton, resetRotYButton, resetRotZButton;
    private class_4185 resetTransXButton, resetTransYButton, resetTransZButton;
    private class_4185 partButton;
    private class_4185 partTreeToggleButton;
    /**
     * Kept out of sidebar scrolling by initSidebarScroll and handed to partTreePanel through
     * setWidgets instead.
     */
    private net.minecraft.class_342 partTreeSearchField;

    /* ── State Flags ── */
    private boolean isUpdatingFields;
    /**
     * True while an undo transaction opened by commitSingleTranslationField or by an edit in a
     * position field is open. Three paths
     * close it: key 257 in handleKeyPressed, tick once no position field has focus, and
     * onScreenRemoved. Each beginUndoTransaction here is matched by one endUndoTransaction.
     */
    private boolean translationInputTransactionActive;

    /**
     * A label plus an optional second line returned by the nested picker renderers, so
     * renderEquipmentPicker can draw just one tooltip, for the innermost hovered layer, after all
     * layers are painted.
     */
    @Environment(EnvType.CLIENT)
    private record PickerTooltip(String text, String subtitle) {
    }

    /* ── Popup States ── */
    private net.minecraft.class_1304 itemStatePopupSlot = null;
    /**
     * Top-left of the item-state popup, fixed when the popup opens: left of the dock and level
     * with the slot's dock entry.
     */
    private int itemStatePopupX;
    private int itemStatePopupY;
    /**
     * Non-null together with itemStatePopupSlot only while the popup is open; any click while it
     * is open clears both.
     */
    private java.util.List<ItemStateHelper.ItemState> itemStatePopupStates = null;
    /**
     * The slot edited by all three picker layers. The trim and material layers apply their choices
     * to this slot, so it stays set while they are open.
     */
    private net.minecraft.class_1304 equipmentPickerSlot = null;
    private int equipmentPickerX;
    private int equipmentPickerY;
    /**
     * First visible row of the main picker. handleMouseScrolled keeps it within 0 to totalRows
     * minus visibleRows, and opening or closing the picker resets it to 0.
     */
    private int equipmentPickerScrollRow = 0;
    /**
     * A null list means the main picker is closed. The trim layer opens only from a main-picker
     * click and the material layer only from a trim-layer click, so the layers nest in that order.
     */
    private java.util.List<EquipmentSelectionHelper.EquipmentChoice> equipmentPickerChoices = null;
    private int equipmentTrimPickerX;
    private int equipmentTrimPickerY;
    private int equipmentTrimPickerScrollRow = 0;
    private java.util.List<EquipmentSelectionHelper.EquipmentChoice> equipmentTrimPickerChoices = null;
    /**
     * The material layer is centred over the trim layer, in the same way the trim layer is centred
     * over the main picker.
     */
    private int equipmentTrimMaterialPickerX;
    private int equipmentTrimMaterialPickerY;
    private int equipmentTrimMaterialPickerScrollRow = 0;
    private java.util.List<EquipmentSelectionHelper.EquipmentChoice> equipmentTrimMaterialPickerChoices = null;

    /* ── Sidebar Scroll State ── */
    private int sidebarScrollOffset = 0;
    /**
     * The Y just below the Actions toggle, recorded by buildActionsSection. The sidebar can scroll
     * only while this exceeds the screen height, and by at most that difference.
     */
    private int sidebarContentBottom = 0;
    /**
     * Widgets moved by sidebar scrolling, collected once in initSidebarScroll.
     */
    private final java.util.List<class_339> sidebarScrollWidgets = new java.util.ArrayList<>();
    /**
     * Unscrolled Y of each scrolled widget, keyed by reference identity. applySidebarScroll always
     * derives the new Y from this base, so repeated scrolls never accumulate drift.
     */
    private final java.util.IdentityHashMap<class_339, Integer> sidebarBaseY = new java.util.IdentityHashMap<>();

    /* ── Menu Dimensions ── */
    private static final int ACTIONS_MENU_ROW_HEIGHT = 20;
    /**
     * Rows are 20 pixels high with 3 between, and there are 4 pixels of padding above and below.
     * With 15 items that makes 15*23-3+8 = 350 pixels of menu height.
     */
    private static final int ACTIONS_MENU_ROW_GAP = 3;

    /**
     * Constructs the panel controller.
     *
     * @param poseScreen The host screen
     * @param entity     The primary selected mannequin
     */
    public PoseTabPanel(PoseScreen poseScreen, PoseableEntity entity) {
        // Only stores references; no widget exists until initWidgets runs.
        this.poseScreen = poseScreen;
        this.entity = entity;
    }

    /**
     * Updates the rig and part name labels.
     */
    public void setRig(PoseRig rig, String[] partNames) {
        this.rig = rig;
        this.partNames = partNames;
    }

    /**
     * Changes only this panel's copy. partTreePanel is not told, and the reset controls pick up
     * the change the next time updateTransformActionButtons runs, at the latest on the next tick.
     */
    public void setCurrentPartIndex(int currentPartIndex) {
        this.currentPartIndex = currentPartIndex;
    }

    /**
     * Layouts and initializes all interactive sidebar widgets and sections.
     */
    public void initWidgets(int sidebarX, int startY, PartTreePanel partTreePanel) {
        // Order matters: each build step advances the shared layout cursor, so sections stack top
        // to bottom in call order. initSidebarScroll must follow the last sidebar step, because it
        // scans the host's children only once.
        this.partTreePanel = partTreePanel;
        // The layout cursor starts 4 pixels below startY, and every build step reads and advances
        // the same instance.
        PoseSidebarLayout layout = new PoseSidebarLayout(sidebarX, startY + 4);

        buildSelectionSection(layout);
        buildRotationSection(layout);
        buildPositionSection(layout);
        buildScaleSection(layout);
        buildSnappingSection(layout);
        buildStateSection(layout);
        buildActionsSection(layout);

        // Runs before initEquipmentDock, so the scan sees only the widgets registered by the
        // sidebar build steps above.
        initSidebarScroll();
        initEquipmentDock();

        // Fills the position fields once now. After that, tick refreshes them, skipping any field
        // whose method_25367 is true, the same check isTypingIntoField uses.
        updateWorldCoordFields();
        updateTransformActionButtons();
    }

    /**
     * Lays partButton across the full content width with an 18-pixel toggle over its right end,
     * then creates the search field where the part list would start: 4 pixels below the button and
     * inset 6. The list width is the smaller of 240 and the space to 12 pixels from the screen's
     * right edge. Example: button x 8 on a 200-wide screen gives min(240, 180) = 180, so the
     * search field is 168 wide.
     */
    private void buildSelectionSection(PoseSidebarLayout layout) {
        int rowY = layout.beginSection();
        // Created with empty text; partTreePanel.updateButtonLabel supplies the label once
        // setWidgets has handed it over below.
        partButton = class_4185.method_46430(class_2561.method_43473(), b -> cyclePart())
                .method_46434(layout.contentX(), rowY, layout.contentWidth(), 20).method_46431();
        poseScreen.addScreenWidget(partButton);

        partTreeToggleButton = class_4185.method_46430(class_2561.method_43473(), b -> partTreePanel.toggleTree())
                .method_46434(layout.contentX() + layout.contentWidth() - 18, rowY + 1, 18, 18).method_46431();
        partTreeToggleButton.method_25350(0f);
        poseScreen.addScreenWidget(partTreeToggleButton);

        int initialPartListX = partButton.method_46426();
        int initialPartListY = partButton.method_46427() + partButton.method_25364() + 4;
        int initialPartListWidth = Math.min(240, poseScreen.getScreenWidth() - initialPartListX - 12);
        int initialSearchX = initialPartListX + 6;
        int initialSearchY = initialPartListY + 6;
        int initialSearchW = initialPartListWidth - 12;
        partTreeSearchField = new net.minecraft.class_342(poseScreen.method_64506(), initialSearchX, initialSearchY, initialSearchW, 16, class_2561.method_30163("Search parts"));
        partTreeSearchField.method_1880(64);
        partTreeSearchField.method_47404(poseScreen.placeholderText("Search parts..."));
        partTreeSearchField.method_1863(partTreePanel::onSearchChanged);
        partTreeSearchField.method_1862(false);
        poseScreen.addScreenWidget(partTreeSearchField);
        // The tree panel gets all three widgets before it rebuilds and relabels, since those calls
        // act on the part button, toggle and search field.
        partTreePanel.setWidgets(partButton, partTreeToggleButton, partTreeSearchField);
        partTreePanel.rebuild();
        partTreePanel.updateButtonLabel();
        partTreePanel.updateToggleLabel();

        layout.advanceControlRow();
        layout.endSection();
    }

    /**
     * Three rotation sliders are bound to axis indices 0, 1 and 2. Each has a 16-pixel reset
     * control placed 2 pixels lower, so it sits centred against the 20-pixel slider row.
     */
    private void buildRotationSection(PoseSidebarLayout layout) {
        int rowY = layout.beginSection();
        int axisResetX = layout.axisResetX();

        // Rotation sliders with per-axis reset buttons.
        sliderRotX = new EditableSlider(entity, poseScreen, layout.contentX(), rowY, layout.rotationControlWidth(), 20,
                "Pitch (X)", 0, false);
        poseScreen.addScreenWidget(sliderRotX);
        resetRotXButton = createAxisResetButton(axisResetX, rowY + 2,
                b -> resetCurrentPartRotationAxis(0));
        poseScreen.addScreenWidget(resetRotXButton);
        layout.advanceControlRow();
        // Each row reads the cursor after advancing it, so row spacing is decided by
        // PoseSidebarLayout and not by this method.
        rowY = layout.currentY();

        sliderRotY = new EditableSlider(entity, poseScreen, layout.contentX(), rowY, layout.rotationControlWidth(), 20,
                "Yaw (Y)", 1, false);
        poseScreen.addScreenWidget(sliderRotY);
        resetRotYButton = createAxisResetButton(axisResetX, rowY + 2,
                b -> resetCurrentPartRotationAxis(1));
        poseScreen.addScreenWidget(resetRotYButton);
        layout.advanceControlRow();
        rowY = layout.currentY();

        sliderRotZ = new EditableSlider(entity, poseScreen, layout.contentX(), rowY, layout.rotationControlWidth(), 20,
                "Roll (Z)", 2, false);
        poseScreen.addScreenWidget(sliderRotZ);
        resetRotZButton = createAxisResetButton(axisResetX, rowY + 2,
                b -> resetCurrentPartRotationAxis(2));
        poseScreen.addScreenWidget(resetRotZButton);
        layout.advanceControlRow();
        layout.endSection();
    }

    /**
     * Three 16-pixel world-coordinate fields, each wired to onTranslationFieldEdited so that the
     * first user edit opens an undo transaction. The reset controls share the field's Y because
     * both are 16 high.
     */
    private void buildPositionSection(PoseSidebarLayout layout) {
        int rowY = layout.beginSection();
        int fieldX = layout.translationFieldX();
        int fieldWidth = layout.translationFieldWidth();
        int resetX = layout.translationResetX();

        // Position fields with per-axis reset buttons.
        fieldTransX = new net.minecraft.class_342(poseScreen.method_64506(), fieldX, rowY, fieldWidth, 16,
                class_2561.method_30163("X"));
        // Uses the same value that drawAxisFieldLabels uses for its X label, so field and label
        // match; Y and Z pair up the same way.
        fieldTransX.method_1868(0xFFFF5555);
        fieldTransX.method_1863(this::onTranslationFieldEdited);
        poseScreen.addScreenWidget(fieldTransX);
        resetTransXButton = createAxisResetButton(resetX, rowY,
                b -> resetCurrentPartTranslationAxis(0));
        poseScreen.addScreenWidget(resetTransXButton);
        // drawAxisFieldLabels places its labels 20 pixels apart from the first field's Y, so
        // changing this row step means changing those offsets as well.
        layout.advanceFieldRow();
        rowY = layout.currentY();

        fieldTransY = new net.minecraft.class_342(poseScreen.method_64506(), fieldX, rowY, fieldWidth, 16,
                class_2561.method_30163("Y"));
        fieldTransY.method_1868(0xFF55FF55);
        fieldTransY.method_1863(this::onTranslationFieldEdited);
        poseScreen.addScreenWidget(fieldTransY);
        resetTransYButton = createAxisResetButton(resetX, rowY,
                b -> resetCurrentPartTranslationAxis(1));
        poseScreen.addScreenWidget(resetTransYButton);
        layout.advanceFieldRow();
        rowY = layout.currentY();

        fieldTransZ = new net.minecraft.class_342(poseScreen.method_64506(), fieldX, rowY, fieldWidth, 16,
                class_2561.method_30163("Z"));
        fieldTransZ.method_1868(0xFF5555FF);
        fieldTransZ.method_1863(this::onTranslationFieldEdited);
        poseScreen.addScreenWidget(fieldTransZ);
        resetTransZButton = createAxisResetButton(resetX, rowY,
                b -> resetCurrentPartTranslationAxis(2));
        poseScreen.addScreenWidget(resetTransZButton);
        layout.advanceFieldRow();
        layout.endSection();
    }

    /**
     * The scale slider passes axis -1 and true, where the rotation sliders pass 0, 1 or 2 and
     * false.
     */
    private void buildScaleSection(PoseSidebarLayout layout) {
        int rowY = layout.beginSection();
        sliderScale = new EditableSlider(entity, poseScreen, layout.contentX(), rowY, layout.contentWidth(), 20,
                "Scale", -1, true);
        poseScreen.addScreenWidget(sliderScale);
        layout.advanceControlRow();
        layout.endSection();
    }

    /**
     * The toggles flip static flags in ClientPoseState and relabel both controls. The step fields
     * are seeded from the current settings, and each edit re-parses the whole text.
     */
    private void buildSnappingSection(PoseSidebarLayout layout) {
        int rowY = layout.beginSection();
        int btnH = 20;

        // Snap toggles and step configuration.
        moveSnapToggleButton = class_4185.method_46430(class_2561.method_30163("Move Snap"), button -> {
            ClientPoseState.translationSnapEnabled = !ClientPoseState.translationSnapEnabled;
            updateSnapButtonLabels();
        }).method_46434(layout.contentX(), rowY, PoseSidebarLayout.SNAP_TOGGLE_WIDTH, btnH).method_46431();
        poseScreen.addScreenWidget(moveSnapToggleButton);

        moveSnapStepField = new net.minecraft.class_342(poseScreen.method_64506(), layout.snapFieldX(), rowY + 2, layout.snapFieldWidth(), 16, class_2561.method_30163("Move step"));
        moveSnapStepField.method_1880(8);
        // The text is seeded before the change listener is attached on the next line, so seeding
        // never writes the rounded value back. A step of 0.0625 shows as 0.063 but stays 0.0625
        // until the user edits the field.
        moveSnapStepField.method_1852(String.format("%.3f", ClientPoseState.translationSnapStep));
        moveSnapStepField.method_1863(this::onMoveSnapStepChanged);
        poseScreen.addScreenWidget(moveSnapStepField);
        layout.advanceControlRow();
        rowY = layout.currentY();

        rotSnapToggleButton = class_4185.method_46430(class_2561.method_30163("Rotate Snap"), button -> {
            ClientPoseState.rotationSnapEnabled = !ClientPoseState.rotationSnapEnabled;
            updateSnapButtonLabels();
        }).method_46434(layout.contentX(), rowY, PoseSidebarLayout.SNAP_TOGGLE_WIDTH, btnH).method_46431();
        poseScreen.addScreenWidget(rotSnapToggleButton);

        rotSnapStepField = new net.minecraft.class_342(poseScreen.method_64506(), layout.snapFieldX(), rowY + 2, layout.snapFieldWidth(), 16, class_2561.method_30163("Rot step"));
        rotSnapStepField.method_1880(8);
        // Seeded to one decimal, before the listener is attached, for the same reason as the move
        // step field.
        rotSnapStepField.method_1852(String.format("%.1f", ClientPoseState.rotationSnapDegrees));
        rotSnapStepField.method_1863(this::onRotSnapStepChanged);
        poseScreen.addScreenWidget(rotSnapStepField);
        // Called once both toggles exist, so their initial text reads ON or OFF.
        updateSnapButtonLabels();
        layout.advanceControlRow();
        layout.endSection();
    }

    /**
     * Stacks the mannequin property toggles. The Breathing row is added only when
     * showBreathingToggle holds, and when it is absent the rows below it move up one row.
     */
    private void buildStateSection(PoseSidebarLayout layout) {
        int rowY = layout.beginSection();
        int btnH = 20;

        // Mannequin state toggles.
        npcSneakingToggleButton = class_4185.method_46430(class_2561.method_30163("Sneaking"), b -> toggleNpcSneaking())
                .method_46434(layout.contentX(), rowY, layout.contentWidth(), btnH).method_46431();
        poseScreen.addScreenWidget(npcSneakingToggleButton);
        layout.advanceControlRow();
        rowY = layout.currentY();

        npcHurtOverlayToggleButton = class_4185.method_46430(class_2561.method_30163("Hurt Overlay"), b -> toggleNpcHurtOverlay())
                .method_46434(layout.contentX(), rowY, layout.contentWidth(), btnH).method_46431();
        poseScreen.addScreenWidget(npcHurtOverlayToggleButton);
        layout.advanceControlRow();
        if (showBreathingToggle()) {
            rowY = layout.currentY();
            npcBreathingToggleButton = class_4185.method_46430(class_2561.method_30163("Breathing"), b -> toggleNpcBreathing())
                    .method_46434(layout.contentX(), rowY, layout.contentWidth(), btnH).method_46431();
            poseScreen.addScreenWidget(npcBreathingToggleButton);
            layout.advanceControlRow();
        } else {
            // Set to null explicitly so that no reference from an earlier build survives;
            // updateNpcPropertyButtonLabels skips a null button.
            npcBreathingToggleButton = null;
        }
        rowY = layout.currentY();

        npcEntityFeaturesToggleButton = class_4185.method_46430(class_2561.method_30163("Entity Features"), b -> toggleNpcEntityFeatures())
                .method_46434(layout.contentX(), rowY, layout.contentWidth(), btnH).method_46431();
        poseScreen.addScreenWidget(npcEntityFeaturesToggleButton);
        // Labels are set once every toggle exists; tick refreshes them afterwards as the targets
        // change.
        updateNpcPropertyButtonLabels();
        layout.advanceControlRow();

        if (showDisplayModelControls() && entity.getNpcModelType() == NpcModelType.BLOCK_DISPLAY.id()) {
            rowY = layout.currentY();
            blockPickerButton = class_4185.method_46430(class_2561.method_30163("Choose Block"),
                            b -> class_310.method_1551().method_1507(new BlockPickerScreen(poseScreen, entity)))
                    .method_46434(layout.contentX(), rowY, layout.contentWidth(), btnH).method_46431();
            poseScreen.addScreenWidget(blockPickerButton);
            layout.advanceControlRow();
        } else if (showDisplayModelControls() && entity.getNpcModelType() == NpcModelType.PARTICLE_EMITTER.id()) {
            rowY = layout.currentY();
            particleSettingsButton = class_4185.method_46430(class_2561.method_30163("Particle Settings"),
                            b -> class_310.method_1551().method_1507(new ParticleSettingsScreen(poseScreen, entity)))
                    .method_46434(layout.contentX(), rowY, layout.contentWidth(), btnH).method_46431();
            poseScreen.addScreenWidget(particleSettingsButton);
            layout.advanceControlRow();
        }

        layout.endSection();
    }

    private static boolean showDisplayModelControls() {
        // Display-model controls (Choose Block / Particle Settings) are currently disabled.
        return false;
    }

    /**
     * True only when every operation target is non-null and uses the player model. With no targets
     * it checks the primary entity instead, and one non-player in a mixed selection hides the row
     * for all.
     */
    private boolean showBreathingToggle() {
        java.util.List<PoseableEntity> selectedEntities = ClientPoseState.getOperationTargetEntities();
        if (selectedEntities.isEmpty()) selectedEntities = java.util.List.of(entity);
        for (PoseableEntity selectedEntity : selectedEntities) {
            if (selectedEntity == null || !supportsBreathingToggle(selectedEntity.getNpcModelType())) return false;
        }
        return true;
    }

    private static boolean supportsBreathingToggle(int modelType) {
        return modelType == NpcModelType.PLAYER.id();
    }

    /**
     * Adds only the menu toggle; the menu itself is drawn as an overlay by renderActionsMenu. No
     * endSection follows, and the cursor after this row becomes the content bottom that limits
     * sidebar scrolling.
     */
    private void buildActionsSection(PoseSidebarLayout layout) {
        int rowY = layout.beginSection();
        int btnH = 20;

        actionsMenuButton = class_4185.method_46430(class_2561.method_30163("Show Actions"), b -> toggleActionsMenu())
                .method_46434(layout.contentX(), rowY, layout.contentWidth(), btnH).method_46431();
        poseScreen.addScreenWidget(actionsMenuButton);
        layout.advanceControlRow();
        sidebarContentBottom = layout.currentY();
    }

    /**
     * Every reset control is 16 by 16 with the text R; callers choose the Y that lines it up with
     * its row.
     */
    private class_4185 createAxisResetButton(int x, int y, class_4185.class_4241 action) {
        return class_4185.method_46430(class_2561.method_30163("R"), action)
                .method_46434(x, y, 16, 16).method_46431();
    }

    /**
     * Collects each host child of type class_339 whose X is left of SIDEBAR_WIDTH and whose Y is
     * at or below partButton's top, except the search field, and records its unscrolled Y.
     * Clearing both collections first means a repeat call starts fresh instead of registering
     * widgets twice.
     */
    private void initSidebarScroll() {
        sidebarScrollWidgets.clear();
        sidebarBaseY.clear();
        int scrollableMinY = partButton.method_46427();
        for (class_364 child : poseScreen.method_25396()) {
            if (!(child instanceof class_339 cw)) continue;
            if (cw.method_46426() >= PoseSidebarLayout.SIDEBAR_WIDTH || cw.method_46427() < scrollableMinY) continue;
            // The search field is excluded so scrolling never moves it; partTreePanel.updateLayout
            // runs after each scroll instead.
            if (cw == partTreeSearchField) continue;
            sidebarScrollWidgets.add(cw);
            sidebarBaseY.put(cw, cw.method_46427());
        }
        // Applies the stored offset right away, which also sets the flags of widgets that already
        // lie outside the visible band.
        applySidebarScroll();
    }

    /**
     * Adds one entry per visible slot in a column 106 pixels in from the screen's right edge, at
     * the Y given by getEquipButtonY.
     */
    private void initEquipmentDock() {
        int equipX = getEquipDockX();
        for (net.minecraft.class_1304 slot : getActiveEquipSlots()) {
            addEquipButton(equipX, getEquipButtonY(slot), slot, getEquipButtonLabel(slot));
        }
    }

    private int getEquipDockX() {
        return poseScreen.getScreenWidth() - 106;
    }

    /**
     * Centres a column of 20-pixel entries spaced 25 apart. n slots span (n-1)*25+20 pixels, so
     * six slots span 145 and the column starts at height/2 - 72.
     */
    private int getEquipDockY() {
        int totalHeight = (getActiveEquipSlots().size() - 1) * 25 + 20;
        return poseScreen.getScreenHeight() / 2 - totalHeight / 2;
    }

    /**
     * Recomputed from the primary entity and the current rig on every call. Dock drawing, hit
     * testing and popup placement all go through it.
     */
    private java.util.List<net.minecraft.class_1304> getActiveEquipSlots() {
        return EquipmentSelectionHelper.getVisibleSlots(entity, rig);
    }

    /**
     * A slot missing from the visible list falls back to the dock's top Y. Otherwise entries sit
     * 25 apart, so index 2 is 50 pixels below the top.
     */
    private int getEquipButtonY(net.minecraft.class_1304 slot) {
        int index = getActiveEquipSlots().indexOf(slot);
        if (index < 0) return getEquipDockY();
        return getEquipDockY() + index * 25;
    }

    /**
     * Labels follow the primary entity's model type. The chest slot reads Collar when
     * NpcModelSupport reports a dye collar, and the body slot reads Harness for isHappyGhast,
     * otherwise a model-specific name. Unlisted slots fall back to their method_5923 string.
     */
    private String getEquipButtonLabel(net.minecraft.class_1304 slot) {
        int modelType = entity.getNpcModelType();
        return switch (slot) {
            case field_6169 -> "Helmet";
            case field_6174 -> NpcModelSupport.supportsDyeCollar(modelType) ? "Collar" : "Chest";
            case field_6172 -> "Leggings";
            case field_6166 -> "Boots";
            case field_48824 -> isHappyGhast() ? "Harness" : getBodySlotLabel(modelType);
            case field_55946 -> "Saddle";
            case field_6173 -> "Main Hand";
            case field_6171 -> "Off-Hand";
            default -> slot.method_5923();
        };
    }

    /**
     * Horse and wolf models show Armor, llama and trader llama show Carpet, and every other model
     * shows Body.
     */
    private static String getBodySlotLabel(int modelType) {
        if (modelType == NpcModelType.HORSE.id() || modelType == NpcModelType.WOLF.id()) return "Armor";
        if (modelType == NpcModelType.LLAMA.id() || modelType == NpcModelType.TRADER_LLAMA.id()) return "Carpet";
        return "Body";
    }

    /**
     * Each entry captures its slot for handleEquipButtonPressed. Its size comes from
     * PoseSidebarLayout, the same constants getEquipSlotAt tests against.
     */
    private void addEquipButton(int x, int y, net.minecraft.class_1304 slot, String label) {
        class_4185 btn = class_4185.method_46430(class_2561.method_30163(label),
                b -> handleEquipButtonPressed(slot))
                .method_46434(x, y, PoseSidebarLayout.EQUIP_BUTTON_WIDTH, PoseSidebarLayout.EQUIP_BUTTON_HEIGHT).method_46431();
        poseScreen.addScreenWidget(btn);
    }

    /**
     * Ghast model with variant 1; used only to relabel the body slot as Harness.
     */
    private boolean isHappyGhast() {
        return entity.getNpcModelType() == NpcModelType.GHAST.id() && entity.getNpcVariant() == 1;
    }

    private static boolean isHarnessItem(class_1799 stack) {
        if (stack.method_7960()) return false;
        return net.minecraft.class_7923.field_41178.method_10221(stack.method_7909()).method_12832().endsWith("_harness");
    }

    /**
     * Draws only section titles and axis labels, since the widgets are registered with the host.
     * Each title sits SECTION_TITLE_OFFSET above the first widget of its section, whose Y already
     * includes the scroll offset, so titles scroll with the content.
     */
    public void renderSidebar(class_332 context, int mouseX, int mouseY) {
        // Clip the sidebar content below the top UI.
        context.method_44379(0, PoseSidebarLayout.SIDEBAR_SCROLL_TOP, PoseSidebarLayout.SIDEBAR_WIDTH, poseScreen.getScreenHeight());

        int titleX = PoseSidebarLayout.SECTION_TITLE_X;

        // Section titles.
        if (partButton != null)
            SectionTitleRenderer.draw(context, poseScreen.method_64506(), "Selection", titleX, partButton.method_46427() - PoseSidebarLayout.SECTION_TITLE_OFFSET);
        if (sliderRotX != null)
            SectionTitleRenderer.draw(context, poseScreen.method_64506(), "Rotation", titleX, sliderRotX.method_46427() - PoseSidebarLayout.SECTION_TITLE_OFFSET);
        if (fieldTransX != null) {
            SectionTitleRenderer.draw(context, poseScreen.method_64506(), "Position", titleX, fieldTransX.method_46427() - PoseSidebarLayout.SECTION_TITLE_OFFSET);
            drawAxisFieldLabels(context, fieldTransX.method_46427());
        }
        if (sliderScale != null)
            SectionTitleRenderer.draw(context, poseScreen.method_64506(), "Scale", titleX, sliderScale.method_46427() - PoseSidebarLayout.SECTION_TITLE_OFFSET);
        if (moveSnapToggleButton != null)
            SectionTitleRenderer.draw(context, poseScreen.method_64506(), "Snapping", titleX, moveSnapToggleButton.method_46427() - PoseSidebarLayout.SECTION_TITLE_OFFSET);
        if (npcSneakingToggleButton != null)
            SectionTitleRenderer.draw(context, poseScreen.method_64506(), "State", titleX, npcSneakingToggleButton.method_46427() - PoseSidebarLayout.SECTION_TITLE_OFFSET);
        if (actionsMenuButton != null)
            SectionTitleRenderer.draw(context, poseScreen.method_64506(), "Actions", titleX, actionsMenuButton.method_46427() - PoseSidebarLayout.SECTION_TITLE_OFFSET);
        context.method_44380();
    }

    /**
     * Paints in a fixed order, each layer after the one below it: dock items, actions menu,
     * item-state popup, then the equipment picker with its nested layers.
     */
    public void renderOverlays(class_332 context, int mouseX, int mouseY) {
        int equipX = getEquipDockX();
        for (net.minecraft.class_1304 slot : getActiveEquipSlots()) {
            drawEquippedItem(context, slot, equipX, getEquipButtonY(slot));
        }
        if (isActionsMenuOpen()) {
            renderActionsMenu(context, mouseX, mouseY);
        }

        if (itemStatePopupSlot != null && itemStatePopupStates != null) {
            renderItemStatePopup(context, mouseX, mouseY);
        }
        if (equipmentPickerSlot != null && equipmentPickerChoices != null) {
            renderEquipmentPicker(context, mouseX, mouseY);
        }
    }

    /**
     * Labels sit at x 14, 4 pixels below each field's top and 20 pixels apart. labelStartY is the
     * scrolled Y of the X field, so the labels follow scrolling.
     */
    private void drawAxisFieldLabels(class_332 context, int labelStartY) {
        int labelX = 14;
        SectionTitleRenderer.drawStroked(context, poseScreen.method_64506(), "X", labelX, labelStartY + 4, 0xFFFF5555);
        SectionTitleRenderer.drawStroked(context, poseScreen.method_64506(), "Y", labelX, labelStartY + 24, 0xFF55FF55);
        SectionTitleRenderer.drawStroked(context, poseScreen.method_64506(), "Z", labelX, labelStartY + 44, 0xFF5555FF);
    }

    /**
     * The item goes 2 pixels below the entry's top; an empty slot draws nothing.
     */
    private void drawEquippedItem(class_332 context, net.minecraft.class_1304 slot, int x, int y) {
        net.minecraft.class_1799 stack = entity.method_6118(slot);
        if (!stack.method_7960()) {
            context.method_51427(stack, x, y + 2);
        }
    }

    /**
     * Draws one slot per state from left to right and marks the state whose id matches
     * ItemStateHelper.getCurrentState of the primary entity's stack. Each preview is that stack
     * with the slot's state applied.
     */
    private void renderItemStatePopup(class_332 context, int mouseX, int mouseY) {
        if (itemStatePopupStates == null || itemStatePopupSlot == null) return;

        int count = itemStatePopupStates.size();
        int px = itemStatePopupX;
        int py = itemStatePopupY;

        int popupW = getItemStatePopupWidth(count);
        int popupH = getItemStatePopupHeight();

        // Popup border
        context.method_25294(px - 1, py - 1, px + popupW + 1, py + popupH + 1, 0xFF3A3A3A);
        // Popup background
        context.method_25294(px, py, px + popupW, py + popupH, 0xFF1A1A1A);

        net.minecraft.class_1799 equipped = entity.method_6118(itemStatePopupSlot);
        int currentState = ItemStateHelper.getCurrentState(equipped);

        for (int i = 0; i < count; i++) {
            ItemStateHelper.ItemState state = itemStatePopupStates.get(i);
            // Slot i starts at px + 2 + i*20, so the third slot (i = 2) begins 42 pixels right of
            // the popup's left edge.
            int sx = px + ITEM_STATE_POPUP_PADDING + i * ITEM_STATE_POPUP_SLOT_SIZE;
            int sy = py + ITEM_STATE_POPUP_PADDING;

            boolean hovered = mouseX >= sx && mouseX < sx + ITEM_STATE_POPUP_SLOT_SIZE && mouseY >= sy && mouseY < sy + ITEM_STATE_POPUP_SLOT_SIZE;
            boolean active = state.id() == currentState;

            // Active wins over hovered for the background, so hovering the current state keeps its
            // highlight.
            int bg = active ? 0xFF334466 : (hovered ? 0xFF2A2A2A : 0xFF1E1E1E);
            context.method_25294(sx, sy, sx + ITEM_STATE_POPUP_SLOT_SIZE, sy + ITEM_STATE_POPUP_SLOT_SIZE, bg);

            // Active state highlight border
            if (active) {
                context.method_25294(sx, sy, sx + ITEM_STATE_POPUP_SLOT_SIZE, sy + 1, 0xFF55AAFF);
                context.method_25294(sx, sy + ITEM_STATE_POPUP_SLOT_SIZE - 1, sx + ITEM_STATE_POPUP_SLOT_SIZE, sy + ITEM_STATE_POPUP_SLOT_SIZE, 0xFF55AAFF);
                context.method_25294(sx, sy, sx + 1, sy + ITEM_STATE_POPUP_SLOT_SIZE, 0xFF55AAFF);
                context.method_25294(sx + ITEM_STATE_POPUP_SLOT_SIZE - 1, sy, sx + ITEM_STATE_POPUP_SLOT_SIZE, sy + ITEM_STATE_POPUP_SLOT_SIZE, 0xFF55AAFF);
            }

            net.minecraft.class_1799 preview = ItemStateHelper.applyState(equipped, state.id());
            int pullTicks = ItemStateHelper.getBowPullTicks(preview);
            // For previews with pull ticks, the entity's bow pull override is set to method_7935
            // minus those ticks only while this slot is drawn with the entity, then cleared at
            // once so no other render of the entity sees it.
            if (pullTicks > 0) {
                // The main-hand slot maps to one hand constant and every other slot to the other;
                // openHandItemStatePopup admits only the two hand slots.
                net.minecraft.class_1268 hand = itemStatePopupSlot == net.minecraft.class_1304.field_6173
                        ? net.minecraft.class_1268.field_5808
                        : net.minecraft.class_1268.field_5810;
                int maxUseTime = preview.method_7935(entity);
                entity.setBowPullOverride(hand, preview, maxUseTime - pullTicks);
                context.method_51423(entity, preview, sx + 2, sy + 2, 0);
                entity.clearBowPullOverride();
            } else {
                context.method_51427(preview, sx + 2, sy + 2);
            }

            if (hovered) {
                renderItemStateTooltip(context, mouseX, mouseY, state.name(), null);
            }
        }
    }

    /**
     * Uses the same width and height formulas as drawing, so hit testing and painting agree; a
     * closed popup never contains the point.
     */
    private boolean isInsideItemStatePopup(double mouseX, double mouseY) {
        if (itemStatePopupStates == null) return false;
        int popupW = getItemStatePopupWidth(itemStatePopupStates.size());
        int popupH = getItemStatePopupHeight();
        return mouseX >= itemStatePopupX && mouseX < itemStatePopupX + popupW && mouseY >= itemStatePopupY && mouseY < itemStatePopupY + popupH;
    }

    private int getItemStatePopupItemAt(double mouseX, double mouseY) {
        int px = itemStatePopupX + ITEM_STATE_POPUP_PADDING;
        int py = itemStatePopupY + ITEM_STATE_POPUP_PADDING;
        if (itemStatePopupStates == null) return -1;
        if (mouseY < py || mouseY >= py + ITEM_STATE_POPUP_SLOT_SIZE) return -1;
        // Floor rather than a cast: a point in the 2-pixel left padding gives (101-102)/20 =
        // -0.05, which floors to -1 and is rejected, where a cast would give slot 0. Example:
        // popup at x 100 and mouse at 145 give (145-102)/20 = 2.15, so slot 2.
        int idx = (int) Math.floor((mouseX - px) / ITEM_STATE_POPUP_SLOT_SIZE);
        return (idx >= 0 && idx < itemStatePopupStates.size()) ? idx : -1;
    }

    private int getItemStatePopupWidth(int count) {
        return count * ITEM_STATE_POPUP_SLOT_SIZE + ITEM_STATE_POPUP_PADDING * 2;
    }

    private int getItemStatePopupHeight() {
        return ITEM_STATE_POPUP_SLOT_SIZE + ITEM_STATE_POPUP_PADDING * 2;
    }

    /**
     * Applies the state to each operation target's own stack in the slot, skipping targets whose
     * slot is empty. Targets holding different items each get their own result, set locally and
     * then sent as an EquipmentPayload.
     */
    private void applyItemState(net.minecraft.class_1304 slot, int stateId) {
        for (PoseableEntity target : ClientPoseState.getOperationTargetEntities()) {
            net.minecraft.class_1799 equipped = target.method_6118(slot);
            if (equipped.method_7960()) continue;

            net.minecraft.class_1799 modified = ItemStateHelper.applyState(equipped, stateId);
            target.method_5673(slot, modified);

            ClientPlayNetworking.send(new EquipmentPayload(target.method_5628(), slot.method_5923(), modified));
        }
    }

    /**
     * Only the two hand slots qualify, and only when the primary entity's stack has at least two
     * states. Otherwise it returns false and the click falls through to the normal dock action.
     * Opening closes the equipment picker first, so the two never show together.
     */
    private boolean openHandItemStatePopup(net.minecraft.class_1304 slot) {
        if (slot != net.minecraft.class_1304.field_6173 && slot != net.minecraft.class_1304.field_6171) return false;
        net.minecraft.class_1799 equipped = entity.method_6118(slot);
        java.util.List<ItemStateHelper.ItemState> states = ItemStateHelper.getStates(equipped);
        if (states == null || states.size() <= 1) return false;

        closeEquipmentPicker();
        itemStatePopupSlot = slot;
        itemStatePopupStates = states;
        // Placed 8 pixels left of the dock: with the dock at x 394 and three states, x = 394 - 8 -
        // 64 = 322.
        itemStatePopupX = getEquipDockX() - ITEM_STATE_POPUP_GAP - getItemStatePopupWidth(states.size());
        itemStatePopupY = getEquipButtonY(slot);
        return true;
    }

    /**
     * Rejects by X first, then returns the first visible slot whose EQUIP_BUTTON_HEIGHT band,
     * starting at its entry Y, contains the point; points between bands return null.
     */
    private net.minecraft.class_1304 getEquipSlotAt(double mouseX, double mouseY) {
        int equipX = getEquipDockX();
        int btnW = PoseSidebarLayout.EQUIP_BUTTON_WIDTH;
        int btnH = PoseSidebarLayout.EQUIP_BUTTON_HEIGHT;

        if (mouseX < equipX || mouseX >= equipX + btnW) return null;
        for (net.minecraft.class_1304 slot : getActiveEquipSlots()) {
            int slotY = getEquipButtonY(slot);
            if (mouseY >= slotY && mouseY < slotY + btnH) {
                return slot;
            }
        }
        return null;
    }

    /**
     * The saddle slot toggles directly, the two hand slots take what client.field_1724 holds, and
     * every other slot opens the picker.
     */
    private void handleEquipButtonPressed(net.minecraft.class_1304 slot) {
        if (slot == net.minecraft.class_1304.field_55946) {
            toggleSaddle();
            return;
        }

        if (slot == net.minecraft.class_1304.field_6173 || slot == net.minecraft.class_1304.field_6171) {
            equipHeldItem(slot);
            return;
        }

        openEquipmentPicker(slot);
    }

    @SuppressWarnings("null")
    private void equipHeldItem(net.minecraft.class_1304 slot) {
        // Takes the stack from client.field_1724.method_6047(); for the off-hand slot, an empty
        // result falls back to method_6079(). Whatever results, even an empty stack, is applied to
        // every target. Does nothing when field_1724 is null.
        class_310 client = poseScreen.getClient();
        if (client.field_1724 == null) return;

        net.minecraft.class_1799 source = client.field_1724.method_6047();
        if (slot == net.minecraft.class_1304.field_6171 && source.method_7960()) {
            source = client.field_1724.method_6079();
        }
        applyEquipmentChoice(slot, source.method_7972());
    }

    /**
     * Reads only the primary entity. If its saddle slot is empty, every target gets a new
     * field_8175 stack; otherwise every target gets field_8037. Targets in mixed states all end up
     * matching the primary.
     */
    private void toggleSaddle() {
        net.minecraft.class_1799 next = entity.method_6118(net.minecraft.class_1304.field_55946).method_7960()
                ? new net.minecraft.class_1799(net.minecraft.class_1802.field_8175)
                : net.minecraft.class_1799.field_8037;
        applyEquipmentChoice(net.minecraft.class_1304.field_55946, next);
    }

    /**
     * Builds the choice list and inserts the custom-armour choice at index 1 when supported. With
     * one choice or none it closes any picker instead of opening. A fresh open resets both scroll
     * rows and drops any trim layer.
     */
    private void openEquipmentPicker(net.minecraft.class_1304 slot) {
        java.util.List<EquipmentSelectionHelper.EquipmentChoice> choices = EquipmentSelectionHelper.getPickerChoices(entity, slot);
        if (EquipmentSelectionHelper.supportsCustomArmorChoice(entity, slot)) {
            choices.add(1, EquipmentSelectionHelper.createCustomArmorChoice());
        }
        if (choices.size() <= 1) {
            closeEquipmentPicker();
            return;
        }

        equipmentPickerSlot = slot;
        equipmentPickerChoices = choices;
        equipmentPickerScrollRow = 0;
        equipmentTrimPickerChoices = null;
        equipmentTrimPickerScrollRow = 0;
        // The preferred X sits 8 pixels left of the dock. On a 200-wide screen the dock is at 94
        // and an eight-column picker is 164 wide, so the preferred 94-8-164 = -78 goes to
        // method_15340 with bounds 4 and max(4, 200-164-4) = 32.
        equipmentPickerX = class_3532.method_15340(
                getEquipDockX() - EQUIPMENT_PICKER_GAP - getEquipmentPickerWidth(),
                4,
                Math.max(4, poseScreen.getScreenWidth() - getEquipmentPickerWidth() - 4)
        );
        // The vertical bounds passed here are 4 and the screen height minus the picker height,
        // with no 4-pixel bottom margin as the X bounds have.
        equipmentPickerY = class_3532.method_15340(
                getEquipButtonY(slot),
                4,
                Math.max(4, poseScreen.getScreenHeight() - getEquipmentPickerHeight())
        );
    }

    /**
     * Clears all three layers together, so closing the main picker never leaves a nested layer
     * behind; every click that ends a picker interaction goes through here.
     */
    private void closeEquipmentPicker() {
        equipmentPickerSlot = null;
        equipmentPickerChoices = null;
        equipmentPickerScrollRow = 0;
        equipmentTrimPickerChoices = null;
        equipmentTrimPickerScrollRow = 0;
        equipmentTrimMaterialPickerChoices = null;
        equipmentTrimMaterialPickerScrollRow = 0;
    }

    /**
     * Returns the method_7972 result of client.field_1724.method_6047() only when the slot
     * supports a custom choice and isEligibleCustomArmorStack accepts that stack. Otherwise, or
     * with no field_1724, it returns field_8037. It never returns null.
     */
    private net.minecraft.class_1799 getCustomEquipmentPickerStack(net.minecraft.class_1304 slot) {
        if (!EquipmentSelectionHelper.supportsCustomArmorChoice(entity, slot)) return net.minecraft.class_1799.field_8037;
        class_310 client = poseScreen.getClient();
        if (client.field_1724 == null) return net.minecraft.class_1799.field_8037;

        net.minecraft.class_1799 held = client.field_1724.method_6047();
        return EquipmentSelectionHelper.isEligibleCustomArmorStack(entity, slot, held)
                ? held.method_7972()
                : net.minecraft.class_1799.field_8037;
    }

    /**
     * For an ordinary choice, returns the method_7972 result of its stack. For a held-item choice
     * there are three outcomes: the eligible held stack, null when something is held but not
     * eligible (the click then changes nothing), or field_8037 when nothing usable is held, which
     * the click applies.
     */
    private net.minecraft.class_1799 resolveEquipmentChoiceStack(
            net.minecraft.class_1304 slot,
            EquipmentSelectionHelper.EquipmentChoice choice
    ) {
        if (!choice.useMainHandForStack()) return choice.stack().method_7972();

        net.minecraft.class_1799 customStack = getCustomEquipmentPickerStack(slot);
        if (!customStack.method_7960()) return customStack;

        class_310 client = poseScreen.getClient();
        if (client.field_1724 != null && !client.field_1724.method_6047().method_7960()) return null;
        return net.minecraft.class_1799.field_8037;
    }

    /**
     * A held-item choice previews the eligible held stack, whose empty result becomes the
     * question-mark placeholder. Otherwise it uses previewStack, then stack, then a new field_8077
     * stack when both are empty.
     */
    private net.minecraft.class_1799 getEquipmentPickerPreviewStack(
            net.minecraft.class_1304 slot,
            EquipmentSelectionHelper.EquipmentChoice choice
    ) {
        if (choice.useMainHandForStack()) return getCustomEquipmentPickerStack(slot);
        return choice.previewStack().method_7960()
                ? (choice.stack().method_7960() ? new net.minecraft.class_1799(net.minecraft.class_1802.field_8077) : choice.stack())
                : choice.previewStack();
    }

    /**
     * True only for held-item choices with nothing eligible to show, whether the resolved stack is
     * null or empty.
     */
    private static boolean isQuestionMarkPlaceholder(EquipmentSelectionHelper.EquipmentChoice choice, net.minecraft.class_1799 stack) {
        return choice.useMainHandForStack() && (stack == null || stack.method_7960());
    }

    /**
     * Opens the second layer for a choice that allows more options, listing
     * getMoreOptionsPickerChoices for the choice's stack. It needs client.field_1687 and at least
     * two options, else it returns false; a button 1 click then just closes the picker.
     */
    private boolean openEquipmentTrimPicker(EquipmentSelectionHelper.EquipmentChoice choice) {
        class_310 client = poseScreen.getClient();
        if (client.field_1687 == null
                || !choice.allowMoreOptions()
                || !EquipmentSelectionHelper.canOpenMoreOptionsPicker(choice.stack())) return false;
        java.util.List<EquipmentSelectionHelper.EquipmentChoice> choices =
                EquipmentSelectionHelper.getMoreOptionsPickerChoices(client.field_1687.method_30349(), choice.stack());
        if (choices.size() <= 1) return false;

        equipmentTrimPickerChoices = choices;
        equipmentTrimPickerScrollRow = 0;
        equipmentTrimMaterialPickerChoices = null;
        equipmentTrimMaterialPickerScrollRow = 0;
        // Centred over the main picker: a 3-column layer (64 wide) over an 8-column picker (164
        // wide) at x 42 is placed at 42 + (164-64)/2 = 92, with bounds 4 and the screen width
        // minus 68.
        equipmentTrimPickerX = class_3532.method_15340(
                equipmentPickerX + (getEquipmentPickerWidth() - getEquipmentTrimPickerWidth()) / 2,
                4,
                Math.max(4, poseScreen.getScreenWidth() - getEquipmentTrimPickerWidth() - 4)
        );
        equipmentTrimPickerY = class_3532.method_15340(
                equipmentPickerY + (getEquipmentPickerHeight() - getEquipmentTrimPickerHeight()) / 2,
                4,
                Math.max(4, poseScreen.getScreenHeight() - getEquipmentTrimPickerHeight() - 4)
        );
        return true;
    }

    /**
     * Same preconditions as the trim layer, except that only an empty list is refused, so a single
     * option still opens this layer.
     */
    private boolean openEquipmentTrimMaterialPicker(EquipmentSelectionHelper.EquipmentChoice choice) {
        class_310 client = poseScreen.getClient();
        if (client.field_1687 == null
                || !choice.allowMoreOptions()
                || !EquipmentSelectionHelper.canOpenMoreOptionsPicker(choice.stack())) return false;
        java.util.List<EquipmentSelectionHelper.EquipmentChoice> choices =
                EquipmentSelectionHelper.getMoreOptionsPickerChoices(client.field_1687.method_30349(), choice.stack());
        if (choices.isEmpty()) return false;

        equipmentTrimMaterialPickerChoices = choices;
        equipmentTrimMaterialPickerScrollRow = 0;
        equipmentTrimMaterialPickerX = class_3532.method_15340(
                equipmentTrimPickerX + (getEquipmentTrimPickerWidth() - getEquipmentTrimMaterialPickerWidth()) / 2,
                4,
                Math.max(4, poseScreen.getScreenWidth() - getEquipmentTrimMaterialPickerWidth() - 4)
        );
        equipmentTrimMaterialPickerY = class_3532.method_15340(
                equipmentTrimPickerY + (getEquipmentTrimPickerHeight() - getEquipmentTrimMaterialPickerHeight()) / 2,
                4,
                Math.max(4, poseScreen.getScreenHeight() - getEquipmentTrimMaterialPickerHeight() - 4)
        );
        return true;
    }

    /**
     * Draws the window of choices from the scroll row down, marking a choice active when its
     * resolved stack matches the equipped one under class_1799.method_31577. An open trim layer
     * gets a translucent cover over the main picker before it is drawn, and the material layer
     * likewise covers the trim layer. Tooltips are gathered while painting and drawn last,
     * innermost layer first.
     */
    private void renderEquipmentPicker(class_332 context, int mouseX, int mouseY) {
        if (equipmentPickerChoices == null || equipmentPickerSlot == null) return;

        int px = equipmentPickerX;
        int py = equipmentPickerY;
        int popupW = getEquipmentPickerWidth();
        int popupH = getEquipmentPickerHeight();
        int visibleRows = getEquipmentPickerVisibleRows();
        int totalRows = getEquipmentPickerTotalRows();
        int columns = getEquipmentPickerColumns();

        context.method_25294(px - 1, py - 1, px + popupW + 1, py + popupH + 1, 0xFF3A3A3A);
        context.method_25294(px, py, px + popupW, py + popupH, 0xFF1A1A1A);
        if (totalRows > visibleRows) drawEquipmentPickerScrollbar(context, px, py, popupW, popupH, visibleRows, totalRows);

        net.minecraft.class_1799 equipped = entity.method_6118(equipmentPickerSlot);
        // With eight columns and scroll row 2, the first index is 16, and six visible rows reach
        // up to index 63 (exclusive bound 64) or the list's end.
        int firstIndex = equipmentPickerScrollRow * columns;
        int maxIndex = Math.min(equipmentPickerChoices.size(), firstIndex + visibleRows * columns);
        String hoveredTooltip = null;
        String hoveredTooltipSubtitle = null;
        for (int index = firstIndex; index < maxIndex; index++) {
            int visibleIndex = index - firstIndex;
            // Row and column come from the position within the visible window, not the list index,
            // so the first visible row is always drawn at the picker's top.
            int row = visibleIndex / columns;
            int col = visibleIndex % columns;
            int sx = px + EQUIPMENT_PICKER_PADDING + col * EQUIPMENT_PICKER_SLOT_SIZE;
            int sy = py + EQUIPMENT_PICKER_PADDING + row * EQUIPMENT_PICKER_SLOT_SIZE;
            EquipmentSelectionHelper.EquipmentChoice choice = equipmentPickerChoices.get(index);
            net.minecraft.class_1799 preview = getEquipmentPickerPreviewStack(equipmentPickerSlot, choice);

            boolean hovered = mouseX >= sx && mouseX < sx + EQUIPMENT_PICKER_SLOT_SIZE && mouseY >= sy && mouseY < sy + EQUIPMENT_PICKER_SLOT_SIZE;
            net.minecraft.class_1799 resolvedChoiceStack = resolveEquipmentChoiceStack(equipmentPickerSlot, choice);
            // A held-item choice is never active when its resolution is null or empty, even if the
            // slot itself is empty, so the placeholder slot is not highlighted.
            boolean active = resolvedChoiceStack != null
                    && (!choice.useMainHandForStack() || !resolvedChoiceStack.method_7960())
                    && net.minecraft.class_1799.method_31577(equipped, resolvedChoiceStack);
            int bg = active ? 0xFF334466 : (hovered ? 0xFF2A2A2A : 0xFF1E1E1E);
            context.method_25294(sx, sy, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + EQUIPMENT_PICKER_SLOT_SIZE, bg);

            if (active) {
                context.method_25294(sx, sy, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + 1, 0xFF55AAFF);
                context.method_25294(sx, sy + EQUIPMENT_PICKER_SLOT_SIZE - 1, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + EQUIPMENT_PICKER_SLOT_SIZE, 0xFF55AAFF);
                context.method_25294(sx, sy, sx + 1, sy + EQUIPMENT_PICKER_SLOT_SIZE, 0xFF55AAFF);
                context.method_25294(sx + EQUIPMENT_PICKER_SLOT_SIZE - 1, sy, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + EQUIPMENT_PICKER_SLOT_SIZE, 0xFF55AAFF);
            }
            if (isQuestionMarkPlaceholder(choice, preview)) {
                drawEquipmentPickerQuestionMark(context, sx, sy, hovered);
            } else {
                context.method_51427(preview, sx + EQUIPMENT_PICKER_PADDING, sy + EQUIPMENT_PICKER_PADDING);
            }
            boolean canOpenMoreOptionsPicker = choice.allowMoreOptions() && EquipmentSelectionHelper.canOpenMoreOptionsPicker(choice.stack());
            if (canOpenMoreOptionsPicker) {
                drawTrimPickerArrow(context, sx, sy);
            }

            // Main-layer hover text is dropped while the trim layer is open, because that layer
            // sits on top and supplies its own.
            if (hovered && equipmentTrimPickerChoices == null) {
                hoveredTooltip = choice.label();
                hoveredTooltipSubtitle = getEquipmentPickerTooltipSubtitle(choice, canOpenMoreOptionsPicker);
            }
        }

        PickerTooltip trimTooltip = null;
        PickerTooltip trimMaterialTooltip = null;
        if (equipmentTrimPickerChoices != null) {
            context.method_25294(px, py, px + popupW, py + popupH, 0xAA000000);
            trimTooltip = renderEquipmentTrimPicker(context, mouseX, mouseY);
            if (equipmentTrimMaterialPickerChoices != null) {
                context.method_25294(
                        equipmentTrimPickerX,
                        equipmentTrimPickerY,
                        equipmentTrimPickerX + getEquipmentTrimPickerWidth(),
                        equipmentTrimPickerY + getEquipmentTrimPickerHeight(),
                        0xAA000000
                );
                trimMaterialTooltip = renderEquipmentTrimMaterialPicker(context, mouseX, mouseY);
            }
        }

        // Only one tooltip is drawn, picked by depth: material layer, then trim layer, then main
        // picker.
        if (trimMaterialTooltip != null) {
            renderItemStateTooltip(context, mouseX, mouseY, trimMaterialTooltip.text(), trimMaterialTooltip.subtitle());
        } else if (trimTooltip != null) {
            renderItemStateTooltip(context, mouseX, mouseY, trimTooltip.text(), trimTooltip.subtitle());
        } else if (hoveredTooltip != null) {
            renderItemStateTooltip(context, mouseX, mouseY, hoveredTooltip, hoveredTooltipSubtitle);
        }
    }

    /**
     * Uses the same grid logic as the main picker, with its own origin, scroll row and
     * three-column cap. A choice is active when the equipped stack matches its stack. Returns the
     * hovered choice's tooltip, or null while the material layer is open.
     */
    private PickerTooltip renderEquipmentTrimPicker(class_332 context, int mouseX, int mouseY) {
        if (equipmentTrimPickerChoices == null || equipmentPickerSlot == null) return null;

        int px = equipmentTrimPickerX;
        int py = equipmentTrimPickerY;
        int popupW = getEquipmentTrimPickerWidth();
        int popupH = getEquipmentTrimPickerHeight();
        int visibleRows = getEquipmentTrimPickerVisibleRows();
        int totalRows = getEquipmentTrimPickerTotalRows();
        int columns = getEquipmentTrimPickerColumns();

        context.method_25294(px - 1, py - 1, px + popupW + 1, py + popupH + 1, 0xFF5A5A5A);
        context.method_25294(px, py, px + popupW, py + popupH, 0xFF151515);
        if (totalRows > visibleRows) drawEquipmentTrimPickerScrollbar(context, px, py, popupW, popupH, visibleRows, totalRows);

        net.minecraft.class_1799 equipped = entity.method_6118(equipmentPickerSlot);
        int firstIndex = equipmentTrimPickerScrollRow * columns;
        int maxIndex = Math.min(equipmentTrimPickerChoices.size(), firstIndex + visibleRows * columns);
        PickerTooltip hoveredTooltip = null;
        for (int index = firstIndex; index < maxIndex; index++) {
            int visibleIndex = index - firstIndex;
            int row = visibleIndex / columns;
            int col = visibleIndex % columns;
            int sx = px + EQUIPMENT_PICKER_PADDING + col * EQUIPMENT_PICKER_SLOT_SIZE;
            int sy = py + EQUIPMENT_PICKER_PADDING + row * EQUIPMENT_PICKER_SLOT_SIZE;
            EquipmentSelectionHelper.EquipmentChoice choice = equipmentTrimPickerChoices.get(index);
            // Falls back to the choice's stack when previewStack is empty; there is no placeholder
            // case in this layer.
            net.minecraft.class_1799 preview = choice.previewStack().method_7960() ? choice.stack() : choice.previewStack();

            boolean hovered = mouseX >= sx && mouseX < sx + EQUIPMENT_PICKER_SLOT_SIZE && mouseY >= sy && mouseY < sy + EQUIPMENT_PICKER_SLOT_SIZE;
            boolean active = net.minecraft.class_1799.method_31577(equipped, choice.stack());
            int bg = active ? 0xFF334466 : (hovered ? 0xFF2A2A2A : 0xFF1E1E1E);
            context.method_25294(sx, sy, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + EQUIPMENT_PICKER_SLOT_SIZE, bg);

            if (active) {
                context.method_25294(sx, sy, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + 1, 0xFF55AAFF);
                context.method_25294(sx, sy + EQUIPMENT_PICKER_SLOT_SIZE - 1, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + EQUIPMENT_PICKER_SLOT_SIZE, 0xFF55AAFF);
                context.method_25294(sx, sy, sx + 1, sy + EQUIPMENT_PICKER_SLOT_SIZE, 0xFF55AAFF);
                context.method_25294(sx + EQUIPMENT_PICKER_SLOT_SIZE - 1, sy, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + EQUIPMENT_PICKER_SLOT_SIZE, 0xFF55AAFF);
            }
            context.method_51427(preview, sx + EQUIPMENT_PICKER_PADDING, sy + EQUIPMENT_PICKER_PADDING);

            boolean canOpenMoreOptionsPicker = choice.allowMoreOptions() && EquipmentSelectionHelper.canOpenMoreOptionsPicker(choice.stack());
            if (canOpenMoreOptionsPicker) {
                drawTrimPickerArrow(context, sx, sy);
            }

            if (hovered && equipmentTrimMaterialPickerChoices == null) {
                hoveredTooltip = new PickerTooltip(
                        choice.label(),
                        getEquipmentPickerTooltipSubtitle(choice, canOpenMoreOptionsPicker)
                );
            }
        }
        return hoveredTooltip;
    }

    /**
     * Draws the innermost layer. No more-options arrow is drawn and tooltips carry no subtitle,
     * because any click on a slot here applies the choice.
     */
    private PickerTooltip renderEquipmentTrimMaterialPicker(class_332 context, int mouseX, int mouseY) {
        if (equipmentTrimMaterialPickerChoices == null || equipmentPickerSlot == null) return null;

        int px = equipmentTrimMaterialPickerX;
        int py = equipmentTrimMaterialPickerY;
        int popupW = getEquipmentTrimMaterialPickerWidth();
        int popupH = getEquipmentTrimMaterialPickerHeight();
        int visibleRows = getEquipmentTrimMaterialPickerVisibleRows();
        int totalRows = getEquipmentTrimMaterialPickerTotalRows();
        int columns = getEquipmentTrimMaterialPickerColumns();

        context.method_25294(px - 1, py - 1, px + popupW + 1, py + popupH + 1, 0xFF6A6A6A);
        context.method_25294(px, py, px + popupW, py + popupH, 0xFF101010);
        if (totalRows > visibleRows) drawEquipmentTrimMaterialPickerScrollbar(context, px, py, popupW, popupH, visibleRows, totalRows);

        net.minecraft.class_1799 equipped = entity.method_6118(equipmentPickerSlot);
        int firstIndex = equipmentTrimMaterialPickerScrollRow * columns;
        int maxIndex = Math.min(equipmentTrimMaterialPickerChoices.size(), firstIndex + visibleRows * columns);
        PickerTooltip hoveredTooltip = null;
        for (int index = firstIndex; index < maxIndex; index++) {
            int visibleIndex = index - firstIndex;
            int row = visibleIndex / columns;
            int col = visibleIndex % columns;
            int sx = px + EQUIPMENT_PICKER_PADDING + col * EQUIPMENT_PICKER_SLOT_SIZE;
            int sy = py + EQUIPMENT_PICKER_PADDING + row * EQUIPMENT_PICKER_SLOT_SIZE;
            EquipmentSelectionHelper.EquipmentChoice choice = equipmentTrimMaterialPickerChoices.get(index);
            net.minecraft.class_1799 preview = choice.previewStack().method_7960() ? choice.stack() : choice.previewStack();

            boolean hovered = mouseX >= sx && mouseX < sx + EQUIPMENT_PICKER_SLOT_SIZE && mouseY >= sy && mouseY < sy + EQUIPMENT_PICKER_SLOT_SIZE;
            boolean active = net.minecraft.class_1799.method_31577(equipped, choice.stack());
            int bg = active ? 0xFF334466 : (hovered ? 0xFF2A2A2A : 0xFF1E1E1E);
            context.method_25294(sx, sy, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + EQUIPMENT_PICKER_SLOT_SIZE, bg);

            if (active) {
                context.method_25294(sx, sy, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + 1, 0xFF55AAFF);
                context.method_25294(sx, sy + EQUIPMENT_PICKER_SLOT_SIZE - 1, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + EQUIPMENT_PICKER_SLOT_SIZE, 0xFF55AAFF);
                context.method_25294(sx, sy, sx + 1, sy + EQUIPMENT_PICKER_SLOT_SIZE, 0xFF55AAFF);
                context.method_25294(sx + EQUIPMENT_PICKER_SLOT_SIZE - 1, sy, sx + EQUIPMENT_PICKER_SLOT_SIZE, sy + EQUIPMENT_PICKER_SLOT_SIZE, 0xFF55AAFF);
            }
            context.method_51427(preview, sx + EQUIPMENT_PICKER_PADDING, sy + EQUIPMENT_PICKER_PADDING);

            if (hovered) {
                hoveredTooltip = new PickerTooltip(choice.label(), null);
            }
        }
        return hoveredTooltip;
    }

    /**
     * Thumb height is proportional to the visible share of rows, at least 12, and its travel is
     * split evenly over the scroll range. Six visible rows give a 124-high picker and a 120 track.
     * With 10 rows the thumb is round(120*6/10) = 72, travel 48 and max scroll 4, so scroll row 2
     * puts the thumb 24 below the track top.
     */
    private void drawEquipmentPickerScrollbar(class_332 context, int px, int py, int popupW, int popupH, int visibleRows, int totalRows) {
        int trackX = px + popupW - 5;
        int trackY = py + 2;
        int trackH = popupH - 4;
        context.method_25294(trackX, trackY, trackX + 3, trackY + trackH, 0xFF242424);

        int thumbH = Math.max(12, (int) Math.round((double) trackH * visibleRows / Math.max(1, totalRows)));
        // Both Math.max(1, ...) guards keep the divisions defined even when totals equal visible
        // rows.
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbTravel = Math.max(0, trackH - thumbH);
        int thumbY = trackY + thumbTravel * equipmentPickerScrollRow / maxScroll;
        context.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFF777777);
    }

    /**
     * Same geometry as drawEquipmentPickerScrollbar, reading equipmentTrimPickerScrollRow.
     */
    private void drawEquipmentTrimPickerScrollbar(class_332 context, int px, int py, int popupW, int popupH, int visibleRows, int totalRows) {
        int trackX = px + popupW - 5;
        int trackY = py + 2;
        int trackH = popupH - 4;
        context.method_25294(trackX, trackY, trackX + 3, trackY + trackH, 0xFF242424);

        int thumbH = Math.max(12, (int) Math.round((double) trackH * visibleRows / Math.max(1, totalRows)));
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbTravel = Math.max(0, trackH - thumbH);
        int thumbY = trackY + thumbTravel * equipmentTrimPickerScrollRow / maxScroll;
        context.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFF777777);
    }

    /**
     * Same geometry again, reading equipmentTrimMaterialPickerScrollRow.
     */
    private void drawEquipmentTrimMaterialPickerScrollbar(class_332 context, int px, int py, int popupW, int popupH, int visibleRows, int totalRows) {
        int trackX = px + popupW - 5;
        int trackY = py + 2;
        int trackH = popupH - 4;
        context.method_25294(trackX, trackY, trackX + 3, trackY + trackH, 0xFF242424);

        int thumbH = Math.max(12, (int) Math.round((double) trackH * visibleRows / Math.max(1, totalRows)));
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbTravel = Math.max(0, trackH - thumbH);
        int thumbY = trackY + thumbTravel * equipmentTrimMaterialPickerScrollRow / maxScroll;
        context.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFF777777);
    }

    /**
     * The arrow goes in the slot's top-right corner, 8 pixels in from its right edge and 1 down.
     * The outline pass runs first so the lighter pixels land on top of it.
     */
    private void drawTrimPickerArrow(class_332 context, int slotX, int slotY) {
        int x = slotX + EQUIPMENT_PICKER_SLOT_SIZE - 8;
        int y = slotY + 1;
        drawTrimPickerArrowPixels(context, x, y, 0xFF0E0E0E, true);
        drawTrimPickerArrowPixels(context, x, y, 0xFFD9D9D9, false);
    }

    /**
     * Centres ? by half its method_1727 width, drawing it once offset by one pixel in the shadow
     * value and once in place.
     */
    private void drawEquipmentPickerQuestionMark(class_332 context, int slotX, int slotY, boolean hovered) {
        int color = hovered ? 0xFFB8B8B8 : 0xFF8A8A8A;
        int shadow = 0xFF1A1A1A;
        int centerX = slotX + EQUIPMENT_PICKER_SLOT_SIZE / 2;
        int textX = centerX - poseScreen.method_64506().method_1727("?") / 2;
        int textY = slotY + 5;
        context.method_51433(poseScreen.method_64506(), "?", textX + 1, textY + 1, shadow, false);
        context.method_51433(poseScreen.method_64506(), "?", textX, textY, color, false);
    }

    /**
     * The nine offsets form a 5-by-5 arrow pointing up and right: the diagonal from (0,4) to
     * (4,0), two more pixels down the right side and two along the top. The outline pass stamps a
     * 3-by-3 block around each pixel, giving a one-pixel border.
     */
    private void drawTrimPickerArrowPixels(class_332 context, int x, int y, int color, boolean outline) {
        int[][] pixels = {
                {0, 4}, {1, 3}, {2, 2}, {3, 1}, {4, 0},
                {4, 1}, {4, 2},
                {2, 0}, {3, 0}
        };
        if (outline) {
            for (int[] pixel : pixels) {
                for (int ox = -1; ox <= 1; ox++) {
                    for (int oy = -1; oy <= 1; oy++) {
                        context.method_25294(x + pixel[0] + ox, y + pixel[1] + oy, x + pixel[0] + ox + 1, y + pixel[1] + oy + 1, color);
                    }
                }
            }
            return;
        }
        for (int[] pixel : pixels) {
            context.method_25294(x + pixel[0], y + pixel[1], x + pixel[0] + 1, y + pixel[1] + 1, color);
        }
    }

    /**
     * When no subtitle is given, text containing a newline is split at the first one into a title
     * and a subtitle. The box fits the wider line, 9 or 18 pixels of text high, starts 6 right of
     * and 14 above the cursor, and has 3 pixels of padding and a one-pixel border. Example: a
     * title 20 wide and a subtitle 80 wide give a box 86 wide.
     */
    private void renderItemStateTooltip(class_332 context, int mx, int my, String text, String subtitle) {
        net.minecraft.class_327 tr = poseScreen.method_64506();
        if (text != null && text.contains("\n") && subtitle == null) {
            String[] parts = text.split("\\n", 2);
            text = parts[0];
            subtitle = parts.length > 1 ? parts[1] : null;
        }
        int textW = tr.method_1727(text);
        int subtitleW = subtitle == null ? 0 : tr.method_1727(subtitle);
        int lineHeight = 9;
        int textH = subtitle == null ? lineHeight : lineHeight * 2;
        int width = Math.max(textW, subtitleW);
        int tipX = mx + 6;
        int tipY = my - 14;
        int pad = 3;
        context.method_25294(tipX - pad, tipY - pad, tipX + width + pad, tipY + textH + pad, 0xEE151515);
        // Border
        context.method_25294(tipX - pad, tipY - pad, tipX + width + pad, tipY - pad + 1, 0xFF666666);
        context.method_25294(tipX - pad, tipY + textH + pad - 1, tipX + width + pad, tipY + textH + pad, 0xFF666666);
        context.method_25294(tipX - pad, tipY - pad, tipX - pad + 1, tipY + textH + pad, 0xFF666666);
        context.method_25294(tipX + width + pad - 1, tipY - pad, tipX + width + pad, tipY + textH + pad, 0xFF666666);
        context.method_51433(tr, text, tipX, tipY, 0xFFFFFFFF, false);
        if (subtitle != null) {
            context.method_51433(tr, subtitle, tipX, tipY + lineHeight + 2, 0xFF9A9A9A, false);
        }
    }

    /**
     * Without a more-options picker, the subtitle is the choice's description, or null when it is
     * blank. With one, it is a hint chosen by picker kind, checked in order: harness, trim
     * material, then trim base, with a generic hint as fallback.
     */
    private static String getEquipmentPickerTooltipSubtitle(EquipmentSelectionHelper.EquipmentChoice choice, boolean canOpenMoreOptionsPicker) {
        String description = choice.description();
        if (!canOpenMoreOptionsPicker) {
            return description == null || description.isBlank() ? null : description;
        }
        if (EquipmentSelectionHelper.isHarnessMoreOptionsPicker(choice.stack())) {
            return "Right Click for More Options";
        }
        if (EquipmentSelectionHelper.isTrimMaterialPicker(choice.stack())) {
            return "Right Click to Select Material";
        }
        if (EquipmentSelectionHelper.isTrimBasePicker(choice.stack())) {
            return "Right Click to add Armor Trim";
        }
        return "Right Click for More Options";
    }

    /**
     * A closed picker never contains the point; the bounds come from the same getters used when
     * drawing.
     */
    private boolean isInsideEquipmentPicker(double mouseX, double mouseY) {
        if (equipmentPickerChoices == null) return false;
        return mouseX >= equipmentPickerX && mouseX < equipmentPickerX + getEquipmentPickerWidth()
                && mouseY >= equipmentPickerY && mouseY < equipmentPickerY + getEquipmentPickerHeight();
    }

    private boolean isInsideEquipmentTrimPicker(double mouseX, double mouseY) {
        if (equipmentTrimPickerChoices == null) return false;
        return mouseX >= equipmentTrimPickerX && mouseX < equipmentTrimPickerX + getEquipmentTrimPickerWidth()
                && mouseY >= equipmentTrimPickerY && mouseY < equipmentTrimPickerY + getEquipmentTrimPickerHeight();
    }

    private boolean isInsideEquipmentTrimMaterialPicker(double mouseX, double mouseY) {
        if (equipmentTrimMaterialPickerChoices == null) return false;
        return mouseX >= equipmentTrimMaterialPickerX && mouseX < equipmentTrimMaterialPickerX + getEquipmentTrimMaterialPickerWidth()
                && mouseY >= equipmentTrimMaterialPickerY && mouseY < equipmentTrimMaterialPickerY + getEquipmentTrimMaterialPickerHeight();
    }

    /**
     * Turns the point into a grid cell by floor division, rejects cells outside the visible
     * columns and rows, then adds the scroll row. Cells past the last choice in a partial final
     * row return -1. Example: 8 columns, scroll row 1, cell at row 0 and column 3 gives index 11.
     */
    private int getEquipmentPickerItemAt(double mouseX, double mouseY) {
        int px = equipmentPickerX + EQUIPMENT_PICKER_PADDING;
        int py = equipmentPickerY + EQUIPMENT_PICKER_PADDING;
        int columns = getEquipmentPickerColumns();
        int col = (int) Math.floor((mouseX - px) / EQUIPMENT_PICKER_SLOT_SIZE);
        int row = (int) Math.floor((mouseY - py) / EQUIPMENT_PICKER_SLOT_SIZE);
        if (col < 0 || col >= columns || row < 0 || row >= getEquipmentPickerVisibleRows()) return -1;
        int index = (equipmentPickerScrollRow + row) * columns + col;
        return index >= 0 && equipmentPickerChoices != null && index < equipmentPickerChoices.size() ? index : -1;
    }

    private int getEquipmentPickerWidth() {
        // Eight columns give 8*20 + 4 = 164 pixels.
        return getEquipmentPickerColumns() * EQUIPMENT_PICKER_SLOT_SIZE + EQUIPMENT_PICKER_PADDING * 2;
    }

    private int getEquipmentPickerHeight() {
        return getEquipmentPickerVisibleRows() * EQUIPMENT_PICKER_SLOT_SIZE + EQUIPMENT_PICKER_PADDING * 2;
    }

    private int getEquipmentPickerVisibleRows() {
        // At most six rows are shown; a closed picker has zero, which makes its height just the 4
        // pixels of padding.
        return Math.min(EQUIPMENT_PICKER_MAX_VISIBLE_ROWS, getEquipmentPickerTotalRows());
    }

    private int getEquipmentPickerTotalRows() {
        if (equipmentPickerChoices == null || equipmentPickerChoices.isEmpty()) return 0;
        return class_3532.method_15386((float) equipmentPickerChoices.size() / getEquipmentPickerColumns());
    }

    private int getEquipmentPickerColumns() {
        return getEffectivePickerColumns(equipmentPickerChoices, EQUIPMENT_PICKER_COLUMNS);
    }

    /**
     * Same cell mapping as getEquipmentPickerItemAt, over the trim layer's own origin, columns and
     * scroll row.
     */
    private int getEquipmentTrimPickerItemAt(double mouseX, double mouseY) {
        int px = equipmentTrimPickerX + EQUIPMENT_PICKER_PADDING;
        int py = equipmentTrimPickerY + EQUIPMENT_PICKER_PADDING;
        int columns = getEquipmentTrimPickerColumns();
        int col = (int) Math.floor((mouseX - px) / EQUIPMENT_PICKER_SLOT_SIZE);
        int row = (int) Math.floor((mouseY - py) / EQUIPMENT_PICKER_SLOT_SIZE);
        if (col < 0 || col >= columns || row < 0 || row >= getEquipmentTrimPickerVisibleRows()) return -1;
        int index = (equipmentTrimPickerScrollRow + row) * columns + col;
        return index >= 0 && equipmentTrimPickerChoices != null && index < equipmentTrimPickerChoices.size() ? index : -1;
    }

    private int getEquipmentTrimPickerWidth() {
        return getEquipmentTrimPickerColumns() * EQUIPMENT_PICKER_SLOT_SIZE + EQUIPMENT_PICKER_PADDING * 2;
    }

    private int getEquipmentTrimPickerHeight() {
        return getEquipmentTrimPickerVisibleRows() * EQUIPMENT_PICKER_SLOT_SIZE + EQUIPMENT_PICKER_PADDING * 2;
    }

    private int getEquipmentTrimPickerVisibleRows() {
        return Math.min(EQUIPMENT_TRIM_PICKER_MAX_VISIBLE_ROWS, getEquipmentTrimPickerTotalRows());
    }

    private int getEquipmentTrimPickerTotalRows() {
        if (equipmentTrimPickerChoices == null || equipmentTrimPickerChoices.isEmpty()) return 0;
        return class_3532.method_15386((float) equipmentTrimPickerChoices.size() / getEquipmentTrimPickerColumns());
    }

    private int getEquipmentTrimPickerColumns() {
        return getEffectivePickerColumns(equipmentTrimPickerChoices, EQUIPMENT_TRIM_PICKER_COLUMNS);
    }

    /**
     * Same cell mapping again, over the material layer's origin, columns and scroll row.
     */
    private int getEquipmentTrimMaterialPickerItemAt(double mouseX, double mouseY) {
        int px = equipmentTrimMaterialPickerX + EQUIPMENT_PICKER_PADDING;
        int py = equipmentTrimMaterialPickerY + EQUIPMENT_PICKER_PADDING;
        int columns = getEquipmentTrimMaterialPickerColumns();
        int col = (int) Math.floor((mouseX - px) / EQUIPMENT_PICKER_SLOT_SIZE);
        int row = (int) Math.floor((mouseY - py) / EQUIPMENT_PICKER_SLOT_SIZE);
        if (col < 0 || col >= columns || row < 0 || row >= getEquipmentTrimMaterialPickerVisibleRows()) return -1;
        int index = (equipmentTrimMaterialPickerScrollRow + row) * columns + col;
        return index >= 0 && equipmentTrimMaterialPickerChoices != null && index < equipmentTrimMaterialPickerChoices.size() ? index : -1;
    }

    private int getEquipmentTrimMaterialPickerWidth() {
        return getEquipmentTrimMaterialPickerColumns() * EQUIPMENT_PICKER_SLOT_SIZE + EQUIPMENT_PICKER_PADDING * 2;
    }

    private int getEquipmentTrimMaterialPickerHeight() {
        return getEquipmentTrimMaterialPickerVisibleRows() * EQUIPMENT_PICKER_SLOT_SIZE + EQUIPMENT_PICKER_PADDING * 2;
    }

    private int getEquipmentTrimMaterialPickerVisibleRows() {
        return Math.min(EQUIPMENT_TRIM_PICKER_MAX_VISIBLE_ROWS, getEquipmentTrimMaterialPickerTotalRows());
    }

    private int getEquipmentTrimMaterialPickerTotalRows() {
        if (equipmentTrimMaterialPickerChoices == null || equipmentTrimMaterialPickerChoices.isEmpty()) return 0;
        return class_3532.method_15386((float) equipmentTrimMaterialPickerChoices.size() / getEquipmentTrimMaterialPickerColumns());
    }

    private int getEquipmentTrimMaterialPickerColumns() {
        return getEffectivePickerColumns(equipmentTrimMaterialPickerChoices, EQUIPMENT_TRIM_PICKER_COLUMNS);
    }

    /**
     * Narrows the cap to the number of choices, so 3 choices give 3 columns and 20 give the cap. A
     * null or empty list reports 1 column, which keeps the row and index divisions by columns
     * defined.
     */
    private static int getEffectivePickerColumns(java.util.List<?> choices, int maxColumns) {
        if (choices == null || choices.isEmpty()) return 1;
        return Math.min(maxColumns, choices.size());
    }

    /**
     * Each operation target is set through method_5673 and then sent an EquipmentPayload, with
     * method_7972 called separately for the local set and for the payload. An empty target list
     * changes nothing.
     */
    private void applyEquipmentChoice(net.minecraft.class_1304 slot, net.minecraft.class_1799 stack) {
        for (PoseableEntity target : ClientPoseState.getOperationTargetEntities()) {
            target.method_5673(slot, stack.method_7972());
            ClientPlayNetworking.send(new EquipmentPayload(target.method_5628(), slot.method_5923(), stack.method_7972()));
        }
    }

    /**
     * Handles a click in strict priority: part tree, item-state popup, the open picker layers from
     * innermost outward, dock popup on button 1, dock entries, then the actions menu. While any
     * popup or picker is open, every click is consumed and closes it. A choice is applied only
     * when the click lands on a slot, so outside clicks never reach what lies behind.
     */
    public boolean handleMouseClicked(double mouseX, double mouseY, int button, boolean hasShiftDown) {
        // Part tree panel gets the first chance to handle the click.
        if (partTreePanel != null && partTreePanel.handleMouseClicked(mouseX, mouseY, button, hasShiftDown)) {
            return true;
        }

        // ---- Item-state popup takes priority ----
        if (itemStatePopupSlot != null) {
            // Only button 0 inside the popup applies a state; any other click, inside or outside,
            // just closes it.
            if (button == 0 && isInsideItemStatePopup(mouseX, mouseY)) {
                int idx = getItemStatePopupItemAt(mouseX, mouseY);
                if (idx >= 0 && idx < itemStatePopupStates.size()) {
                    applyItemState(itemStatePopupSlot, itemStatePopupStates.get(idx).id());
                }
            }
            itemStatePopupSlot = null;
            itemStatePopupStates = null;
            return true;
        }
        if (equipmentTrimMaterialPickerChoices != null) {
            // Either button on a material slot applies that stack to the picker's slot on every
            // target; all layers then close.
            if ((button == 0 || button == 1) && isInsideEquipmentTrimMaterialPicker(mouseX, mouseY)) {
                int idx = getEquipmentTrimMaterialPickerItemAt(mouseX, mouseY);
                if (idx >= 0 && idx < equipmentTrimMaterialPickerChoices.size()) {
                    applyEquipmentChoice(
                            equipmentPickerSlot,
                            equipmentTrimMaterialPickerChoices.get(idx).stack().method_7972()
                    );
                }
            }
            closeEquipmentPicker();
            return true;
        }
        if (equipmentTrimPickerChoices != null) {
            if ((button == 0 || button == 1) && isInsideEquipmentTrimPicker(mouseX, mouseY)) {
                int idx = getEquipmentTrimPickerItemAt(mouseX, mouseY);
                if (idx >= 0 && idx < equipmentTrimPickerChoices.size()) {
                    EquipmentSelectionHelper.EquipmentChoice choice = equipmentTrimPickerChoices.get(idx);
                    // Button 1 on an option that has further options opens the material layer and
                    // keeps everything open. If that layer cannot open, button 1 applies the
                    // choice just as button 0 does.
                    if (button == 1 && openEquipmentTrimMaterialPicker(choice)) return true;
                    applyEquipmentChoice(equipmentPickerSlot, choice.stack().method_7972());
                }
            }
            closeEquipmentPicker();
            return true;
        }
        if (equipmentPickerSlot != null) {
            if ((button == 0 || button == 1) && isInsideEquipmentPicker(mouseX, mouseY)) {
                int idx = getEquipmentPickerItemAt(mouseX, mouseY);
                if (idx >= 0 && idx < equipmentPickerChoices.size()) {
                    EquipmentSelectionHelper.EquipmentChoice choice = equipmentPickerChoices.get(idx);
                    // In the main layer, button 1 only ever opens the trim layer; when it cannot,
                    // the picker closes without applying, because only button 0 applies here.
                    if (button == 1 && openEquipmentTrimPicker(choice)) return true;
                    if (button == 0) {
                        net.minecraft.class_1799 resolved = resolveEquipmentChoiceStack(equipmentPickerSlot, choice);
                        // A null resolution, meaning the held item is not eligible, closes the
                        // picker with no change.
                        if (resolved != null) applyEquipmentChoice(equipmentPickerSlot, resolved);
                    }
                }
            }
            closeEquipmentPicker();
            return true;
        }

        // ---- Right-click opens item-state popup ----
        if (button == 1) {
            // A hand slot whose item has several states opens the state popup on button 1;
            // otherwise button 1 falls through to the dock action below, just as button 0 does.
            net.minecraft.class_1304 slot = getEquipSlotAt(mouseX, mouseY);
            if (slot != null && openHandItemStatePopup(slot)) return true;
        }

        // ---- Equipment dock buttons ----
        if (button == 0 || button == 1) {
            net.minecraft.class_1304 slot = getEquipSlotAt(mouseX, mouseY);
            if (slot != null) {
                handleEquipButtonPressed(slot);
                return true;
            }
        }

        // Clicks inside the menu are consumed even on a disabled row or in a gap. Clicks outside
        // it return false and leave the menu open.
        if (button == 0 && isActionsMenuOpen() && isInsideActionsMenu(mouseX, mouseY)) {
            int actionIndex = getActionsMenuItemAt(mouseX, mouseY);
            if (actionIndex >= 0 && isActionsMenuItemEnabled(actionIndex)) {
                handleActionsMenuItem(actionIndex);
            }
            return true;
        }
        return false;
    }

    /**
     * Scrolls the innermost picker layer under the cursor by one row per event, whatever the
     * amount, and only when it has more rows than fit. Otherwise the event passes to the next
     * layer outward, then to the sidebar. A negative amount moves down the list.
     */
    public boolean handleMouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        if (partTreePanel != null && partTreePanel.handleMouseScrolled(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        if (equipmentTrimMaterialPickerChoices != null && isInsideEquipmentTrimMaterialPicker(mouseX, mouseY)) {
            int totalRows = getEquipmentTrimMaterialPickerTotalRows();
            int visibleRows = getEquipmentTrimMaterialPickerVisibleRows();
            if (totalRows > visibleRows) {
                if (verticalAmount < 0) {
                    // Example: 9 rows with 6 visible allow scroll rows 0 to 3.
                    equipmentTrimMaterialPickerScrollRow = Math.min(totalRows - visibleRows, equipmentTrimMaterialPickerScrollRow + 1);
                } else if (verticalAmount > 0) {
                    equipmentTrimMaterialPickerScrollRow = Math.max(0, equipmentTrimMaterialPickerScrollRow - 1);
                }
                return true;
            }
        }
        if (equipmentTrimPickerChoices != null && isInsideEquipmentTrimPicker(mouseX, mouseY)) {
            int totalRows = getEquipmentTrimPickerTotalRows();
            int visibleRows = getEquipmentTrimPickerVisibleRows();
            if (totalRows > visibleRows) {
                if (verticalAmount < 0) {
                    equipmentTrimPickerScrollRow = Math.min(totalRows - visibleRows, equipmentTrimPickerScrollRow + 1);
                } else if (verticalAmount > 0) {
                    equipmentTrimPickerScrollRow = Math.max(0, equipmentTrimPickerScrollRow - 1);
                }
                return true;
            }
        }
        if (equipmentPickerSlot != null && isInsideEquipmentPicker(mouseX, mouseY)) {
            int totalRows = getEquipmentPickerTotalRows();
            int visibleRows = getEquipmentPickerVisibleRows();
            if (totalRows > visibleRows) {
                if (verticalAmount < 0) {
                    equipmentPickerScrollRow = Math.min(totalRows - visibleRows, equipmentPickerScrollRow + 1);
                } else if (verticalAmount > 0) {
                    equipmentPickerScrollRow = Math.max(0, equipmentPickerScrollRow - 1);
                }
                return true;
            }
        }
        // Sidebar scrolling
        if (mouseX < PoseSidebarLayout.SIDEBAR_WIDTH && mouseY >= PoseSidebarLayout.SIDEBAR_SCROLL_TOP) {
            // Example: a content bottom of 420 on a 360-high screen allows offsets from 0 to 60.
            int maxScroll = Math.max(0, sidebarContentBottom - poseScreen.getScreenHeight());
            if (maxScroll > 0) {
                sidebarScrollOffset -= (int) (verticalAmount * 20);
                applySidebarScroll();
                return true;
            }
        }
        return false;
    }

    private void applySidebarScroll() {
        int maxScroll = Math.max(0, sidebarContentBottom - poseScreen.getScreenHeight());
        // Kept within 0 to maxScroll, so a scroll past either end stops at it; a screen resize
        // that shrinks maxScroll also pulls the offset back here.
        sidebarScrollOffset = Math.max(0, Math.min(sidebarScrollOffset, maxScroll));
        for (class_339 cw : sidebarScrollWidgets) {
            Integer base = sidebarBaseY.get(cw);
            if (base == null) continue;
            // Always computed from the recorded base Y, never from the widget's current Y.
            int newY = base - sidebarScrollOffset;
            cw.method_46419(newY);
            // Counts as shown while any pixel row lies below SIDEBAR_SCROLL_TOP and above the
            // screen bottom; if that top were 40, a 20-high widget at Y 25 would still pass. Both
            // field_22764 and field_22763 take this result.
            boolean vis = newY + cw.method_25364() > PoseSidebarLayout.SIDEBAR_SCROLL_TOP && newY < poseScreen.getScreenHeight();
            cw.field_22764 = vis;
            cw.field_22763 = vis;
        }
        if (partTreePanel != null) {
            // Relaid out after the widgets move, so the tree follows the scrolled part button.
            partTreePanel.updateLayout();
        }
    }

    /**
     * Shortcut keys are honoured only when isTypingInField is false, so typing never triggers
     * copy, paste or mirror. Key code 257 is checked either way, and commits the position fields
     * when any of them has method_25370 true.
     */
    public boolean handleKeyPressed(int keyCode, int scanCode, int modifiers, boolean isTypingInField) {
        if (!isTypingInField) {
            if (PoselyConfig.POSE_COPY.matchesKeyPressed(keyCode, modifiers)) {
                ClientPoseState.copyCrowdToClipboard();
                int count = ClientPoseState.getCrowdClipboard().size();
                // The count is read back from the clipboard after copying, not taken from the
                // selection.
                poseScreen.showEditorMessage("Copied " + count + (count == 1 ? " mannequin" : " mannequins"));
                return true;
            }
            if (PoselyConfig.POSE_PASTE.matchesKeyPressed(keyCode, modifiers)) {
                pasteCrowdFromClipboard();
                return true;
            }
            if (PoselyConfig.POSE_LIVE_MIRROR.matchesKeyPressed(keyCode, modifiers)) {
                toggleLiveMirrorMode();
                return true;
            }
            if (PoselyConfig.POSE_MIRROR_ALL.matchesKeyPressed(keyCode, modifiers)) {
                mirrorWholePose();
                return true;
            }
            if (PoselyConfig.POSE_MIRROR_PART.matchesKeyPressed(keyCode, modifiers)) {
                mirrorSelectedPartTransform();
                return true;
            }
        }
        if (keyCode == 257) {
            boolean anyTransFocused = (fieldTransX != null && fieldTransX.method_25370())
                    || (fieldTransY != null && fieldTransY.method_25370())
                    || (fieldTransZ != null && fieldTransZ.method_25370());
            if (anyTransFocused) {
                // Committing before closing keeps all three axis writes inside the one open undo
                // transaction.
                commitTranslationFields();
                closeTranslationInputTransaction();
                if (fieldTransX != null) fieldTransX.method_25365(false);
                if (fieldTransY != null) fieldTransY.method_25365(false);
                if (fieldTransZ != null) fieldTransZ.method_25365(false);
                return true;
            }
        }
        return false;
    }

    public void tick() {
        // Runs first so that a field that has lost focus commits its typed text before
        // updateWorldCoordFields writes the live position into the fields that are no longer being
        // typed in.
        updateTranslationInputTransactionState();
        updateWorldCoordFields();
        updateNpcPropertyButtonLabels();
        updateTransformActionButtons();
        if (sliderRotX != null) sliderRotX.tick();
        if (sliderRotY != null) sliderRotY.tick();
        if (sliderRotZ != null) sliderRotZ.tick();
        if (sliderScale != null) sliderScale.tick();
    }

    /**
     * True when any of the six text fields has method_25367 true, the same check
     * updateWorldCoordFields uses before overwriting a field.
     */
    public boolean isTypingIntoField() {
        if (partTreeSearchField != null && partTreeSearchField.method_25367()) return true;
        if (fieldTransX != null && fieldTransX.method_25367()) return true;
        if (fieldTransY != null && fieldTransY.method_25367()) return true;
        if (fieldTransZ != null && fieldTransZ.method_25367()) return true;
        if (moveSnapStepField != null && moveSnapStepField.method_25367()) return true;
        if (rotSnapStepField != null && rotSnapStepField.method_25367()) return true;
        return false;
    }

    public boolean isActionsMenuOpen() {
        return ClientPoseState.poseActionsMenuOpen;
    }

    public boolean isTreeVisible() {
        return partTreePanel != null && partTreePanel.isTreeVisible();
    }

    public void renderPartTree(class_332 context, int mouseX, int mouseY, float delta) {
        if (partTreePanel != null && partTreePanel.isTreeVisible()) {
            partTreePanel.renderDropdown(context, mouseX, mouseY, delta);
        }
    }

    public void renderPartTreeToggleOverlay(class_332 context, int mouseX, int mouseY) {
        if (partTreePanel != null) {
            partTreePanel.renderToggleOverlay(context, mouseX, mouseY);
        }
    }

    /* ── Public helper methods ── */

    public void refreshSliders() {
        // Reloads every slider from the entity, then refreshes the position fields and the reset
        // controls.
        if (sliderRotX != null) sliderRotX.updateValueFromEntity();
        if (sliderRotY != null) sliderRotY.updateValueFromEntity();
        if (sliderRotZ != null) sliderRotZ.updateValueFromEntity();
        if (sliderScale != null) sliderScale.updateValueFromEntity();
        updateWorldCoordFields();
        updateTransformActionButtons();
    }

    public void updateWorldCoordFields() {
        // Returns early until the entity and all three fields exist, so it can be called before
        // initWidgets.
        if (entity == null || fieldTransX == null || fieldTransY == null || fieldTransZ == null) return;
        class_243 worldPos = getLimbWorldPos();

        // isUpdatingFields is raised around the writes, so onTranslationFieldEdited and
        // commitSingleTranslationField return early for any text set here and no undo transaction
        // opens from a programmatic update.
        isUpdatingFields = true;
        if (!fieldTransX.method_25367())
            fieldTransX.method_1852(String.format("%.2f", worldPos.field_1352));
        if (!fieldTransY.method_25367())
            fieldTransY.method_1852(String.format("%.2f", worldPos.field_1351));
        if (!fieldTransZ.method_25367())
            fieldTransZ.method_1852(String.format("%.2f", worldPos.field_1350));
        isUpdatingFields = false;
    }

    /**
     * The property ids are those mapped in isNpcPropertyEnabled: 0 sneaking, 1 hurt overlay, 10
     * breathing and 8 entity features.
     */
    public void updateNpcPropertyButtonLabels() {
        if (npcSneakingToggleButton != null) {
            npcSneakingToggleButton.method_25355(class_2561.method_30163("Sneaking: " + getTargetsPropertyStateLabel(0)));
        }
        if (npcHurtOverlayToggleButton != null) {
            npcHurtOverlayToggleButton.method_25355(class_2561.method_30163("Hurt Overlay: " + getTargetsPropertyStateLabel(1)));
        }
        if (npcBreathingToggleButton != null) {
            npcBreathingToggleButton.method_25355(class_2561.method_30163("Breathing: " + getTargetsPropertyStateLabel(10)));
        }
        if (npcEntityFeaturesToggleButton != null) {
            npcEntityFeaturesToggleButton.method_25355(class_2561.method_30163("Entity Features: " + getTargetsPropertyStateLabel(8)));
        }
    }

    /**
     * Sets the toggle text from the static open flag and sets field_22763 on all six reset
     * controls to whether currentPartIndex is 0 or more.
     */
    public void updateTransformActionButtons() {
        if (actionsMenuButton != null) {
            actionsMenuButton.method_25355(class_2561.method_30163(isActionsMenuOpen() ? "Hide Actions" : "Show Actions"));
        }
        boolean hasSelection = currentPartIndex >= 0;
        if (resetRotXButton != null) resetRotXButton.field_22763 = hasSelection;
        if (resetRotYButton != null) resetRotYButton.field_22763 = hasSelection;
        if (resetRotZButton != null) resetRotZButton.field_22763 = hasSelection;
        if (resetTransXButton != null) resetTransXButton.field_22763 = hasSelection;
        if (resetTransYButton != null) resetTransYButton.field_22763 = hasSelection;
        if (resetTransZButton != null) resetTransZButton.field_22763 = hasSelection;
    }

    /* ── Button Callback Actions ── */

    private void cyclePart() {
        // Steps to the next index, wrapping to 0 after the last (with 5 parts, 4 goes to 0), and
        // asks the host to select it. ClientPoseState.currentPartIndex is then read back and used
        // for the tree panel and the rebuild.
        currentPartIndex++;
        if (currentPartIndex >= partNames.length)
            currentPartIndex = 0;
        poseScreen.selectPartFromTree(currentPartIndex, false);
        currentPartIndex = ClientPoseState.currentPartIndex;
        if (partTreePanel != null) {
            partTreePanel.setCurrentPartIndex(currentPartIndex);
            partTreePanel.ensureAncestorsExpanded();
            partTreePanel.updateButtonLabel();
        }
        poseScreen.rebuildScreen();
    }

    private void updateSnapButtonLabels() {
        if (moveSnapToggleButton != null) {
            moveSnapToggleButton.method_25355(
                    class_2561.method_30163(
                            "Move Snap: " + (ClientPoseState.translationSnapEnabled ? "ON" : "OFF")
                    )
            );
        }
        if (rotSnapToggleButton != null) {
            rotSnapToggleButton.method_25355(
                    class_2561.method_30163(
                            "Rotate Snap: " + (ClientPoseState.rotationSnapEnabled ? "ON" : "OFF")
                    )
            );
        }
    }

    /**
     * Each edit re-parses the whole text. A partial entry such as "0." parses to 0 and is ignored,
     * as are negatives and text that does not parse, so the last valid step stays in place.
     */
    private void onMoveSnapStepChanged(String text) {
        try {
            float step = Float.parseFloat(text);
            if (step > 0)
                ClientPoseState.translationSnapStep = step;
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Same parsing rules, applied to the rotation step in degrees.
     */
    private void onRotSnapStepChanged(String text) {
        try {
            float step = Float.parseFloat(text);
            if (step > 0)
                ClientPoseState.rotationSnapDegrees = step;
        } catch (NumberFormatException ignored) {
        }
    }

    private void toggleNpcSneaking() {
        toggleNpcBooleanProperty(0);
    }

    private void toggleNpcHurtOverlay() {
        toggleNpcBooleanProperty(1);
    }

    private void toggleNpcBreathing() {
        toggleNpcBooleanProperty(10);
    }

    private void toggleNpcEntityFeatures() {
        toggleNpcBooleanProperty(8);
    }

    /**
     * Sets the property on for all targets unless every target already has it. A MIXED selection
     * therefore goes to ON first, and only an all-ON selection goes to OFF. The host receives the
     * new value as 1 or 0.
     */
    private void toggleNpcBooleanProperty(int propertyId) {
        boolean enabled = !areAllTargetsPropertyEnabled(propertyId);
        poseScreen.applyNpcPropertyToTargets(propertyId, enabled ? 1 : 0);
        updateNpcPropertyButtonLabels();
    }

    private void toggleHoverEntityIdUi() {
        ClientPoseState.showHoverEntityIdUi = !ClientPoseState.showHoverEntityIdUi;
        updateNpcPropertyButtonLabels();
    }

    /**
     * Scans the targets and returns MIXED at the first disagreement; an empty target list shows
     * OFF.
     */
    private String getTargetsPropertyStateLabel(int propertyId) {
        java.util.List<PoseableEntity> targets = ClientPoseState.getOperationTargetEntities();
        if (targets.isEmpty()) return "OFF";

        boolean anyEnabled = false;
        boolean anyDisabled = false;
        for (PoseableEntity target : targets) {
            boolean enabled = isNpcPropertyEnabled(target, propertyId);
            anyEnabled |= enabled;
            anyDisabled |= !enabled;
            if (anyEnabled && anyDisabled) return "MIXED";
        }
        return anyEnabled ? "ON" : "OFF";
    }

    /**
     * An empty target list counts as not all enabled, so toggling with nothing targeted requests
     * value 1.
     */
    private boolean areAllTargetsPropertyEnabled(int propertyId) {
        java.util.List<PoseableEntity> targets = ClientPoseState.getOperationTargetEntities();
        if (targets.isEmpty()) return false;

        for (PoseableEntity target : targets) {
            if (!isNpcPropertyEnabled(target, propertyId)) return false;
        }
        return true;
    }

    /**
     * Maps property ids to entity getters; any id not listed reads as false, so its label would
     * show OFF.
     */
    private boolean isNpcPropertyEnabled(PoseableEntity target, int propertyId) {
        if (propertyId == 0) return target.isNpcSneaking();
        if (propertyId == 1) return target.hasNpcHurtOverlay();
        if (propertyId == 10) return target.hasNpcBreathing();
        if (propertyId == 8) return target.hasNpcEntityFeatures();
        if (propertyId == 5) return target.hasNoShadow();
        if (propertyId == 7) return target.isNpcLocked();
        if (propertyId == 9) return target.isNpcNametagVisible();
        return false;
    }

    private void copySelectedPartTransform() {
        // A null result means nothing was copied. The message names the source part recorded in
        // the clipboard.
        ClientPoseState.PartTransformClipboard copied = ClientPoseState.copyCurrentPartTransform();
        if (copied == null) {
            poseScreen.showEditorMessage("No part selected");
            return;
        }
        updateTransformActionButtons();
        poseScreen.showEditorMessage("Copied " + copied.sourcePartName());
    }

    private void pasteCopiedPartTransform() {
        // The message uses the clipboard's source name, or "transform" when none can be read. With
        // more than one target it gives the count, otherwise the short label of the current part.
        if (!ClientPoseState.pasteCopiedPartTransform()) {
            poseScreen.showEditorMessage("Nothing to paste");
            return;
        }
        poseScreen.refreshPartSelectionUi();
        ClientPoseState.PartTransformClipboard copied = ClientPoseState.getCopiedPartTransform();
        String sourceName = copied != null ? copied.sourcePartName() : "transform";
        int targetCount = Math.max(1, ClientPoseState.getOperationTargetEntities().size());
        if (targetCount > 1) {
            poseScreen.showEditorMessage("Pasted " + sourceName + " onto " + targetCount + " mannequins");
        } else {
            poseScreen.showEditorMessage("Pasted " + sourceName + " onto " + partTreePanel.getShortUniquePartLabel(currentPartIndex));
        }
    }

    private void mirrorSelectedPartTransform() {
        // A false result leaves the pose unchanged and only reports the message; on success the
        // host's part-selection UI is refreshed before reporting.
        if (!ClientPoseState.mirrorCurrentPart()) {
            poseScreen.showEditorMessage("No mirrored part available");
            return;
        }
        poseScreen.refreshPartSelectionUi();
        poseScreen.showEditorMessage("Mirrored " + partTreePanel.getShortUniquePartLabel(currentPartIndex));
    }

    private void mirrorWholePose() {
        if (!ClientPoseState.mirrorWholePose()) {
            poseScreen.showEditorMessage("Unable to mirror pose");
            return;
        }
        poseScreen.refreshPartSelectionUi();
        poseScreen.showEditorMessage("Mirrored full pose");
    }

    private void duplicateCrowdEntities() {
        // Collects every target id into one BulkDuplicatePayload and pushes a lifecycle undo
        // marker only after sending.
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        int count = 0;
        for (PoseableEntity target : ClientPoseState.getOperationTargetEntities()) {
            // With no targets nothing is sent and no undo marker is pushed, but the message still
            // shows a count of 0.
            ids.add(target.method_5628());
            count++;
        }
        if (count > 0) {
            ClientPlayNetworking.send(new BulkDuplicatePayload(ids));
            ClientPoseState.pushLifecycleUndoMarker();
        }
        poseScreen.showEditorMessage("Duplicated " + count + (count == 1 ? " mannequin" : " mannequins"));
    }

    /**
     * Sends one bulk delete and pushes an undo marker when there are targets. It then clears the
     * selection and calls method_25419 on the host even when there were none.
     */
    public void deleteCrowdEntities() {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        for (PoseableEntity target : ClientPoseState.getOperationTargetEntities()) {
            ids.add(target.method_5628());
        }
        if (!ids.isEmpty()) {
            ClientPlayNetworking.send(new BulkDeletePayload(ids));
            ClientPoseState.pushLifecycleUndoMarker();
        }
        ClientPoseState.clearSelection();
        poseScreen.method_25419();
    }

    private void pasteCrowdFromClipboard() {
        // The clipboard holds entity ids, and each is looked up again through client.field_1687.
        // Ids that no longer resolve to a PoseableEntity are dropped, and only the rest are
        // duplicated. With field_1687 null everything is dropped and the no-longer-exist message
        // shows.
        java.util.List<Integer> clipboard = ClientPoseState.getCrowdClipboard();
        if (clipboard.isEmpty()) {
            poseScreen.showEditorMessage("Nothing to paste (Ctrl+C first)");
            return;
        }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        int count = 0;
        if (mc.field_1687 != null) {
            for (int eid : clipboard) {
                net.minecraft.class_1297 raw = mc.field_1687.method_8469(eid);
                if (raw instanceof PoseableEntity) {
                    ids.add(eid);
                    count++;
                }
            }
        }
        if (count > 0) {
            ClientPlayNetworking.send(new BulkDuplicatePayload(ids));
            ClientPoseState.pushLifecycleUndoMarker();
            poseScreen.showEditorMessage("Pasted " + count + (count == 1 ? " mannequin" : " mannequins"));
        } else {
            poseScreen.showEditorMessage("Clipboard entities no longer exist");
        }
    }

    private void copyWholePose() {
        // A null result means no pose was copied; on success the action controls are refreshed
        // before the message.
        ClientPoseState.PoseClipboard copied = ClientPoseState.copyCurrentPose();
        if (copied == null) {
            poseScreen.showEditorMessage("No pose to copy");
            return;
        }
        updateTransformActionButtons();
        poseScreen.showEditorMessage("Copied full pose");
    }

    private void pasteWholePose() {
        // The count is at least 1, so a paste with an empty target list reports like a
        // single-target paste.
        if (!ClientPoseState.pasteCopiedPose()) {
            poseScreen.showEditorMessage("No pose to paste");
            return;
        }
        poseScreen.refreshPartSelectionUi();
        int targetCount = Math.max(1, ClientPoseState.getOperationTargetEntities().size());
        if (targetCount > 1) {
            poseScreen.showEditorMessage("Pasted full pose to " + targetCount + " mannequins");
        } else {
            poseScreen.showEditorMessage("Pasted full pose");
        }
    }

    private void toggleLiveMirrorMode() {
        // getActionsMenuItems also reads this flag for the Live Mirror row, so the menu label
        // changes on the next frame.
        ClientPoseState.liveMirrorEnabled = !ClientPoseState.liveMirrorEnabled;
        updateTransformActionButtons();
        poseScreen.showEditorMessage("Live mirror " + (ClientPoseState.liveMirrorEnabled ? "enabled" : "disabled"));
    }

    private void toggleActionsMenu() {
        // The open flag is static in ClientPoseState, so a rebuilt panel starts with the menu in
        // the same state.
        ClientPoseState.poseActionsMenuOpen = !ClientPoseState.poseActionsMenuOpen;
        updateTransformActionButtons();
    }

    private int getActionsMenuX() {
        // A fixed left edge at x 194, independent of screen width.
        return 194;
    }

    private int getActionsMenuY() {
        // Bottom-aligns the menu with the Actions toggle so it extends upward. Before the toggle
        // exists, the top is 72. Example: toggle at Y 400, 20 high, menu 350 high on a 480-high
        // screen gives a preferred top of 70, passed with bounds 78 and max(78, 480-350-10) = 120.
        if (actionsMenuButton == null) return 72;
        int menuHeight = getActionsMenuHeight();
        int preferredTop = actionsMenuButton.method_46427() - menuHeight + actionsMenuButton.method_25364();
        int minTop = 78;
        int maxTop = Math.max(minTop, poseScreen.getScreenHeight() - menuHeight - 10);
        return class_3532.method_15340(preferredTop, minTop, maxTop);
    }

    private int getActionsMenuWidth() {
        return 148;
    }

    private int getActionsMenuHeight() {
        return getActionsMenuItems().size() * (ACTIONS_MENU_ROW_HEIGHT + ACTIONS_MENU_ROW_GAP) - ACTIONS_MENU_ROW_GAP + 8;
    }

    private boolean isInsideActionsMenu(double mouseX, double mouseY) {
        int x = getActionsMenuX();
        int y = getActionsMenuY();
        int w = getActionsMenuWidth();
        int h = getActionsMenuHeight();
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Row i spans 20 pixels from y + 4 + 23i. The 3-pixel gaps and the padding return -1, so
     * clicks there do nothing.
     */
    private int getActionsMenuItemAt(double mouseX, double mouseY) {
        if (!isInsideActionsMenu(mouseX, mouseY)) return -1;
        int rowY = getActionsMenuY() + 4;
        for (int i = 0; i < getActionsMenuItems().size(); i++) {
            if (mouseY >= rowY && mouseY < rowY + ACTIONS_MENU_ROW_HEIGHT) return i;
            rowY += ACTIONS_MENU_ROW_HEIGHT + ACTIONS_MENU_ROW_GAP;
        }
        return -1;
    }

    /**
     * The index order here is shared by isActionsMenuItemEnabled, handleActionsMenuItem and the
     * index-10 colouring in renderActionsMenu, so reordering one means reordering all. The state
     * labels are rebuilt on every call and follow the current targets.
     */
    private java.util.List<String> getActionsMenuItems() {
        return java.util.List.of(
                "Reset Part",
                "Reset All",
                "Copy Part",
                "Paste Part",
                "Copy Pose",
                "Paste Pose",
                "Mirror Part",
                "Mirror Pose",
                "Live Mirror: " + (ClientPoseState.liveMirrorEnabled ? "ON" : "OFF"),
                "Duplicate",
                "Delete Mannequin",
                "Face Player",
                "No Shadow: " + getTargetsPropertyStateLabel(5),
                "Nametag: " + getTargetsPropertyStateLabel(9),
                "Lock: " + getTargetsPropertyStateLabel(7)
        );
    }

    /**
     * Part-scoped actions need ClientPoseState.hasSelection and pose-wide actions need only the
     * primary entity. Paste Part and Paste Pose also need something copied, and Mirror Pose needs
     * a rig with more than one part.
     */
    private boolean isActionsMenuItemEnabled(int index) {
        boolean hasSelection = ClientPoseState.hasSelection();
        return switch (index) {
            case 0 -> hasSelection;
            case 1 -> entity != null;
            case 2 -> hasSelection;
            case 3 -> hasSelection && ClientPoseState.hasCopiedPartTransform();
            case 4 -> entity != null;
            case 5 -> entity != null && ClientPoseState.hasCopiedPose();
            case 6 -> hasSelection;
            case 7 -> entity != null && rig != null && rig.getPartCount() > 1;
            case 8 -> hasSelection;
            case 9 -> entity != null;
            case 10 -> entity != null;
            case 11 -> entity != null;
            case 12 -> entity != null;
            case 13 -> entity != null;
            case 14 -> entity != null;
            default -> false;
        };
    }

    /**
     * Indices match getActionsMenuItems. The two reset actions go through ClientPoseState and then
     * refresh the host's part-selection UI. The menu stays open afterwards unless the action
     * closes the host.
     */
    private void handleActionsMenuItem(int index) {
        switch (index) {
            case 0 -> {
                ClientPoseState.resetCurrentPartTransforms();
                poseScreen.refreshPartSelectionUi();
            }
            case 1 -> {
                ClientPoseState.resetAllTransforms();
                poseScreen.refreshPartSelectionUi();
            }
            case 2 -> copySelectedPartTransform();
            case 3 -> pasteCopiedPartTransform();
            case 4 -> copyWholePose();
            case 5 -> pasteWholePose();
            case 6 -> mirrorSelectedPartTransform();
            case 7 -> mirrorWholePose();
            case 8 -> toggleLiveMirrorMode();
            case 9 -> duplicateCrowdEntities();
            case 10 -> deleteCrowdEntities();
            case 11 -> facePlayerCrowd();
            case 12 -> toggleNpcBooleanProperty(5);
            case 13 -> toggleNpcBooleanProperty(9);
            case 14 -> toggleNpcBooleanProperty(7);
            default -> {
            }
        }
    }

    /**
     * Draws a shadow offset by 2 pixels, a one-pixel frame and the body, then one text row per
     * item. A hovered row gets a background whose value depends on whether the item is enabled,
     * and disabled text uses a separate value.
     */
    private void renderActionsMenu(class_332 context, int mouseX, int mouseY) {
        int x = getActionsMenuX();
        int y = getActionsMenuY();
        int w = getActionsMenuWidth();
        int h = getActionsMenuHeight();
        context.method_25294(x + 2, y + 2, x + w + 2, y + h + 2, 0x40000000);
        context.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF0F0F0F);
        context.method_25294(x, y, x + w, y + h, 0xF0181818);

        java.util.List<String> items = getActionsMenuItems();
        int rowY = y + 4;
        for (int i = 0; i < items.size(); i++) {
            boolean enabled = isActionsMenuItemEnabled(i);
            // The hovered index is recomputed for each row, which repeats the menu bounds check,
            // but it is the same for every row in one frame.
            boolean hovered = getActionsMenuItemAt(mouseX, mouseY) == i;
            int rowBg = hovered ? (enabled ? 0xCC303030 : 0xCC232323) : 0x00000000;
            if (rowBg != 0) {
                context.method_25294(x + 1, rowY, x + w - 1, rowY + ACTIONS_MENU_ROW_HEIGHT, rowBg);
            }
            int color = enabled ? 0xFFE2E2E2 : 0xFF7A7A7A;
            if (i == 10 && enabled) color = 0xFFFF6666; // Red text for Delete Mannequin
            context.method_51433(poseScreen.method_64506(), items.get(i), x + 8, rowY + 6, color, false);
            rowY += ACTIONS_MENU_ROW_HEIGHT + ACTIONS_MENU_ROW_GAP;
        }
    }

    /**
     * The yaw toward client.field_1724 is atan2(-dx, dz) in degrees: a point due +Z gives 0, due
     * -X gives 90 and due +X gives -90. Without field_1724 the target's method_36454 value is
     * returned unchanged.
     */
    private float calculateFacePlayerYaw(PoseableEntity target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return target.method_36454();
        double dx = mc.field_1724.method_23317() - target.method_23317();
        double dz = mc.field_1724.method_23321() - target.method_23321();
        return (float) (Math.atan2(-dx, dz) * 180.0 / Math.PI);
    }

    /**
     * Writes the yaw through three setters before sending a FacingPayload, so the local entity and
     * the sent value agree.
     */
    private void faceTarget(PoseableEntity target, float yaw) {
        target.method_5636(yaw);
        target.method_36456(yaw);
        target.method_5847(yaw);
        ClientPlayNetworking.send(new FacingPayload(target.method_5628(), yaw));
    }

    /**
     * Turns the primary entity first, then each other selected id that resolves to a
     * PoseableEntity; the reference check keeps the primary from being turned and sent twice. This
     * uses getSelectedEntityIds, not the operation targets, and does nothing when
     * client.field_1687 is null.
     */
    private void facePlayerCrowd() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        if (entity != null) {
            float yaw = calculateFacePlayerYaw(entity);
            faceTarget(entity, yaw);
        }

        java.util.List<Integer> selectedIds = new java.util.ArrayList<>(ClientPoseState.getSelectedEntityIds());
        for (int entityId : selectedIds) {
            net.minecraft.class_1297 e = mc.field_1687.method_8469(entityId);
            if (e instanceof PoseableEntity poseable && poseable != entity) {
                float yaw = calculateFacePlayerYaw(poseable);
                faceTarget(poseable, yaw);
            }
        }

        if (!selectedIds.isEmpty()) {
            poseScreen.showEditorMessage("Crowd facing player");
        } else {
            poseScreen.showEditorMessage("Facing player");
        }
    }

    /* ── Numeric Field Interactions ── */

    private class_243 getLimbWorldPos() {
        // Part 0 reports the entity's own position from EntityPositionUtil; every other part
        // reports its anchor in world space through PoseTransforms.
        if (currentPartIndex == 0)
            return EntityPositionUtil.pos(entity);
        return PoseTransforms.getPartAnchorWorld(entity, currentPartIndex);
    }

    /**
     * Turns one typed world coordinate into stored translation, keeping the current world position
     * on the other two axes. For the root, the difference from the entity's anchor is snapped,
     * clamped and written to the primary entity only, then sent. For other parts, only the change
     * from the current data value goes to ClientPoseState.applyTranslation. Text that does not
     * parse is ignored.
     */
    private void updateTranslationFromWorld(int axis, String value) {
        try {
            double targetWorldVal = Double.parseDouble(value);
            class_243 currentWorldPos = getLimbWorldPos();
            class_243 targetWorldPos = new class_243(
                    axis == 0 ? targetWorldVal : currentWorldPos.field_1352,
                    axis == 1 ? targetWorldVal : currentWorldPos.field_1351,
                    axis == 2 ? targetWorldVal : currentWorldPos.field_1350);

            if (currentPartIndex == 0) {
                class_243 anchor = entity.getAnchorPosition();
                // Example: a typed 100.75 with an anchor x of 100.0 gives 0.75 before snapping and
                // clamping.
                class_243 diff = targetWorldPos.method_1020(anchor);
                float val;
                if (axis == 0) {
                    val = ClientPoseState.clampRootTranslation(ClientPoseState.snapTranslation((float) diff.field_1352));
                    entity.setTranslationData(0, val);
                    ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), 0, val));
                } else if (axis == 1) {
                    val = ClientPoseState.clampRootTranslation(ClientPoseState.snapTranslation((float) diff.field_1351));
                    entity.setTranslationData(1, val);
                    ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), 1, val));
                } else if (axis == 2) {
                    val = ClientPoseState.clampRootTranslation(ClientPoseState.snapTranslation((float) diff.field_1350));
                    entity.setTranslationData(2, val);
                    ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), 2, val));
                }
                return;
            }

            // All three axes are converted together because the conversion takes the full world
            // point, but only the edited axis is applied below.
            Vector3f worldData = PoseTransforms.worldToPartTranslationData(entity, currentPartIndex, targetWorldPos);
            float newTx = worldData.x;
            float newTy = worldData.y;
            float newTz = worldData.z;

            // Snap and clamp
            newTx = ClientPoseState.clampTranslation(ClientPoseState.snapTranslation(newTx));
            newTy = ClientPoseState.clampTranslation(ClientPoseState.snapTranslation(newTy));
            newTz = ClientPoseState.clampTranslation(ClientPoseState.snapTranslation(newTz));

            if (axis == 0) {
                int dataIndex = dataIndexForCurrentPart(0);
                // A part with no data slot for this axis, shown by a negative index, is left
                // unchanged.
                if (dataIndex < 0) return;
                float current = entity.getTranslationData(dataIndex);
                // A change rather than an absolute value: with 0.2 stored and 0.5 converted,
                // applyTranslation receives 0.3.
                ClientPoseState.applyTranslation(0, newTx - current);
            } else if (axis == 1) {
                int dataIndex = dataIndexForCurrentPart(1);
                if (dataIndex < 0) return;
                float current = entity.getTranslationData(dataIndex);
                ClientPoseState.applyTranslation(1, newTy - current);
            } else if (axis == 2) {
                int dataIndex = dataIndexForCurrentPart(2);
                if (dataIndex < 0) return;
                float current = entity.getTranslationData(dataIndex);
                ClientPoseState.applyTranslation(2, newTz - current);
            }
        } catch (NumberFormatException ignored) {}
    }

    private int dataIndexForCurrentPart(int axis) {
        return rig.toDataIndex(currentPartIndex, axis);
    }

    private void updateTranslationInputTransactionState() {
        // Closes an open transaction once no position field has method_25370 true, committing the
        // field text first so the values are written inside it.
        boolean anyFocused = (fieldTransX != null && fieldTransX.method_25370())
                || (fieldTransY != null && fieldTransY.method_25370())
                || (fieldTransZ != null && fieldTransZ.method_25370());
        if (translationInputTransactionActive && !anyFocused) {
            commitTranslationFields();
            closeTranslationInputTransaction();
        }
    }

    private void commitTranslationFields() {
        // Commits X, then Y, then Z. Each commit reads the world position again, so later axes are
        // computed after earlier ones have been applied.
        if (fieldTransX != null) commitSingleTranslationField(0, fieldTransX.method_1882());
        if (fieldTransY != null) commitSingleTranslationField(1, fieldTransY.method_1882());
        if (fieldTransZ != null) commitSingleTranslationField(2, fieldTransZ.method_1882());
    }

    private void commitSingleTranslationField(int axis, String value) {
        // Skipped during programmatic field updates. Otherwise it opens the transaction if needed,
        // so the write belongs to the current undoable edit.
        if (isUpdatingFields) return;
        if (!translationInputTransactionActive) {
            ClientPoseState.beginUndoTransaction();
            translationInputTransactionActive = true;
        }
        updateTranslationFromWorld(axis, value);
    }

    private void onTranslationFieldEdited(String text) {
        // A user edit opens the transaction, so a later focus loss commits the typed text.
        if (isUpdatingFields || translationInputTransactionActive) return;
        ClientPoseState.beginUndoTransaction();
        translationInputTransactionActive = true;
    }

    private void closeTranslationInputTransaction() {
        // Returns at once when nothing is open, so a second close path never ends the transaction
        // twice.
        if (!translationInputTransactionActive) return;
        translationInputTransactionActive = false;
        ClientPoseState.endUndoTransaction();
    }

    public void onScreenRemoved() {
        // Closes without committing, so text still being typed when the host goes away is not
        // applied.
        closeTranslationInputTransaction();
    }

    /* ── Axis Reset Implementations ── */

    private void resetCurrentPartRotationAxis(int axis) {
        // Axis 0, 1 or 2 of the rotation channel, applied to every target part.
        resetCurrentPartAxis(axis, AxisChannelType.ROTATION);
    }

    private void resetCurrentPartTranslationAxis(int axis) {
        resetCurrentPartAxis(axis, AxisChannelType.TRANSLATION);
    }

    /**
     * Takes one undo snapshot, then for every target and each of its target part indices sets the
     * axis value to 0 and sends the matching payload. Values already within 0.0001 of zero are
     * skipped and send nothing. The host UI is refreshed only if something changed, though the
     * snapshot is taken either way.
     */
    private void resetCurrentPartAxis(int axis, AxisChannelType channelType) {
        if (entity == null || rig == null) return;
        boolean changed = false;
        ClientPoseState.captureUndoSnapshot();
        for (PoseableEntity target : ClientPoseState.getOperationTargetEntities()) {
            // Each target uses its own rig, so targets with different models map the same axis to
            // their own data indices.
            PoseRig targetRig = PoseRigs.forEntity(target);
            for (int partIndex : ClientPoseState.getOperationTargetPartIndices(target)) {
                int dataIndex = targetRig.toDataIndex(partIndex, axis);
                if (dataIndex < 0) continue;

                float current = getAxisChannelValue(target, dataIndex, channelType);
                // Example: -0.00005 counts as zero and is skipped, while 0.001 is reset.
                if (Math.abs(current) < 0.0001f) continue;

                setAxisChannelValue(target, dataIndex, 0.0f, channelType);
                sendAxisChannelPayload(target, dataIndex, 0.0f, channelType);
                changed = true;
            }
        }
        if (changed) {
            poseScreen.refreshPartSelectionUi();
        }
    }

    private float getAxisChannelValue(PoseableEntity target, int dataIndex, AxisChannelType channelType) {
        return channelType == AxisChannelType.ROTATION
                ? target.getPoseData(dataIndex)
                : target.getTranslationData(dataIndex);
    }

    private void setAxisChannelValue(PoseableEntity target, int dataIndex, float value, AxisChannelType channelType) {
        if (channelType == AxisChannelType.ROTATION) {
            target.setPoseData(dataIndex, value);
        } else {
            target.setTranslationData(dataIndex, value);
        }
    }

    /**
     * Both payload types carry the data index, not the part index, along with the value.
     */
    private void sendAxisChannelPayload(
            PoseableEntity target,
            int dataIndex,
            float value,
            AxisChannelType channelType
    ) {
        if (channelType == AxisChannelType.ROTATION) {
            ClientPlayNetworking.send(new PosePayload(target.method_5628(), dataIndex, value));
        } else {
            ClientPlayNetworking.send(new TranslationPayload(target.method_5628(), dataIndex, value));
        }
    }
}
