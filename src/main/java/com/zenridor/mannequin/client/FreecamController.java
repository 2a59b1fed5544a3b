package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.config.PoselyConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.lwjgl.glfw.GLFW;

/**
 * Free-camera lifecycle: enabling, per-tick movement, tilt and FOV state.
 */
@Environment(EnvType.CLIENT)
public final class FreecamController {
    private static FreecamCameraEntity freecamEntity;
    private static class_1297 originalCameraEntity;
    private static boolean cameraLocked = false;
    private static float cameraTilt = 0.0F;
    private static float lastCameraTilt = 0.0F;
    /**
     * These start from the config value unclamped; every later reset passes it through clampFov.
     */
    private static float cameraFov = PoselyConfig.cameraDefaultFov;
    private static float entryPlayerFov = PoselyConfig.cameraDefaultFov;

    private static final float FOV_MIN = 30.0F;
    private static final float FOV_MAX = 120.0F;

    /**
     * Snapshot written by deactivate and reused by the next enable, so re-entering resumes the
     * last pose, tilt and FOV until clearRetainedState runs.
     */
    private static class_243 retainedPos = null;
    private static float retainedYaw = 0.0F;
    private static float retainedPitch = 0.0F;
    private static float retainedTilt = 0.0F;
    private static float retainedFov = PoselyConfig.cameraDefaultFov;
    private static boolean hasRetainedState = false;

    private static long lastRotationToastTime = 0;
    private static long lastFovToastTime = 0;

    private FreecamController() {
    }

    public static boolean isActive() {
        return freecamEntity != null;
    }

    public static boolean isCameraLocked() {
        return cameraLocked;
    }

