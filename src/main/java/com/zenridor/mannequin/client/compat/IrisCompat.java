/*
 * Connects this mod to the Iris shader mod entirely through reflection, so it loads whether or not
 * Iris is present. A lazy init() resolves the core Iris classes and the optional IrisApi methods;
 * each public entry point calls it first and returns a neutral value when Iris is absent. Shader
 * state is read or toggled through the IrisApi config. Capture support reaches into private
 * pipeline-manager fields: beginBypass/endBypass swap the active pipeline for a cached vanilla
 * one, the immediate bypass flips ImmediateState.bypass, and forceResizeForCurrentFramebuffer
 * resizes Iris render targets and rebuilds whatever depends on their size. Bypass calls nest
 * through depth counters, so each begin needs a matching end.
 */
package com.zenridor.mannequin.client.compat;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.render.compat.RenderDebug;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/**
 * Optional Iris integration for shader toggling and same-frame texture capture.
 * All Iris access is reflective so the mod runs without Iris installed.
 */
@Environment(EnvType.CLIENT)
public final class IrisCompat {

    // ── Reflection refs (populated lazily, null if Iris absent) ────
    private static boolean initialized = false;
    /**
     * Set only when the iris mod is loaded and every core lookup in init() resolved; the IrisApi
     * handles may still be null even when this is true.
     */
    private static boolean irisAvailable = false;

    /**
     * Static Iris methods, invoked with a null receiver; the IrisApi handles below are looked up
     * on runtime classes and are nulled together if any of them fails.
     */
    private static Method getPipelineManagerMethod;
    private static Method getCurrentDimensionMethod;
    private static Method irisApiGetInstanceMethod;
    private static Method irisApiIsShaderPackInUseMethod;
    private static Method irisApiIsRenderingShadowPassMethod;
    private static Method irisApiGetConfigMethod;
    private static Method irisApiConfigAreShadersEnabledMethod;
    private static Method irisApiConfigSetShadersEnabledAndApplyMethod;

    // PipelineManager fields
    private static Method pmGetPipelineMethod;
    /**
     * Private pipeline-manager fields, resolved from the manager's runtime class on the first
     * getPipelineManager call.
     */
    private static Field  pmPipelineField;
    /**
     * Map from dimension key to pipeline; beginBypass writes the vanilla pipeline into it under
     * the current dimension, so lookups by dimension also see the swap.
     */
    private static Field  pmMapField;
    /**
     * Resolved on first use from the runtime class of the first pipeline seen, then reused for
     * later pipelines.
     */
    private static Field irisPipelineRenderTargetsField;
    /**
     * These three flags are all set to true by invalidateIrisDepthCopies.
     */
    private static Field renderTargetsFullClearRequiredField;
    private static Field renderTargetsTranslucentDepthDirtyField;
    private static Field renderTargetsHandDepthDirtyField;
    /**
     * Fallback depth format, used when resolveDepthBufferFormat yields null.
     */
    private static Field renderTargetsCurrentDepthFormatField;
    /**
     * Renderer fields read by rebuildIrisResizeDependents, which recalculates their sizes after an
     * actual resize.
     */
    private static Field irisPipelineBeginRendererField;
    private static Field irisPipelinePrepareRendererField;
    private static Field irisPipelineDeferredRendererField;
    private static Field irisPipelineCompositeRendererField;
    private static Field irisPipelineFinalPassRendererField;
    private static Field irisPipelineShaderStorageBufferHolderField;
    private static Field irisPipelineCustomImagesField;
    /**
     * Clear-pass collections whose framebuffers are destroyed and then replaced with newly created
     * passes on resize.
     */
    private static Field irisPipelineClearPassesFullField;
    private static Field irisPipelineClearPassesField;
    /**
     * Pack directives, passed to resizeIfNeeded and used to build the new clear passes.
     */
    private static Field irisPipelinePackDirectivesField;
    /**
     * The converter is rebuilt with the new size and the color space from IrisVideoSettings, and
     * currentColorSpace is then set to match.
     */
    private static Field irisPipelineColorSpaceConverterField;
    private static Field irisPipelineCurrentColorSpaceField;

    // Iris ImmediateState bypass field
    private static Field immediateStateBypassField;

    // IrisRenderingPipeline class for type checks
    private static Class<?> irisRenderingPipelineClass;
    /**
     * Resize-path handles, filled by the first lazy block of ensureIrisResizeHandles.
     */
    private static Class<?> blaze3dRenderTargetExtClass;
    private static Class<?> glConstClass;
    private static Class<?> depthBufferFormatClass;
    private static Class<?> clearPassCreatorClass;
    private static Class<?> irisVideoSettingsClass;
    private static Method blaze3dGetDepthBufferVersionMethod;
    /**
     * Found by name and parameter count rather than by exact signature; when it is null,
     * resolveDepthBufferFormat returns null.
     */
    private static Method glConstToGlInternalIdMethod;
    private static Method depthBufferFormatFromGlEnumOrDefaultMethod;
    private static Method renderTargetsGetCurrentWidthMethod;
    private static Method renderTargetsGetCurrentHeightMethod;
    private static Method renderTargetsResizeIfNeededMethod;
    private static Method renderTargetsDestroyFramebufferMethod;
    private static Method rendererRecalculateSizesMethod;
    private static Method finalPassRecalculateSwapPassSizeMethod;
    private static Method shaderStorageBufferHolderHasResizedScreenMethod;
    private static Method glImageUpdateNewSizeMethod;
    private static Method packDirectivesGetRenderTargetDirectivesMethod;
    private static Method clearPassCreatorCreateClearPassesMethod;
    private static Method clearPassGetFramebufferMethod;
    private static Method colorSpaceConverterRebuildProgramMethod;

