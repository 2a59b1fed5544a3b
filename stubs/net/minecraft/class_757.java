// Stand-in for the game's game renderer (the game can't be had here): owns the camera and places
// it each frame; it draws nothing.
package net.minecraft;

public class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();
    private final GlobalSettings globalSettings = new GlobalSettings();
    private final class_308 diffuseLighting = new class_308();

    public class_757(class_310 client) {
        this.client = client;
    }

    public class_4184 method_19418() { return camera; }

    /** Places the camera at the client's camera entity for this frame's tick progress. */
    public void method_76295(class_9779 tickCounter) {
        class_1297 focused = client.method_1560() != null ? client.method_1560() : client.field_1724;
        camera.method_19321(client.field_1687, focused, false, false, tickCounter.method_60637(true));
    }

    /** Renders the world: the stand-in only places the camera, as nothing is drawn. */
    public void method_3188(class_9779 tickCounter) {
        method_76295(tickCounter);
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
