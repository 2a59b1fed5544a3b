package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

/**
 * Central toggle panel for the specialized capture passes used by Mannequin.
 * Most entries here opt the capture out of one rendering feature or effect.
 */
@Environment(EnvType.CLIENT)
public final class RenderPassCapture {

    /**
     * Not instantiable; every field and method is static, shared by all capture passes.
     */
    private RenderPassCapture() {}

    /** When true, logs all depth-capture diagnostics (set via the mannequin.debugExportDepth system property). */
    public static final boolean DEBUG_EXPORT_DEPTH =
            Boolean.getBoolean("mannequin.debugExportDepth");

    /**
     * Enables debugDepth logging for the current capture even when the mannequin.debugExportDepth
     * property is off.
     */
    public static volatile boolean debugDepthThisCapture = false;
    public static volatile boolean suppressSky = false;
    public static volatile boolean suppressClouds = false;
    /** Suppresses all chunk terrain rendering. */
    public static volatile boolean suppressTerrain = false;
    /** Suppresses only the far terrain pass. */
    public static volatile boolean suppressFarTerrain = false;
    /** When true, suppress rendering of particle quads and weather (rain/snow). */
    public static volatile boolean suppressParticles = false;
    /** Renders terrain for depth/occlusion only, without the shaded translucent pass. */
    public static volatile boolean terrainDepthOnly = false;
    /**
     * When true, the entity renderers draw ONLY mannequin entities — vanilla entities (mobs, items,
     * vehicles, etc.) are skipped.
     */
    public static volatile boolean renderOnlyMannequins = false;
    /** Entity id to render exclusively; -1 when unset. */
    public static volatile int renderOnlyEntityId = -1;
    /** When true, suppress all entity rendering. */
    public static volatile boolean suppressAllEntities = false;
    /** Suppresses mannequin renderers. */
    public static volatile boolean suppressMannequins = false;
    /** Armed before mannequin-only depth capture. */
    public static volatile boolean captureDepthThisFrame = false;
    public static volatile boolean lenientDepthCapture = false;

    /** Set to true while the part colour pass is executing. */
    public static volatile boolean partColorPassActive = false;
    /** Set to true while GpuPartPicker renders its picking pass. */
    public static volatile boolean pixelPickingPassActive = false;
    /** True while a capture must render unscaled by the Render Scale mod. */
    public static volatile boolean ignoreRenderScale = false;

    /** When true, suppress all shading/lighting so the render outputs a uniform flat colour. */
    public static volatile boolean suppressShading = false;
    /** Disables block ambient occlusion inputs while keeping other terrain lighting. */
    public static volatile boolean suppressBlockAmbientOcclusion = false;
    /** Disables chunk/terrain mesh shade arrays while keeping smooth-lighting brightness. */
    public static volatile boolean suppressBlockMeshShading = false;
    /** Forces a full-bright lightmap; also makes {@link #shouldBypassShadersThisFrame()} return true. */
    public static volatile boolean forceFullBrightLightmap = false;
    public static volatile boolean temporaryEnvironmentSunLock = false;
    /**
     * When true, global shader bypassing is active. {@link #shouldBypassShadersThisFrame()} returns true
     * and all shader-dependent render paths should skip shader setup.
     */
    public static volatile boolean bypassShaders = false;
    /** When true, enchantment glint animation is held at {@link #frozenGlintTimeMs}. */
    public static volatile boolean freezeGlintAnimation = false;
    /** The millisecond timestamp to pin glint animation to while {@link #freezeGlintAnimation} is true. */
    public static volatile long frozenGlintTimeMs = 0L;
    /** When true, depth-capture frames also bypass world shaders. */
    public static volatile boolean bypassShadersForDepthCapture = false;
    /** Raw depth buffer captured mid-frame. */
    public static volatile float[] capturedDepth = null;
    /**
     * Width and height of capturedDepth, reported alongside it in the depth log lines.
     */
    public static volatile int capturedDepthW = 0;
    public static volatile int capturedDepthH = 0;
    /**
     * Stays NaN until a far plane is recorded.
     */
    public static volatile float capturedDepthFarPlane = Float.NaN;
    /**
     * These three strings are only diagnostics. The note* methods write them, and later disarm and
     * consume log lines read them back.
     */
    public static volatile String lastDepthArmContext = "idle";
    public static volatile String lastDepthCaptureSource = "none";
    public static volatile String lastDepthCaptureStatus = "none";
    /** Mid-frame world-colour snapshot. */
    public static volatile class_1011 capturedColor = null;

