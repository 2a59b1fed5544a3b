package com.zenridor.mannequin.client;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/**
 * Reads GL depth textures by encoding each depth value as a 4-byte RGBA pixel in a
 * temporary framebuffer, then decoding back to float on the CPU.
 *
 * Encoding: the depth d in [0,1) is multiplied by (1, 255, 65025, 16581375), the
 * fractional parts are taken and each component has the next one's carry removed,
 * so R holds the most significant part and A the least.
 *
 * Readback via glGetTexImage(GL_RGBA) into a ByteBuffer, then a weighted sum of the
 * four bytes recovers d.
 */
@Environment(EnvType.CLIENT)
public final class DepthTextureReader {

    /**
     * Not instantiable; all state is static and lives for the GL context's lifetime.
     */
    private DepthTextureReader() {}

    /**
     * Zero means the shader program is not built yet. A failed build leaves it at zero, so every
     * later call retries the compile.
     */
    private static int program       = 0;

    /**
     * Stays -1 until ensureShader links the program.
     */
    private static int uDepthTex = -1;

    // Fullscreen triangle — no vertex buffer needed, uses gl_VertexID
    private static final String VS_SRC =
        "#version 150\n" +
        "out vec2 vUV;\n" +
        "void main() {\n" +
        "    vUV = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);\n" +
        "    gl_Position = vec4(vUV * 2.0 - 1.0, 0.0, 1.0);\n" +
        "}\n";

    // Encodes depth d (float in [0,1)) across 4 RGBA bytes.
    // Sky (d >= 1.0) → white (all 1.0).
    // Decode must match: d = (R + G/255 + B/65025 + A/16581375) / 255
    private static final String FS_SRC =
        "#version 150\n" +
        "uniform sampler2D depthTex;\n" +
        "in vec2 vUV;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "    float d = texture(depthTex, vUV).r;\n" +
        "    if (d >= 1.0) {\n" +
        "        fragColor = vec4(1.0);\n" +
        "        return;\n" +
        "    }\n" +
        "    d = min(d, 0.9999999);\n" +
        "    // Pack float into 4 bytes: R=high, A=low\n" +
        "    vec4 enc = vec4(1.0, 255.0, 65025.0, 16581375.0) * d;\n" +
        "    enc = fract(enc);\n" +
        "    enc -= enc.yzww * vec4(1.0/255.0, 1.0/255.0, 1.0/255.0, 0.0);\n" +
        "    fragColor = enc;\n" +
        "}\n";

    // Decode multipliers matching the encoding: R*(1/1) + G*(1/255) + B*(1/65025) + A*(1/16581375), all /255
    private static final float WEIGHT_R = 1f;
    /**
     * The trailing /255 in read() is applied per term. That turns these into byte weights of
     * 1/255, 1/65025, 1/16581375 and 1/4228250625.
     */
    private static final float WEIGHT_G = 1f / 255f;
    private static final float WEIGHT_B = 1f / 65025f;
    private static final float WEIGHT_A = 1f / 16581375f;

    // =========================================================================
    // Shader setup
    // =========================================================================

