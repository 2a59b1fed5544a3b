/*
 * Shows the entries of savedSkins as a scrollable grid of cards with a search filter, a sidebar
 * summary and a hover tooltip, and turns mouse, wheel and keyboard input into a selected index.
 * Three pieces of state drive everything: selectedSkinIndex points into savedSkins,
 * keyboardHighlightedPos points into the filtered list, and skinScrollOffset counts whole rows.
 * Layout is recomputed from poseScreen.field_22789 and field_22790 on every call, and the filtered
 * list is rebuilt each time, so render, click and hit testing always agree on one grid. Call
 * initSearchField before layout is used, because the card area moves down 34 once the search field
 * exists.
 */
package com.zenridor.mannequin.client.ui;

import com.zenridor.mannequin.client.PoseScreen;
import com.zenridor.mannequin.client.PoseableEntityModel;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.SkinLayersCompat;
import com.zenridor.mannequin.client.SkinReferenceUtil;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

@Environment(EnvType.CLIENT)
public class SkinBrowserPanel {

    /**
     * Target width used only to work out the column count; the drawn card width comes from
     * getCardWidth and stretches to fill the row.
     */
    private static final int SKIN_CARD_WIDTH = 104;
    private static final int SKIN_CARD_HEIGHT = 128;
    private static final int SKIN_CARD_GAP = 10;
    /**
     * Space kept free on the right of the content area so the scrollbar track never overlaps a
     * card.
     */
    private static final int SKIN_SCROLLBAR_WIDTH = 9;
    private static final int BROWSER_TOP_Y = 32;

    private final PoseScreen poseScreen;
    private final PoseableEntity entity;
    /**
     * Held by reference and only read here; selectedSkinIndex and every filtered entry are
     * positions in this list.
     */
    private final List<String> savedSkins;

    private class_342 skinSearchField;
    private class_4185 skinSearchClearButton;
    private class_4185 skinSaveCurrentButton;
    private class_4185 skinDeleteSelectedButton;
    private class_4185 skinApplyUrlButton;
    private class_4185 skinBrowseFileButton;
    private class_342 skinUrlField;
    private class_342 nameField;

    /**
     * Index into savedSkins rather than into the filtered list; -1 means nothing is selected.
     */
    private int selectedSkinIndex = -1;
    /**
     * Counted in rows, not pixels; the internal paths keep it within 0 to getMaxRowOffset.
     */
    private int skinScrollOffset = 0;
    /**
     * Position in the filtered list, not in savedSkins; -1 means no highlight, and any search
     * change resets it.
     */
    private int keyboardHighlightedPos = -1;
    private PoseableEntityModel previewModel;

    public SkinBrowserPanel(PoseScreen poseScreen, PoseableEntity entity, List<String> savedSkins) {
        this.poseScreen = poseScreen;
        this.entity = entity;
        this.savedSkins = savedSkins;
    }

    public void setPreviewModel(PoseableEntityModel previewModel) {
        this.previewModel = previewModel;
    }

    public void setNameField(class_342 nameField) {
        this.nameField = nameField;
    }

    public void setSkinUrlField(class_342 skinUrlField) {
        this.skinUrlField = skinUrlField;
    }

    public void setSkinSaveCurrentButton(class_4185 button) {
        this.skinSaveCurrentButton = button;
    }

    public void setSkinDeleteSelectedButton(class_4185 button) {
        this.skinDeleteSelectedButton = button;
    }

    public void setSkinApplyUrlButton(class_4185 button) {
        this.skinApplyUrlButton = button;
    }

    public void setSkinBrowseFileButton(class_4185 button) {
        this.skinBrowseFileButton = button;
    }

    public int getSelectedSkinIndex() {
        return selectedSkinIndex;
    }

    /**
     * Stores the values without clamping; render skips positions past the filtered end, and an
     * out-of-range index falls through to the fallbacks in getSelectedSkinNameForPreview.
     */
    public void setSelectedSkinIndex(int index) {
        selectedSkinIndex = index;
    }

