// Part of the stand-in host (the game can't be had here): the in-process connection between the
// joined client and the integrated server. Payloads reach it already passed through their codecs.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class Connection {
    private static class_3222 clientPlayer;
    private static Consumer<class_8710> clientReceiver;
    private static final List<class_8710> unhandled = new ArrayList<>();

    private Connection() {
    }

    static void join(class_3222 player) {
        clientPlayer = player;
    }

    /** Where the client side takes payloads from the server; until it is set they are kept and printed. */
    public static void setClientReceiver(Consumer<class_8710> receiver) {
        clientReceiver = receiver;
    }

    public static void sendToServer(class_8710 payload) {
        if (clientPlayer == null) throw new IllegalStateException("Not connected to a server");
        ServerPlayNetworking.receive(clientPlayer, payload);
    }

    public static void sendToClient(class_3222 player, class_8710 payload) {
        if (player != clientPlayer) return;
        if (clientReceiver != null) {
            clientReceiver.accept(payload);
        } else {
            unhandled.add(payload);
            System.out.println("[client] received " + payload.method_56479().comp_2242() + " " + payload);
        }
    }

    /** Payloads the client got while it had no receiver, in order. */
    public static List<class_8710> received() {
        return unhandled;
    }
}
