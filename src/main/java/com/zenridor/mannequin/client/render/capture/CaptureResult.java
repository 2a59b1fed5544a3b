/*
 * Holds the per-pass LazyExport layers that a capture produced, together with the validation
 * report for that capture.
 */
package com.zenridor.mannequin.client.render.capture;

import com.zenridor.mannequin.client.RenderExportController;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record CaptureResult(
        Map<RenderExportController.ExportPass, RenderExportController.LazyExport> layers,
        CaptureValidationReport validationReport
) {
    /**
     * Layers are copied into an EnumMap behind an unmodifiable view, so iteration follows pass
     * order and callers cannot change the map. Null layers give an empty map, and a null report
     * becomes the shared empty report.
     */
    public CaptureResult {
        EnumMap<RenderExportController.ExportPass, RenderExportController.LazyExport> copy =
                new EnumMap<>(RenderExportController.ExportPass.class);
        if (layers != null) {
            copy.putAll(layers);
        }
        layers = Collections.unmodifiableMap(copy);
        validationReport = validationReport == null ? CaptureValidationReport.empty() : validationReport;
    }
}
