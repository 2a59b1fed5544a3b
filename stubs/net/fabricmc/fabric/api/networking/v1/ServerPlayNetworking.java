// Stand-in for Fabric API's server play networking (Fabric API can't be had here): receivers of
// client payloads, and sending to a player through the in-process connection.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;
import standin.Connection;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.comp_2242(), handler) == null;
    }

    public static void send(class_3222 player, class_8710 payload) {
        Connection.sendToClient(player, PayloadTypeRegistry.playS2C().transfer(payload));
    }

    /** Hands a payload from a player's client to its receiver, as the server's network side does. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(class_3222 player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479().comp_2242());
        if (handler == null) throw new IllegalStateException("No server receiver for " + payload.method_56479().comp_2242());
        MinecraftServer server = player.method_51469().method_8503();
        handler.receive(payload, new Context() {
            @Override
            public class_3222 player() { return player; }

            @Override
            public MinecraftServer server() { return server; }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_3222 player();

        MinecraftServer server();
    }
}
