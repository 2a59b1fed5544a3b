/*
 * Makes terrain get rebuilt or reloaded for captures, preferring Sodium's world renderer reached
 * by reflection and falling back to the game's own renderer. initialize must run first: it
 * resolves the Sodium methods once, and sets sodiumWorldRendererAvailable only when the renderer
 * class and instanceNullable are found. The other lookups may be null, and each call site checks
 * the method it needs. Every Sodium path fetches the live renderer through instanceNullable on
 * each call and returns false when that is null or reflection fails, which sends the caller to the
 * vanilla path. reloadTerrainForCapture, reloadTerrain and rebuildTerrainSynchronously try these
 * strategies in different orders.
 */
package com.zenridor.mannequin.client.render.compat;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.mixin.client.WorldRendererAccessor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11516;
import net.minecraft.class_1923;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_6850;
import net.minecraft.class_846;

@Environment(EnvType.CLIENT)
public final class SodiumTerrainBridge {
    /**
     * Set on the first call whatever happens next, so a later call, even with sodiumLoaded true,
     * does nothing.
     */
    private boolean initialized;
    private boolean sodiumWorldRendererAvailable;

    /**
     * Resolved once in initialize. Any of these may stay null; instanceNullableMethod is non-null
     * whenever sodiumWorldRendererAvailable is true.
     */
    private Method instanceNullableMethod;
    private Method reloadMethod;
    private Method isTerrainRenderCompleteMethod;
    private Method scheduleTerrainUpdateMethod;
    private Method scheduleRebuildForChunksMethod;

    public void initialize(boolean sodiumLoaded) {
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        if (!sodiumLoaded) {
            return;
        }

        try {
            Class<?> rendererClass = Class.forName("net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer");
            this.instanceNullableMethod = rendererClass.getMethod("instanceNullable");
            this.reloadMethod = findNoArgMethod(rendererClass, "reload");
            this.isTerrainRenderCompleteMethod = findNoArgMethod(rendererClass, "isTerrainRenderComplete");
            this.scheduleTerrainUpdateMethod = findNoArgMethod(rendererClass, "scheduleTerrainUpdate");
            this.scheduleRebuildForChunksMethod = findMethod(rendererClass, "scheduleRebuildForChunks",
                    int.class, int.class, int.class, int.class, int.class, int.class, boolean.class);
            this.sodiumWorldRendererAvailable = true;
            Mannequin.LOGGER.info("[Mannequin] Sodium terrain bridge initialized");
        } catch (Exception e) {
            Mannequin.LOGGER.warn(
                    "[Mannequin] Sodium terrain internals unavailable; vanilla reload fallback remains active: {}",
                    e.getMessage());
        }
    }

    /**
     * Schedules a visible-terrain rebuild without waiting for it. With a null client, world
     * (field_1687) or renderer (field_1769), it can only ask Sodium for a terrain update.
     * Otherwise the Sodium chunk-range rebuild is tried first, and vanilla scheduling is used only
     * when that returns false.
     */
    public void reloadTerrain(class_310 client) {
        if (client == null || client.field_1687 == null || client.field_1769 == null) {
            invokeSodiumTerrainUpdate();
            return;
        }
        if (invokeSodiumVisibleRebuild(client)) {
            return;
        }
        scheduleVanillaVisibleRebuild(client);
    }

    /**
     * Returns true only when Sodium's full reload ran; false means a fallback was used. The
     * fallback is a synchronous vanilla rebuild, or, when that rebuilt nothing, a scheduled
     * rebuild through reloadTerrain. For example, without Sodium and with 40 sections rebuilt, it
     * returns false and schedules nothing more.
     */
    public boolean reloadTerrainForCapture(class_310 client, String reason) {
        if (invokeSodiumFullReload(reason)) {
            return true;
        }

        int rebuilt = rebuildVanillaTerrainSynchronously(client);
        if (rebuilt > 0) {
            return false;
        }
        reloadTerrain(client);
        return false;
    }

