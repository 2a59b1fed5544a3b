/*
 * Provides opt-in diagnostic logging for the capture pipeline, plus string formatters for capture
 * contexts, framebuffers, GL state, textures and depth buffers. Two system properties, read once
 * at class load, gate the general log methods and the export-framebuffer methods separately. When
 * a gate is off, its methods return before counting anything. Each key gets its own counter in a
 * shared concurrent map: the info-level methods stop printing after a per-key limit, the warn
 * variants print every time, and every line is prefixed with the key and its running count.
 */
package com.zenridor.mannequin.client.render.compat;

import com.zenridor.mannequin.Mannequin;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10868;
import net.minecraft.class_276;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

@Environment(EnvType.CLIENT)
public final class RenderDebug {
    /**
     * Parsed once when the class loads, so the property must be set at JVM start; changing it
     * later has no effect.
     */
    public static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("mannequin.renderDebug", "false"));
    public static final boolean EXPORT_FRAMEBUFFER_ENABLED =
        Boolean.parseBoolean(System.getProperty("mannequin.exportFramebufferDebug", "false"));
    private static final Map<String, AtomicInteger> COUNTS = new ConcurrentHashMap<>();

    private RenderDebug() {
    }

    public static void log(String key, String message, Object... args) {
        logLimited(key, 200, message, args);
    }

    public static void logLimited(String key, int limit, String message, Object... args) {
        if (!ENABLED) {
            return;
        }

        // computeIfAbsent with an AtomicInteger gives each key a thread-safe counter. The count
        // keeps rising past the limit, so with limit 200 calls 1 to 200 print and every later call
        // is dropped.
        int count = COUNTS.computeIfAbsent(key, ignored -> new AtomicInteger()).incrementAndGet();
        if (count <= limit) {
            // The caller's message follows a prefix with two placeholders, which prepend fills
            // with the key and count ahead of the caller's arguments.
            Mannequin.LOGGER.info("[RenderDebug:{}#{}] " + message, prepend(key, count, args));
        }
    }

    public static void warn(String key, String message, Object... args) {
        if (!ENABLED) {
            return;
        }

        // The "warn:" prefix keeps warning counts apart from log counts on the same key. The count
        // is printed, but no limit applies.
        int count = COUNTS.computeIfAbsent("warn:" + key, ignored -> new AtomicInteger()).incrementAndGet();
        Mannequin.LOGGER.warn("[RenderDebug:{}#{}] " + message, prepend(key, count, args));
    }

    public static void exportFramebuffer(String key, String message, Object... args) {
        exportFramebufferLimited(key, 500, message, args);
    }

    public static void exportFramebufferLimited(String key, int limit, String message, Object... args) {
        if (!EXPORT_FRAMEBUFFER_ENABLED) {
            return;
        }

        // The "export-fb:" namespace gives export messages counters and limits independent of
        // log() calls that share a key.
        int count = COUNTS.computeIfAbsent("export-fb:" + key, ignored -> new AtomicInteger()).incrementAndGet();
        if (count <= limit) {
            Mannequin.LOGGER.info("[ExportFramebuffer:{}#{}] " + message, prepend(key, count, args));
        }
    }

    public static void exportFramebufferWarn(String key, String message, Object... args) {
        if (!EXPORT_FRAMEBUFFER_ENABLED) {
            return;
        }

        int count = COUNTS.computeIfAbsent("export-fb-warn:" + key, ignored -> new AtomicInteger()).incrementAndGet();
        Mannequin.LOGGER.warn("[ExportFramebuffer:{}#{}] " + message, prepend(key, count, args));
    }

    public static String context(CaptureRenderContext context) {
        if (context == null) {
            return "context=null";
        }
        return "name=" + context.name()
            + ", sky=" + context.suppressSky()
            + ", clouds=" + context.suppressClouds()
            + ", terrain=" + context.suppressTerrain()
            + ", terrainDepthOnly=" + context.terrainDepthOnly()
            + ", entities=" + context.entityFilter()
            + ", part=" + context.partColorPass()
            + ", shading=" + context.suppressShading()
            + ", ao=" + context.suppressBlockAmbientOcclusion()
            + ", mesh=" + context.suppressBlockMeshShading()
            + ", fullbright=" + context.forceFullBrightLightmap()
            + ", captureDepth=" + context.captureDepth()
            + ", lenientDepth=" + context.lenientDepthCapture()
            + ", shader=" + context.shaderPolicy()
            + ", far=" + context.farTerrainPolicy()
            + ", suppressFar=" + context.suppressesFarTerrain();
    }

    public static String framebuffer(class_276 framebuffer) {
        if (framebuffer == null) {
            return "fb=null";
        }
        // The identity hash distinguishes framebuffer instances that report the same field_1482 x
        // field_1481 size.
        return "fb@" + Integer.toHexString(System.identityHashCode(framebuffer))
            + " " + framebuffer.field_1482 + "x" + framebuffer.field_1481
            + " color=" + texture(framebuffer.method_30277())
            + " depth=" + texture(framebuffer.method_30278());
    }

    public static String glState() {
        int[] viewport = new int[4];
        // These are live OpenGL queries, so this must run on a thread with a current GL context.
        // The output lists viewport x,y, then width x height, then the draw and read framebuffer
        // bindings.
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
        return "viewport=" + viewport[0] + "," + viewport[1] + " " + viewport[2] + "x" + viewport[3]
            + ", drawFbo=" + GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING)
            + ", readFbo=" + GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
    }

    public static String texture(GpuTexture texture) {
        if (texture == null) {
            return "null";
        }
        // A class_10868 is printed as gl# followed by its method_68427 value; any other texture is
        // shown by class name and identity hash.
        if (texture instanceof class_10868 glTexture) {
            return "gl#" + glTexture.method_68427();
        }
        return texture.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(texture));
    }

    public static String depthStats(float[] depth, int width, int height) {
        if (depth == null) {
            return "depth=null";
        }
        if (depth.length == 0) {
            return "depth=len0";
        }

        // At most 4096 evenly spaced entries are inspected, keeping the cost bounded for large
        // buffers.
        int samples = Math.min(depth.length, 4096);
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        int sky = 0;
        int zero = 0;
        int finite = 0;
        for (int sample = 0; sample < samples; sample++) {
            // Spreads the samples from index 0 to length - 1 inclusive; for example, length 10000
            // with 4096 samples maps sample 4095 to 9999. The long cast avoids int overflow: at
            // length 2073600 the product 4095 * 2073599 is about 8.5 billion. Math.max keeps the
            // divisor at 1 when only one sample is taken.
            int index = (int)((long)sample * (depth.length - 1) / Math.max(samples - 1, 1));
            float value = depth[index];
            // Non-finite entries are skipped. If none are finite, min and max stay at positive and
            // negative infinity in the output.
            if (!Float.isFinite(value)) {
                continue;
            }
            finite++;
            if (value < min) {
                min = value;
            }
            if (value > max) {
                max = value;
            }
            if (value <= 0.0f) {
                zero++;
            }
            // zero and sky are independent tallies, with 0.999999 as the sky threshold.
            if (value >= 0.999999f) {
                sky++;
            }
        }

        // width and height appear only in the text; sampling uses depth.length alone.
        return "depth=" + width + "x" + height
            + ", len=" + depth.length
            + ", sample=" + samples
            + ", finite=" + finite
            + ", min=" + min
            + ", max=" + max
            + ", zero=" + zero
            + ", sky=" + sky;
    }

    /**
     * Builds the argument array that starts with the key and count; a null args is treated as
     * empty.
     */
    private static Object[] prepend(String key, int count, Object[] args) {
        Object[] out = new Object[(args == null ? 0 : args.length) + 2];
        out[0] = key;
        out[1] = count;
        if (args != null) {
            System.arraycopy(args, 0, out, 2, args.length);
        }
        return out;
    }
}
