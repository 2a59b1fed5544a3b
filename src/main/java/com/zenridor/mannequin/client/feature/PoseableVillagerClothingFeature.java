/*
 * Draws a villager's clothing as up to three untinted texture layers on a villager model, for NPC
 * states whose feature model type is the villager id. Textures come from the shared appearance
 * lookup keyed by model type, variant, profession and level. The type layer is always drawn, while
 * the profession and level layers are drawn only when the lookup returns a texture for them, with
 * 1, 2 and 3 as their final draw arguments.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.NpcModelVariants;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.entity.NpcModelType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_572;

/**
 * Adds type, profession, and level overlays for villagers.
 */
@Environment(EnvType.CLIENT)
public final class PoseableVillagerClothingFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {

    /**
     * One model is shared by all three layers and is prepared once per render before any of them
     * is drawn.
     */
    private final PoseableMappedModel villagerModel;

    public PoseableVillagerClothingFeature(
            PoseableEntityRenderer fr,
            PoseableMappedModel villagerModel) {
        super(fr);
        this.villagerModel = villagerModel;
    }

    @Override
    public void method_4199(
            class_4587 matrices,
            class_11659 queue,
            int light,
            PoseableEntityRenderState state,
            float limbAngle,
            float limbDistance) {
        // Returns before the type check when features are off or field_53333 is set.
        if (!state.entityFeaturesEnabled || state.field_53333) return;
        // Only render for villagers
        if (state.featureModelType != NpcModelType.VILLAGER.id()) return;

        villagerModel.method_17087(state);
        // The lookup result holds the three layer textures; profession and level may come back
        // null.
        NpcModelVariants.VillagerAppearance appearance = NpcModelVariants.getVillagerAppearance(state.featureModelType, state.npcVariant, state.villagerProfession, state.villagerLevel);
        // Passing -1 sets every ARGB bit, which is opaque white, so each texture keeps its own
        // colors.
        method_23199(villagerModel, appearance.typeTexture(),       matrices, queue, light, state, -1, 1);
        if (appearance.professionTexture() != null)
            method_23199(villagerModel, appearance.professionTexture(), matrices, queue, light, state, -1, 2);
        if (appearance.levelTexture() != null)
            method_23199(villagerModel, appearance.levelTexture(),      matrices, queue, light, state, -1, 3);
    }
}