    public int getScrollOffset() {
        return skinScrollOffset;
    }

    public void setScrollOffset(int offset) {
        skinScrollOffset = offset;
    }

    /**
     * The first move from -1 always lands on position 0 whatever the delta; later moves add the
     * delta and clamp to the list. Example with 3 columns, 2 visible rows and offset 0: position 5
     * plus 3 gives 8, row 2 is not below 0 + 2, so the offset becomes 2 - 2 + 1 = 1.
     */
    public void moveKeyboardHighlight(int delta) {
        List<Integer> filtered = getFilteredSkinIndices();
        if (filtered.isEmpty()) {
            return;
        }
        int next = keyboardHighlightedPos < 0 ? 0 : keyboardHighlightedPos + delta;
        keyboardHighlightedPos = Math.max(0, Math.min(filtered.size() - 1, next));
        int cols = getColumns();
        int row = keyboardHighlightedPos / cols;
        int rowsVisible = getRowsVisible();
        if (row < skinScrollOffset) {
            skinScrollOffset = row;
        } else if (row >= skinScrollOffset + rowsVisible) {
            skinScrollOffset = row - rowsVisible + 1;
        }
    }

    /**
     * Maps the highlighted filtered position back to a savedSkins index; returns false when
     * nothing is highlighted or the position is past a list that has since shrunk.
     */
    public boolean applyKeyboardHighlight() {
        List<Integer> filtered = getFilteredSkinIndices();
        if (keyboardHighlightedPos >= 0 && keyboardHighlightedPos < filtered.size()) {
            selectedSkinIndex = filtered.get(keyboardHighlightedPos);
            return true;
        }
        return false;
    }

    public void resetKeyboardHighlight() {
        keyboardHighlightedPos = -1;
    }

    public int columnCount() {
        return getColumns();
    }

    public class_342 getSearchField() {
        return skinSearchField;
    }

    public class_4185 getSearchClearButton() {
        return skinSearchClearButton;
    }

    /**
     * The clear button sits 4 to the right of the search field, with the same 16 height.
     */
    public void initSearchField(int searchX, int searchY, int searchWidth) {
        skinSearchField = new class_342(
                poseScreen.method_64506(),
                searchX,
                searchY,
                searchWidth,
                16,
                class_2561.method_30163("Search")
        );
        skinSearchField.method_1880(64);
        skinSearchField.method_47404(poseScreen.placeholderText("Search saved skins..."));
        skinSearchField.method_1863(this::onSearchChanged);

        skinSearchClearButton = class_4185.method_46430(class_2561.method_30163("X"), button -> {
            if (skinSearchField != null) {
                skinSearchField.method_1852("");
            }
        }).method_46434(searchX + searchWidth + 4, searchY, 18, 16).method_46431();
    }

    public void render(class_332 context, int mouseX, int mouseY) {
        renderSkinLibrary(context, mouseX, mouseY);
    }

    private void renderSkinLibrary(class_332 context, int mouseX, int mouseY) {
        int sidebarX = 10;
        // The sidebar text starts 24 below the browse button's method_46427 value, or at 112 when
        // no browse button was wired in.
        int infoY = skinBrowseFileButton != null
                ? skinBrowseFileButton.method_46427() + 24
                : 112;

        context.method_51433(poseScreen.method_64506(), "Saved Skins", sidebarX, infoY, 0xFFAAAAAA, true);

        // Uses the saved selection when there is one, otherwise the fallbacks in
        // getSelectedSkinNameForPreview.
        String selected = getSelectedSkinNameForPreview();
        String selectedText = "Selected: " + SkinReferenceUtil.toDisplayName(selected);
        context.method_51433(poseScreen.method_64506(), poseScreen.method_64506().method_27523(selectedText, 166),
                sidebarX, infoY + 12, 0xFFFFFFFF, false);

        context.method_51433(poseScreen.method_64506(), "Click a card to apply", sidebarX, infoY + 26, 0xFFB0B0B0, false);
        context.method_51433(poseScreen.method_64506(), "Scroll in browser to page", sidebarX, infoY + 36, 0xFFB0B0B0, false);

        renderSkinBrowserGrid(context, mouseX, mouseY);
    }

