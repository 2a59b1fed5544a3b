/*
 * Draws a zombie villager's clothing as layered, untinted textures on a zombie model. It follows
 * the same steps as the villager clothing feature, but only for the zombie villager feature model
 * type: features must be on and field_53333 clear, then the model is prepared from the state. The
 * shared appearance lookup supplies a type texture that is always drawn, plus profession and level
 * textures that are drawn only when present.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.NpcModelVariants;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableZombieModel;
import com.zenridor.mannequin.entity.NpcModelType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_572;

/**
 * Adds type, profession, and level overlays for zombie villagers,
 * rendered on a PoseableZombieModel.
 */
@Environment(EnvType.CLIENT)
public final class PoseableZombieVillagerClothingFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {

    /**
     * The one model prepared and drawn for every layer.
     */
    private final PoseableZombieModel model;

    public PoseableZombieVillagerClothingFeature(
            PoseableEntityRenderer fr,
            PoseableZombieModel model) {
        super(fr);
        this.model = model;
    }

    @Override
    public void method_4199(
            class_4587 matrices,
            class_11659 queue,
            int light,
            PoseableEntityRenderState state,
            float limbAngle,
            float limbDistance) {
        // Same combined condition as the villager feature, split over two checks; both must pass
        // before anything is drawn.
        if (!state.entityFeaturesEnabled || state.featureModelType != NpcModelType.ZOMBIE_VILLAGER.id()) return;
        if (state.field_53333) return;

        model.method_17087(state);
        // The first argument is always the zombie villager id here, since the guard admits no
        // other type.
        NpcModelVariants.VillagerAppearance appearance = NpcModelVariants.getVillagerAppearance(state.featureModelType, state.npcVariant, state.villagerProfession, state.villagerLevel);
        // Layers go in the same order as the villager feature: type, then profession, then level,
        // with final arguments 1, 2 and 3 and tint -1.
        method_23199(model, appearance.typeTexture(),       matrices, queue, light, state, -1, 1);
        // A null texture skips only its own layer; the remaining layers are still drawn.
        if (appearance.professionTexture() != null)
            method_23199(model, appearance.professionTexture(), matrices, queue, light, state, -1, 2);
        if (appearance.levelTexture() != null)
            method_23199(model, appearance.levelTexture(),      matrices, queue, light, state, -1, 3);
    }
}
