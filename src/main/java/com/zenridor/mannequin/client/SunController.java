package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SunController {
    private SunController() {
    }

    private static boolean locked = false;
    private static float lockedSkyAngle = 0.5f; // 0.0 to 1.0 fraction of full day cycle

    // Sun azimuth in degrees, normalized to 0-360.
    private static float sunAzimuth = 0f;

    private static boolean fullBrightNpcs = false;

    /**
     * @return true if time is locked
     */
    public static boolean isLocked() { return locked; }

    /**
     * @return the locked sky angle fraction (0-1)
     */
    public static float getLockedAngle() { return lockedSkyAngle; }

    /**
     * @return the sun azimuth in degrees (0-360)
     */
    public static float getSunAzimuth() { return sunAzimuth; }

    /**
     * Locks or unlocks time.
     *
     * @param v true to lock
     */
    public static void setLocked(boolean v) { locked = v; }

    /**
     * Sets the locked sky angle and locks time.
     * Input degrees are normalized to 0-360 and converted to a 0-1 fraction.
     *
     * @param degrees the sky angle in degrees (auto-normalized to 0-360)
     */
    public static void setAngleDegrees(float degrees) {
        // Normalize to 0-360 and convert to 0-1 fraction
        float normalized = ((degrees % 360f) + 360f) % 360f;
        lockedSkyAngle = normalized / 360f;
        locked = true;
    }

    /**
     * @return the locked sky angle as degrees (0-360)
     */
    public static float getAngleDegrees() {
        return lockedSkyAngle * 360f;
    }

    /**
     * Sets the sun azimuth direction, normalized to 0-360 degrees.
     *
     * @param degrees azimuth in degrees
     */
    public static void setAzimuth(float degrees) {
        sunAzimuth = ((degrees % 360f) + 360f) % 360f;
    }

    /**
     * Adjusts the sun azimuth by the given delta in degrees.
     */
    public static void adjustAzimuth(float delta) {
        setAzimuth(sunAzimuth + delta);
    }

    /**
     * @return true if NPCs should be forced to full brightness
     */
    public static boolean isFullBrightNpcs() { return fullBrightNpcs; }

    /**
     * Enables or disables full brightness for NPCs.
     */
    public static void setFullBrightNpcs(boolean v) { fullBrightNpcs = v; }

    /** Toggles between full-bright and normal lighting for NPCs. */
    public static void toggleFullBrightNpcs() {
        fullBrightNpcs = !fullBrightNpcs;
    }

}