    private void renderSkinBrowserGrid(class_332 context, int mouseX, int mouseY) {
        int panelX = getBrowserX();
        int panelY = getBrowserCardsY();
        int panelW = getBrowserWidth();
        int panelH = getBrowserCardsHeight();
        int contentW = getContentWidth();

        List<Integer> filtered = getFilteredSkinIndices();
        // A blank or whitespace-only query counts as no query, which matches how
        // getFilteredSkinIndices trims it.
        boolean hasQuery = skinSearchField != null
                && skinSearchField.method_1882() != null
                && !skinSearchField.method_1882().trim().isEmpty();
        // Example: 3 matches out of 10 saved skins with a query shows "Results: 3/10"; with no
        // query all 10 match and it shows "Results: 10".
        String resultText = filtered.isEmpty()
                ? "No matches"
                : hasQuery
                ? "Results: " + filtered.size() + "/" + savedSkins.size()
                : "Results: " + filtered.size();
        int resultColor = filtered.isEmpty() ? 0xFFFF6666 : 0xFFB0B0B0;
        context.method_51433(poseScreen.method_64506(), resultText, panelX + 2, getBrowserY() + 22, resultColor, false);

        context.method_25294(panelX - 2, 0, panelX + panelW + 2, panelY + panelH + 2, 0x90000000);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xA0141414);

        int columns = getColumns();
        int rowsVisible = getRowsVisible();
        int cardW = getCardWidth();
        int hoveredIndex = getSkinCardIndexAt(mouseX, mouseY);

