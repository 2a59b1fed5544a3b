package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.ClientEntityInteraction.PickResult;
import com.zenridor.mannequin.client.compat.IrisCompat;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.mixin.client.MinecraftClientAccessor;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_10868;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;

/**
 * Shader-based GPU color-ID picking for mannequin part selection.
 * Renders a full-frame pass with per-part unique colors, then reads back the pixel
 * under the cursor to identify which entity+part was hit.
 */
@Environment(EnvType.CLIENT)
public final class GpuPartPicker {

    private GpuPartPicker() {}

    /**
     * True while the picking pass is actively rendering.
     */
    public static boolean isPickingFrame = false;

    @Environment(EnvType.CLIENT)
    public enum SamplingMode {
        STRICT,
        LENIENT
    }

    @Environment(EnvType.CLIENT)
    private record PendingPickRequest(double mouseX, double mouseY, SamplingMode samplingMode,
                                      Consumer<ClientEntityInteraction.PickResult> callback) {}
    @Environment(EnvType.CLIENT)
    private record DecodedPixel(int x, int y, int slot, int part, int alpha,
                                ClientEntityInteraction.PickResult pickResult) {}

    /** Pick requests are queued, then resolved at the next world render pass. */
    private static final ArrayDeque<PendingPickRequest> pendingRequests = new ArrayDeque<>();
    /** Dedicated framebuffer sized to match the main framebuffer for pick rendering. */
    private static class_6367 pickFbo;


    /**
     * Slot registry: 1-based slot index to entity, rebuilt for each picking pass.
     * Entity IDs are used only to build this lookup; the encoded GPU pick value is the small slot index.
     */
    static final List<PoseableEntity> slotEntities = new java.util.ArrayList<>();
    static final Map<Integer, Integer> entityIdToSlot = new HashMap<>();
    /** Maximum pixel radius searched around the cursor for a nearby part. */
    private static final int MAX_PICK_RADIUS = 4;

    /**
     * Queue a pick request using LENIENT sampling.
     * The callback receives the exact under-cursor pick when available, or the best nearby fallback.
     * If picking fails (no part hit), the callback receives {@code null}.
     */
    public static void requestPickAtCursor(Consumer<ClientEntityInteraction.PickResult> callback) {
        requestPickAtCursor(SamplingMode.LENIENT, callback);
    }