    private static boolean ensureShader() {
        // A built program is reused across calls and never deleted here.
        if (program != 0) return true;

        int vs = GL20C.glCreateShader(GL20C.GL_VERTEX_SHADER);
        GL20C.glShaderSource(vs, VS_SRC);
        GL20C.glCompileShader(vs);
        if (GL20C.glGetShaderi(vs, GL20C.GL_COMPILE_STATUS) == 0) {
            GL20C.glDeleteShader(vs);
            return false;
        }

        int fs = GL20C.glCreateShader(GL20C.GL_FRAGMENT_SHADER);
        GL20C.glShaderSource(fs, FS_SRC);
        GL20C.glCompileShader(fs);
        if (GL20C.glGetShaderi(fs, GL20C.GL_COMPILE_STATUS) == 0) {
            GL20C.glDeleteShader(vs);
            GL20C.glDeleteShader(fs);
            return false;
        }

        int p = GL20C.glCreateProgram();
        GL20C.glAttachShader(p, vs);
        GL20C.glAttachShader(p, fs);
        GL20C.glLinkProgram(p);
        // Shaders flagged for deletion stay attached until the program itself is deleted, so the
        // program remains usable.
        GL20C.glDeleteShader(vs);
        GL20C.glDeleteShader(fs);
        if (GL20C.glGetProgrami(p, GL20C.GL_LINK_STATUS) == 0) {
            GL20C.glDeleteProgram(p);
            return false;
        }

        program       = p;
        uDepthTex = GL20C.glGetUniformLocation(p, "depthTex");

        return true;
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Renders depthTexGlId into a temp RGBA color texture, reads it back, decodes to float[].
     * Requires a live GL context on the render thread. Restores the touched GL state after.
     *
     * @param depthTexGlId the MC depth texture GL name
     * @param w            framebuffer width
     * @param h            framebuffer height
     * @return float[w*h] with the decoded depth values, or null if the operation failed
     */
    public static float[] read(int depthTexGlId, int w, int h) {
        // Null here means shader compile or link failed. No GL state has been touched yet.
        if (!ensureShader()) return null;

        // Drain any stale GL errors
        while (GL11C.glGetError() != GL11C.GL_NO_ERROR) {}

        // Save GL state
        int savedProg        = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int savedDrawFbo     = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int savedReadFbo     = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int savedVao         = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int savedActive      = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        // Unit 0 must be active before the query, so savedTex0 is unit 0's binding regardless of
        // the caller's active unit.
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        int savedTex0        = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        int[] savedVP        = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, savedVP);
        boolean hadDepthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        boolean hadBlend     = GL11C.glIsEnabled(GL11C.GL_BLEND);
        int     savedPackAlignment = GL11C.glGetInteger(GL11C.GL_PACK_ALIGNMENT);
        int     savedPackRowLength = GL11C.glGetInteger(GL11C.GL_PACK_ROW_LENGTH);
        int     savedPackSkipRows  = GL11C.glGetInteger(GL11C.GL_PACK_SKIP_ROWS);
        int     savedPackSkipPixels = GL11C.glGetInteger(GL11C.GL_PACK_SKIP_PIXELS);

        int savedCompareMode;
        // The depth texture must be bound to read its compare mode. This leaves unit 0 changed
        // until the finally block restores it.
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, depthTexGlId);
        savedCompareMode = GL11C.glGetTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE);

        float[] result = null;
        int colorTex = 0, fbo = 0, vao = 0;
        try {
            // Temp RGBA8 color target
            colorTex = GL11C.glGenTextures();
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, colorTex);
            // A null pointer allocates w*h RGBA8 storage without uploading any data.
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA8,
                w, h, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);

            fbo = GL30C.glGenFramebuffers();
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
                GL11C.GL_TEXTURE_2D, colorTex, 0);

            // Returning inside the try still runs the finally block, so the temp objects are freed
            // and state is restored.
            if (GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER)
                    != GL30C.GL_FRAMEBUFFER_COMPLETE) {
                return null;
            }

            // Core profile needs a bound VAO to draw, even though the vertex shader reads no
            // attributes.
            vao = GL30C.glGenVertexArrays();
            GL30C.glBindVertexArray(vao);

            // Depth texture on unit 0 with comparison mode disabled
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, depthTexGlId);
            // With comparison on, sampling would return a comparison result instead of the raw
            // depth value.
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D,
                GL14C.GL_TEXTURE_COMPARE_MODE, GL11C.GL_NONE);

            GL20C.glUseProgram(program);
            GL20C.glUniform1i(uDepthTex, 0);

            GL11C.glViewport(0, 0, w, h);
            // Depth test off so every pixel of the triangle is written. Blend off so the encoded
            // bytes land unmodified.
            GL11C.glDisable(GL11C.GL_DEPTH_TEST);
            GL11C.glDisable(GL11C.GL_BLEND);

            // Vertices 0,1,2 get vUV (0,0), (2,0), (0,2). That one triangle covers the whole [0,1]
            // square.
            GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
            // Waits until the draw has completed before its target texture is read.
            GL11C.glFinish();

            GL20C.glUseProgram(0);
            // Unbinds both draw and read framebuffers so colorTex is no longer an attached render
            // target when read.
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);

            // RGBA readback — use tight packing to match ByteBuffer size
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            GL11C.glPixelStorei(GL11C.GL_PACK_ROW_LENGTH, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_ROWS, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_PIXELS, 0);

            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, colorTex);
            // Sized for exactly 4 bytes per pixel with no row padding, which the pack settings
            // above guarantee.
            ByteBuffer buf = BufferUtils.createByteBuffer(w * h * 4);
            GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA,
                GL11C.GL_UNSIGNED_BYTE, buf);

            // On any GL error since the drain, no decode happens and result stays null.
            if (GL11C.glGetError() == GL11C.GL_NO_ERROR) {
                result = new float[w * h];
                // result[y*w + x] with y = 0 the bottom row, matching GL texture row order.
                for (int i = 0; i < w * h; i++) {
                    // Masking turns Java's signed byte into 0..255.
                    int r = buf.get(i * 4)     & 0xFF;
                    int g = buf.get(i * 4 + 1) & 0xFF;
                    int b = buf.get(i * 4 + 2) & 0xFF;
                    int a = buf.get(i * 4 + 3) & 0xFF;
                    // For d = 0.5, R and G bytes are 127: 127/255 ≈ 0.498, plus 127/65025 ≈ 0.002,
                    // gives about 0.5. Sky pixels (all 255) decode to about 1.0039, not 1.0.
                    result[i] = r * WEIGHT_R / 255f
                              + g * WEIGHT_G / 255f
                              + b * WEIGHT_B / 255f
                              + a * WEIGHT_A / 255f;
                }
            }
        } finally {
            // Clean up in reverse order
            if (vao != 0)      GL30C.glDeleteVertexArrays(vao);
            // Runs on every exit path, including the early null return.
            if (fbo != 0)      GL30C.glDeleteFramebuffers(fbo);
            if (colorTex != 0) GL11C.glDeleteTextures(colorTex);

            // Restore depth texture comparison mode
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            // Rebinds the depth texture to put its compare mode back before unit 0's original
            // binding is restored.
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, depthTexGlId);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D,
                GL14C.GL_TEXTURE_COMPARE_MODE, savedCompareMode);

            // Restore state
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, savedTex0);
            // Must follow the unit 0 rebind above, or savedTex0 would be bound to the caller's
            // active unit instead.
            GL13C.glActiveTexture(savedActive);
            GL30C.glBindVertexArray(savedVao);
            // Draw and read bindings are restored separately because the caller's two may differ,
            // while both were set to 0 above.
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, savedDrawFbo);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, savedReadFbo);
            GL20C.glUseProgram(savedProg);
            GL11C.glViewport(savedVP[0], savedVP[1], savedVP[2], savedVP[3]);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, savedPackAlignment);
            GL11C.glPixelStorei(GL11C.GL_PACK_ROW_LENGTH, savedPackRowLength);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_ROWS, savedPackSkipRows);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_PIXELS, savedPackSkipPixels);
            if (hadDepthTest) GL11C.glEnable(GL11C.GL_DEPTH_TEST);
            else              GL11C.glDisable(GL11C.GL_DEPTH_TEST);
            if (hadBlend)     GL11C.glEnable(GL11C.GL_BLEND);
            else              GL11C.glDisable(GL11C.GL_BLEND);
            // Discards errors raised here so they don't surface in later glGetError checks
            // elsewhere.
            while (GL11C.glGetError() != GL11C.GL_NO_ERROR) {}
        }

        return result;
    }
}
