package com.zenridor.mannequin.client;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class RenderExportController {
   /**
    * When true, clouds and terrain stay in the AO renders, and the AO passes set the matching
    * suppress flags to false.
    */
   private static boolean prefAoMapIncludeClouds = true;
   private static boolean prefAoMapIncludeTerrain = true;

   /**
    * Fog state held across the part-map pass. capturePartMapPhase puts it back and clears it.
    */
   private static GpuBufferSlice savedFogBeforePartMap;

   @Environment(EnvType.CLIENT)
   public static class LazyExport {
      private Supplier<class_1011> processor;
      private Runnable cleanup;
      private class_1011 processedImage;

      public LazyExport(Supplier<class_1011> processor, Runnable cleanup) {
         this.processor = processor;
         this.cleanup = cleanup;
      }

      /**
       * Runs the processor at most once. Later calls return the cached image, or null if the
       * processor threw or close() already ran. It is synchronized so concurrent callers never run
       * the processor twice.
       */
      public synchronized class_1011 get() {
         if (this.processedImage == null && this.processor != null) {
            try {
               this.processedImage = this.processor.get();
            } finally {
               if (this.cleanup != null) {
                  this.cleanup.run();
                  this.cleanup = null;
               }

               this.processor = null;
            }
         }

         return this.processedImage;
      }

      /**
       * Releases whatever is still held. Cleanup runs here only if get() never ran it, and a
       * produced image is closed. After this, get() returns null.
       */
      public synchronized void close() {
         if (this.cleanup != null) {
            this.cleanup.run();
            this.cleanup = null;
         }

         if (this.processedImage != null) {
            this.processedImage.close();
            this.processedImage = null;
         }

         this.processor = null;
      }
   }

   /**
    * Reference-counted holder so several lazy passes can share one captured image. The creator
    * owns the first reference, so refCount starts at 1.
    */
   @Environment(EnvType.CLIENT)
   private static final class SharedNativeImage {
      private class_1011 image;
      private int refCount = 1;

      private SharedNativeImage(class_1011 image) {
         this.image = image;
      }

      private synchronized class_1011 image() {
         return this.image;
      }

      /**
       * Does nothing once the image is closed, so a late retain cannot revive a freed image.
       */
      private synchronized void retain() {
         if (this.image != null) {
            this.refCount++;
         }
      }

      /**
       * Closes the image when the last reference is released. Releases after that return early and
       * leave the count alone.
       */
      private synchronized void release() {
         if (this.image == null) {
            return;
         }

         this.refCount--;
         if (this.refCount <= 0) {
            this.image.close();
            this.image = null;
         }
      }
   }

   @Environment(EnvType.CLIENT)
   private record CapturedDepth(float[] data, int width, int height, float farPlane) {
   }

   @Environment(EnvType.CLIENT)
   public static enum ExportPass {
      VANILLA("vanilla"),
      ENTITIES_ONLY("entities_only"),
      ENTITY_MASK("entity_mask"),
      NORMALS("normals"),
      NO_SKY("no_sky"),
      BLOCKS_ONLY("blocks_only"),
      SKY_ONLY("sky_only"),
      DEPTH_MAP("depth_map"),
      AO_MAP("ao_map"),
      PART_MAP("part_map"),
      NO_SHADING("no_shading");

      private final String fileSuffix;

      private ExportPass(String fileSuffix) {
         this.fileSuffix = fileSuffix;
      }

      public String fileSuffix() {
         return this.fileSuffix;
      }
   }

   @Environment(EnvType.CLIENT)
   private static enum EntityFilterMode {
      ALL,
      MANNEQUINS_ONLY,
      OTHER_ENTITIES_ONLY,
      NONE;
   }

   @Environment(EnvType.CLIENT)
   private static enum MaskDepthRetry {
      TERRAIN,
      MANNEQUIN,
      OTHER_ENTITIES;
   }

   private static void captureNoSkyPhase(class_310 client, PendingCapture p) {
      if (shouldUseIrisSceneColorMasks(p)) {
         advanceIrisSceneMaskPipeline(client, p);
         return;
      }

      RenderPassCapture.bypassShaders = false;
      applyCaptureOverrides(client, p);
      CapturedDepth noSkyDepth = consumeCapturedDepth();
      // A null result means the color image is not ready yet. Returning here, before the
      // suppression flags are cleared, leaves the pass set up as scheduled.
      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "no-sky-phase");
      if (sharedImage == null) {
         return;
      }
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressClouds = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressFarTerrain = false;
      RenderPassCapture.renderOnlyMannequins = false;

      try {
         storeLazyTerrainAlphaMaskedPass(p, ExportPass.NO_SKY, sharedImage, noSkyDepth, true);
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during no-sky phase");
      } finally {
         sharedImage.release();
      }

      // After NO_SKY, blocks-only runs first. Otherwise, when entities are needed but
      // ENTITIES_ONLY is not requested, sky-only runs before the entity phase. With nothing
      // entity-related left, the chain goes to sky-only or the later passes.
      if (needsBlocksOnlyCapture(p)) {
         scheduleBlocksOnlyPass(p);
      } else if (needsEntityCapture(p)) {
         if (!p.passes.contains(ExportPass.ENTITIES_ONLY) && p.passes.contains(ExportPass.SKY_ONLY)) {
            scheduleSkyOnlyPass(p);
         } else {
            scheduleEntityOrIrisSceneMaskPhase(client, p);
         }
      } else {
         advanceToSkyOnlyOrFinish(client, p);
      }
   }

   private static void captureEntitiesPhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = shouldBypassShadersForEntityPhase(p);
      applyCaptureOverrides(client, p);
      CapturedDepth entityDepth = consumeCapturedDepth();
      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "entities-phase");
      if (sharedImage == null) {
         return;
      }
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressFarTerrain = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressMannequins = false;

      try {
         if (p.passes.contains(ExportPass.ENTITIES_ONLY)) {
            if (shouldUseIrisSceneColorMasks(p)) {
               storeLazyIrisSceneEntityMaskedPass(p, ExportPass.ENTITIES_ONLY);
            } else if (shouldMaskEntitiesOnlyBackground()) {
               storeLazyVisibleEntityAlphaMaskedPass(p, ExportPass.ENTITIES_ONLY, sharedImage, entityDepth, true);
            } else {
               storeLazySnapshotPass(p, ExportPass.ENTITIES_ONLY, sharedImage);
            }
         }

         // ENTITY_MASK comes from this capture only when no separate mask phase is used. Otherwise
         // captureEntityMaskPhase produces it.
         if (p.passes.contains(ExportPass.ENTITY_MASK) && !shouldUseSeparateEntityMaskPhase(p)) {
            storeLazyVisibleEntityMaskPass(p, ExportPass.ENTITY_MASK, sharedImage, entityDepth, true);
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during entities phase");
      } finally {
         sharedImage.release();
      }

      // The phase is marked captured even if storing failed, so the chain moves on instead of
      // repeating it. Next comes sky-only if still pending, then a separate entity mask, then part
      // map.
      p.entityPhaseCaptured = true;
      if (p.passes.contains(ExportPass.SKY_ONLY) && !p.skyPhaseCaptured) {
         scheduleSkyOnlyPass(p);
      } else if (shouldUseSeparateEntityMaskPhase(p) && !p.entityMaskPhaseCaptured) {
         scheduleEntityMaskPass(p);
      } else {
         advanceToPartMapOrFinish(client, p);
      }
   }

   private static void captureEntityMaskPhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);
      CapturedDepth entityDepth = consumeCapturedDepth();
      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "entity-mask-phase");
      if (sharedImage == null) {
         return;
      }
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressMannequins = false;

      try {
         if (p.passes.contains(ExportPass.ENTITY_MASK)) {
            storeLazyVisibleEntityMaskPass(p, ExportPass.ENTITY_MASK, sharedImage, entityDepth, false);
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during entity mask phase");
      } finally {
         sharedImage.release();
      }

      p.entityMaskPhaseCaptured = true;
      advanceToPartMapOrFinish(client, p);
   }

   private static void captureMannequinMaskPhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);
      CapturedDepth depth = consumeCapturedDepth();
      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "mannequin-mask-phase");
      if (sharedImage == null) {
         return;
      }

      // Only the depth is kept from this pass, and the color image is released at once. The flags
      // are then cleared and the pipeline re-entered, which schedules the next missing mask.
      if (depth != null) {
         p.mannequinMaskDepthData = depth.data();
         p.mannequinMaskDepthW = depth.width();
         p.mannequinMaskDepthH = depth.height();
         sharedImage.release();

         resetEntityMaskCaptureFlags();
         p.mannequinMaskPhaseCaptured = true;
         scheduleEntityOrIrisSceneMaskPhase(client, p);
         return;
      }

      // Without depth the same pass is retried. Once the retries are used up, the whole capture
      // aborts.
      sharedImage.release();
      if (retryRequiredDepthMask(p, MaskDepthRetry.MANNEQUIN)) {
         return;
      }
      abortCapture(client, p, "Export failed: mannequin depth mask unavailable");
   }

   private static void captureOtherEntitiesMaskPhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);
      CapturedDepth depth = consumeCapturedDepth();
      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "other-entities-mask-phase");
      if (sharedImage == null) {
         return;
      }

      // Same flow as the mannequin mask, but this stores the other-entity depth.
      if (depth != null) {
         p.otherEntityMaskDepthData = depth.data();
         p.otherEntityMaskDepthW = depth.width();
         p.otherEntityMaskDepthH = depth.height();
         sharedImage.release();

         resetEntityMaskCaptureFlags();
         p.otherEntityMaskPhaseCaptured = true;
         scheduleEntityOrIrisSceneMaskPhase(client, p);
         return;
      }

      sharedImage.release();
      if (retryRequiredDepthMask(p, MaskDepthRetry.OTHER_ENTITIES)) {
         return;
      }
      abortCapture(client, p, "Export failed: other entity depth mask unavailable");
   }

   private static void resetEntityMaskCaptureFlags() {
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressFarTerrain = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressMannequins = false;
      RenderPassCapture.suppressAllEntities = false;
   }

   // Re-schedules the mask pass after a missing depth capture, giving up after 5 attempts.
   private static boolean retryRequiredDepthMask(PendingCapture p, MaskDepthRetry retry) {
      if (p == null) {
         return false;
      }

      // The counter is incremented before the check, so attempts 1 to 5 reschedule and the sixth
      // missing depth returns false. Each mask kind counts its attempts separately.
      int attempts = switch (retry) {
         case TERRAIN -> ++p.terrainMaskDepthRetries;
         case MANNEQUIN -> ++p.mannequinMaskDepthRetries;
         case OTHER_ENTITIES -> ++p.otherEntityMaskDepthRetries;
      };
      if (attempts > 5) {
         return false;
      }

      // Old color and depth are dropped so the retry cannot pick up what the failed attempt left
      // behind.
      clearCapturedDepth();
      clearCapturedColor();
      // Waits at least one tick before the retry, keeping any longer delay already set.
      p.delayTicks = Math.max(p.delayTicks, 1);
      switch (retry) {
         case TERRAIN -> scheduleBlocksOnlyPass(p);
         case MANNEQUIN -> scheduleMannequinMaskPass(p);
         case OTHER_ENTITIES -> scheduleOtherEntitiesMaskPass(p);
      }
      return true;
   }

   private static void scheduleEntityOrIrisSceneMaskPhase(class_310 client, PendingCapture p) {
      if (!shouldUseIrisSceneColorMasks(p)) {
         scheduleEntityPhase(p);
         return;
      }
      advanceIrisSceneMaskPipeline(client, p);
   }

   /**
    * Schedules at most one missing capture per call and returns. Each capture phase sets its flag
    * and comes back here, so this repeats until every needed mask exists and then stores the
    * outputs. The order is terrain, mannequin, other entities, then shader blocks-only.
    */
   private static void advanceIrisSceneMaskPipeline(class_310 client, PendingCapture p) {
      if (needsTerrainMaskCapture(p) && !p.terrainMaskPhaseCaptured) {
         scheduleBlocksOnlyPass(p);
         return;
      }
      if (needsMannequinMaskCapture(p) && !p.mannequinMaskPhaseCaptured) {
         scheduleMannequinMaskPass(p);
         return;
      }
      if (needsOtherEntityMaskCapture(p) && !p.otherEntityMaskPhaseCaptured) {
         scheduleOtherEntitiesMaskPass(p);
         return;
      }
      if (p.passes.contains(ExportPass.BLOCKS_ONLY) && !p.shaderBlocksOnlyPhaseCaptured) {
         scheduleShaderBlocksOnlyPass(p);
         return;
      }

      storeIrisSceneEntityOutputs(client, p);
      storeIrisSceneWorldMaskOutputs(client, p);
      advanceToSkyOnlyOrFinish(client, p);
   }

   private static void storeIrisSceneEntityOutputs(class_310 client, PendingCapture p) {
      // This guard keeps entity outputs from being stored twice when the entity phase already ran.
      // The flag is set even if storing fails.
      if (p.entityPhaseCaptured) {
         return;
      }

      try {
         if (p.passes.contains(ExportPass.ENTITIES_ONLY)) {
            storeLazyIrisSceneEntityMaskedPass(p, ExportPass.ENTITIES_ONLY);
         }
         if (p.passes.contains(ExportPass.ENTITY_MASK) && !shouldUseSeparateEntityMaskPhase(p)) {
            storeLazyIrisSceneEntityMaskPass(p, ExportPass.ENTITY_MASK);
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during entities phase");
      }
      p.entityPhaseCaptured = true;
   }

   private static void storeIrisSceneWorldMaskOutputs(class_310 client, PendingCapture p) {
      try {
         // Skips NO_SKY if a lazy export for it is already stored.
         if (p.passes.contains(ExportPass.NO_SKY) && !p.lazyPasses.containsKey(ExportPass.NO_SKY)) {
            storeLazyIrisSceneDepthMaskedPass(p, ExportPass.NO_SKY);
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during world mask phase");
      }
   }

   private static void advanceToPartMapOrFinish(class_310 client, PendingCapture p) {
      if (p.passes.contains(ExportPass.PART_MAP) && !p.partMapPhaseCaptured) {
         schedulePartMapPass(p);
      } else {
         advanceToNoShadingOrFinish(client, p);
      }
   }

   private static void advanceToSkyOnlyOrFinish(class_310 client, PendingCapture p) {
      if (p.passes.contains(ExportPass.SKY_ONLY) && !p.skyPhaseCaptured) {
         scheduleSkyOnlyPass(p);
      } else {
         advanceToPartMapOrFinish(client, p);
      }
   }

   /**
    * NO_SHADING runs before the AO baseline. Each capture sets its flag and calls back here, so
    * the chain ends in finishCapture once both are done or were not requested.
    */
   private static void advanceToNoShadingOrFinish(class_310 client, PendingCapture p) {
      if (p.passes.contains(ExportPass.NO_SHADING) && !p.noShadingPhaseCaptured) {
         scheduleNoShadingPass(client, p);
      } else if (p.passes.contains(ExportPass.AO_MAP) && !p.aoBaselinePhaseCaptured) {
         scheduleAoBaselinePass(client, p);
      } else {
         finishCapture(client, p);
      }
   }

   private static void scheduleAoShadingSourcePass(PendingCapture p) {
      clearCapturedColor();
      resetRenderPassFlags();
      RenderPassCapture.forceFullBrightLightmap = true;
      EntityFilterMode aoMode = aoEntityFilterMode();
      applyEntityFilterMode(aoMode);
      RenderPassCapture.suppressClouds = !prefAoMapIncludeClouds;
      RenderPassCapture.suppressTerrain = !prefAoMapIncludeTerrain;
      RenderPassCapture.suppressParticles = true;
      RenderPassCapture.bypassShaders = true;
      // Depth is armed here, unlike in the baseline pass, because the shading-source phase hands
      // depth to the AO export.
      armDepthCapture(true, true);
      setPhase(p, CapturePhase.AO_SHADING_SOURCE);
   }

   private static void scheduleNoShadingPass(class_310 client, PendingCapture p) {
      clearCapturedColor();
      resetRenderPassFlags();
      RenderPassCapture.suppressShading = true;
      RenderPassCapture.suppressBlockAmbientOcclusion = true;
      RenderPassCapture.suppressBlockMeshShading = true;
      applyEntityFilterMode(EntityFilterMode.ALL);
      RenderPassCapture.bypassShaders = true;
      clearArmedDepthCapture();
      // The wait comes from the terrain rebuild for flat lighting, with the maximum wait set to
      // 200 ticks.
      p.noShadingWaitTicks = rebuildTerrainForFlatLighting(client, "no-shading");
      p.noShadingMaxWaitTicks = 200;
      setPhase(p, CapturePhase.NO_SHADING);
   }

   private static void captureAoShadingSourcePhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);

      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "ao-shading-source-phase");
      if (sharedImage == null) {
         return;
      }
      // Depth is taken only after the color image is available.
      CapturedDepth aoDepth = consumeCapturedDepth();

      RenderPassCapture.forceFullBrightLightmap = false;
      RenderPassCapture.suppressAllEntities = false;
      RenderPassCapture.suppressMannequins = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressClouds = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressParticles = false;

      try {
         LazyExport lazyExport = p.lazyPasses.get(ExportPass.AO_MAP);
         if (lazyExport instanceof AoMapLazyExport aoExport) {
            aoExport.setVanillaImage(sharedImage);
            if (aoDepth != null) {
               aoExport.setDepth(aoDepth.data(), aoDepth.width(), aoDepth.height());
            }
         } else {
            ShotCameraHelper.showCameraMessage(client, "AO map failed: shading source unavailable");
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during AO source phase");
      } finally {
         // This phase's reference is released whether or not the AO export took the image.
         sharedImage.release();
      }

      p.aoShadingSourcePhaseCaptured = true;
      advanceToNoShadingOrFinish(client, p);
   }

   private static void scheduleAoBaselinePass(class_310 client, PendingCapture p) {
      clearCapturedColor();
      resetRenderPassFlags();
      RenderPassCapture.suppressShading = true;
      RenderPassCapture.suppressBlockAmbientOcclusion = true;
      RenderPassCapture.suppressBlockMeshShading = true;
      // AO map follows AO export filter mode.
      EntityFilterMode aoMode = aoEntityFilterMode();
      applyEntityFilterMode(aoMode);
      RenderPassCapture.suppressClouds = !prefAoMapIncludeClouds;
      RenderPassCapture.suppressTerrain = !prefAoMapIncludeTerrain;
      RenderPassCapture.suppressParticles = true;
      RenderPassCapture.bypassShaders = true;
      clearArmedDepthCapture();
      p.aoBaselineWaitTicks = rebuildTerrainForFlatLighting(client, "ao-baseline");
      p.aoBaselineMaxWaitTicks = 200;
      setPhase(p, CapturePhase.AO_BASELINE);
   }

   private static void captureAoBaselinePhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);

      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "ao-baseline-phase");
      if (sharedImage == null) {
         return;
      }

      RenderPassCapture.suppressShading = false;
      RenderPassCapture.suppressBlockAmbientOcclusion = false;
      RenderPassCapture.suppressBlockMeshShading = false;
      RenderPassCapture.suppressAllEntities = false;
      RenderPassCapture.suppressMannequins = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressClouds = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressParticles = false;
      // Runs after the shading flags are cleared, so the rebuild sees normal shading again.
      rebuildTerrainForFlatLighting(client, "ao-baseline-restore");

      try {
         LazyExport lazyExport = p.lazyPasses.get(ExportPass.AO_MAP);
         if (lazyExport instanceof AoMapLazyExport aoExport) {
            aoExport.setNoShadingImage(sharedImage);
         } else {
            ShotCameraHelper.showCameraMessage(client, "AO map failed: source capture unavailable");
         }
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during AO baseline phase");
      } finally {
         sharedImage.release();
      }

      p.aoBaselinePhaseCaptured = true;
      advanceToNoShadingOrFinish(client, p);
   }

   private static void schedulePartMapPass(PendingCapture p) {
      clearCapturedColor();
      RenderPassCapture.suppressSky = true;
      RenderPassCapture.suppressClouds = true;
      RenderPassCapture.suppressTerrain = true;
      RenderPassCapture.suppressParticles = true;
      applyEntityFilterMode(partMapFilterMode());
      RenderPassCapture.partColorPassActive = true;
      RenderPassCapture.suppressShading = true;
      RenderPassCapture.bypassShaders = true;
      clearArmedDepthCapture();
      startShaderCaptureCooldown(p);
      setPhase(p, CapturePhase.PART_MAP);
   }

   private static void capturePartMapPhase(class_310 client, PendingCapture p) {
      RenderPassCapture.bypassShaders = true;
      applyCaptureOverrides(client, p);

      // Fog is restored before the color check, so it comes back even on a tick where this phase
      // keeps waiting. Nulling the field makes the restore happen once.
      if (savedFogBeforePartMap != null) {
         RenderSystem.setShaderFog(savedFogBeforePartMap);
         savedFogBeforePartMap = null;
      }

      SharedNativeImage sharedImage = consumeCapturedColorOrWait(p, "part-map-phase");
      if (sharedImage == null) {
         return;
      }
      RenderPassCapture.suppressSky = false;
      RenderPassCapture.suppressClouds = false;
      RenderPassCapture.suppressTerrain = false;
      RenderPassCapture.suppressParticles = false;
      RenderPassCapture.renderOnlyMannequins = false;
      RenderPassCapture.suppressMannequins = false;
      RenderPassCapture.suppressAllEntities = false;
      RenderPassCapture.partColorPassActive = false;
      RenderPassCapture.suppressShading = false;

      try {
         storeDirectPartMap(p, sharedImage);
      } catch (Exception e) {
         ShotCameraHelper.showCameraMessage(client, "Export error during part map phase");
      } finally {
         sharedImage.release();
      }

      p.partMapPhaseCaptured = true;
      // Returns to sky-only because part map can run before it, for example after the separate
      // entity-mask phase. The part-map flag keeps part map from being scheduled again.
      advanceToSkyOnlyOrFinish(client, p);
   }

}