    /**
     * Depth capture bypasses shaders only when it is armed and bypassShadersForDepthCapture is
     * also set. Any other listed flag alone is enough.
     */
    public static boolean shouldBypassShadersThisFrame() {
        return bypassShaders
            || partColorPassActive
            || suppressShading
            || forceFullBrightLightmap
            || (captureDepthThisFrame && bypassShadersForDepthCapture);
    }

    /**
     * Only records diagnostics. It does not set captureDepthThisFrame, lenientDepthCapture or
     * bypassShadersForDepthCapture; lenient and bypass are only logged. Source and status are
     * reset so stale results from an earlier capture are not reported.
     */
    public static void noteDepthArm(String context, boolean lenient, boolean bypassShadersForCapture) {
        lastDepthArmContext = context;
        lastDepthCaptureSource = "armed";
        lastDepthCaptureStatus = "awaiting capture";
        debugDepth("arm", context + ", lenient=" + lenient + ", bypassShaders=" + bypassShadersForCapture);
    }

    /**
     * Keeps the last source so the log shows what had been captured before disarming.
     */
    public static void noteDepthDisarm(String reason) {
        lastDepthCaptureStatus = reason;
        debugDepth("disarm", reason + ", lastArm=" + lastDepthArmContext + ", lastSource=" + lastDepthCaptureSource);
    }

    /**
     * On rejection the status holds the detail text, so a later consume log shows why no depth was
     * accepted.
     */
    public static void noteDepthCaptureResult(String source, float[] depth, int w, int h, boolean accepted, String detail) {
        lastDepthCaptureSource = source;
        lastDepthCaptureStatus = accepted ? "captured" : detail;
        debugDepth(source, (accepted ? "captured" : "rejected") + ", reason=" + detail + ", size=" + w + "x" + h + ", stats=" + summarizeDepth(depth));
    }

    /**
     * depth may be null; this logs "no depth available" instead of failing.
     */
    public static void noteDepthConsume(String consumer, float[] depth, int w, int h) {
        debugDepth(consumer, (depth == null ? "no depth available" : "consumed depth") + ", size=" + w + "x" + h + ", source=" + lastDepthCaptureSource + ", status=" + lastDepthCaptureStatus + ", stats=" + summarizeDepth(depth));
    }

    /**
     * Logs when either the system property or the per-capture flag is set.
     */
    public static void debugDepth(String stage, String message) {
        if (!DEBUG_EXPORT_DEPTH && !debugDepthThisCapture) {
            return;
        }
        Mannequin.LOGGER.info("[ExportDepth] {} | {}", stage, message);
    }

    private static String summarizeDepth(float[] depth) {
        if (depth == null || depth.length == 0) {
            return "null";
        }
        // At most 256 values are sampled, spread evenly from first to last. For length 1000, idx =
        // i * 999 / 255, so i = 255 reads index 999.
        int sample = Math.min(depth.length, 256);
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        int nonZero = 0;
        int nearOne = 0;
        for (int i = 0; i < sample; i++) {
            // The long cast keeps i * (length - 1) from overflowing int on large buffers. The
            // max(…, 1) avoids dividing by zero when length is 1.
            int idx = (int) ((long) i * (depth.length - 1) / Math.max(sample - 1, 1));
            float value = depth[idx];
            if (value < min) {
                min = value;
            }
            if (value > max) {
                max = value;
            }
            if (value != 0.0f) {
                nonZero++;
            }
            if (value >= 0.999f) {
                nearOne++;
            }
        }
        int mid = depth.length / 2;
        return "min=" + min
                + ", max=" + max
                + ", sampledNonZero=" + nonZero + "/" + sample
                + ", sampledNearOne=" + nearOne + "/" + sample
                + ", first=" + depth[0]
                + ", mid=" + depth[mid]
                + ", last=" + depth[depth.length - 1];
    }
}
