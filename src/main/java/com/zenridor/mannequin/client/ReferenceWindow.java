/*
 * Draws a movable, resizable 16:9 preview panel over the HUD, with a title bar for stepping
 * through saved shots, and turns mouse clicks, drags, releases and scrolls into changes of its
 * position, size and selected shot. Each frame, render reads the geometry and active shot from
 * ReferenceWindowState and reloads the shot list from SavedShotsStore when it is unset or stale.
 * It then draws the live camera texture or a placeholder, followed by the composition overlay. The
 * mouse handlers share the static dragging and resizing flags: a left click sets one, drag events
 * update ReferenceWindowState, and release clears both and saves. Shot cycling does nothing until
 * render has filled cachedShots.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.compat.IrisCompat;

import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Renders the floating reference window HUD element.
 * Shows a live camera preview with selectable composition overlays.
 */
@Environment(EnvType.CLIENT)
public final class ReferenceWindow {

    /**
     * Passed to the blit in renderPreview as both the sampled region and the texture size, so the
     * whole image is scaled into the w by h content area.
     */
    private static final int PREVIEW_IMAGE_WIDTH = 480;
    private static final int PREVIEW_IMAGE_HEIGHT = 270;

    /**
     * Title bar height above the content; the window's full height is this plus windowHeight, and
     * every bounds check here adds it in.
     */
    static final int TITLE_BAR_HEIGHT = 16;
    private static final int BORDER = 1;
    /**
     * Size limits shared with ReferenceWindowState.setSize and the resize drag; both the minimum
     * pair (160x90) and the maximum pair (640x360) are exactly 16:9.
     */
    static final int MIN_WIDTH = 160;
    static final int MIN_HEIGHT = 90;
    static final int MAX_WIDTH = 640;
    static final int MAX_HEIGHT = 360;
    /**
     * Side of the square zone, measured from the bottom-right corner of the whole window, where a
     * left click starts a resize.
     */
    static final int RESIZE_HANDLE_SIZE = 12;
    private static final int BG_COLOR = 0xE8101010;
    private static final int TITLE_BG = 0xF0181818;
    private static final int BORDER_COLOR = 0xFF3A3A3A;
    private static final int BORDER_HIGHLIGHT = 0xFFDA6025;
    private static final int TITLE_TEXT = 0xFFCCCCCC;
    private static final int BTN_COLOR = 0xFF888888;
    private static final int PLACEHOLDER_BG = 0xCC1A1A1A;
    private static final int LABEL_DIM = 0xFF9A9A9A;

    // Shot cycling state
    private static List<SavedShotsStore.SavedShot> cachedShots = null;
    /**
     * Tick value at the last reload; -1 together with a null list forces a reload on the next
     * render.
     */
    private static long lastShotRefreshTick = -1;
    /**
     * The comparison in refreshShotsIfNeeded is strictly greater, so a reload happens 61 ticks
     * after the previous one.
     */
    private static final long SHOT_REFRESH_INTERVAL = 60; // refresh once per 3 sec at 20 tps

    // Drag state
    static boolean dragging = false;
    /**
     * Mouse position minus the window origin when a title-bar drag starts, so the window keeps the
     * same grab point while it moves.
     */
    static int dragOffsetX, dragOffsetY;
    static boolean resizing = false;
    /**
     * Mouse position and size captured when a resize starts; each drag event sizes from these
     * rather than from accumulated deltas.
     */
    static int resizeStartMouseX, resizeStartMouseY;
    static int resizeStartW, resizeStartH;

    private ReferenceWindow() {}

    /**
     * Render the reference window as a HUD element.
     */
    public static void render(class_332 context, class_9779 tickCounter) {
        // Uses the combined flag, so a window hidden only by freecam suppression also skips
        // rendering.
        if (!ReferenceWindowState.isVisible()) return;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1690.field_1842) return;

        // Refresh shot list periodically
        refreshShotsIfNeeded(client);

        int screenW = client.method_22683().method_4486();
        int screenH = client.method_22683().method_4502();

