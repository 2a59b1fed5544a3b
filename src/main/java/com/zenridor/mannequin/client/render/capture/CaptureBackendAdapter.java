/*
 * Base contract for a capture backend: it gives an id and may check a request, which by default
 * reports nothing.
 */
package com.zenridor.mannequin.client.render.capture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface CaptureBackendAdapter {
    String id();

    default CaptureValidationReport validate(CaptureRequest request) {
        return CaptureValidationReport.empty();
    }
}
