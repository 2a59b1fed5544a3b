// Stand-in for the game's utility class (clock, worker executors, memoizing, nil UUID, opening
// files with the operating system); the game can't be had here.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class class_156 {
    public static final UUID field_25140 = new UUID(0L, 0L);

    private static final ExecutorService MAIN_WORKER = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1), daemon("Worker-Main"));
    private static final ExecutorService IO_WORKER = Executors.newCachedThreadPool(daemon("IO-Worker"));

    private class_156() {
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Milliseconds from a monotonic clock. */
    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService method_18349() {
        return MAIN_WORKER;
    }

    public static ExecutorService method_27958() {
        return IO_WORKER;
    }

    /** A function that computes each input's result once and then returns the kept result. */
    public static <T, R> Function<T, R> method_34866(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return input -> cache.computeIfAbsent(input, function);
    }

    public static class_158 method_668() {
        return class_158.field_1133;
    }

    /** The operating system, which can open a file or folder in its default application. */
    public enum class_158 {
        field_1133;

        public void method_672(File file) {
            try {
                new ProcessBuilder("xdg-open", file.getAbsolutePath()).start();
            } catch (IOException e) {
                // No desktop to open it with.
            }
        }
    }
}
