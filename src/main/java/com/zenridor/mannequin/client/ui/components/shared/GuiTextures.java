/*
 * Provides shared helpers for GUI drawing. It builds identifiers for assets in the mannequin
 * namespace under textures/gui, scales a packed ARGB color's alpha, and draws textures.
 * drawNineSliced splits a texture into corners, edges and centre, and draws each part through
 * drawTextureRegion. Corners keep their size, while edges and centre stretch to fill the target
 * rectangle.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class GuiTextures {
    private GuiTextures() {
    }

    public static class_2960 texture(String path) {
        // Builds an identifier from the "mannequin" namespace and the path under textures/gui/,
        // for example "cross.png" becomes textures/gui/cross.png.
        return class_2960.method_60655("mannequin", "textures/gui/" + path);
    }

    public static class_2960 icon(String path) {
        return class_2960.method_60655("mannequin", "textures/gui/icons/" + path);
    }

    public static int withAlpha(int color, float alphaMultiplier) {
        // Only the alpha byte is scaled, and the multiplier is clamped to 0..1. Example:
        // 0xBF000000 at 0.5 gives 191*0.5=95.5, which rounds to 96 (0x60), so the result is
        // 0x60000000.
        int alpha = Math.round(((color >>> 24) & 0xFF) * Math.max(0.0f, Math.min(1.0f, alphaMultiplier)));
        return alpha << 24 | (color & 0x00FFFFFF);
    }

    public static void draw(class_332 graphics, class_2960 texture, int x, int y, int width, int height, int color) {
        // Passes the draw size as both the region size and the texture size, so the whole texture
        // is drawn at width×height.
        graphics.method_25291(class_10799.field_56883, texture, x, y, 0.0f, 0.0f, width, height, width, height, color);
    }

    public static void drawNineSliced(
            class_332 graphics,
            class_2960 texture,
            int x,
            int y,
            int width,
            int height,
            int textureWidth,
            int textureHeight,
            int left,
            int right,
            int top,
            int bottom,
            int color
    ) {
        // Each destination border is capped at half the target size so opposite corners never
        // overlap. For example, width 10 with left 8 draws a 5px left border.
        int drawLeft = Math.min(left, width / 2);
        int drawRight = Math.min(right, width / 2);
        int drawTop = Math.min(top, height / 2);
        int drawBottom = Math.min(bottom, height / 2);
        int centerWidth = width - drawLeft - drawRight;
        int centerHeight = height - drawTop - drawBottom;
        int sourceCenterWidth = textureWidth - left - right;
        int sourceCenterHeight = textureHeight - top - bottom;
        int rightSourceX = textureWidth - right;
        int bottomSourceY = textureHeight - bottom;
        // These source offsets use the capped sizes, so a shrunken right or bottom corner still
        // samples the texture's outer edge.
        int rightCornerSourceX = textureWidth - drawRight;
        int bottomCornerSourceY = textureHeight - drawBottom;

        drawTextureRegion(graphics, texture, x, y, 0, 0, drawLeft, drawTop, textureWidth, textureHeight, color);
        drawTextureRegion(graphics, texture, x + width - drawRight, y, rightCornerSourceX, 0, drawRight, drawTop, textureWidth, textureHeight, color);
        drawTextureRegion(graphics, texture, x, y + height - drawBottom, 0, bottomCornerSourceY, drawLeft, drawBottom, textureWidth, textureHeight, color);
        drawTextureRegion(graphics, texture, x + width - drawRight, y + height - drawBottom, rightCornerSourceX, bottomCornerSourceY, drawRight, drawBottom, textureWidth, textureHeight, color);

        // The top and bottom edges stretch the source centre strip across the destination width.
        // They are skipped when the corners fill the whole width.
        if (centerWidth > 0) {
            drawTextureRegion(graphics, texture, x + drawLeft, y, left, 0, centerWidth, drawTop, sourceCenterWidth, top, textureWidth, textureHeight, color);
            drawTextureRegion(graphics, texture, x + drawLeft, y + height - drawBottom, left, bottomSourceY, centerWidth, drawBottom, sourceCenterWidth, bottom, textureWidth, textureHeight, color);
        }

        if (centerHeight > 0) {
            drawTextureRegion(graphics, texture, x, y + drawTop, 0, top, drawLeft, centerHeight, left, sourceCenterHeight, textureWidth, textureHeight, color);
            drawTextureRegion(graphics, texture, x + width - drawRight, y + drawTop, rightSourceX, top, drawRight, centerHeight, right, sourceCenterHeight, textureWidth, textureHeight, color);
        }

        // The centre region stretches the source centre in both directions and is drawn only when
        // space remains on both axes.
        if (centerWidth > 0 && centerHeight > 0) {
            drawTextureRegion(
                    graphics,
                    texture,
                    x + drawLeft,
                    y + drawTop,
                    left,
                    top,
                    centerWidth,
                    centerHeight,
                    sourceCenterWidth,
                    sourceCenterHeight,
                    textureWidth,
                    textureHeight,
                    color
            );
        }
    }

    public static void drawTextureRegion(
            class_332 graphics,
            class_2960 texture,
            int x,
            int y,
            int u,
            int v,
            int width,
            int height,
            int textureWidth,
            int textureHeight,
            int color
    ) {
        // Samples a region the same size as the drawn rectangle, so no stretching occurs.
        drawTextureRegion(graphics, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    public static void drawTextureRegion(
            class_332 graphics,
            class_2960 texture,
            int x,
            int y,
            int u,
            int v,
            int width,
            int height,
            int regionWidth,
            int regionHeight,
            int textureWidth,
            int textureHeight,
            int color
    ) {
        // Drawing is skipped when the destination or source size is zero or negative, which
        // happens when corners consume the whole target.
        if (width <= 0 || height <= 0 || regionWidth <= 0 || regionHeight <= 0) {
            return;
        }
        graphics.method_25293(
                class_10799.field_56883,
                texture,
                x,
                y,
                u,
                v,
                width,
                height,
                regionWidth,
                regionHeight,
                textureWidth,
                textureHeight,
                color
        );
    }
}
