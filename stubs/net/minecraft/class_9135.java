// Stand-in for the game's basic packet codecs; the game can't be had here.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.Collection;
import java.util.function.IntFunction;

public final class class_9135 {
    public static final class_9139<ByteBuf, Boolean> field_48547 = class_9139.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final class_9139<ByteBuf, Byte> field_48548 = class_9139.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    public static final class_9139<ByteBuf, Float> field_48552 = class_9139.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final class_9139<ByteBuf, Double> field_48553 = class_9139.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final class_9139<ByteBuf, Integer> field_49675 = class_9139.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final class_9139<ByteBuf, Integer> field_48550 = class_9139.of(class_2540::writeVarInt, class_2540::readVarInt);
    public static final class_9139<ByteBuf, String> field_48554 = string(32767);
    public static final class_9139<ByteBuf, byte[]> field_48987 = class_9139.of((buf, bytes) -> {
        class_2540.writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }, buf -> {
        int length = class_2540.readVarInt(buf);
        if (length < 0 || length > buf.readableBytes()) {
            // Throws IllegalArgumentException here, where the game's byte array decoding throws
            // Netty's DecoderException with this same message, so handlers that catch only codec
            // exceptions miss it.
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + buf.readableBytes());
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    });
    public static final class_9139<ByteBuf, class_2487> field_48556 = class_9139.of(
        (buf, nbt) -> nbt.write(buf), class_2487::read);

    private class_9135() {
    }

    public static class_9139<ByteBuf, String> string(int maxLength) {
        return class_9139.of((buf, s) -> class_2540.writeString(buf, s, maxLength), buf -> class_2540.readString(buf, maxLength));
    }

    /** A count-prefixed collection; a count over maxSize is refused both ways. */
    public static <B extends ByteBuf, V, C extends Collection<V>> class_9139<B, C> method_57991(
        IntFunction<C> factory, class_9139<? super B, V> elementCodec, int maxSize) {
        return class_9139.of((buf, values) -> {
            if (values.size() > maxSize) {
                // Both directions throw IllegalArgumentException in this stub; the game throws
                // Netty's EncoderException and DecoderException for these size limits.
                throw new IllegalArgumentException("Cannot encode collection of " + values.size() + " elements, max " + maxSize);
            }
            class_2540.writeVarInt(buf, values.size());
            for (V value : values) elementCodec.encode(buf, value);
        }, buf -> {
            int count = class_2540.readVarInt(buf);
            if (count < 0 || count > maxSize) {
                throw new IllegalArgumentException(count + " elements exceeded max size of: " + maxSize);
            }
            C values = factory.apply(Math.min(count, 65536));
            for (int i = 0; i < count; i++) values.add(elementCodec.decode(buf));
            return values;
        });
    }
}
