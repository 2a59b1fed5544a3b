/*
 * Captures the current camera pose as a SavedShotsStore.SavedShot and moves the camera entity back
 * to a saved shot. captureCurrentShot reads the pose from the camera or the local player, plus
 * field of view and tilt from FreecamController or the options. applyShot reverses this, either by
 * sending a tp command or by setting the pose locally through snapEntityToPose, then restores
 * field of view and tilt. Each yaw and pitch passes through normalizeYaw and normalizePitch first.
 */
package com.zenridor.mannequin.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

@Environment(EnvType.CLIENT)
public final class ShotCameraHelper {
    private ShotCameraHelper() {
    }

    /**
     * Also writes the new position and rotation into field_6014, field_6036, field_5969,
     * field_5982 and field_6004, whereas moveEntityToPose writes the pose read before the move
     * into those fields.
     */
    public static void snapEntityToPose(class_1297 target, class_243 pos, float yaw, float pitch) {
        if (target == null || pos == null) {
            return;
        }

        yaw = normalizeYaw(yaw);
        pitch = normalizePitch(pitch);

        target.method_60949(pos, yaw, pitch);
        target.field_6014 = pos.field_1352;
        target.field_6036 = pos.field_1351;
        target.field_5969 = pos.field_1350;
        target.field_5982 = yaw;
        target.field_6004 = pitch;
        target.method_18799(class_243.field_1353);
        target.method_24830(false);
    }

    /**
     * The pose is read before method_60949 runs, since that call replaces it.
     */
    public static void moveEntityToPose(class_1297 target, class_243 pos, float yaw, float pitch) {
        if (target == null || pos == null) {
            return;
        }

        double previousX = target.method_23317();
        double previousY = target.method_23318();
        double previousZ = target.method_23321();
        float previousYaw = normalizeYaw(target.method_36454());
        float previousPitch = normalizePitch(target.method_36455());

        yaw = normalizeYaw(yaw);
        pitch = normalizePitch(pitch);
        target.method_60949(pos, yaw, pitch);
        target.field_6014 = previousX;
        target.field_6036 = previousY;
        target.field_5969 = previousZ;
        target.field_5982 = previousYaw;
        target.field_6004 = previousPitch;
        target.method_18799(class_243.field_1353);
        target.method_24830(false);
    }

    /**
     * Returns null for a name that normalizes to empty, a null client, or when neither camera nor
     * player is available.
     */
    public static SavedShotsStore.SavedShot captureCurrentShot(class_310 client, String nameRaw) {
        String name = SavedShotsStore.normalizeName(nameRaw);
        if (name.isEmpty() || client == null) {
            return null;
        }

        class_243 pos = null;
        float yaw = 0f;
        float pitch = 0f;

        // The camera pose is preferred, since it can differ from the player's when
        // FreecamController is active; the player's pose is used only without a camera.
        if (client.field_1773 != null && client.field_1773.method_19418() != null) {
            class_4184 camera = client.field_1773.method_19418();
            pos = camera.method_71156();
            yaw = normalizeYaw(camera.method_19330());
            pitch = normalizePitch(camera.method_19329());
        } else if (client.field_1724 != null) {
            pos = client.field_1724.method_73189();
            yaw = normalizeYaw(client.field_1724.method_36454());
            pitch = normalizePitch(client.field_1724.method_36455());
        }

        if (pos == null) {
            return null;
        }

        // 70 is kept when neither FreecamController nor the options supply a value.
        int fov = 70;
        if (FreecamController.isActive()) {
            fov = SavedShotsStore.sanitizeFov((int) FreecamController.getCameraFov());
        } else if (client.field_1690 != null
                && client.field_1690.method_41808() != null
                && client.field_1690.method_41808().method_41753() != null) {
            fov = SavedShotsStore.sanitizeFov(client.field_1690.method_41808().method_41753());
        }

        // Tilt is recorded only while FreecamController is active; otherwise the shot stores 0.
        float tilt = FreecamController.isActive() ? FreecamController.getCameraTilt(1f) : 0f;
        return new SavedShotsStore.SavedShot(
                name,
                pos.field_1352,
                pos.field_1351,
                pos.field_1350,
                yaw,
                pitch,
                fov,
                "",
                tilt,
                SavedShotsStore.getCurrentScopeKey(client)
        );
    }

    /**
     * Returns false when there is no client, no shot, or no entity to move; the camera entity from
     * method_1560 is used, falling back to field_1724.
     */
    public static boolean applyShot(class_310 client, SavedShotsStore.SavedShot shot) {
        if (client == null || shot == null) {
            return false;
        }

        class_1297 target = client.method_1560();
        if (target == null) {
            target = client.field_1724;
        }

        if (target == null) {
            return false;
        }

        class_243 targetPos = new class_243(shot.x(), shot.y(), shot.z());
        float targetYaw = normalizeYaw(shot.yaw());
        float targetPitch = normalizePitch(shot.pitch());
        // For entities other than FreecamCameraEntity the stored y is lowered by method_5751; with
        // y 70.0 and 1.62 it becomes 68.38.
        if (!(target instanceof FreecamCameraEntity)) {
            targetPos = targetPos.method_1023(0.0, target.method_5751(), 0.0);
        }

        boolean isLocalPlayerCamera = target == client.field_1724;
        // The local player is moved by command in this case; otherwise the pose is set directly on
        // the entity.
        if (isLocalPlayerCamera
                && client.field_1724 != null
                && !client.method_1496()
                && client.field_1724.field_3944 != null) {
            // Locale.ROOT keeps a dot as the decimal separator in any locale; 10.5 is written as
            // 10.500.
            String tpCommand = String.format(
                    Locale.ROOT,
                    "tp @s %.3f %.3f %.3f %.3f %.3f",
                    targetPos.field_1352,
                    targetPos.field_1351,
                    targetPos.field_1350,
                    targetYaw,
                    targetPitch
            );
            client.field_1724.field_3944.method_45730(tpCommand);
        } else {
            snapEntityToPose(target, targetPos, targetYaw, targetPitch);
        }

        // With FreecamController active, scrollFov(0.0) runs before setCameraFov; otherwise the
        // options value is set, sanitized first.
        if (FreecamController.isActive()) {
            FreecamController.scrollFov(0.0);
            FreecamController.setCameraFov(shot.fov());
        } else if (client.field_1690 != null && client.field_1690.method_41808() != null) {
            client.field_1690.method_41808().method_41748(SavedShotsStore.sanitizeFov(shot.fov()));
        }

        // Tilt is applied in both branches, even when FreecamController is inactive.
        FreecamController.setCameraTilt(shot.tilt());
        return true;
    }

    /**
     * Does nothing for a blank or null message or without a local player; text is prefixed with
     * "Mannequin: ".
     */
    public static void showCameraMessage(class_310 client, String message) {
        if (client == null || client.field_1724 == null || message == null || message.isBlank()) {
            return;
        }

        client.field_1724.method_7353(class_2561.method_30163("Mannequin: " + message), true);
    }

    /**
     * NaN or infinite yaw becomes 0 before class_3532.method_15393 is applied.
     */
    public static float normalizeYaw(float yaw) {
        return class_3532.method_15393(Float.isFinite(yaw) ? yaw : 0.0f);
    }

    /**
     * NaN or infinite pitch becomes 0 before being passed to class_3532.method_15363 with the
     * bounds -90 and 90.
     */
    public static float normalizePitch(float pitch) {
        return class_3532.method_15363(Float.isFinite(pitch) ? pitch : 0.0f, -90f, 90f);
    }
}
