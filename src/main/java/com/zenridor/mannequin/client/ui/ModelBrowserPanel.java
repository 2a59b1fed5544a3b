/*
 * Draws and drives a scrollable, searchable grid of model cards for choosing the NPC model of a
 * PoseableEntity, plus a right-click menu for renaming, restoring, deleting or picking variants of
 * a model. The owning screen calls render every frame, forwards clicks, wheel and keyboard moves,
 * calls tick, and drains the pending model, rename and variant requests through the consume
 * methods; delete and restore go straight to the registry instead. Layout, drawing, hit tests and
 * scroll clamping share the same grid maths and rebuild the entry list from the custom, generated
 * and built-in model sources on each call, then filter it by the search text. Card previews reuse
 * one preview entity per model id in the map shared with the screen, and one GUI renderer per
 * visible card slot, which close releases.
 */
package com.zenridor.mannequin.client.ui;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.CustomEntityModelRegistry;
import com.zenridor.mannequin.client.CustomModelSyncClient;
import com.zenridor.mannequin.client.NpcModelSupport;
import com.zenridor.mannequin.client.NpcModelVariants;
import com.zenridor.mannequin.client.PoseScreen;
import com.zenridor.mannequin.client.PoseableEntityGuiElementRenderState;
import com.zenridor.mannequin.client.PoseableEntityGuiElementRenderer;
import com.zenridor.mannequin.client.PoseableEntityModel;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.mob.GeneratedMobDefinition;
import com.zenridor.mannequin.client.mob.GeneratedMobRegistry;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10017;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_4185;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public class ModelBrowserPanel {
	/**
	 * Nominal card width, used only to decide how many columns fit; the drawn width comes from
	 * getCardWidth, which stretches cards to fill the row.
	 */
	private static final int MODEL_CARD_WIDTH = 120;
	/**
	 * Fixed card height; with MODEL_CARD_GAP it gives the 122-pixel row pitch used by drawing, hit
	 * tests and getRowsVisible.
	 */
	private static final int MODEL_CARD_HEIGHT = 112;
	private static final int MODEL_CARD_GAP = 10;
	/**
	 * Scrollbar track width; the content area gives up this plus 6 pixels of the browser width.
	 */
	private static final int SCROLLBAR_WIDTH = 9;
	private static final int BROWSER_TOP_Y = 32;

	private static final int CONTEXT_MENU_ITEM_H = 14;
	/**
	 * Fixed menu actions are 0 to 2; a variant item is encoded as CTX_VARIANT_BASE plus the
	 * variant id, so variant 3 becomes 103 and is decoded by subtracting 100.
	 */
	private static final int CTX_RENAME = 0;
	private static final int CTX_RESTORE = 1;
	private static final int CTX_DELETE = 2;
	private static final int CTX_VARIANT_BASE = 100;

	private static final String MINECRAFT_SOURCE_LABEL = "Minecraft";
	private static final String IMPORTED_SOURCE_LABEL = "Imported";

	private final PoseScreen poseScreen;
	private final PoseableEntity entity;
	/**
	 * Preview entities keyed by model id, shared with the owning screen;
	 * getOrCreateModelPreviewEntity fills it and reuses entries while their world matches the
	 * client's current one.
	 */
	private final Map<Integer, class_1309> modelPreviewEntities;

	private class_342 modelSearchField;
	private class_4185 modelSearchClearButton;
	private class_4185 customImportModelButton;

	/**
	 * Preview size in entity units, already divided by the model's base scale.
	 */
	@Environment(EnvType.CLIENT)
	private record PreviewDimensions(float width, float height) {
	}

	/**
	 * First visible row of the grid, counted in rows rather than pixels, kept within 0 and
	 * getMaxRowOffset by clampScroll.
	 */
	private int modelScrollOffset = 0;
	/** Flat index into the filtered grid item list; -1 = no keyboard highlight. */
	private int keyboardHighlightedPos = -1;

	private PoseableEntityModel previewModel;

	/**
	 * Model id picked by a card click, keyboard confirm or menu action, held until the screen
	 * calls consumePendingSelectedModelId.
	 */
	private Integer pendingSelectedModelId;
	private ModelBrowserEntry pendingRenameEntry = null;
	/**
	 * Variant chosen from the menu; it can be set together with pendingSelectedModelId when the
	 * variant belongs to a model the entity is not using yet.
	 */
	private Integer pendingVariantId = null;
	/**
	 * Entry whose menu is open, or null when no menu is shown; while set, mouseClicked treats the
	 * next click as a menu click.
	 */
	private ModelBrowserEntry contextMenuEntry = null;
	/**
	 * Point where the menu was opened, in screen pixels; drawing and click testing both shift it
	 * left or up when the menu would run past the screen edge.
	 */
	private int contextMenuX = 0;
	private int contextMenuY = 0;
	/**
	 * GUI renderers indexed by visible card slot, grown on demand by getCardSlotRenderer and
	 * released by close.
	 */
	private final List<PoseableEntityGuiElementRenderer> cardSlotRenderers = new ArrayList<>();

	/**
	 * Keeps references rather than copies: the preview map is shared with the screen and written
	 * to by this panel.
	 */
	public ModelBrowserPanel(PoseScreen poseScreen, PoseableEntity entity, Map<Integer, class_1309> modelPreviewEntities) {
		this.poseScreen = poseScreen;
		this.entity = entity;
		this.modelPreviewEntities = modelPreviewEntities;
	}

	public void setPreviewModel(PoseableEntityModel previewModel) {
		this.previewModel = previewModel;
	}

	public int getScrollOffset() {
		return modelScrollOffset;
	}

	/**
	 * Negative offsets become 0 first, then clampScroll caps the value at the last scrollable row
	 * of the current filter.
	 */
	public void setScrollOffset(int offset) {
		this.modelScrollOffset = Math.max(0, offset);
		clampScroll();
	}

	public class_342 getSearchField() {
		return modelSearchField;
	}

	public class_4185 getSearchClearButton() {
		return modelSearchClearButton;
	}

	public class_4185 getCustomImportModelButton() {
		return customImportModelButton;
	}

	/**
	 * Until this runs, getBrowserCardsY and getBrowserCardsHeight leave out the 34-pixel search
	 * strip and the query is treated as empty.
	 */
	public void initSearchField(int searchX, int searchY, int searchWidth) {
		modelSearchField = new class_342(
			poseScreen.method_64506(),
			searchX,
			searchY,
			searchWidth,
			16,
			class_2561.method_30163("Search models")
		);
		modelSearchField.method_1880(64);
		modelSearchField.method_47404(poseScreen.placeholderText("Search entity models..."));
		// Each text change resets scrolling and the keyboard highlight through onSearchChanged.
		modelSearchField.method_1863(this::onSearchChanged);

		// Clear button sits 4 pixels right of the field and empties its text.
		modelSearchClearButton = class_4185.method_46430(class_2561.method_30163("X"), button -> {
			if (modelSearchField != null) {
				modelSearchField.method_1852("");
			}
		}).method_46434(searchX + searchWidth + 4, searchY, 18, 16).method_46431();
	}

	public void setCustomImportModelButton(class_4185 button) {
		this.customImportModelButton = button;
	}

	/**
	 * Moves the highlight by delta positions in the filtered list, clamped to its ends; the first
	 * move from no highlight lands on position 0 whatever delta is, and an empty list leaves
	 * everything unchanged.
	 */
	public void moveKeyboardHighlight(int delta) {
		List<ModelBrowserEntry> filtered = getFilteredModelEntries();
		if (filtered.isEmpty()) return;
		int next = keyboardHighlightedPos < 0 ? 0 : keyboardHighlightedPos + delta;
		keyboardHighlightedPos = Math.max(0, Math.min(filtered.size() - 1, next));
		// Keep the highlighted card visible.
		int cols = getColumns();
		// Scrolls just far enough to show the row: with 2 columns, 1 visible row and offset 0,
		// moving to position 5 gives row 2, so the offset becomes 2 - 1 + 1 = 2.
		int row = keyboardHighlightedPos / cols;
		int rowsVisible = getRowsVisible();
		if (row < modelScrollOffset) {
			modelScrollOffset = row;
		} else if (row >= modelScrollOffset + rowsVisible) {
			modelScrollOffset = row - rowsVisible + 1;
		}
		clampScroll();
	}

	/**
	 * Turns the highlighted position into a pending selection; returns false when nothing is
	 * highlighted or the filtered list has shrunk below the highlight.
	 */
	public boolean applyKeyboardHighlight() {
		List<ModelBrowserEntry> filtered = getFilteredModelEntries();
		if (keyboardHighlightedPos >= 0 && keyboardHighlightedPos < filtered.size()) {
			pendingSelectedModelId = filtered.get(keyboardHighlightedPos).modelId();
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

	/**
	 * Read-and-clear: returns the pending id once and null on later calls until something new is
	 * chosen; the two methods below follow the same pattern.
	 */
	public Integer consumePendingSelectedModelId() {
		Integer selected = pendingSelectedModelId;
		pendingSelectedModelId = null;
		return selected;
	}

	public ModelBrowserEntry consumePendingRenameEntry() {
		ModelBrowserEntry entry = pendingRenameEntry;
		pendingRenameEntry = null;
		return entry;
	}

	public Integer consumePendingVariantId() {
		Integer v = pendingVariantId;
		pendingVariantId = null;
		return v;
	}

	/** Scrolls the grid to show the entry with the given modelId. */
	public void scrollToModel(int modelId) {
		// Positions here are counted in the full unfiltered list, not in the filtered grid; an id
		// not in the list leaves the scroll untouched.
		List<ModelBrowserEntry> all = getAllModelEntriesOrdered();
		int pos = -1;
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).modelId() == modelId) { pos = i; break; }
		}
		if (pos < 0) return;
		int columns = getColumns();
		// With 3 visible rows and the model at row 10, the centring step below gives offset 10 - 1
		// = 9, which clampScroll then caps.
		int row = pos / columns;
		int rowsVisible = getRowsVisible();
		// Center the row in the viewport.
		modelScrollOffset = Math.max(0, row - rowsVisible / 2);
		clampScroll();
	}

	/**
	 * Grid first, then the menu, so the menu is painted over the cards.
	 */
	public void render(class_332 context, int mouseX, int mouseY) {
		renderModelLibrary(context, mouseX, mouseY);
		renderContextMenu(context, mouseX, mouseY);
	}

	private void renderModelLibrary(class_332 context, int mouseX, int mouseY) {
		int sidebarX = 10;
		int infoY = 58;
		// Info text starts 26 pixels below the import button when one is set, otherwise at y 58.
		if (customImportModelButton != null) {
			infoY = customImportModelButton.method_46427() + 26;
		}
		int currentModelId = entity.getNpcModelType();
		context.method_51433(poseScreen.method_64506(), "Entity Models", sidebarX, infoY, 0xFFAAAAAA, true);
		// Current model name is cut to 166 pixels to stay in the sidebar left of the grid, which
		// starts at x 200.
		context.method_51433(
			poseScreen.method_64506(),
			poseScreen.method_64506().method_27523("Selected: " + getModelDisplayName(currentModelId), 166),
			sidebarX,
			infoY + 12,
			0xFFFFFFFF,
			false
		);
		context.method_51433(poseScreen.method_64506(), "Import custom .bbmodel above", sidebarX, infoY + 26, 0xFFB0B0B0, false);
		context.method_51433(poseScreen.method_64506(), "Click card to apply | scroll list", sidebarX, infoY + 36, 0xFFB0B0B0, false);

		renderModelBrowserGrid(context, mouseX, mouseY);
	}

	/**
	 * Maps each visible slot to filtered position (offset + row) * columns + col and draws frame,
	 * preview, optional variants arrow, title and source label; then the scrollbar and, for a
	 * hovered title that is cut off, a tooltip.
	 */
	private void renderModelBrowserGrid(class_332 context, int mouseX, int mouseY) {
		int panelX = getBrowserX();
		int panelY = getBrowserCardsY();
		int panelW = getBrowserWidth();
		int panelH = getBrowserCardsHeight();
		int contentW = getContentWidth();
		List<ModelBrowserEntry> filtered = getFilteredModelEntries();
		boolean hasQuery = modelSearchField != null && modelSearchField.method_1882() != null
			&& !modelSearchField.method_1882().trim().isEmpty();
		// Full count is shown only while a non-blank query is active, for example "Results: 3/57".
		int total = getAllModelEntriesOrdered().size();
		String resultText = filtered.isEmpty()
			? "No matches"
			: (hasQuery ? "Results: " + filtered.size() + "/" + total : "Results: " + filtered.size());
		int resultColor = filtered.isEmpty() ? 0xFFFF6666 : 0xFFB0B0B0;
		context.method_51433(poseScreen.method_64506(), resultText, panelX + 2, getBrowserY() + 22, resultColor, false);

		// Outer backdrop and panel background.
		context.method_25294(panelX - 2, 0, panelX + panelW + 2, panelY + panelH + 2, 0x90000000);
		context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xA0141414);

		int columns = getColumns();
		int rowsVisible = getRowsVisible();
		int cardW = getCardWidth();
		int hoveredPos = getModelCardIndexAt(mouseX, mouseY);
		int currentModelId = entity.getNpcModelType();

		for (int row = 0; row < rowsVisible; row++) {
			for (int col = 0; col < columns; col++) {
				// Slots past the end of the filtered list stay empty, which can only happen on the
				// last filled row.
				int filteredPos = (modelScrollOffset + row) * columns + col;
				if (filteredPos >= filtered.size()) continue;
				ModelBrowserEntry entry = filtered.get(filteredPos);
				int cardX = panelX + col * (cardW + MODEL_CARD_GAP);
				int cardY = panelY + row * (MODEL_CARD_HEIGHT + MODEL_CARD_GAP);
				boolean selected = entry.modelId() == currentModelId;
				boolean hovered = filteredPos == hoveredPos;
				boolean kbHighlighted = filteredPos == keyboardHighlightedPos;

				// Border priority: current model, then keyboard highlight, then mouse hover, then
				// plain.
				int border = selected ? 0xFFDA6025 : (kbHighlighted ? 0xFF6EA8C8 : (hovered ? 0xFF8A8A8A : 0xFF2E2E2E));
				int bg = selected ? 0xCC1E2F44 : 0xCC1C1C1C;
				context.method_25294(cardX - 1, cardY - 1, cardX + cardW + 1, cardY + MODEL_CARD_HEIGHT + 1, border);
				context.method_25294(cardX, cardY, cardX + cardW, cardY + MODEL_CARD_HEIGHT, bg);

				int previewX1 = cardX + 4;
				int previewY1 = cardY + 4;
				int previewX2 = cardX + cardW - 4;
				int previewY2 = cardY + 72;
				context.method_25294(previewX1, previewY1, previewX2, previewY2, 0x33101010);
				// Slot index is the position on screen, not in the list, so the same few GUI
				// renderers are reused as the grid scrolls.
				renderModelCardPreview(context, entry, previewX1, previewY1, previewX2, previewY2, row * columns + col);

				// Variants arrow, right end of the title row.
				if (NpcModelVariants.hasVariants(entry.modelId())) {
					// Arrow box is 11 by 11 pixels at the right end of the title row; mouseClicked
					// repeats these offsets to hit-test it, so both places must change together.
					int arrowX = cardX + cardW - 14;
					int arrowY = cardY + 78;
					int arrowW = 11;
					int arrowH = 11;
					// Arrow lights up only when its own card is the hovered one.
					boolean arrowHovered = hovered
						&& mouseX >= arrowX && mouseX < arrowX + arrowW
						&& mouseY >= arrowY && mouseY < arrowY + arrowH;
					int arrowBg = arrowHovered ? 0xFF3A5A7A : 0xFF2A2A2A;
					int arrowBorder = arrowHovered ? 0xFF6EA8C8 : 0xFF555555;
					context.method_25294(arrowX - 1, arrowY - 1, arrowX + arrowW + 1, arrowY + arrowH + 1, arrowBorder);
					context.method_25294(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH, arrowBg);
					context.method_51433(poseScreen.method_64506(), "v", arrowX + 2, arrowY + 1, arrowHovered ? 0xFFFFFFFF : 0xFFCCCCCC, false);
				}

				// Title stops short of the arrow; the source label below has no arrow to avoid and
				// uses the wider limit.
				int titleMaxW = getCardTitleMaxWidth(entry.modelId(), cardW);
				String title = poseScreen.method_64506().method_27523(entry.displayName(), titleMaxW);
				String sourceLabel = poseScreen.method_64506().method_27523(entry.sourceLabel(), cardW - 10);
				context.method_51433(poseScreen.method_64506(), title, cardX + 5, cardY + 78, 0xFFFFFFFF, false);
				context.method_51433(poseScreen.method_64506(), sourceLabel, cardX + 5, cardY + 91, 0xFFB0B0B0, false);
			}
		}

		// Scrollbar.
		int maxOffset = getMaxRowOffset(filtered.size());
		// Track sits 3 pixels right of the content area, inside the strip reserved by
		// getContentWidth.
		int trackX = panelX + contentW + 3;
		int trackY = panelY + 2;
		int trackH = panelH - 4;
		context.method_25294(trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + trackH, 0x66303030);
		// Nothing to scroll: the track gets a second shading fill and no thumb is drawn.
		if (maxOffset <= 0) {
			context.method_25294(trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + trackH, 0x44505050);
		} else {
			int totalRows = Math.max(1, (filtered.size() + columns - 1) / columns);
			// Thumb height is visible over total rows with a 16-pixel floor: a 196-pixel track, 1
			// visible row and 4 total rows give 49, leaving 147 pixels of travel.
			int thumbH = Math.max(16, (int) ((double) trackH * rowsVisible / totalRows));
			int thumbTravel = Math.max(1, trackH - thumbH);
			// In that example offset 1 of a maximum of 3 places the thumb a third of the way down
			// its travel, 49 pixels below the track top.
			int thumbY = trackY + (int) (thumbTravel * (modelScrollOffset / (double) maxOffset));
			context.method_25294(trackX + 1, thumbY, trackX + SCROLLBAR_WIDTH - 1, thumbY + thumbH, 0xCC9A9A9A);
		}

		// Tooltip: full name if truncated and hovering
		if (hoveredPos >= 0 && hoveredPos < filtered.size()) {
			// Tooltip appears only when the full name is wider than the card's title limit, that
			// is when the card shows it cut off.
			ModelBrowserEntry hovered = filtered.get(hoveredPos);
			String full = hovered.displayName();
			// Compares against the title width used on the card.
			if (poseScreen.method_64506().method_1727(full) > getCardTitleMaxWidth(hovered.modelId(), cardW)) {
				renderNameTooltip(context, mouseX, mouseY, full);
			}
		}
	}

	// ── Mouse interaction ────────────────────────────────────────────────────

	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Handle open context menu
		if (contextMenuEntry != null) {
			// With a menu open, a click of any button closes it; a left click on an item also runs
			// that item, and the click counts as handled only if it landed inside the menu.
			int[] items = getContextMenuItems(contextMenuEntry);
			int menuW = getContextMenuWidth();
			int menuH = items.length * CONTEXT_MENU_ITEM_H + 4;
			int mx = contextMenuX;
			int my = contextMenuY;
			// Same screen-edge shifting as renderContextMenu, so the hit area matches what was
			// drawn.
			if (mx + menuW > poseScreen.field_22789) mx = poseScreen.field_22789 - menuW;
			if (my + menuH > poseScreen.field_22790) my = poseScreen.field_22790 - menuH;
			boolean insideMenu = mouseX >= mx && mouseX < mx + menuW
				&& mouseY >= my && mouseY < my + menuH;
			if (insideMenu && button == 0) {
				// Items start 2 pixels below the menu top; floorDiv keeps clicks in that padding
				// negative, so with my 100 a click at y 101 gives -1 and is ignored, whereas plain
				// division would give 0 and pick the first item; y 117 gives 1, the second item.
				int itemIndex = Math.floorDiv((int) mouseY - my - 2, CONTEXT_MENU_ITEM_H);
				if (itemIndex >= 0 && itemIndex < items.length) {
					handleContextMenuAction(contextMenuEntry, items[itemIndex]);
				}
			}
			contextMenuEntry = null;
			return insideMenu;
		}

		// Right-click on a custom model card — or any model that has variants
		if (button == 1) {
			// Right-click opens the menu only for custom models or models with variants; on other
			// cards the click is reported as not handled.
			List<ModelBrowserEntry> filtered = getFilteredModelEntries();
			int filteredPos = getModelCardIndexAt(mouseX, mouseY);
			if (filteredPos >= 0 && filteredPos < filtered.size()) {
				ModelBrowserEntry entry = filtered.get(filteredPos);
				if (entry.custom() || NpcModelVariants.hasVariants(entry.modelId())) {
					contextMenuEntry = entry;
					contextMenuX = (int) mouseX;
					contextMenuY = (int) mouseY;
					return true;
				}
			}
			return false;
		}

		// Left-click
		if (button == 0) {
			// Left-click order: scrollbar track first, then a card's variants arrow, then the card
			// itself.
			List<ModelBrowserEntry> filtered = getFilteredModelEntries();
			int columns = getColumns();
			int rowsVisible = getRowsVisible();
			int maxOffset = getMaxRowOffset(filtered.size());

			// Scrollbar track click
			int panelX = getBrowserX();
			int panelY = getBrowserCardsY();
			int trackX = panelX + getContentWidth() + 3;
			int trackY = panelY + 2;
			int trackH = getBrowserCardsHeight() - 4;
			// Track clicks count only when there is something to scroll; otherwise the click goes
			// on to the card checks.
			if (mouseX >= trackX && mouseX < trackX + SCROLLBAR_WIDTH
				&& mouseY >= trackY && mouseY < trackY + trackH && maxOffset > 0) {
				int totalRows = Math.max(1, (filtered.size() + columns - 1) / columns);
				int thumbH = Math.max(16, (int) ((double) trackH * rowsVisible / totalRows));
				int thumbTravel = Math.max(1, trackH - thumbH);
				// Centres the thumb on the mouse: the click minus half a thumb, as a fraction of
				// the travel, clamped to 0 and 1 and scaled to the row range; with travel 147 and
				// maximum 3, a point 98 pixels along gives round(2.0) = 2.
				double rel = (mouseY - trackY - thumbH * 0.5) / thumbTravel;
				rel = Math.max(0.0, Math.min(1.0, rel));
				modelScrollOffset = (int) Math.round(rel * maxOffset);
				clampScroll();
				return true;
			}

			// Card click — check hit first, then decide variant menu vs apply model
			int filteredPos = getModelCardIndexAt(mouseX, mouseY);
			if (filteredPos >= 0 && filteredPos < filtered.size()) {
				ModelBrowserEntry entry = filtered.get(filteredPos);

				// Variants arrow click (right end of the title row)
				if (NpcModelVariants.hasVariants(entry.modelId())) {
					int cardW = getCardWidth();
					int cardCol = filteredPos % columns;
					// Rebuilds the card's screen position from its filtered position; the row is
					// made relative to the scroll offset, as in the drawing loop.
					int cardRow = (filteredPos / columns) - modelScrollOffset;
					int cardX = getBrowserX() + cardCol * (cardW + MODEL_CARD_GAP);
					int cardY = getBrowserCardsY() + cardRow * (MODEL_CARD_HEIGHT + MODEL_CARD_GAP);
					// Same 11-pixel box as drawn in renderModelBrowserGrid.
					int arrowX = cardX + cardW - 14;
					int arrowY = cardY + 78;
					if (mouseX >= arrowX && mouseX < arrowX + 11
						&& mouseY >= arrowY && mouseY < arrowY + 11) {
						// Open variants menu
						contextMenuEntry = entry;
						contextMenuX = (int) mouseX;
						contextMenuY = (int) mouseY;
						return true;
					}
				}

				// Default: apply model
				pendingSelectedModelId = entry.modelId();
				return true;
			}
		}

		// Other buttons, and left clicks outside the track and the cards, are left to the screen.
		return false;
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		int panelX = getBrowserX();
		int panelY = getBrowserCardsY();
		int panelW = getBrowserWidth();
		// Hit area starts at the cards' top but uses the full browser height, so with the search
		// field present it reaches 34 pixels below the cards panel.
		int panelH = getBrowserHeight();
		if (mouseX >= panelX && mouseX < panelX + panelW
			&& mouseY >= panelY && mouseY < panelY + panelH) {
			// One row per wheel event whatever its magnitude; a negative amount moves to later
			// rows.
			if (verticalAmount < 0.0) {
				modelScrollOffset += 1;
			} else if (verticalAmount > 0.0) {
				modelScrollOffset -= 1;
			}
			clampScroll();
			return true;
		}
		return false;
	}

	// ── Tick ─────────────────────────────────────────────────────────────────

	public void tick() {
		// Clear button state is refreshed every tick as well as on each text change.
		updateSearchClearButtonState();
	}

	// ── Search ───────────────────────────────────────────────────────────────

	private void onSearchChanged(String ignored) {
		// A new query starts at the top with no highlight, since old positions refer to the
		// previous filter.
		modelScrollOffset = 0;
		keyboardHighlightedPos = -1;
		updateSearchClearButtonState();
		clampScroll();
	}

	private void updateSearchClearButtonState() {
		if (modelSearchClearButton == null || modelSearchField == null) {
			return;
		}
		// Null and whitespace-only text both count as empty, matching the trimmed query used by
		// the filter.
		String query = modelSearchField.method_1882() == null ? "" : modelSearchField.method_1882().trim();
		modelSearchClearButton.field_22763 = !query.isEmpty();
	}

	// ── Model queries ─────────────────────────────────────────────────────────

	private List<ModelBrowserEntry> getAllModelEntriesOrdered() {
		// Order: player and item display first, then imported custom models in registry order,
		// then enabled generated definitions by name, then built-in types not yet covered, by
		// name; the covered set stops a built-in type appearing twice.
		List<ModelBrowserEntry> ordered = new ArrayList<>();
		Set<Integer> coveredVanillaModelIds = new HashSet<>();

		// Priority vanilla models first.
		ordered.add(new ModelBrowserEntry(NpcModelType.PLAYER.id(), NpcModelType.PLAYER.displayName(), MINECRAFT_SOURCE_LABEL, false, NpcModelType.PLAYER));
		coveredVanillaModelIds.add(NpcModelType.PLAYER.id());
		ordered.add(new ModelBrowserEntry(NpcModelType.ITEM_DISPLAY.id(), NpcModelType.ITEM_DISPLAY.displayName(), MINECRAFT_SOURCE_LABEL, false, NpcModelType.ITEM_DISPLAY));
		coveredVanillaModelIds.add(NpcModelType.ITEM_DISPLAY.id());

		// Custom models next.
		for (CustomEntityModelRegistry.ModelListEntry custom : CustomEntityModelRegistry.getInstance().listModelEntries()) {
			// Custom entries are the only ones flagged custom, which gives them Rename, Restore
			// and Delete in the menu.
			ordered.add(new ModelBrowserEntry(custom.modelId(), custom.displayName(), IMPORTED_SOURCE_LABEL, true, null));
		}

		// Dynamic model list built from generated definitions.
		List<ModelBrowserEntry> generatedVanilla = GeneratedMobRegistry.getInstance().enabledDefinitions().stream()
			.sorted((a, b) -> {
				// Case-insensitive name order with the generated id as tie-break, so equal names
				// still sort the same way each time.
				int byName = String.CASE_INSENSITIVE_ORDER.compare(a.displayName(), b.displayName());
				if (byName != 0) {
					return byName;
				}
				return Integer.compare(a.generatedModelId(), b.generatedModelId());
			})
			.filter(definition -> {
				// Definitions tied to a built-in type are dropped when that type is hidden from
				// the browser; definitions without one are kept.
				Integer legacyModelTypeId = definition.legacyModelTypeId();
				return legacyModelTypeId == null || isUserVisibleVanillaModelType(NpcModelType.fromId(legacyModelTypeId));
			})
			.map(definition -> new ModelBrowserEntry(
				definition.generatedModelId(),
				definition.displayName(),
				resolveSourceLabel(definition),
				false,
				definition.legacyModelTypeId() == null ? null : NpcModelType.fromId(definition.legacyModelTypeId())
			))
			.toList();

		if (!generatedVanilla.isEmpty()) {
			ordered.addAll(generatedVanilla);
			// Built-in types stood for by a generated entry are marked covered, so the fallback
			// list below skips them.
			for (ModelBrowserEntry entry : generatedVanilla) {
				if (entry.vanillaType() != null) {
					coveredVanillaModelIds.add(entry.vanillaType().id());
				}
			}
		}

		// Remaining built-in types minus covered and hidden ones; player and item display are
		// already covered at this point.
		List<NpcModelType> vanilla = Arrays.stream(NpcModelType.values())
			.filter(vanillaType -> !coveredVanillaModelIds.contains(vanillaType.id()))
			.filter(ModelBrowserPanel::isUserVisibleVanillaModelType)
			.sorted((a, b) -> {
				int byName = String.CASE_INSENSITIVE_ORDER.compare(a.displayName(), b.displayName());
				if (byName != 0) {
					return byName;
				}
				return Integer.compare(a.id(), b.id());
			})
			.toList();
		for (NpcModelType type : vanilla) {
			ordered.add(new ModelBrowserEntry(type.id(), type.displayName(), MINECRAFT_SOURCE_LABEL, false, type));
		}
		return ordered;
	}

	/**
	 * Block display and particle emitter stay out of the browser list, though the preview code
	 * still handles both.
	 */
	private static boolean isUserVisibleVanillaModelType(NpcModelType type) {
		return type != NpcModelType.BLOCK_DISPLAY
			&& type != NpcModelType.PARTICLE_EMITTER;
	}

	private List<ModelBrowserEntry> getFilteredModelEntries() {
		List<ModelBrowserEntry> filtered = new ArrayList<>();
		// Query is trimmed and lower-cased; a blank query matches every entry.
		String query = "";
		if (modelSearchField != null && modelSearchField.method_1882() != null) {
			query = modelSearchField.method_1882().trim().toLowerCase();
		}
		for (ModelBrowserEntry entry : getAllModelEntriesOrdered()) {
			String display = entry.displayName().toLowerCase();
			String source = entry.sourceLabel().toLowerCase();
			// An entry matches if the query occurs in its lower-cased name, its lower-cased source
			// label or its model id as decimal text, so "12" matches ids 12, 120 and 312.
			String idText = String.valueOf(entry.modelId());
			if (!query.isEmpty()
				&& !display.contains(query)
				&& !source.contains(query)
				&& !idText.contains(query)) {
				continue;
			}
			filtered.add(entry);
		}
		return filtered;
	}

	/**
	 * "Minecraft" when there is no entity type id or its namespace is minecraft; otherwise the
	 * name of the loaded mod with that namespace, falling back to a prettified namespace when no
	 * such mod is loaded or its name is blank.
	 */
	private static String resolveSourceLabel(GeneratedMobDefinition definition) {
		class_2960 entityTypeId = definition.entityTypeId();
		if (entityTypeId == null) {
			return MINECRAFT_SOURCE_LABEL;
		}
		String namespace = entityTypeId.method_12836();
		if ("minecraft".equals(namespace)) {
			return MINECRAFT_SOURCE_LABEL;
		}
		return FabricLoader.getInstance().getModContainer(namespace)
			.map(container -> container.getMetadata().getName())
			.filter(name -> name != null && !name.isBlank())
			.orElseGet(() -> formatNamespaceLabel(namespace));
	}

	private static String formatNamespaceLabel(String namespace) {
		StringBuilder label = new StringBuilder();
		boolean capitalizeNext = true;
		for (int i = 0; i < namespace.length(); i++) {
			char ch = namespace.charAt(i);
			// Separators become one space, never leading or doubled, and start a new capitalised
			// word: "my_cool-mod" gives "My Cool Mod", while "mod_" keeps a trailing space as "Mod
			// ".
			if (ch == '_' || ch == '-' || ch == '.') {
				if (!label.isEmpty() && label.charAt(label.length() - 1) != ' ') {
					label.append(' ');
				}
				capitalizeNext = true;
				continue;
			}
			label.append(capitalizeNext ? Character.toUpperCase(ch) : ch);
			capitalizeNext = false;
		}
		// A namespace made only of separators leaves the label empty, and the raw namespace is
		// returned instead.
		return label.isEmpty() ? namespace : label.toString();
	}

	/**
	 * Linear search over the built-in types; null when none has this id.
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
	 * Lookup order: a non-blank custom name, then a generated definition, then a built-in type,
	 * then "Model " plus the id, for example "Model 42".
	 */
	private String getModelDisplayName(int modelId) {
		String customDisplayName = CustomEntityModelRegistry.getInstance().getDisplayName(modelId);
		if (customDisplayName != null && !customDisplayName.isBlank()) {
			return customDisplayName;
		}
		GeneratedMobDefinition generated = GeneratedMobRegistry.getInstance().findByGeneratedModelId(modelId);
		if (generated != null) {
			return generated.displayName();
		}
		NpcModelType exact = getVanillaModelTypeExact(modelId);
		if (exact != null) {
			return exact.displayName();
		}
		return "Model " + modelId;
	}

	// ── Model card preview ───────────────────────────────────────────────────

	private void renderModelCardPreview(
		class_332 context,
		ModelBrowserEntry entry,
		int x1,
		int y1,
		int x2,
		int y2,
		int slotIndex
	) {
		// An exception while building or drawing a preview is logged and replaced by a grey
		// "Preview" box, so one failing model does not abort the rest of the grid.
		try {
			class_1309 preview = getOrCreateModelPreviewEntity(entry);
			// Pose is reset before each draw because the preview entity is cached and reused
			// across frames.
			resetModelCardPreviewEntity(preview);
			float frameW = Math.max(1, x2 - x1);
			float frameH = Math.max(1, y2 - y1);
			PreviewDimensions previewDimensions = resolvePreviewDimensions(entry);
			// Dimensions get a 0.35 floor so very small mobs are not scaled up without limit.
			float entityW = Math.max(0.35f, previewDimensions.width());
			float entityH = Math.max(0.35f, previewDimensions.height());
			float entityMax = Math.max(entityW, entityH);
			// Pixels per entity unit: the smallest of fitting 76% of the height, 76% of the width,
			// or 90% of the shorter frame side over the larger dimension; a 112 by 68 frame and a
			// 0.6 by 1.8 entity give about 28.7, 141.9 and 34.0, so 28.7 wins.
			float fitByHeight = (frameH * 0.76f) / entityH;
			float fitByWidth = (frameW * 0.76f) / entityW;
			float fitByMax = (Math.min(frameW, frameH) * 0.9f) / entityMax;
			float fit = Math.min(fitByHeight, Math.min(fitByWidth, fitByMax));
			NpcModelType type = entry.vanillaType();
			// Extra shrink for a few built-in mobs; custom and untyped generated entries take the
			// player case, factor 1.
			float typeFactor = switch (type == null ? NpcModelType.PLAYER : type) {
				case SPIDER -> 0.78f;
				case PHANTOM -> 0.74f;
				case BLAZE -> 0.92f;
				case RAVAGER -> 0.76f;
				case WARDEN -> 0.82f;
				default -> 1.0f;
			};
			fit *= typeFactor;
			// Rounded and clamped to 2..96, so the example above draws at 29.
			int size = class_3532.method_15340(Math.round(fit), 2, 96);
			// Base scale is undone in the poseable render state below, whose scale is set to its
			// inverse.
			float baseScale = PoseTransforms.getModelBaseScale(entry.modelId());
			// Slightly look down on the previews.
			Vector3f translation = new Vector3f(0.0f, entityH / 2f + 0.0625f, 0.0f);
			// Half a turn about Z, then a tilt about X by getModelCardPreviewTilt, 15 degrees.
			Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).rotateX((float) Math.toRadians(getModelCardPreviewTilt(entry)));

			class_898 dispatcher = class_310.method_1551().method_1561();
			class_897<? super class_1309, ?> renderer = dispatcher.method_3953(preview);
			// Poseable previews go through the per-slot GUI element renderer with a reset render
			// state; any other preview falls through to the generic draw below.
			if (preview instanceof PoseableEntity poseablePreview
				&& ((Object) renderer) instanceof PoseableEntityRenderer poseableRenderer) {
				PoseableEntityRenderState poseableState = poseableRenderer.method_55269();
				poseableRenderer.method_62355(poseablePreview, poseableState, 1.0f);
				// Id derived from the model keeps preview states distinct and negative: model 5
				// becomes -1000005.
				poseableState.entityId = -1_000_000 - entry.modelId();
				poseableState.npcModelType = entry.modelId();
				poseableState.featureModelType = poseableRenderer.getEffectiveFeatureModelType(poseableState.npcModelType);
				poseableState.entityFeaturesEnabled = true;
				// Only the card of the entity's current model shows its chosen variant; other
				// cards show variant 0.
				poseableState.npcVariant = entry.modelId() == entity.getNpcModelType() ? entity.getNpcVariant() : 0;
				// Inverse of the base scale: base scale 2 gives a state scale of 0.5.
				poseableState.scale = 1.0f / baseScale;
				poseableState.field_61820 = 0xF000F0;
				poseableState.isSlim = false;
				poseableState.skinUsername = entity.getSkinUsername();
				// Pose and translation arrays are zeroed so nothing from an earlier state carries
				// into the preview.
				Arrays.fill(poseableState.poseData, 0.0f);
				Arrays.fill(poseableState.translationData, 0.0f);
				PoseableEntityGuiElementRenderer guiRenderer = getCardSlotRenderer(slotIndex);
				if (guiRenderer != null) {
					guiRenderer.method_70913(PoseableEntityGuiElementRenderState.fromVirtualBounds(
						class_310.method_1551(),
						poseableRenderer,
						poseableState,
						translation,
						rotation,
						x1,
						y1,
						x2,
						y2,
						size / preview.method_55693()
					), context.field_59826, FixedScaleHelper.targetScale(class_310.method_1551()));
					// Returning here keeps the generic path below from drawing the same model a
					// second time.
					return;
				}
			}
			class_10017 renderState = renderer.method_62425(preview, 1.0f);
			renderState.field_61820 = 0xF000F0;
			// Generic draw is bounded by the preview rectangle through the paired calls around it.
			context.method_44379(x1, y1, x2, y2);
			context.method_70856(renderState, size / preview.method_55693(), translation, rotation, null, x1, y1, x2, y2);
			context.method_44380();
		} catch (Exception e) {
			Mannequin.LOGGER.warn("Failed to render model card preview", e);
			context.method_25294(x1 + 2, y1 + 2, x2 - 2, y2 - 2, 0x66000000);
			context.method_51433(poseScreen.method_64506(), "Preview", x1 + 4, y1 + 4, 0xFFAAAAAA, false);
		}
	}

	private PreviewDimensions resolvePreviewDimensions(ModelBrowserEntry entry) {
		NpcModelType type = entry.vanillaType();
		// Base scale floored at 0.01 so the divisions below stay finite when it is zero.
		float baseScale = Math.max(0.01f, PoseTransforms.getModelBaseScale(entry.modelId()));
		// Player gets a fixed 0.6 by 1.8 box and display types a 0.75 square; others use their
		// entity type's registered size, and unknown types fall back to the player box; every size
		// is divided by the base scale, so 0.5 doubles it.
		if (type == NpcModelType.PLAYER) {
			return new PreviewDimensions(0.6f / baseScale, 1.8f / baseScale);
		}
		if (type == NpcModelType.ITEM_DISPLAY
			|| type == NpcModelType.BLOCK_DISPLAY
			|| type == NpcModelType.PARTICLE_EMITTER) {
			return new PreviewDimensions(0.75f / baseScale, 0.75f / baseScale);
		}
		class_1299<? extends class_1309> previewType = getPreviewEntityType(entry);
		if (previewType != null) {
			class_4048 dimensions = previewType.method_18386();
			return new PreviewDimensions(
				Math.max(0.35f, dimensions.comp_2185() / baseScale),
				Math.max(0.35f, dimensions.comp_2186() / baseScale)
			);
		}
		return new PreviewDimensions(0.6f / baseScale, 1.8f / baseScale);
	}

	private class_1299<? extends class_1309> getPreviewEntityType(ModelBrowserEntry entry) {
		if (entry.vanillaType() != null) {
			// Built-in entries ask NpcModelSupport, passing the entity's variant only for its
			// current model.
			int variant = entry.modelId() == entity.getNpcModelType() ? entity.getNpcVariant() : 0;
			return NpcModelSupport.getPreviewEntityType(entry.vanillaType().id(), variant);
		}
		GeneratedMobDefinition generated = GeneratedMobRegistry.getInstance().findByGeneratedModelId(entry.modelId());
		if (generated == null) {
			return null;
		}
		// Generated entries are looked up in the entity type registry by their id; null when that
		// lookup gives nothing.
		class_1299<?> entityType = class_7923.field_41177.method_63535(generated.entityTypeId());
		if (entityType == null) {
			return null;
		}
		return (class_1299<? extends class_1309>) entityType;
	}

	private void resetModelCardPreviewEntity(class_1309 preview) {
		// Same yaw goes to three setters, pitch is set to 0 and a zero vector is applied, so the
		// model faces the camera at rest.
		float yaw = getModelCardPreviewYaw(preview);
		preview.method_36456(yaw);
		preview.method_36457(0.0f);
		preview.method_5847(yaw);
		preview.method_5636(yaw);
		preview.method_18799(class_243.field_1353);
	}

	private float getModelCardPreviewYaw(class_1309 preview) {
		// Render facing the camera (front view).
		return 180.0f;
	}

	private float getModelCardPreviewTilt(ModelBrowserEntry entry) {
		return 15.0f;
	}

	private boolean isHumanoidPreviewModel(int modelId) {
		return modelId == NpcModelType.PLAYER.id()
			|| modelId == NpcModelType.ZOMBIE.id()
			|| modelId == NpcModelType.SKELETON.id()
			|| modelId == NpcModelType.WITHER_SKELETON.id()
			|| modelId == NpcModelType.STRAY.id()
			|| modelId == NpcModelType.ENDERMAN.id()
			|| modelId == NpcModelType.HUSK.id()
			|| modelId == NpcModelType.DROWNED.id()
			|| modelId == NpcModelType.ZOMBIE_VILLAGER.id()
			|| modelId == NpcModelType.GIANT.id()
			|| modelId == NpcModelType.PIGLIN.id()
			|| modelId == NpcModelType.PIGLIN_BRUTE.id()
			|| modelId == NpcModelType.ZOMBIFIED_PIGLIN.id()
			|| modelId == NpcModelType.PILLAGER.id()
			|| modelId == NpcModelType.VINDICATOR.id()
			|| modelId == NpcModelType.EVOKER.id()
			|| modelId == NpcModelType.ILLUSIONER.id()
			|| modelId == NpcModelType.WITCH.id()
			|| modelId == NpcModelType.VILLAGER.id()
			|| modelId == NpcModelType.WANDERING_TRADER.id()
			|| modelId == NpcModelType.BOGGED.id();
	}

	private class_1309 getOrCreateModelPreviewEntity(ModelBrowserEntry entry) {
		class_310 client = poseScreen.getClient();
		// With no client or no world the edited entity itself is returned, so the card still has
		// something to draw.
		if (client == null || client.field_1687 == null) {
			return entity;
		}

		class_1309 preview = modelPreviewEntities.get(entry.modelId());
		PoseableEntity poseable = preview instanceof PoseableEntity existingPoseable ? existingPoseable : null;
		// Cached entity is replaced when missing, not poseable, or tied to a different world
		// object than the client's; new ones copy the rig type and start at scale 1 with sneaking,
		// hurt overlay and breathing off.
		if (poseable == null || poseable.method_73183() != client.field_1687) {
			poseable = new PoseableEntity(Mannequin.POSEABLE_ENTITY, client.field_1687);
			poseable.setPoseScale(1.0f);
			poseable.setNpcRigType(entity.getNpcRigType());
			poseable.setNpcSneaking(false);
			poseable.setNpcHurtOverlay(false);
			poseable.setNpcBreathing(false);
			modelPreviewEntities.put(entry.modelId(), poseable);
		}

		// Model, variant and skin are refreshed on every call, so a cached preview follows changes
		// to the edited entity.
		poseable.setNpcModelType(entry.modelId());
		poseable.setNpcVariant(entry.modelId() == entity.getNpcModelType() ? entity.getNpcVariant() : 0);
		poseable.setSkinUsername(entity.getSkinUsername());
		// Snow golem gets an item only while that slot is empty; item display gets its item on
		// every call; block display and particle emitter get fixed settings so they have something
		// to show.
		if (entry.modelId() == NpcModelType.SNOW_GOLEM.id()
			&& poseable.method_6118(class_1304.field_6169).method_7960()) {
			poseable.method_5673(class_1304.field_6169,
				new class_1799(class_1802.field_17519));
		}
		if (entry.modelId() == NpcModelType.ITEM_DISPLAY.id()) {
			poseable.method_5673(class_1304.field_6173,
				new class_1799(class_1802.field_8802));
		}
		if (entry.modelId() == NpcModelType.BLOCK_DISPLAY.id()) {
			poseable.setBlockStateId("minecraft:stone");
		}
		if (entry.modelId() == NpcModelType.PARTICLE_EMITTER.id()) {
			poseable.setParticleSettings("minecraft:flame|0|0.35|0.02|false|true");
		}
		return poseable;
	}

	private class_1299<? extends class_1309> getPreviewEntityType(NpcModelType type) {
		return NpcModelSupport.getPreviewEntityType(type.id(), 0);
	}

	// ── Layout helpers ────────────────────────────────────────────────────────

	// 14 px narrower when the variants arrow is shown, so the title stops short of it.
	private static int getCardTitleMaxWidth(int modelId, int cardW) {
		return NpcModelVariants.hasVariants(modelId) ? cardW - 24 : cardW - 10;
	}

	/**
	 * Tests each visible card rectangle; gaps between cards, empty slots past the list end and
	 * points outside the content area give -1.
	 */
	private int getModelCardIndexAt(double mouseX, double mouseY) {
		int panelX = getBrowserX();
		int panelY = getBrowserCardsY();
		int panelW = getContentWidth();
		// Vertical bound uses the full browser height; points below the visible rows still miss
		// every card rectangle in the loop.
		int panelH = getBrowserHeight();
		if (mouseX < panelX || mouseX >= panelX + panelW || mouseY < panelY || mouseY >= panelY + panelH) {
			return -1;
		}
		List<ModelBrowserEntry> filtered = getFilteredModelEntries();
		if (filtered.isEmpty()) return -1;
		int columns = getColumns();
		int rowsVisible = getRowsVisible();
		int cardW = getCardWidth();
		for (int row = 0; row < rowsVisible; row++) {
			for (int col = 0; col < columns; col++) {
				int cardX = panelX + col * (cardW + MODEL_CARD_GAP);
				int cardY = panelY + row * (MODEL_CARD_HEIGHT + MODEL_CARD_GAP);
				if (mouseX < cardX || mouseX >= cardX + cardW || mouseY < cardY || mouseY >= cardY + MODEL_CARD_HEIGHT) {
					continue;
				}
				int filteredPos = (modelScrollOffset + row) * columns + col;
				if (filteredPos >= 0 && filteredPos < filtered.size()) return filteredPos;
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Recomputes the filter, so calling it after the query or screen size changes brings the
	 * offset back into range.
	 */
	private void clampScroll() {
		List<ModelBrowserEntry> filtered = getFilteredModelEntries();
		int maxOffset = getMaxRowOffset(filtered.size());
		modelScrollOffset = Math.max(0, Math.min(modelScrollOffset, maxOffset));
	}

	private int getBrowserX() {
		return 200;
	}

	private int getBrowserY() {
		return BROWSER_TOP_Y;
	}

	/**
	 * For a 480 by 270 screen with the search field: browser width 268, content width 253, 2
	 * columns of 121 pixels, cards area 200 high, 1 visible row.
	 */
	private int getBrowserWidth() {
		return Math.max(120, poseScreen.field_22789 - getBrowserX() - 12);
	}

	private int getBrowserHeight() {
		return Math.max(80, poseScreen.field_22790 - getBrowserY() - 4);
	}

	private int getContentWidth() {
		return Math.max(40, getBrowserWidth() - SCROLLBAR_WIDTH - 6);
	}

	private int getCardWidth() {
		int cols = getColumns();
		// Spreads the content width minus gaps over the columns, never below 60 pixels: (253 - 10)
		// / 2 = 121.
		return Math.max(60, (getContentWidth() - ((cols - 1) * MODEL_CARD_GAP)) / cols);
	}

	private int getColumns() {
		// Columns that fit at the nominal 120-pixel width plus gap, at least 1: (253 + 10) / 130 =
		// 2.
		return Math.max(1, (getContentWidth() + MODEL_CARD_GAP) / (MODEL_CARD_WIDTH + MODEL_CARD_GAP));
	}

	private int getBrowserCardsY() {
		return getBrowserY() + (modelSearchField != null ? 34 : 0);
	}

	private int getBrowserCardsHeight() {
		return Math.max(40, getBrowserHeight() - (modelSearchField != null ? 34 : 0));
	}

	private int getRowsVisible() {
		// Rows that fit at 122 pixels per row, counting one gap fewer than rows, at least 1: (200
		// + 10) / 122 = 1.
		return Math.max(1, (getBrowserCardsHeight() + MODEL_CARD_GAP) / (MODEL_CARD_HEIGHT + MODEL_CARD_GAP));
	}

	private int getMaxRowOffset(int filteredItemCount) {
		int columns = getColumns();
		// Ceiling division: 7 entries in 2 columns make 4 rows, and with 1 visible row the maximum
		// offset is 3.
		int totalRows = (filteredItemCount + columns - 1) / columns;
		return Math.max(0, totalRows - getRowsVisible());
	}

	/**
	 * One card: model id, shown name, source label, whether it is an imported custom model, and
	 * the built-in type it stands for or null.
	 */
	@Environment(EnvType.CLIENT)
	public record ModelBrowserEntry(int modelId, String displayName, String sourceLabel, boolean custom, NpcModelType vanillaType) {
	}

	// ── Context menu (right-click on custom/variant model) ────────────────────

	private int[] getContextMenuItems(ModelBrowserEntry entry) {
		// Custom entries get Rename, Restore only when the registry has a default name that
		// differs from the shown one, and Delete; models with two or more variants then get one
		// item per variant.
		List<Integer> items = new ArrayList<>();
		if (entry.custom()) {
			items.add(CTX_RENAME);
			String defaultName = CustomEntityModelRegistry.getInstance().getDefaultName(entry.modelId());
			boolean canRestore = defaultName != null && !defaultName.equals(entry.displayName());
			if (canRestore) items.add(CTX_RESTORE);
			items.add(CTX_DELETE);
		}
		// Variants for bundled models
		List<NpcModelVariants.Variant> variants = NpcModelVariants.getVariants(entry.modelId());
		if (variants != null && variants.size() > 1) {
			for (NpcModelVariants.Variant v : variants) {
				items.add(CTX_VARIANT_BASE + v.id());
			}
		}
		return items.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Same width is used for drawing and click testing, so it depends on the currently open entry.
	 */
	private int getContextMenuWidth() {
		// Wider when it has variant items
		if (contextMenuEntry != null && NpcModelVariants.hasVariants(contextMenuEntry.modelId())) {
			return 136;
		}
		return 116;
	}

	private String contextMenuLabel(int item) {
		// Variant items show the name with a bullet when it is the entity's current model and
		// variant; an id no longer listed gives an empty label.
		if (item >= CTX_VARIANT_BASE && contextMenuEntry != null) {
			int variantId = item - CTX_VARIANT_BASE;
			List<NpcModelVariants.Variant> variants = NpcModelVariants.getVariants(contextMenuEntry.modelId());
			if (variants != null) {
				for (NpcModelVariants.Variant v : variants) {
					if (v.id() == variantId) {
						boolean active = entity.getNpcVariant() == variantId && entity.getNpcModelType() == contextMenuEntry.modelId();
						return (active ? "\u2022 " : "  ") + v.name();
					}
				}
			}
			return "";
		}
		return switch (item) {
			case CTX_RENAME -> "Rename";
			case CTX_RESTORE -> "Restore Default Name";
			case CTX_DELETE -> "Delete";
			default -> "";
		};
	}

	private void handleContextMenuAction(ModelBrowserEntry entry, int action) {
		// If the entry is not the current model its id is queued as well, so the screen receives
		// both a model and a variant.
		if (action >= CTX_VARIANT_BASE) {
			int variantId = action - CTX_VARIANT_BASE;
			// Switch to the model first if it is not the current one
			if (entity.getNpcModelType() != entry.modelId()) {
				pendingSelectedModelId = entry.modelId();
			}
			pendingVariantId = variantId;
			return;
		}
		if (action == CTX_DELETE) {
			// The sync client is told only when the registry reports the delete succeeded; if the
			// entity was using the model, the player model is queued as its replacement.
			if (CustomEntityModelRegistry.getInstance().deleteModel(entry.modelId())) {
				CustomModelSyncClient.notifyModelDeleted(entry.modelId());
			}
			if (entity.getNpcModelType() == entry.modelId()) {
				pendingSelectedModelId = NpcModelType.PLAYER.id();
			}
		} else if (action == CTX_RESTORE) {
			// Restore is applied directly, while rename is only queued for the screen.
			CustomEntityModelRegistry.getInstance().restoreDefaultName(entry.modelId());
		} else if (action == CTX_RENAME) {
			pendingRenameEntry = entry;
		}
	}

	private void renderContextMenu(class_332 context, int mouseX, int mouseY) {
		if (contextMenuEntry == null) {
			return;
		}
		int[] items = getContextMenuItems(contextMenuEntry);
		// An empty item list draws nothing, though the menu stays open until the next click.
		if (items.length == 0) {
			return;
		}
		int menuW = getContextMenuWidth();
		int menuH = items.length * CONTEXT_MENU_ITEM_H + 4;
		// Clamp to screen bounds
		int mx = contextMenuX;
		int my = contextMenuY;
		if (mx + menuW > poseScreen.field_22789) mx = poseScreen.field_22789 - menuW;
		if (my + menuH > poseScreen.field_22790) my = poseScreen.field_22790 - menuH;

		// Shadow offset by 2 pixels, then a 1-pixel border, then the body.
		context.method_25294(mx + 2, my + 2, mx + menuW + 2, my + menuH + 2, 0x55000000);
		context.method_25294(mx - 1, my - 1, mx + menuW + 1, my + menuH + 1, 0xFF3A3A3A);
		context.method_25294(mx, my, mx + menuW, my + menuH, 0xFF1E1E1E);

		for (int i = 0; i < items.length; i++) {
			int itemY = my + 2 + i * CONTEXT_MENU_ITEM_H;
			boolean hovered = mouseX >= mx && mouseX < mx + menuW
				&& mouseY >= itemY && mouseY < itemY + CONTEXT_MENU_ITEM_H;
			// Separator before first variant item
			if (items[i] >= CTX_VARIANT_BASE && (i == 0 || items[i-1] < CTX_VARIANT_BASE)) {
				// Separator 1 pixel above the first variant item, whether it follows fixed items
				// or opens the menu.
				int sepY = itemY - 1;
				context.method_25294(mx + 4, sepY, mx + menuW - 4, sepY + 1, 0xFF555555);
			}
			if (hovered) {
				// Delete gets a red hover and red text; the active variant gets its own text
				// colour.
				int hoverBg = items[i] == CTX_DELETE ? 0x99661111 : 0x99334466;
				context.method_25294(mx + 1, itemY, mx + menuW - 1, itemY + CONTEXT_MENU_ITEM_H, hoverBg);
			}
			boolean isActiveVariant = items[i] >= CTX_VARIANT_BASE
				&& entity.getNpcVariant() == items[i] - CTX_VARIANT_BASE
				&& entity.getNpcModelType() == contextMenuEntry.modelId();
			int textColor = items[i] == CTX_DELETE ? 0xFFFF6666
				: isActiveVariant ? 0xFF55FFFF
				: hovered ? 0xFFFFFFFF : 0xFFCCCCCC;
			context.method_51433(poseScreen.method_64506(), contextMenuLabel(items[i]), mx + 6, itemY + 3, textColor, false);
		}
	}

	private PoseableEntityGuiElementRenderer getCardSlotRenderer(int slotIndex) {
		// Grows the list up to the requested slot, so renderers persist across frames and
		// scrolling until close frees them.
		while (cardSlotRenderers.size() <= slotIndex) {
			cardSlotRenderers.add(new PoseableEntityGuiElementRenderer(class_310.method_1551().method_22940().method_23000()));
		}
		return cardSlotRenderers.get(slotIndex);
	}

	private void renderNameTooltip(class_332 context, int mouseX, int mouseY, String name) {
		class_327 tr = poseScreen.method_64506();
		// Width capped at 200 pixels with longer names cut to fit; the box holds 9 pixels of text
		// plus 3 pixels padding above and below, placed 6 right of and 16 above the mouse.
		int textW = Math.min(tr.method_1727(name), 200);
		String line = tr.method_27523(name, textW);
		int tipX = mouseX + 6;
		int tipY = mouseY - 16;
		int padX = 4;
		int padY = 3;
		context.method_25294(tipX - padX, tipY - padY, tipX + textW + padX, tipY + 9 + padY, 0xEE151515);
		// Four 1-pixel strips form the border over the filled background.
		context.method_25294(tipX - padX, tipY - padY, tipX + textW + padX, tipY - padY + 1, 0xFF666666);
		context.method_25294(tipX - padX, tipY + 9 + padY - 1, tipX + textW + padX, tipY + 9 + padY, 0xFF666666);
		context.method_25294(tipX - padX, tipY - padY, tipX - padX + 1, tipY + 9 + padY, 0xFF666666);
		context.method_25294(tipX + textW + padX - 1, tipY - padY, tipX + textW + padX, tipY + 9 + padY, 0xFF666666);
		context.method_51433(tr, line, tipX, tipY, 0xFFFFFFFF, false);
	}

	/**
	 * Closes and drops every slot renderer; a later render would create fresh ones through
	 * getCardSlotRenderer.
	 */
	public void close() {
		for (PoseableEntityGuiElementRenderer renderer : cardSlotRenderers) {
			renderer.close();
		}
		cardSlotRenderers.clear();
	}
}
