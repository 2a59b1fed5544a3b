// Stand-in for the game's registry-aware packet buffer (a buffer with the registries its contents
// refer to); the game can't be had here.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 extends class_2540 {
    private final class_7225.class_7874 registries;

    public class_9129(ByteBuf parent) {
        this(parent, class_7225.class_7874.vanilla());
    }

    public class_9129(ByteBuf parent, class_7225.class_7874 registries) {
        super(parent);
        this.registries = registries;
    }

    public class_7225.class_7874 method_56349() { return registries; }
}
