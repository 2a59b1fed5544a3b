/*
 * Converts between the pose data saved on a poseable entity and render-space or world-space
 * transforms, for use while editing and rendering poses. Scale is the absolute pose scale times a
 * per-model base scale. The root rotation combines body yaw with pose slots 0–2. Each part's
 * rotation combines its rig base rotation with its saved data, and parent chains are composed by
 * walking the slash-separated part ids. Gizmo input (world points, deltas and axis-angle turns)
 * goes back into part data by undoing scale, the root rotation and the parent chain, and by
 * flipping X and Y. Where they exist, mapped models or custom mesh models take precedence in
 * several methods, with the rig-based path as the fallback.
 */
package com.zenridor.mannequin.client.rig;

import com.zenridor.mannequin.client.CustomEntityModelRegistry;
import com.zenridor.mannequin.client.NpcModelVariants;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.client.model.runtime.CustomMeshPoseModel;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_897;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Unified transform helpers for pose editing and rendering conversions.
 */
@Environment(EnvType.CLIENT)
public final class PoseTransforms {
    /**
     * Offsets added only to the visual pivot of player-model parts while sneaking (see
     * getSneakingVisualPivotOffset); legs are also moved in Z.
     */
    private static final float SNEAKING_HEAD_Y_DELTA = -0.2625F;
    private static final float SNEAKING_BODY_Y_DELTA = -0.2F;
    private static final float SNEAKING_ARM_Y_DELTA = -0.2F;
    private static final float SNEAKING_LEG_Y_DELTA = -0.0125F;
    private static final float SNEAKING_LEG_Z_DELTA = 0.25F;

    /**
     * Axis-aligned bounds metadata for one body part in local space.
     */
    @Environment(EnvType.CLIENT)
    public static final class PartBounds {
        /**
         * The constructor stores both vectors as given without copying them, so mutating a
         * caller's vector changes these bounds.
         */
        public final Vector3f centerOffset;
        public final Vector3f halfExtents;

        public PartBounds(Vector3f centerOffset, Vector3f halfExtents) {
            this.centerOffset = centerOffset;
            this.halfExtents = halfExtents;
        }
    }

    /**
     * Static-only helper, so it cannot be instantiated.
     */
    private PoseTransforms() {
    }

    /**
     * Passes variant 0, so a ghast gets 4.5 here rather than the variant-1 value.
     */
    public static float getModelBaseScale(int npcModelType) {
        return getModelBaseScale(npcModelType, 0);
    }

    /**
     * Resolution order is the registry scale for the raw type, then the registry scale for the
     * variant-resolved type, then the fixed per-type values, then 1.0. Any registry value ≤ 0
     * counts as unset. Example: a ghast with variant 1 and no registry entry returns 4.0, and with
     * variant 0 it returns 4.5.
     */
    public static float getModelBaseScale(int npcModelType, int npcVariant) {
        float customScale = CustomEntityModelRegistry.getInstance().getBaseScale(npcModelType);
        if (customScale > 0.0F) {
            return customScale;
        }
        // Variant model types are mapped to a base type, so they inherit that type's registry
        // scale or its fixed value.
        int resolvedModelType = NpcModelVariants.resolveVariantModelType(npcModelType);
        float resolvedCustomScale = CustomEntityModelRegistry.getInstance().getBaseScale(resolvedModelType);
        if (resolvedCustomScale > 0.0F) {
            return resolvedCustomScale;
        }
        if (resolvedModelType == NpcModelType.WITHER.id()) {
            return 2.0F;
        }
        if (resolvedModelType == NpcModelType.PLAYER.id()) {
            return 0.9375F;
        }
        if (resolvedModelType == NpcModelType.GHAST.id()) {
            if (npcVariant == 1) {
                return 4.0F;
            }
            return 4.5F;
        }
        if (resolvedModelType == NpcModelType.GIANT.id()) {
            return 6.0F;
        }
        if (resolvedModelType == NpcModelType.ELDER_GUARDIAN.id()) {
            return 2.35F;
        }
        if (resolvedModelType == NpcModelType.CAVE_SPIDER.id()) {
            return 0.7F;
        }
        return 1.0F;
    }

