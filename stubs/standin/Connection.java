// Part of the stand-in host (the game can't be had here): the in-process connection between the
// joined client and the integrated server. Payloads reach it already passed through their codecs;
// the server's go to the client's receivers on the client thread (its task queue), as Fabric does.
package standin;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class Connection {
    private static class_3222 clientPlayer;
    private static class_310 client;
    private static final List<class_8710> received = new ArrayList<>();

    private Connection() {
    }

    /** Joins the client (null when the client is not in the build) as the player. */
    static void join(class_3222 player, class_310 joined) {
        clientPlayer = player;
        client = joined;
    }

    public static void sendToServer(class_8710 payload) {
        if (clientPlayer == null) throw new IllegalStateException("Not connected to a server");
        ServerPlayNetworking.receive(clientPlayer, payload);
    }

    public static void sendToClient(class_3222 player, class_8710 payload) {
        if (player != clientPlayer) return;
        received.add(payload);
        if (client == null) {
            System.out.println("[client] received " + payload.method_56479().comp_2242() + " " + payload);
            return;
        }
        client.execute(() -> {
            if (!ClientPlayNetworking.receive(payload)) {
                System.out.println("[client] no receiver for " + payload.method_56479().comp_2242() + " " + payload);
            }
        });
    }

    /** Every payload the client got, in order. */
    public static List<class_8710> received() {
        return received;
    }
}
