/*
 * Outcome of capturing one layer. CaptureFailure accepts every state except READY.
 */
package com.zenridor.mannequin.client.render.capture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum LayerCaptureState {
    READY,
    UNSUPPORTED,
    FAILED
}
