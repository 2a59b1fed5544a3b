/*
 * Records why one export pass could not be captured, pairing the pass with a state other than
 * READY and a reason. The two factories fix that state to UNSUPPORTED or FAILED.
 */
package com.zenridor.mannequin.client.render.capture;

import com.zenridor.mannequin.client.RenderExportController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record CaptureFailure(
        RenderExportController.ExportPass pass,
        LayerCaptureState state,
        String reason
) {
    /**
     * Rejects READY so every instance is a real failure. A null or blank reason becomes "Capture
     * failed", so a failure never carries an empty reason.
     */
    public CaptureFailure {
        if (state == LayerCaptureState.READY) {
            throw new IllegalArgumentException("READY is not a failure state");
        }
        reason = reason == null || reason.isBlank() ? "Capture failed" : reason;
    }

    public static CaptureFailure unsupported(RenderExportController.ExportPass pass, String reason) {
        return new CaptureFailure(pass, LayerCaptureState.UNSUPPORTED, reason);
    }

    public static CaptureFailure failed(RenderExportController.ExportPass pass, String reason) {
        return new CaptureFailure(pass, LayerCaptureState.FAILED, reason);
    }
}