    /**
     * Queue a pick request, optionally overriding the sampling mode (null means LENIENT).
     * STRICT only accepts the exact pixel under the cursor.
     */
    public static void requestPickAtCursor(SamplingMode samplingMode,
                                           Consumer<ClientEntityInteraction.PickResult> callback) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            // Without a client, the callback runs immediately on the calling thread.
            callback.accept(null);
            return;
        }

        // The cursor is captured now, not when the request is serviced.
        PendingPickRequest request = new PendingPickRequest(
                pickCursorX(client),
                pickCursorY(client),
                samplingMode != null ? samplingMode : SamplingMode.LENIENT,
                callback);
        synchronized (pendingRequests) {
            pendingRequests.addLast(request);
        }
    }

    // Screen center when no screen is open (crosshair), otherwise the mouse position.
    private static double pickCursorX(class_310 client) {
        return client.field_1755 == null
                ? client.method_22683().method_4480() / 2.0
                : client.field_1729.method_1603();
    }

    private static double pickCursorY(class_310 client) {
        return client.field_1755 == null
                ? client.method_22683().method_4507() / 2.0
                : client.field_1729.method_1604();
    }

    /**
     * Services queued pick requests.
     * Renders a full-frame picking pass with flat colors, reads back the clicked pixel, and calls each queued callback.
     * Only processes if pick requests are pending, in-world, and not during picking or live-camera passes.
     */
    public static void performPickIfPending(class_757 gameRenderer, class_9779 tickCounter) {
        // Guard against reentrant calls from the picking render below.
        if (isPickingFrame) return;
        // Don't run the picking pass during a live-camera capture pass.
        if (LiveCameraRenderer.isCapturingLiveFrame) return;

        final List<PendingPickRequest> requests;
        synchronized (pendingRequests) {
            if (pendingRequests.isEmpty()) {
                return;
            }
            // The queue is copied and cleared under the lock. Requests added while this pass runs
            // wait for the next call.
            requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            // Every drained request must get a callback, even when no pass can run.
            deliverNull(requests);
            return;
        }

        // Build the slot registry from currently visible entities
        buildVisibleSlotRegistry(client);
        if (slotEntities.isEmpty()) {
            deliverNull(requests);
            return;
        }

        // The original framebuffer is captured before the swap so the finally block can put it
        // back.
        class_276 origFb = client.method_1522();
        if (!ensurePickFbo(client, origFb)) {
            deliverNull(requests);
            return;
        }

        // Save and override render flags for the picking pass
        boolean savedSuppressSky = RenderPassCapture.suppressSky;
        boolean savedSuppressTerrain = RenderPassCapture.suppressTerrain;
        boolean savedRenderOnlyMann = RenderPassCapture.renderOnlyMannequins;
        boolean savedPickingActive = RenderPassCapture.pixelPickingPassActive;
        boolean savedPartColor = RenderPassCapture.partColorPassActive;
        boolean savedSuppressShading = RenderPassCapture.suppressShading;

        // Every flag is restored in the finally block. Without that, a failed render would leave
        // normal frames drawing only mannequins.
        RenderPassCapture.suppressSky = true;
        RenderPassCapture.suppressTerrain = true;
        RenderPassCapture.renderOnlyMannequins = true;
        RenderPassCapture.pixelPickingPassActive = true;
        RenderPassCapture.partColorPassActive = false;
        RenderPassCapture.suppressShading = true;

        // Disable entity shadows during the picking pass; save and restore the user's option.
        boolean savedShadows = client.field_1690.method_42435().method_41753();
        client.field_1690.method_42435().method_41748(false);

        // Save current draw and read FBO bindings
        int savedDrawFbo = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int savedReadFbo = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);

        // Direct all rendering to our picking FBO
        ((MinecraftClientAccessor) client).posely_setFramebuffer(pickFbo);

        // Render the picking pass; reentrant calls bail at the isPickingFrame guard.
        isPickingFrame = true;

        // Bypass Iris for the entire picking pass; begin/end must stay balanced even on error.
        com.zenridor.mannequin.client.compat.IrisCompat.beginPickingBypass();
        try {
            gameRenderer.method_3188(tickCounter);
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[GpuPartPicker] Picking render failed", e);
        } finally {
            com.zenridor.mannequin.client.compat.IrisCompat.endPickingBypass();
            isPickingFrame = false;

            // Restore framebuffer binding
            ((MinecraftClientAccessor) client).posely_setFramebuffer(origFb);

            // Restore FBO bindings (both draw and read)
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, savedDrawFbo);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, savedReadFbo);

            // Restore user's entity shadows preference.
            client.field_1690.method_42435().method_41748(savedShadows);

            // Restore render flags
            RenderPassCapture.suppressSky = savedSuppressSky;
            RenderPassCapture.suppressTerrain = savedSuppressTerrain;
            RenderPassCapture.renderOnlyMannequins = savedRenderOnlyMann;
            RenderPassCapture.pixelPickingPassActive = savedPickingActive;
            RenderPassCapture.partColorPassActive = savedPartColor;
            RenderPassCapture.suppressShading = savedSuppressShading;
        }

        // Readback happens after the main bindings are restored, because readPickPixel reads
        // pickFbo's texture directly. slotEntities still holds this pass's registry.
        for (PendingPickRequest request : requests) {
            PickResult result = readPickPixel(client, request.mouseX(), request.mouseY(), request.samplingMode());
            request.callback().accept(result);
        }
    }

    /**
     * Read the picking FBO color attachment directly and decode the RGBA value under the cursor.
     * Uses {@code glGetTexImage} on the picking FBO's color texture rather than {@code glReadPixels}.
     */
    private static PickResult readPickPixel(class_310 client, double mouseX, double mouseY, SamplingMode samplingMode) {
        if (pickFbo == null) return null;

        // Resolve the colour attachment to a raw GL texture so we can download it.
        GpuTexture colorAttachment = pickFbo.method_30277();
        if (!(colorAttachment instanceof class_10868 glTex)) return null;
        int colorTexId = glTex.method_68427();
        if (colorTexId == 0) return null;

        int fbW = pickFbo.field_1482;
        int fbH = pickFbo.field_1481;

        // Save only the GL state we touch.
        int savedTex = GL11C.glGetInteger(GL13C.GL_TEXTURE_BINDING_2D);
        int savedActiveUnit = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        int savedPackAlign = GL11C.glGetInteger(GL11C.GL_PACK_ALIGNMENT);
        int savedPackRow = GL11C.glGetInteger(GL11C.GL_PACK_ROW_LENGTH);
        int savedPackSkipR = GL11C.glGetInteger(GL11C.GL_PACK_SKIP_ROWS);
        int savedPackSkipP = GL11C.glGetInteger(GL11C.GL_PACK_SKIP_PIXELS);

        PickResult result = null;
        try {
            // Blocks until the picking pass has fully finished on the GPU before the texture is
            // read back.
            GL11C.glFinish();

            // glGetTexImage does NOT take the bound FBO into account, so it reads
            // pickFbo's color attachment directly — no glReadPixels, no FBO bind.
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, colorTexId);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            GL11C.glPixelStorei(GL11C.GL_PACK_ROW_LENGTH, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_ROWS, 0);
            // Zero row length and skips plus alignment 1 make the download tightly packed at fbW *
            // 4 bytes per row. decodePixel's offset math depends on exactly this layout.
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_PIXELS, 0);

            // One RGBA8 byte quad per pixel. A 1920x1080 attachment takes 8,294,400 bytes, and the
            // whole attachment is downloaded again for every queued request.
            ByteBuffer buf = BufferUtils.createByteBuffer(fbW * fbH * 4);
            GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0,
                                GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);

            // If the download raised a GL error, the buffer contents are ignored and the result
            // stays null.
            if (GL11C.glGetError() == GL11C.GL_NO_ERROR) {
                int[] samplePixel = resolveSamplePixel(client, fbW, fbH, mouseX, mouseY);
                if (samplingMode == SamplingMode.STRICT) {
                    DecodedPixel exactPixel = decodePixel(buf, fbW, samplePixel[0], samplePixel[1]);
                    result = exactPixel.pickResult();
                } else {
                    result = decodePickPixelNeighborhood(buf, fbW, fbH, samplePixel[0], samplePixel[1]);
                }
            }
        } finally {
            // Restore the GL state we touched (FBO bindings are already restored above).
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, savedTex);
            GL13C.glActiveTexture(savedActiveUnit);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, savedPackAlign);
            GL11C.glPixelStorei(GL11C.GL_PACK_ROW_LENGTH, savedPackRow);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_ROWS, savedPackSkipR);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_PIXELS, savedPackSkipP);
            // Drain any remaining GL errors.
            while (GL11C.glGetError() != GL11C.GL_NO_ERROR) { /* drain */ }
        }
        return result;
    }

    private static double sampleTargetX(class_310 client, int fbW, double mouseX) {
        if (client.field_1755 == null) {
            return Math.max(0.0, (fbW) * 0.5);
        }
        // Scales the window position to a pixel index. Mouse X 960 in a 1920-wide window with fbW
        // 1920 gives 959.5, which rounds to 960.
        return (mouseX / client.method_22683().method_4480()) * (fbW - 1);
    }

    private static double sampleTargetY(class_310 client, int fbH, double mouseY) {
        if (client.field_1755 == null) {
            return Math.max(0.0, (fbH) * 0.5);
        }
        // GL textures put row 0 at the bottom, so the window Y is flipped. For example, mouse Y 0
        // on a 1080-high buffer maps to row 1079.
        return (fbH - 1) - ((mouseY / client.method_22683().method_4507()) * (fbH - 1));
    }

    private static int[] resolveSamplePixel(class_310 client, int fbW, int fbH, double mouseX, double mouseY) {
        int fbX = (int) Math.round(sampleTargetX(client, fbW, mouseX));
        int fbY = (int) Math.round(sampleTargetY(client, fbH, mouseY));
        // Rounding can land one past the edge, so the index is clamped into the buffer.
        fbX = Math.max(0, Math.min(fbX, fbW - 1));
        fbY = Math.max(0, Math.min(fbY, fbH - 1));
        return new int[]{fbX, fbY};
    }

    private static PickResult pickFromCameraRay(class_310 client) {
        // The camera-ray fallback applies only to crosshair picking, never to a mouse cursor over
        // a screen.
        if (client == null || client.field_1724 == null || client.field_1755 != null) {
            return null;
        }
        float tickDelta = client.method_61966().method_60637(false);
        class_243 rayOrigin = client.field_1724.method_5836(tickDelta);
        class_243 rayDir = client.field_1724.method_5828(tickDelta);
        return ClientEntityInteraction.pickBestHit(rayOrigin, rayDir);
    }
    /** Decode a tightly-packed RGBA8 pick buffer at (px, py) into a PickResult, or null. */
    private static PickResult decodePickPixel(ByteBuffer buf, int fbW, int px, int py) {
        return decodePixel(buf, fbW, px, py).pickResult();
    }

    private static DecodedPixel decodePixel(ByteBuffer buf, int fbW, int px, int py) {
        // Row-major, 4 bytes per pixel. At fbW 1920, pixel (10, 2) starts at (2 * 1920 + 10) * 4 =
        // 15400.
        int off = (py * fbW + px) * 4;
        int slot = buf.get(off) & 0xFF;
        int part = buf.get(off + 1) & 0xFF;
        int alpha = buf.get(off + 3) & 0xFF;
        PickResult result = null;
        // Only fully opaque pixels whose slot lies in 1..slotEntities.size() count as hits. Slot 0
        // and out-of-range values decode to null.
        if (alpha == 255 && slot >= 1 && slot <= slotEntities.size()) {
            result = new PickResult(slotEntities.get(slot - 1), part);
        }
        return new DecodedPixel(px, py, slot, part, alpha, result);
    }

    private static PickResult decodePickPixelNeighborhood(ByteBuffer buf, int fbW, int fbH, int cx, int cy) {
        DecodedPixel exactPixel = decodePixel(buf, fbW, cx, cy);
        PickResult rayCandidate = pickFromCameraRay(class_310.method_1551());

        if (exactPixel.pickResult() != null) {
            return exactPixel.pickResult();
        }

        DecodedPixel best = null;
        double bestDistanceSq = Double.POSITIVE_INFINITY;
        int candidateCount = 0;
        int bestRadius = -1;

        // Rings grow outward, and the first radius with any hit wins. Each ring rescans the full
        // square, including inner pixels already known to be empty.
        for (int radius = 1; radius <= MAX_PICK_RADIUS; radius++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int nx = cx + dx;
                    int ny = cy + dy;
                    if (nx < 0 || nx >= fbW || ny < 0 || ny >= fbH) {
                        continue;
                    }

                    DecodedPixel candidate = decodePixel(buf, fbW, nx, ny);
                    if (candidate.pickResult() == null) {
                        continue;
                    }

                    candidateCount++;
                    double distanceSq = dx * dx + dy * dy;
                    // Strict less-than keeps the first pixel in scan order when distances tie.
                    if (distanceSq < bestDistanceSq) {
                        best = candidate;
                        bestDistanceSq = distanceSq;
                        bestRadius = radius;
                    }
                }
            }

            if (best != null) {
                return best.pickResult();
            }
        }

        // The ray fallback is used only when no pixel within MAX_PICK_RADIUS hits.
        // pickFromCameraRay returns null whenever a screen is open.
        return rayCandidate;
    }

    /**
     * Build the slot→entity mapping for the current frame.
     * Only includes entities that are:
     * <ul>
     *   <li>Mannequins (PoseableEntity)</li>
     *   <li>Alive</li>
     *   <li>Within the camera's view cone (bounding-sphere test)</li>
     *   <li>Within the user's render distance</li>
     * </ul>
     * Slots are only allocated for visible entities, keeping the ID range small.
     */
    private static void buildVisibleSlotRegistry(class_310 client) {
        // Rebuilt from scratch each pass, so slot numbers are only valid for the pass that
        // assigned them.
        slotEntities.clear();
        entityIdToSlot.clear();

        class_4184 renderCamera = client.field_1773.method_19418();
        class_243 cameraPos = renderCamera.method_71156();
        class_243 lookDir = resolveRenderCameraLookDir(renderCamera, client);

        int renderDistance = client.field_1690.method_42503().method_41753();
        // Render distance is in chunks of 16 blocks. For example, 12 chunks gives 192 blocks,
        // which squares to 36864.
        double maxDistSq = (double) renderDistance * 16.0;
        maxDistSq *= maxDistSq;

        for (class_1297 entity : client.field_1687.method_18112()) {
            if (!(entity instanceof PoseableEntity pe)) continue;
            if (!pe.method_5805()) continue;
            if (!isEntityVisibleToPickCamera(pe, cameraPos, lookDir, maxDistSq, client)) continue;

            // The list index is always slot - 1.
            int slot = slotEntities.size() + 1; // 1-based (0 = no hit)
            // The slot has to fit in one byte, and 0 means no hit, so at most 255 entities get
            // slots. Entities seen after that are not pickable in this pass.
            if (slot > 255) break; // RGBA8 R channel limit

            slotEntities.add(pe);
            entityIdToSlot.put(pe.method_5628(), slot);
        }
    }

    private static class_243 resolveRenderCameraLookDir(class_4184 renderCamera, class_310 client) {
        // Rotates the -Z forward axis into the render camera's view direction.
        Vector3f forward = renderCamera.method_23767().transform(new Vector3f(0.0f, 0.0f, -1.0f));
        class_243 lookDir = new class_243(forward.x(), forward.y(), forward.z());
        // A near-zero vector cannot be normalised, so the player's look direction is used instead.
        if (lookDir.method_1027() > 1.0E-8) {
            return lookDir.method_1029();
        }
        return client.field_1724.method_5828(client.method_61966().method_60637(false)).method_1029();
    }

    private static boolean isEntityVisibleToPickCamera(PoseableEntity entity, class_243 cameraPos, class_243 lookDir,
                                                       double maxDistSq, class_310 client) {
        float tickDelta = client.method_61966().method_60637(false);
        class_238 visibleBounds = ClientEntityInteraction.computeTightBoundingBox(entity, tickDelta);
        class_243 center = visibleBounds.method_1005();
        class_243 toCenter = center.method_1020(cameraPos);
        double distSq = toCenter.method_1027();
        if (distSq > maxDistSq) {
            return false;
        }

        // The floor keeps the division finite when the box centre sits at the camera.
        double dist = Math.sqrt(Math.max(distSq, 1.0E-8));
        class_243 dir = toCenter.method_1021(1.0 / dist);
        double forwardDot = lookDir.method_1026(dir);
        // Centres behind or exactly beside the camera are rejected before the cone test.
        if (forwardDot <= 0.0) {
            return false;
        }

        class_1041 window = client.method_22683();
        // Aspect is clamped to at least 1, so on a tall window the horizontal half-angle never
        // drops below the vertical one.
        double aspect = Math.max(1.0, (double) window.method_4489() / Math.max(1, window.method_4506()));
        double verticalHalfFov = Math.toRadians(client.field_1690.method_41808().method_41753()) * 0.5;
        double horizontalHalfFov = Math.atan(Math.tan(verticalHalfFov) * aspect);

        double halfDiagonal = visibleBounds.method_17939();
        halfDiagonal = Math.max(halfDiagonal, visibleBounds.method_17940());
        halfDiagonal = Math.max(halfDiagonal, visibleBounds.method_17941()) * 0.5;
        // The largest box edge, halved, widens the cone so boxes partly on screen still pass. For
        // example, a 2-block box 10 blocks away adds about 5.7 degrees.
        double angularRadius = Math.atan2(halfDiagonal, dist);
        double maxHalfAngle = Math.max(verticalHalfFov, horizontalHalfFov) + angularRadius;
        // With FOV 70 and 16:9, the half-angles are 35 and about 51.2 degrees. Adding 5.7 gives a
        // threshold of cos(56.9°) ≈ 0.546. Clamping at PI keeps the cosine monotonic.
        return forwardDot >= Math.cos(Math.min(Math.PI, maxHalfAngle));
    }

    /** Encode color for the picking shader. */
    public static int encodePickingColor(int entitySlot, int partIndex) {
        // Layout is 0xFF in bits 24-31, slot in bits 16-23, part in bits 8-15, and 0x7F in bits
        // 0-7. Both inputs are masked to 8 bits, so values above 255 wrap.
        return 0xFF000000
                | ((entitySlot & 0xFF) << 16)
                | ((partIndex & 0xFF) << 8)
                | 0x7F;
    }

    /** Look up the slot index for an entity (used during pick rendering). */
    public static int getEntitySlot(int entityId) {
        Integer slot = entityIdToSlot.get(entityId);
        // Unregistered entities get 0, which decodes as no hit.
        return slot != null ? slot : 0;
    }

    // ---- FBO setup ----

    private static boolean ensurePickFbo(class_310 client, class_276 mainFb) {
        int w = mainFb.field_1482;
        int h = mainFb.field_1481;

        // A size change, such as a window resize, forces a new buffer so pixel coordinates match
        // the main framebuffer.
        if (pickFbo != null && (pickFbo.field_1482 != w || pickFbo.field_1481 != h)) {
            pickFbo.method_1238();
            pickFbo = null;
        }

        if (pickFbo != null) return true;

        try {
            // On failure pickFbo stays null, and performPickIfPending delivers null to all
            // requests.
            pickFbo = new class_6367("posely_part_picker", w, h, true);
            return true;
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[GpuPartPicker] Failed to create picking FBO: {}", e.getMessage());
            pickFbo = null;
            return false;
        }
    }

    public static void cleanup() {
        isPickingFrame = false;
        synchronized (pendingRequests) {
            // Queued callbacks are dropped here without being called.
            pendingRequests.clear();
        }
        slotEntities.clear();
        entityIdToSlot.clear();
        if (pickFbo != null) {
            pickFbo.method_1238();
            pickFbo = null;
        }
    }

    private static void deliverNull(List<PendingPickRequest> requests) {
        for (PendingPickRequest request : requests) {
            // Null requests and callbacks are skipped rather than failing the rest.
            if (request != null && request.callback() != null) {
                request.callback().accept(null);
            }
        }
    }
}
