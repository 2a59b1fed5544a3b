/*
 * Builds a three-tab settings screen whose widgets are torn down and rebuilt each time the tab
 * changes. Camera sliders write to PoselyConfig through their method_25344 callbacks, while the
 * display tab keeps the outline thickness as a draft that is committed on Enter, on a click
 * outside its field, on mouse release, on tab switch and on close. The keybind tab is drawn by
 * hand: renderKeybindList and method_25402 walk keybindList with the same geometry. Clicking a row
 * starts capturing keys and mouse buttons into pendingBindings, which finalizePendingBinding
 * writes to the keybind once the sequence is full, the row is clicked again, or the timeout
 * passes. Mouse and drawing coordinates are divided or scaled by renderScale so layout works in
 * the virtual size from FixedScaleHelper.
 */
package com.zenridor.mannequin.client.config;

import com.zenridor.mannequin.client.InputHelper;
import com.zenridor.mannequin.client.ui.FixedScaleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Configuration screen with three tabs: Keybinds, Camera and Display settings.
 */
@Environment(EnvType.CLIENT)
public class ConfigScreen extends class_437 {

    /**
     * The active tab picks which init method method_25426 runs, and whether the keybind list is
     * drawn, hit-tested and scrolled.
     */
    @Environment(EnvType.CLIENT)
    private enum Tab { KEYBINDS, CAMERA, DISPLAY }

    /**
     * Kinds of rows in keybindList; only KEYBIND rows react to clicks.
     */
    @Environment(EnvType.CLIENT)
    private enum EntryType {
        /**
         * Section title row drawn in orange, with no key button.
         */
        HEADER,
        /**
         * Row with a label, a clickable key button, an optional conflict mark and a reset "R".
         */
        KEYBIND,
        /**
         * Row showing a label on the left and a right-aligned value.
         */
        INFO
    }

    /**
     * One captured step of a sequence: a key or mouse-button code plus the modifier flags held at
     * that moment.
     */
    @Environment(EnvType.CLIENT)
    private record PendingBinding(int keyCode, boolean ctrl, boolean shift, boolean alt) {}

    /**
     * keybind is null for HEADER and INFO rows; value is only read for INFO rows.
     */
    @Environment(EnvType.CLIENT)
    private record ListEntry(EntryType type, String label, ModKeybind keybind, String value) {}

    private Tab activeTab = Tab.KEYBINDS;
    /**
     * Index of the first list entry drawn, counted in entries rather than pixels; kept in range by
     * clampScroll.
     */
    private int scrollOffset = 0;
    /**
     * Keybind whose row is capturing input, or null; while set, keys and extra mouse clicks become
     * binding steps instead of normal input.
     */
    private ModKeybind listeningKeybind = null;
    /**
     * Steps captured so far for listeningKeybind; captureListeningStep finalizes once it reaches
     * MAX_SEQUENCE_LENGTH.
     */
    private final List<PendingBinding> pendingBindings = new ArrayList<>();
    /**
     * Despite the name, captureListeningStep refreshes this on every step, so the timeout measures
     * idle time since the last step.
     */
    private long pendingBindingStartedAtMs = 0L;
    /**
     * Rows for the keybind tab, rebuilt by initKeybindsTab; scrolling and hit-testing both index
     * into it.
     */
    private final List<ListEntry> keybindList = new ArrayList<>();
    /**
     * Checkbox references read back by saveCurrentTabSettings; they are only assigned when their
     * tab is built.
     */
    private class_4286 showTiltCheckbox;
    private class_4286 showFovCheckbox;
    private class_4286 showRotationCheckbox;
    private class_4286 showHoverOverlayCheckbox;
    private class_4286 cameraResetFovCheckbox;
    /**
     * Display-tab slider; moving it changes only the draft, never PoselyConfig directly.
     */
    private DeferredFloatSlider outlineThicknessSlider;
    private class_342 outlineThicknessField;
    /**
     * Outline thickness shared between the slider and the text field; it reaches PoselyConfig only
     * through commitOutlineThicknessDraft.
     */
    private float outlineThicknessDraft = PoselyConfig.selectionOutlineThickness;
    /**
     * Set while syncOutlineThicknessFieldText writes the field, so onOutlineThicknessFieldChanged
     * ignores text the screen itself wrote.
     */
    private boolean syncingOutlineThicknessField;

    /**
     * With ROW_GAP this gives a 22-px row pitch, used alike by drawing, click hit-testing and
     * clampScroll.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 2;
    /**
     * List starts below the tab buttons (y 26 to 42) and the active-tab indicator (y 42 to 44).
     */
    private static final int CONTENT_TOP = 48;
    /**
     * Bounds used to clamp thickness values from both the slider and the text field.
     */
    private static final float OUTLINE_THICKNESS_MIN = 0.005f;
    private static final float OUTLINE_THICKNESS_MAX = 0.05f;

    public ConfigScreen() {
        super(class_2561.method_30163("Configuration"));
    }

