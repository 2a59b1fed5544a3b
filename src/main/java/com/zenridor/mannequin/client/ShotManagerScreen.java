/*
 * Manages a client-side library of saved camera shots. A screen lists the shots whose scope
 * matches the one current when it opens, lets the player save, update, apply, rename, duplicate
 * and delete them, and shows a 16:9 preview image for each. Each edit writes the whole list back
 * through SavedShotsStore. Saving or updating queues a preview capture in static state and closes
 * the screen; tickPendingPreviewCapture then takes a screenshot once no screen is open and reopens
 * a fresh screen from a ScreenRestoreState. Layout works in a fixed-scale virtual space, so the
 * mouse handlers divide incoming coordinates by renderScale before hit testing.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.config.PoselyConfig;
import com.zenridor.mannequin.client.ui.FixedScaleHelper;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The screen has two parts. A fixed-width sidebar on the left holds the name field, action
 * buttons, freecam button, a large preview and the selected shot's details. A scrollable,
 * searchable list of shot rows on the right widens with the virtual screen width.
 */
@Environment(EnvType.CLIENT)
public class ShotManagerScreen extends class_437 {
    /**
     * Width of the left sidebar in virtual units; the list panel starts just past it, at 12 * 2 +
     * 210 - 4 = 230.
     */
    private static final int SIDEBAR_WIDTH = 210;
    private static final int PANEL_MARGIN = 12;
    /**
     * One row step is 56 + 4 = 60; getRowsVisible, the row hit test and row drawing all rely on
     * this step.
     */
    private static final int ROW_HEIGHT = 56;
    private static final int ROW_GAP = 4;
    private static final int SCROLLBAR_WIDTH = 8;
    /**
     * Size in pixels of every stored preview image and of the texture region sampled when drawing
     * it; createPreviewImage crops screenshots to this 16:9 ratio.
     */
    private static final int PREVIEW_IMAGE_WIDTH = 320;
    private static final int PREVIEW_IMAGE_HEIGHT = 180;
    /**
     * Thumbnail box inside a list row, the same 16:9 ratio at a quarter of the stored preview
     * size.
     */
    private static final int LIST_PREVIEW_WIDTH = 80;
    private static final int LIST_PREVIEW_HEIGHT = 45;

    /**
     * Static, so a capture queued by one screen instance outlives that instance and is finished by
     * tickPendingPreviewCapture; null when nothing is queued.
     */
    private static PendingPreviewCapture pendingPreviewCapture;
    /**
     * Set from the moment a queued capture starts until its screenshot callback has run on the
     * client; together with the pending entry it drives hasPendingPreviewCapture.
     */
    private static boolean previewCaptureInProgress;
    /**
     * Normalized name of the last shot shown as selected, shared by all instances so the
     * no-argument constructor reopens on that shot; the quick-save keybind also sets it.
     */
    private static String lastFocusedShotName = "";
    /**
     * Every shot loaded from the store, including shots of other scopes. selectedShotIndex and the
     * filtered lists hold indices into this list, so inserting or removing here shifts them.
     */
    private final List<SavedShotsStore.SavedShot> savedShots = new ArrayList<>();
    /**
     * Texture ids registered for preview images, keyed by sanitized preview id; each is released
     * on invalidation or when the screen closes.
     */
    private final Map<String, class_2960> previewTextures = new HashMap<>();
    /**
     * Preview ids that could not be loaded, so getPreviewTextureId does not retry the disk on
     * every frame; invalidatePreviewTexture removes an id to force a new attempt.
     */
    private final Set<String> missingPreviewIds = new HashSet<>();
    private final ScreenRestoreState initialState;
    /**
     * Computed once in the constructor; shots whose scope does not match it are left out of the
     * list, name lookups, uniqueness checks and apply.
     */
    private final String currentScopeKey;

    private class_342 shotNameField;
    private class_342 shotSearchField;
    private class_4185 shotSaveButton;
    private class_4185 shotUpdateButton;
    private class_4185 shotApplyButton;
    private class_4185 shotRenameButton;
    private class_4185 shotDuplicateButton;
    private class_4185 shotDeleteButton;
    private class_4185 shotSearchClearButton;
    private class_4185 freecamButton;

    /**
     * Index into savedShots, not into the filtered list; -1 means no selection. The clamp helpers
     * keep it on a shot that passes the current filter.
     */
    private int selectedShotIndex = -1;
    /**
     * Number of filtered rows scrolled past, counted in filtered positions and kept within
     * 0..getMaxRowOffset by clampShotSelectionAndScroll.
     */
    private int shotScrollOffset = 0;
    /**
     * Ratio of real to virtual pixels, read from FixedScaleHelper on init; drawing multiplies by
     * it and input handlers divide by it.
     */
    private double renderScale = 1.0;

    /**
     * Opens on the shot remembered in lastFocusedShotName, with empty text fields and no scroll.
     */
    public ShotManagerScreen() {
        this(new ScreenRestoreState(lastFocusedShotName, "", "", 0));
    }

    /**
     * Used directly when reopening after a preview capture, carrying the text, search and scroll
     * that were live before the screen closed.
     */
    private ShotManagerScreen(ScreenRestoreState initialState) {
        super(class_2561.method_30163("Shot Manager"));
        this.initialState = initialState == null
                ? new ScreenRestoreState("", "", "", 0)
                : initialState;
        this.currentScopeKey = SavedShotsStore.getCurrentScopeKey(class_310.method_1551());
        this.savedShots.addAll(SavedShotsStore.load());
        // Index 0 is a fallback before the name lookup. It may point at a shot from another scope,
        // which ensureShotSelectionForCurrentFilter in init then replaces with the first visible
        // shot.
        if (!this.savedShots.isEmpty()) {
            this.selectedShotIndex = 0;
            this.selectShotByName(this.initialState.selectedShotName());
        }
    }

