// Stand-in for the game's client (the game can't be had here): one instance, reached through
// method_1551(), holding what the host sets on it (world, player, screen, window, renderers, ...)
// and a queue of tasks run on its thread each tick.
package net.minecraft;

import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_315 field_1690 = new class_315();
    public class_746 field_1724;
    public class_312 field_1729 = new class_312(this);
    public class_437 field_1755;
    public class_239 field_1765;
    public class_761 field_1769;
    public class_327 field_1772;
    public class_757 field_1773;
    public class_329 field_1705 = new class_329();
    public class_702 field_1713 = new class_702();

    // Set by the host as it starts the game and joins a world.
    public class_1041 window;
    public class_9779 renderTickCounter = new class_9779();
    public class_1132 server;
    public class_642 serverInfo;
    public class_320 session;
    public class_276 field_1689;
    public class_3300 resourceManager;
    public class_1060 textureManager;
    public class_1144 soundManager = new class_1144();
    public class_10151 shaderLoader = new class_10151();
    public class_898 entityRenderDispatcher;
    public class_4599 bufferBuilders;
    public class_5599 loadedEntityModels;
    public class_10442 itemModelManager;
    public final class_776 blockRenderManager = new class_776();
    public class_1071 skinProvider = new class_1071();
    public class_7497 apiServices = new class_7497((profileId, requireSecure) -> null);
    public boolean paused;
    public Thread thread = Thread.currentThread();
    private class_1297 cameraEntity;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** Queues a task for the client thread; it runs when the host next runs the client's tasks. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, in order, as the game does at the start of each client tick. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public boolean method_18854() { return Thread.currentThread() == thread; }

    /**
     * The per-tick input handling, after the mods had their look at the key bindings' presses: each
     * press of attack attacks and each press of use uses; other presses left over are taken (the
     * stand-in has no inventory or drop action), and with no screen open the sneak key sneaks and,
     * while the player is the camera entity, the movement keys walk it (flat, no collisions).
     */
    public void method_1508() {
        while (field_1690.field_1886.method_1436()) method_1536();
        while (field_1690.field_1904.method_1436()) method_1583();
        for (class_304 binding : field_1690.field_1839) {
            while (binding.method_1436()) {
                // taken
            }
        }
        class_746 me = field_1724;
        if (field_1755 != null || me == null) return;
        double forward = (field_1690.field_1894.method_1434() ? 1 : 0) - (field_1690.field_1881.method_1434() ? 1 : 0);
        double strafe = (field_1690.field_1913.method_1434() ? 1 : 0) - (field_1690.field_1849.method_1434() ? 1 : 0);
        me.method_5660(field_1690.field_1832.method_1434());
        if ((forward == 0 && strafe == 0) || cameraEntity != me) return;
        double speed = (field_1690.field_1867.method_1434() ? 0.28 : 0.216) * (me.method_5715() ? 0.3 : 1.0)
            / Math.sqrt(forward * forward + strafe * strafe);
        double yaw = Math.toRadians(me.method_36454());
        double dx = (strafe * Math.cos(yaw) - forward * Math.sin(yaw)) * speed;
        double dz = (forward * Math.cos(yaw) + strafe * Math.sin(yaw)) * speed;
        me.method_5814(me.method_23317() + dx, me.method_23318(), me.method_23321() + dz);
    }

    /**
     * Attacks what the crosshair targets. The stand-in has no combat or block breaking: it tells
     * whether there was an entity or a block to attack.
     */
    private boolean method_1536() {
        return field_1765 != null && field_1765.method_17783() != class_239.class_240.field_1333;
    }

    /**
     * Uses the held items on what the crosshair targets, main hand first, on the server (its task
     * queue, as the game's packet goes): the targeted entity's interaction with the player, or the
     * held item's use on the targeted block; a hand whose use does not pass ends it.
     */
    private void method_1583() {
        class_239 target = field_1765;
        if (target == null || target.method_17783() == class_239.class_240.field_1333) return;
        java.util.UUID id = field_1724.method_5667();
        server.execute(() -> {
            class_3222 player = server.method_3760().method_14602(id);
            for (class_1268 hand : class_1268.values()) {
                class_1269 result = class_1269.field_5811;
                if (target instanceof class_3966 hit) {
                    class_1297 entity = player.method_51469().method_8469(hit.method_17782().method_5628());
                    if (entity != null) result = entity.method_5688(player, hand);
                } else {
                    result = player.method_5998(hand).method_7909().method_7884(new class_1838(player, hand, (class_3965) target));
                }
                if (result != class_1269.field_5811) return;
            }
        });
    }

    /** Whether blocks are drawn with ambient occlusion: the option's value. */
    public static boolean method_1588() {
        return instance != null && instance.field_1690.ambientOcclusion().method_41753();
    }

    /** Opens a screen (null closes the open one): the old one is removed, the new one initialised. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public class_1297 method_1560() { return cameraEntity; }

    public void method_1504(class_1297 entity) { this.cameraEntity = entity; }

    public class_1041 method_22683() { return window; }

    public class_9779 method_61966() { return renderTickCounter; }

    public boolean method_1493() { return paused; }

    public boolean method_1496() { return server != null; }

    public boolean method_1542() { return server != null; }

    public class_1132 method_1576() { return server; }

    public class_642 method_1558() { return serverInfo; }

    public class_320 method_1548() { return session; }

    public class_276 method_1522() { return field_1689; }

    public class_3300 method_1478() { return resourceManager; }

    public class_1060 method_1531() { return textureManager; }

    public class_1144 method_1483() { return soundManager; }

    public class_10151 method_62887() { return shaderLoader; }

    public class_898 method_1561() { return entityRenderDispatcher; }

    public class_776 method_1541() { return blockRenderManager; }

    public class_4599 method_22940() { return bufferBuilders; }

    public class_5599 method_31974() { return loadedEntityModels; }

    public class_10442 method_65386() { return itemModelManager; }

    public class_1071 method_1582() { return skinProvider; }

    public class_7497 method_73361() { return apiServices; }
}