    /**
     * Without Sodium, or when its live renderer is null, this defers to field_1769.method_3281 and
     * treats a missing client or renderer as complete. A non-Boolean result from Sodium also
     * counts as complete, and a reflective failure is logged and reported as complete.
     */
    public boolean isTerrainRenderComplete(class_310 client) {
        if (!sodiumWorldRendererAvailable || instanceNullableMethod == null || isTerrainRenderCompleteMethod == null) {
            return client == null || client.field_1769 == null || client.field_1769.method_3281();
        }
        try {
            Object renderer = instanceNullableMethod.invoke(null);
            if (renderer == null) {
                return client == null || client.field_1769 == null || client.field_1769.method_3281();
            }
            Object result = isTerrainRenderCompleteMethod.invoke(renderer);
            return !(result instanceof Boolean complete) || complete;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Mannequin.LOGGER.warn(
                    "[Mannequin] Sodium terrain completion check failed; continuing capture wait: {}",
                    e.getMessage());
            return true;
        }
    }

    /**
     * When Sodium is available this only schedules work through reloadTerrain and returns 0.
     * Otherwise it returns the number of sections rebuilt synchronously, and schedules a rebuild
     * instead when that number is 0.
     */
    public int rebuildTerrainSynchronously(class_310 client) {
        if (sodiumWorldRendererAvailable && instanceNullableMethod != null) {
            reloadTerrain(client);
            return 0;
        }

        int rebuilt = rebuildVanillaTerrainSynchronously(client);
        if (rebuilt > 0) {
            return rebuilt;
        }
        reloadTerrain(client);
        return 0;
    }

    /**
     * Calls reload and then, if it was found, scheduleTerrainUpdate on the live renderer. reason
     * is used only in the log message.
     */
    private boolean invokeSodiumFullReload(String reason) {
        if (!sodiumWorldRendererAvailable || instanceNullableMethod == null || reloadMethod == null) {
            return false;
        }
        try {
            Object renderer = instanceNullableMethod.invoke(null);
            if (renderer == null) {
                return false;
            }
            reloadMethod.invoke(renderer);
            if (scheduleTerrainUpdateMethod != null) {
                scheduleTerrainUpdateMethod.invoke(renderer);
            }
            Mannequin.LOGGER.debug("[Mannequin] Sodium terrain full reload scheduled for capture ({})", reason);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Mannequin.LOGGER.warn("[Mannequin] Sodium terrain full reload failed; using fallback rebuild: {}", e.getMessage());
            return false;
        }
    }

