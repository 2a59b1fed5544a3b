/*
 * Builds one Candidate for each living poseable entity in the client world and keeps the list in a
 * single static snapshot. A Candidate holds the entity's rig, its model lookups, its visible part
 * ids and its whole-entity box. get rebuilds the snapshot when the world instance, world time
 * value or player id differs from the stored one. It clears the snapshot and returns null when the
 * client, world or player is missing. Per-part pick volumes are built only on a Candidate's first
 * partVolumes call and use the tickDelta captured when the snapshot was built, so a reused
 * snapshot keeps its earlier tickDelta.
 */
package com.zenridor.mannequin.client.selection;

import com.zenridor.mannequin.client.ClientEntityInteraction;
import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.client.SkinTextureResolver;
import com.zenridor.mannequin.client.mob.GeneratedMobMaterial;
import com.zenridor.mannequin.client.model.runtime.CustomMeshPoseModel;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared picking cache.
 *
 * <p>Snapshots the picking inputs of every live poseable entity once, and rebuilds them
 * whenever the world, the world time or the player changes.
 */
@Environment(EnvType.CLIENT)
public final class SelectionPickCache {
    /**
     * Only get writes this field; it holds the last snapshot or null.
     */
    private static SelectionPickCache current;

    /**
     * Compared by reference in get, so a new world object forces a rebuild even if its time value
     * matches.
     */
    private final Object world;
    /**
     * The MIN_VALUE fallbacks would apply only to a null world or player, which get rules out
     * before calling the constructor.
     */
    private final long worldTime;
    private final int playerId;
    private final List<Candidate> candidates;

    private SelectionPickCache(class_310 client, float tickDelta) {
        this.world = client.field_1687;
        this.worldTime = client.field_1687 == null ? Long.MIN_VALUE : client.field_1687.method_75260();
        this.playerId = client.field_1724 == null ? Integer.MIN_VALUE : client.field_1724.method_5628();
        this.candidates = buildCandidates(client, tickDelta);
    }

