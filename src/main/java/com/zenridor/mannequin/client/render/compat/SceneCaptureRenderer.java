/*
 * Renders the game world into an offscreen target, and keeps a cache of keyed targets that are
 * built on demand at the requested size. getFramebuffer creates a class_6367 for a key, or
 * re-creates it when the size changes. renderToFramebuffer installs the given target as the
 * client's current one, clears it, may run discarded settle frames for far-terrain backends, and
 * then runs one world render that it keeps. It snapshots GL draw and read bindings, the viewport,
 * CaptureFlags, the forced capture size and Iris state, and restores them in finally blocks that
 * run even when the render throws. The static FRAMEBUFFERS map is shared state, released per key
 * by deleteFramebuffer or as a whole by cleanup.
 */
package com.zenridor.mannequin.client.render.compat;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.DepthCaptureHelper;
import com.zenridor.mannequin.client.RenderPassCapture;
import com.zenridor.mannequin.client.compat.IrisCompat;
import com.zenridor.mannequin.mixin.client.MinecraftClientAccessor;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

@Environment(EnvType.CLIENT)
public final class SceneCaptureRenderer {
    /**
     * Cache of targets keyed by name. Every entry removed by the code below has method_1238 called
     * on it first.
     */
    private static final Map<String, class_6367> FRAMEBUFFERS = new HashMap<>();

    private SceneCaptureRenderer() {
    }

    /**
     * Returns the cached target for key, rebuilding it when its size no longer matches. A null key
     * becomes "capture", and sizes below 1 are clamped, so (0, 720) is treated as 1x720. useDepth
     * is only used at creation, so a cached entry of matching size is returned even if it was
     * built with a different depth setting. If construction throws, nothing is cached and null is
     * returned.
     */
    public static class_6367 getFramebuffer(String key, int width, int height, boolean useDepth) {
        String framebufferKey = key == null ? "capture" : key;
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        class_6367 fbo = FRAMEBUFFERS.get(framebufferKey);
        // field_1482 and field_1481 are compared with w and h. A mismatch on either one releases
        // and drops the old target so that the code below builds a new one at the new size.
        if (fbo != null && (fbo.field_1482 != w || fbo.field_1481 != h)) {
            RenderDebug.exportFramebuffer(
                    "fbo-resize",
                    "{} old={} new={}x{} useDepth={} gl={}",
                    framebufferKey,
                    RenderDebug.framebuffer(fbo),
                    w,
                    h,
                    useDepth,
                    RenderDebug.glState());
            // Release it before removing it, because once it leaves the map nothing here can reach
            // it again.
            fbo.method_1238();
            FRAMEBUFFERS.remove(framebufferKey);
            fbo = null;
        }
        if (fbo != null) {
            return fbo;
        }

        try {
            fbo = new class_6367(framebufferKey, w, h, useDepth);
            FRAMEBUFFERS.put(framebufferKey, fbo);
            RenderDebug.exportFramebuffer(
                    "fbo-create",
                    "{} {} useDepth={} gl={}",
                    framebufferKey,
                    RenderDebug.framebuffer(fbo),
                    useDepth,
                    RenderDebug.glState());
            return fbo;
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[Mannequin] Failed to create {} FBO: {}", framebufferKey, e.getMessage());
            return null;
        }
    }

    /**
     * Renders one world frame into framebuffer by making it the client's current target for the
     * duration. Returns true when the render finishes, and false on null inputs, when the client
     * has no current target, or on any exception. On those early null returns neither callback
     * runs. beforeRender runs after the context is applied and before the target swap. afterRender
     * runs first in the finally block, so it still sees the capture target installed, and it runs
     * on failure too.
     */
    public static boolean renderToFramebuffer(class_310 client,
                                              class_757 gameRenderer,
                                              class_9779 tickCounter,
                                              class_276 framebuffer,
                                              CaptureRenderContext context,
                                              Runnable beforeRender,
                                              Runnable afterRender) {
        if (client == null || gameRenderer == null || tickCounter == null || framebuffer == null) {
            return false;
        }

        class_276 originalFramebuffer = client.method_1522();
        if (originalFramebuffer == null) {
            return false;
        }
        // Flags, raw GL draw/read bindings and the viewport are read before anything changes, so
        // that the finally block can put back exactly these values.
        CaptureFlags flagSnapshot = CaptureFlags.captureCurrent();
        int savedDrawFbo = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int savedReadFbo = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int[] savedViewport = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, savedViewport);
        boolean stableOffscreenPipeline = context != null && context.wantsStableOffscreenPipeline();
        boolean irisShaderCapture = shouldPrepareIrisForCapture(context);
        class_1041 window = client.method_22683();
        // Pushed before the try so the forced size is already active for beforeRender and for
        // every frame rendered. It is closed in the inner finally.
        RenderBackendCompat.CaptureSizeScope sizeScope =
                RenderBackendCompat.pushForcedCaptureSize(framebuffer.field_1482, framebuffer.field_1481);
        RenderDebug.exportFramebuffer(
                "capture-enter",
                "{} target={} original={} irisShader={} stablePipeline={} savedViewport={},{} {}x{} savedDraw={} savedRead={} {}",
                context == null ? "capture" : context.name(),
                RenderDebug.framebuffer(framebuffer),
                RenderDebug.framebuffer(originalFramebuffer),
                irisShaderCapture,
                stableOffscreenPipeline,
                savedViewport[0],
                savedViewport[1],
                savedViewport[2],
                savedViewport[3],
                savedDrawFbo,
                savedReadFbo,
                RenderDebug.context(context));

