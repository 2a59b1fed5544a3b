/*
 * Turns a capture request into a fixed plan. plan() maps each requested export pass to a
 * CapturePassSpec through one switch table. Callers then split the plan by the spec's derived flag
 * into sharedCaptures (non-derived) and derivedOutputs. The spec map is copied into an immutable
 * map at construction, so a graph never changes after planning. Several passes can name the same
 * SharedCapture kind, for example ENTITIES_ONLY, ENTITY_MASK, NO_SKY, BLOCKS_ONLY and SKY_ONLY all
 * name TERRAIN_ENTITY_MASKS.
 */
package com.zenridor.mannequin.client.render.capture;

import com.zenridor.mannequin.client.RenderExportController;
import com.zenridor.mannequin.client.render.compat.CaptureRenderContext;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CapturePassGraph {
    private final CaptureRequest request;
    private final Map<RenderExportController.ExportPass, CapturePassSpec> specs;

    private CapturePassGraph(CaptureRequest request, Map<RenderExportController.ExportPass, CapturePassSpec> specs) {
        this.request = request;
        // Map.copyOf makes the map unmodifiable, but its iteration order is unspecified. So the
        // two list methods below do not follow the enum order of passes, even though plan() builds
        // an EnumMap.
        this.specs = Map.copyOf(specs);
    }

    /**
     * The request must not be null. Each pass gets exactly one spec, and since passes is an
     * EnumSet there are no duplicates. An empty request gives a graph whose two lists are both
     * empty.
     */
    public static CapturePassGraph plan(CaptureRequest request) {
        EnumMap<RenderExportController.ExportPass, CapturePassSpec> specs =
                new EnumMap<>(RenderExportController.ExportPass.class);
        for (RenderExportController.ExportPass pass : request.passes()) {
            specs.put(pass, specFor(pass));
        }
        return new CapturePassGraph(request, specs);
    }

    public CaptureRequest request() {
        return request;
    }

    public Map<RenderExportController.ExportPass, CapturePassSpec> specs() {
        return specs;
    }

    /**
     * Collects the non-derived specs into an unmodifiable list. For example, a request of VANILLA
     * and DEPTH_MAP returns only the VANILLA spec here, while derivedOutputs returns the DEPTH_MAP
     * spec.
     */
    public List<CapturePassSpec> sharedCaptures() {
        ArrayList<CapturePassSpec> shared = new ArrayList<>();
        for (CapturePassSpec spec : specs.values()) {
            if (!spec.derived()) {
                shared.add(spec);
            }
        }
        return List.copyOf(shared);
    }

    /**
     * Complement of sharedCaptures: between the two lists every spec appears exactly once, split
     * on the derived flag.
     */
    public List<CapturePassSpec> derivedOutputs() {
        ArrayList<CapturePassSpec> derived = new ArrayList<>();
        for (CapturePassSpec spec : specs.values()) {
            if (spec.derived()) {
                derived.add(spec);
            }
        }
        return List.copyOf(derived);
    }

    /**
     * Fixed table from pass to spec. The switch expression has no default, so adding an ExportPass
     * constant without a case here fails compilation instead of silently producing no spec.
     */
    private static CapturePassSpec specFor(RenderExportController.ExportPass pass) {
        return switch (pass) {
            // VANILLA reads NATIVE_COLOR with shaders left native and far terrain included, and it
            // needs only color.
            case VANILLA -> new CapturePassSpec(
                    pass,
                    CapturePassSpec.SharedCapture.NATIVE_COLOR,
                    CaptureRenderContext.ShaderPolicy.NATIVE_SHADERED,
                    CaptureRenderContext.FarTerrainPolicy.INCLUDE,
                    EnumSet.of(CapturePassSpec.Requirement.COLOR),
                    false);
            // Depth and normals share one NATIVE_DEPTH capture with the shader pack bypassed. Both
            // are marked derived, so neither appears in sharedCaptures.
            case DEPTH_MAP, NORMALS -> new CapturePassSpec(
                    pass,
                    CapturePassSpec.SharedCapture.NATIVE_DEPTH,
                    CaptureRenderContext.ShaderPolicy.BYPASS_SHADER_PACK,
                    CaptureRenderContext.FarTerrainPolicy.INCLUDE,
                    EnumSet.of(CapturePassSpec.Requirement.DEPTH),
                    true);
            // AO_MAP reads the same NO_SHADING_COLOR capture as NO_SHADING. It is marked derived
            // and needs a chunk rebuild besides color.
            case AO_MAP -> new CapturePassSpec(
                    pass,
                    CapturePassSpec.SharedCapture.NO_SHADING_COLOR,
                    CaptureRenderContext.ShaderPolicy.BYPASS_SHADER_PACK,
                    CaptureRenderContext.FarTerrainPolicy.INCLUDE,
                    EnumSet.of(CapturePassSpec.Requirement.COLOR, CapturePassSpec.Requirement.CHUNK_REBUILD),
                    true);
            // NO_SHADING is the non-derived spec for NO_SHADING_COLOR and the only spec in this
            // table that lists SHADER_BYPASS.
            case NO_SHADING -> new CapturePassSpec(
                    pass,
                    CapturePassSpec.SharedCapture.NO_SHADING_COLOR,
                    CaptureRenderContext.ShaderPolicy.BYPASS_SHADER_PACK,
                    CaptureRenderContext.FarTerrainPolicy.INCLUDE,
                    EnumSet.of(CapturePassSpec.Requirement.COLOR,
                            CapturePassSpec.Requirement.SHADER_BYPASS,
                            CapturePassSpec.Requirement.CHUNK_REBUILD),
                    false);
            // PART_MAP is the only pass using PART_COLOR. It suppresses far terrain and requires
            // entity visibility.
            case PART_MAP -> new CapturePassSpec(
                    pass,
                    CapturePassSpec.SharedCapture.PART_COLOR,
                    CaptureRenderContext.ShaderPolicy.BYPASS_SHADER_PACK,
                    CaptureRenderContext.FarTerrainPolicy.SUPPRESS,
                    EnumSet.of(CapturePassSpec.Requirement.COLOR,
                            CapturePassSpec.Requirement.ENTITY_VISIBILITY),
                    false);
            // The last argument marks only ENTITY_MASK as derived, so ENTITIES_ONLY stays in
            // sharedCaptures while both read TERRAIN_ENTITY_MASKS with far terrain suppressed.
            case ENTITIES_ONLY, ENTITY_MASK -> new CapturePassSpec(
                    pass,
                    CapturePassSpec.SharedCapture.TERRAIN_ENTITY_MASKS,
                    CaptureRenderContext.ShaderPolicy.BYPASS_SHADER_PACK,
                    CaptureRenderContext.FarTerrainPolicy.SUPPRESS,
                    EnumSet.of(CapturePassSpec.Requirement.COLOR,
                            CapturePassSpec.Requirement.ENTITY_VISIBILITY),
                    pass == RenderExportController.ExportPass.ENTITY_MASK);
            // NO_SKY and BLOCKS_ONLY use the same shared capture, but they keep native shaders and
            // far terrain and require terrain visibility rather than entity visibility.
            case NO_SKY, BLOCKS_ONLY -> new CapturePassSpec(
                    pass,
                    CapturePassSpec.SharedCapture.TERRAIN_ENTITY_MASKS,
                    CaptureRenderContext.ShaderPolicy.NATIVE_SHADERED,
                    CaptureRenderContext.FarTerrainPolicy.INCLUDE,
                    EnumSet.of(CapturePassSpec.Requirement.COLOR,
                            CapturePassSpec.Requirement.TERRAIN_VISIBILITY),
                    false);
            // SKY_ONLY keeps native shaders like NO_SKY, but it suppresses far terrain and needs
            // only color.
            case SKY_ONLY -> new CapturePassSpec(
                    pass,
                    CapturePassSpec.SharedCapture.TERRAIN_ENTITY_MASKS,
                    CaptureRenderContext.ShaderPolicy.NATIVE_SHADERED,
                    CaptureRenderContext.FarTerrainPolicy.SUPPRESS,
                    EnumSet.of(CapturePassSpec.Requirement.COLOR),
                    false);
        };
    }
}