        // Initialize position on first open
        if (ReferenceWindowState.needsInitialPosition()) {
            int ww = ReferenceWindowState.getWindowWidth();
            int wh = ReferenceWindowState.getWindowHeight();
            int margin = 10;
            // Places the window 10 pixels from the left and bottom edges; the title bar height is
            // subtracted because wh covers only the content. Example: screenH 480 and wh 180 give
            // y = 480 - 180 - 16 - 10 = 274. The flag is cleared and saved so this runs once.
            ReferenceWindowState.setPosition(margin, screenH - wh - TITLE_BAR_HEIGHT - margin);
            ReferenceWindowState.clearNeedsInitialPosition();
            ReferenceWindowState.save();
        }

        int wx = ReferenceWindowState.getWindowX();
        int wy = ReferenceWindowState.getWindowY();
        int ww = ReferenceWindowState.getWindowWidth();
        int wh = ReferenceWindowState.getWindowHeight();

        // Clamp to screen bounds
        if (wx + ww > screenW) wx = Math.max(0, screenW - ww);
        if (wy + wh + TITLE_BAR_HEIGHT > screenH) wy = Math.max(0, screenH - wh - TITLE_BAR_HEIGHT);
        if (wx < 0) wx = 0;
        if (wy < 0) wy = 0;
        // The clamped position is written back every frame but not saved, so a window left
        // off-screen after a drag or a screen change moves into view. Example: screenW 400, ww
        // 320, wx 200 gives wx 80; a screen narrower than the window pins wx to 0.
        ReferenceWindowState.setPosition(wx, wy);

        int totalH = TITLE_BAR_HEIGHT + wh;

        // Outer border
        context.method_25294(wx - BORDER, wy - BORDER, wx + ww + BORDER, wy + totalH + BORDER, BORDER_COLOR);

        // Title bar background
        context.method_25294(wx, wy, wx + ww, wy + TITLE_BAR_HEIGHT, TITLE_BG);

        // Title highlight line at top
        context.method_25294(wx, wy, wx + ww, wy + BORDER, BORDER_HIGHLIGHT);

        // Content background (below title)
        context.method_25294(wx, wy + TITLE_BAR_HEIGHT, wx + ww, wy + totalH, BG_COLOR);

        // ── Title bar contents ──
        int btnW = 14;
        // Button positions must match the hit tests in handleMouseClick, which recompute the same
        // 14-pixel buttons from the window origin.
        int prevBtnX = wx + 2;
        renderTitleButton(context, client, "◄", prevBtnX, wy + 1, btnW, TITLE_BAR_HEIGHT - 2);

        int nextBtnX = prevBtnX + btnW + 2;
        renderTitleButton(context, client, "►", nextBtnX, wy + 1, btnW, TITLE_BAR_HEIGHT - 2);

        int closeBtnX = wx + ww - btnW - 2;
        // Shot name centered between buttons
        int nameAreaLeft = nextBtnX + btnW + 4;
        String shotName = getShotDisplayName();
        int nameWidth = client.field_1772.method_1727(shotName);
        int nameAreaRight = closeBtnX - 4;
        // Centres the name in the gap between the next button and the close button; when the name
        // is wider than the gap the offset goes negative and the max pins it to the gap's left
        // edge.
        int nameX = nameAreaLeft + (nameAreaRight - nameAreaLeft - nameWidth) / 2;
        nameX = Math.max(nameAreaLeft, nameX);
        // Truncate if too wide
        String displayName = shotName;
        int maxNameW = nameAreaRight - nameAreaLeft;
        // Truncates only when the gap is wider than 10 pixels, trimming to 6 pixels less than the
        // gap so the appended '..' fits; in narrower windows the full name is drawn.
        if (nameWidth > maxNameW && maxNameW > 10) {
            displayName = client.field_1772.method_27523(shotName, maxNameW - 6) + "..";
        }
        context.method_51433(client.field_1772, displayName, nameX, wy + 4, TITLE_TEXT, false);

        // Close button
        renderTitleButton(context, client, "✕", closeBtnX, wy + 1, btnW, TITLE_BAR_HEIGHT - 2);

        // ── Content area (16:9) ──
        int previewX = wx;
        int previewY = wy + TITLE_BAR_HEIGHT;

        boolean shadersActive = IrisCompat.isShaderPackActive();
        SavedShotsStore.SavedShot shot = getCurrentShot();

