/*
 * Declares the calls the capture code makes on a far-terrain backend, with defaults that behave as
 * if Distant Horizons were absent. In the defaults, every status and wait query reports false, a
 * capture is always ready, no extra passes run and nothing happens on begin, end or clear.
 */
package com.zenridor.mannequin.client.render.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
interface DistantHorizonsBackend {
    default void initialize() {
    }

    default boolean isLoaded() {
        return false;
    }

    default boolean isApiAvailable() {
        return false;
    }

    default boolean isInitialized() {
        return false;
    }

    default boolean isRenderingActive() {
        return false;
    }

    default void beginCapture(CaptureRenderContext context) {
    }

    default void endCapture() {
    }

    default void clearCaptureState() {
    }

    default boolean shouldSettleTerrainFor(CaptureRenderContext context) {
        return false;
    }

    default boolean isReadyForCapture(CaptureRenderContext context) {
        return true;
    }

    default boolean shouldWaitForTerrain(CaptureRenderContext context) {
        return false;
    }

    default int settleRenderPasses(CaptureRenderContext context) {
        return 0;
    }

    /**
     * Hands back the same depth array and far plane with the merged flag false and a reason
     * string; width and height are ignored.
     */
    default RenderBackendCompat.MergedFarTerrainDepth mergeFarTerrainDepth(float[] depth, int width, int height,
            float farPlane) {
        return new RenderBackendCompat.MergedFarTerrainDepth(depth, farPlane, false, "Distant Horizons absent");
    }

    default String describeState() {
        return "loaded=false";
    }
}