    // Cached vanilla pipeline instance
    private static Class<?> vanillaRPClass;
    /**
     * Built once and shared by every bypass; endBypass also compares map entries against this same
     * instance.
     */
    private static Object vanillaRP;

    /**
     * Guards the one-time resolution of pmPipelineField, pmMapField and pmGetPipelineMethod.
     */
    private static boolean pipelineHandlesInitialized;

    // Bypass state (saved during offscreen capture)
    private static Object savedPipeline;
    /**
     * The dimension key, prior map entry and pipeline are captured by the outermost beginBypass
     * and cleared by the outermost endBypass.
     */
    private static Object savedDimensionKey;
    private static Object savedMapEntry;
    /**
     * With bypassDepth this counts nested begins. Only the outermost begin swaps, and only the end
     * that brings the depth to zero restores.
     */
    private static boolean bypassActive;
    private static int bypassDepth;
    /**
     * Same nesting scheme, applied to the ImmediateState bypass flag.
     */
    private static boolean immediateBypassActive;
    private static int immediateBypassDepth;
    /**
     * Value of ImmediateState.bypass before the outermost beginImmediateBypass, written back by
     * the matching end.
     */
    private static boolean savedImmediateBypass;

    /**
     * Not instantiable; all state is held in static fields.
     */
    private IrisCompat() {}

    // ────────────────────────────────────────────────────────────────────
    // Init — called lazily, safe to call when Iris is absent
    // ────────────────────────────────────────────────────────────────────

