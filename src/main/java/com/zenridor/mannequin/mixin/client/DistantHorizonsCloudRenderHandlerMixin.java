/*
 * Controls Distant Horizons clouds from CloudController and RenderPassCapture flags by hooking the
 * cloud handler's preRender and reaching its private state through reflection. When clouds are
 * frozen, each call rewrites the params' last frame time. When they are hidden or suppressed, the
 * box group at the current instance offset is deactivated and the rest of preRender is cancelled.
 * Reflected members are resolved lazily and cached in static fields that every handler instance
 * shares.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.CloudController;
import com.zenridor.mannequin.client.RenderPassCapture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "com/seibel/distanthorizons/core/render/renderer/CloudRenderHandler", remap = false)
public class DistantHorizonsCloudRenderHandlerMixin
{
    private static Field mannequin$boxGroupByOffsetField;
    private static Field mannequin$cloudRadiusField;
    private static Field mannequin$instanceOffsetXField;
    private static Field mannequin$instanceOffsetZField;
    private static Field mannequin$lastFrameTimeField;
    private static Method mannequin$setActiveMethod;
    /**
     * Set after any reflective failure. It only gates the warning so it is logged at most once,
     * and it does not stop later attempts.
     */
    private static boolean mannequin$reflectionFailed;

    @Inject(method = "preRender", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void mannequin$controlDistantHorizonsClouds(@Coerce Object renderParam, @Coerce Object cloudParams, CallbackInfo ci)
    {
        if (cloudParams == null)
        {
            return;
        }

        // Resetting the last frame time each frame keeps the clouds from advancing
        if (CloudController.isFrozen())
        {
            mannequin$setLastFrameTime(cloudParams, System.currentTimeMillis());
        }

        // The group at this offset is switched off first, and then preRender's own work is skipped
        // for this call.
        if (CloudController.isHidden() || RenderPassCapture.suppressSky || RenderPassCapture.suppressClouds)
        {
            mannequin$setCloudGroupActive(this, cloudParams, false);
            ci.cancel();
        }
    }

    /**
     * Resolves the params fields if needed and writes timeMs into lastFrameTime. A failure only
     * sets the flag and logs nothing.
     */
    private static void mannequin$setLastFrameTime(Object cloudParams, long timeMs)
    {
        try
        {
            mannequin$ensureCloudParamFields(cloudParams.getClass());
            mannequin$lastFrameTimeField.setLong(cloudParams, timeMs);
        }
        catch (ReflectiveOperationException ignored)
        {
            mannequin$reflectionFailed = true;
        }
    }

    /**
     * Finds the box group for the params' instance offset in the handler's two-dimensional
     * boxGroupByOffset array and calls setActive on it through the API interface. Reflective and
     * runtime failures are caught so rendering continues.
     */
    private static void mannequin$setCloudGroupActive(Object handler, Object cloudParams, boolean active)
    {
        try
        {
            mannequin$ensureReflection(handler.getClass(), cloudParams.getClass());

            Object[][] groups = (Object[][]) mannequin$boxGroupByOffsetField.get(handler);
            // CLOUD_INSTANCE_RADIUS_COUNT is read as a static field, hence the null receiver.
            int radius = mannequin$cloudRadiusField.getInt(null);
            // Offsets are centred on zero; shift by the radius to index the group grid
            int x = mannequin$instanceOffsetXField.getInt(cloudParams) + radius;
            int z = mannequin$instanceOffsetZField.getInt(cloudParams) + radius;
            // A null array or an offset outside the grid is ignored rather than indexed. The z
            // check uses the row's own length.
            if (groups == null || x < 0 || z < 0 || x >= groups.length || z >= groups[x].length)
            {
                return;
            }

            Object group = groups[x][z];
            if (group != null)
            {
                mannequin$setActiveMethod.invoke(group, active);
            }
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            if (!mannequin$reflectionFailed)
            {
                mannequin$reflectionFailed = true;
                Mannequin.LOGGER.warn("[Mannequin] Failed to control Distant Horizons clouds: {}", e.toString());
            }
        }
    }

    /**
     * The early return tests the handler field and setActive together. setActive is resolved last,
     * so an earlier attempt that failed partway is retried.
     */
    private static void mannequin$ensureReflection(Class<?> handlerClass, Class<?> cloudParamsClass) throws ReflectiveOperationException
    {
        if (mannequin$boxGroupByOffsetField != null && mannequin$setActiveMethod != null)
        {
            return;
        }

        mannequin$boxGroupByOffsetField = handlerClass.getDeclaredField("boxGroupByOffset");
        mannequin$boxGroupByOffsetField.setAccessible(true);

        mannequin$cloudRadiusField = handlerClass.getDeclaredField("CLOUD_INSTANCE_RADIUS_COUNT");
        mannequin$cloudRadiusField.setAccessible(true);

        mannequin$ensureCloudParamFields(cloudParamsClass);
    }

    /**
     * Each member is resolved only while it is still null, so members found before a failure stay
     * cached. setActive comes from the public API interface via getMethod, so it needs no
     * setAccessible.
     */
    private static void mannequin$ensureCloudParamFields(Class<?> cloudParamsClass) throws ReflectiveOperationException
    {
        if (mannequin$instanceOffsetXField == null)
        {
            mannequin$instanceOffsetXField = cloudParamsClass.getDeclaredField("instanceOffsetX");
            mannequin$instanceOffsetXField.setAccessible(true);
        }
        if (mannequin$instanceOffsetZField == null)
        {
            mannequin$instanceOffsetZField = cloudParamsClass.getDeclaredField("instanceOffsetZ");
            mannequin$instanceOffsetZField.setAccessible(true);
        }
        if (mannequin$lastFrameTimeField == null)
        {
            mannequin$lastFrameTimeField = cloudParamsClass.getDeclaredField("lastFrameTime");
            mannequin$lastFrameTimeField.setAccessible(true);
        }
        if (mannequin$setActiveMethod == null)
        {
            Class<?> groupClass = Class.forName("com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderableBoxGroup");
            mannequin$setActiveMethod = groupClass.getMethod("setActive", boolean.class);
        }
    }
}
