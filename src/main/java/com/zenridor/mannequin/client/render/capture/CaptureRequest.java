/*
 * Immutable description of what to capture: the export passes wanted, the output size, a
 * supersample factor and two option flags. All of these are normalized in the constructor so that
 * planning can rely on them.
 */
package com.zenridor.mannequin.client.render.capture;

import com.zenridor.mannequin.client.RenderExportController;

import java.util.EnumSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record CaptureRequest(
        EnumSet<RenderExportController.ExportPass> passes,
        int outputWidth,
        int outputHeight,
        int supersampleScale,
        boolean preview,
        boolean advancedNormals
) {
    /**
     * Passes are copied and null becomes an empty set. Width, height and scale are each clamped to
     * at least 1, so a request of 0 by -5 at scale 0 becomes 1 by 1 at scale 1.
     */
    public CaptureRequest {
        passes = passes == null || passes.isEmpty()
                ? EnumSet.noneOf(RenderExportController.ExportPass.class)
                : EnumSet.copyOf(passes);
        outputWidth = Math.max(1, outputWidth);
        outputHeight = Math.max(1, outputHeight);
        supersampleScale = Math.max(1, supersampleScale);
    }
}
