/*
 * Reaches into the Voxy mod through reflection, loading its classes by name instead of linking to
 * them directly. The first call to initialize, made directly or through any public query, checks
 * whether Voxy is loaded and looks up the needed Voxy methods and fields once. Any member that
 * cannot be found stays null, and the feature that depends on it does nothing. During a capture,
 * beginCapture either clears Voxy's depth framebuffers for contexts that hide terrain, or adds a
 * key to Voxy's FREX set for contexts that keep far terrain; endCapture removes the key once the
 * outermost capture ends. Reflective errors are swallowed and become false or a default value.
 */
package com.zenridor.mannequin.client.render.compat;

import com.zenridor.mannequin.Mannequin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class VoxyBridge {
    /**
     * Entry this bridge adds to and removes from Voxy's FREX set. Adding it twice still leaves one
     * copy, so nesting is counted separately in frexCaptureDepth.
     */
    private static final String MANNEQUIN_EXPORT_FREX_KEY = "mannequin_export";

    /**
     * Set before any lookup, so the body of initialize runs once even if the lookups then fail.
     */
    private boolean initialized;
    private boolean loaded;
    /**
     * Reflective handles resolved in initialize. Each may be null when Voxy is absent or the
     * member was not found, so callers check for null before use.
     */
    private Method isFrexActiveMethod;
    private Method disableSodiumChunkRenderMethod;
    private Method getRenderSystemMethod;
    private Method depthFramebufferClearMethod;
    private Method renderPropertiesClearDepthMethod;
    private Field frexField;
    private Field renderSystemPipelineField;
    private Field pipelinePropertiesField;
    private Field pipelineFramebufferField;
    private Field pipelineTranslucentFramebufferField;
    /**
     * Number of beginCapture calls that added the FREX key and have not yet been matched by
     * endCapture. The key is removed only when this count drops back to zero.
     */
    private int frexCaptureDepth;
    /**
     * Limits the depth-clear warning to one log line for this instance, because the clear can be
     * attempted on every capture.
     */
    private boolean loggedDepthClearFailure;

    public void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Without Voxy none of the classes below exist, so the lookups are skipped and every
        // handle stays null.
        loaded = FabricLoader.getInstance().isModLoaded("voxy");
        if (!loaded) {
            return;
        }

        // Class.forName with false loads each class without running its static initializer. A
        // missing class throws here and leaves every later handle null, while handles assigned
        // before the failure stay usable.
        try {
            ClassLoader classLoader = VoxyBridge.class.getClassLoader();
            Class<?> voxyClientClass = Class.forName("me.cortex.voxy.client.VoxyClient", false, classLoader);
            Class<?> getRenderSystemClass = Class.forName("me.cortex.voxy.client.core.IGetVoxyRenderSystem", false, classLoader);
            Class<?> voxyRenderSystemClass = Class.forName("me.cortex.voxy.client.core.VoxyRenderSystem", false, classLoader);
            Class<?> abstractPipelineClass = Class.forName("me.cortex.voxy.client.core.AbstractRenderPipeline", false, classLoader);
            Class<?> irisPipelineClass = Class.forName("me.cortex.voxy.client.core.IrisVoxyRenderPipeline", false, classLoader);
            Class<?> depthFramebufferClass = Class.forName("me.cortex.voxy.client.core.rendering.util.DepthFramebuffer", false, classLoader);
            Class<?> renderPropertiesClass = Class.forName("me.cortex.voxy.client.core.RenderProperties", false, classLoader);
            isFrexActiveMethod = findMethod(voxyClientClass, "isFrexActive");
            disableSodiumChunkRenderMethod = findMethod(voxyClientClass, "disableSodiumChunkRender");
            getRenderSystemMethod = findMethod(getRenderSystemClass, "getNullable");
            depthFramebufferClearMethod = findMethod(depthFramebufferClass, "clear", float.class);
            renderPropertiesClearDepthMethod = findMethod(renderPropertiesClass, "clearDepth");
            frexField = findDeclaredField(voxyClientClass, "FREX");
            renderSystemPipelineField = findDeclaredField(voxyRenderSystemClass, "pipeline");
            pipelinePropertiesField = findDeclaredField(abstractPipelineClass, "properties");
            pipelineFramebufferField = findDeclaredField(abstractPipelineClass, "fb");
            pipelineTranslucentFramebufferField = findDeclaredField(irisPipelineClass, "fbTranslucent");
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[Mannequin] Voxy detected but bridge methods were unavailable: {}", e.getMessage());
        }
        Mannequin.LOGGER.info("[Mannequin] Voxy detected");
    }

    public boolean isLoaded() {
        initialize();
        return loaded;
    }

    public boolean isFrexActive() {
        if (!isLoaded() || isFrexActiveMethod == null) {
            return false;
        }
        try {
            // The static method's result is compared with Boolean.TRUE, so a null or non-Boolean
            // return counts as false.
            return Boolean.TRUE.equals(isFrexActiveMethod.invoke(null));
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean disablesSodiumChunkRender() {
        if (!isLoaded() || disableSodiumChunkRenderMethod == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(disableSodiumChunkRenderMethod.invoke(null));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A suppressing context gets its depth textures cleared and never touches the FREX set.
     * Otherwise the key is added only when Voxy is loaded and the context keeps far terrain. The
     * counter rises only if the add actually ran, so a failed add is never matched by a later
     * removal.
     */
    public void beginCapture(CaptureRenderContext context) {
        if (shouldSuppressContext(context)) {
            clearSuppressedIrisDepthTextures();
            return;
        }
        if (!shouldForceFullLoadFor(context)) {
            return;
        }
        if (setFrexActive(true)) {
            frexCaptureDepth++;
        }
    }

    /**
     * With the counter at zero an unmatched call does nothing. Example: two nested beginCapture
     * calls raise the count to 2; the first endCapture lowers it to 1 and keeps the key, and the
     * second lowers it to 0 and removes it.
     */
    public void endCapture() {
        if (frexCaptureDepth <= 0) {
            return;
        }
        frexCaptureDepth--;
        if (frexCaptureDepth == 0) {
            setFrexActive(false);
        }
    }

    /**
     * Drops all nesting at once and removes the key whether or not a capture was open, so the
     * state resets even when begin and end calls were unbalanced.
     */
    public void clearCaptureState() {
        frexCaptureDepth = 0;
        setFrexActive(false);
    }

    /**
     * Same test that beginCapture uses, with the same side effect of clearing Voxy's depth
     * framebuffers when the answer is true.
     */
    public boolean shouldSuppressFor(CaptureRenderContext context) {
        boolean suppressed = shouldSuppressContext(context);
        if (suppressed) {
            clearSuppressedIrisDepthTextures();
        }
        return suppressed;
    }

    public boolean shouldSettleTerrainFor(CaptureRenderContext context) {
        return shouldForceFullLoadFor(context);
    }

    /**
     * A null context yields false here and in shouldSuppressContext, so null triggers neither
     * path.
     */
    private boolean shouldForceFullLoadFor(CaptureRenderContext context) {
        return isLoaded() && context != null && !context.suppressesFarTerrain();
    }

    /**
     * Returns true for any of the three flags even when Voxy is absent. Only the depth clearing
     * that follows checks isLoaded.
     */
    private boolean shouldSuppressContext(CaptureRenderContext context) {
        return context != null
                && (context.suppressesFarTerrain() || context.suppressTerrain() || context.partColorPass());
    }

    /**
     * Follows render system, then pipeline, then framebuffers, and stops quietly at any null link.
     */
    private void clearSuppressedIrisDepthTextures() {
        if (!isLoaded() || getRenderSystemMethod == null || renderSystemPipelineField == null
                || pipelineFramebufferField == null || depthFramebufferClearMethod == null) {
            return;
        }

        try {
            Object renderSystem = getRenderSystemMethod.invoke(null);
            if (renderSystem == null) {
                return;
            }

            Object pipeline = renderSystemPipelineField.get(renderSystem);
            if (pipeline == null) {
                return;
            }

            float clearDepth = resolveClearDepth(pipeline);
            clearDepthFramebuffer(pipelineFramebufferField.get(pipeline), clearDepth);
            // Only pipelines of the class that declares fbTranslucent carry that field. The
            // isInstance test avoids the IllegalArgumentException that Field.get throws for other
            // pipeline classes.
            if (pipelineTranslucentFramebufferField != null
                    && pipelineTranslucentFramebufferField.getDeclaringClass().isInstance(pipeline)) {
                clearDepthFramebuffer(pipelineTranslucentFramebufferField.get(pipeline), clearDepth);
            }
        } catch (Exception e) {
            if (!loggedDepthClearFailure) {
                loggedDepthClearFailure = true;
                Mannequin.LOGGER.warn("[Mannequin] Failed to clear suppressed Voxy depth textures: {}", e.getMessage());
            }
        }
    }

    /**
     * Falls back to 1.0f when the field or method is missing, or when the call fails or returns a
     * non-number. Otherwise the pipeline's own value is used; for example, an Integer 0 becomes
     * 0.0f.
     */
    private float resolveClearDepth(Object pipeline) {
        if (pipeline == null || pipelinePropertiesField == null || renderPropertiesClearDepthMethod == null) {
            return 1.0f;
        }
        try {
            Object properties = pipelinePropertiesField.get(pipeline);
            Object depth = renderPropertiesClearDepthMethod.invoke(properties);
            return depth instanceof Number number ? number.floatValue() : 1.0f;
        } catch (Exception ignored) {
            return 1.0f;
        }
    }

    private void clearDepthFramebuffer(Object depthFramebuffer, float clearDepth) throws ReflectiveOperationException {
        if (depthFramebuffer != null) {
            depthFramebufferClearMethod.invoke(depthFramebuffer, clearDepth);
        }
    }

    /**
     * Edits Voxy's static FREX collection in place. Returns true when the field held a Set and the
     * add or remove ran without error, whether or not the set actually changed.
     */
    @SuppressWarnings("unchecked")
    private boolean setFrexActive(boolean active) {
        if (!isLoaded() || frexField == null) {
            return false;
        }
        try {
            Object value = frexField.get(null);
            if (!(value instanceof Set<?> rawSet)) {
                return false;
            }
            Set<String> frex = (Set<String>) rawSet;
            if (active) {
                frex.add(MANNEQUIN_EXPORT_FREX_KEY);
            } else {
                frex.remove(MANNEQUIN_EXPORT_FREX_KEY);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Looks up public methods only, inherited ones included, and turns a missing method into null
     * instead of an exception.
     */
    private Method findMethod(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Finds fields declared on that exact class, private ones included, and opens them for
     * reflective access. Fields inherited from a superclass are not found.
     */
    private Field findDeclaredField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
