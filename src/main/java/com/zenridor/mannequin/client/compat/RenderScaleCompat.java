/*
 * Finds an optional render-scale library by reflection so mannequin captures render unscaled.
 * ignoreForCapture raises the capture depth, sets RenderPassCapture.ignoreRenderScale and switches
 * scaling off if it was on. It returns a CaptureScope whose close lowers the depth and switches
 * scaling back on. The preview pair holds one long-lived scope, and while a preview is active
 * every restore waits until endPreviewCapture closes it. The mixins read the two should* checks,
 * and internalUpdate lets this class's own setShouldScale calls pass.
 */
package com.zenridor.mannequin.client.compat;

import com.zenridor.mannequin.client.RenderPassCapture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_310;

/**
 * Optional Render Scale compatibility.
 */
@Environment(EnvType.CLIENT)
public final class RenderScaleCompat {
    /**
     * Tried in order; the first class that exposes getInstance, setShouldScale(boolean),
     * shouldScale and clientRenderTarget is used.
     */
    private static final String[] RENDER_SCALE_CLASSES = {
            "dev.zelo.renderscale.CommonClass",
            "dev.zelo.renderscale.RenderScale"
    };

    /**
     * Set on the first initialize call, so the lookup runs once even when it fails.
     */
    private static boolean initialized;
    private static boolean loaded;
    private static Method getInstanceMethod;
    private static Method setShouldScaleMethod;
    private static Field shouldScaleField;
    private static Field clientRenderTargetField;
    /**
     * Count of open CaptureScope objects; nested captures keep the ignore flag up until the
     * outermost one closes.
     */
    private static int captureDepth;
    private static boolean previewCaptureActive;
    private static CaptureScope previewCaptureScope;
    /**
     * Set when a scope that switched scaling off closes during a preview, so the preview scope's
     * later close restores scaling.
     */
    private static boolean restoreAfterPreview;
    /**
     * True only during this class's own setShouldScale call, so the mixin cancel check lets that
     * call through.
     */
    private static boolean internalUpdate;

    private RenderScaleCompat() {
    }

    /**
     * The caller must close the returned scope. wasActive stays false when no library is loaded or
     * scaling was already off, so such a scope never turns scaling on.
     */
    public static CaptureScope ignoreForCapture() {
        initialize();
        captureDepth++;
        refreshIgnoreFlag();

        boolean wasActive = false;
        if (loaded) {
            Object instance = getInstance();
            wasActive = isRenderScaleActive(instance);
            if (wasActive) {
                setShouldScale(instance, false);
            }
        }

        return new CaptureScope(wasActive);
    }

    /**
     * A repeated begin reuses the open preview scope instead of raising captureDepth again, so one
     * endPreviewCapture balances any number of begins.
     */
    public static void beginPreviewCapture() {
        if (previewCaptureScope == null) {
            previewCaptureActive = true;
            previewCaptureScope = ignoreForCapture();
        } else {
            previewCaptureActive = true;
            refreshIgnoreFlag();
        }
    }

    public static void endPreviewCapture() {
        // Cleared before the scope closes so close takes its restore branch: with scaling on,
        // begin switches it off with restoreActive true, and end closes at depth 0 and calls
        // setShouldScale(true).
        previewCaptureActive = false;
        CaptureScope scope = previewCaptureScope;
        previewCaptureScope = null;
        if (scope != null) {
            scope.close();
        } else {
            refreshIgnoreFlag();
        }
    }

    /**
     * Blocks other callers of setShouldScale while ignoring; internalUpdate exempts the calls made
     * from setShouldScale below.
     */
    public static boolean shouldCancelRenderScaleTargetSwap() {
        return RenderPassCapture.ignoreRenderScale && !internalUpdate;
    }

    /**
     * Has no internalUpdate exception, so the factor reads as 1.0 for the whole ignore window.
     */
    public static boolean shouldForceRenderScaleFactor() {
        return RenderPassCapture.ignoreRenderScale;
    }

