/*
 * Draws a header row from an icon, a scaled label beside it and a rotated "<" glyph near the right
 * edge. drawCollapsible works out the vertically centred icon position and hands off to
 * drawIconLabel and then drawRotatedText. Each text helper wraps its drawing in a matrix push and
 * pop, so the scale or rotation it applies does not carry over to later drawing.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class CategoryHeaderRenderer {
    private static final int ICON_SIZE = 14;
    private static final int ICON_LABEL_GAP = 6;
    private static final int CHEVRON_INSET = 8;
    private static final float LABEL_SCALE = 1.18f;

    private CategoryHeaderRenderer() {
    }

    public static void drawCollapsible(class_332 context, class_327 textRenderer, int x, int right, int y, int height, class_2960 icon, String label, float chevronRotationDegrees, int color) {
        // Centres the 14-pixel icon in the row; for height 20 the icon starts 3 pixels below y,
        // and integer division rounds odd gaps down.
        final int iconY = y + (height - ICON_SIZE) / 2;
        // The icon is always tinted with -1 here, while the label uses the caller's color.
        drawIconLabel(context, textRenderer, x, iconY, y, height, icon, label, -1, color);
        // The glyph's pivot is CHEVRON_INSET pixels left of right, at the row's vertical middle,
        // so a rotation turns it in place.
        drawRotatedText(context, textRenderer, "<", right - CHEVRON_INSET, y + height / 2.0f, chevronRotationDegrees, color);
    }

    public static void drawIconLabel(class_332 context, class_327 textRenderer, int iconX, int iconY, int rowY, int rowHeight, class_2960 icon, String label, int iconColor, int textColor) {
        GuiTextures.draw(context, icon, iconX, iconY, ICON_SIZE, ICON_SIZE, iconColor);
        // Centres the label using field_2000 multiplied by LABEL_SCALE, because the label is drawn
        // scaled, then shifts it one pixel down.
        float labelY = rowY + (rowHeight - textRenderer.field_2000 * LABEL_SCALE) / 2.0f + 1;
        drawScaledText(context, textRenderer, label, iconX + ICON_SIZE + ICON_LABEL_GAP, labelY, textColor);
    }

    private static void drawScaledText(class_332 context, class_327 textRenderer, String text, float x, float y, int color) {
        context.method_51448().pushMatrix();
        context.method_51448().translate(x, y);
        context.method_51448().scale(LABEL_SCALE, LABEL_SCALE);
        // The finally block keeps push and pop paired even if drawing throws.
        try {
            context.method_51433(textRenderer, text, 0, 0, color, true);
        } finally {
            context.method_51448().popMatrix();
        }
    }

    public static void drawRotatedText(class_332 context, class_327 textRenderer, String text, float centerX, float centerY, float rotationDegrees, int color) {
        context.method_51448().pushMatrix();
        context.method_51448().translate(centerX, centerY);
        context.method_51448().rotate((float) Math.toRadians(rotationDegrees));
        // The transforms compose: after moving to the pivot and rotating, shifting back by half
        // the text width and half field_2000 puts the middle of the text on the pivot.
        context.method_51448().translate(-textRenderer.method_1727(text) / 2.0f, -textRenderer.field_2000 / 2.0f);
        try {
            context.method_51433(textRenderer, text, 0, 0, color, true);
        } finally {
            context.method_51448().popMatrix();
        }
    }
}
