/*
 * Describes how one export pass is captured: the shared capture it reads, the shader and
 * far-terrain policies to apply, what it requires, and a derived flag that CapturePassGraph uses
 * to split its plan.
 */
package com.zenridor.mannequin.client.render.capture;

import com.zenridor.mannequin.client.RenderExportController;
import com.zenridor.mannequin.client.render.compat.CaptureRenderContext;

import java.util.EnumSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record CapturePassSpec(
        RenderExportController.ExportPass outputPass,
        SharedCapture sharedCapture,
        CaptureRenderContext.ShaderPolicy shaderPolicy,
        CaptureRenderContext.FarTerrainPolicy farTerrainPolicy,
        EnumSet<Requirement> requirements,
        boolean derived
) {
    /**
     * Null or empty requirements become a fresh empty set; any other set is copied, so later edits
     * to the caller's set do not reach the spec. A null policy falls back to NATIVE_SHADERED for
     * shaders and INCLUDE for far terrain.
     */
    public CapturePassSpec {
        requirements = requirements == null || requirements.isEmpty()
                ? EnumSet.noneOf(Requirement.class)
                : EnumSet.copyOf(requirements);
        shaderPolicy = shaderPolicy == null ? CaptureRenderContext.ShaderPolicy.NATIVE_SHADERED : shaderPolicy;
        farTerrainPolicy = farTerrainPolicy == null
                ? CaptureRenderContext.FarTerrainPolicy.INCLUDE
                : farTerrainPolicy;
    }

    @Environment(EnvType.CLIENT)
    public enum SharedCapture {
        NATIVE_COLOR,
        NATIVE_DEPTH,
        NO_SHADING_COLOR,
        TERRAIN_ENTITY_MASKS,
        PART_COLOR
    }

    @Environment(EnvType.CLIENT)
    public enum Requirement {
        COLOR,
        DEPTH,
        ENTITY_VISIBILITY,
        TERRAIN_VISIBILITY,
        SHADER_BYPASS,
        FAR_TERRAIN,
        CHUNK_REBUILD
    }
}
