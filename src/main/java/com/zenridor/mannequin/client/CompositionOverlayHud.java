/*
 * Draws composition guides and an optional image loaded from disk, either across the whole drawing
 * area or inside a given reference rectangle. Static state holds the enabled guide set, a
 * visibility flag, the active target, and the custom image's texture id, size, path and opacity.
 * render and renderReferenceOverlay each draw only when visible and their own target is selected,
 * so for a given target setting only one of them draws; both draw the image first and then the
 * guides through renderGuides. The image draws only after setCustomOverlayPath has registered its
 * texture and recorded its size.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public final class CompositionOverlayHud {

    /**
     * Colours are ARGB; alpha 0x88 is a little over half opacity.
     */
    private static final int LINE_COLOR  = 0x88FFFFFF;
    private static final int THIRDS_COLOR = 0x88FFFFFF;
    private static final int GOLDEN_COLOR = 0x88FFD700;
    private static final int DIAGONAL_COLOR = 0x66FFFFFF;
    private static final int SAFE_COLOR   = 0x55FFFFFF;
    private static final int CENTER_COLOR = 0x66FFFFFF;
    /**
     * Alpha 0xE8 makes the letterbox bars nearly opaque black.
     */
    private static final int LETTERBOX_COLOR = 0xE8000000;

    @Environment(EnvType.CLIENT)
    public enum OverlayType {
        RULE_OF_THIRDS("Rule of Thirds"),
        CENTER_CROSS("Center Cross"),
        DIAGONAL("Diagonals"),
        GOLDEN_RATIO("Golden Ratio"),
        SAFE_ZONE("Safe Zones"),
        LETTERBOX_239("Letterbox 2.39:1"),
        LETTERBOX_185("Letterbox 1.85:1");

        public final String label;
        OverlayType(String label) { this.label = label; }
    }

    @Environment(EnvType.CLIENT)
    public enum OverlayTarget {
        SCREEN("Screen"),
        REFERENCE_WINDOW("Reference");

        public final String label;
        OverlayTarget(String label) { this.label = label; }
    }

    /**
     * Guides are drawn in renderGuides' fixed order, whatever order they were enabled in.
     */
    private static final Set<OverlayType> enabled = EnumSet.noneOf(OverlayType.class);
    private static boolean visible = true;
    private static OverlayTarget target = OverlayTarget.SCREEN;
    private static boolean customOverlayEnabled = false;
    private static float customOverlayOpacity = 0.5f;
    /**
     * Null until setCustomOverlayPath succeeds; hasCustomOverlay and renderCustomOverlay both test
     * it.
     */
    private static class_2960 customOverlayTextureId = null;
    /**
     * Start at 1 and are kept at 1 or more, since they are passed as the texture size when
     * drawing.
     */
    private static int customOverlayTextureWidth = 1;
    private static int customOverlayTextureHeight = 1;
    private static Path customOverlayPath = null;

    public static boolean isEnabled(OverlayType type) {
        return enabled.contains(type);
    }

    public static void toggle(OverlayType type) {
        if (enabled.contains(type)) {
            enabled.remove(type);
        } else {
            enabled.add(type);
        }
    }

    public static boolean anyEnabled() {
        return !enabled.isEmpty() || customOverlayEnabled;
    }

    public static Set<OverlayType> getEnabledTypes() {
        // EnumSet.copyOf accepts an empty EnumSet, and the copy keeps callers from changing the
        // enabled set.
        return EnumSet.copyOf(enabled);
    }

    public static OverlayTarget getTarget() {
        return target;
    }

    public static void toggleTarget() {
        target = target == OverlayTarget.SCREEN ? OverlayTarget.REFERENCE_WINDOW : OverlayTarget.SCREEN;
    }

    public static boolean isCustomOverlayEnabled() {
        return customOverlayEnabled;
    }

    public static void toggleCustomOverlayEnabled() {
        customOverlayEnabled = !customOverlayEnabled;
    }

    public static boolean hasCustomOverlay() {
        return customOverlayTextureId != null;
    }

    public static Path getCustomOverlayPath() {
        return customOverlayPath;
    }

    public static float getCustomOverlayOpacity() {
        return customOverlayOpacity;
    }

    public static void setCustomOverlayOpacity(float opacity) {
        customOverlayOpacity = Math.max(0f, Math.min(1f, opacity));
    }

    public static boolean setCustomOverlayPath(Path path) {
        // A missing path or a non-regular file fails without changing the current overlay.
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }

        class_310 client = class_310.method_1551();
        try (InputStream in = Files.newInputStream(path)) {
            class_1011 image = class_1011.method_4309(in);
            int width = image.method_4307();
            int height = image.method_4323();
            // The name comes from the hash of the absolute normalized path, so loading the same
            // file again reuses the same id.
            String textureName = "custom_overlay_" + Integer.toHexString(path.toAbsolutePath().normalize().toString().hashCode());
            class_2960 id = class_2960.method_60655("mannequin", "dynamic/" + textureName);
            client.method_1531().method_4616(id, new class_1043(() -> textureName, image));
            // The old texture is passed to method_4615 only when the id changed; with the same id
            // it would hit the texture just registered.
            if (customOverlayTextureId != null && !customOverlayTextureId.equals(id)) {
                client.method_1531().method_4615(customOverlayTextureId);
            }
            // State changes only after registration, and a successful load also turns the overlay
            // on.
            customOverlayTextureId = id;
            customOverlayTextureWidth = Math.max(1, width);
            customOverlayTextureHeight = Math.max(1, height);
            customOverlayPath = path;
            customOverlayEnabled = true;
            return true;
        } catch (IOException | RuntimeException ex) {
            Mannequin.LOGGER.warn("Failed to load custom composition overlay image: {}", path, ex);
            return false;
        }
    }

    public static boolean isVisible() {
        return visible;
    }

    public static void toggleVisibility() {
        visible = !visible;
    }

    public static void render(class_332 context, class_9779 tickCounter) {
        if (!visible || target != OverlayTarget.SCREEN) return;

        // Screen mode uses the whole drawing area, from (0, 0) to the context's width and height.
        int w = context.method_51421();
        int h = context.method_51443();
        renderCustomOverlay(context, 0, 0, w, h);
        renderGuides(context, 0, 0, w, h, enabled);
    }

    public static void renderReferenceOverlay(class_332 context, int x, int y, int w, int h) {
        if (!visible || target != OverlayTarget.REFERENCE_WINDOW) {
            return;
        }

        // The image and guides are drawn between method_44379 with the rectangle's corners and
        // method_44380, so the two calls must stay paired around them.
        context.method_44379(x, y, x + w, y + h);
        renderCustomOverlay(context, x, y, w, h);
        renderGuides(context, x, y, w, h, enabled);
        context.method_44380();
    }

    private static void renderCustomOverlay(class_332 context, int x, int y, int w, int h) {
        if (!customOverlayEnabled || customOverlayTextureId == null || customOverlayOpacity <= 0f) {
            return;
        }
        // Opacity becomes an 8-bit alpha: 0.5 gives round(127.5) = 128, so the colour is
        // 0x80FFFFFF.
        int alpha = Math.max(0, Math.min(255, Math.round(customOverlayOpacity * 255f)));
        int color = (alpha << 24) | 0x00FFFFFF;
        context.method_25293(
                class_10799.field_56883,
                customOverlayTextureId,
                x, y, 0f, 0f,
                w, h,
                customOverlayTextureWidth, customOverlayTextureHeight,
                customOverlayTextureWidth, customOverlayTextureHeight,
                color
        );
    }

    private static void renderGuides(class_332 context, int x, int y, int w, int h, Set<OverlayType> guides) {
        // Letterbox bars come first, so the line guides drawn after them stay on top of the bars.
        if (guides.contains(OverlayType.LETTERBOX_239)) {
            // With both letterboxes on, the thinner 1.85:1 bars lie inside the taller 2.39:1 bars
            // and are blended over them.
            renderLetterbox(context, x, y, w, h, 2.39f);
        }
        if (guides.contains(OverlayType.LETTERBOX_185)) {
            renderLetterbox(context, x, y, w, h, 1.85f);
        }
        if (guides.contains(OverlayType.RULE_OF_THIRDS)) {
            renderRuleOfThirds(context, x, y, w, h);
        }
        if (guides.contains(OverlayType.CENTER_CROSS)) {
            renderCenterCross(context, x, y, w, h);
        }
        if (guides.contains(OverlayType.DIAGONAL)) {
            renderDiagonals(context, x, y, w, h);
        }
        if (guides.contains(OverlayType.GOLDEN_RATIO)) {
            renderGoldenRatio(context, x, y, w, h);
        }
        if (guides.contains(OverlayType.SAFE_ZONE)) {
            renderSafeZones(context, x, y, w, h);
        }
    }

    private static void renderRuleOfThirds(class_332 context, int x, int y, int w, int h) {
        // Integer division places the lines at floor(w / 3) and floor(2w / 3): for w = 854 that is
        // x + 284 and x + 569.
        int x1 = x + w / 3;
        int x2 = x + w * 2 / 3;
        int y1 = y + h / 3;
        int y2 = y + h * 2 / 3;

        context.method_25294(x1, y, x1 + 1, y + h, THIRDS_COLOR);
        context.method_25294(x2, y, x2 + 1, y + h, THIRDS_COLOR);
        context.method_25294(x, y1, x + w, y1 + 1, THIRDS_COLOR);
        context.method_25294(x, y2, x + w, y2 + 1, THIRDS_COLOR);
    }

    private static void renderCenterCross(class_332 context, int x, int y, int w, int h) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        context.method_25294(cx, y, cx + 1, y + h, CENTER_COLOR);
        context.method_25294(x, cy, x + w, cy + 1, CENTER_COLOR);

        // s = 8 adds a brighter 17-pixel cross, cx - 8 through cx + 8, over the full-length centre
        // lines.
        int s = 8;
        context.method_25294(cx - s, cy, cx + s + 1, cy + 1, 0xAAFFFFFF);
        context.method_25294(cx, cy - s, cx + 1, cy + s + 1, 0xAAFFFFFF);
    }

    private static void renderDiagonals(class_332 context, int x, int y, int w, int h) {
        // Plots both diagonals one pixel per row, at row / h * w and (h - row) / h * w; with h =
        // 480 and w = 854, row 240 puts both at x + 427. When h is 0 nothing is drawn.
        for (int row = 0; row < h; row++) {
            int x1a = x + (int)((float) row / h * w);
            context.method_25294(x1a, y + row, x1a + 1, y + row + 1, DIAGONAL_COLOR);

            int x1b = x + (int)((float)(h - row) / h * w);
            context.method_25294(x1b, y + row, x1b + 1, y + row + 1, DIAGONAL_COLOR);
        }
    }

    private static void renderGoldenRatio(class_332 context, int x, int y, int w, int h) {
        // 0.382 and 0.618 place one line on each side of the centre along both axes.
        int xA = x + (int)(w * 0.382f);
        int xB = x + (int)(w * 0.618f);
        int yA = y + (int)(h * 0.382f);
        int yB = y + (int)(h * 0.618f);

        context.method_25294(xA, y, xA + 1, y + h, GOLDEN_COLOR);
        context.method_25294(xB, y, xB + 1, y + h, GOLDEN_COLOR);
        context.method_25294(x, yA, x + w, yA + 1, GOLDEN_COLOR);
        context.method_25294(x, yB, x + w, yB + 1, GOLDEN_COLOR);
    }

    private static void renderSafeZones(class_332 context, int x, int y, int w, int h) {
        // Two nested outlines at 90% and 80% of each dimension, the inner one fainter.
        renderBorderRect(context, x, y, w, h, 0.9f, 0x55FFFFFF);
        renderBorderRect(context, x, y, w, h, 0.8f, 0x44FFFFFF);
    }

    private static void renderBorderRect(class_332 context, int x, int y, int w, int h, float pct, int color) {
        // Half of the unused share goes on each side: for w = 1000 and pct 0.9, marginX =
        // (int)(1000 * 0.1 * 0.5) = 50, so the outline spans x + 50 to x + 950.
        int marginX = (int)(w * (1f - pct) * 0.5f);
        int marginY = (int)(h * (1f - pct) * 0.5f);
        int x1 = x + marginX;
        int y1 = y + marginY;
        int x2 = x + w - marginX;
        int y2 = y + h - marginY;

        // Each edge is 1 pixel thick and lies inside the x1 to x2, y1 to y2 bounds.
        context.method_25294(x1, y1, x2, y1 + 1, color);
        context.method_25294(x1, y2 - 1, x2, y2, color);
        context.method_25294(x1, y1, x1 + 1, y2, color);
        context.method_25294(x2 - 1, y1, x2, y2, color);
    }

    private static void renderLetterbox(class_332 context, int x, int y, int w, int h, float ratio) {
        // For 854 x 480 at 2.39, targetH = 357 and each bar is (480 - 357) / 2 = 61 pixels.
        int targetH = (int)(w / ratio);
        // A frame whose height does not exceed w / ratio gets no bars.
        if (targetH >= h) return;
        int barH = (h - targetH) / 2;
        // A 1-pixel difference halves to 0, so no bars are drawn.
        if (barH <= 0) return;

        context.method_25294(x, y, x + w, y + barH, LETTERBOX_COLOR);
        context.method_25294(x, y + h - barH, x + w, y + h, LETTERBOX_COLOR);
    }
}
