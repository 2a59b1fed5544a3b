package com.zenridor.mannequin.client;

import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.renderer.v1.model.FabricBlockStateModel;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_10889;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

/**
 * Model that keeps the wrapped model's particle sprite but produces no geometry; both
 * output-taking overrides leave their targets untouched.
 */
@Environment(EnvType.CLIENT)
public final class HiddenBlockStateModel implements class_1087, FabricBlockStateModel {
    private final class_1058 particleSprite;

    private HiddenBlockStateModel(class_1058 particleSprite) {
        this.particleSprite = particleSprite;
    }

    /**
     * The sprite is read once here, so model must be non-null.
     */
    public static HiddenBlockStateModel of(class_1087 model) {
        return new HiddenBlockStateModel(model.method_68511());
    }

    @Override
    public void method_68513(class_5819 random, List<class_10889> parts) {
    }

    @Override
    public class_1058 method_68511() {
        return particleSprite;
    }

    @Override
    public void emitQuads(
            QuadEmitter emitter,
            class_1920 blockView,
            class_2338 pos,
            class_2680 state,
            class_5819 random,
            Predicate<class_2350> cullTest) {
    }
}
