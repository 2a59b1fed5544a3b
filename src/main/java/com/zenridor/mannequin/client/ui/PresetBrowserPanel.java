/*
 * Lets the user browse saved pose presets on the pose screen: it filters them by a search query,
 * draws a scrollable column of cards with a posed 3D preview on each, and turns clicks, wheel
 * steps and key steps into selection and scroll changes. Two values carry state between calls:
 * selectedPresetIndex, an index into savedPresets, and presetScrollOffset, a position in the
 * filtered list. The filtered list is rebuilt from the search text on every call. Drawing,
 * hit-testing and scrolling all use the same layout helpers, so clicks land on the cards as drawn.
 * close releases the per-row preview renderers.
 */
package com.zenridor.mannequin.client.ui;

import com.zenridor.mannequin.client.PosePresetStore;
import com.zenridor.mannequin.client.PoseScreen;
import com.zenridor.mannequin.client.PoseableEntityGuiElementRenderState;
import com.zenridor.mannequin.client.PoseableEntityGuiElementRenderer;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.SkinReferenceUtil;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Scrollable preset library panel.
 * Owns the search field, clear button, preset list, and preview renderers.
 */
@Environment(EnvType.CLIENT)
public class PresetBrowserPanel {

   /**
    * Each card is 48 pixels tall with a 4-pixel gap, which is the 52-pixel step the layout and
    * hit-testing code use between rows.
    */
   private static final int PRESET_ROW_HEIGHT = 48;
   private static final int PRESET_ROW_GAP = 4;
   /**
    * The scrollbar track sits 3 pixels past the content width, and getContentWidth reserves this
    * width plus 6 pixels for it.
    */
   private static final int SCROLLBAR_WIDTH = 9;
   private static final int BROWSER_TOP_Y = 32;
   /**
    * Width of the preview box at each card's left edge; the title and meta text start 6 pixels
    * past it.
    */
   private static final int PREVIEW_WIDTH = 40;

   private final PoseScreen poseScreen;
   /**
    * Holds the same list object the constructor received, so changes the caller makes to it appear
    * on the next filter pass.
    */
   private final List<PosePresetStore.PosePreset> savedPresets;

   private class_342 presetSearchField;
   private class_4185 presetSearchClearButton;
   private class_4185 presetDeleteButton;

   /**
    * Index into savedPresets, not into the filtered list; -1 means no selection.
    */
   private int selectedPresetIndex = -1;
   /**
    * Filtered-list position of the first visible card, kept between 0 and getMaxRowOffset by the
    * input handlers.
    */
   private int presetScrollOffset = 0;

   /**
    * One preview renderer per visible row slot, created on demand by getRowRenderer and reused on
    * every frame.
    */
   private final List<PoseableEntityGuiElementRenderer> rowRenderers = new ArrayList<>();

   public PresetBrowserPanel(PoseScreen poseScreen, List<PosePresetStore.PosePreset> savedPresets) {
      this.poseScreen = poseScreen;
      this.savedPresets = savedPresets;
   }

   public void setPresetDeleteButton(class_4185 button) {
      this.presetDeleteButton = button;
   }

   // --- State ---

   public int getSelectedPresetIndex() { return this.selectedPresetIndex; }

   public void setSelectedPresetIndex(int index) { this.selectedPresetIndex = index; }

   public int getScrollOffset() { return this.presetScrollOffset; }

   /**
    * Stores the value as given; it is only clamped by a later click, wheel step or selection
    * change.
    */
   public void setScrollOffset(int offset) { this.presetScrollOffset = offset; }

   /**
    * Steps through the filtered list, not savedPresets. Example: filtered [2, 5, 9] with selection
    * 5 and dir +1 moves to position 2 and selects 9; a second +1 stays on 9. If the current
    * selection is not in the filter, position 0 is chosen whatever dir is.
    */
   public void moveKeyboardSelection(int dir) {
      List<Integer> filtered = this.getFilteredPresetIndices();
      if (filtered.isEmpty()) {
         return;
      }
      int currentPos = filtered.indexOf(this.selectedPresetIndex);
      int nextPos = Math.max(0, Math.min(filtered.size() - 1, currentPos < 0 ? 0 : currentPos + dir));
      this.selectedPresetIndex = filtered.get(nextPos);
      this.clampSelectionAndScroll();
   }

