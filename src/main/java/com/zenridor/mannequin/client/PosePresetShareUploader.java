/*
 * Stages one posed entity in front of a fixed camera, captures a preview image of it, and uploads
 * the pose preset with that image to a sharing service. queueShare saves the client's view, HUD,
 * shadow, sun, selection and framebuffer state into a PendingShare, turns on freecam and the
 * RenderPassCapture overrides, and may enlarge the framebuffer for supersampling. tick counts that
 * record down over several ticks, then reads the framebuffer; the callback schedules restore,
 * crops and shrinks the image, and starts a background thread that posts JSON and reports the
 * returned URL back on the client thread. pendingShare and uploadInProgress together block a
 * second share until both the capture and the upload are done.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.mob.GeneratedMobDefinition;
import com.zenridor.mannequin.client.mob.GeneratedMobRegistry;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.util.EntityPositionUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11C;

@Environment(EnvType.CLIENT)
public final class PosePresetShareUploader {
    /**
     * Used only when neither the MANNEQUIN_SHARE_API_URL environment variable nor the
     * mannequin.shareApiUrl system property is set to a non-blank value.
     */
    private static final String DEFAULT_API_URL = "https://share.example/api/mannequin";
    /**
     * Final edge length in pixels of the square preview; getPreviewSize can override it within the
     * MIN and MAX bounds below.
     */
    private static final int DEFAULT_PREVIEW_SIZE = 1080;
    private static final int MAX_PREVIEW_SIZE = 4096;
    private static final int MIN_PREVIEW_SIZE = 512;
    /**
     * Crop margin factor: the crop side is the larger content side times 1.04, so a 300 px tall
     * figure gets a 312 px square.
     */
    private static final double PREVIEW_PADDING = 1.04;
    /**
     * Framebuffer multiplier for supersampling; getSsaaScale accepts only 1, 2 or 4, and the
     * captured image is box-averaged back down by the same factor.
     */
    private static final int DEFAULT_SSAA_SCALE = 2;
    /**
     * One client is shared by all uploads; the 10 s timeout covers only connecting, while each
     * request sets its own 120 s overall timeout.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .version(HttpClient.Version.HTTP_1_1)
        .build();

    /**
     * Holds the staged share between queueShare and the capture tick; null means no capture is
     * waiting, and tick clears it before reading the framebuffer.
     */
    private static PendingShare pendingShare;
    /**
     * Atomic because the upload thread clears it in its finally block while the client thread
     * reads it in hasPendingShare and sets it in the capture callback.
     */
    private static final AtomicBoolean uploadInProgress = new AtomicBoolean();

    /**
     * Immutable snapshot of everything restore needs to put back, plus the countdown state; tick
     * changes the countdown by building a new copy.
     */
    @Environment(EnvType.CLIENT)
    private record PendingShare(
        PosePresetStore.PosePreset preset,
        PoseableEntity entity,
        ClientPoseState.SelectionSnapshot selectionSnapshot,
        SavedShotsStore.SavedShot restoreShot,
        boolean startedWithFreecam,
        boolean previousHudHidden,
        boolean previousEntityShadows,
        boolean previousSunLocked,
        float previousSunAngleDegrees,
        boolean previousFullBrightNpcs,
        int originalFramebufferWidth,
        int originalFramebufferHeight,
        int ssaaScale,
        boolean framebufferResized,
        boolean postResizeDelay,
        int delayTicks
    ) {
    }

    private PosePresetShareUploader() {
    }

    /**
     * Stays true from queueShare until the upload thread finishes, so callers can refuse new
     * shares during both the capture delay and the upload.
     */
    public static boolean hasPendingShare() {
        return pendingShare != null || uploadInProgress.get();
    }

    /**
     * Silently does nothing on any null argument or while another share is pending or uploading.
     */
    public static void queueShare(class_310 client, PoseableEntity entity, PosePresetStore.PosePreset preset) {
        if (client == null || entity == null || preset == null || hasPendingShare()) {
            return;
        }

        // The selection is snapshotted before it is cleared so that restore can bring it back
        // after the capture.
        ClientPoseState.SelectionSnapshot selectionSnapshot = ClientPoseState.snapshotSelection();
        ClientPoseState.clearSelection();
        // Taken before positionIsometricCamera moves the camera, so restore can put back the
        // user's own freecam view rather than the staged one.
        SavedShotsStore.SavedShot restoreShot = ShotCameraHelper.captureCurrentShot(client, "preset-share-restore");
        // Read before freecam is enabled below; restore uses this value to decide between
        // reapplying the saved shot and switching freecam off again.
        boolean startedWithFreecam = FreecamController.isActive();
        boolean previousHudHidden = client.field_1690.field_1842;
        boolean previousEntityShadows = client.field_1690.method_42435().method_41753();
        boolean previousSunLocked = SunController.isLocked();
        float previousSunAngleDegrees = SunController.getAngleDegrees();
        boolean previousFullBrightNpcs = SunController.isFullBrightNpcs();

        // Freecam must be active because the staged view is set through
        // FreecamController.setPosition.
        if (!FreecamController.isActive()) {
            FreecamController.enable(client);
        }
        positionIsometricCamera(client, entity);

        // These overrides hide everything but the target so that the background-removal flood fill
        // sees a plain backdrop; restore and resetRenderFlags undo them.
        client.field_1690.field_1842 = true;
        client.field_1690.method_42435().method_41748(false);
        SunController.setAngleDegrees(180.0F);
        SunController.setFullBrightNpcs(true);
        RenderPassCapture.suppressSky = true;
        RenderPassCapture.suppressTerrain = true;
        RenderPassCapture.renderOnlyMannequins = true;
        // Restricts rendering to the entity whose method_5628 value matches this id;
        // resetRenderFlags sets it back to -1.
        RenderPassCapture.renderOnlyEntityId = entity.method_5628();
        RenderPassCapture.bypassShaders = true;
        RenderPassCapture.freezeGlintAnimation = true;
        // Freezing the glint time keeps any animated overlay still while the countdown ticks pass
        // before capture.
        RenderPassCapture.frozenGlintTimeMs = class_156.method_658();

        // The pre-resize size is kept so restore can shrink the framebuffer back after the
        // capture.
        int originalFramebufferWidth = client.method_1522().field_1482;
        int originalFramebufferHeight = client.method_1522().field_1481;
        int ssaaScale = getSsaaScale();
        // Returns false when SSAA is off or too large for the GPU; that result also sets
        // postResizeDelay and picks the downsample factor in tick.
        boolean framebufferResized = resizeFramebufferForShare(client, originalFramebufferWidth, originalFramebufferHeight, ssaaScale);

        // Wait a few ticks (plus one more after a resize) so the staged scene is rendered before capture.
        pendingShare = new PendingShare(
            preset,
            entity,
            selectionSnapshot,
            restoreShot,
            startedWithFreecam,
            previousHudHidden,
            previousEntityShadows,
            previousSunLocked,
            previousSunAngleDegrees,
            previousFullBrightNpcs,
            originalFramebufferWidth,
            originalFramebufferHeight,
            ssaaScale,
            framebufferResized,
            framebufferResized,
            3
        );
    }

    /**
     * Advances the staged share once per call. Without a resize, delayTicks goes 3, 2, 1, 0 over
     * three calls and the fourth call captures; with a resize, the fourth call only clears
     * postResizeDelay and the fifth captures.
     */
    public static void tick(class_310 client) {
        PendingShare share = pendingShare;
        if (share == null) {
            return;
        }
        // Losing client.field_1687 or client.field_1724 mid-countdown aborts the share, which also
        // restores every saved setting.
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            abort(client, share);
            return;
        }
        // While client.field_1755 is set the countdown pauses without consuming ticks, so the
        // capture never happens while it is present.
        if (client.field_1755 != null) {
            return;
        }
        if (share.delayTicks() > 0) {
            pendingShare = new PendingShare(
                share.preset(),
                share.entity(),
                share.selectionSnapshot(),
                share.restoreShot(),
                share.startedWithFreecam(),
                share.previousHudHidden(),
                share.previousEntityShadows(),
                share.previousSunLocked(),
                share.previousSunAngleDegrees(),
                share.previousFullBrightNpcs(),
                share.originalFramebufferWidth(),
                share.originalFramebufferHeight(),
                share.ssaaScale(),
                share.framebufferResized(),
                share.postResizeDelay(),
                share.delayTicks() - 1
            );
            return;
        }
        // One extra tick after a resize, with delayTicks reset to 0, so the next call goes
        // straight to capture.
        if (share.postResizeDelay()) {
            pendingShare = new PendingShare(
                share.preset(),
                share.entity(),
                share.selectionSnapshot(),
                share.restoreShot(),
                share.startedWithFreecam(),
                share.previousHudHidden(),
                share.previousEntityShadows(),
                share.previousSunLocked(),
                share.previousSunAngleDegrees(),
                share.previousFullBrightNpcs(),
                share.originalFramebufferWidth(),
                share.originalFramebufferHeight(),
                share.ssaaScale(),
                share.framebufferResized(),
                false,
                0
            );
            return;
        }

        // Cleared before the read so a failure cannot leave a stale share; abort and the callback
        // are then responsible for restoring state.
        pendingShare = null;
        try {
            // The callback receives the read image and owns it; the finally block closes it
            // whether or not preview creation succeeds.
            class_318.method_1663(client.method_1522(), image -> {
                byte[] previewPng = null;
                try {
                    // The downsample factor is the SSAA scale only when the framebuffer was
                    // actually enlarged; a skipped resize uses 1 so the preview is not shrunk
                    // twice.
                    try (class_1011 processed = createPreviewImage(image, share.framebufferResized() ? share.ssaaScale() : 1)) {
                        previewPng = encodePng(processed);
                    }
                } catch (Exception e) {
                    Mannequin.LOGGER.warn("Failed to create mannequin preset preview", e);
                } finally {
                    image.close();
                }

                byte[] finalPreviewPng = previewPng;
                // Restoring is scheduled on the client thread before the upload starts, so the
                // user's view comes back while the upload is still running.
                client.execute(() -> restore(client, share));

                // The check-and-set makes sure only one upload thread runs; if one already does,
                // this share's preview is dropped after the restore above.
                if (!uploadInProgress.compareAndSet(false, true)) {
                    client.execute(() -> ShotCameraHelper.showCameraMessage(client, "Already sharing a preset"));
                    return;
                }

                // uploadPreset blocks on HTTP, so it runs off the client thread; results and
                // failures are both handed back through client.execute.
                Thread uploadThread = new Thread(() -> {
                    try {
                        String url = uploadPreset(client, share.preset(), finalPreviewPng);
                        client.execute(() -> {
                            handleUploadResult(client, url);
                        });
                    } catch (Throwable error) {
                        client.execute(() -> {
                            Mannequin.LOGGER.warn("Failed to share mannequin preset", error);
                            ShotCameraHelper.showCameraMessage(client, "Failed to share preset");
                        });
                    } finally {
                        // Cleared in finally so a thrown upload still lets hasPendingShare return
                        // false and allows a new share.
                        uploadInProgress.set(false);
                    }
                }, "Posely-PresetShareUpload");
                // Daemon, so a slow upload does not keep the JVM alive on exit.
                uploadThread.setDaemon(true);
                uploadThread.start();
            });
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to capture mannequin preset share preview", e);
            abort(client, share);
        }
    }

    /**
     * Aims a narrow-FOV camera at the entity from a fixed 45° yaw and 28° pitch. For a 1.8 tall,
     * 0.6 wide box at scale 1, height stays 1.8, width becomes 0.8, the largest bound is 1.8, and
     * distance is max(2, 1.8 × 1.65) = 2.97 back from a target 0.936 above the base.
     */
    private static void positionIsometricCamera(class_310 client, PoseableEntity entity) {
        class_243 base = EntityPositionUtil.pos(entity);
        // Pose scales below 1 are treated as 1, and the 1.8 floor keeps small models from being
        // framed too tightly.
        double height = Math.max(1.8, entity.method_17682() * Math.max(1.0F, entity.getPoseScale()));
        double width = Math.max(entity.method_17681(), 0.8) * Math.max(1.0F, entity.getPoseScale());
        class_243 target = base.method_1031(0.0, height * 0.52, 0.0);

        float yaw = 45.0F;
        float pitch = 28.0F;
        // Unit view direction for this pitch and yaw; the camera sits distance units behind the
        // target along it.
        class_243 look = class_243.method_1030(pitch, yaw).method_1029();
        double boundsX = Math.max(width, entity.method_5829().method_17939());
        double boundsY = Math.max(height, entity.method_5829().method_17940());
        double boundsZ = Math.max(width, entity.method_5829().method_17941());
        double modelSize = Math.max(boundsY, Math.max(boundsX, boundsZ));
        double distance = Math.max(2.0, modelSize * 1.65);
        FreecamController.setPosition(target.method_1020(look.method_1021(distance)), yaw, pitch);
        FreecamController.setCameraFov(24);
        FreecamController.setCameraTilt(0.0F);
    }

    /**
     * Turns the enlarged framebuffer image into a square preview: clears the backdrop, crops
     * around the remaining content, box-averages by ssaaScale, then nearest-resizes to the
     * configured size. The source image is changed in place and left for the caller to close.
     */
    private static class_1011 createPreviewImage(class_1011 source, int ssaaScale) {
        int sourceWidth = source.method_4307();
        int sourceHeight = source.method_4323();
        removePreviewBackground(source);
        int[] bounds = findAlphaBounds(source);
        int cropSize;
        int cropX;
        int cropY;
        // When no pixel survives background removal, the largest centred square of the whole image
        // is used.
        if (bounds == null) {
            cropSize = Math.min(sourceWidth, sourceHeight);
            cropX = Math.max(0, (sourceWidth - cropSize) / 2);
            cropY = Math.max(0, (sourceHeight - cropSize) / 2);
        } else {
            int contentWidth = bounds[2] - bounds[0] + 1;
            int contentHeight = bounds[3] - bounds[1] + 1;
            // Example: content bounds x 100..299 and y 50..349 give 200 × 300, so cropSize is
            // ceil(300 × 1.04) = 312 before being capped to the smaller image side.
            cropSize = (int) Math.ceil(Math.max(contentWidth, contentHeight) * PREVIEW_PADDING);
            cropSize = Math.max(1, Math.min(Math.min(sourceWidth, sourceHeight), cropSize));
            int centerX = (bounds[0] + bounds[2]) / 2;
            int centerY = (bounds[1] + bounds[3]) / 2;
            // The crop is centred on the content and then shifted to stay inside the image; with
            // centre x 199 and size 312 the left edge is 43.
            cropX = clamp(centerX - cropSize / 2, 0, Math.max(0, sourceWidth - cropSize));
            cropY = clamp(centerY - cropSize / 2, 0, Math.max(0, sourceHeight - cropSize));
        }

        int outputSize = getPreviewSize();
        class_1011 cropped = new class_1011(cropSize, cropSize, true);
        try {
            copySubRect(source, cropped, cropX, cropY, cropSize);
            // Integer division drops any leftover rows and columns; a 312 crop at scale 2 gives
            // 156, which is then resized to the output size (1080 by default).
            int downsampledSize = Math.max(1, cropSize / ssaaScale);
            class_1011 downsampled = downsampleBox(cropped, ssaaScale, downsampledSize);
            // When the sizes already match, the downsampled image is returned directly and must
            // not be closed here.
            if (outputSize == downsampledSize) {
                return downsampled;
            }
            try {
                class_1011 square = new class_1011(outputSize, outputSize, true);
                resizeNearest(downsampled, square);
                return square;
            } finally {
                downsampled.close();
            }
        } finally {
            cropped.close();
        }
    }

    /**
     * Copies a size × size square starting at sourceX, sourceY into the target's top-left corner;
     * the caller keeps the square inside both images.
     */
    private static void copySubRect(class_1011 source, class_1011 target, int sourceX, int sourceY, int size) {
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                target.method_61941(x, y, source.method_61940(sourceX + x, sourceY + y));
            }
        }
    }

    /**
     * Averages each scale × scale block into one pixel, channel by channel with integer division;
     * at scale 2 four pixels with alpha 255, 255, 0, 0 give alpha 127. Scale 1 or less just copies
     * the top-left square.
     */
    private static class_1011 downsampleBox(class_1011 source, int scale, int outputSize) {
        if (scale <= 1) {
            class_1011 copy = new class_1011(outputSize, outputSize, true);
            copySubRect(source, copy, 0, 0, outputSize);
            return copy;
        }

        class_1011 out = new class_1011(outputSize, outputSize, true);
        int count = scale * scale;
        for (int y = 0; y < outputSize; y++) {
            for (int x = 0; x < outputSize; x++) {
                int sumA = 0;
                int sumR = 0;
                int sumG = 0;
                int sumB = 0;
                int sx = x * scale;
                int sy = y * scale;
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        int argb = source.method_61940(sx + dx, sy + dy);
                        // Alpha uses an unsigned shift so the top byte is read correctly even
                        // though packed ARGB ints with high alpha are negative.
                        sumA += (argb >>> 24) & 0xFF;
                        sumR += (argb >> 16) & 0xFF;
                        sumG += (argb >> 8) & 0xFF;
                        sumB += argb & 0xFF;
                    }
                }
                out.method_61941(x, y,
                    ((sumA / count) << 24)
                        | ((sumR / count) << 16)
                        | ((sumG / count) << 8)
                        | (sumB / count));
            }
        }
        return out;
    }

    /**
     * Nearest-neighbour scaling in both directions; long arithmetic avoids int overflow at large
     * sizes, and the min clamps the last index. Scaling 156 to 1080, row 1079 reads source row
     * 1079 × 156 / 1080 = 155.
     */
    private static void resizeNearest(class_1011 source, class_1011 target) {
        int sourceWidth = source.method_4307();
        int sourceHeight = source.method_4323();
        int targetWidth = target.method_4307();
        int targetHeight = target.method_4323();
        for (int y = 0; y < targetHeight; y++) {
            int sy = Math.min(sourceHeight - 1, (int) ((long) y * sourceHeight / targetHeight));
            for (int x = 0; x < targetWidth; x++) {
                int sx = Math.min(sourceWidth - 1, (int) ((long) x * sourceWidth / targetWidth));
                target.method_61941(x, y, source.method_61940(sx, sy));
            }
        }
    }

    /**
     * Returns {minX, minY, maxX, maxY} of pixels with alpha above 8, the same threshold the flood
     * fill treats as transparent, or null when none exist.
     */
    private static int[] findAlphaBounds(class_1011 image) {
        int w = image.method_4307();
        int h = image.method_4323();
        int minX = w;
        int minY = h;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int alpha = (image.method_61940(x, y) >>> 24) & 0xFF;
                if (alpha > 8) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        return maxX < 0 ? null : new int[] { minX, minY, maxX, maxY };
    }

    /**
     * Runs in two passes: the flood fill first removes the backdrop connected to the corners, then
     * any pixel within a channel distance of 72 of (255, 0, 255) is cleared anywhere, catching
     * enclosed gaps. Example: (240, 20, 250) scores 15 + 20 + 5 = 40 and is cleared.
     */
    private static void removePreviewBackground(class_1011 image) {
        floodFillTransparentBackground(image);

        // Clear any remaining pixels close to pure magenta.
        int w = image.method_4307();
        int h = image.method_4323();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.method_61940(x, y);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                int distance = Math.abs(r - 255) + g + Math.abs(b - 255);
                if (distance <= 72) {
                    image.method_61941(x, y, 0);
                }
            }
        }
    }

    /**
     * Seeds from all four corners with one shared visited array, so a backdrop reaching several
     * corners is filled only once.
     */
    private static void floodFillTransparentBackground(class_1011 image) {
        int w = image.method_4307();
        int h = image.method_4323();
        if (w <= 0 || h <= 0) {
            return;
        }

        boolean[] visited = new boolean[w * h];
        floodFromSeed(image, visited, 0, 0);
        floodFromSeed(image, visited, w - 1, 0);
        floodFromSeed(image, visited, 0, h - 1);
        floodFromSeed(image, visited, w - 1, h - 1);
    }

    /**
     * Breadth-first fill that clears every connected pixel matching the seed's colour; comparing
     * against the fixed seed rather than each neighbour stops a slow colour gradient from leaking
     * into the model. A corner that is already transparent starts no fill.
     */
    private static void floodFromSeed(class_1011 image, boolean[] visited, int seedX, int seedY) {
        int w = image.method_4307();
        int h = image.method_4323();
        int seed = image.method_61940(seedX, seedY);
        int seedAlpha = (seed >>> 24) & 0xFF;
        if (seedAlpha <= 8) {
            return;
        }

        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(seedY * w + seedX);
        while (!queue.isEmpty()) {
            int index = queue.removeFirst();
            // Indices can be queued more than once before being visited, so duplicates and
            // already-cleared pixels are skipped here.
            if (index < 0 || index >= visited.length || visited[index]) {
                continue;
            }
            int x = index % w;
            int y = index / w;
            int argb = image.method_61940(x, y);
            // Non-matching pixels are not marked visited, so a later seed can still test them
            // against its own colour.
            if (!isSimilarBackgroundPixel(argb, seed)) {
                continue;
            }

            visited[index] = true;
            image.method_61941(x, y, 0);

            if (x > 0) queue.add(index - 1);
            if (x < w - 1) queue.add(index + 1);
            if (y > 0) queue.add(index - w);
            if (y < h - 1) queue.add(index + w);
        }
    }

    /**
     * Near-transparent pixels always match. Otherwise every channel must be within 40 of the seed
     * and the sum within 90; seed (255, 0, 255) against (230, 30, 240) gives max 30 and sum 70, so
     * it matches.
     */
    private static boolean isSimilarBackgroundPixel(int argb, int seedArgb) {
        int alpha = (argb >>> 24) & 0xFF;
        if (alpha <= 8) {
            return true;
        }
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int br = (seedArgb >> 16) & 0xFF;
        int bg = (seedArgb >> 8) & 0xFF;
        int bb = seedArgb & 0xFF;
        int maxChannelDelta = Math.max(Math.abs(r - br), Math.max(Math.abs(g - bg), Math.abs(b - bb)));
        int totalDelta = Math.abs(r - br) + Math.abs(g - bg) + Math.abs(b - bb);
        return maxChannelDelta <= 40 && totalDelta <= 90;
    }

    /**
     * The image is written through its own file writer and read back; the temp file is deleted in
     * finally even when writing or reading fails.
     */
    private static byte[] encodePng(class_1011 image) throws IOException {
        Path temp = Files.createTempFile("posely-preset-preview", ".png");
        try {
            image.method_4314(temp);
            return Files.readAllBytes(temp);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * The environment variable wins over the system property and blank values count as unset;
     * numbers are clamped to 512..4096, so 8000 gives 4096, and unparsable text falls back to
     * 1080.
     */
    private static int getPreviewSize() {
        String configured = System.getenv("MANNEQUIN_SHARE_PREVIEW_SIZE");
        if (configured == null || configured.isBlank()) {
            configured = System.getProperty("mannequin.sharePreviewSize");
        }
        if (configured == null || configured.isBlank()) {
            return DEFAULT_PREVIEW_SIZE;
        }
        try {
            return clamp(Integer.parseInt(configured.trim()), MIN_PREVIEW_SIZE, MAX_PREVIEW_SIZE);
        } catch (NumberFormatException ignored) {
            return DEFAULT_PREVIEW_SIZE;
        }
    }

    /**
     * Values are rounded down to the nearest supported factor: 5 gives 4, 3 gives 2, and 1, 0 or
     * negatives give 1, which turns supersampling off.
     */
    private static int getSsaaScale() {
        String configured = System.getenv("MANNEQUIN_SHARE_SSAA");
        if (configured == null || configured.isBlank()) {
            configured = System.getProperty("mannequin.shareSsaa");
        }
        if (configured == null || configured.isBlank()) {
            return DEFAULT_SSAA_SCALE;
        }
        try {
            int parsed = Integer.parseInt(configured.trim());
            return parsed >= 4 ? 4 : (parsed >= 2 ? 2 : 1);
        } catch (NumberFormatException ignored) {
            return DEFAULT_SSAA_SCALE;
        }
    }

    /**
     * Returns whether the framebuffer was enlarged. A 1920 × 1080 buffer at scale 2 asks for 3840
     * × 2160; if either side exceeds GL_MAX_TEXTURE_SIZE the resize is skipped and the capture
     * runs at normal size.
     */
    private static boolean resizeFramebufferForShare(class_310 client, int originalWidth, int originalHeight, int ssaaScale) {
        if (client == null || ssaaScale <= 1) {
            return false;
        }
        int targetWidth = originalWidth * ssaaScale;
        int targetHeight = originalHeight * ssaaScale;
        int maxTextureSize = GL11C.glGetInteger(GL11C.GL_MAX_TEXTURE_SIZE);
        if (targetWidth > maxTextureSize || targetHeight > maxTextureSize) {
            Mannequin.LOGGER.warn(
                "Skipping mannequin share SSAA: {}x{} exceeds GPU texture limit {}",
                targetWidth,
                targetHeight,
                maxTextureSize
            );
            return false;
        }
        client.method_1522().method_1234(targetWidth, targetHeight);
        return true;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Runs on the upload thread. Every failure, including a non-2xx status or a body that is not a
     * JSON object, is wrapped in CompletionException; a 2xx reply without a "url" member returns
     * null, which handleUploadResult reports as a failure.
     */
    private static String uploadPreset(class_310 client, PosePresetStore.PosePreset preset, byte[] previewPng) {
        try {
            String presetJson = PosePresetStore.exportPresetJson(preset, createMetadata(client));
            byte[] body = buildJsonBody(presetJson, preset, previewPng, client);
            URI apiUri = URI.create(getApiUrl());
            Mannequin.LOGGER.info(
                "Sharing mannequin preset to {} ({} bytes, preview {} bytes)",
                apiUri,
                body.length,
                previewPng == null ? 0 : previewPng.length
            );

            HttpRequest request = HttpRequest.newBuilder(apiUri)
                .timeout(Duration.ofSeconds(120))
                .header("content-type", "application/json")
                .header("origin", apiOrigin(apiUri))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();

            HttpResponse<String> response = HTTP_CLIENT.send(
                request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
            );
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // The response body is put into the message so the logged failure shows the
                // server's explanation.
                throw new IOException("POST " + apiUri + " failed with HTTP " + response.statusCode() + ": " + response.body());
            }

            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            return json.has("url") ? json.get("url").getAsString() : null;
        } catch (Exception e) {
            throw new CompletionException(e);
        }
    }

    /**
     * Both timestamps are the same instant, and onlineMode is left null rather than false when
     * there is no client.
     */
    private static PosePresetStore.PosePresetMetadata createMetadata(class_310 client) {
        String playerName = null;
        if (client != null && client.method_1548() != null) {
            playerName = client.method_1548().method_1676();
        }
        Boolean onlineMode = client == null ? null : !client.method_1496();
        String now = Instant.now().toString();
        return new PosePresetStore.PosePresetMetadata(now, now, playerName, onlineMode);
    }

    /**
     * The preset is embedded as a JSON string, not as a nested object. Unlike the metadata,
     * createdBy becomes "" when no name is available, and the optional fields are left out instead
     * of being sent empty.
     */
    private static byte[] buildJsonBody(String presetJson, PosePresetStore.PosePreset preset, byte[] previewPng, class_310 client) {
        JsonObject root = new JsonObject();
        root.addProperty("preset", presetJson);
        root.addProperty("createdBy", client != null && client.method_1548() != null ? client.method_1548().method_1676() : "");
        root.addProperty("onlineMode", client != null && !client.method_1496());
        ModelShareInfo modelInfo = resolveModelShareInfo(client, preset.modelType());
        root.addProperty("modelName", modelInfo.modelName());
        if (modelInfo.requiredModName() != null && !modelInfo.requiredModName().isBlank()) {
            root.addProperty("requiredModName", modelInfo.requiredModName());
        }
        if (previewPng != null && previewPng.length > 0) {
            root.addProperty("previewBase64", Base64.getEncoder().encodeToString(previewPng));
        }
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Environment(EnvType.CLIENT)
    private record ModelShareInfo(String modelName, String requiredModName) {
    }

    /**
     * Names are looked up in a fixed order: the custom model registry, then the generated mob
     * registry, then NpcModelType. The generated registry is initialised first so the
     * findByModelType lookup has entries to search.
     */
    private static ModelShareInfo resolveModelShareInfo(class_310 client, int modelType) {
        if (client != null) {
            GeneratedMobRegistry.getInstance().initializeIfNeeded(client);
        }
        String customName = CustomEntityModelRegistry.getInstance().getDisplayName(modelType);
        if (customName != null && !customName.isBlank()) {
            return new ModelShareInfo(customName, null);
        }

        GeneratedMobDefinition generated = GeneratedMobRegistry.getInstance().findByModelType(modelType);
        if (generated != null) {
            return new ModelShareInfo(generated.displayName(), resolveRequiredModName(generated.entityTypeId()));
        }

        NpcModelType vanilla = NpcModelType.fromId(modelType);
        // fromId returned a different id, which means the lookup missed; ids of 100 or more get
        // the generic label, while smaller unknown ids keep the returned entry's name.
        if (vanilla.id() != modelType && modelType >= 100) {
            return new ModelShareInfo("Custom Model", null);
        }
        return new ModelShareInfo(vanilla.displayName(), null);
    }

    /**
     * Entities in the "minecraft" namespace need no extra mod. Otherwise the loaded mod's display
     * name is used, falling back to a label built from the namespace when no mod matches or its
     * name is blank.
     */
    private static String resolveRequiredModName(class_2960 entityTypeId) {
        if (entityTypeId == null || "minecraft".equals(entityTypeId.method_12836())) {
            return null;
        }

        String namespace = entityTypeId.method_12836();
        return FabricLoader.getInstance()
            .getModContainer(namespace)
            .map(container -> container.getMetadata().getName())
            .filter(name -> name != null && !name.isBlank())
            .orElseGet(() -> formatNamespaceLabel(namespace));
    }

    /**
     * Each '_', '-' or '.' becomes a single space and capitalises the next letter: "my_cool-mod"
     * gives "My Cool Mod" and "a__b" gives "A B". Leading separators add no space, and a namespace
     * made only of separators is returned unchanged.
     */
    private static String formatNamespaceLabel(String namespace) {
        StringBuilder label = new StringBuilder();
        boolean capitalizeNext = true;
        for (int i = 0; i < namespace.length(); i++) {
            char ch = namespace.charAt(i);
            if (ch == '_' || ch == '-' || ch == '.') {
                if (!label.isEmpty() && label.charAt(label.length() - 1) != ' ') {
                    label.append(' ');
                }
                capitalizeNext = true;
                continue;
            }

            label.append(capitalizeNext ? Character.toUpperCase(ch) : ch);
            capitalizeNext = false;
        }
        return label.isEmpty() ? namespace : label.toString();
    }

    private static String getApiUrl() {
        String env = System.getenv("MANNEQUIN_SHARE_API_URL");
        if (env != null && !env.isBlank()) {
            return env.trim();
        }
        String configured = System.getProperty("mannequin.shareApiUrl");
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        return DEFAULT_API_URL;
    }

    private static String apiOrigin(URI apiUri) {
        String scheme = apiUri.getScheme();
        String host = apiUri.getHost();
        int port = apiUri.getPort();
        if (scheme == null || host == null) {
            return "https://share.example";
        }
        boolean defaultPort = ("http".equalsIgnoreCase(scheme) && port == 80)
            || ("https".equalsIgnoreCase(scheme) && port == 443)
            || port < 0;
        return scheme + "://" + host + (defaultPort ? "" : ":" + port);
    }

    /**
     * Runs on the client thread. A null or blank URL counts as a failed share; otherwise the URL
     * is copied to the clipboard through GLFW, shown as a camera message and posted to chat.
     */
    private static void handleUploadResult(class_310 client, String url) {
        if (url == null || url.isBlank()) {
            ShotCameraHelper.showCameraMessage(client, "Failed to share preset");
            return;
        }
        if (client != null && client.method_22683() != null) {
            GLFW.glfwSetClipboardString(client.method_22683().method_4490(), url);
        }
        ShotCameraHelper.showCameraMessage(client, "Preset URL copied: " + url);
        sendShareChatMessage(client, url);
    }

    /**
     * A string that URI.create rejects is still shown as plain text; a valid one gets an [Open]
     * segment carrying the parsed URI and a [Copy] segment carrying the raw string.
     */
    private static void sendShareChatMessage(class_310 client, String url) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            client.field_1724.method_7353(class_2561.method_43470("Mannequin preset URL: " + url), false);
            return;
        }

        class_5250 message = class_2561.method_43470("Mannequin preset shared: ")
            .method_27692(class_124.field_1065)
            .method_10852(class_2561.method_43470("[Open]")
                .method_27695(class_124.field_1060, class_124.field_1073)
                .method_27694(style -> style.method_10958(new class_2558.class_10608(uri))))
            .method_10852(class_2561.method_43470(" "))
            .method_10852(class_2561.method_43470("[Copy]")
                .method_27695(class_124.field_1075, class_124.field_1073)
                .method_27694(style -> style.method_10958(new class_2558.class_10606(url))))
            .method_10852(class_2561.method_43470(" "))
            .method_10852(class_2561.method_43470(url)
                .method_27692(class_124.field_1080));

        client.field_1724.method_7353(message, false);
    }

    /**
     * pendingShare is cleared first so the next tick does not act on the aborted share again.
     */
    private static void abort(class_310 client, PendingShare share) {
        pendingShare = null;
        restore(client, share);
        ShotCameraHelper.showCameraMessage(client, "Failed to capture preset preview");
    }

    /**
     * Undoes queueShare's changes in the same order of concerns. The render overrides are reset
     * even when client or share is null, so the isolated render mode never stays on.
     */
    private static void restore(class_310 client, PendingShare share) {
        resetRenderFlags();
        if (client == null || share == null) {
            return;
        }
        client.field_1690.field_1842 = share.previousHudHidden();
        client.field_1690.method_42435().method_41748(share.previousEntityShadows());
        // The framebuffer is shrunk back only when queueShare actually enlarged it and the saved
        // size is positive.
        if (share.framebufferResized()
            && share.originalFramebufferWidth() > 0
            && share.originalFramebufferHeight() > 0) {
            client.method_1522().method_1234(share.originalFramebufferWidth(), share.originalFramebufferHeight());
        }
        // A previously locked sun gets its saved angle back; otherwise the sun is only unlocked,
        // not set back to a saved angle.
        if (share.previousSunLocked()) {
            SunController.setAngleDegrees(share.previousSunAngleDegrees());
        } else {
            SunController.setLocked(false);
        }
        SunController.setFullBrightNpcs(share.previousFullBrightNpcs());
        ClientPoseState.restoreSelectionSnapshot(share.selectionSnapshot());
        // A user who was already in freecam is returned to the saved shot; otherwise the freecam
        // that queueShare switched on is turned off.
        if (share.startedWithFreecam()) {
            if (share.restoreShot() != null) {
                ShotCameraHelper.applyShot(client, share.restoreShot());
            }
        } else if (FreecamController.isActive()) {
            FreecamController.disable(client);
        }
    }

    /**
     * frozenGlintTimeMs is not cleared here; it has no effect while freezeGlintAnimation is false.
     */
    private static void resetRenderFlags() {
        RenderPassCapture.suppressSky = false;
        RenderPassCapture.suppressTerrain = false;
        RenderPassCapture.renderOnlyMannequins = false;
        RenderPassCapture.renderOnlyEntityId = -1;
        RenderPassCapture.bypassShaders = false;
        RenderPassCapture.freezeGlintAnimation = false;
    }
}
