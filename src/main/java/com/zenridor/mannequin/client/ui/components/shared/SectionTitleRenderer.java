/*
 * Draws short captions, either with a dark drop shadow or with a black one-pixel outline around
 * colored text.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class SectionTitleRenderer {
    public static final int TITLE_COLOR = 0xFFE2E7ED;
    public static final int SHADOW_COLOR = 0xFF0B0D10;
    public static final int OUTLINE_COLOR = 0xFF000000;

    private SectionTitleRenderer() {
    }

    /**
     * The shadow is drawn first, one pixel down and right, so the title drawn after it covers all
     * but its offset edge.
     */
    public static void draw(class_332 context, class_327 textRenderer, String title, int x, int y) {
        context.method_51433(textRenderer, title, x + 1, y + 1, SHADOW_COLOR, false);
        context.method_51433(textRenderer, title, x, y, TITLE_COLOR, false);
    }

    /**
     * Four black copies shifted one pixel left, right, up and down form the outline; the colored
     * text has to come last so it sits on top.
     */
    public static void drawStroked(
            class_332 context,
            class_327 textRenderer,
            String text,
            int x,
            int y,
            int color
    ) {
        context.method_51433(textRenderer, text, x - 1, y, OUTLINE_COLOR, false);
        context.method_51433(textRenderer, text, x + 1, y, OUTLINE_COLOR, false);
        context.method_51433(textRenderer, text, x, y - 1, OUTLINE_COLOR, false);
        context.method_51433(textRenderer, text, x, y + 1, OUTLINE_COLOR, false);
        context.method_51433(textRenderer, text, x, y, color, false);
    }
}
