// Stand-in for the game's frame graph builder (imported resources and passes, run in order); the game can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_9909 {
    private final List<class_9925<?>> resources = new ArrayList<>();
    private final List<Runnable> passes = new ArrayList<>();

    /** Imports an existing resource under a name. */
    public <T> class_9925<T> method_61914(String name, T resource) {
        class_9925<T> handle = new class_9925<>(name, resource);
        resources.add(handle);
        return handle;
    }

    /** Adds a pass, run by method_61909. */
    public void addPass(Runnable pass) {
        passes.add(pass);
    }

    /** Runs the passes in the order they were added. */
    public void method_61909(class_9922 allocator) {
        List<Runnable> toRun = new ArrayList<>(passes);
        passes.clear();
        for (Runnable pass : toRun) pass.run();
    }
}
