/*
 * Capture backend that reports whether a rendering mod's effects can be neutralized during a
 * capture.
 */
package com.zenridor.mannequin.client.render.capture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface RenderAffectingModAdapter extends CaptureBackendAdapter {
    boolean canNeutralizeForCapture();
}
