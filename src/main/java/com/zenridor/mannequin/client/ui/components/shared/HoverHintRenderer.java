/*
 * Draws a floating hint box of one or more text lines next to the mouse cursor and keeps it inside
 * the screen. The public entry points turn plain strings into Line records with the default text
 * color, and all of them end in renderColoredLines. That method measures the widest line, sizes
 * the box, picks a position, paints the shadow, fill and outline, then draws each line from top to
 * bottom. The class holds no state, so every call lays out and draws from scratch.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class HoverHintRenderer {
    /**
     * Smallest gap kept between the box and any screen edge.
     */
    private static final int SCREEN_PADDING = 6;
    /**
     * Distance on both axes from the cursor to the box's top-left corner before clamping.
     */
    private static final int MOUSE_OFFSET = 12;
    private static final int HORIZONTAL_PADDING = 6;
    private static final int VERTICAL_PADDING = 4;
    /**
     * Row step for the public renderLines overloads; render uses the font's own line height
     * instead.
     */
    private static final int LINE_HEIGHT = 10;

    private static final int SHADOW_COLOR = 0x99000000;
    private static final int FILL_COLOR = 0xF0181818;
    private static final int STROKE_COLOR = 0xAAFFFFFF;
    private static final int TEXT_COLOR = 0xFFE0E0E0;
    /**
     * Public so callers can build dimmed Line entries that match the box's palette.
     */
    public static final int MUTED_TEXT_COLOR = 0xFF8E8E8E;

    /**
     * One row of the hint with its own ARGB color; a null entry or null text still takes up a row.
     */
    @Environment(EnvType.CLIENT)
    public record Line(String text, int color) {
    }

    private HoverHintRenderer() {
    }

    /**
     * The shadow is drawn first, one pixel down and right, so the fill covers all of it except a
     * one-pixel rim on the bottom and right; the outline goes on last, over the fill.
     */
    private static void drawBackground(class_332 context, int x, int y, int w, int h) {
        context.method_25294(x + 1, y + 1, x + w + 1, y + h + 1, SHADOW_COLOR);
        context.method_25294(x, y, x + w, y + h, FILL_COLOR);
        context.method_73198(x, y, w, h, STROKE_COLOR);
    }

    public static void render(
            class_332 context,
            class_327 textRenderer,
            String text,
            int screenWidth,
            int screenHeight,
            int mouseX,
            int mouseY
    ) {
        // Null or blank text draws nothing rather than an empty box.
        if (text == null || text.isBlank()) {
            return;
        }

        // Uses the font's line height so a single-line hint fits the font exactly, instead of the
        // fixed LINE_HEIGHT.
        renderLines(context, textRenderer, List.of(text), screenWidth, screenHeight, mouseX, mouseY, textRenderer.field_2000);
    }

    public static void renderLines(
            class_332 context,
            class_327 textRenderer,
            List<String> lines,
            int screenWidth,
            int screenHeight,
            int mouseX,
            int mouseY
    ) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        renderColoredLines(
                context,
                textRenderer,
                lines.stream().map(line -> new Line(line, TEXT_COLOR)).toList(),
                screenWidth,
                screenHeight,
                mouseX,
                mouseY,
                LINE_HEIGHT
        );
    }

    /**
     * Takes Line records so each row keeps its own color; rows are spaced by the fixed
     * LINE_HEIGHT.
     */
    public static void renderLines(
            class_332 context,
            class_327 textRenderer,
            List<Line> lines,
            int screenWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            boolean colored
    ) {
        renderColoredLines(
                context,
                textRenderer,
                lines,
                screenWidth,
                screenHeight,
                mouseX,
                mouseY,
                LINE_HEIGHT
        );
    }

    private static void renderLines(
            class_332 context,
            class_327 textRenderer,
            List<String> lines,
            int screenWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            int lineHeight
    ) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        renderColoredLines(
                context,
                textRenderer,
                lines.stream().map(line -> new Line(line, TEXT_COLOR)).toList(),
                screenWidth,
                screenHeight,
                mouseX,
                mouseY,
                lineHeight
        );
    }

    private static void renderColoredLines(
            class_332 context,
            class_327 textRenderer,
            List<Line> lines,
            int screenWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            int lineHeight
    ) {
        if (lines == null || lines.isEmpty()) {
            return;
        }

        // Width is the widest non-null line plus padding on both sides, so a widest line of 88 px
        // gives 100. Height counts every entry, nulls included, so three lines at height 10 give
        // 3*10+8 = 38.
        int tooltipW = 0;
        for (Line line : lines) {
            if (line == null || line.text() == null) {
                continue;
            }
            tooltipW = Math.max(tooltipW, textRenderer.method_1727(line.text()));
        }
        tooltipW += HORIZONTAL_PADDING * 2;
        int tooltipH = lines.size() * lineHeight + VERTICAL_PADDING * 2;

        // Place the hint below-right of the cursor, kept inside the screen bounds
        int x = Math.min(screenWidth - tooltipW - SCREEN_PADDING, mouseX + MOUSE_OFFSET);
        // Example: on a 320x240 screen with a 100x38 box and the cursor at (300,100), x = min(214,
        // 312) = 214 and y = min(196, 112) = 112.
        int y = Math.min(screenHeight - tooltipH - SCREEN_PADDING, mouseY + MOUSE_OFFSET);
        // Runs after the right and bottom clamp, so a box bigger than the screen is pinned to the
        // left or top padding and runs off the opposite side.
        x = Math.max(SCREEN_PADDING, x);
        y = Math.max(SCREEN_PADDING, y);

        drawBackground(context, x, y, tooltipW, tooltipH);
        // The extra pixel drops the first line one pixel below the top padding.
        int lineY = y + VERTICAL_PADDING + 1;
        for (Line line : lines) {
            // Null entries still advance lineY, so the rows after them stay where the height
            // calculation counted them.
            if (line == null || line.text() == null) {
                lineY += lineHeight;
                continue;
            }
            context.method_51433(textRenderer, line.text(), x + HORIZONTAL_PADDING, lineY, line.color(), false);
            lineY += lineHeight;
        }
    }
}
