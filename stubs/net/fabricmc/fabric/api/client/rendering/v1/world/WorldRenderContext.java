// Stand-in for Fabric API's world render context (Fabric API can't be had here): what a world
// render event's listeners draw with.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_12076;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

public interface WorldRenderContext {
    class_4587 matrices();

    class_4597 consumers();

    class_12076 worldState();
}
