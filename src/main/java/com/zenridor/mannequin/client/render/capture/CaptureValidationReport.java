/*
 * Immutable record of what went wrong in a capture: at most one CaptureFailure per export pass
 * plus an ordered list of restore failure messages. A report is built through the Builder or grown
 * with plusRestoreFailure, which returns a new instance instead of changing this one. Any report
 * with no entries is the shared EMPTY instance.
 */
package com.zenridor.mannequin.client.render.capture;

import com.zenridor.mannequin.client.RenderExportController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CaptureValidationReport {
    /**
     * Returned by empty() and by build() for an empty builder. Because the constructor is private,
     * every report without entries is this one object.
     */
    private static final CaptureValidationReport EMPTY =
            new CaptureValidationReport(Map.of(), List.of());

    private final Map<RenderExportController.ExportPass, CaptureFailure> failuresByPass;
    private final List<String> restoreFailures;

    /**
     * Both inputs are copied into fresh collections behind unmodifiable views, so a Builder can
     * keep changing its own map and list after build() without affecting the report.
     */
    private CaptureValidationReport(Map<RenderExportController.ExportPass, CaptureFailure> failuresByPass,
                                    List<String> restoreFailures) {
        EnumMap<RenderExportController.ExportPass, CaptureFailure> failures =
                new EnumMap<>(RenderExportController.ExportPass.class);
        if (failuresByPass != null) {
            failures.putAll(failuresByPass);
        }
        this.failuresByPass = Collections.unmodifiableMap(failures);
        this.restoreFailures = Collections.unmodifiableList(
                restoreFailures == null ? List.of() : new ArrayList<>(restoreFailures));
    }

    public static CaptureValidationReport empty() {
        return EMPTY;
    }

    /**
     * True when any pass failed or any restore step failed.
     */
    public boolean hasFailures() {
        return !failuresByPass.isEmpty() || !restoreFailures.isEmpty();
    }

    public boolean hasPassFailure(RenderExportController.ExportPass pass) {
        return failuresByPass.containsKey(pass);
    }

    /**
     * Returns null when the pass has no failure, so use hasPassFailure first if a null must be
     * avoided.
     */
    public CaptureFailure passFailure(RenderExportController.ExportPass pass) {
        return failuresByPass.get(pass);
    }

    public Map<RenderExportController.ExportPass, CaptureFailure> failuresByPass() {
        return failuresByPass;
    }

    public List<String> restoreFailures() {
        return restoreFailures;
    }

    /**
     * A null or blank message returns this report unchanged. Otherwise every existing entry is
     * copied through a Builder with the new message last, so each call costs a full copy.
     */
    public CaptureValidationReport plusRestoreFailure(String failure) {
        if (failure == null || failure.isBlank()) {
            return this;
        }
        Builder builder = builder();
        for (CaptureFailure passFailure : failuresByPass.values()) {
            builder.add(passFailure);
        }
        for (String restoreFailure : restoreFailures) {
            builder.addRestoreFailure(restoreFailure);
        }
        builder.addRestoreFailure(failure);
        return builder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Environment(EnvType.CLIENT)
    public static final class Builder {
        private final EnumMap<RenderExportController.ExportPass, CaptureFailure> failuresByPass =
                new EnumMap<>(RenderExportController.ExportPass.class);
        private final List<String> restoreFailures = new ArrayList<>();

        /**
         * A null pass is ignored. For example, unsupported(pass, null) stores a failure whose
         * reason becomes "Capture failed".
         */
        public Builder unsupported(RenderExportController.ExportPass pass, String reason) {
            if (pass != null) {
                failuresByPass.put(pass, CaptureFailure.unsupported(pass, reason));
            }
            return this;
        }

        public Builder failed(RenderExportController.ExportPass pass, String reason) {
            if (pass != null) {
                failuresByPass.put(pass, CaptureFailure.failed(pass, reason));
            }
            return this;
        }

        /**
         * Skips a null failure and one with a null pass, because the map is keyed by pass.
         */
        public Builder add(CaptureFailure failure) {
            if (failure != null && failure.pass() != null) {
                failuresByPass.put(failure.pass(), failure);
            }
            return this;
        }

        public Builder addRestoreFailure(String failure) {
            if (failure != null && !failure.isBlank()) {
                restoreFailures.add(failure);
            }
            return this;
        }

        /**
         * Returns the shared EMPTY when nothing was added; otherwise it makes a snapshot copy of
         * the current entries.
         */
        public CaptureValidationReport build() {
            if (failuresByPass.isEmpty() && restoreFailures.isEmpty()) {
                return CaptureValidationReport.EMPTY;
            }
            return new CaptureValidationReport(failuresByPass, restoreFailures);
        }
    }
}