    /**
     * A null entity gives the neutral scale 1.0 instead of failing.
     */
    public static float getModelBaseScale(PoseableEntity entity) {
        if (entity == null) {
            return 1.0F;
        }
        return getModelBaseScale(entity.getNpcModelType(), entity.getNpcVariant());
    }

    /**
     * Takes the absolute value, so a negative pose scale acts by magnitude. Example: a pose scale
     * of -2 on a player gives 2 × 0.9375 = 1.875. The entity must be non-null, because
     * getPoseScale is called before the null guard.
     */
    public static float getEffectiveScale(PoseableEntity entity) {
        return Math.abs(entity.getPoseScale()) * getModelBaseScale(entity);
    }

    /**
     * Always uses the player rig, whatever the entity is.
     */
    public static Vector3f getPartPivot(int partIndex) {
        return PoseRigs.playerRig().getPartPivot(partIndex);
    }

    public static Vector3f getPartPivot(PoseableEntity entity, int partIndex) {
        return PoseRigs.forEntity(entity).getPartPivot(partIndex);
    }

    public static PartBounds getPartBounds(int partIndex) {
        return PoseRigs.playerRig().getPartBounds(partIndex);
    }

    public static PartBounds getPartBounds(PoseableEntity entity, int partIndex) {
        return PoseRigs.forEntity(entity).getPartBounds(partIndex);
    }

    /**
     * Turns about Y by 180° minus body yaw, then applies pose slots 0, 1 and 2 as radians in X, Y,
     * Z order. A body yaw of 180 gives no yaw turn. Each call builds a new quaternion, so callers
     * may conjugate or mutate it in place.
     */
    public static Quaternionf getRootRotation(PoseableEntity entity) {
        float bodyYaw = entity.method_73188();
        float rootX = entity.getPoseData(0);
        float rootY = entity.getPoseData(1);
        float rootZ = entity.getPoseData(2);
        return new Quaternionf().rotateY((float) Math.toRadians(180.0F - bodyYaw)).rotateX(rootX).rotateY(rootY).rotateZ(rootZ);
    }

    /**
     * Converts saved pose-space part rotation into render-space quaternion.
     */
    public static Quaternionf getPartRotation(PoseableEntity entity, int partIndex) {
        PoseRig rig = PoseRigs.forEntity(entity);
        int baseX = rig.toDataIndex(partIndex, 0);
        int baseY = rig.toDataIndex(partIndex, 1);
        int baseZ = rig.toDataIndex(partIndex, 2);
        // A part missing any of its three data slots renders with identity rotation.
        if (baseX < 0 || baseY < 0 || baseZ < 0) {
            return new Quaternionf();
        }

        float rx = entity.getPoseData(baseX);
        float ry = entity.getPoseData(baseY);
        float rz = entity.getPoseData(baseZ);
        Vector3f baseRotation = rig.getPartBaseRotation(partIndex);
        boolean capePart = "body/cape".equals(rig.getPartId(partIndex));
        // Saved X and Y values are subtracted from the base rotation, except on the cape, where
        // they are added; Z is always added. Example: with base pitch 0.1 and saved rx 0.3, a
        // normal part gets -0.2 and the cape gets 0.4.
        float pitch = capePart ? baseRotation.x + rx : baseRotation.x - rx;
        float yaw = capePart ? baseRotation.y + ry : baseRotation.y - ry;
        float roll = baseRotation.z + rz;
        return modelPartRotation(pitch, yaw, roll);
    }

    /**
     * Returns the full local-space rotation for a part, including inherited parent chain.
     */
    public static Quaternionf getFullPartRotation(PoseableEntity entity, int partIndex) {
        // The parent chain is multiplied first, so the part's own rotation is applied within its
        // parent's frame; swapping the order would rotate around the wrong axes.
        return getParentChainRotation(entity, partIndex).mul(getPartRotation(entity, partIndex));
    }