        for (int row = 0; row < rowsVisible; row++) {
            for (int col = 0; col < columns; col++) {
                // Maps a visible slot to a filtered position. Example: with 4 columns, offset 2,
                // row 1 and col 3 the position is (2 + 1) * 4 + 3 = 15; positions past the end are
                // skipped, which leaves the last row partly empty.
                int filteredPos = (skinScrollOffset + row) * columns + col;
                if (filteredPos >= filtered.size()) {
                    continue;
                }

                int idx = filtered.get(filteredPos);
                int cardX = panelX + col * (cardW + SKIN_CARD_GAP);
                int cardY = panelY + row * (SKIN_CARD_HEIGHT + SKIN_CARD_GAP);

                boolean selected = (idx == selectedSkinIndex);
                boolean hovered = (idx == hoveredIndex);
                boolean kbHighlighted = (filteredPos == keyboardHighlightedPos);

                // When several states apply, selected wins over keyboard highlight, and keyboard
                // highlight wins over hover.
                int border = selected ? 0xFFDA6025
                        : kbHighlighted ? 0xFF6EA8C8
                        : hovered ? 0xFF8A8A8A
                        : 0xFF2E2E2E;
                int bg = selected ? 0xCC1E2F44 : 0xCC1C1C1C;
                context.method_25294(cardX - 1, cardY - 1, cardX + cardW + 1, cardY + SKIN_CARD_HEIGHT + 1, border);
                context.method_25294(cardX, cardY, cardX + cardW, cardY + SKIN_CARD_HEIGHT, bg);

                String reference = savedSkins.get(idx);
                class_2960 texture = PoseableEntityRenderer.resolveSkinTextureForUi(reference);

                int previewX = cardX + 4;
                int previewY = cardY + 4;
                int previewW = cardW - 8;
                int previewH = SKIN_CARD_HEIGHT - 28;

                // Entity preview bounds and scale adjusted to the fixed render scale
                int skinX1 = previewX;
                int skinY1 = previewY;
                int skinX2 = previewX + previewW;
                int skinY2 = previewY + previewH;
                // Scale grows with the preview box; with a 128-high card the box is 100 high,
                // which gives 34.
                float previewScale = previewH * 0.34f;
                double rScale = FixedScaleHelper.renderScale(class_310.method_1551());
                // Only factors below 1 change anything. Example: at 0.5 a previewX of 204 becomes
                // 102, and the scale of 34 becomes 17.
                if (rScale < 1.0) {
                    skinX1 = (int) (previewX * rScale);
                    skinY1 = (int) (previewY * rScale);
                    skinX2 = (int) ((previewX + previewW) * rScale);
                    skinY2 = (int) ((previewY + previewH) * rScale);
                    previewScale = (float) (previewScale * rScale);
                }

                // The method_44379 and method_44380 calls around the render use the unscaled
                // preview box. The outer layers are cleared in finally because previewModel is
                // shared by every card, so one card's texture layers can't carry over to the next,
                // even when rendering throws.
                if (previewModel != null) {
                    context.method_44379(previewX, previewY, previewX + previewW, previewY + previewH);
                    SkinLayersCompat.applyPlayerOuterLayers(previewModel, texture, false, class_1799.field_8037);
                    try {
                        context.method_70854(
                                previewModel,
                                texture,
                                previewScale,
                                10.0f,
                                -30.0f,
                                0.0f,
                                skinX1,
                                skinY1,
                                skinX2,
                                skinY2
                        );
                    } finally {
                        SkinLayersCompat.clearPlayerOuterLayers(previewModel);
                    }
                    context.method_44380();
                }

                SkinReferenceUtil.SkinType type = SkinReferenceUtil.getType(reference);
                // Both switches are expressions with no default, so adding a SkinType constant
                // breaks compilation until a badge and colour are given here.
                String badge = switch (type) {
                    case USER -> "USER";
                    case URL -> "URL";
                    case FILE -> "FILE";
                    case DATA -> "DATA";
                };
                int badgeBg = switch (type) {
                    case USER -> 0xCC3A5172;
                    case URL -> 0xCC7A5A1D;
                    case FILE -> 0xCC2E6B3A;
                    case DATA -> 0xCC5E437A;
                };
                // Padding of 6 splits as 3 on each side, since the text is drawn at badgeX + 3;
                // the badge sits 4 in from the card's right edge.
                int badgeW = poseScreen.method_64506().method_1727(badge) + 6;
                int badgeH = 10;
                int badgeX = cardX + cardW - badgeW - 4;
                int badgeY = cardY + 4;
                context.method_25294(badgeX, badgeY, badgeX + badgeW, badgeY + badgeH, badgeBg);
                context.method_51433(poseScreen.method_64506(), badge, badgeX + 3, badgeY + 1, 0xFFFFFFFF, false);

                // Trimmed to cardW - 8 so it fits between the 4-wide margins; the full name shows
                // in the tooltip below.
                String name = poseScreen.method_64506().method_27523(SkinReferenceUtil.toDisplayName(reference), cardW - 8);
                context.method_51433(poseScreen.method_64506(), name, cardX + 4, cardY + SKIN_CARD_HEIGHT - 16, 0xFFFFFFFF, false);
            }
        }

        // The track sits 3 to the right of the content width, inside the space reserved by
        // SKIN_SCROLLBAR_WIDTH.
        int maxOffset = getMaxRowOffset(filtered.size());
        int trackX = panelX + contentW + 3;
        int trackY = panelY + 2;
        int trackH = panelH - 4;
        context.method_25294(trackX, trackY, trackX + SKIN_SCROLLBAR_WIDTH, trackY + trackH, 0x66303030);