    /**
     * Prefers the clientRenderTarget value held by the library instance, and falls back to
     * client.method_1522() when nothing is loaded or stored.
     */
    public static class_276 getUnscaledFramebuffer(class_310 client) {
        if (client == null) {
            return null;
        }

        initialize();
        if (loaded) {
            Object instance = getInstance();
            class_276 original = getClientRenderTarget(instance);
            if (original != null) {
                return original;
            }
        }

        return client.method_1522();
    }

    private static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        for (String className : RENDER_SCALE_CLASSES) {
            try {
                // Passing false probes the class without running its static initialization.
                Class<?> renderScaleClass = Class.forName(className, false, RenderScaleCompat.class.getClassLoader());

                getInstanceMethod = renderScaleClass.getMethod("getInstance");
                setShouldScaleMethod = renderScaleClass.getMethod("setShouldScale", boolean.class);
                shouldScaleField = renderScaleClass.getDeclaredField("shouldScale");
                shouldScaleField.setAccessible(true);
                clientRenderTargetField = renderScaleClass.getDeclaredField("clientRenderTarget");
                clientRenderTargetField.setAccessible(true);
                loaded = true;
                return;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                getInstanceMethod = null;
                setShouldScaleMethod = null;
                shouldScaleField = null;
                clientRenderTargetField = null;
            }
        }

        loaded = false;
    }

    private static Object getInstance() {
        try {
            return getInstanceMethod == null ? null : getInstanceMethod.invoke(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static boolean isRenderScaleActive(Object instance) {
        if (instance == null) {
            return false;
        }

        try {
            Object shouldScale = shouldScaleField == null ? null : shouldScaleField.get(instance);
            // Also counts as active when a stored target exists and differs from the current
            // client.method_1522() result.
            if (Boolean.TRUE.equals(shouldScale)) {
                return true;
            }

            Object originalTarget = clientRenderTargetField == null ? null : clientRenderTargetField.get(instance);
            class_310 client = class_310.method_1551();
            return originalTarget != null && client != null && client.method_1522() != originalTarget;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private static class_276 getClientRenderTarget(Object instance) {
        if (instance == null || clientRenderTargetField == null) {
            return null;
        }

        try {
            Object originalTarget = clientRenderTargetField.get(instance);
            // A value that is not a class_276, including null, yields null.
            return originalTarget instanceof class_276 framebuffer ? framebuffer : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static void setShouldScale(Object instance, boolean shouldScale) {
        if (instance == null || setShouldScaleMethod == null) {
            return;
        }

        try {
            internalUpdate = true;
            setShouldScaleMethod.invoke(instance, shouldScale);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // A failed reflective call leaves Render Scale unchanged.
        } finally {
            // Reset in finally so a failed invoke cannot leave the cancel exemption switched on.
            internalUpdate = false;
        }
    }

    private static void refreshIgnoreFlag() {
        RenderPassCapture.ignoreRenderScale = captureDepth > 0 || previewCaptureActive;
    }

    @Environment(EnvType.CLIENT)
    public static final class CaptureScope implements AutoCloseable {
        private final boolean restoreActive;
        private boolean closed;

        private CaptureScope(boolean restoreActive) {
            this.restoreActive = restoreActive;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;

            // Clamped at zero so an unbalanced close cannot drive the depth negative.
            captureDepth = Math.max(0, captureDepth - 1);
            refreshIgnoreFlag();

            // While a preview is active, scopes leave scaling off and any restore waits until
            // the preview scope closes when the preview ends.
            if (restoreActive && previewCaptureActive) {
                restoreAfterPreview = true;
            } else if ((restoreActive || restoreAfterPreview) && loaded && !previewCaptureActive) {
                restoreAfterPreview = false;
                setShouldScale(getInstance(), true);
            }
        }
    }
}
