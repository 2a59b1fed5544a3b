// Stand-in for Fabric API's payload type registry (Fabric API can't be had here): the codec of
// each play payload, per direction; a payload crossing in-process is encoded to bytes with it and
// decoded back.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry("serverbound");
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry("clientbound");

    private final String direction;
    private final Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> codecs = new HashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    public <T extends class_8710> class_8710.class_9155<class_9129, T> register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
        if (codecs.putIfAbsent(id.comp_2242(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + id.comp_2242() + " is already registered (" + direction + ")");
        }
        return new class_8710.class_9155<>(id, codec);
    }

    /** The payload as the other side gets it: written with its codec and read back. */
    @SuppressWarnings("unchecked")
    public <T extends class_8710> T transfer(T payload) {
        class_2960 id = payload.method_56479().comp_2242();
        class_9139<? super class_9129, T> codec = (class_9139<? super class_9129, T>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered " + direction);
        class_9129 buf = new class_9129(Unpooled.buffer());
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        }
        return decoded;
    }
}