    private static void init() {
        if (initialized) return;
        // Marked before any lookup, so a failure below is not retried on later calls and
        // irisAvailable stays false.
        initialized = true;

        // Without the iris mod loaded, every handle stays null and each public method takes its
        // Iris-absent branch.
        if (!FabricLoader.getInstance().isModLoaded("iris")) return;

        try {
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            Class<?> immediateStateClass = Class.forName("net.irisshaders.iris.vertices.ImmediateState");

            // If any of these core lookups throws, the outer catch logs a warning and
            // irisAvailable stays false.
            getPipelineManagerMethod = irisClass.getMethod("getPipelineManager");
            getCurrentDimensionMethod = irisClass.getMethod("getCurrentDimension");
            immediateStateBypassField = immediateStateClass.getField("bypass");

            vanillaRPClass = Class.forName("net.irisshaders.iris.pipeline.VanillaRenderingPipeline");
            irisRenderingPipelineClass = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline");

            // IrisApi is optional. A failure here nulls all six handles together but still lets
            // irisAvailable become true, so callers check each handle before using it.
            try {
                Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApiGetInstanceMethod = irisApiClass.getMethod("getInstance");
                Object irisApi = irisApiGetInstanceMethod.invoke(null);
                // Looked up on the runtime class of the instance that getInstance returns, not on
                // the IrisApi class itself.
                irisApiIsShaderPackInUseMethod = irisApi.getClass().getMethod("isShaderPackInUse");
                irisApiIsRenderingShadowPassMethod = irisApi.getClass().getMethod("isRenderingShadowPass");
                irisApiGetConfigMethod = irisApi.getClass().getMethod("getConfig");
                Object config = irisApiGetConfigMethod.invoke(irisApi);
                irisApiConfigAreShadersEnabledMethod = config.getClass().getMethod("areShadersEnabled");
                irisApiConfigSetShadersEnabledAndApplyMethod = config.getClass().getMethod("setShadersEnabledAndApply", boolean.class);
            } catch (Exception ignored) {
                irisApiGetInstanceMethod = null;
                irisApiIsShaderPackInUseMethod = null;
                irisApiIsRenderingShadowPassMethod = null;
                irisApiGetConfigMethod = null;
                irisApiConfigAreShadersEnabledMethod = null;
                irisApiConfigSetShadersEnabledAndApplyMethod = null;
            }

            irisAvailable = true;
            Mannequin.LOGGER.info("[Mannequin] Iris detected; shader capture bypass ready");
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[Mannequin] Failed to initialise Iris compat: {}", e.getMessage());
            irisAvailable = false;
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // Helpers
    // ────────────────────────────────────────────────────────────────────

    private static Object getPipelineManager() throws ReflectiveOperationException {
        // The manager instance is fetched on every call; the field and method handles are resolved
        // from its class only the first time.
        Object pm = getPipelineManagerMethod.invoke(null);
        if (pipelineHandlesInitialized) return pm;

        Class<?> pmClass = pm.getClass();
        pmPipelineField = pmClass.getDeclaredField("pipeline");
        pmPipelineField.setAccessible(true);
        pmMapField = pmClass.getDeclaredField("pipelinesPerDimension");
        pmMapField.setAccessible(true);
        pmGetPipelineMethod = pmClass.getMethod("getPipeline");
        pipelineHandlesInitialized = true;
        return pm;
    }

    /**
     * Builds the shared vanilla pipeline lazily; if construction throws, vanillaRP stays null and
     * the next call tries again.
     */
    private static Object getOrCreateVanillaPipeline() throws Exception {
        if (vanillaRP == null) {
            vanillaRP = newVanillaPipelineWithoutWorldSettingsMutation(vanillaRPClass);
        }
        return vanillaRP;
    }

    /**
     * Snapshots every instance field of WorldRenderingSettings.INSTANCE, builds the pipeline with
     * its no-arg constructor, then writes the snapshot back in the finally block. Any field the
     * constructor writes therefore regains its prior value, whether construction succeeds or
     * throws.
     */
    private static Object newVanillaPipelineWithoutWorldSettingsMutation(Class<?> vanillaRPClass) throws Exception {
        Class<?> settingsClass = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
        Field instanceField = settingsClass.getField("INSTANCE");
        Object settings = instanceField.get(null);
        Map<Field, Object> snapshot = snapshotWorldRenderingSettings(settingsClass, settings);

        try {
            return vanillaRPClass.getDeclaredConstructor().newInstance();
        } finally {
            restoreWorldRenderingSettings(settings, snapshot);
        }
    }

    /**
     * Static fields are skipped because only the INSTANCE object's state is restored.
     * getDeclaredFields leaves out fields inherited from superclasses, so those are not captured.
     */
    private static Map<Field, Object> snapshotWorldRenderingSettings(Class<?> settingsClass, Object settings)
            throws IllegalAccessException {
        Map<Field, Object> snapshot = new HashMap<>();
        for (Field field : settingsClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            snapshot.put(field, field.get(settings));
        }
        return snapshot;
    }

    /**
     * Writes each saved value back, nulls included; an exception stops the loop partway and
     * propagates.
     */
    private static void restoreWorldRenderingSettings(Object settings, Map<Field, Object> snapshot)
            throws IllegalAccessException {
        for (Map.Entry<Field, Object> entry : snapshot.entrySet()) {
            entry.getKey().set(settings, entry.getValue());
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // Public API
    // ────────────────────────────────────────────────────────────────────

    /** Returns true if Iris is installed and a shader pack is actively loaded. */
    public static boolean isShaderPackActive() {
        if (!initialized) init();
        if (!irisAvailable) return false;

        // Preferred path: a pack must be in use and the config's enabled flag must be true. If the
        // config handles are missing, a pack in use alone answers true. Any reflective exception
        // falls through to the pipeline check.
        if (irisApiGetInstanceMethod != null && irisApiIsShaderPackInUseMethod != null) {
            try {
                Object irisApi = irisApiGetInstanceMethod.invoke(null);
                boolean inUse = Boolean.TRUE.equals(irisApiIsShaderPackInUseMethod.invoke(irisApi));
                if (!inUse) return false;
                if (irisApiGetConfigMethod == null || irisApiConfigAreShadersEnabledMethod == null) return true;
                Object config = irisApiGetConfigMethod.invoke(irisApi);
                return Boolean.TRUE.equals(irisApiConfigAreShadersEnabledMethod.invoke(config));
            } catch (Exception ignored) {
                // Fall through to pipeline inspection below.
            }
        }

        // Fallback: a pack counts as active when the manager's pipeline field holds an
        // IrisRenderingPipeline; any failure answers false.
        try {
            Object pm = getPipelineManager();
            Object currentPipeline = pmPipelineField.get(pm);
            return irisRenderingPipelineClass != null
                    && irisRenderingPipelineClass.isInstance(currentPipeline);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Reads Iris's shader-enabled config flag, or null when unavailable. */
    public static Boolean areShadersEnabled() {
        // Null means unknown, kept distinct from false: Iris absent, a handle missing, a
        // non-Boolean result, or a failed call (which is logged).
        if (!initialized) init();
        if (!irisAvailable
                || irisApiGetInstanceMethod == null
                || irisApiGetConfigMethod == null
                || irisApiConfigAreShadersEnabledMethod == null) return null;
        try {
            Object irisApi = irisApiGetInstanceMethod.invoke(null);
            Object config = irisApiGetConfigMethod.invoke(irisApi);
            Object enabled = irisApiConfigAreShadersEnabledMethod.invoke(config);
            return enabled instanceof Boolean value ? value : null;
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[Mannequin] Failed to read Iris shader enabled state: {}", e.getMessage());
            return null;
        }
    }

    /** Sets Iris's shader enabled config flag and applies the pipeline change immediately. */
    public static boolean setShadersEnabledAndApply(boolean enabled) {
        // Reports whether the call went through, not the resulting flag. False covers Iris absent,
        // missing handles or a thrown exception, which is logged.
        if (!initialized) init();
        if (!irisAvailable
                || irisApiGetInstanceMethod == null
                || irisApiGetConfigMethod == null
                || irisApiConfigSetShadersEnabledAndApplyMethod == null) return false;
        try {
            Object irisApi = irisApiGetInstanceMethod.invoke(null);
            Object config = irisApiGetConfigMethod.invoke(irisApi);
            irisApiConfigSetShadersEnabledAndApplyMethod.invoke(config, enabled);
            return true;
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[Mannequin] Failed to set Iris shader enabled state to {}: {}", enabled, e.getMessage());
            return false;
        }
    }

    /** True during Iris shadow rendering. */
    public static boolean isRenderingShadowPass() {
        // A missing handle, a null API instance, a non-Boolean result or an exception each answers
        // false.
        if (!initialized) init();
        if (!irisAvailable
                || irisApiGetInstanceMethod == null
                || irisApiIsRenderingShadowPassMethod == null) return false;
        try {
            Object irisApi = irisApiGetInstanceMethod.invoke(null);
            if (irisApi == null) return false;
            Object shadowPass = irisApiIsRenderingShadowPassMethod.invoke(irisApi);
            return shadowPass instanceof Boolean enabled && enabled;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Force Iris's render targets to see the current framebuffer size after a
     * same-frame capture and mark its depth copies dirty.
     */
    public static void restoreAfterOffscreenCapture() {
        // Does nothing without an active pack; exceptions are logged rather than thrown.
        if (!initialized) init();
        if (!irisAvailable || !isShaderPackActive()) return;

        try {
            // Checks the pipeline first, so the resize and invalidation run only when the current
            // pipeline is an IrisRenderingPipeline.
            Object pipeline = getCurrentIrisPipeline();
            if (pipeline == null) return;
            forceResizeForCurrentFramebuffer("restore-offscreen");
            invalidateIrisDepthCopies(pipeline);
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[Mannequin] Failed to restore Iris state after capture: {}", e.getMessage());
        }
    }

    /** Prepare Iris render targets before an offscreen capture writes its main framebuffer. */
    public static void prepareForOffscreenCapture() {
        if (!initialized) init();
        if (!irisAvailable || !isShaderPackActive()) return;
        // The reason string only tags the debug export.
        forceResizeForCurrentFramebuffer("prepare-offscreen");
    }

    /** Force Iris's render target dimensions to match the current main framebuffer. */
    public static void forceResizeForCurrentFramebuffer(String reason) {
        if (!initialized) init();
        if (!irisAvailable || !isShaderPackActive()) return;

        // The GL draw/read framebuffer bindings and the viewport are saved before any Iris call
        // and restored in the finally block. The caller's GL state is therefore put back even
        // after an early return or an exception.
        int savedDrawFbo = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int savedReadFbo = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int[] savedViewport = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, savedViewport);
        try {
            Object pipeline = getCurrentIrisPipeline();
            class_310 client = class_310.method_1551();
            class_276 main = client == null ? null : client.method_1522();
            // Returns early when there is no Iris pipeline, no class_276 from method_1522, or a
            // null method_30278 result, since that value is passed to resizeIfNeeded.
            if (pipeline == null || main == null || main.method_30278() == null) return;

            Object renderTargets = getIrisRenderTargets(pipeline);
            if (renderTargets == null) return;
            // Resolves the resize handles from these runtime classes on first use.
            ensureIrisResizeHandles(renderTargets, pipeline);

            // The old size is read only for the debug export.
            int oldWidth = (Integer) renderTargetsGetCurrentWidthMethod.invoke(renderTargets);
            int oldHeight = (Integer) renderTargetsGetCurrentHeightMethod.invoke(renderTargets);
            // The depth format comes from the format of the method_30278 texture via GlConst and
            // DepthBufferFormat; when that yields null, the targets' own currentDepthFormat is
            // reused.
            Object depthFormat = resolveDepthBufferFormat(main);
            if (depthFormat == null && renderTargetsCurrentDepthFormatField != null) {
                depthFormat = renderTargetsCurrentDepthFormatField.get(renderTargets);
            }

            // The depth-buffer version comes from the Blaze3dRenderTargetExt interface when main
            // implements it, otherwise 0.
            int depthVersion = blaze3dRenderTargetExtClass.isInstance(main)
                    ? ((Number) blaze3dGetDepthBufferVersionMethod.invoke(main)).intValue()
                    : 0;
            // resizeIfNeeded receives the version, the method_30278 texture, field_1482 and
            // field_1481, the depth format and the pack directives. Its Boolean result decides
            // whether dependents are rebuilt, and a null result counts as unchanged.
            boolean changed = Boolean.TRUE.equals(renderTargetsResizeIfNeededMethod.invoke(renderTargets, depthVersion,
                    main.method_30278(), main.field_1482, main.field_1481, depthFormat,
                    irisPipelinePackDirectivesField.get(pipeline)));
            // Depth copies are marked dirty on every call, whether or not the size changed.
            invalidateIrisDepthCopies(pipeline);
            if (changed) {
                // Runs only on an actual resize, passing field_1482 and field_1481 as the width
                // and height for the rebuilt objects.
                rebuildIrisResizeDependents(pipeline, renderTargets, main.field_1482, main.field_1481);
            }

            // The new size is read back after the resize for the export line; a null reason is
            // logged as "capture".
            int newWidth = (Integer) renderTargetsGetCurrentWidthMethod.invoke(renderTargets);
            int newHeight = (Integer) renderTargetsGetCurrentHeightMethod.invoke(renderTargets);
            RenderDebug.exportFramebuffer("iris-force-resize",
                    "{} main={} irisTargets={}x{} -> {}x{} changed={} gl={}",
                    reason == null ? "capture" : reason,
                    RenderDebug.framebuffer(main),
                    oldWidth, oldHeight, newWidth, newHeight, changed,
                    RenderDebug.glState());
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[Mannequin] Failed to force Iris capture resize: {}", e.getMessage());
        } finally {
            // Runs on every path, including the early returns inside the try block.
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, savedDrawFbo);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, savedReadFbo);
            GL11C.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // Bypass api
    // ────────────────────────────────────────────────────────────────────

    /**
     * Temporarily swap the Iris pipeline to vanilla-only so auxiliary
     * offscreen renders do not run through the active shader pack.
     */
    public static void beginBypass() {
        // Lazy init, then returns when Iris is absent; unlike endBypass, this method can trigger
        // init.
        if (!initialized) init();
        if (!irisAvailable) return;

        // A nested call only raises the depth and keeps the outer snapshot. Example: begin, begin,
        // end, end swaps once and restores on the second end.
        if (bypassActive) {
            bypassDepth++;
            return;
        }

        try {
            Object pm = getPipelineManager();
            Object currentPipeline = pmPipelineField.get(pm);

            // There is nothing to swap unless the manager holds an IrisRenderingPipeline;
            // bypassActive stays false, so the matching endBypass returns at once.
            if (irisRenderingPipelineClass == null || !irisRenderingPipelineClass.isInstance(currentPipeline)) {
                // Already vanilla or no pipeline yet — nothing to bypass.
                return;
            }

            // Snapshot
            savedPipeline = currentPipeline;
            // The current dimension keys the per-dimension map. Its prior entry, possibly null, is
            // kept so endBypass can either put it back or remove the vanilla entry.
            savedDimensionKey = getCurrentDimensionMethod.invoke(null);
            Map<?, ?> map = (Map<?, ?>) pmMapField.get(pm);
            savedMapEntry = ((Map) map).get(savedDimensionKey);

            // Swap to vanilla
            Object bypassPipeline = getOrCreateVanillaPipeline();
            ((Map) map).put(savedDimensionKey, bypassPipeline);
            // Both the map entry and the pipeline field are swapped, so readers of either one see
            // the vanilla pipeline.
            pmPipelineField.set(pm, bypassPipeline);

            // Set only after the swap succeeds, with the depth starting at one.
            bypassActive = true;
            bypassDepth = 1;
        } catch (Exception e) {
            // On failure the snapshot is dropped and bypassActive stays false, so the matching end
            // does nothing.
            Mannequin.LOGGER.warn("[Mannequin] Iris shader bypass begin failed: {}", e.getMessage());
            savedPipeline = null;
            savedDimensionKey = null;
            savedMapEntry = null;
            bypassDepth = 0;
        }
    }

    /** Restore the original Iris pipeline after a bypass capture. */
    public static void endBypass() {
        // Extra ends are ignored, as are ends that follow a begin which swapped nothing.
        if (!bypassActive || bypassDepth <= 0) return;
        bypassDepth--;
        // Inner ends only decrement the depth; the outer end performs the restore.
        if (bypassDepth > 0) return;
        bypassActive = false;

        try {
            Object pm = getPipelineManager();
            Map<?, ?> map = (Map<?, ?>) pmMapField.get(pm);

            // Puts back the prior map entry. If there was none, the key is removed only while it
            // still maps to the cached vanilla pipeline, so an entry stored under that key in the
            // meantime is left alone.
            if (savedDimensionKey != null && savedMapEntry != null) {
                ((Map) map).put(savedDimensionKey, savedMapEntry);
            } else if (savedDimensionKey != null) {
                ((Map) map).remove(savedDimensionKey, vanillaRP);
            }
            // Restores the manager's pipeline field from the snapshot.
            if (savedPipeline != null) {
                pmPipelineField.set(pm, savedPipeline);
            }
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[Mannequin] Iris shader bypass end failed: {}", e.getMessage());
        } finally {
            // The snapshot is cleared whatever happens, so a failed restore is not retried.
            savedPipeline = null;
            savedDimensionKey = null;
            savedMapEntry = null;
            bypassDepth = 0;
        }
    }

    /**
     * Temporarily force Iris's immediate-mode state into bypass mode.
     */
    public static void beginImmediateBypass() {
        if (!initialized) init();
        if (!irisAvailable || immediateStateBypassField == null) return;

        if (immediateBypassActive) {
            immediateBypassDepth++;
            return;
        }

        try {
            // The previous flag is saved before forcing it to true, so a flag that was already
            // true stays true after the end.
            savedImmediateBypass = immediateStateBypassField.getBoolean(null);
            immediateStateBypassField.setBoolean(null, true);
            immediateBypassActive = true;
            immediateBypassDepth = 1;
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[Mannequin] Iris immediate bypass begin failed: {}", e.getMessage());
            // On failure immediateBypassActive stays false, so the matching end does nothing.
            immediateBypassDepth = 0;
        }
    }

    /**
     * Mirrors beginImmediateBypass: only the end that drops the depth to zero writes the saved
     * flag back.
     */
    public static void endImmediateBypass() {
        if (!immediateBypassActive || immediateBypassDepth <= 0) return;
        immediateBypassDepth--;
        if (immediateBypassDepth > 0) return;
        immediateBypassActive = false;

        try {
            immediateStateBypassField.setBoolean(null, savedImmediateBypass);
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[Mannequin] Iris immediate bypass end failed: {}", e.getMessage());
        } finally {
            savedImmediateBypass = false;
            immediateBypassDepth = 0;
        }
    }

    /** Both bypasses at once, for the whole picking frame; ends in reverse order. */
    public static void beginPickingBypass() {
        // Pipeline swap first, then the immediate flag; each keeps its own depth counter, so
        // either one may already be active.
        beginBypass();
        beginImmediateBypass();
    }

    public static void endPickingBypass() {
        // Undoes the two bypasses in the reverse order of beginPickingBypass.
        endImmediateBypass();
        endBypass();
    }

    /**
     * Two lazy blocks. The first resolves class-level handles and runs while
     * renderTargetsGetCurrentWidthMethod is null; the second reads the pipeline's private fields
     * and runs while irisPipelineBeginRendererField is null. Both use the runtime classes of the
     * first objects passed in.
     */
    private static void ensureIrisResizeHandles(Object renderTargets, Object pipeline)
            throws ReflectiveOperationException {
        Class<?> renderTargetsClass = renderTargets.getClass();
        Class<?> pipelineClass = pipeline.getClass();
        if (renderTargetsGetCurrentWidthMethod == null) {
            renderTargetsGetCurrentWidthMethod = renderTargetsClass.getMethod("getCurrentWidth");
            renderTargetsGetCurrentHeightMethod = renderTargetsClass.getMethod("getCurrentHeight");
            renderTargetsCurrentDepthFormatField = accessibleField(renderTargetsClass, "currentDepthFormat");

            blaze3dRenderTargetExtClass = Class.forName("net.irisshaders.iris.targets.Blaze3dRenderTargetExt");
            blaze3dGetDepthBufferVersionMethod = blaze3dRenderTargetExtClass.getMethod("iris$getDepthBufferVersion");

            glConstClass = Class.forName("com.mojang.blaze3d.opengl.GlConst");
            // Matched by name with a single parameter, so the parameter type need not be named
            // here; a null result disables depth-format resolution.
            glConstToGlInternalIdMethod = findMethodByName(glConstClass, "toGlInternalId", 1);

            depthBufferFormatClass = Class.forName("net.irisshaders.iris.gl.texture.DepthBufferFormat");
            depthBufferFormatFromGlEnumOrDefaultMethod = depthBufferFormatClass.getMethod("fromGlEnumOrDefault", int.class);

            // Parameter types are int, GpuTexture, two ints, DepthBufferFormat and PackDirectives,
            // in the order forceResizeForCurrentFramebuffer passes them.
            renderTargetsResizeIfNeededMethod = renderTargetsClass.getMethod("resizeIfNeeded",
                    int.class, Class.forName("com.mojang.blaze3d.textures.GpuTexture"),
                    int.class, int.class, depthBufferFormatClass,
                    Class.forName("net.irisshaders.iris.shaderpack.properties.PackDirectives"));
            renderTargetsDestroyFramebufferMethod = renderTargetsClass.getMethod("destroyFramebuffer",
                    Class.forName("net.irisshaders.iris.gl.framebuffer.GlFramebuffer"));
            rendererRecalculateSizesMethod = Class.forName("net.irisshaders.iris.pipeline.CompositeRenderer")
                    .getMethod("recalculateSizes");
            finalPassRecalculateSwapPassSizeMethod = Class.forName("net.irisshaders.iris.pipeline.FinalPassRenderer")
                    .getMethod("recalculateSwapPassSize");
            shaderStorageBufferHolderHasResizedScreenMethod = Class.forName("net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder")
                    .getMethod("hasResizedScreen", int.class, int.class);
            glImageUpdateNewSizeMethod = Class.forName("net.irisshaders.iris.gl.image.GlImage")
                    .getMethod("updateNewSize", int.class, int.class);
            clearPassCreatorClass = Class.forName("net.irisshaders.iris.targets.ClearPassCreator");
            clearPassGetFramebufferMethod = Class.forName("net.irisshaders.iris.targets.ClearPass")
                    .getMethod("getFramebuffer");
            packDirectivesGetRenderTargetDirectivesMethod = Class.forName("net.irisshaders.iris.shaderpack.properties.PackDirectives")
                    .getMethod("getRenderTargetDirectives");
            clearPassCreatorCreateClearPassesMethod = clearPassCreatorClass.getMethod("createClearPasses",
                    renderTargetsClass, boolean.class,
                    Class.forName("net.irisshaders.iris.shaderpack.properties.PackRenderTargetDirectives"));
            irisVideoSettingsClass = Class.forName("net.irisshaders.iris.gui.option.IrisVideoSettings");
            colorSpaceConverterRebuildProgramMethod = Class.forName("net.irisshaders.iris.pathways.colorspace.ColorSpaceConverter")
                    .getMethod("rebuildProgram", int.class, int.class,
                            Class.forName("net.irisshaders.iris.pathways.colorspace.ColorSpace"));
        }
        // Resolved from the first pipeline's class and reused for later pipeline instances.
        if (irisPipelineBeginRendererField == null) {
            irisPipelineBeginRendererField = accessibleField(pipelineClass, "beginRenderer");
            irisPipelinePrepareRendererField = accessibleField(pipelineClass, "prepareRenderer");
            irisPipelineDeferredRendererField = accessibleField(pipelineClass, "deferredRenderer");
            irisPipelineCompositeRendererField = accessibleField(pipelineClass, "compositeRenderer");
            irisPipelineFinalPassRendererField = accessibleField(pipelineClass, "finalPassRenderer");
            irisPipelineShaderStorageBufferHolderField = accessibleField(pipelineClass, "shaderStorageBufferHolder");
            irisPipelineCustomImagesField = accessibleField(pipelineClass, "customImages");
            irisPipelineClearPassesFullField = accessibleField(pipelineClass, "clearPassesFull");
            irisPipelineClearPassesField = accessibleField(pipelineClass, "clearPasses");
            irisPipelinePackDirectivesField = accessibleField(pipelineClass, "packDirectives");
            irisPipelineColorSpaceConverterField = accessibleField(pipelineClass, "colorSpaceConverter");
            irisPipelineCurrentColorSpaceField = accessibleField(pipelineClass, "currentColorSpace");
        }
    }

    /**
     * Converts the texture's format to a GL internal id through GlConst, then to a
     * DepthBufferFormat via fromGlEnumOrDefault. Returns null when the texture or either handle is
     * missing.
     */
    private static Object resolveDepthBufferFormat(class_276 framebuffer) throws ReflectiveOperationException {
        if (framebuffer.method_30278() == null) return null;
        if (glConstToGlInternalIdMethod == null || depthBufferFormatFromGlEnumOrDefaultMethod == null) return null;
        Object format = framebuffer.method_30278().getFormat();
        int glFormat = ((Number) glConstToGlInternalIdMethod.invoke(null, format)).intValue();
        return depthBufferFormatFromGlEnumOrDefaultMethod.invoke(null, glFormat);
    }

    /**
     * Rebuild order: renderer sizes, swap pass, SSBO holder, custom images, clear passes, color
     * converter. Clear-pass framebuffers are destroyed before the new passes are created from the
     * resized targets and stored back into the pipeline.
     */
    private static void rebuildIrisResizeDependents(Object pipeline, Object renderTargets, int width, int height)
            throws ReflectiveOperationException {
        // A null renderer makes invoke throw, which aborts the remaining steps; the exception
        // reaches the handler in forceResizeForCurrentFramebuffer.
        rendererRecalculateSizesMethod.invoke(irisPipelineBeginRendererField.get(pipeline));
        rendererRecalculateSizesMethod.invoke(irisPipelinePrepareRendererField.get(pipeline));
        rendererRecalculateSizesMethod.invoke(irisPipelineDeferredRendererField.get(pipeline));
        rendererRecalculateSizesMethod.invoke(irisPipelineCompositeRendererField.get(pipeline));
        finalPassRecalculateSwapPassSizeMethod.invoke(irisPipelineFinalPassRendererField.get(pipeline));

        Object ssboHolder = irisPipelineShaderStorageBufferHolderField.get(pipeline);
        // The SSBO holder may be absent; it is told the new size only when present.
        if (ssboHolder != null) shaderStorageBufferHolderHasResizedScreenMethod.invoke(ssboHolder, width, height);

        Object customImages = irisPipelineCustomImagesField.get(pipeline);
        // Only a Collection of images is resized; any other value, null included, is skipped.
        if (customImages instanceof Collection<?> images) {
            for (Object image : images) {
                glImageUpdateNewSizeMethod.invoke(image, width, height);
            }
        }

        // Old framebuffers from both clear-pass sets are destroyed before the new sets replace
        // them.
        destroyClearPassFramebuffers(renderTargets, irisPipelineClearPassesFullField.get(pipeline));
        destroyClearPassFramebuffers(renderTargets, irisPipelineClearPassesField.get(pipeline));
        Object packDirectives = irisPipelinePackDirectivesField.get(pipeline);
        Object renderTargetDirectives = packDirectivesGetRenderTargetDirectivesMethod.invoke(packDirectives);
        // The full set is built with true and the partial set with false, both from the same
        // render-target directives.
        Object full = clearPassCreatorCreateClearPassesMethod.invoke(null, renderTargets, true, renderTargetDirectives);
        Object partial = clearPassCreatorCreateClearPassesMethod.invoke(null, renderTargets, false, renderTargetDirectives);
        irisPipelineClearPassesFullField.set(pipeline, full);
        irisPipelineClearPassesField.set(pipeline, partial);

        // The color space is read from the public static field on IrisVideoSettings. The converter
        // is rebuilt and the pipeline's current color space updated only when both are non-null.
        Object colorSpace = irisVideoSettingsClass.getField("colorSpace").get(null);
        Object converter = irisPipelineColorSpaceConverterField.get(pipeline);
        if (converter != null && colorSpace != null) {
            colorSpaceConverterRebuildProgramMethod.invoke(converter, width, height, colorSpace);
            irisPipelineCurrentColorSpaceField.set(pipeline, colorSpace);
        }
    }

    private static void destroyIrisFramebuffer(Object renderTargets, Object framebuffer) {
        if (renderTargets == null || framebuffer == null || renderTargetsDestroyFramebufferMethod == null) return;
        try {
            renderTargetsDestroyFramebufferMethod.invoke(renderTargets, framebuffer);
        } catch (Exception ignored) {
            // Best-effort cleanup only.
        }
    }

    /**
     * Non-Iterable values, null included, are skipped. Each pass's framebuffer is handed to the
     * render targets for destruction, and any exception propagates to the caller.
     */
    private static void destroyClearPassFramebuffers(Object renderTargets, Object clearPasses)
            throws ReflectiveOperationException {
        if (!(clearPasses instanceof Iterable<?> passes)) return;
        for (Object clearPass : passes) {
            Object framebuffer = clearPassGetFramebufferMethod.invoke(clearPass);
            renderTargetsDestroyFramebufferMethod.invoke(renderTargets, framebuffer);
        }
    }

    /**
     * getPipeline must return an Optional. An empty Optional, a non-Optional value or a non-Iris
     * pipeline gives null, so callers proceed only with an IrisRenderingPipeline.
     */
    private static Object getCurrentIrisPipeline() throws ReflectiveOperationException {
        Object pm = getPipelineManager();
        Object optionalPipeline = pmGetPipelineMethod.invoke(pm);
        if (!(optionalPipeline instanceof Optional<?> optional) || optional.isEmpty()) return null;
        Object pipeline = optional.get();
        return irisRenderingPipelineClass != null && irisRenderingPipelineClass.isInstance(pipeline)
                ? pipeline : null;
    }

    /**
     * Sets the full-clear flag and both depth-dirty flags on the pipeline's render targets; the
     * three handles are resolved together from the targets' class on first use.
     */
    private static void invalidateIrisDepthCopies(Object pipeline) throws ReflectiveOperationException {
        Object renderTargets = getIrisRenderTargets(pipeline);
        if (renderTargets == null) return;
        if (renderTargetsFullClearRequiredField == null) {
            Class<?> renderTargetsClass = renderTargets.getClass();
            renderTargetsFullClearRequiredField = accessibleField(renderTargetsClass, "fullClearRequired");
            renderTargetsTranslucentDepthDirtyField = accessibleField(renderTargetsClass, "translucentDepthDirty");
            renderTargetsHandDepthDirtyField = accessibleField(renderTargetsClass, "handDepthDirty");
        }
        renderTargetsFullClearRequiredField.setBoolean(renderTargets, true);
        renderTargetsTranslucentDepthDirtyField.setBoolean(renderTargets, true);
        renderTargetsHandDepthDirtyField.setBoolean(renderTargets, true);
    }

    /**
     * Resolved from the first pipeline's class and cached for later calls.
     */
    private static Object getIrisRenderTargets(Object pipeline) throws ReflectiveOperationException {
        if (irisPipelineRenderTargetsField == null) {
            irisPipelineRenderTargetsField = accessibleField(pipeline.getClass(), "renderTargets");
        }
        return irisPipelineRenderTargetsField.get(pipeline);
    }

    /**
     * Finds only fields declared directly on owner; an inherited field throws
     * NoSuchFieldException.
     */
    private static Field accessibleField(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Scans public methods, inherited ones included, and returns the first match by name and
     * parameter count, or null when none matches. Overloads with the same count are picked in
     * getMethods order, which Java does not specify.
     */
    private static Method findMethodByName(Class<?> type, String name, int parameterCount) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        return null;
    }
}