    /**
     * Returns the cache for the current state. Reuses {@link #current} if the world/player/time
     * pinned inputs have not changed; otherwise rebuilds.
     */
    public static SelectionPickCache get(class_310 client, float tickDelta) {
        // Dropping the snapshot here means the next call with a valid world always builds fresh.
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            current = null;
            return null;
        }
        // tickDelta is not part of this check, so calls within the same world time reuse
        // candidates built with the first call's tickDelta.
        if (current == null || current.world != client.field_1687
                || current.worldTime != client.field_1687.method_75260()
                || current.playerId != client.field_1724.method_5628()) {
            current = new SelectionPickCache(client, tickDelta);
        }
        return current;
    }

    public List<Candidate> candidates() {
        return this.candidates;
    }

    /** Look up an existing candidate descriptor by entity. */
    public Candidate candidateFor(PoseableEntity entity) {
        // Matches by method_5628 id rather than by reference, with a linear scan. Returns null for
        // an entity skipped during the build, for example one with no box.
        if (entity == null) return null;
        int id = entity.method_5628();
        for (Candidate candidate : this.candidates) {
            if (candidate.entity.method_5628() == id) {
                return candidate;
            }
        }
        return null;
    }

    private static List<Candidate> buildCandidates(class_310 client, float tickDelta) {
        List<Candidate> built = new ArrayList<>();
        // Candidate order follows the order of method_18112.
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (!(entity instanceof PoseableEntity poseable)) {
                continue;
            }
            // Entities for which method_5805 returns false get no candidate.
            if (!poseable.method_5805()) {
                continue;
            }
            PoseRig rig = PoseRigs.forEntity(poseable);
            PoseableMappedModel mappedModel = ClientEntityInteraction.getMappedModel(poseable);
            GeneratedMobMaterial generatedMobMaterial = ClientEntityInteraction.getGeneratedMobMaterial(poseable);
            CustomMeshPoseModel customMeshModel = ClientEntityInteraction.getCustomMeshModel(poseable);
            java.util.Set<String> visiblePartIds = ClientPoseState.getVisiblePartIds(poseable.method_5628());
            // Box priority: computeTightBoundingBox first, then the method_5829 box when that is
            // null. Custom mesh bounds and generated-layer bounds are then combined in with
            // method_991.
            class_238 tightBox = ClientEntityInteraction.computeTightBoundingBox(poseable, tickDelta);
            class_238 entityBox = poseable.method_5829();
            if (tightBox == null && entityBox != null) {
                tightBox = entityBox;
            }
            if (customMeshModel != null) {
                class_238 customMeshBox = customMeshModel.computeWorldBounds(poseable, visiblePartIds);
                if (customMeshBox != null) {
                    tightBox = tightBox == null ? customMeshBox : tightBox.method_991(customMeshBox);
                }
            }
            tightBox = unionGeneratedLayerBounds(poseable, generatedMobMaterial, visiblePartIds, tightBox);
            // An entity ending with no box at all is left out, so nothing about it can be picked.
            if (tightBox == null) {
                continue;
            }
            // The stored box is the combined box after method_1014(0.01), not the raw result.
            built.add(new Candidate(poseable, rig, mappedModel, generatedMobMaterial, customMeshModel, visiblePartIds,
                    tightBox.method_1014(0.01), tickDelta));
        }
        // The list is unmodifiable and candidates() hands it out directly.
        return List.copyOf(built);
    }

    /**
     * Per-entity widened bounds plus a lazily built, memoized array of per-part volumes.
     */
    @Environment(EnvType.CLIENT)
    public static final class Candidate {
        private final PoseableEntity entity;
        private final PoseRig rig;
        private final PoseableMappedModel mappedModel;
        private final GeneratedMobMaterial generatedMobMaterial;
        private final CustomMeshPoseModel customMeshModel;
        private final java.util.Set<String> visiblePartIds;
        private final class_238 tightBox;
        private final float tickDelta;
        /**
         * Null until the first partVolumes call, then reused for the life of this snapshot.
         */
        private PartPickVolume[] partVolumes;

        Candidate(PoseableEntity entity, PoseRig rig, PoseableMappedModel mappedModel,
                  GeneratedMobMaterial generatedMobMaterial, CustomMeshPoseModel customMeshModel,
                  java.util.Set<String> visiblePartIds, class_238 tightBox, float tickDelta) {
            this.entity = entity;
            this.rig = rig;
            this.mappedModel = mappedModel;
            this.generatedMobMaterial = generatedMobMaterial;
            this.customMeshModel = customMeshModel;
            this.visiblePartIds = visiblePartIds;
            this.tightBox = tightBox;
            this.tickDelta = tickDelta;
        }

        public PoseableEntity entity() {
            return this.entity;
        }

        public PoseRig rig() {
            return this.rig;
        }

        public PoseableMappedModel mappedModel() {
            return this.mappedModel;
        }

        /** Generated mob material looked up for this candidate, or null. */
        public com.zenridor.mannequin.client.mob.GeneratedMobMaterial generatedMobMaterial() {
            return this.generatedMobMaterial;
        }

        /** Custom mesh model looked up for this candidate, or null. */
        public CustomMeshPoseModel customMeshModel() {
            return this.customMeshModel;
        }

        public java.util.Set<String> visiblePartIds() {
            return this.visiblePartIds;
        }

        /** Whole-entity widened AABB. */
        public class_238 tightBox() {
            return this.tightBox;
        }

        /**
         * Per-part pick volumes. Computed on first call. Does not reallocate per access.
         */
        public PartPickVolume[] partVolumes() {
            if (this.partVolumes == null) {
                this.partVolumes = buildPartVolumes();
            }
            return this.partVolumes;
        }

        /**
         * Walks part indices from the selection start index to the last rig part and skips three
         * kinds of part: empty held-item parts, unavailable parts, and the body/cape part when no
         * visible cape exists. Array position does not equal partIndex. With start 1 and part 3
         * skipped, the array holds parts 1, 2, 4 and onward.
         */
        private PartPickVolume[] buildPartVolumes() {
            List<PartPickVolume> volumes = new ArrayList<>();
            int startPartIndex = ClientEntityInteraction.getSelectionStartPartIndex(this.entity);
            int maxPartIndex = this.rig.getPartCount() - 1;
            // The custom mesh bounds map is computed once per build rather than once per part.
            Map<Integer, class_238> customMeshBounds = this.customMeshModel == null
                    ? Map.of()
                    : this.customMeshModel.computePartWorldBounds(this.entity, this.visiblePartIds);
            for (int partIndex = startPartIndex; partIndex <= maxPartIndex; partIndex++) {
                if (ClientEntityInteraction.isEmptyHeldItemPart(this.entity, partIndex)) continue;
                if (!PoseRigs.isPartAvailable(this.entity, this.rig.getPartId(partIndex))) continue;
                if ("body/cape".equals(this.rig.getPartId(partIndex))
                        && !SkinTextureResolver.hasVisibleCape(this.entity)) continue;
                ClientEntityInteraction.HitboxObb obb;
                // On the custom mesh path a part with no entry in the map is skipped, and its box
                // becomes an axis-aligned hitbox.
                if (this.customMeshModel != null) {
                    class_238 bounds = customMeshBounds.get(partIndex);
                    if (bounds == null) continue;
                    obb = ClientEntityInteraction.hitboxFromAabb(bounds);
                } else {
                    obb = ClientEntityInteraction.computePartHitbox(
                            this.entity, partIndex, this.tickDelta, false, true);
                    class_238 generatedBounds = computeGeneratedLayerPartBounds(
                            this.entity, this.generatedMobMaterial, this.visiblePartIds, partIndex);
                    // When generated-layer bounds exist, the part hitbox's enclosing box is
                    // combined with them and rebuilt as an axis-aligned hitbox, so any rotation of
                    // the original hitbox is lost.
                    if (generatedBounds != null) {
                        class_238 bounds = obb == null ? generatedBounds : obb.toAabb().method_991(generatedBounds);
                        obb = ClientEntityInteraction.hitboxFromAabb(bounds);
                    }
                }
                if (obb == null) continue;
                // An invalid index gets an empty part id. Exact geometry is flagged whenever a
                // mapped or custom mesh model was found.
                volumes.add(new PartPickVolume(partIndex, this.rig.isValidPartIndex(partIndex) ? this.rig.getPartId(partIndex) : "", obb,
                        this.mappedModel != null || this.customMeshModel != null));
            }
            return volumes.toArray(PartPickVolume[]::new);
        }
    }

    /**
     * The index range comes from the entity's rig, while each part is validated against the
     * material's own rig inside computeGeneratedLayerPartBounds. Returns base unchanged when
     * entity or material is null or no part yields bounds.
     */
    private static class_238 unionGeneratedLayerBounds(
            PoseableEntity entity,
            GeneratedMobMaterial material,
            java.util.Set<String> visiblePartIds,
            class_238 base
    ) {
        if (entity == null || material == null) {
            return base;
        }
        class_238 union = base;
        PoseRig rig = PoseRigs.forEntity(entity);
        int startPartIndex = ClientEntityInteraction.getSelectionStartPartIndex(entity);
        int maxPartIndex = rig.getPartCount() - 1;
        for (int partIndex = startPartIndex; partIndex <= maxPartIndex; partIndex++) {
            class_238 partBounds = computeGeneratedLayerPartBounds(entity, material, visiblePartIds, partIndex);
            if (partBounds != null) {
                union = union == null ? partBounds : union.method_991(partBounds);
            }
        }
        return union;
    }

    private static class_238 computeGeneratedLayerPartBounds(
            PoseableEntity entity,
            GeneratedMobMaterial material,
            java.util.Set<String> visiblePartIds,
            int partIndex
    ) {
        // Returns null for indices outside the material rig, which covers a material rig with
        // fewer parts than the entity rig.
        if (entity == null || material == null || !material.rig().isValidPartIndex(partIndex)) {
            return null;
        }
        String partId = material.rig().getPartId(partIndex);
        // A null set disables filtering, and part 0 always passes regardless of the set.
        if (visiblePartIds != null && partIndex > 0 && !visiblePartIds.contains(partId)) {
            return null;
        }

        class_238 union = null;
        // Layers with a null model are skipped. The result combines every remaining layer's
        // bounds, or is null when none yields any.
        for (GeneratedMobMaterial.LayerModel layer : material.layerModels()) {
            PoseableMappedModel model = layer.model();
            if (model == null) {
                continue;
            }
            class_238 bounds = computeGeneratedLayerModelPartBounds(entity, layer, partIndex);
            if (bounds != null) {
                union = union == null ? bounds : union.method_991(bounds);
            }
        }
        return union;
    }

    /**
     * Places one layer's part as an oriented box in world space and returns the box that encloses
     * it. Returns null when any of the dynamic bounds, axes or pivot is missing.
     */
    private static class_238 computeGeneratedLayerModelPartBounds(
            PoseableEntity entity,
            GeneratedMobMaterial.LayerModel layer,
            int partIndex
    ) {
        PoseableMappedModel model = layer.model();
        PoseableMappedModel.DynamicPartBounds dynamic = model.computeDynamicPartBounds(entity, partIndex);
        PoseableMappedModel.PoseAxes axes = model.getPartAxesPoseSpace(entity, partIndex);
        Vector3f pivot = model.getPartPivotLocal(entity, partIndex);
        if (dynamic == null || axes == null || pivot == null) {
            return null;
        }

        Matrix4f transform = layer.poseSpaceTransform();
        // transformPosition applies the layer transform's translation to the pivot, while
        // transformDirection ignores it for the axes. Normalising the axes removes any scale the
        // transform adds to them.
        pivot = transform.transformPosition(new Vector3f(pivot));
        Vector3f axisX = transform.transformDirection(new Vector3f(axes.x)).normalize();
        Vector3f axisY = transform.transformDirection(new Vector3f(axes.y)).normalize();
        Vector3f axisZ = transform.transformDirection(new Vector3f(axes.z)).normalize();
        float scale = PoseTransforms.getEffectiveScale(entity);
        Quaternionf rootRot = PoseTransforms.getRootRotation(entity);

        // The whole vector, pivot included, is multiplied by scale. With pivot (0,1,0), offset
        // (0,0.5,0) along axisY (0,1,0) and scale 2, the local centre is (0,1.5,0) times 2, which
        // is (0,3,0).
        Vector3f centerLocal = new Vector3f(pivot)
                .fma(dynamic.centerOffset.x, axisX)
                .fma(dynamic.centerOffset.y, axisY)
                .fma(dynamic.centerOffset.z, axisZ)
                .mul(scale);
        // The root rotation is applied after scaling, so it turns the centre about the entity
        // position from method_73189.
        rootRot.transform(centerLocal);
        class_243 centerWorld = entity.method_73189().method_1031(centerLocal.x, centerLocal.y, centerLocal.z);

        // The axes get the same root rotation so the box orientation matches the rotated centre.
        rootRot.transform(axisX);
        rootRot.transform(axisY);
        rootRot.transform(axisZ);
        ClientEntityInteraction.HitboxObb obb = new ClientEntityInteraction.HitboxObb(
                centerWorld,
                new class_243(axisX.x, axisX.y, axisX.z),
                new class_243(axisY.x, axisY.y, axisY.z),
                new class_243(axisZ.x, axisZ.y, axisZ.z),
                new class_243(dynamic.halfExtents.x * scale, dynamic.halfExtents.y * scale, dynamic.halfExtents.z * scale)
        );
        return obb.toAabb();
    }
}