    /**
     * Reconstructs pose-space quaternion from saved data for gizmo-facing use.
     */
    public static Quaternionf getPartRotationPoseSpace(PoseableEntity entity, int partIndex) {
        // A null answer from the mapped model means it has no override, so the rig-derived
        // fallback is used.
        PoseableMappedModel mapped = getMappedModel(entity);
        if (mapped != null) {
            Quaternionf mappedRotation = mapped.getPartRotationPoseSpace(entity, partIndex);
            if (mappedRotation != null) {
                return mappedRotation;
            }
        }
        return getPartRotationPoseSpaceFallback(entity, partIndex);
    }

    /**
     * Reconstructs full local-space pose-space quaternion from saved data for gizmo-facing use.
     */
    public static Quaternionf getFullPartRotationPoseSpace(PoseableEntity entity, int partIndex) {
        PoseableMappedModel mapped = getMappedModel(entity);
        if (mapped != null) {
            Quaternionf mappedRotation = mapped.getFullPartRotationPoseSpace(entity, partIndex);
            if (mappedRotation != null) {
                return mappedRotation;
            }
        }
        return getParentChainRotationPoseSpace(entity, partIndex)
            .mul(getPartRotationPoseSpaceFallback(entity, partIndex));
    }

    /**
     * Returns the pose-space rotation of the part's parent chain.
     */
    public static Quaternionf getParentPartRotationPoseSpace(PoseableEntity entity, int partIndex) {
        PoseableMappedModel mapped = getMappedModel(entity);
        if (mapped != null) {
            Quaternionf mappedRotation = mapped.getFullParentChainRotation(entity, partIndex);
            if (mappedRotation != null) {
                // The mapped chain comes back in render space, the same value
                // getParentChainRotation uses, so it is converted here, whereas the mapped
                // pose-space getters above return their result directly.
                return toPoseSpaceRotation(mappedRotation);
            }
        }
        return getParentChainRotationPoseSpace(entity, partIndex);
    }

    public static class_243 getPartAnchorWorld(PoseableEntity entity, int partIndex) {
        // Index 0 and below denote the root, whose anchor is the entity point itself.
        if (partIndex <= 0) {
            return entity.method_73189();
        }

        CustomMeshPoseModel customMesh = getCustomMeshModel(entity);
        if (customMesh != null) {
            class_243 anchor = customMesh.getPartAnchorWorld(entity, partIndex);
            if (anchor != null) {
                return anchor;
            }
        }

        // The local anchor is scaled before the root rotation and then offset from the entity
        // point; the parent chain is not applied here.
        float scale = getEffectiveScale(entity);
        Vector3f local = getPartAnchorLocal(entity, partIndex).mul(scale);
        Quaternionf rootRot = getRootRotation(entity);
        rootRot.transform(local);
        class_243 entityPos = entity.method_73189();
        return entityPos.method_1031(local.x, local.y, local.z);
    }

    /**
     * Returns the local-to-world matrix for a body part including root rotation,
     * anchor translation, and optionally the part's own rotation. No scale is applied.
     *
     * @param entity the posed entity
     * @param partIndex integer body-part index
     * @param includeRootRotation whether to apply the root rotation
     * @param includePartRotation whether to apply the part's own rotation
     * @return 4x4 matrix mapping local part space to world space
     */
    public static Matrix4f getLocalToWorldMatrix(PoseableEntity entity, int partIndex, boolean includeRootRotation, boolean includePartRotation) {
        // The matrix is built as a translation to the entity point, an optional root rotation, the
        // part anchor in unscaled root-local units, and then only the part's own rotation, without
        // its parent chain. Index 0 and below stop after the root step.
        class_243 entityPos = entity.method_73189();
        Matrix4f matrix = new Matrix4f()
            .identity()
            .translate((float) entityPos.field_1352, (float) entityPos.field_1351, (float) entityPos.field_1350);
        if (includeRootRotation) {
            matrix.rotate(getRootRotation(entity));
        }

        if (partIndex > 0) {
            Vector3f anchor = getPartAnchorLocal(entity, partIndex);
            matrix.translate(anchor.x, anchor.y, anchor.z);
            if (includePartRotation) {
                matrix.rotate(getPartRotation(entity, partIndex));
            }
        }

        return matrix;
    }

