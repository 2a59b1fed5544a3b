/*
 * Builds buttons painted from nine-sliced textures in a primary or secondary style, optionally
 * with an icon centered beside the label. primary and secondary start a Builder that collects
 * position, size, tooltip, icon and colors. build passes all of it to a private button subclass
 * and then attaches the tooltip. On each draw that subclass picks the disabled, highlighted or
 * normal texture from its active flag and highlight state. It then either falls back to the
 * standard label rendering or lays out the icon and trimmed label itself. builder is a separate
 * shortcut that returns the platform's own button builder without any of this styling.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_7919;
import net.minecraft.class_9848;

import org.jspecify.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class NavIconButtonWidget {
    /**
     * Defaults a Builder keeps until icon(icon, size), iconGap or contentColor override them.
     */
    private static final int DEFAULT_ICON_SIZE = 12;
    private static final int DEFAULT_ICON_GAP = 5;
    private static final int DEFAULT_ACTIVE_CONTENT_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_DISABLED_CONTENT_COLOR = 0xFF8E8E8E;

    /**
     * Each constant derives its three texture identifiers from one base name through
     * GuiTextures.texture; PRIMARY, for example, uses primary_btn.png, primary_btn_highlighted.png
     * and primary_btn_disabled.png.
     */
    @Environment(EnvType.CLIENT)
    public enum Style {
        PRIMARY("primary_btn"),
        SECONDARY("secondary_btn");

        private final class_2960 normalTexture;
        private final class_2960 highlightedTexture;
        private final class_2960 disabledTexture;

        Style(String baseName) {
            this.normalTexture = texture(baseName + ".png");
            this.highlightedTexture = texture(baseName + "_highlighted.png");
            this.disabledTexture = texture(baseName + "_disabled.png");
        }

        private static class_2960 texture(String fileName) {
            return GuiTextures.texture(fileName);
        }

        /**
         * An inactive button takes precedence over highlight, so a disabled button never shows the
         * highlighted texture.
         */
        private class_2960 get(boolean active, boolean highlighted) {
            if (!active) {
                return disabledTexture;
            }
            return highlighted ? highlightedTexture : normalTexture;
        }
    }

    public static class_4185.class_7840 builder(class_2561 message, class_4185.class_4241 onPress) {
        return class_4185.method_46430(message, onPress);
    }

    public static Builder primary(class_2561 message, class_4185.class_4241 onPress) {
        return new Builder(message, onPress, Style.PRIMARY);
    }

    public static Builder secondary(class_2561 message, class_4185.class_4241 onPress) {
        return new Builder(message, onPress, Style.SECONDARY);
    }

    /**
     * Setters return this for chaining and can be called in any order. Fields left unset keep the
     * defaults below, so a button built with no calls sits at (0, 0), measures 150x20, and has no
     * icon and no tooltip.
     */
    @Environment(EnvType.CLIENT)
    public static final class Builder {
        private final class_2561 message;
        private final class_4185.class_4241 onPress;
        private final Style style;

        @Nullable
        private class_7919 tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        @Nullable
        private class_2960 icon;
        private int iconSize = DEFAULT_ICON_SIZE;
        private int iconGap = DEFAULT_ICON_GAP;
        private int activeContentColor = DEFAULT_ACTIVE_CONTENT_COLOR;
        private int disabledContentColor = DEFAULT_DISABLED_CONTENT_COLOR;
        /**
         * By default narration passes the button's message text through unchanged.
         */
        private class_4185.class_7841 narrationSupplier = textSupplier -> textSupplier.get();

        private Builder(class_2561 message, class_4185.class_4241 onPress, Style style) {
            this.message = message;
            this.onPress = onPress;
            this.style = style;
        }

        public Builder position(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder dimensions(int x, int y, int width, int height) {
            return position(x, y).size(width, height);
        }

        public Builder tooltip(@Nullable class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder icon(class_2960 icon) {
            this.icon = icon;
            return this;
        }

        /**
         * The single size value is used for both icon width and height; values under 1 are raised
         * to 1 when drawn.
         */
        public Builder icon(class_2960 icon, int iconSize) {
            this.icon = icon;
            this.iconSize = iconSize;
            return this;
        }

        public Builder iconGap(int iconGap) {
            this.iconGap = iconGap;
            return this;
        }

        public Builder contentColor(int activeContentColor, int disabledContentColor) {
            this.activeContentColor = activeContentColor;
            this.disabledContentColor = disabledContentColor;
            return this;
        }

        public Builder narrationSupplier(class_4185.class_7841 narrationSupplier) {
            this.narrationSupplier = narrationSupplier;
            return this;
        }

        /**
         * Each call creates a new widget from the current settings, so the same builder can be
         * changed and built again.
         */
        public class_4185 build() {
            class_4185 widget = new TexturedButtonWidget(
                    this.x,
                    this.y,
                    this.width,
                    this.height,
                    this.message,
                    this.onPress,
                    this.narrationSupplier,
                    this.style,
                    this.icon,
                    this.iconSize,
                    this.iconGap,
                    this.activeContentColor,
                    this.disabledContentColor
            );
            // Set after construction because the superclass constructor called here takes no
            // tooltip argument.
            widget.method_47400(this.tooltip);
            return widget;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class TexturedButtonWidget extends class_4185 {
        /**
         * Source texture size and border widths passed to GuiTextures.drawNineSliced for every
         * style.
         */
        private static final int TEXTURE_WIDTH = 200;
        private static final int TEXTURE_HEIGHT = 20;
        private static final int SLICE_LEFT = 4;
        private static final int SLICE_RIGHT = 4;
        private static final int SLICE_TOP = 4;
        private static final int SLICE_BOTTOM = 4;

        private final Style style;
        @Nullable
        private final class_2960 icon;
        private final int iconSize;
        private final int iconGap;
        private final int activeContentColor;
        private final int disabledContentColor;

        private TexturedButtonWidget(
                int x,
                int y,
                int width,
                int height,
                class_2561 message,
                class_4185.class_4241 onPress,
                class_4185.class_7841 narrationSupplier,
                Style style,
                @Nullable class_2960 icon,
                int iconSize,
                int iconGap,
                int activeContentColor,
                int disabledContentColor
        ) {
            super(x, y, width, height, message, onPress, narrationSupplier);
            this.style = style;
            this.icon = icon;
            this.iconSize = iconSize;
            this.iconGap = iconGap;
            this.activeContentColor = activeContentColor;
            this.disabledContentColor = disabledContentColor;
        }

        /**
         * The background texture follows the active flag and highlight state and is tinted with
         * the widget's alpha.
         */
        @Override
        protected void method_75752(class_332 context, int mouseX, int mouseY, float deltaTicks) {
            GuiTextures.drawNineSliced(
                    context,
                    this.style.get(this.field_22763, this.method_25367()),
                    this.method_46426(),
                    this.method_46427(),
                    this.method_25368(),
                    this.method_25364(),
                    TEXTURE_WIDTH,
                    TEXTURE_HEIGHT,
                    SLICE_LEFT,
                    SLICE_RIGHT,
                    SLICE_TOP,
                    SLICE_BOTTOM,
                    class_9848.method_61317(this.field_22765)
            );
            // Without an icon, fall back to the default label rendering
            if (this.icon == null) {
                this.method_75793(context.method_75787(this, class_332.class_12228.field_63850));
                return;
            }
            this.drawContent(context);
        }

        /**
         * Lays out the icon and optional label as one horizontally centered group. For a 150x20
         * button with a 12 px icon, gap 5 and a 60 px label: maxTextWidth = 150-12-5-8 = 125,
         * contentWidth = 12+5+60 = 77, iconX = x+36, iconY = y+4, textX = iconX+17, textY = y+6.
         */
        private void drawContent(class_332 context) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            String label = this.method_25369().getString();
            boolean hasText = !label.isEmpty();
            // Icon and text share one color: the active or disabled content color with the
            // widget's alpha applied.
            int color = GuiTextures.withAlpha(this.field_22763 ? this.activeContentColor : this.disabledContentColor, this.field_22765);
            // Keeps a zero or negative icon size from the builder at 1 pixel.
            int safeIconSize = Math.max(1, this.iconSize);
            // Reserves room for the icon, the gap when there is text, and 8 px of margin; clamped
            // at 0 so narrow buttons never ask for a negative width.
            int maxTextWidth = Math.max(0, this.method_25368() - safeIconSize - (hasText ? this.iconGap : 0) - 8);
            // Labels wider than maxTextWidth are cut to fit, so textWidth below measures the
            // trimmed string.
            String displayText = hasText ? textRenderer.method_27523(label, maxTextWidth) : "";
            int textWidth = hasText ? textRenderer.method_1727(displayText) : 0;
            int contentWidth = safeIconSize + (hasText ? this.iconGap + textWidth : 0);
            // When the content is wider than the button, the offset clamps to 0 and the icon
            // starts at the left edge.
            int iconX = this.method_46426() + Math.max(0, (this.method_25368() - contentWidth) / 2);
            int iconY = this.method_46427() + (this.method_25364() - safeIconSize) / 2;
            GuiTextures.draw(context, this.icon, iconX, iconY, safeIconSize, safeIconSize, color);
            if (hasText) {
                int textX = iconX + safeIconSize + this.iconGap;
                // Centers a 9 px text row vertically, then moves it down one more pixel; unlike
                // the icon, this ignores iconSize.
                int textY = this.method_46427() + (this.method_25364() - 9) / 2 + 1;
                context.method_51433(textRenderer, displayText, textX, textY, color, true);
            }
        }
    }
}
