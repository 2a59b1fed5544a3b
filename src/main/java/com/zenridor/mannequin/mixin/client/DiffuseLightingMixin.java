package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.RenderPassCapture;
import com.zenridor.mannequin.client.SunController;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_308;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Controls the level diffuse lighting directions.
 *
 * When suppressShading=true: write an oversized [100,100,100] vector as both lights
 * so every face ends up fully lit.
 *
 * When the sun is locked: derive the lights from the locked sun position.
 *
 * Otherwise: restore Mojang's default level lights after either override ends.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_308.class)
public class DiffuseLightingMixin {

    @Shadow @Final private GpuBuffer field_60023;
    /**
     * field_60024 serves as both the per-type stride and the slice length in
     * mannequin$writeLevelBuffer.
     */
    @Shadow @Final private long field_60024;

    /**
     * Every restore writes these two vectors. After an override ends, the level lights equal them,
     * not what the buffer held before.
     */
    @Unique private static final Vector3f MANNEQUIN_DEFAULT_LIGHT_0 = new Vector3f(0.2f, 1.0f, -0.7f).normalize();
    @Unique private static final Vector3f MANNEQUIN_DEFAULT_LIGHT_1 = new Vector3f(-0.2f, 1.0f, 0.7f).normalize();

    @Unique private boolean mannequin$wasLocked = false;
    @Unique private boolean mannequin$wasSuppressed = false;

    /**
     * This hook is not cancellable, so the original method_71034 body still runs after it for
     * every type.
     */
    @Inject(method = "method_71034", at = @At("HEAD"), require = 0)
    private void mannequin$sunDirectionalShading(class_308.class_11274 type, CallbackInfo ci) {
        // Only intercept the level lighting type
        if (type != class_308.class_11274.field_60025) {
            return;
        }
        // Suppression is checked first, so it takes priority over the sun lock.
        // mannequin$wasLocked is left untouched while suppression lasts.
        if (RenderPassCapture.suppressShading) {
            // Oversized light vector for both lights so every face is fully lit.
            Vector3f toCamera = new Vector3f(100.0f, 100.0f, 100.0f);
            mannequin$writeLevelBuffer(toCamera, toCamera);
            mannequin$wasSuppressed = true;
            return;
        }
        // When suppression ends while the sun is still locked, defaults are written here and then
        // replaced by the sun lights below in the same call.
        if (mannequin$wasSuppressed) {
            // Restore Mojang defaults
            mannequin$writeLevelBuffer(MANNEQUIN_DEFAULT_LIGHT_0, MANNEQUIN_DEFAULT_LIGHT_1);
            mannequin$wasSuppressed = false;
        }
        // A temporary environment lock keeps default lighting even though isLocked() is true. If
        // the lock was active before, defaults are restored.
        boolean shouldLockSunLighting = SunController.isLocked()
            && !RenderPassCapture.temporaryEnvironmentSunLock;
        if (shouldLockSunLighting) {
            // This write repeats on every call while locked, so changes to the angle or azimuth
            // show up. The restore runs only once, on the transition.
            mannequin$writeLevelBuffer(mannequin$computeSunLight0(), mannequin$computeFillLight());
            mannequin$wasLocked = true;
        } else if (mannequin$wasLocked) {
            // Sun was locked last time but isn't now — restore Mojang defaults
            mannequin$writeLevelBuffer(MANNEQUIN_DEFAULT_LIGHT_0, MANNEQUIN_DEFAULT_LIGHT_1);
            mannequin$wasLocked = false;
        }
    }

    /** Computes light direction from the directional sun's current world position. */
    @Unique
    private Vector3f mannequin$computeSunLight0() {
        float skyAngle = SunController.getLockedAngle();
        float azimuthRad = (float) Math.toRadians(SunController.getSunAzimuth());
        // A sky angle of 0.25 gives elevation 0 (horizon), 0.5 gives π/2 (straight up) and 0 gives
        // -π/2.
        float elevationRad = (skyAngle - 0.25f) * (float) (Math.PI * 2.0);

        float cosElevation = (float) Math.cos(elevationRad);
        float sinElevation = (float) Math.sin(elevationRad);
        float cosAzimuth = (float) Math.cos(azimuthRad);
        float sinAzimuth = (float) Math.sin(azimuthRad);
        // Azimuth 0 at elevation 0 gives (1, 0, 0), and azimuth 90 gives (0, 0, -1). The vector is
        // already unit length, and normalize only absorbs float error.
        return new Vector3f(
            cosElevation * cosAzimuth,
            sinElevation,
            -cosElevation * sinAzimuth
        ).normalize();
    }


    /** Generates a softer opposing fill light so backlighting retains some neutral relief. */
    @Unique
    private Vector3f mannequin$computeFillLight() {
        Vector3f light0 = mannequin$computeSunLight0();
        // The max keeps y at 0.3 or above, so the vector is never zero and never points down. A
        // sun at (1, 0, 0) gives (-0.4, 0.3, 0), which normalizes to (-0.8, 0.6, 0). A sun at (0,
        // 1, 0) gives (0, 1, 0).
        return new Vector3f(
            -light0.x * 0.4f,
            Math.max(0.3f, -light0.y * 0.3f),
            -light0.z * 0.4f
        ).normalize();
    }

    @Unique
    private void mannequin$writeLevelBuffer(Vector3f light0, Vector3f light1) {
        // buf lives in the stack frame popped when this block closes, so the write is issued
        // inside it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The two vectors go into a block sized by class_308.field_60022, light0 first and
            // light1 second.
            ByteBuffer buf = Std140Builder.onStack(stack, class_308.field_60022)
                .putVec3(light0)
                .putVec3(light1)
                .get();
            // The slice covers only the level type's slot; slots of other types in field_60023 are
            // left as they were.
            RenderSystem.getDevice().createCommandEncoder()
                .writeToBuffer(
                    field_60023.slice(
                        class_308.class_11274.field_60025.ordinal() * field_60024,
                        field_60024
                    ),
                    buf
                );
        }
    }
}