    /**
     * Builds every widget in virtual coordinates and restores their state. Init can run more than
     * once on one instance: the first run takes text, search and scroll from initialState, later
     * runs take them from the widgets being replaced. The search text is set before the selection
     * is clamped so the filter applies, and the name field is filled last so a restored typed name
     * wins over the selected shot's name.
     */
    @Override
    protected void method_25426() {
        if (this.field_22787 != null) {
            this.renderScale = FixedScaleHelper.renderScale(this.field_22787);
            // Virtual width and height replace the real ones here, so all the layout helpers below
            // work in fixed-scale units.
            this.field_22789 = FixedScaleHelper.virtualWidth(this.field_22787);
            this.field_22790 = FixedScaleHelper.virtualHeight(this.field_22787);
        }
        // Re-init (e.g. on resize) keeps the text currently typed into the existing widgets
        boolean restoringExistingWidgets = this.shotNameField != null || this.shotSearchField != null;
        String currentNameText = restoringExistingWidgets
                ? this.shotNameField != null ? this.shotNameField.method_1882() : ""
                : this.initialState.shotNameText();
        String currentSearchText = restoringExistingWidgets
                ? this.shotSearchField != null ? this.shotSearchField.method_1882() : ""
                : this.initialState.searchText();
        int currentScrollOffset = restoringExistingWidgets ? this.shotScrollOffset : this.initialState.scrollOffset();

        int sidebarX = PANEL_MARGIN;
        int currentY = 34;
        // Sidebar content is 186 wide; each paired button gets (186 - 4) / 2 = 91 with a 4 unit
        // gap between the two.
        int sidebarContentWidth = SIDEBAR_WIDTH - 24;
        this.shotNameField = new class_342(this.field_22793, sidebarX, currentY, sidebarContentWidth, 20,
                class_2561.method_30163("Shot name"));
        this.shotNameField.method_1880(64);
        this.shotNameField.method_47404(class_2561.method_30163("Shot name (Enter saves)"));
        // Typing re-evaluates the buttons, because Save and Rename depend on the typed name.
        this.shotNameField.method_1863(this::onShotNameChanged);
        this.method_37063(this.shotNameField);
        currentY += 24;

        // The lambda reads the field when clicked, not when built, so it always saves the current
        // text.
        this.shotSaveButton = class_4185.method_46430(class_2561.method_30163("Save"),
                        button -> this.saveCurrentShot(this.shotNameField == null ? "" : this.shotNameField.method_1882()))
                .method_46434(sidebarX, currentY, sidebarContentWidth, 20)
                .method_46431();
        this.method_37063(this.shotSaveButton);
        currentY += 24;

        this.shotUpdateButton = class_4185.method_46430(class_2561.method_30163("Update"), button -> this.updateSelectedShot())
                .method_46434(sidebarX, currentY, sidebarContentWidth, 20)
                .method_46431();
        this.method_37063(this.shotUpdateButton);
        currentY += 24;

        int halfGap = 4;
        int halfWidth = (sidebarContentWidth - halfGap) / 2;
        this.shotApplyButton = class_4185.method_46430(class_2561.method_30163("Apply"), button -> this.applySelectedShot())
                .method_46434(sidebarX, currentY, halfWidth, 20)
                .method_46431();
        this.method_37063(this.shotApplyButton);
        this.shotRenameButton = class_4185.method_46430(class_2561.method_30163("Rename"), button -> this.renameSelectedShot())
                .method_46434(sidebarX + halfWidth + halfGap, currentY, halfWidth, 20)
                .method_46431();
        this.method_37063(this.shotRenameButton);
        currentY += 24;

        this.shotDuplicateButton = class_4185.method_46430(class_2561.method_30163("Duplicate"), button -> this.duplicateSelectedShot())
                .method_46434(sidebarX, currentY, halfWidth, 20)
                .method_46431();
        this.method_37063(this.shotDuplicateButton);
        this.shotDeleteButton = class_4185.method_46430(class_2561.method_30163("Delete"), button -> this.deleteSelectedShot())
                .method_46434(sidebarX + halfWidth + halfGap, currentY, halfWidth, 20)
                .method_46431();
        this.method_37063(this.shotDeleteButton);
        currentY += 28;

        // The label starts empty and is filled by updateFreecamButton at the end of init and on
        // every tick.
        this.freecamButton = class_4185.method_46430(class_2561.method_43473(), button -> this.toggleFreecam())
                .method_46434(sidebarX, currentY, sidebarContentWidth, 20)
                .method_46431();
        this.method_37063(this.freecamButton);

        int listX = SIDEBAR_WIDTH + PANEL_MARGIN;
        int searchY = 34;
        // Leaves room inside the list width for the 18 wide clear button and its gaps, but is
        // never narrower than 80.
        int searchWidth = Math.max(80, this.getListWidth() - 24 - 8);
        this.shotSearchField = new class_342(this.field_22793, listX, searchY, searchWidth, 18,
                class_2561.method_30163("Search shots"));
        this.shotSearchField.method_1880(64);
        this.shotSearchField.method_47404(class_2561.method_30163("Search shots..."));
        this.shotSearchField.method_1863(this::onShotSearchChanged);
        this.method_37063(this.shotSearchField);

        // Empties the search text; updateShotSearchClearButtonState sets this button's field_22763
        // flag only while the trimmed query is non-empty.
        this.shotSearchClearButton = class_4185.method_46430(class_2561.method_30163("X"), button -> {
            if (this.shotSearchField != null) {
                this.shotSearchField.method_1852("");
            }
        }).method_46434(listX + searchWidth + 4, searchY, 18, 18).method_46431();
        this.method_37063(this.shotSearchClearButton);

        if (!currentSearchText.isEmpty()) {
            this.shotSearchField.method_1852(currentSearchText);
        }
        // Only the first init restores the selection by name; later inits keep the current
        // selection.
        if (!restoringExistingWidgets) {
            this.selectShotByName(this.initialState.selectedShotName());
        }
        // The scroll is assigned after the search text is set, so onShotSearchChanged, which
        // zeroes it, cannot override the restored value.
        this.shotScrollOffset = currentScrollOffset;
        this.ensureShotSelectionForCurrentFilter();
        this.clampShotSelectionAndScroll();
        // A non-empty restored name wins; otherwise the field shows the selected shot's name, or
        // nothing when no shot is selected.
        if (!currentNameText.isEmpty()) {
            this.shotNameField.method_1852(currentNameText);
        } else {
            this.syncShotNameFieldToSelection();
        }
        this.rememberSelectedShot();
        this.updateShotSearchClearButtonState();
        this.updateShotActionButtons();
        this.updateFreecamButton();
    }

    @Override
    public void method_25393() {
        // Button states are refreshed every tick, not only on changes, so the freecam label
        // follows FreecamController.isActive without relying on this screen's own callbacks.
        super.method_25393();
        this.updateShotActionButtons();
        this.updateFreecamButton();
    }

    // Converts real screen coordinates into the fixed-scale layout space
    private double toVirtualX(double x) {
        // Example: with renderScale 2.0, a real x of 640 becomes virtual 320.
        return x / this.renderScale;
    }
    private double toVirtualY(double y) {
        return y / this.renderScale;
    }

    /**
     * Scales the frame by renderScale and passes the widgets mouse coordinates already divided by
     * it, so hover tests line up with the scaled layout. The pop sits in a finally block so an
     * exception while drawing cannot leave the matrix stack unbalanced.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int vmx = (int)toVirtualX(mouseX);
        int vmy = (int)toVirtualY(mouseY);
        context.method_51448().pushMatrix();
        context.method_51448().scale((float)this.renderScale, (float)this.renderScale);
        try {
            // The background fill covers the whole virtual area and is drawn first, so panels and
            // widgets land on top of it.
            context.method_25294(0, 0, this.field_22789, this.field_22790, -1072689136);
            this.renderPanels(context, vmx, vmy);
            super.method_25394(context, vmx, vmy, delta);
            // The title is drawn after the widgets, at the left margin near the top.
            context.method_51439(this.field_22793, this.field_22785, PANEL_MARGIN, 8, -1, true);
        } finally {
            context.method_51448().popMatrix();
        }
    }

    /**
     * Handles left clicks in virtual coordinates in two stages: a press on the scrollbar track
     * jumps the list, and a press on a row selects that shot and applies it at once. Any other
     * click goes to the widgets as a rebuilt click object with the virtual position and the
     * original third component.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = this.toVirtualX(click.comp_4798());
        double mouseY = this.toVirtualY(click.comp_4799());
        int button = click.method_74245();
        if (button == 0) {
            List<Integer> filtered = this.getFilteredShotIndices();
            int rowsVisible = this.getRowsVisible();
            int maxOffset = this.getMaxRowOffset(filtered.size());
            int trackX = this.getListX() + this.getListContentWidth() + 4;
            int trackY = this.getRowsY() + 2;
            int trackH = this.getRowsHeight() - 4;
            // The track reacts only when there are more filtered shots than visible rows, since
            // maxOffset is 0 otherwise.
            if (mouseX >= (double)trackX && mouseX < (double)(trackX + SCROLLBAR_WIDTH) && mouseY >= (double)trackY && mouseY < (double)(trackY + trackH) && maxOffset > 0) {
                int thumbH = Math.max(18, (int)((double)trackH * (double)rowsVisible / (double)Math.max(1, filtered.size())));
                int thumbTravel = Math.max(1, trackH - thumbH);
                // Centres the thumb on the cursor. Example: trackH 280 with 4 visible rows of 10
                // gives thumbH 112, travel 168 and maxOffset 6; a click 140 below trackY gives
                // (140 - 56) / 168 = 0.5, so the offset becomes 3.
                double rel = ((mouseY - (double)trackY) - (double)thumbH * 0.5) / (double)thumbTravel;
                rel = class_3532.method_15363((float)rel, 0.0f, 1.0f);
                this.shotScrollOffset = (int)Math.round(rel * (double)maxOffset);
                this.clampShotSelectionAndScroll();
                return true;
            }
            int idx = this.getShotRowIndexAt(mouseX, mouseY);
            // getShotRowIndexAt already returns a savedShots index or -1; the size check guards
            // the list access.
            if (idx >= 0 && idx < this.savedShots.size()) {
                this.selectedShotIndex = idx;
                this.clampShotSelectionAndScroll();
                this.syncShotNameFieldToSelection();
                this.rememberSelectedShot();
                this.updateShotActionButtons();
                // One click both selects and applies, so the camera moves as soon as a row is
                // picked.
                this.applySelectedShot();
                return true;
            }
        }
        return super.method_25402(new class_11909(mouseX, mouseY, click.comp_4800()), doubled);
    }

    /**
     * Over the list area, which here includes the scrollbar, each wheel event moves exactly one
     * row regardless of its amount; a negative vertical amount scrolls toward later rows.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = this.toVirtualX(mouseX);
        mouseY = this.toVirtualY(mouseY);
        int listX = this.getListX();
        int listY = this.getRowsY();
        int listW = this.getListWidth();
        int listH = this.getRowsHeight();
        if (mouseX >= (double)listX && mouseX < (double)(listX + listW) && mouseY >= (double)listY && mouseY < (double)(listY + listH)) {
            if (verticalAmount < 0.0) {
                this.shotScrollOffset++;
            } else if (verticalAmount > 0.0) {
                this.shotScrollOffset--;
            }
            this.clampShotSelectionAndScroll();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Release events only need their position translated into virtual space.
     */
    @Override
    public boolean method_25406(class_11909 click) {
        return super.method_25406(new class_11909(this.toVirtualX(click.comp_4798()), this.toVirtualY(click.comp_4799()), click.comp_4800()));
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // Drag deltas are divided by the same scale as the position, so dragged widgets move in
        // virtual units.
        return super.method_25403(new class_11909(this.toVirtualX(click.comp_4798()), this.toVirtualY(click.comp_4799()), click.comp_4800()), deltaX / this.renderScale, deltaY / this.renderScale);
    }