    /**
     * The chunk-range rebuild is requested only when that method was found and the player
     * (field_1724) and world exist. The terrain update is still scheduled otherwise. Returns true
     * even if neither method was found, so the vanilla fallback is then skipped. client must be
     * non-null here.
     */
    private boolean invokeSodiumVisibleRebuild(class_310 client) {
        if (!sodiumWorldRendererAvailable || instanceNullableMethod == null) {
            return false;
        }
        try {
            Object renderer = instanceNullableMethod.invoke(null);
            if (renderer == null) {
                return false;
            }

            if (scheduleRebuildForChunksMethod != null && client.field_1724 != null && client.field_1687 != null) {
                ChunkRange range = visibleChunkRange(client);
                scheduleRebuildForChunksMethod.invoke(renderer,
                        range.minChunkX(),
                        range.minSectionY(),
                        range.minChunkZ(),
                        range.maxChunkX(),
                        range.maxSectionY(),
                        range.maxChunkZ(),
                        true);
            }
            if (scheduleTerrainUpdateMethod != null) {
                scheduleTerrainUpdateMethod.invoke(renderer);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Mannequin.LOGGER.warn("[Mannequin] Sodium terrain rebuild scheduling failed; using vanilla fallback: {}", e.getMessage());
            return false;
        }
    }

    /**
     * The caller has already checked that the world and renderer are non-null. Only the two
     * renderer calls are inside the try; the range is computed before it.
     */
    private void scheduleVanillaVisibleRebuild(class_310 client) {
        ChunkRange range = visibleChunkRange(client);
        try {
            client.field_1769.method_62219(
                    range.minChunkX(),
                    range.minSectionY(),
                    range.minChunkZ(),
                    range.maxChunkX(),
                    range.maxSectionY(),
                    range.maxChunkZ());
            client.field_1769.method_3292();
        } catch (RuntimeException e) {
            Mannequin.LOGGER.warn("[Mannequin] Vanilla terrain rebuild scheduling failed: {}", e.getMessage());
        }
    }

    /**
     * Works through a copy of the built-section list on the calling thread. It skips nulls, and
     * sections whose method_72052 equals field_60935 while method_3673 is false. For each
     * remaining section it calls method_3654(true), then method_3627 with one shared class_6850,
     * then method_3662. A section that throws is logged and not counted. method_22761 runs once
     * afterwards, even if every section failed. Returns 0 without the accessor, the chunk builder,
     * or a non-empty list.
     */
    private int rebuildVanillaTerrainSynchronously(class_310 client) {
        if (client == null || client.field_1687 == null || client.field_1769 == null) {
            return 0;
        }
        if (!(client.field_1769 instanceof WorldRendererAccessor accessor)) {
            return 0;
        }

        class_846 chunkBuilder = accessor.mannequin$getChunkBuilder();
        List<class_846.class_851> builtChunks = accessor.mannequin$getBuiltChunks();
        if (chunkBuilder == null || builtChunks == null || builtChunks.isEmpty()) {
            return 0;
        }

        class_6850 regionBuilder = new class_6850();
        int rebuilt = 0;
        List<class_846.class_851> snapshot = new ArrayList<>(builtChunks);
        for (class_846.class_851 chunk : snapshot) {
            if (chunk == null || (chunk.method_72052() == class_11516.field_60935 && !chunk.method_3673())) {
                continue;
            }
            try {
                chunk.method_3654(true);
                chunkBuilder.method_3627(chunk, regionBuilder);
                chunk.method_3662();
                rebuilt++;
            } catch (RuntimeException e) {
                Mannequin.LOGGER.warn("[Mannequin] Synchronous terrain rebuild failed for section {}: {}",
                        chunk.method_62975(),
                        e.getMessage());
            }
        }
        try {
            chunkBuilder.method_22761();
        } catch (RuntimeException e) {
            Mannequin.LOGGER.warn("[Mannequin] Synchronous terrain upload failed after no-shading rebuild: {}", e.getMessage());
        }
        return rebuilt;
    }

    /**
     * Only schedules a Sodium terrain update. Returns false when Sodium is unavailable, there is
     * no live renderer, or reflection fails.
     */
    private boolean invokeSodiumTerrainUpdate() {
        if (!sodiumWorldRendererAvailable || instanceNullableMethod == null || scheduleTerrainUpdateMethod == null) {
            return false;
        }
        try {
            Object renderer = instanceNullableMethod.invoke(null);
            if (renderer == null) {
                return false;
            }
            scheduleTerrainUpdateMethod.invoke(renderer);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Mannequin.LOGGER.warn("[Mannequin] Sodium terrain update scheduling failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * The horizontal span is viewDistance sections on each side of the center: the option value,
     * at least 2, plus 2. For example, a value of 12 with center field_9181=5 and field_9180=-3
     * gives X -9..19 and Z -17..11. The center comes from camera.method_19328, or from the
     * player's method_31476 when there is no camera, or (0,0) when there is neither. The Y range
     * runs from method_32891 to method_31597 minus 1.
     */
    private ChunkRange visibleChunkRange(class_310 client) {
        int viewDistance = Math.max(2, (int) client.field_1690.method_42503().method_41753()) + 2;
        class_4184 camera = client.field_1773.method_19418();
        class_1923 center = camera != null
                ? new class_1923(camera.method_19328())
                : (client.field_1724 != null ? client.field_1724.method_31476() : new class_1923(0, 0));
        int minY = client.field_1687.method_32891();
        int maxY = client.field_1687.method_31597() - 1;

        return new ChunkRange(
                center.field_9181 - viewDistance,
                minY,
                center.field_9180 - viewDistance,
                center.field_9181 + viewDistance,
                maxY,
                center.field_9180 + viewDistance);
    }

    /**
     * Returns the first public no-argument method with that name, inherited ones included, or
     * null. Callers check for null.
     */
    private Method findNoArgMethod(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 0) {
                return method;
            }
        }
        return null;
    }

    /**
     * Looks up an exact public signature. Returns null when it is absent, leaving the caller with
     * only the terrain-update path.
     */
    private Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Bounds passed in this order to both the Sodium and the vanilla range rebuild calls.
     */
    @Environment(EnvType.CLIENT)
    private record ChunkRange(int minChunkX,
                              int minSectionY,
                              int minChunkZ,
                              int maxChunkX,
                              int maxSectionY,
                              int maxChunkZ) {
    }
}
