/*
 * Draws the head-slot content of a poseable entity. It draws either a skull block model, with
 * player skulls using their profile skin, or the item through its item render state. Both paths
 * share a pushed matrix entry placed at the head and scaled per model type, with villager-style
 * types using their own transformation. A happy ghast wearing a harness item and a snow golem with
 * its pumpkin item skip this feature entirely. Player skulls with a resolved skin texture are
 * drawn in a queued callback that attaches a skin layer to the skull model and clears it again
 * afterwards.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.client.SkinLayersCompat;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.SpecialMobEquipmentHelper;

import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_11786;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_2484;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5598;
import net.minecraft.class_5599;
import net.minecraft.class_572;
import net.minecraft.class_836;
import net.minecraft.class_9296;
import net.minecraft.class_976;

@Environment(EnvType.CLIENT)
public final class PoseableHeadItemFeature extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    /**
     * Used instead of the default transformation for villager, wandering trader and zombie
     * villager model types.
     */
    private static final class_976.class_9994 VILLAGER_HEAD_TRANSFORMATION = new class_976.class_9994(-0.1171875F, -0.07421875F, 1.0F);
    private final Function<class_2484.class_2485, class_5598> headModels;
    private final class_11786 playerSkinCache;

    public PoseableHeadItemFeature(PoseableEntityRenderer renderer, class_5599 models, class_11786 playerSkinCache) {
        super(renderer);
        this.headModels = class_156.method_34866((type) -> class_836.method_32160(models, type));
        this.playerSkinCache = playerSkinCache;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light,
                            PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        if (shouldSkipHeadItemRender(state)) {
            return;
        }
        // A present skull type is enough to render even when the item state check fails, and the
        // skull branch below is taken first.
        if (!state.field_53467.method_65606() || state.field_55315 != null) {
            matrices.method_22903();
            // If the head transform is not applied, the entry just pushed is popped before
            // returning, keeping the matrix stack balanced.
            if (!applyHeadTransform(matrices)) {
                matrices.method_22909();
                return;
            }
            class_976.class_9994 transformation = getHeadTransformation(state);
            // Scales X and Z by one component of the chosen transformation, while Y stays at 1.
            matrices.method_22905(transformation.comp_3059(), 1.0F, transformation.comp_3059());
            if (state.field_55315 != null) {
                // Move to the head offset, flip and scale the skull by 1.1875, then center it.
                matrices.method_46416(0.0F, transformation.comp_3058(), 0.0F);
                matrices.method_22905(1.1875F, -1.1875F, -1.1875F);
                matrices.method_46416(-0.5F, 0.0F, -0.5F);
                class_2484.class_2485 skullType = state.field_55315;
                class_5598 skullModel = this.headModels.apply(skullType);
                class_9296 profile = state.field_55316;
                // A skin entry is only looked up for player skulls with a profile. When it is
                // null, the texture is null and the render layer comes from the skull type alone.
                class_11786.class_11787 skinEntry = getPlayerSkullSkinEntry(skullType, profile);
                class_2960 skinTexture = skinEntry == null ? null : skinEntry.method_73503().comp_1626().comp_3627();
                class_1921 renderLayer = skinEntry == null
                        ? class_836.method_3578(skullType, null)
                        : skinEntry.method_73504();

                // Player skulls with a skin texture take the layered path and return early,
                // popping their own entry. Without a texture, any skin layer still on the skull
                // model is cleared, so the plain draw below is not drawn with a layer left from
                // another call.
                if (skullType == class_2484.class_2486.field_11510 && skullModel != null) {
                    if (skinTexture != null) {
                        renderPlayerSkullWithSkinLayers(matrices, queue, light, skullModel, renderLayer, state.field_53452, skinTexture);
                        matrices.method_22909();
                        return;
                    }

                    SkinLayersCompat.clearSkullHeadLayer(skullModel);
                }

                class_836.method_72958(null, 180.0F, state.field_53452, matrices, queue, light, skullModel, renderLayer, state.field_61821, null);
            } else {
                // Item path: applies the full head transformation to the matrices and then draws
                // the item state.
                class_976.method_32798(matrices, transformation);
                state.field_53467.method_65604(matrices, queue, light, class_4608.field_21444, state.field_61821);
            }

            matrices.method_22909();
        }
    }

    /**
     * Returns null unless the skull is a player skull with a profile and a skin cache was given;
     * otherwise it asks the cache for the profile's entry.
     */
    private class_11786.class_11787 getPlayerSkullSkinEntry(
            class_2484.class_2485 skullType,
            class_9296 profile
    ) {
        if (skullType != class_2484.class_2486.field_11510 || profile == null || this.playerSkinCache == null) {
            return null;
        }

        return this.playerSkinCache.method_73495(profile);
    }

    /**
     * The offset and the negative X and Y scale are applied to the outer matrices before queuing.
     * The callback copies the queued matrix entry into a fresh stack and poses the skull model
     * from a new state holding the powered ticks and 180. It then attaches the skin layer and
     * draws. The layer is cleared in finally, so a draw that throws does not leave it attached to
     * the model.
     */
    private static void renderPlayerSkullWithSkinLayers(class_4587 matrices, class_11659 queue, int light, class_5598 skullModel, class_1921 renderLayer, float poweredTicks, class_2960 skinTexture) {
        matrices.method_22903();
        matrices.method_46416(0.5F, 0.0F, 0.5F);
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
            class_4587 renderMatrices = new class_4587();
            renderMatrices.method_23760().method_66521(entry);
            class_5598.class_11652 skullState = new class_5598.class_11652();
            skullState.field_61681 = poweredTicks;
            skullState.field_61682 = 180.0F;
            try {
                skullModel.method_2819(skullState);
                SkinLayersCompat.applySkullHeadLayer(skullModel, skinTexture);
                skullModel.method_62100(renderMatrices, consumer, light, class_4608.field_21444, -1);
            } finally {
                SkinLayersCompat.clearSkullHeadLayer(skullModel);
            }
        });
        matrices.method_22909();
    }

    /**
     * True when field_55309 holds a harness item on a happy ghast, or a snow golem pumpkin item on
     * a snow golem model type.
     */
    private static boolean shouldSkipHeadItemRender(PoseableEntityRenderState state) {
        return (SpecialMobEquipmentHelper.isHappyGhast(state.featureModelType, state.npcVariant)
                && SpecialMobEquipmentHelper.isHarnessItem(state.field_55309))
                || (state.featureModelType == NpcModelType.SNOW_GOLEM.id()
                && SpecialMobEquipmentHelper.isSnowGolemPumpkinItem(state.field_55309));
    }

    /**
     * Prefers the mapped model's named head transform. If the model is not mapped or that call
     * reports false, it applies the parts from method_63512 and then method_2838, in that order.
     * Every path returns true.
     */
    private boolean applyHeadTransform(class_4587 matrices) {
        class_572<? super PoseableEntityRenderState> model = this.method_17165();
        if (model instanceof PoseableMappedModel mappedModel && mappedModel.applyPartTransform(matrices, "head")) {
            return true;
        }

        model.method_63512().method_22703(matrices);
        model.method_2838().method_22703(matrices);
        return true;
    }

    /**
     * Any other model type, including an unknown id, uses the default transformation constant.
     */
    private static class_976.class_9994 getHeadTransformation(PoseableEntityRenderState state) {
        int modelType = state.featureModelType;
        if (modelType == NpcModelType.VILLAGER.id()
                || modelType == NpcModelType.WANDERING_TRADER.id()
                || modelType == NpcModelType.ZOMBIE_VILLAGER.id()) {
            return VILLAGER_HEAD_TRANSFORMATION;
        }
        return class_976.class_9994.field_53212;
    }
}
