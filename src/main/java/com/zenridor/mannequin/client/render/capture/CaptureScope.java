/*
 * Saves and restores GL state around a capture. open() snapshots the capture flags, the draw and
 * read framebuffer bindings, the viewport, the color and depth write masks and the current
 * program, and close() writes each back. Each restore step runs separately, so one that throws is
 * recorded and the rest still run. close() then re-reads the flags, bindings and viewport, records
 * any mismatch in a CaptureValidationReport and logs a warning. Use it with try-with-resources on
 * the thread that owns the GL context.
 */
package com.zenridor.mannequin.client.render.capture;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.render.compat.CaptureFlags;
import com.zenridor.mannequin.client.render.compat.CaptureRenderContext;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;

@Environment(EnvType.CLIENT)
public final class CaptureScope implements AutoCloseable {
    private final CaptureRenderContext context;
    private final class_276 mainFramebuffer;
    private final CaptureFlags flags;
    /**
     * Values read once in the constructor; close() writes back these exact values.
     */
    private final int drawFramebuffer;
    private final int readFramebuffer;
    /**
     * Viewport in GL order: x, y, width, height.
     */
    private final int[] viewport = new int[4];
    private final boolean[] colorMask = new boolean[4];
    private final boolean depthMask;
    private final int program;

    /**
     * Starts as the shared empty report and is replaced by a new instance for each problem that
     * close() finds.
     */
    private CaptureValidationReport report = CaptureValidationReport.empty();
    /**
     * Guards close(), so a second call neither restores again nor appends duplicate failures.
     */
    private boolean closed;

    /**
     * Every value is read eagerly, so the scope must be opened before the capture changes any of
     * this state.
     */
    private CaptureScope(CaptureRenderContext context, class_276 mainFramebuffer) {
        this.context = context;
        this.mainFramebuffer = mainFramebuffer;
        this.flags = CaptureFlags.captureCurrent();
        this.drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        this.readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
        // glGetBooleanv writes four bytes, one per RGBA channel, into stack memory that is freed
        // when the try block ends. A nonzero byte means writes to that channel are enabled.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer mask = stack.malloc(4);
            GL11C.glGetBooleanv(GL11C.GL_COLOR_WRITEMASK, mask);
            colorMask[0] = mask.get(0) != 0;
            colorMask[1] = mask.get(1) != 0;
            colorMask[2] = mask.get(2) != 0;
            colorMask[3] = mask.get(3) != 0;
        }
        this.depthMask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
        this.program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
    }

    /**
     * A null client leaves mainFramebuffer null, which only drops the size suffix from validation
     * messages.
     */
    public static CaptureScope open(class_310 client, CaptureRenderContext context) {
        return new CaptureScope(context, client == null ? null : client.method_1522());
    }

    public CaptureValidationReport report() {
        return report;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Flags are restored first, then the bindings and other state. Each step goes through
        // tryRestore, so an exception in one step does not skip the later ones.
        tryRestore("flags", flags::restore);
        tryRestore("draw framebuffer", () -> GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFramebuffer));
        tryRestore("read framebuffer", () -> GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, readFramebuffer));
        tryRestore("viewport", () -> GL11C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]));
        tryRestore("color mask", () -> GL11C.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]));
        tryRestore("depth mask", () -> GL11C.glDepthMask(depthMask));
        tryRestore("shader program", () -> GL20C.glUseProgram(program));

        // Only the flags, the two framebuffer bindings and the viewport are checked again. The
        // masks and the program are restored but not verified.
        validate("flags", CaptureFlags.captureCurrent().equals(flags));
        validate("draw framebuffer", GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING) == drawFramebuffer);
        validate("read framebuffer", GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING) == readFramebuffer);
        int[] restoredViewport = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, restoredViewport);
        validate("viewport", restoredViewport[0] == viewport[0]
                && restoredViewport[1] == viewport[1]
                && restoredViewport[2] == viewport[2]
                && restoredViewport[3] == viewport[3]);
        // Only restore failures can reach the report here. They are logged, and report() still
        // returns them to the caller.
        if (report.hasFailures()) {
            Mannequin.LOGGER.warn("[Mannequin] Capture scope restore report for {}: {}",
                    context == null ? "capture" : context.name(),
                    report.restoreFailures());
        }
    }

    /**
     * Turns a RuntimeException from a restore step into a report entry such as "viewport restore
     * failed: ...", instead of letting it escape close().
     */
    private void tryRestore(String label, Runnable restore) {
        try {
            restore.run();
        } catch (RuntimeException e) {
            report = report.plusRestoreFailure(label + " restore failed: " + e.getMessage());
        }
    }

    /**
     * On a failed check it appends a message built from the two fields of mainFramebuffer. With
     * fields 800 and 600 the message is "viewport did not restore after target 800x600", and there
     * is no suffix when mainFramebuffer is null.
     */
    private void validate(String label, boolean ok) {
        if (!ok) {
            String target = mainFramebuffer == null ? "" : " after target " + mainFramebuffer.field_1482 + "x" + mainFramebuffer.field_1481;
            report = report.plusRestoreFailure(label + " did not restore" + target);
        }
    }
}
