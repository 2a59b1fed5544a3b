package com.zenridor.mannequin.client.mob;

import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.client.rig.PoseRig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_1921;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Generated mob body material extracted from its live renderer.
 *
 * @param modelTypeId synced rendered-type ID used by Mannequin entities
 * @param rig derived pose rig for IK and authored limb rendering
 * @param model entity-backed pose model layer
 * @param layerModels ordered material passes; defaults to a single pass of the base model
 */
@Environment(EnvType.CLIENT)
public record GeneratedMobMaterial(
        int modelTypeId,
        PoseRig rig,
        PoseableMappedModel model,
        List<LayerModel> layerModels) {

    /**
     * A null or empty list falls back to one pass of the base model with no render layer, no
     * sprite, tint -1 and an identity transform. List.copyOf then makes the list unmodifiable, so
     * later changes to the caller's list do not reach this record.
     */
    public GeneratedMobMaterial {
        layerModels = List.copyOf(layerModels == null || layerModels.isEmpty()
                ? List.of(new LayerModel(model, null, null, -1, new Matrix4f()))
                : layerModels);
    }

    /**
     * Passing an empty list selects the single default pass described above.
     */
    public GeneratedMobMaterial(int modelTypeId, PoseRig rig, PoseableMappedModel model) {
        this(modelTypeId, rig, model, List.of());
    }

    /**
     * Coherent model-plus-material pass extracted from a vanilla renderer.
     *
     * @param model texture-remapped model
     * @param renderLayer render layer for this pass, if any
     * @param sprite atlas sprite for this pass, if any
     * @param tintedColor feature-layer tint
     * @param relativeTransform model-space transform from the renderer's base model to this layer
     */
    @Environment(EnvType.CLIENT)
    public record LayerModel(
            PoseableMappedModel model,
            @Nullable class_1921 renderLayer,
            @Nullable class_1058 sprite,
            int tintedColor,
            Matrix4f relativeTransform) {
        /**
         * Matrix4f is mutable, so the matrix is copied on the way in and again in the accessor.
         * Changing the caller's matrix or a returned one never alters this layer.
         */
        public LayerModel {
            relativeTransform = new Matrix4f(relativeTransform);
        }

        @Override
        public Matrix4f relativeTransform() {
            return new Matrix4f(relativeTransform);
        }

        /**
         * Returns the relative transform conjugated by a half-turn rotation about the Z axis.
         */
        public Matrix4f poseSpaceTransform() {
            // A half-turn about Z negates X and Y. Conjugating by it maps a translation of (1, 2,
            // 3) to (-1, -2, 3) and leaves rotations about Z unchanged.
            Matrix4f yUpToMinecraft = new Matrix4f().rotationZ((float) Math.PI);
            Matrix4f minecraftToYUp = new Matrix4f(yUpToMinecraft).invert();
            return new Matrix4f(yUpToMinecraft).mul(relativeTransform).mul(minecraftToYUp);
        }

        @Nullable
        public class_1921 renderLayer() {
            return renderLayer;
        }

        @Nullable
        public class_1058 sprite() {
            return sprite;
        }
    }
}
