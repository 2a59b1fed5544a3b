// Stand-in for Fabric API's packet sender (Fabric API can't be had here): sends a payload to the
// other side.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_8710;

@FunctionalInterface
public interface PacketSender {
    void sendPacket(class_8710 payload);
}
