// Stand-in for Fabric API's renderer extension of block state models (emitting quads into an
// emitter); Fabric API can't be had here, and the default emits nothing.
package net.fabricmc.fabric.api.renderer.v1.model;

import java.util.function.Predicate;
import net.fabricmc.fabric.api.renderer.v1.mesh.QuadEmitter;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

public interface FabricBlockStateModel {
    default void emitQuads(QuadEmitter emitter, class_1920 blockView, class_2338 pos, class_2680 state,
            class_5819 random, Predicate<class_2350> cullTest) {
    }
}
