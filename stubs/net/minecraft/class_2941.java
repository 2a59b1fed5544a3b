// Stand-in for the game's tracked-data handler: the value's packet codec; the game can't be had here.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public interface class_2941<T> {
    class_9139<? super class_9129, T> method_56032();

    static <T> class_2941<T> method_56031(class_9139<? super class_9129, T> codec) {
        return () -> codec;
    }

    static <T> class_2941<T> of(class_9139<ByteBuf, T> codec) {
        return () -> codec;
    }
}