    /**
     * Rebuilds the whole screen: reloads the draft from config, takes the virtual size, adds the
     * tab and Done buttons, then the active tab's widgets. switchTab calls it again after clearing
     * widgets.
     */
    @Override
    protected void method_25426() {
        // Any unsaved draft is dropped here, which is why switchTab commits the current tab before
        // rebuilding.
        this.outlineThicknessDraft = PoselyConfig.selectionOutlineThickness;
        // When field_22787 is present, width and height become the virtual dimensions, and every
        // later layout figure is in those units.
        if (this.field_22787 != null) {
            this.renderScale = FixedScaleHelper.renderScale(this.field_22787);
            this.field_22789 = FixedScaleHelper.virtualWidth(this.field_22787);
            this.field_22790 = FixedScaleHelper.virtualHeight(this.field_22787);
        }

        int centerX = this.field_22789 / 2;

        // Tab buttons
        int tabW = 70;
        int tabGap = 4;
        // 70*3 + 4*2 = 218 px; with a virtual width of 400, centerX is 200 and the first tab
        // starts at x 91.
        int totalTabW = tabW * 3 + tabGap * 2;
        int tabStartX = centerX - totalTabW / 2;
        int tabY = 26;

        this.method_37063(class_4185.method_46430(class_2561.method_30163("Keybinds"), button -> switchTab(Tab.KEYBINDS))
                .method_46434(tabStartX, tabY, tabW, 16)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Camera"), button -> switchTab(Tab.CAMERA))
                .method_46434(tabStartX + tabW + tabGap, tabY, tabW, 16)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Display"), button -> switchTab(Tab.DISPLAY))
                .method_46434(tabStartX + 2 * (tabW + tabGap), tabY, tabW, 16)
                .method_46431());

        // Done button
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Done"), button -> this.method_25419())
                .method_46434(centerX - 50, this.field_22790 - 28, 100, 20)
                .method_46431());

