/*
 * Snapshots the twenty static render-suppression and shading switches in RenderPassCapture into an
 * immutable record, and can write them back later. A caller can save the bridge state with
 * captureCurrent before changing it for a capture, then put it back with restore.
 * shouldBypassShadersThisFrame derives one shader decision from the saved values.
 */
package com.zenridor.mannequin.client.render.compat;

import com.zenridor.mannequin.client.RenderPassCapture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record CaptureFlags(
        boolean suppressSky,
        boolean suppressClouds,
        boolean suppressTerrain,
        boolean suppressFarTerrain,
        boolean suppressParticles,
        boolean terrainDepthOnly,
        boolean renderOnlyMannequins,
        int renderOnlyEntityId,
        boolean suppressAllEntities,
        boolean suppressMannequins,
        boolean captureDepthThisFrame,
        boolean lenientDepthCapture,
        boolean partColorPassActive,
        boolean suppressShading,
        boolean suppressBlockAmbientOcclusion,
        boolean suppressBlockMeshShading,
        boolean forceFullBrightLightmap,
        boolean temporaryEnvironmentSunLock,
        boolean bypassShaders,
        boolean bypassShadersForDepthCapture) {

    /**
     * Each static is read at the moment of the call. All components are primitives, so later
     * changes to RenderPassCapture do not alter the returned record.
     */
    public static CaptureFlags captureCurrent() {
        return new CaptureFlags(
                RenderPassCapture.suppressSky,
                RenderPassCapture.suppressClouds,
                RenderPassCapture.suppressTerrain,
                RenderPassCapture.suppressFarTerrain,
                RenderPassCapture.suppressParticles,
                RenderPassCapture.terrainDepthOnly,
                RenderPassCapture.renderOnlyMannequins,
                RenderPassCapture.renderOnlyEntityId,
                RenderPassCapture.suppressAllEntities,
                RenderPassCapture.suppressMannequins,
                RenderPassCapture.captureDepthThisFrame,
                RenderPassCapture.lenientDepthCapture,
                RenderPassCapture.partColorPassActive,
                RenderPassCapture.suppressShading,
                RenderPassCapture.suppressBlockAmbientOcclusion,
                RenderPassCapture.suppressBlockMeshShading,
                RenderPassCapture.forceFullBrightLightmap,
                RenderPassCapture.temporaryEnvironmentSunLock,
                RenderPassCapture.bypassShaders,
                RenderPassCapture.bypassShadersForDepthCapture
        );
    }

    /**
     * True when any explicit bypass or colour/shading override is set. The depth bypass counts
     * only while a depth capture is active: with bypassShadersForDepthCapture=true,
     * captureDepthThisFrame=false and nothing else set, the result is false.
     */
    public boolean shouldBypassShadersThisFrame() {
        return bypassShaders
                || partColorPassActive
                || suppressShading
                || forceFullBrightLightmap
                || (captureDepthThisFrame && bypassShadersForDepthCapture);
    }

    /**
     * Writes all twenty components back. This includes renderOnlyEntityId,
     * temporaryEnvironmentSunLock and bypassShadersForDepthCapture, which
     * CaptureRenderContext.applyToBridge leaves untouched, so of the two only this method resets
     * them.
     */
    public void restore() {
        RenderPassCapture.suppressSky = suppressSky;
        RenderPassCapture.suppressClouds = suppressClouds;
        RenderPassCapture.suppressTerrain = suppressTerrain;
        RenderPassCapture.suppressFarTerrain = suppressFarTerrain;
        RenderPassCapture.suppressParticles = suppressParticles;
        RenderPassCapture.terrainDepthOnly = terrainDepthOnly;
        RenderPassCapture.renderOnlyMannequins = renderOnlyMannequins;
        RenderPassCapture.renderOnlyEntityId = renderOnlyEntityId;
        RenderPassCapture.suppressAllEntities = suppressAllEntities;
        RenderPassCapture.suppressMannequins = suppressMannequins;
        RenderPassCapture.captureDepthThisFrame = captureDepthThisFrame;
        RenderPassCapture.lenientDepthCapture = lenientDepthCapture;
        RenderPassCapture.partColorPassActive = partColorPassActive;
        RenderPassCapture.suppressShading = suppressShading;
        RenderPassCapture.suppressBlockAmbientOcclusion = suppressBlockAmbientOcclusion;
        RenderPassCapture.suppressBlockMeshShading = suppressBlockMeshShading;
        RenderPassCapture.forceFullBrightLightmap = forceFullBrightLightmap;
        RenderPassCapture.temporaryEnvironmentSunLock = temporaryEnvironmentSunLock;
        RenderPassCapture.bypassShaders = bypassShaders;
        RenderPassCapture.bypassShadersForDepthCapture = bypassShadersForDepthCapture;
    }
}
