// Stand-in for Fabric API's client play networking (Fabric API can't be had here): sends a payload
// from the joined client to the integrated server through the in-process connection.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import standin.Connection;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    public static void send(class_8710 payload) {
        Connection.sendToServer(PayloadTypeRegistry.playC2S().transfer(payload));
    }
}
