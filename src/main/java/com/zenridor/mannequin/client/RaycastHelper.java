/*
 * Turns a mouse position into a world-space ray from the current camera. The pixel is mapped to
 * normalized coordinates, and those are scaled by the tangent of half the configured field of view
 * and by the aspect ratio. The camera's right, up and forward vectors then combine them into a
 * normalized direction. It returns null if the client has no camera entity.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public class RaycastHelper {

    @Environment(EnvType.CLIENT)
    public record Ray(class_243 origin, class_243 dir) {}

    public static Ray getMouseRay(double mouseX, double mouseY, int screenWidth, int screenHeight) {
        class_310 client = class_310.method_1551();
        // Callers must handle null, which is returned when the client has no camera entity.
        if (client.method_1560() == null) return null;

        class_4184 camera = client.field_1773.method_19418();

        // These lines map pixels to the range -1..1, with y flipped so that the top is +1. For
        // example, mouseX 400 of width 800 gives 0, and mouseY 0 gives y = 1.
        float x = (float)((2.0D * mouseX / screenWidth) - 1.0);
        float y = (float)(1.0 - (2.0D * mouseY / screenHeight));

        // The field of view comes from the options as whole degrees. At 70, angle = tan(35°) ≈
        // 0.70, which is the vertical half-extent at unit distance.
        double fov = (double)((Integer)client.field_1690.method_41808().method_41753()).intValue();
        double angle = Math.tan(Math.toRadians(fov / 2.0D));
        double aspectRatio = (double)screenWidth / (double)screenHeight;

        Quaternionf rotation = camera.method_23767();

        // Forward is -Z in camera space; rotating it, +Y and +X by the camera orientation gives
        // the world basis.
        Vector3f lookF = new Vector3f(0.0F, 0.0F, -1.0F);
        rotation.transform(lookF);
        class_243 look = new class_243((double)lookF.x, (double)lookF.y, (double)lookF.z).method_1029();

        Vector3f upF = new Vector3f(0.0F, 1.0F, 0.0F);
        rotation.transform(upF);
        class_243 camUp = new class_243((double)upF.x, (double)upF.y, (double)upF.z).method_1029();

        Vector3f rightF = new Vector3f(1.0F, 0.0F, 0.0F);
        rotation.transform(rightF);
        class_243 camRight = new class_243((double)rightF.x, (double)rightF.y, (double)rightF.z).method_1029();

        // At the screen centre x = y = 0, so dir equals look. At the right edge, the right vector
        // is weighted by angle*aspectRatio before the result is normalized.
        class_243 dir = new class_243(
            camRight.field_1352 * (double)x * angle * aspectRatio + camUp.field_1352 * (double)y * angle + look.field_1352,
            camRight.field_1351 * (double)x * angle * aspectRatio + camUp.field_1351 * (double)y * angle + look.field_1351,
            camRight.field_1350 * (double)x * angle * aspectRatio + camUp.field_1350 * (double)y * angle + look.field_1350
        ).method_1029();

        class_243 origin = camera.method_71156();

        return new Ray(origin, dir);
    }
}
