package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.ParticleController;
import com.zenridor.mannequin.client.RenderPassCapture;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.EnumMap;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_11515;
import net.minecraft.class_11531;
import net.minecraft.class_11532;
import net.minecraft.class_11659;
import net.minecraft.class_11943;
import net.minecraft.class_12075;
import net.minecraft.class_12137;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_702;
import net.minecraft.class_761;
import net.minecraft.class_898;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Suppresses specific world rendering elements during capture mode.
 * These mixins check the flags in {@link RenderPassCapture} and cancel or
 * filter the corresponding methods.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class WorldRenderSuppressMixin {

    // Pre-built empty section render state backed by the main framebuffer's texture view.
    private static final class_11532 EMPTY_SECTION_STATE = createEmptySectionRenderState();

    /**
     * Runs once, when the static field initializes. The returned state keeps the texture view from
     * class_310.method_1551().method_1522().method_71639() at that moment for every later use.
     */
    private static class_11532 createEmptySectionRenderState() {
        EnumMap<class_11515, List<RenderPass.class_10884<GpuBufferSlice[]>>> draws = new EnumMap<>(class_11515.class);
        // Every class_11515 value maps to an empty list, so a lookup on any layer finds a list
        // with no draws rather than no entry.
        for (class_11515 layer : class_11515.values()) {
            draws.put(layer, List.of());
        }
        GpuTextureView textureView = class_310.method_1551().method_1522().method_71639();
        return new class_11532(textureView, draws, 0, new GpuBufferSlice[0]);
    }

    // --- Sky and clouds ---

    /** Suppresses the entire sky rendering when RenderPassCapture.suppressSky is set. */
    @Inject(method = "method_62200", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$suppressSky(CallbackInfo ci) {
        if (RenderPassCapture.suppressSky) {
            ci.cancel();
        }
    }

    /** Suppresses clouds when either suppressSky or suppressClouds is set. */
    @Inject(method = "method_62204", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$suppressClouds(CallbackInfo ci) {
        if (RenderPassCapture.suppressSky || RenderPassCapture.suppressClouds) {
            ci.cancel();
        }
    }

    // --- Terrain ---

    /** Suppresses terrain section draw calls when suppressTerrain is set but terrainDepthOnly is not. */
    @Redirect(method = "method_62202", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_11532;method_72170(Lnet/minecraft/class_11531;Lnet/minecraft/class_12137;)V"), require = 0)
    private void mannequin$suppressTerrainSections(class_11532 sectionRenderState, class_11531 group, class_12137 sampler) {
        // Sections are still drawn in depth-only mode; the color mask set at the HEAD of
        // method_62202 means they only write depth. The draw is skipped only when terrain is fully
        // hidden.
        if (!RenderPassCapture.suppressTerrain || RenderPassCapture.terrainDepthOnly) {
            sectionRenderState.method_72170(group, sampler);
        }
    }

    /** Skips chunk mesh upload/render-state generation when terrain should be fully hidden. */
    @Inject(method = "method_72157", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$suppressRenderBlockLayers(Matrix4fc positionMatrix, double x, double y, double z, CallbackInfoReturnable<net.minecraft.class_11532> cir) {
        // This uses the same condition as the section redirect. Returning the prebuilt empty state
        // skips the original method's work but still gives callers a non-null state with no draws.
        if (RenderPassCapture.suppressTerrain && !RenderPassCapture.terrainDepthOnly) {
            cir.setReturnValue(EMPTY_SECTION_STATE);
        }
    }

    // --- Block entities ---

    /** Suppresses block entities when terrain is suppressed (unless in depth-only mode). */
    @Inject(method = "method_62208", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$suppressBlockEntities(CallbackInfo ci) {
        // The mask set here is restored by the RETURN injection on method_62208. Cancelling at
        // HEAD also skips that injection, and this branch never changes the mask.
        if (RenderPassCapture.suppressTerrain && !RenderPassCapture.terrainDepthOnly) {
            ci.cancel();
        } else if (RenderPassCapture.terrainDepthOnly) {
            // Disable color writes while drawing block entities, but keep depth writes enabled.
            GL11C.glColorMask(false, false, false, false);
        }
    }

    // --- Particles and weather ---

    /** Suppresses particle rendering when terrain is suppressed, particles are suppressed, or the particle controller is hiding them. */
    @Inject(method = "method_62201", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$suppressParticles(CallbackInfo ci) {
        // Unlike block entities, particles are hidden by suppressTerrain even in depth-only mode.
        if (RenderPassCapture.suppressTerrain || RenderPassCapture.suppressParticles || ParticleController.isHidden()) {
            ci.cancel();
        }
    }

    /** Suppresses weather rendering when terrain or particles are suppressed. */
    @Inject(method = "method_62203", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$suppressWeather(CallbackInfo ci) {
        // Weather ignores ParticleController.isHidden(); only the two capture flags apply.
        if (RenderPassCapture.suppressTerrain || RenderPassCapture.suppressParticles) {
            ci.cancel();
        }
    }

    // --- Terrain depth-only pass ---

    /**
     * At the start of terrain rendering, switches the shader lighting mode when shading
     * is suppressed and disables color writes in depth-only mode.
     */
    @Inject(method = "method_62202",
            at = @At("HEAD"), require = 0)
    private void mannequin$terrainDepthOnlyStart(CallbackInfo ci) {
        // The lighting switch happens before any terrain in this call is drawn.
        if (RenderPassCapture.suppressShading) {
            class_310.method_1551().field_1773.method_71114().method_71034(class_308.class_11274.field_60025);
        }
        // terrainDepthOnly must have the same value here and at RETURN. If it changes in between,
        // color writes stay disabled or are re-enabled too early.
        if (RenderPassCapture.terrainDepthOnly) {
            GL11C.glColorMask(false, false, false, false);
        }
    }

    /** Restores color writes when terrain rendering finishes in depth-only mode. */
    @Inject(method = "method_62202",
            at = @At("RETURN"), require = 0)
    private void mannequin$terrainDepthOnlyEnd(CallbackInfo ci) {
        if (RenderPassCapture.terrainDepthOnly) {
            GL11C.glColorMask(true, true, true, true);
        }
    }

    /** Restores color writes after block-entity rendering in depth-only mode. */
    @Inject(method = "method_62208", at = @At("RETURN"), require = 0)
    private void mannequin$terrainDepthOnlyBlockEntitiesEnd(CallbackInfo ci) {
        if (RenderPassCapture.terrainDepthOnly) {
            GL11C.glColorMask(true, true, true, true);
        }
    }

    /** Skips particle batching when terrain, particles or all entities are suppressed, or particles are hidden. */
    @Redirect(method = "method_22710", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_702;method_74283(Lnet/minecraft/class_11943;Lnet/minecraft/class_4604;Lnet/minecraft/class_4184;F)V"), require = 0)
    private void mannequin$suppressParticleBatching(class_702 manager, class_11943 batch, class_4604 frustum, class_4184 camera, float tickProgress) {
        // This repeats the particle render check and adds suppressAllEntities, so particles hidden
        // there are not batched either.
        if (!RenderPassCapture.suppressTerrain && !RenderPassCapture.suppressParticles && !RenderPassCapture.suppressAllEntities && !ParticleController.isHidden()) {
            manager.method_74283(batch, frustum, camera, tickProgress);
        }
    }

    // --- Entities ---

    /**
     * Redirects entity render pushes to selectively filter which entities
     * are pushed to the renderer based on capture state flags.
     *
     * Filtering logic:
     * - suppressAllEntities → skip everything
     * - suppressMannequins + poseable entity → skip
     * - renderOnlyMannequins + non-poseable entity → skip
     */
    @Redirect(method = "method_72916", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_898;method_72976(Lnet/minecraft/class_10017;Lnet/minecraft/class_12075;DDDLnet/minecraft/class_4587;Lnet/minecraft/class_11659;)V"), require = 0)
    private void mannequin$filterPushedEntities(class_898 manager, class_10017 renderState,
            class_12075 cameraState, double offsetX, double offsetY, double offsetZ,
            class_4587 matrices, class_11659 queue) {
        // The checks run in this order. If suppressMannequins and renderOnlyMannequins are both
        // set, every entity is skipped. Skipped entities are never pushed to the queue.
        if (RenderPassCapture.suppressAllEntities) return;
        // Poseable entities are detected by comparing field_58171 with Mannequin.POSEABLE_ENTITY
        // by identity.
        if (RenderPassCapture.suppressMannequins && renderState.field_58171 == Mannequin.POSEABLE_ENTITY) return;
        if (RenderPassCapture.renderOnlyMannequins && renderState.field_58171 != Mannequin.POSEABLE_ENTITY) return;
        manager.method_72976(renderState, cameraState, offsetX, offsetY, offsetZ, matrices, queue);
    }
}
