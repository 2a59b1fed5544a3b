// Stand-in for the game's integrated server: one world, its players and a task queue run each
// tick; the game can't be had here.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3218 world = new class_3218(this);
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170();

    /** Queues a task for the server thread; it runs at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void tick() {
        runTasks();
        world.tickEntities();
    }

    public class_3218 method_30002() { return world; }

    public Iterable<class_3218> method_3738() { return List.of(world); }

    public class_3324 method_3760() { return playerManager; }

    public class_2170 method_3734() { return commandManager; }
}