    public static Vector3f worldToPartTranslationData(PoseableEntity entity, int partIndex, class_243 worldPoint) {
        PoseRig rig = PoseRigs.forEntity(entity);
        int txIndex = rig.toDataIndex(partIndex, 0);
        int tyIndex = rig.toDataIndex(partIndex, 1);
        int tzIndex = rig.toDataIndex(partIndex, 2);
        // Missing data slots read as 0; this vector is returned only for the root, which ignores
        // worldPoint.
        Vector3f current = new Vector3f(
            txIndex >= 0 ? entity.getTranslationData(txIndex) : 0.0F,
            tyIndex >= 0 ? entity.getTranslationData(tyIndex) : 0.0F,
            tzIndex >= 0 ? entity.getTranslationData(tzIndex) : 0.0F
        );
        if (partIndex <= 0) {
            return current;
        }

        CustomMeshPoseModel customMesh = getCustomMeshModel(entity);
        if (customMesh != null) {
            Vector3f customData = customMesh.worldToPartTranslationData(entity, partIndex, worldPoint);
            if (customData != null) {
                return customData;
            }
        }

        class_243 entityPos = entity.method_73189();
        Vector3f relative = new Vector3f(
            (float) (worldPoint.field_1352 - entityPos.field_1352),
            (float) (worldPoint.field_1351 - entityPos.field_1351),
            (float) (worldPoint.field_1350 - entityPos.field_1350)
        );

        float scale = getEffectiveScale(entity);
        // Skipping the divide when the scale is near zero avoids division by zero; the offset then
        // stays unscaled.
        if (scale > 1.0e-5F) {
            relative.mul(1.0F / scale);
        }

        // The inverse order is: undo the root rotation, then the parent chain, then subtract the
        // visual pivot, which mirrors how getPartAnchorLocal builds the anchor.
        Quaternionf invRoot = getRootRotation(entity).conjugate();
        invRoot.transform(relative);
        Quaternionf invParentChain = getParentChainRotation(entity, partIndex).conjugate();
        invParentChain.transform(relative);
        Vector3f pivot = getVisualPartPivot(entity, partIndex);
        Vector3f localDelta = relative.sub(pivot);
        // Negating X and Y inverts getPartAnchorLocal's pivot.add(-tx, -ty, tz). Example: a local
        // point equal to pivot + (1, 2, 3) yields data (-1, -2, 3).
        return new Vector3f(-localDelta.x, -localDelta.y, localDelta.z);
    }

    /**
     * Returns the pivot used for rendered body parts. While a player-model entity is sneaking, the visual pivot
     * is shifted by the sneaking offsets, but the saved pose pivot remains unchanged.
     */
    private static Vector3f getVisualPartPivot(PoseableEntity entity, int partIndex) {
        // The zero-length check skips the add only when no sneaking offset applies.
        Vector3f pivot = getPartPivot(entity, partIndex);
        Vector3f offset = getSneakingVisualPivotOffset(entity, partIndex);
        return offset.lengthSquared() <= 0.0F ? pivot : pivot.add(offset);
    }

    private static Vector3f getSneakingVisualPivotOffset(PoseableEntity entity, int partIndex) {
        // Gives a zero offset unless the entity is non-null, is sneaking, and its type resolves to
        // the player model.
        if (entity == null
            || !entity.isNpcSneaking()
            || NpcModelVariants.resolveVariantModelType(entity.getNpcModelType()) != NpcModelType.PLAYER.id()) {
            return new Vector3f();
        }

        PoseRig rig = PoseRigs.forEntity(entity);
        String partId = rig.isValidPartIndex(partIndex) ? rig.getPartId(partIndex) : null;
        if (partId == null) {
            return new Vector3f();
        }

        // Held items share the arm offset and the cape shares the body offset, so they stay
        // attached to their carriers while sneaking.
        return switch (partId) {
            case "head" -> new Vector3f(0.0F, SNEAKING_HEAD_Y_DELTA, 0.0F);
            case "body", "body/cape" -> new Vector3f(0.0F, SNEAKING_BODY_Y_DELTA, 0.0F);
            case "right_arm", "left_arm", "right_hand_item", "left_hand_item" -> new Vector3f(0.0F, SNEAKING_ARM_Y_DELTA, 0.0F);
            case "right_leg", "left_leg" -> new Vector3f(0.0F, SNEAKING_LEG_Y_DELTA, SNEAKING_LEG_Z_DELTA);
            default -> new Vector3f();
        };
    }

