/*
 * Adjusts cloud drawing in class_9955 from CloudController and RenderPassCapture. Calls to
 * method_62168 can be cancelled, and their arguments replaced to freeze scrolling, offset height
 * and counter-rotate the camera position. Around each call the model-view stack is rotated. The
 * HEAD and RETURN hooks share mannequin$rotationPushed so each push gets one pop. Cached flag and
 * rotation values set field_53052 whenever either changes.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.CloudController;
import com.zenridor.mannequin.client.RenderPassCapture;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_9955;

import org.joml.Matrix4fStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_9955.class)
public class CloudRendererMixin {

    @Shadow private boolean field_53052; // shouldRebuildGeometry

    @Unique private boolean mannequin$wasSuppressed = false;
    /**
     * Tells mannequin$rotatePost whether this call pushed a matrix, so it must be cleared on every
     * path that does not push.
     */
    @Unique private boolean mannequin$rotationPushed = false;
    /**
     * Float.compare finds NaN unequal to any other float, so the first visible call sets
     * field_53052 for any real rotation.
     */
    @Unique private float mannequin$lastRotation = Float.NaN;

    /** Hide clouds completely when CloudController reports them hidden. */
    @Inject(method = "method_62168", at = @At("HEAD"), cancellable = true)
    private void mannequin$hideClouds(CallbackInfo ci) {
        if (CloudController.isHidden()) {
            ci.cancel();
        }
    }

    /**
     * Force geometry rebuild when:
     * - the suppressShading flag changes
     * - cloud rotation changes
     * Also push a model-view rotation so the rotation actually renders.
     */
    @Inject(method = "method_62168", at = @At("HEAD"))
    private void mannequin$forceRebuild(CallbackInfo ci) {
        // Nothing is pushed while clouds are hidden, so the flag is cleared to keep
        // mannequin$rotatePost from popping.
        if (CloudController.isHidden()) {
            mannequin$rotationPushed = false;
            return;
        }
        boolean active = RenderPassCapture.suppressShading;
        float rot = CloudController.getRotation();
        // For example, rotation going from 0.0 to 90.0 sets field_53052 once; later calls still at
        // 90.0 leave it alone.
        if (active != mannequin$wasSuppressed || Float.compare(rot, mannequin$lastRotation) != 0) {
            this.field_53052 = true;
            mannequin$wasSuppressed = active;
            mannequin$lastRotation = rot;
        }
        // A nonzero rotation turns the model-view stack about Y for the body of method_62168;
        // mannequin$rotatePost pops it.
        if (rot != 0.0f) {
            Matrix4fStack stack = RenderSystem.getModelViewStack();
            stack.pushMatrix();
            stack.rotateY((float) Math.toRadians(rot));
            mannequin$rotationPushed = true;
        } else {
            mannequin$rotationPushed = false;
        }
    }

    @Inject(method = "method_62168", at = @At("RETURN"))
    private void mannequin$rotatePost(CallbackInfo ci) {
        if (mannequin$rotationPushed) {
            RenderSystem.getModelViewStack().popMatrix();
            mannequin$rotationPushed = false;
        }
    }

    /** Set the top-face bit (0x20) on every cell when suppressShading is active. */
    @ModifyVariable(method = "method_71098", at = @At("HEAD"), ordinal = 2, argsOnly = true)
    private int mannequin$forceTopColor(int colorBits) {
        // ordinal = 2 selects the third int parameter of method_71098. The OR keeps the other
        // bits, so 5 becomes 37.
        if (RenderPassCapture.suppressShading) return colorBits | 32;
        return colorBits;
    }

    /** Return frozen worldTime so cloud scroll doesn't drift. */
    @ModifyVariable(method = "method_62168", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private long mannequin$freezeCloudWorldTime(long worldTime) {
        if (CloudController.isFrozen()) {
            return CloudController.getFrozenWorldTime();
        }
        return worldTime;
    }

    /** Return frozen tickProgress so cloud scroll doesn't drift. */
    @ModifyVariable(method = "method_62168", at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private float mannequin$freezeCloudTickProgress(float tickProgress) {
        if (CloudController.isFrozen()) {
            return CloudController.getFrozenTickProgress();
        }
        return tickProgress;
    }

    /**
     * This takes the first float argument, while mannequin$freezeCloudTickProgress takes the
     * second. For example, an offset of 12.0 turns 192.0 into 204.0.
     */
    @ModifyVariable(method = "method_62168", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private float mannequin$adjustCloudHeight(float cloudHeight) {
        float offset = CloudController.getHeightOffset();
        if (offset != 0.0f) return cloudHeight + offset;
        return cloudHeight;
    }

    /**
     * Rotates x and z by -rot degrees to match the rotated model-view. For example, rot 90 maps
     * (x, z) = (1, 0) to (0, -1), with y unchanged.
     */
    @ModifyVariable(method = "method_62168", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private class_243 mannequin$rotateCameraPosition(class_243 cameraPos) {
        float rot = CloudController.getRotation();
        if (rot == 0.0f) return cameraPos;
        double rad = Math.toRadians(-rot);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double x = cameraPos.field_1352 * cos - cameraPos.field_1350 * sin;
        double z = cameraPos.field_1352 * sin + cameraPos.field_1350 * cos;
        return new class_243(x, cameraPos.field_1351, z);
    }

    /** Scale the cloud cell size vector to change cell size. */
    @Redirect(
        method = "method_62168",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;", ordinal = 1),
        require = 0
    )
    private Std140Builder mannequin$scaleCloudCells(Std140Builder builder, float x, float y, float z) {
        // Targets the second putVec3(FFF) call. One shared factor scales all three components: 1.0
        // keeps the size and 2.0 doubles it.
        float s = CloudController.getScaleMultiplier();
        return builder.putVec3(x * s, y * s, z * s);
    }
}