    /**
     * The PoselyConfig shot bindings are checked only while neither text field has focus, so
     * typing into a field never triggers them. Enter in the focused name field is checked
     * afterwards and saves the typed name before the widgets see the key.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        int keyCode = input.comp_4795();
        int modifiers = input.comp_4797();
        if (!this.isTypingIntoField()) {
            if (PoselyConfig.SHOT_PREV.matchesKeyPressed(keyCode, modifiers)) {
                // Previous and next step through the filtered list and apply the newly selected
                // shot.
                this.selectRelativeShot(-1, true);
                return true;
            }
            if (PoselyConfig.SHOT_NEXT.matchesKeyPressed(keyCode, modifiers)) {
                this.selectRelativeShot(1, true);
                return true;
            }
            // Keypad Enter also applies when the apply binding is plain Enter
            if (PoselyConfig.SHOT_APPLY.matchesKeyPressed(keyCode, modifiers)
                    || (PoselyConfig.SHOT_APPLY.getSequenceLength() == 1
                        && keyCode == 335 && PoselyConfig.SHOT_APPLY.getKeyCode() == 257)) {
                this.applySelectedShot();
                return true;
            }
            if (PoselyConfig.SHOT_UPDATE.matchesKeyPressed(keyCode, modifiers)) {
                this.updateSelectedShot();
                return true;
            }
            if (PoselyConfig.SHOT_DUPLICATE.matchesKeyPressed(keyCode, modifiers)) {
                this.duplicateSelectedShot();
                return true;
            }
        }
        // The Enter code 257 in the focused name field saves under the typed text, matching the
        // field's placeholder hint.
        if (keyCode == 257 && this.shotNameField != null && this.shotNameField.method_25367()) {
            this.saveCurrentShot(this.shotNameField.method_1882());
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25419() {
        // Frees every registered preview texture before closing; a reopened screen is a new
        // instance that builds its own cache from empty.
        this.releaseAllPreviewTextures();
        if (this.field_22787 != null) {
            this.field_22787.method_1507(null);
        }
    }

    public boolean method_25421() {
        return false;
    }



    /**
     * Draws the two panel backgrounds, the selected shot's large preview, the key hint and camera
     * state, the selected shot's name, position and aim, and finally the list. Example: the
     * preview is 210 - 24 = 186 wide and max(54, 186 * 180 / 320) = 104 tall, so the info block
     * starts at 178 + 104 + 10 = 292.
     */
    private void renderPanels(class_332 context, int mouseX, int mouseY) {
        // Works out to 210, the right edge of the sidebar background; the list background starts 6
        // units further right.
        int sidebarRight = PANEL_MARGIN + SIDEBAR_WIDTH - PANEL_MARGIN;
        context.method_25294(PANEL_MARGIN - 2, 30, sidebarRight, this.field_22790 - PANEL_MARGIN, -1440735200);
        context.method_25294(sidebarRight + 6, 30, this.field_22789 - PANEL_MARGIN, this.field_22790 - PANEL_MARGIN, -1441458923);

        int previewX = PANEL_MARGIN;
        int previewY = 178;
        int previewWidth = SIDEBAR_WIDTH - PANEL_MARGIN * 2;
        int previewHeight = Math.max(54, previewWidth * PREVIEW_IMAGE_HEIGHT / PREVIEW_IMAGE_WIDTH);
        SavedShotsStore.SavedShot selected = this.getSelectedShot();
        context.method_51433(this.field_22793, "Selected Preview", previewX, previewY - 12, -2465755, true);
        this.renderSelectedPreview(context, selected, previewX, previewY, previewWidth, previewHeight);

        int infoY = previewY + previewHeight + 10;
        context.method_51433(this.field_22793, "B  Ctrl+S  V camera", PANEL_MARGIN, infoY, -9408400, false);
        String cameraState = "Camera: " + (FreecamController.isActive() ? "Active" : "Inactive");
        int cameraColor = FreecamController.isActive() ? -2465755 : -9408400;
        context.method_51433(this.field_22793, cameraState, PANEL_MARGIN, infoY + 13, cameraColor, false);

        if (selected != null) {
            context.method_25294(PANEL_MARGIN - 2, infoY + 27, PANEL_MARGIN + SIDEBAR_WIDTH - PANEL_MARGIN * 2 + 2, infoY + 28, -14013910);
            context.method_51433(this.field_22793, this.field_22793.method_27523(selected.name(), SIDEBAR_WIDTH - PANEL_MARGIN * 2), PANEL_MARGIN, infoY + 33, -1907998, false);
            // Position keeps two decimals through formatShotNumber, while yaw and pitch below are
            // rounded to whole numbers.
            String posText = this.formatShotNumber(selected.x()) + ", " + this.formatShotNumber(selected.y()) + ", " + this.formatShotNumber(selected.z());
            context.method_51433(this.field_22793, this.field_22793.method_27523(posText, SIDEBAR_WIDTH - PANEL_MARGIN * 2), PANEL_MARGIN, infoY + 47, -7697782, false);
            String aimText = "Y " + Math.round(selected.yaw()) + "  P " + Math.round(selected.pitch()) + "  FOV " + selected.fov();
            context.method_51433(this.field_22793, this.field_22793.method_27523(aimText, SIDEBAR_WIDTH - PANEL_MARGIN * 2), PANEL_MARGIN, infoY + 59, -7697782, false);
        }

        this.renderShotList(context, mouseX, mouseY);
    }

    /**
     * Draws the result count, the list frame and one row for each visible filtered position from
     * shotScrollOffset onward; positions past the end of the filtered list leave their row empty.
     * The hovered row comes from the same hit test clicks use, and the selected colour takes
     * priority over hover.
     */
    private void renderShotList(class_332 context, int mouseX, int mouseY) {
        int panelX = this.getListX();
        int panelY = this.getRowsY();
        int panelW = this.getListWidth();
        int panelH = this.getRowsHeight();
        int contentW = this.getListContentWidth();
        List<Integer> filtered = this.getFilteredShotIndices();
        boolean hasQuery = this.shotSearchField != null
                && this.shotSearchField.method_1882() != null
                && !this.shotSearchField.method_1882().trim().isEmpty();
        // With a query the count is shown against the full size of savedShots, which includes
        // shots of other scopes, e.g. "Results: 3/12".
        String resultText = filtered.isEmpty()
                ? "No matches"
                : hasQuery
                        ? "Results: " + filtered.size() + "/" + this.savedShots.size()
                        : "Results: " + filtered.size();
        int resultColor = filtered.isEmpty() ? -39322 : -5197648;
        context.method_51433(this.field_22793, resultText, panelX + 2, panelY - 12, resultColor, false);
        context.method_25294(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, -1879048192);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, -1609296876);
        int hoveredIndex = this.getShotRowIndexAt(mouseX, mouseY);
        int rowsVisible = this.getRowsVisible();

