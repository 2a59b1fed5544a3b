/*
 * Describes one capture pass as an immutable record that folds the flat RenderPassCapture switches
 * into enums for entity filtering, shader handling and far-terrain handling. A context comes
 * either from the Builder, which defaults to all entities, native shaders and included far
 * terrain, or from fromFlags, which translates a CaptureFlags snapshot. Derived queries such as
 * shouldBypassShaders and suppressesFarTerrain combine several components, and applyToBridge
 * writes the context back into the static bridge fields. The translation carries neither
 * renderOnlyEntityId nor temporaryEnvironmentSunLock, and bypassShadersForDepthCapture survives
 * only folded into the shader policy.
 */
package com.zenridor.mannequin.client.render.compat;

import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record CaptureRenderContext(
        String name,
        boolean suppressSky,
        boolean suppressClouds,
        boolean suppressTerrain,
        boolean suppressParticles,
        boolean terrainDepthOnly,
        EntityFilter entityFilter,
        boolean partColorPass,
        boolean suppressShading,
        boolean suppressBlockAmbientOcclusion,
        boolean suppressBlockMeshShading,
        boolean forceFullBrightLightmap,
        boolean captureDepth,
        boolean lenientDepthCapture,
        ShaderPolicy shaderPolicy,
        FarTerrainPolicy farTerrainPolicy) {

    /**
     * applyToBridge maps this onto three bridge booleans: MANNEQUINS_ONLY sets
     * renderOnlyMannequins, NONE sets suppressAllEntities and OTHER_ENTITIES_ONLY sets
     * suppressMannequins. ALL leaves all three false.
     */
    @Environment(EnvType.CLIENT)
    public enum EntityFilter {
        ALL,
        MANNEQUINS_ONLY,
        OTHER_ENTITIES_ONLY,
        NONE
    }

    /**
     * fromFlags only produces the first two values; UNSUPPORTED_WITH_SHADER is set only through
     * the Builder or the record constructor. It makes usesShaderPackPipeline false without itself
     * forcing shouldBypassShaders.
     */
    @Environment(EnvType.CLIENT)
    public enum ShaderPolicy {
        NATIVE_SHADERED,
        BYPASS_SHADER_PACK,
        UNSUPPORTED_WITH_SHADER
    }

    /**
     * Of these values, only SUPPRESS changes what applyToBridge writes; every other value writes
     * suppressFarTerrain=false.
     */
    @Environment(EnvType.CLIENT)
    public enum FarTerrainPolicy {
        INCLUDE,
        SUPPRESS,
        DEPTH_ONLY,
        COLOR_ONLY_IF_BACKEND_CAN_COMPOSITE
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Snapshots the live bridge state and converts it, giving the same result as fromFlags(name,
     * null).
     */
    public static CaptureRenderContext fromCurrentFlags(String name) {
        return fromFlags(name, CaptureFlags.captureCurrent());
    }

    /**
     * A null flags argument falls back to a fresh snapshot of the bridge.
     */
    public static CaptureRenderContext fromFlags(String name, CaptureFlags flags) {
        CaptureFlags source = flags == null ? CaptureFlags.captureCurrent() : flags;
        // Entity flags are checked in priority order, so the strongest wins. With
        // suppressAllEntities and renderOnlyMannequins both true the result is NONE;
        // renderOnlyMannequins together with suppressMannequins gives MANNEQUINS_ONLY.
        EntityFilter entityFilter = EntityFilter.ALL;
        if (source.suppressAllEntities()) {
            entityFilter = EntityFilter.NONE;
        } else if (source.renderOnlyMannequins()) {
            entityFilter = EntityFilter.MANNEQUINS_ONLY;
        } else if (source.suppressMannequins()) {
            entityFilter = EntityFilter.OTHER_ENTITIES_ONLY;
        }

        // Uses the snapshot's own rule, which includes the depth-capture bypass. That is the only
        // way bypassShadersForDepthCapture reaches the context, folded into BYPASS_SHADER_PACK.
        ShaderPolicy shaderPolicy = source.shouldBypassShadersThisFrame()
                ? ShaderPolicy.BYPASS_SHADER_PACK
                : ShaderPolicy.NATIVE_SHADERED;

        // Either terrain suppression flag gives SUPPRESS, and depth-only applies only when neither
        // is set. For example, suppressFarTerrain=false, suppressTerrain=false and
        // terrainDepthOnly=true give DEPTH_ONLY.
        FarTerrainPolicy farTerrainPolicy = source.suppressFarTerrain()
                ? FarTerrainPolicy.SUPPRESS
                : source.suppressTerrain()
                ? FarTerrainPolicy.SUPPRESS
                : source.terrainDepthOnly()
                ? FarTerrainPolicy.DEPTH_ONLY
                : FarTerrainPolicy.INCLUDE;

        return new CaptureRenderContext(
                name,
                source.suppressSky(),
                source.suppressClouds(),
                source.suppressTerrain(),
                source.suppressParticles(),
                source.terrainDepthOnly(),
                entityFilter,
                source.partColorPassActive(),
                source.suppressShading(),
                source.suppressBlockAmbientOcclusion(),
                source.suppressBlockMeshShading(),
                source.forceFullBrightLightmap(),
                source.captureDepthThisFrame(),
                source.lenientDepthCapture(),
                shaderPolicy,
                farTerrainPolicy
        );
    }

    /**
     * Broader than CaptureFlags.shouldBypassShadersThisFrame, because suppressing block ambient
     * occlusion or block mesh shading also forces a bypass here. A NATIVE_SHADERED context can
     * therefore still bypass.
     */
    public boolean shouldBypassShaders() {
        return shaderPolicy == ShaderPolicy.BYPASS_SHADER_PACK
                || partColorPass
                || suppressShading
                || forceFullBrightLightmap
                || suppressBlockAmbientOcclusion
                || suppressBlockMeshShading;
    }

    /**
     * True only for the native policy with none of the bypass-forcing flags set.
     * BYPASS_SHADER_PACK and UNSUPPORTED_WITH_SHADER always give false.
     */
    public boolean usesShaderPackPipeline() {
        return shaderPolicy == ShaderPolicy.NATIVE_SHADERED && !shouldBypassShaders();
    }

    /**
     * Decided by the name prefix alone. A null name, possible through fromFlags or the record
     * constructor, gives false, and the Builder's fallback name "capture" does not match.
     */
    public boolean wantsStableOffscreenPipeline() {
        return name != null && name.startsWith("export-phase-");
    }

    /**
     * Wider than the SUPPRESS policy, because suppressTerrain or a part-colour pass also count. A
     * DEPTH_ONLY or INCLUDE context can therefore still report suppression.
     */
    public boolean suppressesFarTerrain() {
        return farTerrainPolicy == FarTerrainPolicy.SUPPRESS || suppressTerrain || partColorPass;
    }

    /**
     * Returns a copy that differs only in the far-terrain policy; a null policy becomes INCLUDE,
     * matching the Builder's default.
     */
    public CaptureRenderContext withFarTerrainPolicy(FarTerrainPolicy policy) {
        return new CaptureRenderContext(
                name,
                suppressSky,
                suppressClouds,
                suppressTerrain,
                suppressParticles,
                terrainDepthOnly,
                entityFilter,
                partColorPass,
                suppressShading,
                suppressBlockAmbientOcclusion,
                suppressBlockMeshShading,
                forceFullBrightLightmap,
                captureDepth,
                lenientDepthCapture,
                shaderPolicy,
                policy == null ? FarTerrainPolicy.INCLUDE : policy
        );
    }

    /**
     * Overwrites the bridge fields from this context. It leaves renderOnlyEntityId,
     * temporaryEnvironmentSunLock and bypassShadersForDepthCapture holding whatever they held
     * before the call.
     */
    public void applyToBridge() {
        RenderPassCapture.suppressSky = suppressSky;
        RenderPassCapture.suppressClouds = suppressClouds;
        RenderPassCapture.suppressTerrain = suppressTerrain;
        // Only the SUPPRESS policy sets this. suppressTerrain and partColorPass do not, even
        // though suppressesFarTerrain counts them.
        RenderPassCapture.suppressFarTerrain = farTerrainPolicy == FarTerrainPolicy.SUPPRESS;
        RenderPassCapture.suppressParticles = suppressParticles;
        RenderPassCapture.terrainDepthOnly = terrainDepthOnly;
        // Exactly one of these three is true for MANNEQUINS_ONLY, NONE or OTHER_ENTITIES_ONLY, and
        // all are false for ALL. Applying a context and then calling fromCurrentFlags therefore
        // yields the same filter.
        RenderPassCapture.renderOnlyMannequins = entityFilter == EntityFilter.MANNEQUINS_ONLY;
        RenderPassCapture.suppressAllEntities = entityFilter == EntityFilter.NONE;
        RenderPassCapture.suppressMannequins = entityFilter == EntityFilter.OTHER_ENTITIES_ONLY;
        RenderPassCapture.partColorPassActive = partColorPass;
        RenderPassCapture.suppressShading = suppressShading;
        RenderPassCapture.suppressBlockAmbientOcclusion = suppressBlockAmbientOcclusion;
        RenderPassCapture.suppressBlockMeshShading = suppressBlockMeshShading;
        RenderPassCapture.forceFullBrightLightmap = forceFullBrightLightmap;
        RenderPassCapture.captureDepthThisFrame = captureDepth;
        RenderPassCapture.lenientDepthCapture = lenientDepthCapture;
        // Stores the derived decision rather than the policy alone. For example, a NATIVE_SHADERED
        // context with suppressBlockMeshShading set writes true.
        RenderPassCapture.bypassShaders = shouldBypassShaders();
    }

    @Environment(EnvType.CLIENT)
    public static final class Builder {
        private final String name;
        private boolean suppressSky;
        private boolean suppressClouds;
        private boolean suppressTerrain;
        private boolean suppressParticles;
        private boolean terrainDepthOnly;
        private EntityFilter entityFilter = EntityFilter.ALL;
        private boolean partColorPass;
        private boolean suppressShading;
        private boolean suppressBlockAmbientOcclusion;
        private boolean suppressBlockMeshShading;
        private boolean forceFullBrightLightmap;
        private boolean captureDepth;
        private boolean lenientDepthCapture;
        private ShaderPolicy shaderPolicy = ShaderPolicy.NATIVE_SHADERED;
        private FarTerrainPolicy farTerrainPolicy = FarTerrainPolicy.INCLUDE;

        /**
         * A null name becomes "capture", so contexts from the Builder always have a non-null name.
         */
        private Builder(String name) {
            this.name = name == null ? "capture" : name;
        }

        public Builder suppressSky(boolean suppressSky) {
            this.suppressSky = suppressSky;
            return this;
        }

        public Builder suppressClouds(boolean suppressClouds) {
            this.suppressClouds = suppressClouds;
            return this;
        }

        public Builder suppressTerrain(boolean suppressTerrain) {
            this.suppressTerrain = suppressTerrain;
            return this;
        }

        public Builder suppressParticles(boolean suppressParticles) {
            this.suppressParticles = suppressParticles;
            return this;
        }

        public Builder terrainDepthOnly(boolean terrainDepthOnly) {
            this.terrainDepthOnly = terrainDepthOnly;
            return this;
        }

        public Builder entityFilter(EntityFilter entityFilter) {
            this.entityFilter = entityFilter == null ? EntityFilter.ALL : entityFilter;
            return this;
        }

        public Builder partColorPass(boolean partColorPass) {
            this.partColorPass = partColorPass;
            return this;
        }

        public Builder suppressShading(boolean suppressShading) {
            this.suppressShading = suppressShading;
            return this;
        }

        public Builder suppressBlockAmbientOcclusion(boolean suppressBlockAmbientOcclusion) {
            this.suppressBlockAmbientOcclusion = suppressBlockAmbientOcclusion;
            return this;
        }

        public Builder suppressBlockMeshShading(boolean suppressBlockMeshShading) {
            this.suppressBlockMeshShading = suppressBlockMeshShading;
            return this;
        }

        public Builder forceFullBrightLightmap(boolean forceFullBrightLightmap) {
            this.forceFullBrightLightmap = forceFullBrightLightmap;
            return this;
        }

        /**
         * Sets both depth flags together, so the lenient flag cannot be changed without also
         * stating whether depth is captured.
         */
        public Builder captureDepth(boolean captureDepth, boolean lenientDepthCapture) {
            this.captureDepth = captureDepth;
            this.lenientDepthCapture = lenientDepthCapture;
            return this;
        }

        public Builder shaderPolicy(ShaderPolicy shaderPolicy) {
            this.shaderPolicy = shaderPolicy == null ? ShaderPolicy.NATIVE_SHADERED : shaderPolicy;
            return this;
        }

        public Builder farTerrainPolicy(FarTerrainPolicy farTerrainPolicy) {
            this.farTerrainPolicy = farTerrainPolicy == null ? FarTerrainPolicy.INCLUDE : farTerrainPolicy;
            return this;
        }

        /**
         * Copies the builder's current values into a new record. Changing the builder afterwards
         * does not affect contexts already built.
         */
        public CaptureRenderContext build() {
            return new CaptureRenderContext(
                    name,
                    suppressSky,
                    suppressClouds,
                    suppressTerrain,
                    suppressParticles,
                    terrainDepthOnly,
                    entityFilter,
                    partColorPass,
                    suppressShading,
                    suppressBlockAmbientOcclusion,
                    suppressBlockMeshShading,
                    forceFullBrightLightmap,
                    captureDepth,
                    lenientDepthCapture,
                    shaderPolicy,
                    farTerrainPolicy
            );
        }
    }
}
