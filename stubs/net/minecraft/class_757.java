// Stand-in for the game's game renderer (the game can't be had here): owns the camera and places
// it each frame, works out the view's projection (field of view, hurt tilt, bobbing) and has the
// world renderer render the world (which draws nothing).
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import org.joml.Matrix4f;

public class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();
    private final GlobalSettings globalSettings = new GlobalSettings();
    private final class_308 diffuseLighting = new class_308();
    private final class_765 lightmap = new class_765();
    /** The field of view's multiplier, and its value a tick before. */
    private float field_4019 = 1.0F;
    private float field_3999 = 1.0F;

    public class_757(class_310 client) {
        this.client = client;
    }

    public class_4184 method_19418() { return camera; }

    /** Places the camera at the client's camera entity for this frame's tick progress. */
    public void method_76295(class_9779 tickCounter) {
        class_1297 focused = client.method_1560() != null ? client.method_1560() : client.field_1724;
        camera.method_19321(client.field_1687, focused, false, false, tickCounter.method_60637(true));
    }

    /**
     * A frame of the game: with a world, the world is rendered and the entity outlines are drawn
     * over it (the host then draws the HUD and the open screen).
     */
    public void method_3192(class_9779 tickCounter, boolean tick) {
        if (tick && client.field_1687 != null) {
            method_3188(tickCounter);
            client.field_1769.method_3254();
        }
    }

    /**
     * Renders the world into the client's framebuffer of the moment: places the camera, updates the
     * lightmap, has the world renderer render the world with this frame's projection, clears the
     * depth for the hand, then the hand (nothing is drawn).
     */
    public void method_3188(class_9779 tickCounter) {
        float delta = tickCounter.method_60637(true);
        method_76295(tickCounter);
        lightmap.method_3313(delta);
        if (client.field_1687 == null) return;
        class_4587 view = new class_4587();
        method_3198(view, delta);
        method_3186(view, delta);
        Matrix4f projection = method_22973(method_3196(camera, delta, true)).mul(view.method_23760().method_23761());
        client.field_1769.method_22710(tickCounter, camera, projection);
        class_276 target = client.method_1522();
        if (target != null) RenderSystem.getDevice().createCommandEncoder().clearDepthTexture(target.method_30278(), 1.0);
        method_3172(camera, delta);
    }

    /** The field of view, in degrees: the option's (else 70), times the multiplier at the tick progress. */
    public float method_3196(class_4184 camera, float tickProgress, boolean changingFov) {
        float fov = changingFov ? client.field_1690.method_41808().method_41753() : 70.0F;
        return fov * (field_3999 + (field_4019 - field_3999) * tickProgress);
    }

    /** The perspective projection for a field of view, at the framebuffer's aspect, out to the far plane. */
    public Matrix4f method_22973(float fovDegrees) {
        float aspect = client.window == null || client.window.method_4506() == 0 ? 1.0F
            : (float) client.window.method_4489() / client.window.method_4506();
        return new Matrix4f().perspective((float) Math.toRadians(fovDegrees), aspect, 0.05F, method_32796());
    }

    /** Tilts the view while the camera entity is hurt, less as the hurt time runs out. */
    private void method_3198(class_4587 matrices, float tickProgress) {
        if (!(client.method_1560() instanceof class_1309 living)) return;
        float hurt = living.field_6235 - tickProgress;
        if (hurt > 0.0F && living.field_6254 > 0) {
            matrices.method_22907(class_7833.field_40718.rotationDegrees(14.0F * hurt / living.field_6254));
        }
    }

    /** Bobs the view with the camera entity's step: by how far it moved over the last tick. */
    private void method_3186(class_4587 matrices, float tickProgress) {
        class_1297 entity = client.method_1560();
        if (entity == null) return;
        float step = (float) Math.hypot(entity.method_23317() - entity.field_6038, entity.method_23321() - entity.field_5989);
        float phase = (entity.field_6012 + tickProgress) * 0.6F;
        matrices.method_46416((float) Math.sin(phase) * step * 0.5F, -(float) Math.abs(Math.cos(phase)) * step, 0.0F);
    }

    /** The player's hand in first person: nothing is drawn. */
    private void method_3172(class_4184 camera, float tickProgress) {
    }

    /**
     * Finds what the crosshair points at along the camera entity's look: the nearest living entity
     * whose box the ray enters within 3 blocks (and before the block hit), else the block within
     * 4.5 blocks, else a miss.
     */
    public void method_3190(float tickProgress) {
        class_1297 viewer = client.method_1560() != null ? client.method_1560() : client.field_1724;
        if (viewer == null || client.field_1687 == null) {
            client.field_1765 = null;
            return;
        }
        class_243 eye = viewer.method_73189().method_1031(0.0, viewer.method_5751(), 0.0);
        class_243 look = class_243.method_1030(viewer.method_36455(), viewer.method_36454());
        class_243 blockEnd = eye.method_1019(look.method_1021(4.5));
        class_3965 block = client.field_1687.method_17742(new class_3959(eye, blockEnd, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, viewer));
        client.field_1765 = block;
        double reach = Math.min(3.0, block.method_17783() == class_239.class_240.field_1332 ? eye.method_1022(block.method_17784()) : 3.0);
        for (class_1297 entity : client.field_1687.allEntities()) {
            if (entity == viewer || entity == client.field_1724 || !entity.method_5805()) continue;
            double t = enter(entity.method_5829(), eye, look);
            if (t >= 0.0 && t <= reach) {
                reach = t;
                client.field_1765 = new class_3966(entity, eye.method_1019(look.method_1021(t)));
            }
        }
    }

    /** Where a ray from origin along a unit direction enters the box (0 inside it), or -1 if it misses. */
    private static double enter(class_238 box, class_243 origin, class_243 dir) {
        double[] o = {origin.field_1352, origin.field_1351, origin.field_1350};
        double[] d = {dir.field_1352, dir.field_1351, dir.field_1350};
        double[] min = {box.field_1323, box.field_1322, box.field_1321};
        double[] max = {box.field_1320, box.field_1325, box.field_1324};
        double near = 0.0;
        double far = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0e-9) {
                if (o[i] < min[i] || o[i] > max[i]) return -1.0;
                continue;
            }
            double a = (min[i] - o[i]) / d[i];
            double b = (max[i] - o[i]) / d[i];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
            if (near > far) return -1.0;
        }
        return near;
    }

    /** The window was resized: the stand-in has no buffers to resize. */
    public void method_3169(int width, int height) {
    }

    /** The far plane distance: the view distance, in blocks. */
    public float method_32796() {
        return client.field_1690.method_42503().method_41753() * 16.0F;
    }

    public class_308 method_71114() { return diffuseLighting; }

    public GlobalSettings method_71113() { return globalSettings; }

    /**
     * The shaders' global settings (the mod never names this type, so its own intermediary name is
     * not given here); the stand-in has no shaders to pass them to.
     */
    public static class GlobalSettings {
        public void method_71116(int width, int height, double glintStrength, long time, class_9779 tickCounter,
                                 int menuBackgroundBlurriness, class_4184 camera, boolean option) {
        }
    }
}
