/*
 * Hooks class_757 so that freecam, live camera capture and offscreen export can reshape each
 * frame. At the head of method_3188, hooks begin the selection outline frame, may run a live
 * capture, may apply export flags and may start an Iris shader bypass. Before its first depth
 * clear, the scene depth is copied; at its tail, the export outer frame is captured, flags are
 * restored and the bypass ends. Inside method_3192, an offscreen export pass may be recorded
 * before method_3188 is called, and the flat selection outline is drawn after
 * class_761.method_3254. During a live capture frame, FOV and projection are overridden, and hand,
 * damage tilt and view bob are cancelled.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.DepthCaptureHelper;
import com.zenridor.mannequin.client.FreecamController;
import com.zenridor.mannequin.client.LiveCameraRenderer;
import com.zenridor.mannequin.client.RenderExportController;
import com.zenridor.mannequin.client.RenderPassCapture;
import com.zenridor.mannequin.client.SelectionOutlineRenderTarget;
import com.zenridor.mannequin.client.compat.IrisCompat;
import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public class GameRendererMixin {
    /**
     * Records whether the head hook started the bypass, so the tail hook ends it only if it was
     * begun, even if shouldBypassShadersThisFrame changes during the frame.
     */
    @Unique
    private boolean mannequin$shaderBypassActiveThisFrame;

    /**
     * The body never runs, because Mixin binds calls to the target's own method_32796; its result
     * is used as the depth argument and as the far plane of the capture projection.
     */
    @Shadow
    public float method_32796() {
        throw new IllegalStateException("Mixin shadow");
    }

    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$hideHandInFreecam(CallbackInfo ci) {
        // One cancel covers two cases: the hand disappears from freecam views and from every live
        // capture frame.
        if (FreecamController.isActive() || LiveCameraRenderer.isCapturingLiveFrame) {
            ci.cancel();
        }
    }

    @Inject(method = "method_3188", at = @At("HEAD"), require = 0)
    private void mannequin$liveCameraCapture(class_9779 tickCounter, CallbackInfo ci) {
        // Frames rendered while a live capture is already in progress neither start a new outline
        // frame nor trigger another capture.
        if (LiveCameraRenderer.isCapturingLiveFrame) {
            return;
        }
        SelectionOutlineRenderTarget.beginFrame();
        LiveCameraRenderer.performCaptureIfNeeded((class_757)(Object)this, tickCounter);
    }

    @Inject(
        method = "method_3192",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_761;method_3254()V", shift = At.Shift.AFTER),
        require = 0
    )
    private void mannequin$drawFlatSelectionOutline(class_9779 tickCounter, boolean tick, CallbackInfo ci) {
        SelectionOutlineRenderTarget.draw();
    }

    /**
     * Shifted before the method_3188 call, so the offscreen pass is recorded before this frame's
     * world render begins.
     */
    @Inject(
        method = "method_3192",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_757;method_3188(Lnet/minecraft/class_9779;)V", shift = At.Shift.BEFORE),
        require = 0
    )
    private void mannequin$exportOffscreenCaptureBeforeWorld(class_9779 tickCounter, boolean tick, CallbackInfo ci) {
        if (LiveCameraRenderer.isCapturingLiveFrame) {
            return;
        }
        if (RenderExportController.isBackgroundCapturing) {
            return;
        }
        if (!RenderExportController.hasPendingExport()) {
            return;
        }
        RenderExportController.tryRecordOffscreenPass((class_757)(Object)this, tickCounter);
    }

    @Inject(method = "method_3188", at = @At("HEAD"), require = 0)
    private void mannequin$exportOffscreenCapture(class_9779 tickCounter, CallbackInfo ci) {
        if (LiveCameraRenderer.isCapturingLiveFrame) {
            return;
        }
        if (RenderExportController.isBackgroundCapturing) {
            return;
        }
        if (RenderExportController.hasPendingExport()) {
            // Flags applied here are undone by the tail hook below, which uses the same three
            // guards, so logic after the frame sees the normal flags again.
            RenderExportController.applyVanillaFlagsForOuterFrame((class_757)(Object)this);
        }
    }

    @Inject(method = "method_3188", at = @At("TAIL"), require = 0)
    private void mannequin$exportOffscreenRestore(class_9779 tickCounter, CallbackInfo ci) {
        if (LiveCameraRenderer.isCapturingLiveFrame) {
            return;
        }
        if (RenderExportController.isBackgroundCapturing) {
            return;
        }
        if (RenderExportController.hasPendingExport()) {
            // The outer frame is captured before the flags are restored, so it is taken with the
            // export flags still in effect.
            RenderExportController.tryCaptureOuterFrameAfterWorld((class_757)(Object)this, tickCounter);
            RenderExportController.restoreExportFlagsForLogic();
        }
    }

    @Inject(
        method = "method_3188",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/CommandEncoder;clearDepthTexture(Lcom/mojang/blaze3d/textures/GpuTexture;D)V",
            shift = At.Shift.BEFORE, ordinal = 0),
        require = 0
    )
    private void mannequin$captureDepthBeforeHandClear(class_9779 tickCounter, CallbackInfo ci) {
        if (LiveCameraRenderer.isCapturingLiveFrame) {
            return;
        }
        // Copy the world depth before the hand pass clears it.
        SelectionOutlineRenderTarget.copySceneDepth();
        // The depth copy runs before the armed depth capture, and both happen before the clear
        // that follows.
        DepthCaptureHelper.captureFramebufferDepthIfArmed(
            "renderWorld-pre-hand-clear",
            method_32796()
        );
    }

    @Inject(method = "method_3188", at = @At("HEAD"), require = 0)
    private void mannequin$beginExportShaderBypass(class_9779 tickCounter, CallbackInfo ci) {
        mannequin$shaderBypassActiveThisFrame = RenderPassCapture.shouldBypassShadersThisFrame();
        if (mannequin$shaderBypassActiveThisFrame) {
            IrisCompat.beginBypass();
            IrisCompat.beginImmediateBypass();
        }
    }

    @Inject(method = "method_3188", at = @At("TAIL"), require = 0)
    private void mannequin$endExportShaderBypass(class_9779 tickCounter, CallbackInfo ci) {
        if (!mannequin$shaderBypassActiveThisFrame) {
            return;
        }
        // Ends the bypasses in the reverse order of the begin calls, immediate bypass first, then
        // clears the flag for the next frame.
        IrisCompat.endImmediateBypass();
        IrisCompat.endBypass();
        mannequin$shaderBypassActiveThisFrame = false;
    }

    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$skipLiveCaptureDamageTilt(class_4587 matrices, float tickProgress, CallbackInfo ci) {
        if (LiveCameraRenderer.isCapturingLiveFrame) {
            ci.cancel();
        }
    }

    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$skipLiveCaptureViewBob(class_4587 matrices, float tickProgress, CallbackInfo ci) {
        if (LiveCameraRenderer.isCapturingLiveFrame) {
            ci.cancel();
        }
    }

    @Inject(method = "method_3196", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$forceLiveCaptureFov(class_4184 camera, float tickProgress, boolean changingFov, CallbackInfoReturnable<Float> cir) {
        // A finite, positive backend capture FOV wins even outside a live capture frame. Only when
        // it is absent does a live capture use the forced FOV, and otherwise vanilla's value
        // stands.
        float activeCaptureFov = RenderBackendCompat.getActiveCaptureFov();
        if (Float.isFinite(activeCaptureFov) && activeCaptureFov > 0.0f) {
            cir.setReturnValue(activeCaptureFov);
            return;
        }
        if (!LiveCameraRenderer.isCapturingLiveFrame || !LiveCameraRenderer.hasForcedCaptureFov()) {
            return;
        }
        cir.setReturnValue(LiveCameraRenderer.getForcedCaptureFov());
    }

    @Inject(method = "method_22973", at = @At("HEAD"), cancellable = true, require = 0)
    private void mannequin$forceCaptureAspect(float fovDegrees, CallbackInfoReturnable<Matrix4f> cir) {
        float aspectRatio = RenderBackendCompat.getActiveCaptureAspectRatio();
        // The aspect ratio falls back to the live capture's value only when the backend's value is
        // non-finite. For example, a backend NaN during a live capture with ratio 1.5 gives 1.5,
        // but a backend 0 is finite, is then rejected below, and leaves the vanilla projection in
        // place.
        if (!Float.isFinite(aspectRatio) && LiveCameraRenderer.isCapturingLiveFrame) {
            aspectRatio = LiveCameraRenderer.getCaptureAspectRatio();
        }
        if (!Float.isFinite(aspectRatio) || aspectRatio <= 0.0f) {
            return;
        }

        // The FOV follows the same precedence as the method_3196 hook: the backend value first,
        // then the forced live FOV, then the fovDegrees argument.
        float projectionFov = RenderBackendCompat.getActiveCaptureFov();
        if (!Float.isFinite(projectionFov) || projectionFov <= 0.0f) {
            projectionFov = LiveCameraRenderer.isCapturingLiveFrame && LiveCameraRenderer.hasForcedCaptureFov()
                ? LiveCameraRenderer.getForcedCaptureFov()
                : fovDegrees;
        }

        Matrix4f matrix = new Matrix4f();
        // 0.017453292 is pi/180, turning degrees into the radians JOML's perspective expects; for
        // example, 70 degrees becomes about 1.2217. The near plane is fixed at 0.05 and the far
        // plane comes from method_32796.
        cir.setReturnValue(matrix.perspective(
            projectionFov * 0.017453292f,
            aspectRatio,
            0.05f,
            this.method_32796()
        ));
    }
}
