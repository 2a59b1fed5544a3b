/*
 * Adds one equipment overlay feature per supported saddle or armor slot to a poseable renderer.
 * Each spec pairs a model with the stack it draws, an equipment layer, a starting queue order and
 * a predicate on the render state. The predicate picks whether the overlay applies to the current
 * model type.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.feature.PoseableEquipmentOverlayFeature;
import com.zenridor.mannequin.entity.NpcModelType;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10186;
import net.minecraft.class_10197;
import net.minecraft.class_1799;
import net.minecraft.class_572;

@Environment(EnvType.CLIENT)
final class PoseableEquipmentOverlayInstaller {
    private PoseableEquipmentOverlayInstaller() {
    }

    /**
     * Specs are installed in list order, and each becomes its own PoseableEquipmentOverlayFeature
     * built from the same renderer and equipment renderer; calling this twice would add every
     * feature twice.
     */
    static void install(PoseableEntityRenderer renderer,
                        class_10197 equipmentRenderer,
                        EquipmentOverlayModels models) {
        for (OverlaySpec spec : specs(models)) {
            renderer.installFeature(new PoseableEquipmentOverlayFeature(
                    renderer,
                    equipmentRenderer,
                    spec.model(),
                    spec.stackGetter(),
                    spec.layerType(),
                    spec.initialQueueOrder(),
                    spec.supportPredicate()
            ));
        }
    }

    /**
     * Eleven specs are built. The two armor overlays read equippedBodyStack, and the nine saddle
     * overlays read equippedSaddleStack. Horse armor, nautilus armor and the horse saddle start at
     * queue order 2, and the rest start at 0. The nautilus entries ask NpcModelSupport, using
     * npcModelType and npcVariant. The others match a single NpcModelType.
     */
    private static List<OverlaySpec> specs(EquipmentOverlayModels models) {
        return List.of(
                new OverlaySpec(models.horseArmorModel(), state -> state.equippedBodyStack, class_10186.class_10190.field_54129, 2, modelType(NpcModelType.HORSE)),
                new OverlaySpec(models.nautilusArmorModel(), state -> state.equippedBodyStack, class_10186.class_10190.field_63622, 2, state -> NpcModelSupport.supportsNautilusEquipment(state.npcModelType, state.npcVariant)),
                new OverlaySpec(models.horseSaddleModel(), state -> state.equippedSaddleStack, class_10186.class_10190.field_56126, 2, modelType(NpcModelType.HORSE)),
                new OverlaySpec(models.nautilusSaddleModel(), state -> state.equippedSaddleStack, class_10186.class_10190.field_63621, 0, state -> NpcModelSupport.supportsNautilusEquipment(state.npcModelType, state.npcVariant)),
                new OverlaySpec(models.donkeySaddleModel(), state -> state.equippedSaddleStack, class_10186.class_10190.field_56127, 0, modelType(NpcModelType.DONKEY)),
                new OverlaySpec(models.muleSaddleModel(), state -> state.equippedSaddleStack, class_10186.class_10190.field_56128, 0, modelType(NpcModelType.MULE)),
                new OverlaySpec(models.camelSaddleModel(), state -> state.equippedSaddleStack, class_10186.class_10190.field_56125, 0, modelType(NpcModelType.CAMEL)),
                new OverlaySpec(models.skeletonHorseSaddleModel(), state -> state.equippedSaddleStack, class_10186.class_10190.field_56130, 0, modelType(NpcModelType.SKELETON_HORSE)),
                new OverlaySpec(models.zombieHorseSaddleModel(), state -> state.equippedSaddleStack, class_10186.class_10190.field_56129, 0, modelType(NpcModelType.ZOMBIE_HORSE)),
                new OverlaySpec(models.pigSaddleModel(), state -> state.equippedSaddleStack, class_10186.class_10190.field_56123, 0, modelType(NpcModelType.PIG)),
                new OverlaySpec(models.striderSaddleModel(), state -> state.equippedSaddleStack, class_10186.class_10190.field_56124, 0, modelType(NpcModelType.STRIDER))
        );
    }

    /**
     * Compares against featureModelType, not npcModelType. For example, a state with
     * featureModelType equal to NpcModelType.PIG's id enables only the pig saddle among the
     * modelType-gated specs.
     */
    private static Predicate<PoseableEntityRenderState> modelType(NpcModelType type) {
        return state -> state.featureModelType == type.id();
    }

    /**
     * Bundles the eleven overlay models passed in by the caller; specs reads each component by
     * name, so the order of the components does not matter.
     */
    @Environment(EnvType.CLIENT)
    record EquipmentOverlayModels(
            class_572<? super PoseableEntityRenderState> horseArmorModel,
            class_572<? super PoseableEntityRenderState> nautilusArmorModel,
            class_572<? super PoseableEntityRenderState> horseSaddleModel,
            class_572<? super PoseableEntityRenderState> nautilusSaddleModel,
            class_572<? super PoseableEntityRenderState> donkeySaddleModel,
            class_572<? super PoseableEntityRenderState> muleSaddleModel,
            class_572<? super PoseableEntityRenderState> camelSaddleModel,
            class_572<? super PoseableEntityRenderState> skeletonHorseSaddleModel,
            class_572<? super PoseableEntityRenderState> zombieHorseSaddleModel,
            class_572<? super PoseableEntityRenderState> pigSaddleModel,
            class_572<? super PoseableEntityRenderState> striderSaddleModel
    ) {
    }

    /**
     * One installer row: the model to draw, how to pull its stack from the state, the equipment
     * layer, the queue order the feature starts with, and when it applies.
     */
    @Environment(EnvType.CLIENT)
    private record OverlaySpec(
            class_572<? super PoseableEntityRenderState> model,
            Function<PoseableEntityRenderState, class_1799> stackGetter,
            class_10186.class_10190 layerType,
            int initialQueueOrder,
            Predicate<PoseableEntityRenderState> supportPredicate
    ) {
    }
}