   public class_342 getSearchField() { return this.presetSearchField; }

   public class_4185 getSearchClearButton() { return this.presetSearchClearButton; }

   // --- Search UI ---

   public void initSearchField(int searchX, int searchY, int searchWidth) {
      // Once this field exists, getBrowserCardsY and getBrowserCardsHeight set aside 34 pixels for
      // the search row.
      this.presetSearchField = new class_342(
         this.poseScreen.method_64506(),
         searchX,
         searchY,
         searchWidth,
         16,
         class_2561.method_30163("Search presets")
      );
      this.presetSearchField.method_1880(64);
      this.presetSearchField.method_47404(this.poseScreen.placeholderText("Search presets..."));
      // onSearchChanged is registered here; it resets the scroll and picks a selection for the new
      // filter.
      this.presetSearchField.method_1863(this::onSearchChanged);
      // Placed 4 pixels right of the field at the same height; its action sets the field text to
      // the empty string.
      this.presetSearchClearButton = class_4185.method_46430(class_2561.method_30163("X"), button -> {
            if (this.presetSearchField != null) {
               this.presetSearchField.method_1852("");
            }
         })
         .method_46434(searchX + searchWidth + 4, searchY, 18, 16)
         .method_46431();
   }

   // --- Event handling ---

   public void render(class_332 context, int mouseX, int mouseY) {
      this.renderPresetLibrary(context, mouseX, mouseY);
   }

   /**
    * Only button 0 is handled. A press on the scrollbar track jumps the list to that point;
    * otherwise a press on a card selects the preset shown there.
    */
   public boolean mouseClicked(double mouseX, double mouseY, int button) {
      if (button == 0) {
         List<Integer> filtered = this.getFilteredPresetIndices();
         int rowsVisible = this.getRowsVisible();
         int maxOffset = this.getMaxRowOffset(filtered.size());
         int panelX = this.getBrowserX();
         int panelY = this.getBrowserCardsY();
         int panelW = this.getContentWidth();
         int scrollbarX = panelX + panelW + 3;
         int scrollbarY = panelY + 2;
         int scrollbarH = this.getBrowserCardsHeight() - 4;

         // The track responds only when there is something to scroll.
         if (mouseX >= scrollbarX && mouseX < scrollbarX + SCROLLBAR_WIDTH && mouseY >= scrollbarY && mouseY < scrollbarY + scrollbarH && maxOffset > 0) {
            // Uses the same thumb size as renderPresetList, so the press lines up with the drawn
            // thumb. Example: a 196-pixel track with 3 rows visible and 10 matches gives a thumb
            // of max(16, 58) = 58 pixels and 138 pixels of travel.
            int thumbH = Math.max(16, (int)((double)scrollbarH * rowsVisible / Math.max(1, filtered.size())));
            int thumbTravel = Math.max(1, scrollbarH - thumbH);
            // Centers the thumb on the pointer. Continuing the example with maxOffset 7, a press
            // 98 pixels down gives (98 - 29) / 138 = 0.5, and Math.round(3.5) sets the offset to
            // 4.
            double ratio = (mouseY - scrollbarY - thumbH * 0.5) / thumbTravel;
            ratio = Math.max(0.0, Math.min(1.0, ratio));
            this.presetScrollOffset = (int)Math.round(ratio * maxOffset);
            this.presetScrollOffset = Math.max(0, Math.min(this.presetScrollOffset, maxOffset));
            return true;
         }

         // getPresetRowIndexAt already maps the screen row through the offset and the filter, so
         // this is an index into savedPresets.
         int clickedRow = this.getPresetRowIndexAt(mouseX, mouseY);
         if (clickedRow >= 0 && clickedRow < this.savedPresets.size()) {
            this.selectedPresetIndex = clickedRow;
            this.clampSelectionAndScroll();
            return true;
         }
      }

      return false;
   }