        // When everything fits there is no thumb, only a second fill over the track.
        if (maxOffset <= 0) {
            context.method_25294(trackX, trackY, trackX + SKIN_SCROLLBAR_WIDTH, trackY + trackH, 0x44505050);
        } else {
            // Thumb height follows the visible share of rows and is at least 16. Example: trackH
            // 300, 2 visible rows and 10 items in 3 columns give 4 rows, so thumbH is 150 and
            // travel 150; offset 1 of max 2 puts the thumb at trackY + 75.
            int totalRows = Math.max(1, (filtered.size() + columns - 1) / columns);
            int thumbH = Math.max(16, (int) ((double) trackH * rowsVisible / totalRows));
            int thumbTravel = Math.max(1, trackH - thumbH);
            int thumbY = trackY + (int) (thumbTravel * (skinScrollOffset / (double) maxOffset));
            context.method_25294(trackX + 1, thumbY, trackX + SKIN_SCROLLBAR_WIDTH - 1, thumbY + thumbH, 0xCC9A9A9A);
        }

        // The tooltip appears only when the name is wider than the label area, which is exactly
        // when it was trimmed.
        if (hoveredIndex >= 0 && hoveredIndex < savedSkins.size()) {
            String fullName = SkinReferenceUtil.toDisplayName(savedSkins.get(hoveredIndex));
            if (poseScreen.method_64506().method_1727(fullName) > cardW - 8) {
                renderNameTooltip(context, mouseX, mouseY, fullName);
            }
        }
    }

    private void renderNameTooltip(class_332 context, int mouseX, int mouseY, String name) {
        class_327 font = poseScreen.method_64506();
        // Tooltip text is capped at 200 wide. The box adds 4 across and 3 down around a 9-high
        // line, and the four one-pixel fills frame it.
        int textW = Math.min(font.method_1727(name), 200);
        String line = font.method_27523(name, textW);
        int tipX = mouseX + 6;
        int tipY = mouseY - 16;
        int padX = 4;
        int padY = 3;
        context.method_25294(tipX - padX, tipY - padY, tipX + textW + padX, tipY + 9 + padY, 0xEE151515);
        context.method_25294(tipX - padX, tipY - padY, tipX + textW + padX, tipY - padY + 1, 0xFF666666);
        context.method_25294(tipX - padX, tipY + 9 + padY - 1, tipX + textW + padX, tipY + 9 + padY, 0xFF666666);
        context.method_25294(tipX - padX, tipY - padY, tipX - padX + 1, tipY + 9 + padY, 0xFF666666);
        context.method_25294(tipX + textW + padX - 1, tipY - padY, tipX + textW + padX, tipY + 9 + padY, 0xFF666666);
        context.method_51433(font, line, tipX, tipY, 0xFFFFFFFF, false);
    }

    /**
     * Only button 0 is handled. Scrollbar geometry is worked out exactly as in
     * renderSkinBrowserGrid, so a click lands where the track and thumb are drawn.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            List<Integer> filtered = getFilteredSkinIndices();
            int columns = getColumns();
            int rowsVisible = getRowsVisible();
            int maxOffset = getMaxRowOffset(filtered.size());

            int panelX = getBrowserX();
            int panelY = getBrowserCardsY();
            int trackX = panelX + getContentWidth() + 3;
            int trackY = panelY + 2;
            int trackH = getBrowserCardsHeight() - 4;
            if (mouseX >= trackX && mouseX < trackX + SKIN_SCROLLBAR_WIDTH
                    && mouseY >= trackY && mouseY < trackY + trackH) {
                if (maxOffset > 0) {
                    int totalRows = Math.max(1, (filtered.size() + columns - 1) / columns);
                    int thumbH = Math.max(16, (int) ((double) trackH * rowsVisible / totalRows));
                    int thumbTravel = Math.max(1, trackH - thumbH);
                    // Centres the thumb on the cursor. With the numbers above, a click at trackY +
                    // 150 gives (150 - 75) / 150 = 0.5 and an offset of round(0.5 * 2) = 1.
                    double rel = (mouseY - trackY - thumbH * 0.5) / thumbTravel;
                    rel = Math.max(0.0, Math.min(1.0, rel));
                    skinScrollOffset = (int) Math.round(rel * maxOffset);
                    skinScrollOffset = Math.max(0, Math.min(skinScrollOffset, maxOffset));
                    return true;
                }
                // A click on a track that cannot scroll returns false so the event is not
                // consumed.
                return false;
            }

            // Selecting by click also scrolls the card into view through clampSelectionAndScroll;
            // the keyboard highlight is left as it was.
            int idx = getSkinCardIndexAt(mouseX, mouseY);
            if (idx >= 0 && idx < savedSkins.size()) {
                selectedSkinIndex = idx;
                clampSelectionAndScroll();
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int panelX = getBrowserX();
        int panelY = getBrowserCardsY();
        int panelW = getBrowserWidth();
        int panelH = getBrowserHeight();
        // The hit area starts at the top of the cards but uses the full browser height, not the
        // cards height.
        if (mouseX < panelX || mouseX >= panelX + panelW || mouseY < panelY || mouseY >= panelY + panelH) {
            return false;
        }

        // Each event moves exactly one row whatever the magnitude; negative values scroll down.
        if (verticalAmount < 0) {
            skinScrollOffset++;
        } else if (verticalAmount > 0) {
            skinScrollOffset--;
        }
        skinScrollOffset = Math.max(0, Math.min(skinScrollOffset, getMaxRowOffset(getFilteredSkinIndices().size())));
        return true;
    }

    /**
     * Refreshes the clear button every tick, independently of onSearchChanged.
     */
    public void tick() {
        updateSearchClearButtonState();
    }

    /**
     * Filtered positions change meaning when the query changes, so scroll and highlight restart at
     * the top and the selection is moved to the first match if the filter has hidden it.
     */
    private void onSearchChanged(String ignored) {
        skinScrollOffset = 0;
        keyboardHighlightedPos = -1;
        updateSearchClearButtonState();
        ensureSelectionForCurrentFilter();
        clampSelectionAndScroll();
    }

    private void updateSearchClearButtonState() {
        if (skinSearchClearButton == null || skinSearchField == null) {
            return;
        }
        String query = skinSearchField.method_1882() == null ? "" : skinSearchField.method_1882().trim();
        // field_22763 is true only when the trimmed query has text.
        skinSearchClearButton.field_22763 = !query.isEmpty();
    }

    /**
     * A case-insensitive substring match against both the display name and the raw reference. An
     * empty query keeps everything, and the result holds savedSkins indices in their original
     * order.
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
     * Keeps a visible selection when one is possible: with no matches it clears to -1, otherwise a
     * hidden selection jumps to the first match.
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
     * Clamps the offset first, then scrolls just far enough to show the selected row, then clamps
     * again. Example: selected filtered position 7 with 3 columns is row 2; at offset 0 with 2
     * visible rows the offset becomes 1.
     */
    private void clampSelectionAndScroll() {
        List<Integer> filtered = getFilteredSkinIndices();
        if (filtered.isEmpty()) {
            selectedSkinIndex = -1;
            skinScrollOffset = 0;
            return;
        }

        if (!filtered.contains(selectedSkinIndex)) {
            selectedSkinIndex = filtered.get(0);
        }

        int columns = getColumns();
        int maxOffset = getMaxRowOffset(filtered.size());
        skinScrollOffset = Math.max(0, Math.min(skinScrollOffset, maxOffset));
        int selectedPosition = filtered.indexOf(selectedSkinIndex);
        int selectedRow = selectedPosition < 0 ? 0 : selectedPosition / columns;
        int visibleRows = getRowsVisible();
        if (selectedRow < skinScrollOffset) {
            skinScrollOffset = selectedRow;
        } else if (selectedRow >= skinScrollOffset + visibleRows) {
            skinScrollOffset = selectedRow - visibleRows + 1;
        }
        skinScrollOffset = Math.max(0, Math.min(skinScrollOffset, getMaxRowOffset(filtered.size())));
    }

    /**
     * Uses the content width, so the scrollbar is never a card hit. Gaps between cards fall
     * through to -1, as does an empty slot past the end of the list.
     */
    private int getSkinCardIndexAt(double mouseX, double mouseY) {
        int panelX = getBrowserX();
        int panelY = getBrowserCardsY();
        int panelW = getContentWidth();
        int panelH = getBrowserHeight();
        if (mouseX < panelX || mouseX >= panelX + panelW || mouseY < panelY || mouseY >= panelY + panelH) {
            return -1;
        }

        List<Integer> filtered = getFilteredSkinIndices();
        if (filtered.isEmpty()) {
            return -1;
        }

        int columns = getColumns();
        int rowsVisible = getRowsVisible();
        int cardW = getCardWidth();

        for (int row = 0; row < rowsVisible; row++) {
            for (int col = 0; col < columns; col++) {
                int cardX = panelX + col * (cardW + SKIN_CARD_GAP);
                int cardY = panelY + row * (SKIN_CARD_HEIGHT + SKIN_CARD_GAP);
                if (mouseX < cardX || mouseX >= cardX + cardW || mouseY < cardY || mouseY >= cardY + SKIN_CARD_HEIGHT) {
                    continue;
                }

                int filteredPos = (skinScrollOffset + row) * columns + col;
                if (filteredPos < 0 || filteredPos >= filtered.size()) {
                    return -1;
                }
                return filtered.get(filteredPos);
            }
        }
        return -1;
    }

    /**
     * Fallback order: the saved selection, then the typed name encoded as a user reference, then
     * the normalised URL field, and last the entity's own username.
     */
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

    private int getBrowserX() {
        return 200;
    }

    private int getBrowserY() {
        return BROWSER_TOP_Y;
    }

    private int getBrowserWidth() {
        // The browser runs from x 200 to 12 short of field_22789, and is never narrower than 120.
        return Math.max(120, poseScreen.field_22789 - getBrowserX() - 12);
    }

    private int getBrowserHeight() {
        return Math.max(80, poseScreen.field_22790 - getBrowserY() - 4);
    }

    private int getContentWidth() {
        return Math.max(40, getBrowserWidth() - SKIN_SCROLLBAR_WIDTH - 6);
    }

    private int getCardWidth() {
        int cols = getColumns();
        // Example: field_22789 of 600 gives a browser 388 wide and content 373 wide, so (383) /
        // 114 = 3 columns and cards (373 - 20) / 3 = 117 wide.
        return Math.max(52, (getContentWidth() - (cols - 1) * SKIN_CARD_GAP) / cols);
    }

    private int getColumns() {
        return Math.max(1, (getContentWidth() + SKIN_CARD_GAP) / (SKIN_CARD_WIDTH + SKIN_CARD_GAP));
    }

    private int getBrowserCardsY() {
        // 34 is reserved for the search row and results text only once initSearchField has run.
        return getBrowserY() + (skinSearchField != null ? 34 : 0);
    }

    private int getBrowserCardsHeight() {
        return Math.max(40, getBrowserHeight() - (skinSearchField != null ? 34 : 0));
    }

    private int getRowsVisible() {
        // A trailing gap is counted in, so the last row needs no gap below it. Example:
        // field_22790 of 400 gives a browser 364 high and a card area 330 high, so (340) / 138 = 2
        // rows.
        return Math.max(1, (getBrowserCardsHeight() + SKIN_CARD_GAP) / (SKIN_CARD_HEIGHT + SKIN_CARD_GAP));
    }

    private int getMaxRowOffset(int filteredItemCount) {
        int columns = getColumns();
        // Ceiling division; 10 items in 3 columns make 4 rows, so with 2 visible rows the max
        // offset is 2.
        int totalRows = (filteredItemCount + columns - 1) / columns;
        return Math.max(0, totalRows - getRowsVisible());
    }
}