        // Only the active tab's widgets exist at any time; the others are created on the next
        // rebuild.
        switch (activeTab) {
            case KEYBINDS -> initKeybindsTab();
            case CAMERA -> initCameraTab();
            case DISPLAY -> initDisplayTab();
        }
    }

    /**
     * Order matters: settings are saved while activeTab still names the old tab, because
     * saveCurrentTabSettings picks widgets by activeTab. Then capture is cancelled, scrolling
     * reset, widgets cleared and the screen rebuilt. Clicking the active tab does nothing.
     */
    private void switchTab(Tab tab) {
        if (activeTab == tab) return;
        saveCurrentTabSettings();
        activeTab = tab;
        clearListeningState();
        scrollOffset = 0;
        this.method_37067();
        method_25426();
    }

    // =============================================================================================
    // Keybinds Tab
    // =============================================================================================

    private void initKeybindsTab() {
        // Clearing first keeps rows from piling up when the tab is rebuilt.
        keybindList.clear();

        // These rows take their text from each keybind's getDisplayName.
        addSection("Controls",
                PoselyConfig.TOGGLE_FREECAM, PoselyConfig.LOCK_FREECAM, PoselyConfig.OPEN_SHOT_MANAGER,
                PoselyConfig.OPEN_NPC_MANAGER, PoselyConfig.OPEN_RENDER_EXPORT, PoselyConfig.TOGGLE_OVERLAYS, PoselyConfig.TOGGLE_OVERLAY_VISIBILITY,
                PoselyConfig.TOGGLE_REFERENCE_WINDOW, PoselyConfig.OPEN_CONFIG);

        // Called with no keybinds it adds only the header, so the rows below can carry custom
        // labels.
        addSection("Selection Controls");
        addKeybind("Toggle Gizmo Mode", PoselyConfig.TOGGLE_GIZMO_MODE);
        addKeybind("Reset Active Drag", PoselyConfig.RESET_ACTIVE_DRAG);
        addKeybind("Select Limb", PoselyConfig.GIZMO_SELECT_SPECIFIC_LIMB);
        addKeybind("Select Root", PoselyConfig.GIZMO_SELECT_FULL_BODY);

        addSection("Global",
                PoselyConfig.UNDO, PoselyConfig.REDO, PoselyConfig.RESET_PART, PoselyConfig.RESET_ALL,
                PoselyConfig.QUICK_SAVE, PoselyConfig.COPY_CROWD, PoselyConfig.PASTE_CROWD,
                PoselyConfig.DELETE_SELECTED, PoselyConfig.TOGGLE_LOCK);
        addSection("Camera",
                PoselyConfig.CAMERA_RESET_TILT, PoselyConfig.CAMERA_TELEPORT,
                PoselyConfig.CAMERA_TILT_LEFT, PoselyConfig.CAMERA_TILT_RIGHT);
        addSection("Shot Manager",
                PoselyConfig.SHOT_PREV, PoselyConfig.SHOT_NEXT, PoselyConfig.SHOT_APPLY,
                PoselyConfig.SHOT_UPDATE, PoselyConfig.SHOT_DUPLICATE);
        addSection("NPC Manager",
                PoselyConfig.NPC_PREV, PoselyConfig.NPC_NEXT, PoselyConfig.NPC_DELETE,
                PoselyConfig.NPC_RENAME, PoselyConfig.NPC_GO_TO, PoselyConfig.NPC_SELECT_ALL);
        addSection("Pose Editor",
                PoselyConfig.POSE_COPY, PoselyConfig.POSE_PASTE,
                PoselyConfig.POSE_MIRROR_PART, PoselyConfig.POSE_MIRROR_ALL,
                PoselyConfig.POSE_LIVE_MIRROR);

        // Reset All button at bottom
        int centerX = this.field_22789 / 2;
        // Sits to the right of Done (Done spans centerX-50 to centerX+50, this spans centerX+60 to
        // centerX+140). It also cancels any capture so a half-recorded sequence is not applied
        // over the reset.
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Reset All"), button -> {
                    PoselyConfig.resetAllKeybinds();
                    clearListeningState();
                })
                .method_46434(centerX + 60, this.field_22790 - 28, 80, 20)
                .method_46431());
    }

    /**
     * Adds a header row followed by one KEYBIND row per argument, in argument order.
     */
    private void addSection(String name, ModKeybind... kb) {
        keybindList.add(new ListEntry(EntryType.HEADER, name, null, null));
        for (ModKeybind k : kb) {
            keybindList.add(new ListEntry(EntryType.KEYBIND, k.getDisplayName(), k, null));
        }
    }

    private void addInfo(String label, String value) {
        keybindList.add(new ListEntry(EntryType.INFO, label, null, value));
    }

    private void addKeybind(String label, ModKeybind keybind) {
        keybindList.add(new ListEntry(EntryType.KEYBIND, label, keybind, null));
    }

    // =============================================================================================
    // Camera Tab
    // =============================================================================================

    private void initCameraTab() {
        // Controls are centered at 300 px wide and placed 24 px apart, with a 28-px gap before the
        // checkbox.
        int centerX = this.field_22789 / 2;
        int left = centerX - 150;
        int sliderW = 300;
        int y = 58;

        // Default FOV slider
        this.method_37063(createSlider(left, y, sliderW,
                "Default FOV", 30.0f, 120.0f, PoselyConfig.cameraDefaultFov,
                value -> PoselyConfig.cameraDefaultFov = value));
        y += 24;

        // FOV Step slider
        this.method_37063(createSlider(left, y, sliderW,
                "FOV Step", 0.5f, 10.0f, PoselyConfig.cameraFovStep,
                value -> PoselyConfig.cameraFovStep = value));
        y += 24;

        // Tilt Speed slider
        this.method_37063(createSlider(left, y, sliderW,
                "Tilt Speed", 0.1f, 10.0f, PoselyConfig.cameraTiltSpeed,
                value -> PoselyConfig.cameraTiltSpeed = value));
        y += 24;

        // Sprint Multiplier slider
        this.method_37063(createSlider(left, y, sliderW,
                "Sprint Multiplier", 1.0f, 10.0f, PoselyConfig.cameraSprintMultiplier,
                value -> PoselyConfig.cameraSprintMultiplier = value));
        y += 24;

        // Precision Multiplier slider
        this.method_37063(createSlider(left, y, sliderW,
                "Precision Multiplier", 0.01f, 1.0f, PoselyConfig.cameraPrecisionMultiplier,
                value -> PoselyConfig.cameraPrecisionMultiplier = value));
        y += 28;

        // Reset FOV checkbox
        this.cameraResetFovCheckbox = class_4286.method_54787(class_2561.method_30163("Ctrl+R also resets FOV"), this.field_22793)
                .method_54789(left, y)
                .method_54794(PoselyConfig.cameraResetFovWithTiltHotkey)
                .method_54788();
        // Unlike the sliders, the checkbox state reaches PoselyConfig only in
        // saveCurrentTabSettings.
        this.method_37063(this.cameraResetFovCheckbox);
    }

    /**
     * Maps current into 0..1 for the slider; e.g. FOV 70 in 30..120 gives (70-30)/90 ≈ 0.444.
     * Clamping keeps an out-of-range stored value at an end of the track, though the first label
     * still shows the unclamped number. method_25346 relabels and method_25344 hands the real
     * value to onChange, which writes PoselyConfig.
     */
    private class_357 createSlider(int x, int y, int w, String label, float min, float max,
                                       float current, Consumer<Float> onChange) {
        double normalized = class_3532.method_15350((current - min) / (max - min), 0.0, 1.0);
        return new class_357(x, y, w, 20,
                class_2561.method_30163(label + ": " + String.format("%.2f", current)), normalized) {
            @Override
            protected void method_25346() {
                // Reverses the mapping: 0.444 * 90 + 30 ≈ 70, shown to two decimals.
                float val = (float) (this.field_22753 * (max - min) + min);
                this.method_25355(class_2561.method_30163(label + ": " + String.format("%.2f", val)));
            }

            @Override
            protected void method_25344() {
                float val = (float) (this.field_22753 * (max - min) + min);
                onChange.accept(val);
            }
        };
    }

    // =============================================================================================
    // Display Tab
    // =============================================================================================

    private void initDisplayTab() {
        // The 220-px slider plus an 8-px gap plus the 72-px field fill the same 300-px width as
        // the camera tab.
        int centerX = this.field_22789 / 2;
        int left = centerX - 150;
        int y = 58;

        this.outlineThicknessSlider = this.method_37063(createDeferredSlider(left, y, 220,
                "Outline Thickness", OUTLINE_THICKNESS_MIN, OUTLINE_THICKNESS_MAX, this.outlineThicknessDraft));
        this.outlineThicknessField = this.method_37063(new class_342(
                this.field_22793,
                left + 228,
                y + 2,
                72,
                16,
                class_2561.method_30163("Outline Thickness")));
        this.outlineThicknessField.method_1880(8);
        // The text is set before the change callback is registered at method_1863, so this first
        // value does not pass through onOutlineThicknessFieldChanged.
        this.outlineThicknessField.method_1852(formatOutlineThickness(this.outlineThicknessDraft));
        this.outlineThicknessField.method_1863(this::onOutlineThicknessFieldChanged);
        y += 28;

        // Tilt HUD checkbox
        this.showTiltCheckbox = class_4286.method_54787(class_2561.method_30163("Show Tilt HUD"), this.field_22793)
                .method_54789(left, y)
                .method_54794(PoselyConfig.showTiltHud)
                .method_54788();
        this.method_37063(this.showTiltCheckbox);
        y += 24;

        // FOV Toast checkbox
        this.showFovCheckbox = class_4286.method_54787(class_2561.method_30163("Show FOV Toast"), this.field_22793)
                .method_54789(left, y)
                .method_54794(PoselyConfig.showFovToast)
                .method_54788();
        this.method_37063(this.showFovCheckbox);
        y += 24;

        // Rotation Toast checkbox
        this.showRotationCheckbox = class_4286.method_54787(class_2561.method_30163("Show Rotation Toast"), this.field_22793)
                .method_54789(left, y)
                .method_54794(PoselyConfig.showRotationToast)
                .method_54788();
        this.method_37063(this.showRotationCheckbox);
        y += 24;

        this.showHoverOverlayCheckbox = class_4286.method_54787(class_2561.method_30163("Show Hover Overlay"), this.field_22793)
                .method_54789(left, y)
                .method_54794(PoselyConfig.showHoverOverlay)
                .method_54788();
        this.method_37063(this.showHoverOverlayCheckbox);
    }

    /**
     * Returns a slider seeded from the given value, clamped to min..max by setDraftValue.
     */
    private DeferredFloatSlider createDeferredSlider(int x, int y, int w, String label, float min, float max, float current) {
        return new DeferredFloatSlider(x, y, w, label, min, max, current);
    }

    /**
     * Slider whose moves update only outlineThicknessDraft and the text field; committing to
     * PoselyConfig is left to commitOutlineThicknessDraft.
     */
    @Environment(EnvType.CLIENT)
    private final class DeferredFloatSlider extends class_357 {
        private final String label;
        private final float min;
        private final float max;
        private float draftValue;

        private DeferredFloatSlider(int x, int y, int width, String label, float min, float max, float current) {
            // Built with an empty message and position 0.0; setDraftValue then sets both from
            // current.
            super(x, y, width, 20, class_2561.method_43473(), 0.0);
            this.label = label;
            this.min = min;
            this.max = max;
            setDraftValue(current);
        }

        @Override
        protected void method_25346() {
            // Uses three decimals to match the field, since the range 0.005 to 0.05 would round to
            // 0.01 or 0.05 at two decimals.
            this.method_25355(class_2561.method_30163(this.label + ": " + formatOutlineThickness(this.draftValue)));
        }

        @Override
        protected void method_25344() {
            // Updates both drafts, then copies the value into the field unless it is being edited
            // (force is false), then relabels.
            this.draftValue = valueToFloat(this.field_22753);
            ConfigScreen.this.outlineThicknessDraft = this.draftValue;
            ConfigScreen.this.syncOutlineThicknessFieldText(false);
            this.method_25346();
        }

        /**
         * Clamps, then normalizes: 0.02 gives (0.02-0.005)/0.045 ≈ 0.333. The screen draft is also
         * set here, so the slider and screen never disagree.
         */
        private void setDraftValue(float value) {
            this.draftValue = class_3532.method_15363(value, this.min, this.max);
            this.field_22753 = (this.draftValue - this.min) / (this.max - this.min);
            ConfigScreen.this.outlineThicknessDraft = this.draftValue;
            this.method_25346();
        }

        private float getDraftValue() {
            return this.draftValue;
        }

        /**
         * 0.333 * 0.045 + 0.005 ≈ 0.02.
         */
        private float valueToFloat(double normalized) {
            return (float) (normalized * (this.max - this.min) + this.min);
        }
    }

    /**
     * Live preview from typed text: parsed values are clamped and moved onto the slider, so "0.1"
     * becomes 0.05 with the knob at the far end. Blank text and echoes of the screen's own writes
     * are ignored.
     */
    private void onOutlineThicknessFieldChanged(String value) {
        if (this.syncingOutlineThicknessField || value == null || value.isBlank()) {
            return;
        }

        try {
            float parsed = class_3532.method_15363(Float.parseFloat(value), OUTLINE_THICKNESS_MIN, OUTLINE_THICKNESS_MAX);
            this.outlineThicknessDraft = parsed;
            if (this.outlineThicknessSlider != null) {
                this.outlineThicknessSlider.setDraftValue(parsed);
            }
        } catch (NumberFormatException ignored) {
            // Keep the previous preview while the field contains an in-progress value.
        }
    }

    /**
     * Copies the draft into the field as text. Unless forced, it skips while the field reports
     * method_25367, so text the user is typing is not replaced mid-edit.
     */
    private void syncOutlineThicknessFieldText(boolean force) {
        if (this.outlineThicknessField == null) {
            return;
        }
        if (!force && this.outlineThicknessField.method_25367()) {
            return;
        }
        // The flag surrounds the write so the change callback does not parse the screen's own text
        // and feed it back to the slider.
        this.syncingOutlineThicknessField = true;
        this.outlineThicknessField.method_1852(formatOutlineThickness(this.outlineThicknessDraft));
        this.syncingOutlineThicknessField = false;
    }

    /**
     * Chooses the source: the field's text while it is being edited, otherwise the slider's draft.
     * Text that will not parse falls back to the stored config value, so a bad entry leaves the
     * setting as it was. After saving, the widgets are reloaded from config and the field text is
     * forced.
     */
    private void commitOutlineThicknessDraft() {
        if (this.outlineThicknessField != null && this.outlineThicknessField.method_25367()) {
            try {
                this.outlineThicknessDraft = class_3532.method_15363(
                        Float.parseFloat(this.outlineThicknessField.method_1882()),
                        OUTLINE_THICKNESS_MIN,
                        OUTLINE_THICKNESS_MAX);
            } catch (NumberFormatException ignored) {
                this.outlineThicknessDraft = PoselyConfig.selectionOutlineThickness;
            }
        } else if (this.outlineThicknessSlider != null) {
            this.outlineThicknessDraft = this.outlineThicknessSlider.getDraftValue();
        }

        // Reading PoselyConfig.selectionOutlineThickness back after the setter keeps the slider
        // and field on whatever value the config actually holds.
        PoselyConfig.setSelectionOutlineThickness(this.outlineThicknessDraft);
        if (this.outlineThicknessSlider != null) {
            this.outlineThicknessSlider.setDraftValue(PoselyConfig.selectionOutlineThickness);
        } else {
            this.outlineThicknessDraft = PoselyConfig.selectionOutlineThickness;
        }
        syncOutlineThicknessFieldText(true);
    }

    /**
     * Always three decimals, e.g. 0.0125 is shown as "0.013".
     */
    private static String formatOutlineThickness(float value) {
        return String.format("%.3f", value);
    }

    // =============================================================================================
    // Rendering
    // =============================================================================================

    private double renderScale = 1.0;

    /**
     * Finalizes a timed-out sequence first, so capture ends even with no further input. Drawing
     * happens in virtual units under a scaled matrix, and the finally block pops the matrix even
     * if drawing throws.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        finalizePendingBindingIfExpired();
        // Converts screen pixels to virtual units: with renderScale 2, a mouse x of 300 becomes
        // 150.
        int vmx = (int) (mouseX / renderScale);
        int vmy = (int) (mouseY / renderScale);
        context.method_51448().pushMatrix();
        context.method_51448().scale((float) renderScale, (float) renderScale);
        try {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
            super.method_25394(context, vmx, vmy, delta);
            context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 10, 0xFFFF8C00);

            int centerX = this.field_22789 / 2;
            int tabW = 70;
            int tabGap = 4;
            int totalTabW = tabW * 3 + tabGap * 2;
            int tabStartX = centerX - totalTabW / 2;
            int indicatorY = 42;
            // Uses the same x positions as the tab buttons built in method_25426, so the 2-px bar
            // sits under the active button.
            int activeX = switch (activeTab) {
                case KEYBINDS -> tabStartX;
                case CAMERA -> tabStartX + tabW + tabGap;
                case DISPLAY -> tabStartX + 2 * (tabW + tabGap);
            };
            context.method_25294(activeX, indicatorY, activeX + tabW, indicatorY + 2, 0xFFFF8C00);

            // Only the keybind tab draws rows by hand; the other tabs consist entirely of widgets.
            if (activeTab == Tab.KEYBINDS) {
                renderKeybindList(context, vmx, vmy);
            }
        } finally {
            context.method_51448().popMatrix();
        }
    }

    /**
     * Draws rows from scrollOffset downward while y is above contentBottom, with the scissor
     * clipping the last, partly visible row. Every x offset here must match the hit-testing in
     * method_25402.
     */
    private void renderKeybindList(class_332 context, int mouseX, int mouseY) {
        int centerX = this.field_22789 / 2;
        int listW = 400;
        int listX = centerX - listW / 2;
        int contentBottom = this.field_22790 - 36;

        // Background
        context.method_25294(listX - 4, CONTENT_TOP - 2, listX + listW + 4, contentBottom + 2, 0x60000000);

        // Enable scissor
        context.method_44379(listX - 4, CONTENT_TOP, listX + listW + 4, contentBottom);

        int y = CONTENT_TOP;
        // With a virtual height of 240, contentBottom is 204 and rows start at y 48, 70, …, 202,
        // so eight rows draw and the last is clipped.
        for (int i = scrollOffset; i < keybindList.size() && y < contentBottom; i++) {
            ListEntry entry = keybindList.get(i);

            switch (entry.type()) {
                case HEADER -> {
                    context.method_51439(this.field_22793,
                            class_2561.method_30163("── " + entry.label() + " ──"),
                            listX + 4, y + 6, 0xFFFF8C00, true);
                }
                case KEYBIND -> {
                    ModKeybind kb = entry.keybind();
                    context.method_51439(this.field_22793, class_2561.method_30163(entry.label()),
                            listX + 8, y + 6, 0xFFFFFFFF, true);

                    // Key button spans listX+220 to listX+370, the conflict mark sits at listX+376
                    // and the reset "R" at listX+380 to listX+396.
                    int btnX = listX + listW - 180;
                    int btnW = 150;
                    // Compared by identity, so only the row holding this exact keybind object
                    // shows the capture state.
                    boolean isListening = kb == listeningKeybind;
                    boolean isHovered = mouseX >= btnX && mouseX < btnX + btnW
                            && mouseY >= y && mouseY < y + ROW_HEIGHT;

                    // Button background
                    int btnColor = isListening ? 0xFFFFF060 : (isHovered ? 0xFFFF8C00 : 0xFFE0E0E0);
                    int bgColor = isListening ? 0x80404000 : (isHovered ? 0x80402000 : 0x80202020);
                    context.method_25294(btnX, y + 1, btnX + btnW, y + ROW_HEIGHT - 1, bgColor);

                    // While capturing, the row shows the steps entered so far instead of the
                    // stored binding.
                    String keyText = isListening ? getListeningDisplayString() : kb.getDisplayString();
                    int textX = btnX + (btnW - this.field_22793.method_1727(keyText)) / 2;
                    context.method_51439(this.field_22793, class_2561.method_30163(keyText), textX, y + 6, btnColor, true);

                    // Conflict indicator (red exclamation mark)
                    if (!isListening && hasConflict(kb)) {
                        context.method_51439(this.field_22793, class_2561.method_30163("!"),
                                listX + listW - 24, y + 6, 0xFFFF4444, true);
                    }

                    // Reset button for non-default keybinds
                    if (!kb.isDefault()) {
                        // The reset hit box is 16 px wide and a full row tall; method_25402 uses
                        // the same box.
                        int resetX = listX + listW - 20;
                        boolean resetHovered = mouseX >= resetX && mouseX < resetX + 16
                                && mouseY >= y && mouseY < y + ROW_HEIGHT;
                        int resetColor = resetHovered ? 0xFFFFFFFF : 0xFF606060;
                        context.method_51439(this.field_22793, class_2561.method_30163("R"),
                                resetX, y + 6, resetColor, true);
                    }
                }
                case INFO -> {
                    context.method_51439(this.field_22793, class_2561.method_30163(entry.label()),
                            listX + 8, y + 6, 0xFFDDDDDD, true);
                    // A null value draws as an empty string, placing it at the right edge.
                    String value = entry.value() == null ? "" : entry.value();
                    int valueX = listX + listW - 8 - this.field_22793.method_1727(value);
                    context.method_51439(this.field_22793, class_2561.method_30163(value),
                            valueX, y + 6, 0xFFAAAAAA, true);
                }
            }

            y += ROW_HEIGHT + ROW_GAP;
        }

        context.method_44380();
    }

    /**
     * An unbound key never conflicts. Otherwise it checks every other keybind with an equal
     * context and hasSameBinding, so the same key in different contexts is allowed.
     */
    private boolean hasConflict(ModKeybind target) {
        if (target.getKeyCode() == GLFW.GLFW_KEY_UNKNOWN) return false;
        for (ModKeybind kb : PoselyConfig.getAllKeybinds()) {
            if (kb == target) continue;
            if (kb.getContext().equals(target.getContext()) && kb.hasSameBinding(target)) {
                return true;
            }
        }
        return false;
    }

    // =============================================================================================
    // Input Handling
    // =============================================================================================

    @Override
    public boolean method_25404(class_11908 input) {
        int keyCode = input.comp_4795();
        int modifiers = input.comp_4797();
        finalizePendingBindingIfExpired();
        // Enter while the field is being edited commits the draft, drops focus from both screen
        // and field, and consumes the key so it is not also captured as a binding step or passed
        // on.
        if (activeTab == Tab.DISPLAY && keyCode == GLFW.GLFW_KEY_ENTER && this.outlineThicknessField != null && this.outlineThicknessField.method_25367()) {
            commitOutlineThicknessDraft();
            this.method_25395(null);
            this.outlineThicknessField.method_25365(false);
            return true;
        }
        // While capturing, every key press is consumed here and never reaches the widgets.
        if (listeningKeybind != null) {
            // Escape - cancel
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                clearListeningState();
                return true;
            }

            // Delete/Backspace - unbind
            if (keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                // Delete or Backspace clears the binding to GLFW_KEY_UNKNOWN, which hasConflict
                // then treats as never conflicting.
                listeningKeybind.setBinding(GLFW.GLFW_KEY_UNKNOWN, false, false, false);
                clearListeningState();
                return true;
            }

            // Modifier-only key - wait
            if (ModKeybind.isModifierKey(keyCode)) {
                // A lone modifier press is not a step; it shows up as a flag on the next
                // non-modifier key.
                return true;
            }

            // Splits the GLFW modifier bitmask, e.g. Ctrl+Shift gives ctrl and shift true and alt
            // false.
            boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
            boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
            boolean alt = (modifiers & GLFW.GLFW_MOD_ALT) != 0;

            captureListeningStep(new PendingBinding(keyCode, ctrl, shift, alt));
            return true;
        }

        // With no capture active, keys go to the normal screen handling.
        return super.method_25404(input);
    }

    /**
     * Works in virtual coordinates. It first commits the thickness draft if a click lands outside
     * the field being edited, then hit-tests keybind rows, then records a mouse button as a
     * binding step while capturing.
     */
    @Override
    public boolean method_25402(class_11909 mouseClick, boolean doubled) {
        double mouseX = mouseClick.comp_4798() / renderScale, mouseY = mouseClick.comp_4799() / renderScale;
        int button = mouseClick.method_74245();
        finalizePendingBindingIfExpired();
        if (activeTab == Tab.DISPLAY && this.outlineThicknessField != null && this.outlineThicknessField.method_25367()) {
            boolean insideField = mouseX >= this.outlineThicknessField.method_46426()
                    && mouseX < this.outlineThicknessField.method_46426() + this.outlineThicknessField.method_25368()
                    && mouseY >= this.outlineThicknessField.method_46427()
                    && mouseY < this.outlineThicknessField.method_46427() + this.outlineThicknessField.method_25364();
            // A click inside the field keeps editing; a click anywhere else commits the typed
            // value.
            if (!insideField) {
                commitOutlineThicknessDraft();
            }
        }

        // Keybind row clicks
        if (activeTab == Tab.KEYBINDS) {
            int centerX = this.field_22789 / 2;
            int listW = 400;
            int listX = centerX - listW / 2;
            int contentBottom = this.field_22790 - 36;

            // The same walk as renderKeybindList, so only drawn rows (y below contentBottom) can
            // be clicked.
            int y = CONTENT_TOP;
            for (int i = scrollOffset; i < keybindList.size() && y < contentBottom; i++) {
                ListEntry entry = keybindList.get(i);

                if (entry.type() == EntryType.KEYBIND) {
                    ModKeybind kb = entry.keybind();
                    int btnX = listX + listW - 180;
                    int btnW = 150;

                    if (mouseX >= btnX && mouseX < btnX + btnW && mouseY >= y && mouseY < y + ROW_HEIGHT) {
                        // Clicking the capturing row again ends capture early with the steps taken
                        // so far, or cancels it if none were taken, since finalizePendingBinding
                        // only clears an empty sequence.
                        if (listeningKeybind == kb) {
                            finalizePendingBinding();
                        } else {
                            // Switching to another row discards the previous row's pending steps
                            // without applying them.
                            listeningKeybind = kb;
                            pendingBindings.clear();
                            pendingBindingStartedAtMs = 0L;
                        }
                        return true;
                    }

                    // Reset button
                    if (!kb.isDefault()) {
                        int resetX = listX + listW - 20;
                        if (mouseX >= resetX && mouseX < resetX + 16 && mouseY >= y && mouseY < y + ROW_HEIGHT) {
                            // Resetting also cancels any capture so pending steps are not applied
                            // afterwards.
                            kb.resetToDefault();
                            clearListeningState();
                            return true;
                        }
                    }
                }

                y += ROW_HEIGHT + ROW_GAP;
            }
        }

        // Mouse button binding capture
        if (listeningKeybind != null) {
            // Row clicks are handled above, and widgets such as Done get the click before it is
            // recorded as a binding step.
            if (super.method_25402(new class_11909(mouseX, mouseY, mouseClick.comp_4800()), doubled)) {
                return true;
            }
            // Modifier flags come from InputHelper's current keyboard state, the same state the
            // key path reads from input flags.
            int modifiers = 0;
            if (InputHelper.hasControlDown()) modifiers |= GLFW.GLFW_MOD_CONTROL;
            if (InputHelper.hasShiftDown()) modifiers |= GLFW.GLFW_MOD_SHIFT;
            if (InputHelper.hasAltDown()) modifiers |= GLFW.GLFW_MOD_ALT;

            captureListeningStep(new PendingBinding(
                    ModKeybind.mouseButtonCode(button),
                    (modifiers & GLFW.GLFW_MOD_CONTROL) != 0,
                    (modifiers & GLFW.GLFW_MOD_SHIFT) != 0,
                    (modifiers & GLFW.GLFW_MOD_ALT) != 0
            ));
            return true;
        }

        // Forwarded with virtual coordinates so widget hit-testing matches where they were drawn.
        return super.method_25402(new class_11909(mouseX, mouseY, mouseClick.comp_4800()), doubled);
    }

    /**
     * Example: after one step, with fewer than MAX_SEQUENCE_LENGTH taken, this shows ">> step+...
     * <<"; the "+..." is dropped once the sequence is full. With nothing captured it shows ">> ...
     * <<".
     */
    private String getListeningDisplayString() {
        if (pendingBindings.isEmpty()) {
            return ">> ... <<";
        }

        StringBuilder sb = new StringBuilder(">> ");
        for (int i = 0; i < pendingBindings.size(); i++) {
            PendingBinding step = pendingBindings.get(i);
            if (i > 0) {
                sb.append("+");
            }
            sb.append(ModKeybind.formatBindingStep(step.keyCode(), step.ctrl(), step.shift(), step.alt()));
        }

        if (pendingBindings.size() < ModKeybind.MAX_SEQUENCE_LENGTH) {
            sb.append("+...");
        }

        sb.append(" <<");
        return sb.toString();
    }

    /**
     * Ignored unless a keybind is capturing. The timestamp is refreshed on every step, so the
     * timeout restarts after each key, and a full sequence is applied at once.
     */
    private void captureListeningStep(PendingBinding step) {
        if (listeningKeybind == null) {
            return;
        }

        if (pendingBindings.isEmpty()) {
            pendingBindingStartedAtMs = System.currentTimeMillis();
        }

        pendingBindings.add(step);
        pendingBindingStartedAtMs = System.currentTimeMillis();

        if (pendingBindings.size() >= ModKeybind.MAX_SEQUENCE_LENGTH) {
            finalizePendingBinding();
        }
    }

    /**
     * Called from drawing, key, click and scroll handling. If the timeout were 1000 ms and the
     * last step came at time t, the first call after t+1000 applies the sequence.
     */
    private void finalizePendingBindingIfExpired() {
        if (pendingBindings.isEmpty()) {
            return;
        }

        if (System.currentTimeMillis() - pendingBindingStartedAtMs > ModKeybind.getSequenceTimeoutMs()) {
            finalizePendingBinding();
        }
    }

    /**
     * Not capturing, or nothing captured, just cancels. Otherwise the first three steps fill the
     * binding, and missing steps become GLFW_KEY_UNKNOWN with all flags false.
     */
    private void finalizePendingBinding() {
        if (listeningKeybind == null || pendingBindings.isEmpty()) {
            clearListeningState();
            return;
        }

        PendingBinding first = pendingBindings.get(0);
        PendingBinding second = pendingBindings.size() > 1 ? pendingBindings.get(1) : null;
        PendingBinding third = pendingBindings.size() > 2 ? pendingBindings.get(2) : null;

        listeningKeybind.setBinding(
                first.keyCode(), first.ctrl(), first.shift(), first.alt(),
                second == null ? GLFW.GLFW_KEY_UNKNOWN : second.keyCode(), second != null && second.ctrl(), second != null && second.shift(), second != null && second.alt(),
                third == null ? GLFW.GLFW_KEY_UNKNOWN : third.keyCode(), third != null && third.ctrl(), third != null && third.shift(), third != null && third.alt());
        clearListeningState();
    }

    /**
     * Resets every piece of capture state together, so rendering and input stop treating a row as
     * capturing.
     */
    private void clearListeningState() {
        listeningKeybind = null;
        pendingBindings.clear();
        pendingBindingStartedAtMs = 0L;
    }

    /**
     * On the keybind tab each scroll event moves exactly one entry whatever its magnitude:
     * negative (down) advances, positive goes back. The event is consumed even at the ends.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX /= renderScale;
        mouseY /= renderScale;
        finalizePendingBindingIfExpired();
        if (activeTab == Tab.KEYBINDS) {
            if (verticalAmount < 0) {
                scrollOffset++;
            } else if (verticalAmount > 0) {
                scrollOffset--;
            }
            clampScroll();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Example: height 240 gives contentBottom 204 and (204-48)/22 = 7 full rows, so a 50-entry
     * list can scroll to 43; a short list stays at 0.
     */
    private void clampScroll() {
        int contentBottom = this.field_22790 - 36;
        int visibleRows = (contentBottom - CONTENT_TOP) / (ROW_HEIGHT + ROW_GAP);
        int maxScroll = Math.max(0, keybindList.size() - visibleRows);
        scrollOffset = class_3532.method_15340(scrollOffset, 0, maxScroll);
    }

    @Override
    public boolean method_25406(class_11909 mouseClick) {
        // Any release on the display tab commits, which covers the end of a slider drag; it also
        // commits while the field is being edited, using the typed text.
        if (activeTab == Tab.DISPLAY && this.outlineThicknessSlider != null) {
            commitOutlineThicknessDraft();
        }

        return super.method_25406(new class_11909(mouseClick.comp_4798() / renderScale, mouseClick.comp_4799() / renderScale, mouseClick.comp_4800()));
    }

    /**
     * The drag deltas are scaled as well as the position, so slider drags track the cursor in
     * virtual units.
     */
    @Override
    public boolean method_25403(class_11909 mouseClick, double deltaX, double deltaY) {
        return super.method_25403(
                new class_11909(mouseClick.comp_4798() / renderScale, mouseClick.comp_4799() / renderScale, mouseClick.comp_4800()),
                deltaX / renderScale,
                deltaY / renderScale
        );
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Reports whether a keybind row is currently capturing input.
     */
    public boolean isListeningForKeybind() {
        return listeningKeybind != null;
    }

    // =============================================================================================
    // Save Settings
    // =============================================================================================

    private void saveCurrentTabSettings() {
        // Only the active tab's widgets are read, since the other tabs' widget fields may still
        // point at widgets from an earlier build.
        if (activeTab == Tab.CAMERA && cameraResetFovCheckbox != null) {
            PoselyConfig.cameraResetFovWithTiltHotkey = cameraResetFovCheckbox.method_20372();
        }
        // The display tab commits the thickness draft and copies all four checkbox states into
        // PoselyConfig.
        if (activeTab == Tab.DISPLAY) {
            commitOutlineThicknessDraft();
            if (showTiltCheckbox != null) {
                PoselyConfig.showTiltHud = showTiltCheckbox.method_20372();
            }
            if (showFovCheckbox != null) {
                PoselyConfig.showFovToast = showFovCheckbox.method_20372();
            }
            if (showRotationCheckbox != null) {
                PoselyConfig.showRotationToast = showRotationCheckbox.method_20372();
            }
            if (showHoverOverlayCheckbox != null) {
                PoselyConfig.showHoverOverlay = showHoverOverlayCheckbox.method_20372();
            }
        }
    }

    /**
     * Order matters: a sequence in progress is applied rather than lost, the current tab is saved,
     * and only then is the config persisted and the screen closed.
     */
    @Override
    public void method_25419() {
        finalizePendingBinding();
        saveCurrentTabSettings();
        PoselyConfig.save();
        super.method_25419();
    }
}