    /**
     * Root deltas pass through unchanged. For other parts the steps are: divide by scale, undo the
     * root rotation, flip X and Y, then undo the parent chain; unlike the point version, the flip
     * comes before the parent step. Example: with scale 2, body yaw 180, zero root data and no
     * parent, a world delta of (2, 0, 0) becomes (1, 0, 0) and then (-1, 0, 0).
     */
    public static Vector3f worldDeltaToPartTranslationDataDelta(PoseableEntity entity, int partIndex, class_243 worldDelta) {
        if (partIndex <= 0) {
            return new Vector3f((float) worldDelta.field_1352, (float) worldDelta.field_1351, (float) worldDelta.field_1350);
        }

        CustomMeshPoseModel customMesh = getCustomMeshModel(entity);
        if (customMesh != null) {
            Vector3f customDelta = customMesh.worldDeltaToPartTranslationDataDelta(entity, partIndex, worldDelta);
            if (customDelta != null) {
                return customDelta;
            }
        }

        Vector3f relative = new Vector3f((float) worldDelta.field_1352, (float) worldDelta.field_1351, (float) worldDelta.field_1350);
        float scale = getEffectiveScale(entity);
        if (scale > 1.0e-5F) {
            relative.mul(1.0F / scale);
        }

        Quaternionf invRoot = getRootRotation(entity).conjugate();
        invRoot.transform(relative);
        relative.set(-relative.x, -relative.y, relative.z);
        Quaternionf invParentChain = getParentChainRotation(entity, partIndex).conjugate();
        invParentChain.transform(relative);
        return new Vector3f(relative.x, relative.y, relative.z);
    }

    public static class_243 partTranslationDataDeltaToWorldDelta(PoseableEntity entity, int partIndex, Vector3f dataDelta) {
        // A null delta returns the shared constant class_243.field_1353.
        if (dataDelta == null) {
            return class_243.field_1353;
        }
        // Root data deltas map one-to-one to world deltas, with no rotation or scale, matching the
        // root case of worldDeltaToPartTranslationDataDelta.
        if (partIndex <= 0) {
            return new class_243(dataDelta.x, dataDelta.y, dataDelta.z);
        }

        CustomMeshPoseModel customMesh = getCustomMeshModel(entity);
        if (customMesh != null) {
            class_243 customDelta = customMesh.partTranslationDataDeltaToWorldDelta(entity, partIndex, dataDelta);
            if (customDelta != null) {
                return customDelta;
            }
        }

        // This exactly reverses worldDeltaToPartTranslationDataDelta: apply the parent chain, flip
        // X and Y, apply the root rotation, then multiply by scale.
        Vector3f relative = new Vector3f(dataDelta);
        Quaternionf parentChain = getParentChainRotation(entity, partIndex);
        parentChain.transform(relative);
        relative.set(-relative.x, -relative.y, relative.z);
        Quaternionf root = getRootRotation(entity);
        root.transform(relative);

        float scale = getEffectiveScale(entity);
        if (scale > 1.0e-5F) {
            relative.mul(scale);
        }

        return new class_243(relative.x, relative.y, relative.z);
    }