        try {
            if (context != null) {
                context.applyToBridge();
            }
            if (beforeRender != null) {
                beforeRender.run();
            }

            class_276 renderFramebuffer = framebuffer;
            RenderDebug.exportFramebuffer(
                    "offscreen-fb-capture",
                    "{} renderFramebuffer={} originalClientFramebuffer={} gl={}",
                    context == null ? "capture" : context.name(),
                    RenderDebug.framebuffer(renderFramebuffer),
                    RenderDebug.framebuffer(originalFramebuffer),
                    RenderDebug.glState());

            // Iris is prepared only when the flag computed at entry is true, and the finally block
            // checks that same flag, so preparation and restoration stay paired.
            if (irisShaderCapture) {
                IrisCompat.prepareForOffscreenCapture();
            }
            ((MinecraftClientAccessor) client).posely_setFramebuffer(renderFramebuffer);
            try (RenderBackendCompat.CaptureScope ignored = RenderBackendCompat.beginCapture(context, renderFramebuffer)) {
                // Clear first, then set the viewport to the target's full size. clearFramebuffer
                // puts back the viewport it found, so setting the viewport before the clear would
                // be undone.
                clearFramebuffer(renderFramebuffer, context);
                GL11C.glViewport(0, 0, renderFramebuffer.field_1482, renderFramebuffer.field_1481);
                RenderDebug.exportFramebuffer(
                        "viewport-set",
                        "{} target={} gl={}",
                        context == null ? "capture" : context.name(),
                        RenderDebug.framebuffer(renderFramebuffer),
                        RenderDebug.glState());

                // Any settle frames are drawn and cleared away before the kept render, so only the
                // final frame's output stays in the target.
                renderFarTerrainSettleFrames(gameRenderer, tickCounter, renderFramebuffer, context);
                gameRenderer.method_3188(tickCounter);
                // Depth is read right after the kept render, while the capture scope is still
                // open, and only if the flag is armed. Settle frames run with the flag off.
                if (RenderPassCapture.captureDepthThisFrame) {
                    DepthCaptureHelper.captureFramebufferDepthIfArmed("offscreen-render-return", gameRenderer.method_32796());
                }
            }
            RenderDebug.exportFramebuffer(
                    "renderWorld-returned",
                    "{} target={} clientFramebuffer={} gl={}",
                    context == null ? "capture" : context.name(),
                    RenderDebug.framebuffer(framebuffer),
                    RenderDebug.framebuffer(client.method_1522()),
                    RenderDebug.glState());
            return true;
        } catch (Exception e) {
            RenderDebug.exportFramebufferWarn(
                    "capture-fail",
                    "{} failed: {} target={} original={} gl={}",
                    context == null ? "capture" : context.name(),
                    e.toString(),
                    RenderDebug.framebuffer(framebuffer),
                    RenderDebug.framebuffer(originalFramebuffer),
                    RenderDebug.glState());
            Mannequin.LOGGER.warn("[Mannequin] Offscreen render failed for {}",
                    context == null ? "capture" : context.name(),
                    e);
            return false;
        } finally {
            // Nested try/finally: if afterRender throws, the restore block still runs, and that
            // exception then leaves the method instead of the return value.
            try {
                if (afterRender != null) {
                    afterRender.run();
                }
            } finally {
                if (irisShaderCapture) {
                    IrisCompat.restoreAfterOffscreenCapture();
                }
                // The size scope is closed and the client target swapped back before the raw
                // draw/read bindings are rebound. This way the saved binding values are what
                // finally stays bound.
                sizeScope.close();
                ((MinecraftClientAccessor) client).posely_setFramebuffer(originalFramebuffer);
                GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, savedDrawFbo);
                GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, savedReadFbo);
                // The viewport may be replaced for export phases (see restoreViewport). Flags are
                // restored last, after all GL state.
                int[] restoreViewport = restoreViewport(savedViewport, originalFramebuffer, window, context);
                GL11C.glViewport(restoreViewport[0], restoreViewport[1], restoreViewport[2], restoreViewport[3]);
                flagSnapshot.restore();
                RenderDebug.exportFramebuffer(
                        "capture-restored",
                        "{} restoredClientFramebuffer={} restoredViewport={},{} {}x{} gl={} flags={}",
                        context == null ? "capture" : context.name(),
                        RenderDebug.framebuffer(client.method_1522()),
                        restoreViewport[0],
                        restoreViewport[1],
                        restoreViewport[2],
                        restoreViewport[3],
                        RenderDebug.glState(),
                        RenderDebug.context(CaptureRenderContext.fromCurrentFlags("post-restore-flags")));
            }
        }
    }

    /**
     * Renders frames that are thrown away so far-terrain backends can produce output before the
     * kept frame. Voxy gets one such frame when shouldSettleVoxyTerrain says so. Distant Horizons
     * gets up to distantHorizonsSettleRenderPasses frames, stopping as soon as
     * shouldWaitForDistantHorizonsTerrain turns false. For example, with 3 passes and waiting
     * false after the first, only one frame is drawn; a count of 0 or less draws none.
     */
    private static void renderFarTerrainSettleFrames(class_757 gameRenderer,
                                                     class_9779 tickCounter,
                                                     class_276 framebuffer,
                                                     CaptureRenderContext context) {
        if (gameRenderer == null || tickCounter == null || framebuffer == null) {
            return;
        }
        if (RenderBackendCompat.shouldSettleVoxyTerrain(context)) {
            renderDiscardedSettleFrame(gameRenderer, tickCounter);
            // Clear after each discarded frame so its output never reaches the kept frame. The
            // viewport is reset because the clear restores whatever viewport the render left.
            clearFramebuffer(framebuffer, context);
            GL11C.glViewport(0, 0, framebuffer.field_1482, framebuffer.field_1481);
            RenderDebug.exportFramebuffer(
                    "voxy-settle-render",
                    "{} discarded first Voxy terrain frame target={} gl={}",
                    context == null ? "capture" : context.name(),
                    RenderDebug.framebuffer(framebuffer),
                    RenderDebug.glState());
        }

        int dhSettlePasses = RenderBackendCompat.distantHorizonsSettleRenderPasses(context);
        for (int pass = 0; pass < dhSettlePasses; pass++) {
            renderDiscardedSettleFrame(gameRenderer, tickCounter);
            clearFramebuffer(framebuffer, context);
            GL11C.glViewport(0, 0, framebuffer.field_1482, framebuffer.field_1481);
            RenderDebug.exportFramebuffer(
                    "dh-settle-render",
                    "{} discarded Distant Horizons settle frame {}/{} target={} ready={} state={} gl={}",
                    context == null ? "capture" : context.name(),
                    pass + 1,
                    dhSettlePasses,
                    RenderDebug.framebuffer(framebuffer),
                    RenderBackendCompat.isDistantHorizonsReady(context),
                    RenderBackendCompat.distantHorizonsDebugState(),
                    RenderDebug.glState());
            if (!RenderBackendCompat.shouldWaitForDistantHorizonsTerrain(context)) {
                break;
            }
        }
    }

    /**
     * Renders one frame with the three RenderPassCapture flags forced off, so a discarded frame
     * never triggers a depth capture. The saved values are put back in finally, even if rendering
     * throws.
     */
    private static void renderDiscardedSettleFrame(class_757 gameRenderer, class_9779 tickCounter) {
        boolean depthArmed = RenderPassCapture.captureDepthThisFrame;
        boolean lenientDepth = RenderPassCapture.lenientDepthCapture;
        boolean bypassShadersForDepth = RenderPassCapture.bypassShadersForDepthCapture;
        try {
            RenderPassCapture.captureDepthThisFrame = false;
            RenderPassCapture.lenientDepthCapture = false;
            RenderPassCapture.bypassShadersForDepthCapture = false;
            gameRenderer.method_3188(tickCounter);
        } finally {
            RenderPassCapture.captureDepthThisFrame = depthArmed;
            RenderPassCapture.lenientDepthCapture = lenientDepth;
            RenderPassCapture.bypassShadersForDepthCapture = bypassShadersForDepth;
        }
    }

    /**
     * True only when a non-null context asks for the shader-pack pipeline and a shader pack is
     * active.
     */
    private static boolean shouldPrepareIrisForCapture(CaptureRenderContext context) {
        return context != null && context.usesShaderPackPipeline() && IrisCompat.isShaderPackActive();
    }

    /**
     * Returns a copy of the saved viewport. The exception is contexts whose name starts with
     * "export-phase-": their viewport is reset to the origin at the window size
     * (method_4489/method_4506, when both are positive), or else at the original target's
     * field_1482/field_1481. For example, a saved 0,0 1920x1080 with a 2560x1440 window gives 0,0
     * 2560x1440. When the sizes already match, the saved offset is kept, and when no positive size
     * is found, the saved viewport is returned unchanged.
     */
    private static int[] restoreViewport(int[] savedViewport,
                                         class_276 originalFramebuffer,
                                         class_1041 window,
                                         CaptureRenderContext context) {
        int[] restored = new int[]{savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]};
        if (context == null || context.name() == null || !context.name().startsWith("export-phase-")) {
            return restored;
        }

        int width = originalFramebuffer == null ? 0 : originalFramebuffer.field_1482;
        int height = originalFramebuffer == null ? 0 : originalFramebuffer.field_1481;
        if (window != null && window.method_4489() > 0 && window.method_4506() > 0) {
            width = window.method_4489();
            height = window.method_4506();
        }
        if (width <= 0 || height <= 0) {
            return restored;
        }

        if (restored[2] != width || restored[3] != height) {
            restored[0] = 0;
            restored[1] = 0;
            restored[2] = width;
            restored[3] = height;
        }
        return restored;
    }

    /**
     * Clears the target's attachments through the RenderSystem command encoder, using a color
     * chosen from the context and depth 1.0. Bindings and the viewport are read beforehand and
     * restored afterwards, so the caller's state is left as it was whatever the encoder binds.
     */
    private static void clearFramebuffer(class_276 framebuffer, CaptureRenderContext context) {
        int previousDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int[] previousViewport = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, previousViewport);
        // Stays 0 for a null context or an ordinary capture. partColorPass is checked first, so it
        // wins over sky or terrain suppression.
        int clearColor = 0;
        if (context != null && context.partColorPass()) {
            clearColor = 0xFF000000;
        } else if (context != null && (context.suppressSky() || context.suppressTerrain())) {
            clearColor = 0xFFFF00FF;
        }

        // Three cases, by which attachments exist: method_30277 is passed as the color texture and
        // method_30278 as the depth texture. With neither present nothing is cleared, but the
        // bindings are still restored.
        if (framebuffer.method_30277() != null && framebuffer.method_30278() != null) {
            RenderSystem.getDevice()
                    .createCommandEncoder()
                    .clearColorAndDepthTextures(
                            framebuffer.method_30277(),
                            clearColor,
                            framebuffer.method_30278(),
                            1.0D);
        } else if (framebuffer.method_30277() != null) {
            RenderSystem.getDevice()
                    .createCommandEncoder()
                    .clearColorTexture(framebuffer.method_30277(), clearColor);
        } else if (framebuffer.method_30278() != null) {
            RenderSystem.getDevice()
                    .createCommandEncoder()
                    .clearDepthTexture(framebuffer.method_30278(), 1.0D);
        }

        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDraw);
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousRead);
        GL11C.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
        RenderDebug.exportFramebuffer(
                "capture-clear",
                "target={} clearColor=0x{} restoredPreviousDraw={} restoredPreviousRead={} restoredViewport={},{} {}x{} gl={}",
                RenderDebug.framebuffer(framebuffer),
                Integer.toHexString(clearColor),
                previousDraw,
                previousRead,
                previousViewport[0],
                previousViewport[1],
                previousViewport[2],
                previousViewport[3],
                RenderDebug.glState());
    }

    /**
     * Removes and releases the target for key. A key that is not cached does nothing.
     */
    public static void deleteFramebuffer(String key) {
        class_6367 fbo = FRAMEBUFFERS.remove(key);
        if (fbo != null) {
            fbo.method_1238();
        }
    }

    /**
     * Releases every cached target and empties the map, removing each entry through the iterator
     * so that the removal does not break the iteration.
     */
    public static void cleanup() {
        Iterator<class_6367> iterator = FRAMEBUFFERS.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().method_1238();
            iterator.remove();
        }
    }
}