        // The shader check comes first, so with a shader pack active the shot and live texture are
        // not drawn and the overlay is skipped too.
        if (shadersActive) {
            renderPlaceholder(context, client, previewX, previewY, ww, wh,
                    "Reference Window is off due to using shaders.",
                    "Turn off shaders in order to use it.");
        } else if (shot == null) {
            // The label depends on whether the cached list has any entries.
            renderPlaceholder(context, client, previewX, previewY, ww, wh,
                    cachedShots != null && !cachedShots.isEmpty()
                            ? "No shot selected"
                            : "No saved shots");
        } else {
            renderPreview(context, client, previewX, previewY, ww, wh);
        }

        // Overlay rendering
        if (!shadersActive) {
            // Drawn after the preview or placeholder so the guides sit on top of it.
            CompositionOverlayHud.renderReferenceOverlay(context, previewX, previewY, ww, wh);
        }

        // Resize handle (bottom-right corner)
        for (int i = 0; i < 3; i++) {
            // Draws three one-pixel-wide bars at 3, 6 and 9 pixels from the right edge, each
            // ending at the bottom edge, with heights off - 1 (2, 5 and 8 pixels) forming the grip
            // mark.
            int off = 3 + i * 3;
            context.method_25294(wx + ww - off - 1, wy + totalH - 1,
                          wx + ww - off, wy + totalH - off, 0x88AAAAAA);
        }
    }

    private static void renderPreview(class_332 context, class_310 client,
                                       int x, int y, int w, int h) {
        // Shows a placeholder whenever LiveCameraRenderer has no texture id yet.
        class_2960 liveId = LiveCameraRenderer.getLiveTextureId();
        if (liveId != null) {
            context.method_25302(class_10799.field_56883, liveId, x, y, 0f, 0f,
                    w, h, PREVIEW_IMAGE_WIDTH, PREVIEW_IMAGE_HEIGHT,
                    PREVIEW_IMAGE_WIDTH, PREVIEW_IMAGE_HEIGHT);
        } else {
            renderPlaceholder(context, client, x, y, w, h, "Waiting for live preview");
        }
    }

    private static void renderPlaceholder(class_332 context, class_310 client,
                                           int x, int y, int w, int h,
                                           String... labels) {
        context.method_25294(x, y, x + w, y + h, PLACEHOLDER_BG);
        // 9 is the font line height
        int totalTextHeight = labels.length * 9 + Math.max(0, labels.length - 1) * 2;
        int textY = y + (h - totalTextHeight) / 2;
        for (String label : labels) {
            int textW = client.field_1772.method_1727(label);
            context.method_51433(client.field_1772, label,
                    x + (w - textW) / 2, textY, LABEL_DIM, false);
            textY += 9 + 2;
        }
    }

    /**
     * Draw enabled composition guides scaled to the mini preview rect.
     */
    private static void renderMiniGuides(class_332 context, int x, int y, int w, int h) {
        // Reads the live enabled set from ReferenceWindowState and draws each enabled guide in a
        // fixed order, letterboxes first so the line guides land over the bars.
        Set<CompositionOverlayHud.OverlayType> guides = ReferenceWindowState.getEnabledGuides();
        if (guides.isEmpty()) return;

        // Takes the preview rectangle's corners and is paired with the no-argument call after the
        // guides; the early return above comes before it, so the pair stays balanced.
        context.method_44379(x, y, x + w, y + h);

        if (guides.contains(CompositionOverlayHud.OverlayType.LETTERBOX_239))
            renderMiniLetterbox(context, x, y, w, h, 2.39f);
        if (guides.contains(CompositionOverlayHud.OverlayType.LETTERBOX_185))
            renderMiniLetterbox(context, x, y, w, h, 1.85f);
        if (guides.contains(CompositionOverlayHud.OverlayType.RULE_OF_THIRDS))
            renderMiniThirds(context, x, y, w, h);
        if (guides.contains(CompositionOverlayHud.OverlayType.CENTER_CROSS))
            renderMiniCenter(context, x, y, w, h);
        if (guides.contains(CompositionOverlayHud.OverlayType.DIAGONAL))
            renderMiniDiagonals(context, x, y, w, h);
        if (guides.contains(CompositionOverlayHud.OverlayType.GOLDEN_RATIO))
            renderMiniGolden(context, x, y, w, h);
        if (guides.contains(CompositionOverlayHud.OverlayType.SAFE_ZONE))
            renderMiniSafeZones(context, x, y, w, h);

        context.method_44380();
    }

    private static void renderMiniThirds(class_332 c, int x, int y, int w, int h) {
        int col = 0x88FFFFFF;
        // Lines at integer thirds; e.g. x 0 and w 320 give lines at 106 and 213.
        int x1 = x + w / 3, x2 = x + 2 * w / 3;
        int y1 = y + h / 3, y2 = y + 2 * h / 3;
        c.method_25294(x1, y, x1 + 1, y + h, col);
        c.method_25294(x2, y, x2 + 1, y + h, col);
        c.method_25294(x, y1, x + w, y1 + 1, col);
        c.method_25294(x, y2, x + w, y2 + 1, col);
    }

    private static void renderMiniCenter(class_332 c, int x, int y, int w, int h) {
        int col = 0x66FFFFFF;
        int cx = x + w / 2, cy = y + h / 2;
        c.method_25294(cx, y, cx + 1, y + h, col);
        c.method_25294(x, cy, x + w, cy + 1, col);
        // Cross arm half-length is w/40 but at least 3; e.g. w 320 gives 8, so each arm spans 17
        // pixels.
        int s = Math.max(3, w / 40);
        c.method_25294(cx - s, cy, cx + s + 1, cy + 1, 0xAAFFFFFF);
        c.method_25294(cx, cy - s, cx + 1, cy + s + 1, 0xAAFFFFFF);
    }

    private static void renderMiniDiagonals(class_332 c, int x, int y, int w, int h) {
        int col = 0x66FFFFFF;
        for (int i = 0; i < h; i++) {
            // Steps one row at a time and plots one pixel per row for each diagonal, so a wide
            // preview gives dotted lines with gaps of about w/h pixels. Example: x 0, w 320, h
            // 180, row 90 puts both points at 160.
            int xa = x + (int) ((float) i / h * w);
            c.method_25294(xa, y + i, xa + 1, y + i + 1, col);
            int xb = x + (int) ((float) (h - i) / h * w);
            c.method_25294(xb, y + i, xb + 1, y + i + 1, col);
        }
    }

    private static void renderMiniGolden(class_332 c, int x, int y, int w, int h) {
        int col = 0x88FFD700;
        // Golden-section lines at 0.382 and 0.618 of each dimension, truncated to whole pixels.
        int xA = x + (int)(w * 0.382f), xB = x + (int)(w * 0.618f);
        int yA = y + (int)(h * 0.382f), yB = y + (int)(h * 0.618f);
        c.method_25294(xA, y, xA + 1, y + h, col);
        c.method_25294(xB, y, xB + 1, y + h, col);
        c.method_25294(x, yA, x + w, yA + 1, col);
        c.method_25294(x, yB, x + w, yB + 1, col);
    }

    private static void renderMiniSafeZones(class_332 c, int x, int y, int w, int h) {
        // 90% safe area
        renderMiniBorderRect(c, x, y, w, h, 0.9f, 0x55FFFFFF);
        // 80% safe area
        renderMiniBorderRect(c, x, y, w, h, 0.8f, 0x44FFFFFF);
    }

    private static void renderMiniBorderRect(class_332 c, int x, int y, int w, int h,
                                              float pct, int col) {
        // The margin on each side is half the unused fraction; e.g. w 320 at 0.9 gives (int)(320 *
        // 0.1 * 0.5) = 16, so the rectangle runs from x+16 to x+304, and each side is drawn as a
        // one-pixel strip inside that rectangle.
        int mx = (int)(w * (1f - pct) * 0.5f), my = (int)(h * (1f - pct) * 0.5f);
        int x1 = x + mx, y1 = y + my, x2 = x + w - mx, y2 = y + h - my;
        c.method_25294(x1, y1, x2, y1 + 1, col); c.method_25294(x1, y2 - 1, x2, y2, col);
        c.method_25294(x1, y1, x1 + 1, y2, col); c.method_25294(x2 - 1, y1, x2, y2, col);
    }

    private static void renderMiniLetterbox(class_332 c, int x, int y, int w, int h, float ratio) {
        // The bar height comes from the target aspect ratio; a ratio no wider than the preview
        // yields no bars. Example: w 320, h 180, ratio 2.39 gives targetH 133 and 23-pixel bars;
        // ratio 1.85 gives 172 and 4-pixel bars.
        int targetH = (int)(w / ratio);
        if (targetH >= h) return;
        int barH = (h - targetH) / 2;
        if (barH <= 0) return;
        c.method_25294(x, y, x + w, y + barH, 0xE8000000);
        c.method_25294(x, y + h - barH, x + w, y + h, 0xE8000000);
    }

    private static void renderTitleButton(class_332 context, class_310 client,
                                           String label, int x, int y, int w, int h) {
        int textW = client.field_1772.method_1727(label);
        int tx = x + (w - textW) / 2;
        // Centres vertically assuming 8-pixel-tall glyphs; with h 14 the text sits 3 pixels below
        // y.
        int ty = y + (h - 8) / 2;
        context.method_51433(client.field_1772, label, tx, ty, BTN_COLOR, false);
    }

    /**
     * Resolves the active shot in three steps: a stored index inside the list wins, then a name
     * match, then the first shot. The last two write the result back through setActiveShot, which
     * saves and requests a preview refresh. An in-range index is used even if the name at that
     * slot has changed. Returns null only for a null or empty list.
     */
    static SavedShotsStore.SavedShot getCurrentShot() {
        if (cachedShots == null || cachedShots.isEmpty()) return null;

        int idx = ReferenceWindowState.getActiveShotIndex();
        if (idx >= 0 && idx < cachedShots.size()) {
            return cachedShots.get(idx);
        }

        // Try to find by name
        String name = ReferenceWindowState.getActiveShotName();
        if (name != null) {
            for (int i = 0; i < cachedShots.size(); i++) {
                if (name.equals(cachedShots.get(i).name())) {
                    ReferenceWindowState.setActiveShot(name, i);
                    return cachedShots.get(i);
                }
            }
        }

        // Default to first shot
        if (!cachedShots.isEmpty()) {
            ReferenceWindowState.setActiveShot(cachedShots.get(0).name(), 0);
            return cachedShots.get(0);
        }
        return null;
    }

    static String getShotDisplayName() {
        SavedShotsStore.SavedShot shot = getCurrentShot();
        if (shot == null) return "No Shot";
        int idx = ReferenceWindowState.getActiveShotIndex();
        int total = cachedShots != null ? cachedShots.size() : 0;
        // One-based label; e.g. index 2 of 5 shots gives "3/5 " plus the name. The index is read
        // after getCurrentShot, which may have just reset it.
        return (idx + 1) + "/" + total + " " + shot.name();
    }

    static void cycleShot(int direction) {
        if (cachedShots == null || cachedShots.isEmpty()) return;
        int idx = ReferenceWindowState.getActiveShotIndex();
        // Adding the size before the modulo wraps in both directions; e.g. size 4, index 0,
        // direction -1 gives 3, and a stored index of -1 with direction 1 gives 0.
        idx = (idx + direction + cachedShots.size()) % cachedShots.size();
        ReferenceWindowState.setActiveShot(cachedShots.get(idx).name(), idx);
    }

    private static void refreshShotsIfNeeded(class_310 client) {
        // Uses 0 when client.field_1687 is null. If the stored tick is above the current one, the
        // difference is negative and no reload happens until the tick passes it by more than the
        // interval.
        long tick = client.field_1687 != null ? client.field_1687.method_75260() : 0;
        if (cachedShots == null || tick - lastShotRefreshTick > SHOT_REFRESH_INTERVAL) {
            cachedShots = SavedShotsStore.load();
            lastShotRefreshTick = tick;
        }
    }

    /**
     * Forces the shot list to be reloaded on the next render.
     */
    public static void invalidateCache() {
        // Resetting both fields makes refreshShotsIfNeeded reload on its next call whatever the
        // tick.
        cachedShots = null;
        lastShotRefreshTick = -1;
    }

    // ── Mouse Handling ────────────────────────────────────────────────────

    /**
     * Handle mouse click on the reference window.
     * @return true if consumed.
     */
    public static boolean handleMouseClick(double mouseX, double mouseY, int button) {
        // Only button 0 is handled; the hit tests use inclusive edges on every side.
        if (!ReferenceWindowState.isVisible() || button != 0) return false;

        int wx = ReferenceWindowState.getWindowX();
        int wy = ReferenceWindowState.getWindowY();
        int ww = ReferenceWindowState.getWindowWidth();
        int wh = ReferenceWindowState.getWindowHeight();
        int totalH = TITLE_BAR_HEIGHT + wh;

        // Check if click is within window bounds
        if (mouseX < wx || mouseX > wx + ww || mouseY < wy || mouseY > wy + totalH)
            return false;

        int btnW = 14;

        // Title bar area
        if (mouseY >= wy && mouseY <= wy + TITLE_BAR_HEIGHT) {
            int prevBtnX = wx + 2;
            int nextBtnX = prevBtnX + btnW + 2;
            int closeBtnX = wx + ww - btnW - 2;

            // Prev shot
            if (mouseX >= prevBtnX && mouseX <= prevBtnX + btnW) {
                cycleShot(-1);
                return true;
            }
            // Next shot
            if (mouseX >= nextBtnX && mouseX <= nextBtnX + btnW) {
                cycleShot(1);
                return true;
            }
            // Close
            if (mouseX >= closeBtnX && mouseX <= closeBtnX + btnW) {
                ReferenceWindowState.setVisible(false);
                return true;
            }

            // Start drag
            dragging = true;
            // Mouse coordinates are truncated to int before the offset is taken, matching the
            // truncation in handleMouseDrag.
            dragOffsetX = (int) mouseX - wx;
            dragOffsetY = (int) mouseY - wy;
            return true;
        }

        // Resize handle (bottom-right corner)
        if (mouseX >= wx + ww - RESIZE_HANDLE_SIZE && mouseY >= wy + totalH - RESIZE_HANDLE_SIZE) {
            resizing = true;
            resizeStartMouseX = (int) mouseX;
            resizeStartMouseY = (int) mouseY;
            resizeStartW = ww;
            resizeStartH = wh;
            return true;
        }

        // Other clicks inside the content area return false, leaving them to other handlers.
        return false;
    }

    /**
     * Handle mouse drag (for move and resize).
     * @return true if consumed.
     */
    public static boolean handleMouseDrag(double mouseX, double mouseY, int button) {
        if (!ReferenceWindowState.isVisible() || button != 0) return false;

        // Moves clamp only at zero here; the right and bottom edges are clamped by the next
        // render.
        if (dragging) {
            int newX = (int) mouseX - dragOffsetX;
            int newY = (int) mouseY - dragOffsetY;
            ReferenceWindowState.setPosition(Math.max(0, newX), Math.max(0, newY));
            return true;
        }

        if (resizing) {
            int dx = (int) mouseX - resizeStartMouseX;
            // Only horizontal movement drives the resize: height follows from width at 16:9, then
            // width is recomputed from the clamped height. Example: start 320 plus dx 100 gives
            // 420, height 236, width 419, which setSize then refits to 419x235.
            int newW = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, resizeStartW + dx));
            // Maintain 16:9 aspect ratio
            int newH = newW * 9 / 16;
            newH = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, newH));
            newW = newH * 16 / 9;
            ReferenceWindowState.setSize(newW, newH);
            return true;
        }

        return false;
    }

    /**
     * Handle mouse release.
     * @return true if was dragging/resizing.
     */
    public static boolean handleMouseRelease(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        // Saves only when a move or resize was in progress, so plain clicks do not write the file;
        // both flags are cleared on every left release.
        boolean wasDragging = dragging || resizing;
        if (wasDragging) {
            ReferenceWindowState.save();
        }
        dragging = false;
        resizing = false;
        return wasDragging;
    }

    /**
     * Handle scroll wheel over the preview area for shot cycling.
     * @return true if consumed.
     */
    public static boolean handleMouseScroll(double mouseX, double mouseY, double amount) {
        if (!ReferenceWindowState.isVisible()) return false;

        int wx = ReferenceWindowState.getWindowX();
        int wy = ReferenceWindowState.getWindowY();
        int ww = ReferenceWindowState.getWindowWidth();
        int totalH = TITLE_BAR_HEIGHT + ReferenceWindowState.getWindowHeight();

        // Scrolls count only over the content area, not the title bar; a positive amount steps
        // back, and any other amount, including 0, steps forward.
        if (mouseX >= wx && mouseX <= wx + ww && mouseY >= wy + TITLE_BAR_HEIGHT && mouseY <= wy + totalH) {
            cycleShot(amount > 0 ? -1 : 1);
            return true;
        }
        return false;
    }

}