        for (int row = 0; row < rowsVisible; ++row) {
            int filteredPos = this.shotScrollOffset + row;
            if (filteredPos < filtered.size()) {
                int idx = filtered.get(filteredPos);
                SavedShotsStore.SavedShot shot = this.savedShots.get(idx);
                // Row y comes from the visible row number, not the filtered position, so the first
                // visible row always sits at the top of the panel.
                int rowY = panelY + row * (ROW_HEIGHT + ROW_GAP);
                boolean selected = idx == this.selectedShotIndex;
                boolean hovered = idx == hoveredIndex;
                int bgColor = selected ? -866505714 : (hovered ? -1439353547 : -2010107856);
                context.method_25294(panelX + 2, rowY, panelX + contentW - 2, rowY + ROW_HEIGHT, bgColor);
                int previewX = panelX + 6;
                int previewY = rowY + 5;
                this.renderShotPreview(context, shot, previewX, previewY, LIST_PREVIEW_WIDTH, LIST_PREVIEW_HEIGHT);
                int textX = previewX + LIST_PREVIEW_WIDTH + 8;
                // Text starts after the 80 wide thumbnail and its margins; its width shrinks with
                // the list but never drops below 24.
                int textWidth = Math.max(24, contentW - (textX - panelX) - 8);
                context.method_51433(this.field_22793, this.field_22793.method_27523(shot.name(), textWidth), textX, rowY + 7, -1, false);
                String meta = "FOV " + shot.fov() + "  Y " + Math.round(shot.yaw()) + "  P " + Math.round(shot.pitch());
                context.method_51433(this.field_22793, this.field_22793.method_27523(meta, textWidth), textX, rowY + 22, -4671304, false);
                String pos = this.formatShotNumber(shot.x()) + ", " + this.formatShotNumber(shot.y()) + ", " + this.formatShotNumber(shot.z());
                context.method_51433(this.field_22793, this.field_22793.method_27523(pos, textWidth), textX, rowY + 36, -6645094, false);
            }
        }
        this.renderScrollbar(context, filtered.size(), rowsVisible);
    }

    /**
     * Thumb height follows the visible share of the filtered list, at least 18, and its position
     * follows shotScrollOffset / maxOffset. Example: trackH 280 with 4 of 10 visible gives thumbH
     * 112 and travel 168; at offset 3 of 6 the thumb sits 84 below the top of the track. With
     * nothing to scroll a second fill covers the track and no thumb is drawn.
     */
    private void renderScrollbar(class_332 context, int filteredSize, int rowsVisible) {
        int trackX = this.getListX() + this.getListContentWidth() + 4;
        int trackY = this.getRowsY() + 2;
        int trackH = this.getRowsHeight() - 4;
        context.method_25294(trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + trackH, 1146114128);
        int maxOffset = this.getMaxRowOffset(filteredSize);
        if (maxOffset <= 0) {
            context.method_25294(trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + trackH, 576215128);
            return;
        }
        int thumbH = Math.max(18, (int)((double)trackH * (double)rowsVisible / (double)Math.max(1, filteredSize)));
        int thumbTravel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + (int)(thumbTravel * ((double)this.shotScrollOffset / (double)maxOffset));
        context.method_25294(trackX + 1, thumbY, trackX + SCROLLBAR_WIDTH - 1, thumbY + thumbH, -860835664);
    }

    /**
     * Captures the current camera under the normalized name. A case-insensitive match in the
     * current scope is overwritten in place and keeps its preview id, so its image file is
     * replaced; otherwise the new shot goes to the front of the list. The list is saved before the
     * capture is queued, because queuing closes this screen when it is the current one.
     */
    private void saveCurrentShot(String nameRaw) {
        String normalized = SavedShotsStore.normalizeName(nameRaw);
        if (normalized.isEmpty()) {
            ShotCameraHelper.showCameraMessage(this.field_22787, "Enter a shot name first");
            return;
        }
        SavedShotsStore.SavedShot shot = ShotCameraHelper.captureCurrentShot(this.field_22787, normalized);
        // On a null capture the list is left untouched and no preview is scheduled.
        if (shot == null) {
            return;
        }
        int existing = this.findShotIndexIgnoreCase(shot.name());
        // ensurePreviewId keeps an existing id that sanitizes to something usable and creates a
        // new one only when it sanitizes to empty.
        String previewId = ensurePreviewId(existing >= 0 ? this.savedShots.get(existing).previewId() : shot.previewId());
        shot = withPreviewId(shot, previewId);
        if (existing >= 0) {
            this.savedShots.set(existing, shot);
            this.selectedShotIndex = existing;
            ShotCameraHelper.showCameraMessage(this.field_22787, "Updated shot " + shot.name());
        } else {
            this.savedShots.add(0, shot);
            this.selectedShotIndex = 0;
            ShotCameraHelper.showCameraMessage(this.field_22787, "Saved shot " + shot.name());
        }
        this.saveShotsAndRefreshUi(true);
        this.schedulePreviewCaptureAfterUiHidden(previewId);
    }

    /**
     * Recaptures the camera for the selected shot under its existing name and preview id, replaces
     * it in place, then schedules a fresh preview image for that id.
     */
    private void updateSelectedShot() {
        SavedShotsStore.SavedShot selected = this.getSelectedShot();
        if (selected == null) {
            ShotCameraHelper.showCameraMessage(this.field_22787, "No shot selected");
            return;
        }
        SavedShotsStore.SavedShot updated = ShotCameraHelper.captureCurrentShot(this.field_22787, selected.name());
        if (updated == null) {
            return;
        }
        String previewId = ensurePreviewId(selected.previewId());
        updated = withPreviewId(updated, previewId);
        this.savedShots.set(this.selectedShotIndex, updated);
        ShotCameraHelper.showCameraMessage(this.field_22787, "Updated shot " + updated.name());
        this.saveShotsAndRefreshUi(true);
        this.schedulePreviewCaptureAfterUiHidden(previewId);
    }

    private void applySelectedShot() {
        SavedShotsStore.SavedShot shot = this.getSelectedShot();
        if (shot == null) {
            return;
        }
        // Shots from another scope are refused with a message even when selected; the success
        // message appears only when applyShot returns true.
        if (!this.isShotInCurrentScope(shot)) {
            ShotCameraHelper.showCameraMessage(this.field_22787, "Shot belongs to a different world/server");
            return;
        }
        if (ShotCameraHelper.applyShot(this.field_22787, shot)) {
            ShotCameraHelper.showCameraMessage(this.field_22787, "Applied shot " + shot.name());
        }
    }

    /**
     * Renames the selected shot to the typed name. A name held by a different shot in the same
     * scope is rejected, but a match on the selected shot itself is allowed, so a change that only
     * alters letter case goes through; an identical name does nothing. Position, aim, preview id,
     * tilt and scope are copied unchanged.
     */
    private void renameSelectedShot() {
        SavedShotsStore.SavedShot selected = this.getSelectedShot();
        if (selected == null) {
            ShotCameraHelper.showCameraMessage(this.field_22787, "No shot selected");
            return;
        }
        String nextName = SavedShotsStore.normalizeName(this.shotNameField == null ? "" : this.shotNameField.method_1882());
        if (nextName.isEmpty()) {
            ShotCameraHelper.showCameraMessage(this.field_22787, "Enter a shot name first");
            return;
        }
        int existing = this.findShotIndexIgnoreCase(nextName);
        if (existing >= 0 && existing != this.selectedShotIndex) {
            ShotCameraHelper.showCameraMessage(this.field_22787, "Shot name already exists");
            return;
        }
        if (selected.name().equals(nextName)) {
            return;
        }
        this.savedShots.set(this.selectedShotIndex, new SavedShotsStore.SavedShot(nextName, selected.x(), selected.y(), selected.z(),
                selected.yaw(), selected.pitch(), selected.fov(), selected.previewId(), selected.tilt(), selected.scopeKey()));
        ShotCameraHelper.showCameraMessage(this.field_22787, "Renamed shot to " + nextName);
        this.saveShotsAndRefreshUi(true);
    }

    /**
     * The copy takes the typed text when it differs from the selected name, otherwise "<name>
     * Copy", made unique by makeUniqueShotName. Example: duplicating "Sunset" while "Sunset Copy"
     * exists in scope gives "Sunset Copy 2".
     */
    private void duplicateSelectedShot() {
        SavedShotsStore.SavedShot selected = this.getSelectedShot();
        if (selected == null) {
            ShotCameraHelper.showCameraMessage(this.field_22787, "No shot selected");
            return;
        }
        String typedName = SavedShotsStore.normalizeName(this.shotNameField == null ? "" : this.shotNameField.method_1882());
        String baseName = !typedName.isEmpty() && !typedName.equalsIgnoreCase(selected.name())
                ? typedName
                : selected.name() + " Copy";
        String duplicateName = this.makeUniqueShotName(baseName, -1);
        String duplicatePreviewId = "";
        // The preview file is copied to a fresh id, so the two shots never share a preview id; if
        // the copy fails the duplicate starts with no preview and shows a placeholder.
        if (SavedShotsStore.hasPreviewId(selected.previewId())) {
            String copiedPreviewId = ensurePreviewId("");
            if (SavedShotsStore.copyPreview(selected.previewId(), copiedPreviewId)) {
                duplicatePreviewId = copiedPreviewId;
                // Drops any cached texture or missing mark for the new id, so the copied file is
                // read on the next draw.
                this.invalidatePreviewTexture(duplicatePreviewId);
            }
        }
        SavedShotsStore.SavedShot duplicate = new SavedShotsStore.SavedShot(duplicateName, selected.x(), selected.y(), selected.z(),
                selected.yaw(), selected.pitch(), selected.fov(), duplicatePreviewId, selected.tilt(), selected.scopeKey());
        // The copy goes right after the original; the clamp keeps the position within 0..size.
        int insertAt = class_3532.method_15340(this.selectedShotIndex + 1, 0, this.savedShots.size());
        this.savedShots.add(insertAt, duplicate);
        this.selectedShotIndex = insertAt;
        ShotCameraHelper.showCameraMessage(this.field_22787, "Duplicated shot as " + duplicateName);
        this.saveShotsAndRefreshUi(true);
    }

    /**
     * Removes the selected shot along with its cached texture and preview file. Afterwards the
     * same index points at the following shot, or at the new last shot when the removed one was
     * last; an empty list clears both selection and scroll.
     */
    private void deleteSelectedShot() {
        if (this.selectedShotIndex < 0 || this.selectedShotIndex >= this.savedShots.size()) {
            return;
        }
        SavedShotsStore.SavedShot deleted = this.savedShots.get(this.selectedShotIndex);
        String deletedName = deleted.name();
        this.invalidatePreviewTexture(deleted.previewId());
        SavedShotsStore.deletePreview(deleted.previewId());
        this.savedShots.remove(this.selectedShotIndex);
        if (this.savedShots.isEmpty()) {
            this.selectedShotIndex = -1;
            this.shotScrollOffset = 0;
        } else if (this.selectedShotIndex >= this.savedShots.size()) {
            this.selectedShotIndex = this.savedShots.size() - 1;
        }
        ShotCameraHelper.showCameraMessage(this.field_22787, "Deleted shot " + deletedName);
        this.saveShotsAndRefreshUi(true);
    }

    /**
     * Disabling refreshes the label and keeps the screen open. Enabling closes the screen only if
     * FreecamController reports active afterwards, so a failed enable leaves the screen as it was.
     */
    private void toggleFreecam() {
        if (this.field_22787 == null) {
            return;
        }
        if (FreecamController.isActive()) {
            FreecamController.disable(this.field_22787);
            this.updateFreecamButton();
            return;
        }
        FreecamController.enable(this.field_22787);
        if (FreecamController.isActive()) {
            this.method_25419();
        }
    }

    /**
     * Reports whether either text field has focus, for callers within the package.
     */
    boolean isEditingTextInput() {
        return this.isTypingIntoField();
    }

    void toggleFreecamFromKeybind() {
        this.toggleFreecam();
    }

    // Closes this screen so the preview screenshot is taken without the UI; it is reopened afterwards
    private void schedulePreviewCaptureAfterUiHidden(String previewId) {
        String sanitizedPreviewId = SavedShotsStore.sanitizePreviewId(previewId);
        if (sanitizedPreviewId.isEmpty() || this.field_22787 == null) {
            return;
        }
        // The restore state is recorded only when this screen is the current one; with null,
        // restoreScreen does nothing and the screen stays closed after the capture.
        queuePendingPreviewCapture(sanitizedPreviewId, this.field_22787.field_1755 == this ? this.captureScreenRestoreState() : null);
        if (this.field_22787.field_1755 == this) {
            this.method_25419();
        }
    }

    /**
     * Records what a reopened screen needs to look the same: selected name, typed text, search
     * text and scroll.
     */
    private ScreenRestoreState captureScreenRestoreState() {
        return new ScreenRestoreState(
                this.getSelectedShotName(),
                this.shotNameField == null ? "" : this.shotNameField.method_1882(),
                this.shotSearchField == null ? "" : this.shotSearchField.method_1882(),
                this.shotScrollOffset);
    }

    /**
     * True while a capture is either waiting out its delay or waiting for its screenshot callback;
     * isCaptureInputLocked returns the same value.
     */
    public static boolean hasPendingPreviewCapture() {
        return pendingPreviewCapture != null || previewCaptureInProgress;
    }

    public static boolean isCaptureInputLocked() {
        return hasPendingPreviewCapture();
    }

    /**
     * Advances a queued capture by one step per call. It waits while any screen is open, then
     * counts delayTicks down; with the queued value of 2 the screenshot is taken on the third call
     * with no screen open. It then clears the pending entry, marks the capture in progress and
     * takes the shot. If the client's field_1724 or field_1687 is null, the capture is dropped and
     * both flags are cleared.
     */
    public static void tickPendingPreviewCapture(class_310 client) {
        PendingPreviewCapture pending = pendingPreviewCapture;
        if (pending == null || client == null) {
            return;
        }
        if (client.field_1724 == null || client.field_1687 == null) {
            pendingPreviewCapture = null;
            previewCaptureInProgress = false;
            return;
        }
        if (client.field_1755 != null) {
            return;
        }
        if (pending.delayTicks() > 0) {
            pendingPreviewCapture = pending.withDelayTicks(pending.delayTicks() - 1);
            return;
        }
        pendingPreviewCapture = null;
        previewCaptureInProgress = true;
        capturePreviewNow(client, pending.previewId(), pending.restoreState(), pending.selectionSnapshot());
    }

    /**
     * With this screen open, the save goes through it using the typed name or an auto name.
     * Otherwise the stored list is loaded, given a new auto-named shot at the front and saved back
     * directly. The name is remembered for the next opening, and a capture is queued with no
     * restore state, so no screen opens afterwards.
     */
    public static void handleQuickSaveKeybind(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        if (client.field_1755 instanceof ShotManagerScreen manager) {
            manager.saveCurrentShot(manager.getQuickSaveName());
            return;
        }
        List<SavedShotsStore.SavedShot> savedShots = SavedShotsStore.load();
        String scopeKey = SavedShotsStore.getCurrentScopeKey(client);
        String name = createAutoShotName(savedShots, scopeKey);
        SavedShotsStore.SavedShot shot = ShotCameraHelper.captureCurrentShot(client, name);
        if (shot == null) {
            return;
        }
        String previewId = ensurePreviewId(shot.previewId());
        shot = withPreviewId(shot, previewId);
        savedShots.add(0, shot);
        SavedShotsStore.save(savedShots);
        rememberShotName(shot.name());
        ShotCameraHelper.showCameraMessage(client, "Saved shot " + shot.name());
        queuePendingPreviewCapture(previewId, null);
    }

    /**
     * A new call replaces any capture already pending. The selection snapshot taken here is
     * restored by capturePreviewNow on each path it takes.
     */
    private static void queuePendingPreviewCapture(String previewId, ScreenRestoreState restoreState) {
        String sanitizedPreviewId = SavedShotsStore.sanitizePreviewId(previewId);
        if (sanitizedPreviewId.isEmpty()) {
            return;
        }
        // Selection highlights are hidden for the screenshot and restored once it is taken
        ClientPoseState.SelectionSnapshot selectionSnapshot = ClientPoseState.snapshotSelection();
        ClientPoseState.clearSelection();
        // The delay of 2 is counted down by tickPendingPreviewCapture before the screenshot is
        // taken.
        pendingPreviewCapture = new PendingPreviewCapture(sanitizedPreviewId, restoreState, selectionSnapshot, 2);
    }

    /**
     * Takes a screenshot of the framebuffer with the factor from
     * resolvePreviewScreenshotDownscale. Its callback passes the image to the executor from
     * class_156.method_27958(), which crops and scales it to 320x180 and writes it under the
     * preview id. Control then returns to the client to clear the in-progress flag, restore the
     * selection, reopen the screen and reload that preview's texture. Errors while writing are
     * swallowed, so that final cleanup still runs.
     */
    private static void capturePreviewNow(class_310 client, String previewId, ScreenRestoreState restoreState,
            ClientPoseState.SelectionSnapshot selectionSnapshot) {
        String sanitizedPreviewId = SavedShotsStore.sanitizePreviewId(previewId);
        if (sanitizedPreviewId.isEmpty() || client == null) {
            previewCaptureInProgress = false;
            ClientPoseState.restoreSelectionSnapshot(selectionSnapshot);
            restoreScreen(client, restoreState);
            return;
        }
        try {
            int downscaleFactor = resolvePreviewScreenshotDownscale(client.method_1522());
            class_318.method_71641(client.method_1522(), downscaleFactor, image -> class_156.method_27958().execute(() -> {
                try {
                    class_1011 previewImage = createPreviewImage(image);
                    try {
                        SavedShotsStore.savePreview(sanitizedPreviewId, previewImage);
                    } finally {
                        previewImage.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    image.close();
                } catch (Exception ignored) {
                }
                // The last steps are queued through client.execute, so the static flag, the
                // selection and the screen change happen on the client's own queue, not on the
                // executor thread.
                client.execute(() -> {
                    previewCaptureInProgress = false;
                    ClientPoseState.restoreSelectionSnapshot(selectionSnapshot);
                    restoreScreen(client, restoreState);
                    // Only a screen open at this moment has its cached texture for this id
                    // dropped, so it reads the new file on its next draw.
                    if (client.field_1755 instanceof ShotManagerScreen manager) {
                        manager.invalidatePreviewTexture(sanitizedPreviewId);
                    }
                });
            }));
        } catch (Exception ignored) {
            previewCaptureInProgress = false;
            ClientPoseState.restoreSelectionSnapshot(selectionSnapshot);
            restoreScreen(client, restoreState);
        }
    }

    // Largest factor that divides the framebuffer evenly and still leaves at least the preview size
    private static int resolvePreviewScreenshotDownscale(class_276 framebuffer) {
        if (framebuffer == null) {
            return 1;
        }
        int width = Math.max(1, framebuffer.field_1482);
        int height = Math.max(1, framebuffer.field_1481);
        // Example: 1920x1080 gives min(6, 6) = 6, which divides both sides and leaves 320x180.
        // 1366x768 starts at 4; neither 4 nor 3 divides 1366, so 2 is chosen, giving 683x384. A
        // framebuffer smaller than 320x180 gets 1.
        int maxFactor = Math.min(width / PREVIEW_IMAGE_WIDTH, height / PREVIEW_IMAGE_HEIGHT);
        for (int factor = Math.max(1, maxFactor); factor > 1; factor--) {
            if (width % factor == 0
                    && height % factor == 0
                    && width / factor >= PREVIEW_IMAGE_WIDTH
                    && height / factor >= PREVIEW_IMAGE_HEIGHT) {
                return factor;
            }
        }
        return 1;
    }

    private static void restoreScreen(class_310 client, ScreenRestoreState restoreState) {
        // Does nothing without a restore state or while another screen is open, so a screen opened
        // in the meantime is not replaced.
        if (client == null || restoreState == null || client.field_1755 != null) {
            return;
        }
        client.method_1507(new ShotManagerScreen(restoreState));
    }

    // Center-crops the screenshot to 16:9 and scales it to the preview size
    private static class_1011 createPreviewImage(class_1011 sourceImage) {
        int sourceWidth = sourceImage.method_4307();
        int sourceHeight = sourceImage.method_4323();
        int cropX = 0;
        int cropY = 0;
        int cropWidth = sourceWidth;
        int cropHeight = sourceHeight;
        double targetRatio = (double)PREVIEW_IMAGE_WIDTH / (double)PREVIEW_IMAGE_HEIGHT;
        double sourceRatio = (double)sourceWidth / (double)sourceHeight;
        // Example: a 683x384 image has ratio 1.7786, just above 16:9, so cropWidth = round(384 *
        // 1.7778) = 683 and cropX = 0. A 1920x1200 image is cut to height round(1920 / 1.7778) =
        // 1080, starting at y = 60.
        if (sourceRatio > targetRatio) {
            cropWidth = Math.max(1, (int)Math.round((double)sourceHeight * targetRatio));
            cropX = Math.max(0, (sourceWidth - cropWidth) / 2);
        } else if (sourceRatio < targetRatio) {
            cropHeight = Math.max(1, (int)Math.round((double)sourceWidth / targetRatio));
            cropY = Math.max(0, (sourceHeight - cropHeight) / 2);
        }

        class_1011 previewImage = new class_1011(PREVIEW_IMAGE_WIDTH, PREVIEW_IMAGE_HEIGHT, false);
        sourceImage.method_4300(cropX, cropY, cropWidth, cropHeight, previewImage);
        // The caller owns the returned image and closes it after saving.
        return previewImage;
    }

    private static String ensurePreviewId(String previewId) {
        String sanitized = SavedShotsStore.sanitizePreviewId(previewId);
        return sanitized.isEmpty() ? SavedShotsStore.createPreviewId() : sanitized;
    }

    /**
     * Records cannot be altered in place, so a new one is built with only the preview id changed
     * and sanitized again.
     */
    private static SavedShotsStore.SavedShot withPreviewId(SavedShotsStore.SavedShot shot, String previewId) {
        if (shot == null) {
            return null;
        }
        return new SavedShotsStore.SavedShot(shot.name(), shot.x(), shot.y(), shot.z(), shot.yaw(), shot.pitch(), shot.fov(),
                SavedShotsStore.sanitizePreviewId(previewId), shot.tilt(), shot.scopeKey());
    }

    /**
     * Inside the screen, a quick save prefers the typed name and otherwise takes the first free
     * "Shot N" in the current scope.
     */
    private String getQuickSaveName() {
        String typedName = SavedShotsStore.normalizeName(this.shotNameField == null ? "" : this.shotNameField.method_1882());
        return typedName.isEmpty() ? createAutoShotName(this.savedShots, this.currentScopeKey) : typedName;
    }

    /**
     * Tries "Shot 1" through "Shot 999" against shots of the given scope, ignoring case; with
     * "Shot 1" and "shot 2" in scope the result is "Shot 3". Only when all are taken does it fall
     * back to the current time in milliseconds.
     */
    private static String createAutoShotName(List<SavedShotsStore.SavedShot> savedShots, String scopeKey) {
        for (int i = 1; i < 1000; i++) {
            String candidate = "Shot " + i;
            if (!isShotNameTaken(savedShots, candidate, -1, scopeKey)) {
                return candidate;
            }
        }
        return "Shot " + System.currentTimeMillis();
    }

    /**
     * Clearing the missing mark matters as much as releasing the texture: without it, a preview
     * written after a failed load would never be read.
     */
    private void invalidatePreviewTexture(String previewId) {
        String sanitized = SavedShotsStore.sanitizePreviewId(previewId);
        if (sanitized.isEmpty()) {
            return;
        }
        this.missingPreviewIds.remove(sanitized);
        class_2960 textureId = this.previewTextures.remove(sanitized);
        if (textureId != null && this.field_22787 != null) {
            this.field_22787.method_1531().method_4615(textureId);
        }
    }

    /**
     * Runs when the screen closes and empties both caches, so no entry refers to a released
     * texture.
     */
    private void releaseAllPreviewTextures() {
        if (this.field_22787 != null) {
            for (class_2960 textureId : this.previewTextures.values()) {
                this.field_22787.method_1531().method_4615(textureId);
            }
        }
        this.previewTextures.clear();
        this.missingPreviewIds.clear();
    }

    /**
     * Checks in order: an empty id gives null, then the texture cache, then the missing set, then
     * the disk. Any failure reading or registering the file adds the id to the missing set, so
     * each id is tried once until invalidated. The texture is registered under the mannequin
     * namespace at dynamic/shot_preview/<id>.
     */
    private class_2960 getPreviewTextureId(SavedShotsStore.SavedShot shot) {
        if (shot == null || this.field_22787 == null) {
            return null;
        }
        String previewId = SavedShotsStore.sanitizePreviewId(shot.previewId());
        if (previewId.isEmpty()) {
            return null;
        }
        class_2960 cached = this.previewTextures.get(previewId);
        if (cached != null) {
            return cached;
        }
        if (this.missingPreviewIds.contains(previewId)) {
            return null;
        }
        if (!SavedShotsStore.previewExists(previewId)) {
            this.missingPreviewIds.add(previewId);
            return null;
        }
        try {
            Path previewPath = SavedShotsStore.getPreviewPath(previewId);
            if (previewPath == null) {
                this.missingPreviewIds.add(previewId);
                return null;
            }
            class_1011 textureImage;
            // try-with-resources closes the file stream as soon as the image has been read.
            try (InputStream input = Files.newInputStream(previewPath)) {
                textureImage = class_1011.method_4309(input);
            }
            try {
                class_2960 textureId = class_2960.method_60655("mannequin", "dynamic/shot_preview/" + previewId);
                this.field_22787.method_1531().method_4616(textureId, new class_1043(() -> "shot_preview_" + previewId, textureImage));
                this.previewTextures.put(previewId, textureId);
                this.missingPreviewIds.remove(previewId);
                return textureId;
            } catch (RuntimeException e) {
                textureImage.close();
                throw e;
            }
        } catch (Exception ignored) {
            this.missingPreviewIds.add(previewId);
            return null;
        }
    }

    /**
     * In the sidebar, an empty selection also gets a hint line near the bottom of the preview box.
     */
    private void renderSelectedPreview(class_332 context, SavedShotsStore.SavedShot shot, int x, int y, int width, int height) {
        this.renderShotPreview(context, shot, x, y, width, height);
        if (shot == null) {
            context.method_51433(this.field_22793, "Save a shot to start building a library.", x + 8, y + height - 16, -6645094, false);
        }
    }

    private void renderShotPreview(class_332 context, SavedShotsStore.SavedShot shot, int x, int y, int width, int height) {
        class_2960 textureId = this.getPreviewTextureId(shot);
        if (textureId != null) {
            context.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, -1442840576);
            // The full 320x180 texture region is drawn into the given box, e.g. 80x45 in a list
            // row or 186x104 in the sidebar.
            context.method_25302(class_10799.field_56883, textureId, x, y, 0.0f, 0.0f, width, height, PREVIEW_IMAGE_WIDTH, PREVIEW_IMAGE_HEIGHT, PREVIEW_IMAGE_WIDTH, PREVIEW_IMAGE_HEIGHT);
            return;
        }
        // Without a texture, a placeholder is drawn whose label depends on whether a shot exists
        // at all.
        this.renderPreviewPlaceholder(context, x, y, width, height, shot == null ? "No shot selected" : "No preview yet");
    }

    private void renderPreviewPlaceholder(class_332 context, int x, int y, int width, int height, String label) {
        context.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, -1442840576);
        context.method_25294(x, y, x + width, y + height, -870704614);
        context.method_25294(x + 6, y + 6, x + width - 6, y + height - 6, 1143877166);
        context.method_51433(this.field_22793, this.field_22793.method_27523(label, Math.max(16, width - 12)), x + 8, y + height / 2 - 4, -6645094, false);
    }

    /**
     * Returns null whenever selectedShotIndex is -1 or out of range, which callers check before
     * acting.
     */
    private SavedShotsStore.SavedShot getSelectedShot() {
        if (this.selectedShotIndex >= 0 && this.selectedShotIndex < this.savedShots.size()) {
            return this.savedShots.get(this.selectedShotIndex);
        }
        return null;
    }

    private String getSelectedShotName() {
        SavedShotsStore.SavedShot selected = this.getSelectedShot();
        return selected == null ? "" : selected.name();
    }

    private void rememberSelectedShot() {
        rememberShotName(this.getSelectedShotName());
    }

    private static void rememberShotName(String shotName) {
        // Stored normalized, so it compares the same way as the lookup in selectShotByName.
        lastFocusedShotName = SavedShotsStore.normalizeName(shotName);
    }

    /**
     * An unknown or out-of-scope name leaves the selection unchanged.
     */
    private void selectShotByName(String name) {
        int index = findShotIndexIgnoreCase(this.savedShots, name, this.currentScopeKey);
        if (index >= 0) {
            this.selectedShotIndex = index;
        }
    }

    private int findShotIndexIgnoreCase(String name) {
        return findShotIndexIgnoreCase(this.savedShots, name, this.currentScopeKey);
    }

    /**
     * Returns the first shot in the given scope whose name matches the normalized name, ignoring
     * case; a name that normalizes to empty finds nothing.
     */
    private static int findShotIndexIgnoreCase(List<SavedShotsStore.SavedShot> savedShots, String name, String scopeKey) {
        String normalized = SavedShotsStore.normalizeName(name);
        if (normalized.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < savedShots.size(); i++) {
            if (SavedShotsStore.scopeMatches(savedShots.get(i), scopeKey)
                    && savedShots.get(i).name().equalsIgnoreCase(normalized)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new query starts the list from the top and moves the selection to the first match if the
     * current shot no longer matches.
     */
    private void onShotSearchChanged(String ignored) {
        this.shotScrollOffset = 0;
        this.updateShotSearchClearButtonState();
        this.ensureShotSelectionForCurrentFilter();
        this.clampShotSelectionAndScroll();
        this.rememberSelectedShot();
        this.updateShotActionButtons();
    }

    private void onShotNameChanged(String ignored) {
        this.updateShotActionButtons();
    }

    private void updateShotSearchClearButtonState() {
        if (this.shotSearchClearButton == null || this.shotSearchField == null) {
            return;
        }
        String query = this.shotSearchField.method_1882() == null ? "" : this.shotSearchField.method_1882().trim();
        this.shotSearchClearButton.field_22763 = !query.isEmpty();
    }

    /**
     * Sets each button's field_22763 flag: Save needs a non-blank normalized typed name, Rename
     * needs that plus a selection, and Update, Apply, Duplicate and Delete need only a selection.
     */
    private void updateShotActionButtons() {
        boolean hasSelection = this.selectedShotIndex >= 0 && this.selectedShotIndex < this.savedShots.size();
        String typedName = this.shotNameField == null ? "" : SavedShotsStore.normalizeName(this.shotNameField.method_1882());
        if (this.shotSaveButton != null) {
            this.shotSaveButton.field_22763 = !typedName.isEmpty();
        }
        if (this.shotUpdateButton != null) {
            this.shotUpdateButton.field_22763 = hasSelection;
        }
        if (this.shotApplyButton != null) {
            this.shotApplyButton.field_22763 = hasSelection;
        }
        if (this.shotRenameButton != null) {
            this.shotRenameButton.field_22763 = hasSelection && !typedName.isEmpty();
        }
        if (this.shotDuplicateButton != null) {
            this.shotDuplicateButton.field_22763 = hasSelection;
        }
        if (this.shotDeleteButton != null) {
            this.shotDeleteButton.field_22763 = hasSelection;
        }
    }

    private void updateFreecamButton() {
        if (this.freecamButton != null) {
            // The label names the action a click takes: "Camera: Off" while freecam is active,
            // "Camera: On" otherwise.
            this.freecamButton.method_25355(class_2561.method_30163(FreecamController.isActive() ? "Camera: Off" : "Camera: On"));
        }
    }

    /**
     * Returns, in list order, the savedShots indices of in-scope shots whose lower-cased name
     * contains the trimmed, lower-cased query. An empty query matches every in-scope shot, and a
     * null name counts as empty.
     */
    private List<Integer> getFilteredShotIndices() {
        List<Integer> filtered = new ArrayList<>();
        String query = "";
        if (this.shotSearchField != null && this.shotSearchField.method_1882() != null) {
            query = this.shotSearchField.method_1882().trim().toLowerCase();
        }
        for (int i = 0; i < this.savedShots.size(); i++) {
            if (!this.isShotInCurrentScope(this.savedShots.get(i))) {
                continue;
            }
            String shotName = this.savedShots.get(i).name() == null ? "" : this.savedShots.get(i).name().toLowerCase();
            if (query.isEmpty() || shotName.contains(query)) {
                filtered.add(i);
            }
        }
        return filtered;
    }

    /**
     * Moves the selection to the first match when the current shot is filtered out, or to -1 when
     * nothing matches; scrolling is left to clampShotSelectionAndScroll.
     */
    private void ensureShotSelectionForCurrentFilter() {
        List<Integer> filtered = this.getFilteredShotIndices();
        if (filtered.isEmpty()) {
            this.selectedShotIndex = -1;
            return;
        }
        if (!filtered.contains(this.selectedShotIndex)) {
            this.selectedShotIndex = filtered.get(0);
        }
    }

    /**
     * Keeps the selection inside the filter and the scroll in range, then scrolls just enough to
     * show the selected row. Example: 10 matches, 4 visible rows, offset 0 and the selection at
     * filtered position 7 give an offset of 7 - 4 + 1 = 4.
     */
    private void clampShotSelectionAndScroll() {
        List<Integer> filtered = this.getFilteredShotIndices();
        if (filtered.isEmpty()) {
            this.selectedShotIndex = -1;
            this.shotScrollOffset = 0;
            return;
        }
        if (!filtered.contains(this.selectedShotIndex)) {
            this.selectedShotIndex = filtered.get(0);
        }
        int maxOffset = this.getMaxRowOffset(filtered.size());
        this.shotScrollOffset = class_3532.method_15340(this.shotScrollOffset, 0, maxOffset);
        int selectedPosition = filtered.indexOf(this.selectedShotIndex);
        int selectedRow = selectedPosition < 0 ? 0 : selectedPosition;
        int rowsVisible = this.getRowsVisible();
        if (selectedRow < this.shotScrollOffset) {
            this.shotScrollOffset = selectedRow;
        } else if (selectedRow >= this.shotScrollOffset + rowsVisible) {
            this.shotScrollOffset = selectedRow - rowsVisible + 1;
        }
        this.shotScrollOffset = class_3532.method_15340(this.shotScrollOffset, 0, this.getMaxRowOffset(filtered.size()));
    }

    /**
     * Each editing action ends here: the whole list is written to the store first, then selection,
     * scroll, name field, remembered name and button states are recomputed from it.
     */
    private void saveShotsAndRefreshUi(boolean syncNameField) {
        SavedShotsStore.save(this.savedShots);
        this.ensureShotSelectionForCurrentFilter();
        this.clampShotSelectionAndScroll();
        if (syncNameField) {
            this.syncShotNameFieldToSelection();
        }
        this.rememberSelectedShot();
        this.updateShotActionButtons();
        this.updateShotSearchClearButtonState();
    }

    private void syncShotNameFieldToSelection() {
        if (this.shotNameField == null) {
            return;
        }
        SavedShotsStore.SavedShot selected = this.getSelectedShot();
        String nextText = selected == null ? "" : selected.name();
        // Writes only on a real change, so a field that already holds the name is left alone.
        if (!nextText.equals(this.shotNameField.method_1882())) {
            this.shotNameField.method_1852(nextText);
        }
    }

    /**
     * Returns the base name if it is free, otherwise base + " 2", " 3" and so on up to 999, then a
     * millisecond-timestamp suffix; a blank base becomes "Shot Copy". The ignoreIndex shot is
     * skipped, so a shot never clashes with its own name.
     */
    private String makeUniqueShotName(String baseName, int ignoreIndex) {
        String normalizedBase = SavedShotsStore.normalizeName(baseName);
        if (normalizedBase.isEmpty()) {
            normalizedBase = "Shot Copy";
        }
        if (!this.isShotNameTaken(normalizedBase, ignoreIndex)) {
            return normalizedBase;
        }
        for (int i = 2; i < 1000; i++) {
            String candidate = normalizedBase + " " + i;
            if (!this.isShotNameTaken(candidate, ignoreIndex)) {
                return candidate;
            }
        }
        return normalizedBase + " " + System.currentTimeMillis();
    }

    private boolean isShotNameTaken(String name, int ignoreIndex) {
        return isShotNameTaken(this.savedShots, name, ignoreIndex, this.currentScopeKey);
    }

    /**
     * Only shots in the given scope count, and case is ignored, so "Sunset" and "sunset" clash.
     */
    private static boolean isShotNameTaken(List<SavedShotsStore.SavedShot> savedShots, String name, int ignoreIndex, String scopeKey) {
        for (int i = 0; i < savedShots.size(); i++) {
            if (i == ignoreIndex) {
                continue;
            }
            if (SavedShotsStore.scopeMatches(savedShots.get(i), scopeKey) && savedShots.get(i).name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private boolean isShotInCurrentScope(SavedShotsStore.SavedShot shot) {
        return SavedShotsStore.scopeMatches(shot, this.currentScopeKey);
    }

    /**
     * Moves by delta through filtered positions and clamps at the ends rather than wrapping; if
     * the current shot is outside the filter, it steps from position 0. At position 0, a delta of
     * -1 stays at 0.
     */
    private void selectRelativeShot(int delta, boolean applyAfterSelect) {
        List<Integer> filtered = this.getFilteredShotIndices();
        if (filtered.isEmpty()) {
            return;
        }
        int selectedPos = filtered.indexOf(this.selectedShotIndex);
        if (selectedPos < 0) {
            selectedPos = 0;
        }
        selectedPos = class_3532.method_15340(selectedPos + delta, 0, filtered.size() - 1);
        this.selectedShotIndex = filtered.get(selectedPos);
        this.clampShotSelectionAndScroll();
        this.syncShotNameFieldToSelection();
        this.rememberSelectedShot();
        this.updateShotActionButtons();
        if (applyAfterSelect) {
            this.applySelectedShot();
        }
    }

    private int getListX() {
        return PANEL_MARGIN * 2 + SIDEBAR_WIDTH - 4;
    }

    private int getListWidth() {
        // The list keeps a width of at least 180 however narrow the virtual screen is.
        return Math.max(180, this.field_22789 - this.getListX() - PANEL_MARGIN);
    }

    private int getListContentWidth() {
        // Row content stops before the scrollbar, 8 for the bar plus 6 of spacing, and never drops
        // below 120.
        return Math.max(120, this.getListWidth() - SCROLLBAR_WIDTH - 6);
    }

    private int getRowsY() {
        return 58;
    }

    private int getRowsHeight() {
        // Leaves 58 above for the title and search and 18 below, but never less than one row step.
        return Math.max(ROW_HEIGHT + ROW_GAP, this.field_22790 - 76);
    }

    private int getRowsVisible() {
        // Counts whole rows only; adding ROW_GAP accounts for the last row needing no gap after
        // it. Example: a height of 284 gives (284 + 4) / 60 = 4 rows.
        return Math.max(1, (this.getRowsHeight() + ROW_GAP) / (ROW_HEIGHT + ROW_GAP));
    }

    private int getMaxRowOffset(int filteredItemCount) {
        return Math.max(0, filteredItemCount - this.getRowsVisible());
    }

    /**
     * Maps a virtual point to a savedShots index, using the content width so the scrollbar is
     * excluded. Points in the 4 unit gaps between rows, or on rows past the end of the filtered
     * list, give -1.
     */
    private int getShotRowIndexAt(double mouseX, double mouseY) {
        int panelX = this.getListX();
        int panelY = this.getRowsY();
        int panelW = this.getListContentWidth();
        int panelH = this.getRowsHeight();
        if (mouseX < (double)panelX || mouseX >= (double)(panelX + panelW) || mouseY < (double)panelY || mouseY >= (double)(panelY + panelH)) {
            return -1;
        }
        List<Integer> filtered = this.getFilteredShotIndices();
        if (filtered.isEmpty()) {
            return -1;
        }
        int rowsVisible = this.getRowsVisible();
        for (int row = 0; row < rowsVisible; ++row) {
            int rowY = panelY + row * (ROW_HEIGHT + ROW_GAP);
            if (mouseY < (double)rowY || mouseY >= (double)(rowY + ROW_HEIGHT)) continue;
            int filteredPos = this.shotScrollOffset + row;
            if (filteredPos >= 0 && filteredPos < filtered.size()) {
                return filtered.get(filteredPos);
            }
            return -1;
        }
        return -1;
    }

    /**
     * Text-field focus decides whether the shot keybindings are active in method_25404.
     */
    private boolean isTypingIntoField() {
        if (this.shotNameField != null && this.shotNameField.method_25367()) {
            return true;
        }
        return this.shotSearchField != null && this.shotSearchField.method_25367();
    }



    /**
     * Two decimals, e.g. 12.3456 becomes "12.35".
     */
    private String formatShotNumber(double value) {
        return String.format("%.2f", value);
    }

    /**
     * Screen state carried across the close and reopen around a preview capture. The constructor
     * normalizes the shot name, turns null text into empty strings and clamps a negative scroll to
     * 0.
     */
    @Environment(EnvType.CLIENT)
    private record ScreenRestoreState(String selectedShotName, String shotNameText, String searchText, int scrollOffset) {
        private ScreenRestoreState {
            selectedShotName = SavedShotsStore.normalizeName(selectedShotName);
            shotNameText = shotNameText == null ? "" : shotNameText;
            searchText = searchText == null ? "" : searchText;
            scrollOffset = Math.max(0, scrollOffset);
        }
    }

    /**
     * One queued capture: the sanitized preview id, an optional restore state (null means no
     * reopen), the hidden selection, and the remaining delay clamped at 0.
     */
    @Environment(EnvType.CLIENT)
    private record PendingPreviewCapture(String previewId, ScreenRestoreState restoreState,
            ClientPoseState.SelectionSnapshot selectionSnapshot, int delayTicks) {
        private PendingPreviewCapture {
            previewId = SavedShotsStore.sanitizePreviewId(previewId);
            delayTicks = Math.max(0, delayTicks);
        }

        /**
         * Copies the entry with a new delay; tickPendingPreviewCapture uses it for each countdown
         * step.
         */
        private PendingPreviewCapture withDelayTicks(int nextDelayTicks) {
            return new PendingPreviewCapture(this.previewId, this.restoreState, this.selectionSnapshot, nextDelayTicks);
        }
    }
}