    public static Vector3f worldRotationToPartDataDelta(PoseableEntity entity, int partIndex, class_243 worldAxis, float worldAngle) {
        if (partIndex <= 0) {
            return new Vector3f();
        }

        Vector3f axis = new Vector3f((float) worldAxis.field_1352, (float) worldAxis.field_1351, (float) worldAxis.field_1350);
        // An axis with squared length below 1e-6 cannot be normalized reliably, so the delta is
        // zero.
        if (axis.lengthSquared() < 1.0e-6F) {
            return new Vector3f();
        }
        axis.normalize();

        // The axis is taken into the part's parent frame using the same root, flip and
        // parent-chain order as the delta conversion. Each component of the resulting rotation
        // vector becomes the data delta for that axis.
        Quaternionf invRoot = getRootRotation(entity).conjugate();
        invRoot.transform(axis);
        axis.set(-axis.x, -axis.y, axis.z);
        Quaternionf invParentChain = getParentChainRotation(entity, partIndex).conjugate();
        invParentChain.transform(axis);

        PoseRig rig = PoseRigs.forEntity(entity);
        boolean capePart = rig != null
            && rig.isValidPartIndex(partIndex)
            && "body/cape".equals(rig.getPartId(partIndex));

        // The cape uses the opposite sign convention for X and Y rotation data.
        return new Vector3f(
            (capePart ? axis.x : -axis.x) * worldAngle,
            (capePart ? axis.y : -axis.y) * worldAngle,
            axis.z * worldAngle
        );
    }

    private static Quaternionf getParentChainRotation(PoseableEntity entity, int partIndex) {
        if (partIndex <= 0) {
            return new Quaternionf();
        }
        PoseRig rig = PoseRigs.forEntity(entity);
        int armIndex = itemPartToArmIndex(rig, partIndex);
        // Held items inherit only their arm's own rotation, which takes priority over a mapped
        // model.
        if (armIndex > 0) {
            return getPartRotation(entity, armIndex);
        }

        PoseableMappedModel mapped = getMappedModel(entity);
        if (mapped != null) {
            Quaternionf full = mapped.getFullParentChainRotation(entity, partIndex);
            if (full != null) {
                return full;
            }
        }

        // Ids with no slash, or with a slash only at position 0, have no parent and return
        // identity.
        String partId = rig.getPartId(partIndex);
        if (partId == null || partId.isBlank()) {
            return new Quaternionf();
        }

        int lastSlash = partId.lastIndexOf('/');
        if (lastSlash <= 0) {
            return new Quaternionf();
        }

        // For an id like "a/b/c", the rotations of "a" and then "a/b" are multiplied in that
        // order, so the chain composes from the outermost parent inward. Example: "body/cape"
        // picks up only the body's rotation. Ancestors not found in the rig (index ≤ 0) and the
        // part itself are skipped.
        Quaternionf out = new Quaternionf();
        String parentPath = partId.substring(0, lastSlash);
        String[] segments = parentPath.split("/");
        String currentPath = "";
        for (String segment : segments) {
            // Empty segments from doubled slashes are skipped without extending the path.
            if (segment == null || segment.isBlank()) {
                continue;
            }
            currentPath = currentPath.isEmpty() ? segment : currentPath + "/" + segment;
            int idx = rig.getPartIndexById(currentPath);
            if (idx > 0 && idx != partIndex) {
                out.mul(getPartRotation(entity, idx));
            }
        }
        return out;
    }

    /**
     * Maps held-item ids to their arm's rig index, and returns -1 for anything else. Callers test
     * for a value > 0, so an arm id not found in the rig also counts as no arm.
     */
    static int itemPartToArmIndex(PoseRig rig, int partIndex) {
        if (rig == null || !rig.isValidPartIndex(partIndex)) {
            return -1;
        }
        String partId = rig.getPartId(partIndex);
        if ("right_hand_item".equals(partId)) {
            return rig.getPartIndexById("right_arm");
        }
        if ("left_hand_item".equals(partId)) {
            return rig.getPartIndexById("left_arm");
        }
        return -1;
    }

    /**
     * Returns the body part index whose anchor the cape is attached to,
     * or -1 if the part is not the cape.
     */
    static int capePartToBodyIndex(PoseRig rig, int partIndex) {
        if (rig == null || !rig.isValidPartIndex(partIndex)) {
            return -1;
        }
        if ("body/cape".equals(rig.getPartId(partIndex))) {
            return rig.getPartIndexById("body");
        }
        return -1;
    }

