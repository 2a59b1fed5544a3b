/*
 * Renders one equipment layer for a poseable entity. A supplied function picks the item stack from
 * the render state, and the stack's equippable component must carry an asset id. The equipment
 * renderer then draws that asset on a separate overlay model. Which states qualify is decided by a
 * predicate, passed in directly or built from a list of accepted model type ids. Before drawing,
 * the overlay model either copies part transforms from the context model, when both are mapped
 * models, or poses itself from the state.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;

import java.util.function.Function;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10186;
import net.minecraft.class_10192;
import net.minecraft.class_10197;
import net.minecraft.class_11659;
import net.minecraft.class_1799;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_5321;
import net.minecraft.class_572;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class PoseableEquipmentOverlayFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    private final class_10197 equipmentRenderer;
    private final class_572<? super PoseableEntityRenderState> overlayModel;
    private final Function<PoseableEntityRenderState, class_1799> stackGetter;
    private final class_10186.class_10190 layerType;
    private final int initialQueueOrder;
    private final Predicate<PoseableEntityRenderState> supportPredicate;

    public PoseableEquipmentOverlayFeature(
            PoseableEntityRenderer renderer,
            class_10197 equipmentRenderer,
            class_572<? super PoseableEntityRenderState> overlayModel,
            Function<PoseableEntityRenderState, class_1799> stackGetter,
            class_10186.class_10190 layerType,
            int initialQueueOrder,
            int... supportedModelTypes
    ) {
        // Wraps the varargs ids in a predicate over the state's model type. With no ids the array
        // is empty and the predicate rejects every state, so this feature never draws.
        this(renderer, equipmentRenderer, overlayModel, stackGetter, layerType, initialQueueOrder,
                state -> supportsModelType(state, supportedModelTypes));
    }

    public PoseableEquipmentOverlayFeature(
            PoseableEntityRenderer renderer,
            class_10197 equipmentRenderer,
            class_572<? super PoseableEntityRenderState> overlayModel,
            Function<PoseableEntityRenderState, class_1799> stackGetter,
            class_10186.class_10190 layerType,
            int initialQueueOrder,
            Predicate<PoseableEntityRenderState> supportPredicate
    ) {
        super(renderer);
        this.equipmentRenderer = equipmentRenderer;
        this.overlayModel = overlayModel;
        this.stackGetter = stackGetter;
        this.layerType = layerType;
        this.initialQueueOrder = initialQueueOrder;
        this.supportPredicate = supportPredicate;
    }


    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light,
                            PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        // Disabled features and unsupported model types stop here, before the stack is read.
        if (!state.entityFeaturesEnabled || !supportPredicate.test(state)) {
            return;
        }

        class_1799 stack = stackGetter.apply(state);
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        // Stacks without the equippable component, or whose component has no asset id, have
        // nothing to draw.
        if (equippable == null || equippable.comp_3176().isEmpty()) {
            return;
        }

        // When both models are mapped, copying the transforms keeps the overlay aligned with the
        // context model that is already posed. The skip flag stops the next angle-setting pass
        // from overwriting the copied pose. Otherwise the overlay poses itself from the state.
        if (overlayModel instanceof PoseableMappedModel overlayMapped
                && method_17165() instanceof PoseableMappedModel contextMapped) {
            overlayMapped.syncTransformsFrom(contextMapped);
            overlayMapped.setSkipNextSetAngles(true);
        } else {
            overlayModel.method_17087(state);
        }

        equipmentRenderer.method_64078(
                layerType,
                equippable.comp_3176().get(),
                overlayModel,
                state,
                stack,
                matrices,
                queue,
                light,
                null,
                state.field_61821,
                initialQueueOrder
        );
    }

    /**
     * Linear scan of the accepted ids. For ids {3, 7}, a state type of 7 matches on the second
     * element and returns true, while a type of 5 scans both and returns false.
     */
    private static boolean supportsModelType(PoseableEntityRenderState state, int[] supportedModelTypes) {
        int modelType = state.featureModelType;
        for (int supportedModelType : supportedModelTypes) {
            if (supportedModelType == modelType) {
                return true;
            }
        }
        return false;
    }
}
