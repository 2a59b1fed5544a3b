package com.zenridor.mannequin.client.ui.components.export_review;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4068;

/**
 * A small on-screen-display overlay that shows the currently selected layer
 * name and its position (e.g. "AO Map" / "3/8").
 *
 * This is a purely visual component (not interactive).
 */
@Environment(EnvType.CLIENT)
public class LayerInfoDisplayWidget implements class_4068 {

    /**
     * The title is laid out and drawn at this factor, so a 100 px title takes 135 px.
     */
    private static final float TITLE_SCALE = 1.35f;
    private static final int SUBTITLE_OFFSET_Y = 14;

    private static final int TITLE_COLOR = 0xFFF5F5F5;
    private static final int SUBTITLE_COLOR = 0xFFAAAAAA;

    private int x;
    private int y;

    private class_2561 title;
    private class_2561 subtitle;

    public LayerInfoDisplayWidget(int x, int y) {
        this.x = x;
        this.y = y;
        this.title = class_2561.method_43473();
        this.subtitle = class_2561.method_43473();
    }

    /** Repositions the widget (horizontally centered on x, top at y). */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Updates the widget content.
     *
     * @param layerName       raw layer name (underscores will be converted to spaces and title-cased)
     * @param currentPosition current position shown in the subtitle
     * @param totalLayers     total count shown in the subtitle
     */
    public void setText(String layerName, int currentPosition, int totalLayers) {
        this.title = class_2561.method_30163(formatLayerName(layerName));
        // The subtitle stays empty unless both numbers are positive. An empty subtitle is not
        // drawn, and it shortens the layout height.
        this.subtitle = currentPosition > 0 && totalLayers > 0
                ? class_2561.method_30163(currentPosition + "/" + totalLayers)
                : class_2561.method_43473();
    }

    /**
     * Returns the scaled width of the widget.
     *
     * @param textRenderer minecraft text renderer
     * @return scaled width in pixels
     */
    public int getLayoutWidth(class_327 textRenderer) {
        // Formatting the already formatted title returns the same text, so this width matches what
        // is drawn.
        return Math.max(getLayoutWidth(textRenderer, title.getString()), textRenderer.method_27525(subtitle));
    }

    public static int getLayoutWidth(class_327 textRenderer, String layerName) {
        return Math.round(textRenderer.method_27525(class_2561.method_30163(formatLayerName(layerName))) * TITLE_SCALE);
    }

    /**
     * Returns the total height of the widget, including scaling and subtitle line.
     *
     * @param textRenderer minecraft text renderer
     * @return scaled height in pixels
     */
    public int getLayoutHeight(class_327 textRenderer) {
        if (subtitle.getString().isEmpty()) {
            // With no subtitle, a font height of 9 gives round(12.15) = 12. With a subtitle it is
            // 14 + 9 = 23.
            return Math.round(textRenderer.field_2000 * TITLE_SCALE);
        }
        return SUBTITLE_OFFSET_Y + textRenderer.field_2000;
    }

    /**
     * Formats a raw layer name for display: replaces underscores with spaces
     * and title-cases every word. The "AO Map" name is returned as-is so its
     * capitalization is preserved.
     *
     * @param layerName raw layer name
     * @return formatted name suitable for a human-readable label
     */
    public static String formatLayerName(String layerName) {
        // Only an exact match is kept. "ao_map" becomes "Ao Map".
        if ("AO Map".equals(layerName)) {
            return layerName;
        }
        String rawName = layerName.replace('_', ' ');
        StringBuilder niceName = new StringBuilder();
        // Skipping empty words collapses repeated separators, so "normal__map" gives "Normal Map".
        // A null name throws NullPointerException.
        for (String word : rawName.split(" ")) {
            if (!word.isEmpty()) {
                niceName.append(word.substring(0, 1).toUpperCase())
                        .append(word.substring(1).toLowerCase())
                        .append(" ");
            }
        }
        return niceName.toString().trim();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        class_310 client = class_310.method_1551();
        class_327 tr = client.field_1772;

        // Title, scaled TITLE_SCALE x and centered on x
        context.method_51448().pushMatrix();
        // Translating before scaling keeps the offset in unscaled pixels. Half the scaled width is
        // subtracted to center the title on x.
        context.method_51448().translate(x - (tr.method_27525(title) * TITLE_SCALE) * 0.5f, y);
        context.method_51448().scale(TITLE_SCALE, TITLE_SCALE);
        context.method_51439(tr, title, 0, 0, TITLE_COLOR, true);
        // Popping the matrix restores it so the subtitle is drawn at real size.
        context.method_51448().popMatrix();

        // Subtitle at real size, centered on x
        if (!subtitle.getString().isEmpty()) {
            context.method_27534(tr, subtitle, x, y + SUBTITLE_OFFSET_Y, SUBTITLE_COLOR);
        }
    }
}
