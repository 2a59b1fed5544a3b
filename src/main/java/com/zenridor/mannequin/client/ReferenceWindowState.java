/*
 * Keeps the reference window's visibility, geometry, selected shot and enabled guides in static
 * fields and persists them as JSON in the loader's config directory. Setters for visibility, shot
 * and guides call save at once, while setPosition and setSize leave saving to callers such as the
 * mouse release handler. Visibility has two layers: the stored visible flag and a freecam
 * suppression flag that is never persisted, combined by isVisible. load reads the file back,
 * refits the size and decides whether a first-open position is still needed.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds client-side state for the floating reference window.
 *
 * <p>The reference window can show a preview of any saved mannequin shot,
 * composition overlays, and position/size. State is persisted to
 * {@code config/mannequin_reference_window.json} when modified.</p>
 */
@Environment(EnvType.CLIENT)
public final class ReferenceWindowState {

    private ReferenceWindowState() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("mannequin_reference_window.json");

    private static boolean visible = false;
    private static boolean suppressedByFreecam = false;
    private static boolean needsInitialPosition = true;
    /**
     * -1 marks an unplaced window; load asks for an initial position only when both coordinates
     * are negative.
     */
    private static int windowX = -1;
    private static int windowY = -1;
    private static int windowWidth = 320;
    private static int windowHeight = 180;
    private static String activeShotName = null;
    private static int activeShotIndex = -1;
    private static final Set<CompositionOverlayHud.OverlayType> enabledGuides = EnumSet.noneOf(
            CompositionOverlayHud.OverlayType.class);

    public static boolean isVisible() {
        return visible && !suppressedByFreecam;
    }

    public static boolean isRequestedVisible() {
        return visible;
    }

    public static void setVisible(boolean v) {
        visible = v;
        if (visible) LiveCameraRenderer.requestImmediateRefresh();
        save();
    }

    public static void toggleVisible() {
        visible = !visible;
        if (visible) LiveCameraRenderer.requestImmediateRefresh();
        save();
    }

    /** Temporarily hide while freecam is active (doesn't modify the stored preference). */
    public static void setSuppressedByFreecam(boolean suppressed) {
        suppressedByFreecam = suppressed;
        // Only lifting the suppression while the window is wanted triggers a refresh; the
        // suppression flag is not saved.
        if (!suppressed && visible) LiveCameraRenderer.requestImmediateRefresh();
    }

    /** True if window was opened but position hasn't been set yet (first open). */
    public static boolean needsInitialPosition() {
        return needsInitialPosition;
    }

    public static void clearNeedsInitialPosition() {
        needsInitialPosition = false;
    }

    public static int getWindowX() {
        return windowX;
    }

    public static int getWindowY() {
        return windowY;
    }

    public static int getWindowWidth() {
        return windowWidth;
    }

    public static int getWindowHeight() {
        return windowHeight;
    }

    public static String getActiveShotName() {
        return activeShotName;
    }

    public static int getActiveShotIndex() {
        return activeShotIndex;
    }

    /**
     * Stores without clamping or saving; render clamps the values and writes them back each frame.
     */
    public static void setPosition(int x, int y) {
        windowX = x;
        windowY = y;
    }

