// Stand-in for the game's render output target (a named framebuffer that a render layer draws into);
// the game can't be had here.
package net.minecraft;

import java.util.function.Supplier;

public class class_12246 {
    private final String name;
    private final Supplier<class_276> framebuffer;

    public class_12246(String name, Supplier<class_276> framebuffer) {
        this.name = name;
        this.framebuffer = framebuffer;
    }

    @Override
    public String toString() {
        return "OutputTarget[" + name + "]";
    }
}
