/*
 * Holds client-wide cloud settings in static fields: a freeze flag with the world time and tick
 * progress captured when freezing, a hidden flag, a clamped scale multiplier, an unclamped height
 * offset and a rotation wrapped to degrees.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CloudController {

    private CloudController() {
    }

    private static boolean frozen = false;
    /**
     * unfreeze leaves the last captured time and progress in place; only the flag changes.
     */
    private static long frozenWorldTime = 0L;
    private static float frozenTickProgress = 0f;

    private static boolean hidden = false;
    private static float scaleMultiplier = 1f;
    private static float heightOffset = 0f;
    private static float rotation = 0f;

    public static boolean isFrozen() {
        return frozen;
    }

    public static long getFrozenWorldTime() {
        return frozenWorldTime;
    }

    public static float getFrozenTickProgress() {
        return frozenTickProgress;
    }

    /**
     * Freezing while already frozen overwrites the captured time and progress.
     */
    public static void freeze(long worldTime, float tickProgress) {
        frozen = true;
        frozenWorldTime = worldTime;
        frozenTickProgress = tickProgress;
    }

    public static void unfreeze() {
        frozen = false;
    }

    public static void toggleFreeze(long worldTime, float tickProgress) {
        if (frozen) {
            unfreeze();
        } else {
            freeze(worldTime, tickProgress);
        }
    }

    public static boolean isHidden() {
        return hidden;
    }

    public static void setHidden(boolean hidden) {
        CloudController.hidden = hidden;
    }

    public static void toggleHidden() {
        hidden = !hidden;
    }

    public static float getScaleMultiplier() {
        return scaleMultiplier;
    }

    public static void setScaleMultiplier(float v) {
        // Clamped to 0.25 to 4: adjustScale(0.5) at 3.8 gives 4, not 4.3.
        scaleMultiplier = Math.max(0.25f, Math.min(4f, v));
    }

    public static void adjustScale(float delta) {
        setScaleMultiplier(scaleMultiplier + delta);
    }

    public static float getHeightOffset() {
        return heightOffset;
    }

    public static void setHeightOffset(float v) {
        // Unlike scale, height has no limits.
        heightOffset = v;
    }

    public static void adjustHeight(float delta) {
        heightOffset += delta;
    }

    public static float getRotation() {
        return rotation;
    }

    public static void setRotation(float v) {
        // Wraps any value into 0 up to but not including 360: -30 gives (-30 + 360) % 360 = 330,
        // and 725 gives (5 + 360) % 360 = 5.
        rotation = ((v % 360f) + 360f) % 360f;
    }

    public static void adjustRotation(float delta) {
        setRotation(rotation + delta);
    }
}