    public static void setSize(int w, int h) {
        // Clamps each side, then fits the largest 16:9 box within both, re-clamping after each
        // integer rounding. Example: 400x100 gives width min(400, 177) = 177 and height 177 * 9 /
        // 16 = 99, so results can be a pixel short of exact 16:9.
        int clampedWidth = Math.max(ReferenceWindow.MIN_WIDTH, Math.min(ReferenceWindow.MAX_WIDTH, w));
        int clampedHeight = Math.max(ReferenceWindow.MIN_HEIGHT, Math.min(ReferenceWindow.MAX_HEIGHT, h));
        int fittedWidth = Math.min(clampedWidth, clampedHeight * 16 / 9);
        int fittedHeight = fittedWidth * 9 / 16;
        if (fittedHeight < ReferenceWindow.MIN_HEIGHT) {
            fittedHeight = ReferenceWindow.MIN_HEIGHT;
            fittedWidth = fittedHeight * 16 / 9;
        }
        if (fittedWidth > ReferenceWindow.MAX_WIDTH) {
            fittedWidth = ReferenceWindow.MAX_WIDTH;
            fittedHeight = fittedWidth * 9 / 16;
        }
        if (fittedHeight > ReferenceWindow.MAX_HEIGHT) {
            fittedHeight = ReferenceWindow.MAX_HEIGHT;
            fittedWidth = fittedHeight * 16 / 9;
        }
        windowWidth = fittedWidth;
        windowHeight = fittedHeight;
    }

    /**
     * Every selection change saves and refreshes the preview, including the index repairs made by
     * ReferenceWindow.getCurrentShot.
     */
    public static void setActiveShot(String name, int index) {
        activeShotName = name;
        activeShotIndex = index;
        LiveCameraRenderer.requestImmediateRefresh();
        save();
    }

    public static boolean isGuideEnabled(CompositionOverlayHud.OverlayType type) {
        return enabledGuides.contains(type);
    }

    public static void toggleGuide(CompositionOverlayHud.OverlayType type) {
        if (enabledGuides.contains(type)) {
            enabledGuides.remove(type);
        } else {
            enabledGuides.add(type);
        }
        save();
    }

    public static Set<CompositionOverlayHud.OverlayType> getEnabledGuides() {
        // Returns the live set rather than a copy, so callers see later toggles and changes they
        // make affect the saved state.
        return enabledGuides;
    }

    @Environment(EnvType.CLIENT)
    private static class Data {
        boolean visible;
        int windowX;
        int windowY;
        int windowWidth;
        int windowHeight;
        String activeShotName;
        int activeShotIndex;
        String[] enabledGuides;
    }

    public static void load() {
        if (!Files.exists(FILE_PATH)) return;
        try {
            String json = Files.readString(FILE_PATH);
            Data data = GSON.fromJson(json, Data.class);
            // Gson gives null for empty input, in which case every field keeps its current value.
            if (data == null) return;
            visible = data.visible;
            windowX = data.windowX;
            windowY = data.windowY;
            // Size goes through setSize so out-of-range values are refitted; a file without size
            // fields gives 0x0, which becomes 160x90.
            setSize(data.windowWidth, data.windowHeight);
            activeShotName = data.activeShotName;
            activeShotIndex = data.activeShotIndex;
            // A position set through drag or clamping is never negative, so only a saved unplaced
            // window gets the first-open placement again.
            needsInitialPosition = (windowX < 0 && windowY < 0);
            enabledGuides.clear();
            if (data.enabledGuides != null) {
                for (String name : data.enabledGuides) {
                    try {
                        // Unknown guide names are skipped one by one, so a stale entry does not
                        // drop the others.
                        enabledGuides.add(CompositionOverlayHud.OverlayType.valueOf(name));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        } catch (IOException | JsonParseException e) {
            Mannequin.LOGGER.warn("Failed to load reference window state", e);
        }
    }

    public static void save() {
        try {
            Data data = new Data();
            data.visible = visible;
            data.windowX = windowX;
            data.windowY = windowY;
            data.windowWidth = windowWidth;
            data.windowHeight = windowHeight;
            data.activeShotName = activeShotName;
            data.activeShotIndex = activeShotIndex;
            data.enabledGuides = enabledGuides.stream()
                    .map(Enum::name)
                    .toArray(String[]::new);
            // Rewrites the whole file on each call; a failure is only logged and the in-memory
            // state stays as it is.
            Files.writeString(FILE_PATH, GSON.toJson(data));
        } catch (IOException e) {
            Mannequin.LOGGER.warn("Failed to save reference window state", e);
        }
    }
}
