/*
 * Capture backend that reports whether far-terrain rendering is active and whether it can supply
 * depth and color to a capture.
 */
package com.zenridor.mannequin.client.render.capture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface FarTerrainBackend extends CaptureBackendAdapter {
    boolean isRenderingActive();

    boolean canProvideCaptureDepth();

    boolean canProvideCaptureColor();
}
