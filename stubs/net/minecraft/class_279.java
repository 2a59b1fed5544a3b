// Stand-in for the game's post effect processor (a named effect reading external framebuffer targets;
// its passes draw nothing); the game can't be had here.
package net.minecraft;

import java.util.Set;

public class class_279 {
    public static final class_2960 field_53104 = class_2960.method_60655("minecraft", "main");

    private final class_2960 id;
    private final Set<class_2960> externalTargets;

    public class_279(class_2960 id, Set<class_2960> externalTargets) {
        this.id = id;
        this.externalTargets = Set.copyOf(externalTargets);
    }

    /** Adds this effect's pass to the frame graph; every external target must be present in the set. */
    public void method_62234(class_9909 builder, int width, int height, class_9961 framebuffers) {
        for (class_2960 target : externalTargets) {
            if (framebuffers.method_62224(target) == null) {
                throw new IllegalStateException("Post effect " + id + " is missing target " + target);
            }
        }
        builder.addPass(() -> {
            if (width <= 0 || height <= 0) throw new IllegalStateException("Post effect " + id + " has no size");
        });
    }

    /** The framebuffers a post effect reads and writes, by target id. */
    public interface class_9961 {
        void method_62225(class_2960 id, class_9925<class_276> framebuffer);

        class_9925<class_276> method_62224(class_2960 id);
    }
}
