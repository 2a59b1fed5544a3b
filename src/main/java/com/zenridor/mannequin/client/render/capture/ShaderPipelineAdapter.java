/*
 * Capture backend that reports whether a shader pack is active, whether native final color can be
 * captured, and whether the pack can be bypassed for semantic passes.
 */
package com.zenridor.mannequin.client.render.capture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface ShaderPipelineAdapter extends CaptureBackendAdapter {
    boolean isShaderPackActive();

    boolean canCaptureNativeFinalColor();

    boolean canBypassForSemanticPasses();
}
