/*
 * Lets the mod ask the Entity Culling mod whether an entity is currently occlusion-culled, and
 * lets it force an entity visible, all through reflection so that mod need not be present. The
 * first call to either public method runs init. init checks that the mod is loaded, then looks up
 * the Cullable interface and three of its methods, and sets available only if every lookup
 * succeeds. If a reflective call fails later, available is switched off, so every later call
 * returns false or does nothing. All state lives in static fields shared by every caller.
 */
package com.zenridor.mannequin.client.compat;

import com.zenridor.mannequin.Mannequin;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;

@Environment(EnvType.CLIENT)
public final class EntityCullingCompat {
    private static final String MOD_ID = "entityculling";
    private static final String CULLABLE_CLASS = "dev.tr7zw.entityculling.versionless.access.Cullable";

    /**
     * Set before the loaded-mod check, so the lookup runs at most once even when the mod is absent
     * or reflection fails.
     */
    private static boolean initialized;
    private static boolean available;
    private static Class<?> cullableClass;
    private static Method isForcedVisibleMethod;
    private static Method isCulledMethod;
    private static Method setTimeoutMethod;

    private EntityCullingCompat() {
    }

    private static void init() {
        if (initialized) {
            return;
        }

        initialized = true;
        if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) {
            return;
        }

        try {
            cullableClass = Class.forName(CULLABLE_CLASS);
            isForcedVisibleMethod = cullableClass.getMethod("isForcedVisible");
            isCulledMethod = cullableClass.getMethod("isCulled");
            setTimeoutMethod = cullableClass.getMethod("setTimeout");
            available = true;
            Mannequin.LOGGER.info("[Mannequin] Entity Culling detected; mannequin render culling compat ready");
        } catch (ReflectiveOperationException e) {
            Mannequin.LOGGER.warn("[Mannequin] Failed to initialise Entity Culling compat: {}", e.getMessage());
        }
    }

    public static boolean isOcclusionCulled(class_1297 entity) {
        init();
        // Entities that do not implement the culling interface are reported as not culled rather
        // than invoked.
        if (!available || entity == null || !cullableClass.isInstance(entity)) {
            return false;
        }

        try {
            // Culled only when the entity is not forced visible and is marked culled; the Boolean
            // casts unbox the reflective results.
            return !(Boolean) isForcedVisibleMethod.invoke(entity)
                    && (Boolean) isCulledMethod.invoke(entity);
        } catch (ReflectiveOperationException e) {
            // Clearing available makes later calls return early instead of repeating a failing
            // call and logging each time.
            available = false;
            Mannequin.LOGGER.warn("[Mannequin] Entity Culling compat disabled after state read failed: {}", e.getMessage());
            return false;
        }
    }

    public static void forceVisible(class_1297 entity) {
        init();
        if (!available || entity == null || !cullableClass.isInstance(entity)) {
            return;
        }

        try {
            setTimeoutMethod.invoke(entity);
        } catch (ReflectiveOperationException e) {
            available = false;
            Mannequin.LOGGER.warn("[Mannequin] Entity Culling compat disabled after force-visible failed: {}", e.getMessage());
        }
    }
}