    /**
     * Returns the part's anchor in root-local space: its visual pivot shifted by the part's
     * translation data, or an anchor derived from the body or arm for cape and held-item parts.
     */
    public static Vector3f getPartAnchorLocal(PoseableEntity entity, int partIndex) {
        // The cape and held items are checked before the mapped model, so their derived anchors
        // win even when a mapped pivot exists.
        if (partIndex <= 0) {
            return new Vector3f();
        }
        PoseRig rig = PoseRigs.forEntity(entity);

        // Cape → derive anchor from the body anchor.
        int bodyIndex = capePartToBodyIndex(rig, partIndex);
        if (bodyIndex > 0) {
            return computeCapePartAnchor(entity, rig, bodyIndex, partIndex);
        }

        int armIndex = itemPartToArmIndex(rig, partIndex);
        if (armIndex > 0) {
            return computeItemPartAnchor(entity, rig, armIndex, partIndex);
        }

        // Prefer the mapped model's pivot when available.
        PoseableMappedModel mapped = getMappedModel(entity);
        if (mapped != null) {
            Vector3f pivot = mapped.getPartPivotLocal(entity, partIndex);
            if (pivot != null) {
                return pivot;
            }
        }

        // The visual pivot already includes any sneaking shift, so the saved translation data
        // stays independent of sneaking.
        Vector3f pivot = getVisualPartPivot(entity, partIndex);

        int txIndex = rig.toDataIndex(partIndex, 0);
        int tyIndex = rig.toDataIndex(partIndex, 1);
        int tzIndex = rig.toDataIndex(partIndex, 2);
        if (txIndex < 0 || tyIndex < 0 || tzIndex < 0) {
            return pivot;
        }

        float tx = entity.getTranslationData(txIndex);
        float ty = entity.getTranslationData(tyIndex);
        float tz = entity.getTranslationData(tzIndex);

        // X and Y translation data are negated and Z is added; worldToPartTranslationData depends
        // on these exact signs.
        return pivot.add(-tx, -ty, tz);
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * Computes the cape anchor: the body anchor plus the body-rotated offset
     * (0, 0, 0.125) + cape translation data, with X and Y mirrored.
     */
    private static Vector3f computeCapePartAnchor(PoseableEntity entity, PoseRig rig,
                                                   int bodyPartIndex, int capePartIndex) {
        // Recursing on the body index cannot loop, because the body is not the cape.
        Vector3f anchor = getPartAnchorLocal(entity, bodyPartIndex);

        // Cape translation data is added before rotating by the body's own rotation (not its
        // parent chain), and the X/Y flip follows. Example: with identity body rotation and zero
        // data, the cape sits at body anchor + (0, 0, 0.125).
        Vector3f capeLocalOffset = new Vector3f(0.0F, 0.0F, 0.125F);
        int txIdx = rig.toDataIndex(capePartIndex, 0);
        int tyIdx = rig.toDataIndex(capePartIndex, 1);
        int tzIdx = rig.toDataIndex(capePartIndex, 2);
        if (txIdx >= 0 && tyIdx >= 0 && tzIdx >= 0) {
            capeLocalOffset.add(entity.getTranslationData(txIdx), entity.getTranslationData(tyIdx), entity.getTranslationData(tzIdx));
        }
        getPartRotation(entity, bodyPartIndex).transform(capeLocalOffset);

        anchor.add(-capeLocalOffset.x, -capeLocalOffset.y, capeLocalOffset.z);
        return anchor;
    }

    private static Vector3f computeItemPartAnchor(PoseableEntity entity, PoseRig rig,
                                                  int armPartIndex, int itemPartIndex) {
        Vector3f anchor = getPartAnchorLocal(entity, armPartIndex);
        // Left versus right is chosen by index 8 rather than by part id, so only index 8 gets the
        // negative X hand offset.
        boolean left = itemPartIndex == 8;
        Vector3f handOffset = new Vector3f(left ? -0.0625F : 0.0625F, 0.5F, 0.0F);
        // Example: with identity arm rotation, a right-hand item anchor is the arm anchor +
        // (-0.0625, -0.5, 0) after the flip.
        getPartRotation(entity, armPartIndex).transform(handOffset);
        anchor.add(-handOffset.x, -handOffset.y, handOffset.z);

        int txIdx = rig.toDataIndex(itemPartIndex, 0);
        int tyIdx = rig.toDataIndex(itemPartIndex, 1);
        int tzIdx = rig.toDataIndex(itemPartIndex, 2);
        if (txIdx >= 0 && tyIdx >= 0 && tzIdx >= 0) {
            float tx = entity.getTranslationData(txIdx);
            float ty = entity.getTranslationData(tyIdx);
            float tz = entity.getTranslationData(tzIdx);
            // Item data is reordered to (-tx, -tz, -ty), rotated by the arm rotation composed with
            // -90° about X then 180° about Y, and then flipped in X and Y like the other anchors.
            Vector3f itemLocalOffset = new Vector3f(-tx, -tz, -ty);
            Quaternionf fullRot = new Quaternionf(getPartRotation(entity, armPartIndex))
                .mul(new Quaternionf()
                    .rotateX((float) Math.toRadians(-90.0))
                    .rotateY((float) Math.toRadians(180.0)));
            fullRot.transform(itemLocalOffset);
            anchor.add(-itemLocalOffset.x, -itemLocalOffset.y, itemLocalOffset.z);
        }
        return anchor;
    }

    private static Quaternionf getPartRotationPoseSpaceFallback(PoseableEntity entity, int partIndex) {
        // Used when no mapped model supplies a pose-space rotation.
        return toPoseSpaceRotation(getPartRotation(entity, partIndex));
    }

    private static Quaternionf getParentChainRotationPoseSpace(PoseableEntity entity, int partIndex) {
        // Root indices have no parent chain, so they return identity without looking up the rig.
        if (partIndex <= 0) {
            return new Quaternionf();
        }
        return toPoseSpaceRotation(getParentChainRotation(entity, partIndex));
    }

    private static Quaternionf modelPartRotation(float pitch, float yaw, float roll) {
        // With JOML's rotationZYX, the result is Rz·Ry·Rx, so a vector is turned by pitch first,
        // then yaw, then roll.
        return new Quaternionf().rotationZYX(roll, yaw, pitch);
    }

    private static Quaternionf toPoseSpaceRotation(Quaternionf renderRotation) {
        // Conjugating by a 180° turn about Z expresses the same rotation in a frame with X and Y
        // negated. Example: a turn of θ about +X becomes a turn of θ about -X. The argument itself
        // is left unchanged.
        Quaternionf basis = new Quaternionf().rotationZ((float) Math.PI);
        return basis.mul(renderRotation).mul(new Quaternionf(basis).conjugate());
    }

    public static PoseableMappedModel getMappedModel(PoseableEntity entity) {
        // The renderer the client returns for this entity is asked first; the registry lookup by
        // model type is the fallback, and its result may be null, which every caller checks. The
        // entity must be non-null.
        class_310 client = class_310.method_1551();
        if (client != null) {
            class_897<? super PoseableEntity, ?> renderer = client.method_1561().method_3953(entity);
            if (renderer instanceof PoseableEntityRenderer poseRenderer) {
                PoseableMappedModel mapped = poseRenderer.getMappedModelForHitbox(entity);
                if (mapped != null) {
                    return mapped;
                }
            }
        }
        return CustomEntityModelRegistry.getInstance().getMappedModel(entity.getNpcModelType());
    }

    /**
     * A null entity gives no mesh model. The lookup uses the raw model type without variant
     * resolution, unlike the base-scale lookup.
     */
    private static CustomMeshPoseModel getCustomMeshModel(PoseableEntity entity) {
        if (entity == null) {
            return null;
        }
        return CustomEntityModelRegistry.getInstance().getMeshModel(entity.getNpcModelType());
    }

}
