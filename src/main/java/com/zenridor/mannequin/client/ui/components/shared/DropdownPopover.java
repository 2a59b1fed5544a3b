/*
 * Keeps one dropdown list at a time, identified by a caller-chosen key, and draws it as a fading,
 * growing popover next to an anchor rectangle. Callers open or toggle it with the anchor, the
 * entries, the selected value and a select callback, and may refresh those each frame through the
 * update methods. They then call render every frame; render computes the position, height and
 * scroll and stores them in fields. isMouseOver, mouseClicked and mouseScrolled read those stored
 * fields, so input always follows the most recent render. A new or closed popover reports no hit
 * until render has laid it out.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class DropdownPopover {
    private static final class_2960 CROSS_ICON_TEXTURE = GuiTextures.icon("cross.png");

    /**
     * Every row has this fixed height, and click-to-row mapping, wheel scrolling (one notch moves
     * one row) and the scrollbar size all depend on it.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int PADDING = 3;
    /**
     * This is the default number of rows shown before the list scrolls; setMaxVisibleRows
     * overrides it.
     */
    private static final int MAX_VISIBLE_ROWS = 7;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * Added to the measured text width, and also to the anchor width as a minimum, in
     * preferredWidth.
     */
    private static final int EXTRA_WIDTH_PADDING = 24;

    private static final int COLOR_TEXT = 0xFFE8E8E8;
    private static final int COLOR_TITLE = 0xFFFFFFFF;
    private static final int COLOR_META = 0xFF8E8E8E;

    private static final int POPOVER_BACKGROUND_COLOR = 0xBF000000;
    private static final int POPOVER_OUTLINE_COLOR = 0x26FFFFFF;

    /**
     * Null means closed. isOpen, toggle and the update methods compare the caller's key against
     * this to decide whether a call targets the open list.
     */
    private String key;
    private List<Entry> entries = List.of();
    /**
     * Each entry's value is compared with this to choose the stronger "selected" highlight. It is
     * an empty string when the caller passes null.
     */
    private String selectedValue = "";
    /**
     * This is never null: open, update and close put a no-op consumer in place of a null handler.
     */
    private Consumer<String> selectHandler = value -> {
    };
    /**
     * These are the screen coordinates of the anchor. When anchorRight is set, anchorX is the
     * anchor's right edge rather than its left edge.
     */
    private int anchorX;
    private int anchorY;
    private int anchorWidth;
    private int anchorHeight = BUTTON_HEIGHT;
    private boolean anchorRight;
    /**
     * The rectangle from the last render is used for hit testing. listHeight holds the full height
     * rather than the animated one, so clicks land correctly while the list is still growing.
     */
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    /**
     * This is the height of all rows plus top and bottom padding. Together with listHeight it
     * bounds scroll to 0..contentHeight-listHeight.
     */
    private int contentHeight;
    private int scroll;
    /**
     * Animation state from 0 to 1. It scales alpha and the drawn height, and delays item and
     * texture icons.
     */
    private float progress;
    /**
     * renderRow sets this only for a hovered entry that has a tooltip, and render clears it at the
     * start of every frame.
     */
    private Entry hoveredEntry;
    private int hoveredMouseX;
    private int hoveredMouseY;
    /**
     * When set, the list goes to the right of the anchor with its bottom aligned to the anchor's
     * bottom, which takes precedence over anchorRight.
     */
    private boolean sideAnchor;
    private int maxVisibleRows = MAX_VISIBLE_ROWS;

    /**
     * Only an exact key match counts, so a null key never reports open.
     */
    public boolean isOpen(String key) {
        return key != null && key.equals(this.key);
    }

    public boolean isOpen() {
        return key != null;
    }

    public void toggle(String key, int anchorX, int anchorY, int anchorWidth, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        toggle(key, anchorX, anchorY, anchorWidth, BUTTON_HEIGHT, entries, selectedValue, selectHandler);
    }

    /**
     * Calling this again with the open key closes the list. A different key replaces the current
     * list through open, which resets scroll and animation.
     */
    public void toggle(String key, int anchorX, int anchorY, int anchorWidth, int anchorHeight, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        if (isOpen(key)) {
            close();
            return;
        }
        open(key, anchorX, anchorY, anchorWidth, anchorHeight, entries, selectedValue, selectHandler);
    }

    public void toggleRight(String key, int anchorRightX, int anchorY, int anchorWidth, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        toggleRight(key, anchorRightX, anchorY, anchorWidth, BUTTON_HEIGHT, entries, selectedValue, selectHandler);
    }

    /**
     * anchorRightX is the x coordinate that the list's right edge lines up with.
     */
    public void toggleRight(String key, int anchorRightX, int anchorY, int anchorWidth, int anchorHeight, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        if (isOpen(key)) {
            close();
            return;
        }
        openRight(key, anchorRightX, anchorY, anchorWidth, anchorHeight, entries, selectedValue, selectHandler);
    }

    public void toggleSide(String key, int anchorLeft, int anchorTop, int anchorWidth, int anchorHeight, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        if (isOpen(key)) {
            close();
            return;
        }
        openSide(key, anchorLeft, anchorTop, anchorWidth, anchorHeight, entries, selectedValue, selectHandler);
    }

    public void open(String key, int anchorX, int anchorY, int anchorWidth, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        open(key, anchorX, anchorY, anchorWidth, BUTTON_HEIGHT, entries, selectedValue, selectHandler);
    }

    public void open(String key, int anchorX, int anchorY, int anchorWidth, int anchorHeight, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        openInternal(key, anchorX, anchorY, anchorWidth, anchorHeight, entries, selectedValue, selectHandler, false);
    }

    public void openRight(String key, int anchorRightX, int anchorY, int anchorWidth, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        openRight(key, anchorRightX, anchorY, anchorWidth, BUTTON_HEIGHT, entries, selectedValue, selectHandler);
    }

    public void openRight(String key, int anchorRightX, int anchorY, int anchorWidth, int anchorHeight, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        openInternal(key, anchorRightX, anchorY, anchorWidth, anchorHeight, entries, selectedValue, selectHandler, true);
    }

    /**
     * openInternal always clears sideAnchor, so the flag must be set after that call or it would
     * be lost.
     */
    public void openSide(String key, int anchorLeft, int anchorTop, int anchorWidth, int anchorHeight, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        openInternal(key, anchorLeft, anchorTop, anchorWidth, anchorHeight, entries, selectedValue, selectHandler, false);
        this.sideAnchor = true;
    }

    private void openInternal(
            String key,
            int anchorX,
            int anchorY,
            int anchorWidth,
            int anchorHeight,
            List<Entry> entries,
            String selectedValue,
            Consumer<String> selectHandler,
            boolean anchorRight
    ) {
        this.key = key;
        // A null list becomes empty, which makes render draw nothing and keeps the list closed to
        // input.
        this.entries = entries == null ? List.of() : entries;
        this.selectedValue = selectedValue == null ? "" : selectedValue;
        this.selectHandler = selectHandler == null ? value -> {
        } : selectHandler;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorWidth = anchorWidth;
        // Forced to at least 1 so the vertical placement always leaves some space from the anchor.
        this.anchorHeight = Math.max(1, anchorHeight);
        // These are provisional values from before the first render; render overwrites listX,
        // listY and listWidth.
        this.listX = anchorX;
        this.listY = anchorY + this.anchorHeight + 2;
        this.listWidth = anchorWidth;
        // Each open starts scrolled to the top and animates in from zero.
        this.scroll = 0;
        this.progress = 0.0f;
        this.anchorRight = anchorRight;
        this.sideAnchor = false;
    }

    public void update(String key, int anchorX, int anchorY, int anchorWidth, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        update(key, anchorX, anchorY, anchorWidth, BUTTON_HEIGHT, entries, selectedValue, selectHandler);
    }

    /**
     * This is a per-frame refresh for the list that is already open. Unlike open, it keeps scroll
     * and animation progress.
     */
    public void update(String key, int anchorX, int anchorY, int anchorWidth, int anchorHeight, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        updateInternal(key, anchorX, anchorY, anchorWidth, anchorHeight, entries, selectedValue, selectHandler, false);
    }

    public void updateRight(String key, int anchorRightX, int anchorY, int anchorWidth, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        updateRight(key, anchorRightX, anchorY, anchorWidth, BUTTON_HEIGHT, entries, selectedValue, selectHandler);
    }

    public void updateRight(String key, int anchorRightX, int anchorY, int anchorWidth, int anchorHeight, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        updateInternal(key, anchorRightX, anchorY, anchorWidth, anchorHeight, entries, selectedValue, selectHandler, true);
    }

    public void updateSide(String key, int anchorLeft, int anchorTop, int anchorWidth, int anchorHeight, List<Entry> entries, String selectedValue, Consumer<String> selectHandler) {
        // Same order as in openSide: updateInternal clears sideAnchor first, and it is restored
        // only when the key matched and the update took effect.
        updateInternal(key, anchorLeft, anchorTop, anchorWidth, anchorHeight, entries, selectedValue, selectHandler, false);
        if (isOpen(key)) {
            this.sideAnchor = true;
        }
    }

    private void updateInternal(
            String key,
            int anchorX,
            int anchorY,
            int anchorWidth,
            int anchorHeight,
            List<Entry> entries,
            String selectedValue,
            Consumer<String> selectHandler,
            boolean anchorRight
    ) {
        // Calls for a different or closed key do nothing, so several buttons can refresh every
        // frame without stealing the popover.
        if (!isOpen(key)) {
            return;
        }

        this.entries = entries == null ? List.of() : entries;
        this.selectedValue = selectedValue == null ? "" : selectedValue;
        this.selectHandler = selectHandler == null ? value -> {
        } : selectHandler;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorWidth = anchorWidth;
        this.anchorHeight = Math.max(1, anchorHeight);
        this.anchorRight = anchorRight;
        this.sideAnchor = false;
    }

    /**
     * Clears the layout fields as well, so isMouseOver returns false at once. progress is left
     * alone, but render returns early whenever the key is null.
     */
    public void close() {
        this.key = null;
        this.entries = List.of();
        this.selectedValue = "";
        this.selectHandler = value -> {
        };
        this.scroll = 0;
        this.listHeight = 0;
        this.contentHeight = 0;
        this.anchorRight = false;
        this.sideAnchor = false;
        this.hoveredEntry = null;
    }

    public void setMaxVisibleRows(int maxVisibleRows) {
        // Values below 1 are raised to 1, so at least one row is always shown.
        this.maxVisibleRows = Math.max(1, maxVisibleRows);
    }

    public class_2561 getHoveredTooltip() {
        // Returns the tooltip captured during the last render. The matching coordinates come from
        // getHoveredMouseX and getHoveredMouseY.
        return this.hoveredEntry == null ? null : this.hoveredEntry.tooltip();
    }

    public int getHoveredMouseX() {
        return this.hoveredMouseX;
    }

    public int getHoveredMouseY() {
        return this.hoveredMouseY;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return this.key != null
                && this.listHeight > 0
                && mouseX >= this.listX
                && mouseY >= this.listY
                && mouseX < this.listX + this.listWidth
                && mouseY < this.listY + this.listHeight;
    }

    /**
     * Any click inside the list returns true, including clicks on padding or on disabled rows, so
     * the click is consumed and not passed to widgets underneath. Only an enabled row fires the
     * handler.
     */
    public boolean mouseClicked(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }

        // The click's y is converted to content space and divided by the row height. For example,
        // with listY=100, scroll=20 and mouseY=145: (145-100-3+20)/20 = 3.1, which floors to row
        // 3.
        int index = (int) Math.floor((mouseY - this.listY - PADDING + this.scroll) / ROW_HEIGHT);
        if (index >= 0 && index < this.entries.size()) {
            Entry entry = this.entries.get(index);
            if (entry.enabled()) {
                this.selectHandler.accept(entry.value());
            }
        }
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }

        int maxScroll = Math.max(0, this.contentHeight - this.listHeight);
        // The scroll distance is the wheel amount times one row, and the result is clamped against
        // the previous render's heights. For example, an amount of 1 from scroll 40 gives 20, and
        // an amount of -1 from scroll 0 gives 20.
        this.scroll = class_3532.method_15340(this.scroll - (int) Math.round(verticalAmount * ROW_HEIGHT), 0, maxScroll);
        return true;
    }

    /**
     * Advances the animation, then places the list horizontally and vertically on screen, sizes
     * it, re-clamps scroll, and draws the background, outline, visible rows and scrollbar. The
     * fields written here are what the input methods use afterward.
     */
    public void render(class_332 graphics, class_327 font, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        float targetProgress = this.key == null ? 0.0f : 1.0f;
        this.progress = animateToward(this.progress, targetProgress, 0.25f);

        // Clearing the layout here also turns off hit testing while the popover is closed, empty
        // or almost invisible.
        if (this.key == null || this.entries.isEmpty() || this.progress <= 0.01f) {
            this.listHeight = 0;
            this.contentHeight = 0;
            this.hoveredEntry = null;
            return;
        }

        this.hoveredEntry = null;

        int margin = 4;
        int minTop = margin;
        // maxBottom leaves room for at least one padded row even on a very short screen.
        int maxBottom = Math.max(minTop + ROW_HEIGHT + PADDING * 2, screenHeight - margin);
        int desiredWidth = preferredWidth(font, screenWidth);
        // Placement precedence: side placement first, then a right-aligned list that ends at
        // anchorX, then a list whose left edge matches the anchor.
        int desiredX = this.sideAnchor ? this.anchorX + this.anchorWidth + 2
                : this.anchorRight ? this.anchorX - desiredWidth : this.anchorX;
        // The list is kept within 4px of both screen edges. If it is wider than the screen, the
        // upper bound collapses to the margin.
        int x = class_3532.method_15340(desiredX, margin, Math.max(margin, screenWidth - desiredWidth - margin));
        this.listX = x;
        this.listWidth = desiredWidth;

        int maxRows = Math.max(1, this.maxVisibleRows);
        // Natural height for 5 entries is 5*20+6=106; any count above maxRows is capped at maxRows
        // rows.
        int naturalHeight = Math.min(this.entries.size(), maxRows) * ROW_HEIGHT + PADDING * 2;
        int belowY = this.anchorY + this.anchorHeight + 2;
        int aboveY = this.anchorY - naturalHeight - 2;
        // sideY lines up the list's bottom with the anchor's bottom.
        int sideY = this.anchorY + this.anchorHeight - naturalHeight;
        // Flip above the anchor when the list would overflow the bottom and there is room above
        int fullY = this.sideAnchor ? sideY
                : (belowY + naturalHeight > maxBottom && aboveY >= minTop ? aboveY : belowY);
        // Example: anchorY=200, anchorHeight=18, screenHeight=240 and 5 entries give belowY=220
        // and maxBottom=236. Since 220+106 > 236 and aboveY=92 ≥ 4, the list flips to y=92. The
        // clamp then keeps y between 4 and 236-106=130.
        int y = class_3532.method_15340(fullY, minTop, Math.max(minTop, maxBottom - Math.min(naturalHeight, maxBottom - minTop)));
        this.listY = y;

        int availableHeight = Math.max(ROW_HEIGHT + PADDING * 2, maxBottom - y);
        // If the space below y is shorter than the natural height, the list shrinks to that space
        // (never below one padded row) and scrolls.
        int fullHeight = Math.min(naturalHeight, availableHeight);
        // The drawn height eases out: at progress 0.5 it is 87.5% of the full height. It never
        // drops below 1px.
        int animatedHeight = Math.max(1, Math.round(fullHeight * easeOutCubic(this.progress)));
        this.listHeight = fullHeight;
        this.contentHeight = this.entries.size() * ROW_HEIGHT + PADDING * 2;

        int maxScroll = Math.max(0, this.contentHeight - fullHeight);
        // Scroll is re-clamped because the entries or the available height may have shrunk since
        // the last frame.
        this.scroll = class_3532.method_15340(this.scroll, 0, maxScroll);

        // A background fill, then four 1px outline strips. All are drawn at the animated height
        // and faded by progress.
        graphics.method_25294(x, y, x + desiredWidth, y + animatedHeight, GuiTextures.withAlpha(POPOVER_BACKGROUND_COLOR, this.progress));
        graphics.method_25294(x, y, x + desiredWidth, y + 1, GuiTextures.withAlpha(POPOVER_OUTLINE_COLOR, this.progress));
        graphics.method_25294(
                x,
                y + animatedHeight - 1,
                x + desiredWidth,
                y + animatedHeight,
                GuiTextures.withAlpha(POPOVER_OUTLINE_COLOR, this.progress)
        );
        graphics.method_25294(x, y, x + 1, y + animatedHeight, GuiTextures.withAlpha(POPOVER_OUTLINE_COLOR, this.progress));
        graphics.method_25294(
                x + desiredWidth - 1,
                y,
                x + desiredWidth,
                y + animatedHeight,
                GuiTextures.withAlpha(POPOVER_OUTLINE_COLOR, this.progress)
        );

        // Everything drawn before the matching call at the end of render is confined to the
        // popover's current animated rectangle.
        graphics.method_44379(x, y, x + desiredWidth, y + animatedHeight);

        int rowY = y + PADDING - this.scroll;
        for (Entry entry : this.entries) {
            // Rows lying entirely outside the visible area are skipped, but rowY still advances so
            // later rows stay in place.
            if (rowY + ROW_HEIGHT >= y && rowY <= y + animatedHeight) {
                renderRow(graphics, font, entry, x, desiredWidth, rowY, mouseX, mouseY);
            }
            rowY += ROW_HEIGHT;
        }

        // The scrollbar is drawn only when content overflows and the animated list is taller than
        // its padding.
        if (maxScroll > 0 && animatedHeight > PADDING * 2) {
            renderScrollbar(graphics, x + desiredWidth - PADDING - 1, y + PADDING, animatedHeight - PADDING * 2, fullHeight, maxScroll);
        }

        graphics.method_44380();
    }

    private void renderRow(class_332 graphics, class_327 font, Entry entry, int x, int width, int y, int mouseX, int mouseY) {
        // Hover is tested against the row's own rectangle and does not check that the row is
        // inside the visible list area.
        boolean hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + ROW_HEIGHT;
        boolean selected = entry.value().equals(this.selectedValue);

        if (hovered && entry.tooltip() != null) {
            this.hoveredEntry = entry;
            this.hoveredMouseX = mouseX;
            this.hoveredMouseY = mouseY;
        }

        // A selected row gets a stronger tint (0x33) than a merely hovered row (0x22). Selection
        // wins when both apply.
        if (hovered || selected) {
            graphics.method_25294(
                    x + PADDING - 1,
                    y,
                    x + width - PADDING + 1,
                    y + ROW_HEIGHT,
                    GuiTextures.withAlpha(selected ? 0x33FFFFFF : 0x22FFFFFF, this.progress)
            );
        }

        int textX = x + PADDING + 4;
        // The icon column is reserved whenever iconSpace is set, even before the icon appears, so
        // the label never shifts.
        if (entry.iconSpace()) {
            if (entry.crossIcon()) {
                drawCrossIcon(graphics, x + PADDING + 2, y + 2, 16);
            } else if (entry.textureIcon() != null && this.progress > 0.65f) {
                drawTextureIcon(graphics, entry.textureIcon(), x + PADDING + 4, y + 2, 10, 16);
            } else if (!entry.icon().method_7960() && this.progress > 0.65f) {
                drawInventoryIcon(graphics, entry.icon(), x + PADDING + 2, y + 2, 16);
            }
            textX += ROW_HEIGHT + 2;
        }

        // A labelColor of 0 means the default colors, brighter while hovered. Any other value is
        // treated as RGB and made fully opaque.
        int labelColor = entry.labelColor() == 0
                ? (hovered ? COLOR_TITLE : COLOR_TEXT)
                : 0xFF000000 | entry.labelColor();
        graphics.method_51439(font, entry.label(), textX, y + 6, GuiTextures.withAlpha(labelColor, this.progress), false);

        if (entry.secondaryLabel() != null) {
            // The secondary label starts at x+106, or 16px after the primary label if that is
            // further right. It is left out entirely when it would start within 8px of the right
            // edge.
            int metaX = Math.max(
                    x + 106,
                    textX + font.method_27525(entry.label()) + 16
            );
            if (metaX < x + width - 8) {
                graphics.method_51439(font, entry.secondaryLabel(), metaX, y + 6, GuiTextures.withAlpha(COLOR_META, this.progress), false);
            }
        }
    }

    /**
     * The thumb is proportional to the visible share, with a minimum of 14px. Example:
     * scrollbarHeight=140, listHeight=146, contentHeight=246 give a thumb of 83px. With range 57,
     * maxScroll=100 and scroll=50, the thumb is drawn at y+28.
     */
    private void renderScrollbar(class_332 graphics, int x, int y, int scrollbarHeight, int listHeight, int maxScroll) {
        int thumbHeight = Math.max(14, scrollbarHeight * listHeight / Math.max(listHeight, this.contentHeight));
        int thumbRange = Math.max(1, scrollbarHeight - thumbHeight);
        int thumbY = y + thumbRange * this.scroll / maxScroll;

        graphics.method_25294(x, y, x + 2, y + scrollbarHeight, GuiTextures.withAlpha(0x44000000, this.progress));
        graphics.method_25294(x, thumbY, x + 2, thumbY + thumbHeight, GuiTextures.withAlpha(0xFF9CA3AF, this.progress));
    }

    /**
     * Width is the widest entry, counting label, optional secondary column and icon column, but
     * never less than anchorWidth+24 and never more than the screen width minus 8. Example: a 50px
     * label gives 50+18+24=92; with an 80px anchor the result is max(92, 104)=104.
     */
    private int preferredWidth(class_327 font, int screenWidth) {
        int max = this.anchorWidth;
        for (Entry entry : this.entries) {
            int width = font.method_27525(entry.label()) + ROW_HEIGHT - 2 + EXTRA_WIDTH_PADDING;
            if (entry.secondaryLabel() != null) {
                width = Math.max(width, font.method_27525(entry.label()) + 16 + font.method_27525(entry.secondaryLabel()) + ROW_HEIGHT - 2 + EXTRA_WIDTH_PADDING);
                width = Math.max(width, 106 + font.method_27525(entry.secondaryLabel()) + EXTRA_WIDTH_PADDING);
            }
            if (entry.iconSpace()) {
                width += ROW_HEIGHT + 6;
            }
            max = Math.max(max, width);
        }

        // Adds 8px for the scrollbar when the entry count exceeds the row limit.
        if (this.entries.size() > this.maxVisibleRows) {
            max += 8;
        }
        return Math.min(Math.max(max, this.anchorWidth + EXTRA_WIDTH_PADDING), Math.max(this.anchorWidth, screenWidth - 8));
    }

    /**
     * Scales from the 16px base size. The pop is in a finally block so the transform stack stays
     * balanced even if drawing the item throws.
     */
    private static void drawInventoryIcon(class_332 graphics, class_1799 stack, int x, int y, int size) {
        graphics.method_51448().pushMatrix();
        float scale = size / 16.0f;
        graphics.method_51448().translate(x, y);
        graphics.method_51448().scale(scale, scale);
        try {
            graphics.method_51427(stack, 0, 0);
        } finally {
            graphics.method_51448().popMatrix();
        }
    }

    private static void drawCrossIcon(class_332 graphics, int x, int y, int size) {
        GuiTextures.draw(graphics, CROSS_ICON_TEXTURE, x, y, size, size, 0xFFE5E7EB);
    }

    /**
     * Draws a dark backing 1px larger on each side, then samples the top-left width×height area of
     * a texture treated as 64×32.
     */
    private static void drawTextureIcon(class_332 graphics, class_2960 texture, int x, int y, int width, int height) {
        graphics.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, 0x66000000);
        graphics.method_25293(
                class_10799.field_56883,
                texture,
                x,
                y,
                0.0f,
                0.0f,
                width,
                height,
                width,
                height,
                64,
                32,
                0xFFFFFFFF
        );
    }

    /**
     * Moves a quarter of the remaining distance each call, for example 0 → 0.25 → 0.4375, and
     * snaps exactly to the target once within 0.01.
     */
    private static float animateToward(float current, float target, float factor) {
        float next = class_3532.method_16439(factor, current, target);
        return Math.abs(next - target) < 0.01f ? target : next;
    }

    /**
     * Input is clamped to 0..1. Example: 0.5 maps to 1-0.5³=0.875, so motion is fast at first and
     * slows near the end.
     */
    private static float easeOutCubic(float value) {
        float clamped = class_3532.method_15363(value, 0.0f, 1.0f);
        float inverse = 1.0f - clamped;
        return 1.0f - inverse * inverse * inverse;
    }

    /**
     * value is what the select handler receives and what is compared with the selected value.
     * labelColor 0 means default colors. icon, textureIcon and crossIcon are only drawn when
     * iconSpace is set.
     */
    @Environment(EnvType.CLIENT)
    public record Entry(
            String value,
            class_2561 label,
            class_2561 secondaryLabel,
            int labelColor,
            class_1799 icon,
            class_2960 textureIcon,
            boolean iconSpace,
            boolean crossIcon,
            class_2561 tooltip,
            boolean enabled
    ) {
        public static Entry text(String value, class_2561 label) {
            // Plain text rows carry no icon space, so their stack is never drawn.
            return new Entry(value, label, null, 0, class_1799.field_8037, null, false, false, null, true);
        }

        public static Entry text(String value, class_2561 label, int labelColor) {
            return new Entry(value, label, null, labelColor, class_1799.field_8037, null, false, false, null, true);
        }

        public static Entry text(String value, class_2561 label, class_2561 secondaryLabel) {
            return new Entry(value, label, secondaryLabel, 0, class_1799.field_8037, null, false, false, null, true);
        }

        public static Entry text(String value, class_2561 label, class_2561 tooltip, boolean enabled) {
            // A disabled entry gets gray RGB 0x8E8E8E, which renderRow makes opaque. Clicks on it
            // are consumed without calling the handler.
            int labelColor = enabled ? 0 : 0x008E8E8E;
            return new Entry(value, label, null, labelColor, class_1799.field_8037, null, false, false, tooltip, enabled);
        }

        public static Entry icon(String value, class_2561 label, class_1799 icon) {
            // These rows reserve the icon column and draw the given item once progress passes
            // 0.65.
            return new Entry(value, label, null, 0, icon, null, true, false, null, true);
        }

        public static Entry texture(String value, class_2561 label, class_2960 texture) {
            return new Entry(value, label, null, 0, class_1799.field_8037, texture, true, false, null, true);
        }

        public static Entry cross(String value, class_2561 label) {
            // The cross flag takes precedence over any other icon in renderRow.
            return new Entry(value, label, null, 0, class_1799.field_8037, null, true, true, null, true);
        }
    }
}