    public static void toggleCameraLock(class_310 client) {
        cameraLocked = !cameraLocked;

        if (client != null && client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_30163(cameraLocked ? "Camera: Locked" : "Camera: Unlocked"), true);
        }
    }

    public static void toggle(class_310 client) {
        if (isActive()) {
            disable(client);
        } else {
            enable(client);
        }
    }

    public static void enable(class_310 client) {
        if (isActive() || client == null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        // Captured on every entry so the tilt-reset hotkey can return FOV to what the player had
        // before entering.
        entryPlayerFov = readCurrentPlayerFov(client);

        originalCameraEntity = client.method_1560();
        if (originalCameraEntity == null) {
            originalCameraEntity = client.field_1724;
        }

        class_243 startPos;
        float startYaw;
        float startPitch;

        // A retained snapshot wins over both the player pose and the current camera pose.
        if (hasRetainedState) {
            startPos = retainedPos;
            startYaw = ShotCameraHelper.normalizeYaw(retainedYaw);
            startPitch = ShotCameraHelper.normalizePitch(retainedPitch);
            cameraTilt = retainedTilt;
            lastCameraTilt = retainedTilt;
            cameraFov = retainedFov;
        } else {
            startPos = client.field_1724.method_73189();
            startYaw = ShotCameraHelper.normalizeYaw(client.field_1724.method_36454());
            startPitch = ShotCameraHelper.normalizePitch(client.field_1724.method_36455());
            cameraFov = clampFov(PoselyConfig.cameraDefaultFov);

            // When the renderer's camera is available, its pose replaces the player pose read just
            // above.
            if (client.field_1773 != null && client.field_1773.method_19418() != null) {
                class_4184 camera = client.field_1773.method_19418();
                startPos = camera.method_71156();
                startYaw = ShotCameraHelper.normalizeYaw(camera.method_19330());
                startPitch = ShotCameraHelper.normalizePitch(camera.method_19329());
            }
        }

        // The pose is set before the entity is added and made the camera, so it never appears at
        // its default position.
        freecamEntity = new FreecamCameraEntity(client);
        syncFreecamPose(startPos, startYaw, startPitch);

        client.field_1687.method_53875(freecamEntity);
        client.method_1504(freecamEntity);

        ReferenceWindowState.setSuppressedByFreecam(true);

        ShotCameraHelper.showCameraMessage(client, "Camera mode enabled");
    }

    public static void disable(class_310 client) {
        deactivate(client, true);
    }

    /**
     * Runs every tick. A missing player or world, or another camera entity taking over, ends
     * freecam silently, with no message.
     */
    public static void tick(class_310 client) {
        if (!isActive()) {
            return;
        }

        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            deactivate(client, false);
            return;
        }

        if (client.method_1560() != freecamEntity) {
            deactivate(client, false);
            return;
        }

        // While field_1755 is non-null, neither tilt nor movement is applied.
        lastCameraTilt = cameraTilt;
        if (client.field_1755 != null) {
            return;
        }

        if (cameraLocked) {
            return;
        }

        long window = client.method_22683().method_4490();

        boolean ctrlDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        boolean altDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;

        if (PoselyConfig.CAMERA_RESET_TILT.isPressed(window)) {
            cameraTilt = 0.0F;
            lastCameraTilt = 0.0F;
            // With the flag on, FOV goes back to the entry value, not the configured default, and
            // the FOV toast is shown.
            if (PoselyConfig.cameraResetFovWithTiltHotkey) {
                cameraFov = entryPlayerFov;
                lastFovToastTime = System.currentTimeMillis();
            }
        }

        if (PoselyConfig.CAMERA_TELEPORT.isPressed(window)) {
            teleportToPlayer(client);
        }

        // Saved before this tick's change so getCameraTilt can interpolate between the previous
        // and current tick.
        lastCameraTilt = cameraTilt;

        boolean qDown = PoselyConfig.CAMERA_TILT_LEFT.isKeyDown(window);
        boolean eDown = PoselyConfig.CAMERA_TILT_RIGHT.isKeyDown(window);

        if (qDown || eDown) {
            float tiltSpeed = PoselyConfig.cameraTiltSpeed;

            // Modifiers stack: Ctrl and Alt together give 3 × 0.2 = 0.6 times the configured
            // speed.
            if (ctrlDown) {
                tiltSpeed *= 3.0F;
            }

            if (altDown) {
                tiltSpeed *= 0.2F;
            }

            if (qDown) {
                cameraTilt -= tiltSpeed;
            }

            if (eDown) {
                cameraTilt += tiltSpeed;
            }
        }

        // Each call repeats until it returns false; the empty body is intended.
        while (client.field_1690.field_1822.method_1436()) {
        }

        while (client.field_1690.field_1869.method_1436()) {
        }

        // Four times the value read from the player, never below 0.15: 0.05 gives 0.2, 0.02 gives
        // 0.08 and is raised to 0.15.
        double baseSpeed = Math.max(0.15D, client.field_1724.method_31549().method_7252() * 4.0F);

        if (client.field_1690.field_1867.method_1434()) {
            baseSpeed *= PoselyConfig.cameraSprintMultiplier;
        }

        if (altDown) {
            baseSpeed *= PoselyConfig.cameraPrecisionMultiplier;
        }

        double yawRad = Math.toRadians(freecamEntity.method_36454());
        double pitchRad = Math.toRadians(freecamEntity.method_36455());

        double cosPitch = Math.cos(pitchRad);
        // Forward follows pitch, so looking down moves down. Right stays horizontal: at yaw 0 it
        // is (-1, 0, 0).
        class_243 forward = new class_243(
                -Math.sin(yawRad) * cosPitch,
                -Math.sin(pitchRad),
                Math.cos(yawRad) * cosPitch);

        class_243 right = new class_243(
                -Math.cos(yawRad),
                0.0D,
                -Math.sin(yawRad));

        class_243 movement = class_243.field_1353;

        if (client.field_1690.field_1894.method_1434()) {
            movement = movement.method_1019(forward);
        }

        if (client.field_1690.field_1881.method_1434()) {
            movement = movement.method_1020(forward);
        }

        if (client.field_1690.field_1849.method_1434()) {
            movement = movement.method_1019(right);
        }

        if (client.field_1690.field_1913.method_1434()) {
            movement = movement.method_1020(right);
        }

        // Jump and descend move along the world's vertical axis, whatever the pitch.
        if (client.field_1690.field_1903.method_1434()) {
            movement = movement.method_1031(0.0D, 1.0D, 0.0D);
        }

        if (client.field_1690.field_1832.method_1434()) {
            movement = movement.method_1031(0.0D, -1.0D, 0.0D);
        }

        // Opposite keys cancel to zero. A near-zero vector returns here, so the step below is only
        // built from a nonzero direction.
        if (movement.method_1027() <= 0.000001D) {
            return;
        }

        class_243 step = movement.method_1029().method_1021(baseSpeed);
        class_243 nextPos = freecamEntity.method_73189().method_1019(step);

        ShotCameraHelper.moveEntityToPose(freecamEntity, nextPos, freecamEntity.method_36454(), freecamEntity.method_36455());
    }

    /**
     * Ignored while inactive or locked. Yaw and pitch are re-normalized after the turn, and the
     * angles from before it (yaw kept continuous with the new yaw) are written to field_5982 and
     * field_6004.
     */
    public static void changeLookDirection(double deltaX, double deltaY) {
        if (freecamEntity == null || cameraLocked) {
            return;
        }

        float previousYaw = freecamEntity.method_36454();
        float previousPitch = ShotCameraHelper.normalizePitch(freecamEntity.method_36455());

        freecamEntity.method_5872(deltaX, deltaY);

        float turnedYaw = freecamEntity.method_36454();
        freecamEntity.method_36456(ShotCameraHelper.normalizeYaw(turnedYaw));
        freecamEntity.method_36457(ShotCameraHelper.normalizePitch(freecamEntity.method_36455()));

        freecamEntity.field_5982 = freecamEntity.method_36454() - (turnedYaw - previousYaw);
        freecamEntity.field_6004 = previousPitch;
        freecamEntity.method_18799(class_243.field_1353);
        freecamEntity.method_24830(false);

        notifyRotationChanged();
    }

    public static void setPosition(class_243 pos, float yaw, float pitch) {
        syncFreecamPose(pos, yaw, pitch);
    }

    /**
     * Does nothing when freecam is inactive or pos is null. Angles are always normalized before
     * snapping.
     */
    private static void syncFreecamPose(class_243 pos, float yaw, float pitch) {
        if (freecamEntity == null || pos == null) {
            return;
        }

        ShotCameraHelper.snapEntityToPose(
                freecamEntity,
                pos,
                ShotCameraHelper.normalizeYaw(yaw),
                ShotCameraHelper.normalizePitch(pitch));
    }

    /**
     * notify is false when freecam shuts itself down from tick.
     */
    private static void deactivate(class_310 client, boolean notify) {
        if (freecamEntity == null) {
            return;
        }

        FreecamCameraEntity removedEntity = freecamEntity;

        if (client != null) {
            class_1297 restore = originalCameraEntity;
            // Falls back to the player when the saved entity is missing, is the freecam itself, or
            // method_31481 reports true.
            if (restore == null || restore == removedEntity || restore.method_31481()) {
                restore = client.field_1724;
            }
            if (restore != null) {
                client.method_1504(restore);
            }
            if (client.field_1687 != null) {
                client.field_1687.method_2945(removedEntity.method_5628(), class_1297.class_5529.field_26999);
            }
        }

        // The snapshot is taken even when client is null, so the next enable still resumes here.
        retainedPos = removedEntity.method_73189();
        retainedYaw = ShotCameraHelper.normalizeYaw(removedEntity.method_36454());
        retainedPitch = ShotCameraHelper.normalizePitch(removedEntity.method_36455());
        retainedTilt = cameraTilt;
        retainedFov = cameraFov;
        hasRetainedState = true;

        freecamEntity = null;
        originalCameraEntity = null;
        // Lock, tilt and FOV reset on exit, so the next session starts unlocked; a retained
        // snapshot then restores tilt and FOV.
        cameraLocked = false;
        cameraTilt = 0.0F;
        lastCameraTilt = 0.0F;
        cameraFov = clampFov(PoselyConfig.cameraDefaultFov);

        ReferenceWindowState.setSuppressedByFreecam(false);

        if (notify) {
            ShotCameraHelper.showCameraMessage(client, "Camera mode disabled");
        }
    }

    public static void clearRetainedState() {
        retainedPos = null;
        retainedYaw = 0.0F;
        retainedPitch = 0.0F;
        retainedTilt = 0.0F;
        retainedFov = clampFov(PoselyConfig.cameraDefaultFov);
        entryPlayerFov = clampFov(PoselyConfig.cameraDefaultFov);
        hasRetainedState = false;

        // While active, the current tilt and FOV are left alone; only the snapshot and the entry
        // FOV are reset.
        if (!isActive()) {
            cameraTilt = 0.0F;
            lastCameraTilt = 0.0F;
            cameraFov = clampFov(PoselyConfig.cameraDefaultFov);
        }
    }

    public static void teleportToPlayer(class_310 client) {
        if (freecamEntity == null || client == null || client.field_1724 == null) {
            return;
        }

        class_243 playerPos = client.field_1724.method_33571();
        float playerYaw = ShotCameraHelper.normalizeYaw(client.field_1724.method_36454());
        float playerPitch = ShotCameraHelper.normalizePitch(client.field_1724.method_36455());

        syncFreecamPose(playerPos, playerYaw, playerPitch);
    }

    public static float getCameraFov() {
        return cameraFov;
    }

    public static void scrollFov(double amount) {
        // Positive amounts narrow the view: amount 1 with step 5 takes 70 to 65. The result is
        // kept within 30..120.
        cameraFov = clampFov(cameraFov - (float) amount * PoselyConfig.cameraFovStep);
        lastFovToastTime = System.currentTimeMillis();
    }

    public static void setCameraFov(int fov) {
        // Out-of-range values are clamped, so 150 becomes 120.
        cameraFov = clampFov(fov);
        lastFovToastTime = System.currentTimeMillis();
    }

    private static float clampFov(float fov) {
        return Math.max(FOV_MIN, Math.min(FOV_MAX, fov));
    }

    private static float readCurrentPlayerFov(class_310 client) {
        if (client == null || client.field_1690 == null || client.field_1690.method_41808() == null) {
            return clampFov(PoselyConfig.cameraDefaultFov);
        }

        return clampFov(client.field_1690.method_41808().method_41753());
    }

    public static boolean shouldShowFovToast() {
        // True for 2000 ms after the last FOV change, and only while freecam is active.
        return isActive() && System.currentTimeMillis() - lastFovToastTime < 2000L;
    }

    public static void notifyRotationChanged() {
        lastRotationToastTime = System.currentTimeMillis();
    }

    public static boolean shouldShowRotationToast() {
        return isActive() && System.currentTimeMillis() - lastRotationToastTime < 2000L;
    }

    public static float getCameraTilt(float tickDelta) {
        // Linear blend: last 0, current 10 and tickDelta 0.25 give 2.5.
        return lastCameraTilt + (cameraTilt - lastCameraTilt) * tickDelta;
    }

    public static void setCameraTilt(float tilt) {
        // NaN and infinities become 0. Setting last equal to current avoids an interpolated sweep
        // on the next frame.
        cameraTilt = Float.isFinite(tilt) ? tilt : 0.0F;
        lastCameraTilt = cameraTilt;
    }

    public static float getCameraYaw() {
        // Returns 0 when freecam is inactive.
        return freecamEntity != null ? ShotCameraHelper.normalizeYaw(freecamEntity.method_36454()) : 0.0F;
    }

    public static float getCameraPitch() {
        return freecamEntity != null ? ShotCameraHelper.normalizePitch(freecamEntity.method_36455()) : 0.0F;
    }

    public static float getCurrentTilt() {
        return cameraTilt;
    }

}
