// Stand-in for Fabric API's client play networking (Fabric API can't be had here): sends a payload
// from the joined client to the integrated server through the in-process connection, and hands the
// server's payloads to the receivers registered for them.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import standin.Connection;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static void send(class_8710 payload) {
        Connection.sendToServer(PayloadTypeRegistry.playC2S().transfer(payload));
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.comp_2242(), handler) == null;
    }

    /**
     * Hands a payload from the server to its receiver, as the client's network side does; false if
     * none is registered for it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479().comp_2242());
        if (handler == null) return false;
        class_310 client = class_310.method_1551();
        handler.receive(payload, new Context() {
            @Override
            public class_310 client() { return client; }

            @Override
            public class_746 player() { return client.field_1724; }
        });
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();
    }
}
