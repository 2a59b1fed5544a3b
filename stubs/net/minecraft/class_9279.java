// Stand-in for the game's custom data component: an NBT compound kept as a copy; the game can't be had here.
package net.minecraft;

public final class class_9279 {
    static final class_9139<io.netty.buffer.ByteBuf, class_9279> PACKET_CODEC =
        class_9139.of((buf, data) -> class_9135.field_48556.encode(buf, data.nbt), buf -> new class_9279(class_9135.field_48556.decode(buf)));

    private final class_2487 nbt;

    private class_9279(class_2487 nbt) {
        this.nbt = nbt;
    }

    public static class_9279 method_57456(class_2487 nbt) { return new class_9279(nbt.method_10553()); }

    /** A copy of the compound. */
    public class_2487 method_57461() { return nbt.method_10553(); }

    @Override
    public boolean equals(Object o) { return o instanceof class_9279 other && nbt.equals(other.nbt); }

    @Override
    public int hashCode() { return nbt.hashCode(); }

    @Override
    public String toString() { return nbt.toString(); }
}