   /**
    * The hit area uses the full browser width, so the wheel also works over the scrollbar column.
    * Each event moves exactly one row whatever its size: a negative amount scrolls down and a
    * positive one scrolls up.
    */
   public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
      int x = this.getBrowserX();
      int y = this.getBrowserCardsY();
      int width = this.getBrowserWidth();
      int height = this.getBrowserCardsHeight();
      if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height) {
         if (verticalAmount < 0.0) {
            this.presetScrollOffset++;
         } else if (verticalAmount > 0.0) {
            this.presetScrollOffset--;
         }

         this.presetScrollOffset = Math.max(0, Math.min(this.presetScrollOffset, this.getMaxRowOffset(this.getFilteredPresetIndices().size())));
         return true;
      }

      return false;
   }

   /**
    * Keeps the clear button in step with the field text on every tick, not only when
    * onSearchChanged runs.
    */
   public void tick() {
      this.updateSearchClearButtonState();
   }

   // --- Internal ---

   private void onSearchChanged(String query) {
      // A new query always shows results from the top. The selection then moves to the first match
      // if the filter dropped it, and the list scrolls to it.
      this.presetScrollOffset = 0;
      this.updateSearchClearButtonState();
      this.ensureSelectionForCurrentFilter();
      this.clampSelectionAndScroll();
   }

   private void updateSearchClearButtonState() {
      if (this.presetSearchClearButton != null && this.presetSearchField != null) {
         String query = this.presetSearchField.method_1882() == null ? "" : this.presetSearchField.method_1882().trim();
         // Only a query with non-blank text enables this flag, so a field holding just spaces
         // counts as empty.
         this.presetSearchClearButton.field_22763 = !query.isEmpty();
      }
   }

   /**
    * Returns savedPresets indices, in list order, whose name or model display name contains the
    * trimmed query, ignoring case; an empty query keeps every preset. For example, the query " Run
    * " matches a preset named "Running". The whole list is scanned again on every call.
    */
   private List<Integer> getFilteredPresetIndices() {
      List<Integer> filtered = new ArrayList<>();
      String query = "";
      if (this.presetSearchField != null && this.presetSearchField.method_1882() != null) {
         query = this.presetSearchField.method_1882().trim().toLowerCase();
      }

      for (int i = 0; i < this.savedPresets.size(); i++) {
         PosePresetStore.PosePreset preset = this.savedPresets.get(i);
         // A null name is treated as empty, so such a preset can match only through its model name
         // or an empty query.
         String presetName = preset.name() == null ? "" : preset.name().toLowerCase();
         String modelName = this.poseScreen.getModelDisplayNameForUi(preset.modelType()).toLowerCase();
         if (query.isEmpty() || presetName.contains(query) || modelName.contains(query)) {
            filtered.add(i);
         }
      }

      return filtered;
   }

   /**
    * Picks the first match when the current selection is filtered out, but leaves the scroll
    * offset alone.
    */
   private void ensureSelectionForCurrentFilter() {
      List<Integer> filtered = this.getFilteredPresetIndices();
      if (filtered.isEmpty()) {
         this.selectedPresetIndex = -1;
      } else if (!filtered.contains(this.selectedPresetIndex)) {
         this.selectedPresetIndex = filtered.get(0);
      }
   }

   /**
    * Enforces three rules. An empty filter means no selection and offset 0. Otherwise the
    * selection is one of the matches. The offset stays in range and keeps the selected card inside
    * the visible window.
    */
   private void clampSelectionAndScroll() {
      List<Integer> filtered = this.getFilteredPresetIndices();
      if (filtered.isEmpty()) {
         this.selectedPresetIndex = -1;
         this.presetScrollOffset = 0;
      } else {
         if (!filtered.contains(this.selectedPresetIndex)) {
            this.selectedPresetIndex = filtered.get(0);
         }

         int maxOffset = this.getMaxRowOffset(filtered.size());
         this.presetScrollOffset = Math.max(0, Math.min(this.presetScrollOffset, maxOffset));
         int selectedFilteredIndex = filtered.indexOf(this.selectedPresetIndex);
         int selectedRow = selectedFilteredIndex < 0 ? 0 : selectedFilteredIndex;
         int visibleRows = this.getRowsVisible();
         // Example: with 3 rows visible, offset 0 and the selection at filtered position 5, 5 >= 0
         // + 3, so the offset becomes 5 - 3 + 1 = 3 and positions 3 to 5 show.
         if (selectedRow < this.presetScrollOffset) {
            this.presetScrollOffset = selectedRow;
         } else if (selectedRow >= this.presetScrollOffset + visibleRows) {
            this.presetScrollOffset = selectedRow - visibleRows + 1;
         }

         this.presetScrollOffset = Math.max(0, Math.min(this.presetScrollOffset, this.getMaxRowOffset(filtered.size())));
      }
   }

   private void renderPresetLibrary(class_332 context, int mouseX, int mouseY) {
      int textX = 10;
      // The header goes 26 pixels below the delete button, or at y 130 when no button has been
      // set.
      int infoY = this.presetDeleteButton != null ? this.presetDeleteButton.method_46427() + 26 : 130;
      context.method_51433(this.poseScreen.method_64506(), "Pose Presets", textX, infoY, -5592406, true);
      context.method_51433(this.poseScreen.method_64506(), "Save/apply pose + move + scale", textX, infoY + 14, -5197648, false);
      context.method_51433(this.poseScreen.method_64506(), "with model type + skin snapshots.", textX, infoY + 24, -5197648, false);
      // The bounds check skips this line for -1 and for any index past the end of savedPresets.
      if (this.selectedPresetIndex >= 0 && this.selectedPresetIndex < this.savedPresets.size()) {
         PosePresetStore.PosePreset selected = this.savedPresets.get(this.selectedPresetIndex);
         String selectedText = "Selected: " + selected.name();
         context.method_51433(
            this.poseScreen.method_64506(), this.poseScreen.method_64506().method_27523(selectedText, 166), textX, infoY + 40, -1, false
         );
      }

      this.renderPresetList(context, mouseX, mouseY);
   }

   private void renderPresetList(class_332 context, int mouseX, int mouseY) {
      int x = this.getBrowserX();
      int y = this.getBrowserCardsY();
      int width = this.getBrowserWidth();
      int height = this.getBrowserCardsHeight();
      int contentWidth = this.getContentWidth();
      List<Integer> filtered = this.getFilteredPresetIndices();
      // Counts as searching only when the trimmed field text is non-empty.
      boolean searching = this.presetSearchField != null
         && this.presetSearchField.method_1882() != null
         && !this.presetSearchField.method_1882().trim().isEmpty();
      // Example: 3 of 10 presets match, which reads "Results: 3/10"; with no query it reads
      // "Results: 10", and with no matches "No matches".
      String resultText = filtered.isEmpty()
         ? "No matches"
         : (searching ? "Results: " + filtered.size() + "/" + this.savedPresets.size() : "Results: " + filtered.size());
      int resultColor = filtered.isEmpty() ? -39322 : -5197648;
      context.method_51433(this.poseScreen.method_64506(), resultText, x + 2, this.getBrowserY() + 22, resultColor, false);
      // The first fill runs from the top of the screen to 2 pixels below the cards area; the
      // second covers the cards area itself.
      context.method_25294(x - 2, 0, x + width + 2, y + height + 2, -1879048192);
      context.method_25294(x, y, x + width, y + height, -1609296876);
      int hoveredRow = this.getPresetRowIndexAt(mouseX, mouseY);
      int rowsVisible = this.getRowsVisible();

      for (int row = 0; row < rowsVisible; row++) {
         // Adding the offset to the screen row gives the filtered position; rows past the end of
         // the filter are left blank.
         int filteredIndex = this.presetScrollOffset + row;
         if (filteredIndex < filtered.size()) {
            int presetIndex = filtered.get(filteredIndex);
            PosePresetStore.PosePreset preset = this.savedPresets.get(presetIndex);
            int rowX = x;
            int rowY = y + row * 52;
            int rowW = contentWidth;
            boolean selected = presetIndex == this.selectedPresetIndex;
            // hoveredRow is also a savedPresets index, so it is compared with presetIndex, not
            // with the screen row.
            boolean hovered = presetIndex == hoveredRow;
            int borderColor = selected ? -2465755 : (hovered ? -7697782 : -13750738);
            int bgColor = selected ? -870437052 : -870573028;
            // The border rectangle is one pixel larger on every side than the card fill drawn over
            // it.
            context.method_25294(rowX - 1, rowY - 1, rowX + rowW + 1, rowY + 48 + 1, borderColor);
            context.method_25294(rowX, rowY, rowX + rowW, rowY + 48, bgColor);
            this.renderPresetPreview(context, preset, row, rowX + 2, rowY + 2, rowX + PREVIEW_WIDTH + 2, rowY + 48 - 2);
            int textX2 = rowX + PREVIEW_WIDTH + 6;
            int textWidth = rowW - PREVIEW_WIDTH - 10;
            String title = this.poseScreen.method_64506().method_27523(preset.name(), textWidth);
            context.method_51433(this.poseScreen.method_64506(), title, textX2, rowY + 6, -1, false);
            int poseLength = preset.pose() == null ? 0 : preset.pose().length;
            int transformLength = preset.translation() == null ? 0 : preset.translation().length;
            // The channel count is the longer of the pose and translation arrays, with a null
            // array counted as 0.
            int channels = Math.max(poseLength, transformLength);
            String metaText = this.poseScreen.getModelDisplayNameForUi(preset.modelType()) + "  |  " + channels + " ch";
            // Scale is shown only when it differs from exactly 1.0, with one decimal place; for
            // example, 0.5 reads "Scale 0.5".
            if (preset.scale() != 1.0F) {
               metaText = metaText + "  |  Scale " + String.format("%.1f", preset.scale());
            }
            String meta = this.poseScreen.method_64506().method_27523(metaText, textWidth);
            context.method_51433(this.poseScreen.method_64506(), meta, textX2, rowY + 19, -5197648, false);
            // A null skin reference is passed as the empty string, and the skin line is drawn only
            // when the display name comes back non-empty.
            String skinName = SkinReferenceUtil.toDisplayName(preset.skinReference() != null ? preset.skinReference() : "");
            if (!skinName.isEmpty()) {
               context.method_51433(this.poseScreen.method_64506(), this.poseScreen.method_64506().method_27523(skinName, textWidth), textX2, rowY + 32, -7303024, false);
            }
         }
      }

      int maxOffset = this.getMaxRowOffset(filtered.size());
      int scrollbarX = x + contentWidth + 3;
      int scrollbarY = y + 2;
      int scrollbarH = height - 4;
      context.method_25294(scrollbarX, scrollbarY, scrollbarX + SCROLLBAR_WIDTH, scrollbarY + scrollbarH, 1714434096);
      // With nothing to scroll, a second fill covers the whole track and no thumb is drawn.
      if (maxOffset <= 0) {
         context.method_25294(scrollbarX, scrollbarY, scrollbarX + SCROLLBAR_WIDTH, scrollbarY + scrollbarH, 1146114128);
      } else {
         int trackH = scrollbarH;
         int thumbH = Math.max(16, (int)((double)trackH * rowsVisible / Math.max(1, filtered.size())));
         int thumbTravel = Math.max(1, trackH - thumbH);
         // The thumb moves in proportion to the offset: with 138 pixels of travel and offset 4 of
         // 7, 138 * 4 / 7 = 78.86, cast to 78 pixels below the track top.
         int thumbY = scrollbarY + (int)(thumbTravel * ((double)this.presetScrollOffset / maxOffset));
         context.method_25294(scrollbarX + 1, thumbY, scrollbarX + SCROLLBAR_WIDTH - 1, thumbY + thumbH, -862283110);
      }
   }

   /**
    * Builds a render state from the screen's entity, then overwrites it with the preset's model
    * type, skin, pose and translation and draws it in the box x1..x2, y1..y2 through this row's
    * renderer. It returns early when there is no entity or the renderer is not a
    * PoseableEntityRenderer. Any exception ends only this row's preview, and the rest of the list
    * still draws.
    */
   private void renderPresetPreview(class_332 context, PosePresetStore.PosePreset preset, int row, int x1, int y1, int x2, int y2) {
      try {
         PoseableEntity previewEntity = this.poseScreen.getEntity();
         if (previewEntity == null) {
            return;
         }

         class_310 client = class_310.method_1551();
         class_898 dispatcher = client.method_1561();
         class_897<? super PoseableEntity, ?> rawRenderer = dispatcher.method_3953(previewEntity);
         if (!(rawRenderer instanceof PoseableEntityRenderer poseableRenderer)) {
            return;
         }

         PoseableEntityRenderState renderState = poseableRenderer.method_55269();
         poseableRenderer.method_62355(previewEntity, renderState, 1.0F);
         // The model type, and the feature model derived from it, come from the preset rather than
         // from the live entity.
         renderState.npcModelType = preset.modelType();
         renderState.featureModelType = poseableRenderer.getEffectiveFeatureModelType(renderState.npcModelType);
         renderState.entityFeaturesEnabled = true;
         renderState.npcVariant = 0;
         // The inverse of the preset model's base scale; the size inside the box is then set by
         // inventoryScale below.
         renderState.scale = 1.0F / PoseTransforms.getModelBaseScale(preset.modelType());
         if (preset.skinReference() != null && !preset.skinReference().isEmpty()) {
            renderState.skinUsername = preset.skinReference();
         }

         renderState.isSlim = false;
         if (preset.pose() != null) {
            // Copies only as many values as both arrays can hold, so a longer preset array is cut
            // short and a shorter one leaves the remaining slots as filled from the entity.
            System.arraycopy(preset.pose(), 0, renderState.poseData, 0, Math.min(preset.pose().length, renderState.poseData.length));
         }

         if (preset.translation() != null) {
            System.arraycopy(preset.translation(), 0, renderState.translationData, 0, Math.min(preset.translation().length, renderState.translationData.length));
         }

         // Each row slot gets its own negative id: row 0 uses -2000000 and row 2 uses -2000002.
         renderState.entityId = -2000000 - row;
         float availablePx = Math.max(1.0F, y2 - y1);
         float entityModelHeight = Math.max(0.35F, previewEntity.method_17682());
         float presetBaseScale = PoseTransforms.getModelBaseScale(preset.modelType());
         // Aims the model at 70% of the box height. Example: a 44-pixel box, a method_17682 value
         // of 1.8 and a base scale of 1.0 give 44 * 0.7 / 1.8 = 17.1, which rounds to 17 and is
         // then clamped to 2..60.
         float targetInventoryScale = availablePx * 0.7F / (entityModelHeight * presetBaseScale);
         int inventoryScale = class_3532.method_15340(Math.round(targetInventoryScale), 2, 60);
         // With a height of 1.8 this is 0.9 + 0.0625 = 0.9625.
         float footOffset = entityModelHeight / 2.0F + 0.0625F;
         Vector3f translation = new Vector3f(0.0F, footOffset, 0.0F);
         // Rotates 180 degrees about Z, then by 12 degrees about X and -30 degrees about Y.
         Quaternionf rotation = new Quaternionf()
            .rotateZ((float) Math.PI)
            .rotateX((float)Math.toRadians(12.0))
            .rotateY((float)Math.toRadians(-30.0));
         PoseableEntityGuiElementRenderer guiRenderer = this.getRowRenderer(row);
         PoseableEntityGuiElementRenderState guiState = PoseableEntityGuiElementRenderState.fromVirtualBounds(
            client,
            poseableRenderer,
            renderState,
            translation,
            rotation,
            x1,
            y1,
            x2,
            y2,
            inventoryScale / previewEntity.method_55693()
         );
         guiRenderer.method_70913(guiState, context.field_59826, FixedScaleHelper.targetScale(client));
      } catch (Exception e) {
      }
   }

   /**
    * Grows the list up to this row, so a first request for row 4 creates renderers for rows 0
    * through 4 at once.
    */
   private PoseableEntityGuiElementRenderer getRowRenderer(int row) {
      while (this.rowRenderers.size() <= row) {
         this.rowRenderers
            .add(new PoseableEntityGuiElementRenderer(class_310.method_1551().method_22940().method_23000()));
      }

      return this.rowRenderers.get(row);
   }

   /**
    * Closes every row renderer and empties the list, so a later render creates new ones through
    * getRowRenderer.
    */
   public void close() {
      for (PoseableEntityGuiElementRenderer r : this.rowRenderers) {
         r.close();
      }
      this.rowRenderers.clear();
   }

   /**
    * Returns the savedPresets index under the pointer, or -1 outside the content area, in the
    * 4-pixel gaps between cards, or on a blank row past the last match. The scrollbar column is
    * outside, since only the content width is tested.
    */
   private int getPresetRowIndexAt(double mouseX, double mouseY) {
      int x = this.getBrowserX();
      int y = this.getBrowserCardsY();
      int width = this.getContentWidth();
      int height = this.getBrowserCardsHeight();
      if (!(mouseX < x) && !(mouseX >= x + width) && !(mouseY < y) && !(mouseY >= y + height)) {
         List<Integer> filtered = this.getFilteredPresetIndices();
         if (filtered.isEmpty()) {
            return -1;
         } else {
            int rowsVisible = this.getRowsVisible();

            for (int row = 0; row < rowsVisible; row++) {
               int rowY = y + row * 52;
               if (mouseY >= rowY && mouseY < rowY + 48) {
                  int filteredIndex = this.presetScrollOffset + row;
                  return filteredIndex >= 0 && filteredIndex < filtered.size() ? filtered.get(filteredIndex) : -1;
               }
            }

            return -1;
         }
      } else {
         return -1;
      }
   }

   // --- Layout helpers ---

   private int getBrowserX() { return 200; }

   private int getBrowserY() { return BROWSER_TOP_Y; }

   /**
    * The browser starts at x 200 and stops 12 pixels short of poseScreen.field_22789, but is never
    * narrower than 120.
    */
   private int getBrowserWidth() { return Math.max(120, this.poseScreen.field_22789 - this.getBrowserX() - 12); }

   /**
    * Runs from the browser's top y down to 4 pixels short of poseScreen.field_22790, but is never
    * shorter than 80.
    */
   private int getBrowserHeight() { return Math.max(80, this.poseScreen.field_22790 - this.getBrowserY() - 4); }

   private int getContentWidth() { return Math.max(40, this.getBrowserWidth() - SCROLLBAR_WIDTH - 6); }

   /**
    * Adding 4 lets the last card fit without its trailing gap: a height of 204 holds 4 * 48 + 3 *
    * 4 pixels and gives 208 / 52 = 4 rows. At least one row is always reported.
    */
   private int getRowsVisible() { return Math.max(1, (this.getBrowserCardsHeight() + 4) / 52); }

   private int getBrowserCardsY() { return this.getBrowserY() + (this.presetSearchField != null ? 34 : 0); }

   /**
    * Subtracts the same 34 pixels that getBrowserCardsY adds, so the cards end where the browser
    * does, with a floor of 40 pixels.
    */
   private int getBrowserCardsHeight() { return Math.max(40, this.getBrowserHeight() - (this.presetSearchField != null ? 34 : 0)); }

   /**
    * Example: 10 matches with 3 rows visible allow offsets 0 to 7; fewer matches than rows give 0.
    */
   private int getMaxRowOffset(int filteredItemCount) { return Math.max(0, filteredItemCount - this.getRowsVisible()); }
}
