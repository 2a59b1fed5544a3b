/*
 * Renders, measures and hit-tests a posed mesh model held as a CanonicalModel, driven by per-part
 * rotation and translation data that a rig maps to array slots. The constructor indexes nodes,
 * meshes and materials once. It pre-builds vertex arrays, per-mesh pick trees and per-layer
 * batches, then freezes the node hierarchy into a PreparedNode tree. method_17087 folds a render
 * state's pose arrays into the shared baseTransforms map, skipping the work when PoseFrameCache
 * sees unchanged data; the render, submit, selection and render-bounds walks then read those
 * transforms and write vertices through a Sodium fast writer or one consumer call per vertex.
 * Entity queries (world bounds, picking, raycasts, anchors and translation conversions) build a
 * fresh transform per node from the entity's own data via transformFor, starting from
 * entityToModelMatrix, so they do not depend on which state was last posed. Every path converts
 * mesh positions the same way: X and Y negated, all three divided by 16.
 */
package com.zenridor.mannequin.client.model.runtime;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.PoseableEntityPreviewFit;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.client.model.importer.CanonicalModel;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;

import net.caffeinemc.mods.sodium.api.math.MatrixHelper;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.system.MemoryStack;

/**
 * Subclass of class_572 whose inherited fields are switched off by hideBiped at the end of
 * construction; the geometry drawn by the methods below comes from the CanonicalModel meshes and
 * the node boxes derived from them.
 */
@Environment(EnvType.CLIENT)
public final class CustomMeshPoseModel extends class_572<PoseableEntityRenderState> {
    private final CanonicalModel canonicalModel;
    private final PoseRig rig;
    private final Map<String, class_2960> textures;
    /**
     * Chosen once from the importer version. True selects applyPivotNodeTransform (pose offset,
     * then rotation and scale about the pivot); false selects the legacy translate-then-rotate
     * path. Rendering, bounds, picking and anchors all pass this same flag, so they agree on where
     * a node sits.
     */
    private final boolean pivotTransforms;
    /**
     * Texture id to UV size, clamped to at least 1 in the constructor so UV division cannot divide
     * by zero; a mesh whose texture has no entry falls back to TextureDimensions.DEFAULT.
     */
    private final Map<String, TextureDimensions> textureDimensions = new HashMap();
    /**
     * Insertion-ordered id lookups. A later node or mesh with a duplicate id replaces the earlier
     * entry here, while the identity-keyed maps below still keep one entry per object.
     */
    private final Map<String, CanonicalModel.Node> nodesById = new LinkedHashMap();
    private final Map<String, CanonicalModel.Mesh> meshesById = new LinkedHashMap();
    /**
     * Children grouped by their parent id string, in canonical order. A node whose parent id is
     * null, blank or names no node goes into rootNodes instead.
     */
    private final Map<String, List<CanonicalModel.Node>> childrenByParentId = new HashMap();
    private final List<CanonicalModel.Node> rootNodes = new ArrayList();
    /**
     * Rig part id to part index; if the rig reports the same part id twice, the later index wins.
     */
    private final Map<String, Integer> partIdToIndex = new HashMap();
    /**
     * Shared, mutable per-node transforms that method_17087 resets and re-poses. The render,
     * submit and render-bounds walks read them, so they reflect whichever state was last posed, or
     * the rest pose if none was.
     */
    private final Map<CanonicalModel.Node, MutableTransform> baseTransforms = new IdentityHashMap();
    /**
     * Per-mesh precomputations keyed by object identity, so two meshes with equal contents still
     * get separate entries.
     */
    private final Map<CanonicalModel.Mesh, PreparedMesh> preparedMeshes = new IdentityHashMap();
    private final Map<CanonicalModel.Mesh, PreparedPickMesh> preparedPickMeshes = new IdentityHashMap();
    private final Map<CanonicalModel.Mesh, MeshRenderInfo> meshRenderInfos = new IdentityHashMap();
    /**
     * Per-node mesh lists with unknown mesh ids dropped, and the same meshes grouped by render
     * layer; both are immutable and are shared with the PreparedNode tree.
     */
    private final Map<CanonicalModel.Node, List<MeshRenderInfo>> nodeRenderMeshes = new IdentityHashMap();
    private final Map<CanonicalModel.Node, List<MeshLayerBatch>> nodeLayerBatches = new IdentityHashMap();
    /**
     * Mesh-space box around a node's own converted vertices, or null when it has none. Used for
     * broad picking, per-part world bounds and selection boxes.
     */
    private final Map<CanonicalModel.Node, Bounds> nodeLocalBounds = new IdentityHashMap();
    private final PreparedModel preparedModel;
    /**
     * Remembers the last posed state so that repeated method_17087 calls with unchanged data skip
     * the reset-and-apply loop.
     */
    private final PoseFrameCache poseFrameCache = new PoseFrameCache();
    /**
     * Debug counters; each record method returns at once unless the system property enabled them.
     */
    private final RenderStats renderStats = new RenderStats();

    /**
     * Builds every lookup once, and the order matters: textureDimensions must exist before meshes
     * are prepared, meshRenderInfos before the per-node lists, and those lists before
     * PreparedModel. The rig map does not depend on the model data.
     */
    public CustomMeshPoseModel(class_630 root, CanonicalModel canonicalModel, PoseRig rig, Map<String, class_2960> textures) {
        super(root, class_12249::method_75994);
        this.canonicalModel = canonicalModel;
        this.rig = rig;
        this.textures = Map.copyOf(textures);
        // Importer version 11 and above selects the pivot-based transform path; older imports use
        // legacy translation.
        this.pivotTransforms = canonicalModel.importerVersion >= 11;

        for (CanonicalModel.Texture texture : canonicalModel.textures) {
            // Clamp to 1 because a zero UV size would turn every UV division into an infinity or
            // NaN.
            this.textureDimensions.put(texture.id, new TextureDimensions(Math.max(1, texture.uvWidth), Math.max(1, texture.uvHeight)));
        }

        // The first pass registers all nodes, so the parent lookup in the next pass succeeds
        // whether a parent appears before or after its child.
        for (CanonicalModel.Node node : canonicalModel.nodes) {
            this.nodesById.put(node.id, node);
            this.baseTransforms.put(node, MutableTransform.base(node));
        }

        for (CanonicalModel.Node node : canonicalModel.nodes) {
            // A node with an unknown parent id becomes a root instead of being dropped, so it
            // still renders and can be picked.
            if (node.parentId != null && !node.parentId.isBlank() && this.nodesById.containsKey(node.parentId)) {
                this.childrenByParentId.computeIfAbsent(node.parentId, parentId -> new ArrayList<>()).add(node);
            } else {
                this.rootNodes.add(node);
            }
        }

        // For each mesh: build the render vertex arrays, a pick tree carrying the material's
        // texture for alpha tests, and the render info that holds the layer chosen by layerFor.
        for (CanonicalModel.Mesh mesh : canonicalModel.meshes) {
            this.meshesById.put(mesh.id, mesh);
            PreparedMesh preparedMesh = PreparedMesh.build(mesh, this.textureDimensions(mesh));
            this.preparedMeshes.put(mesh, preparedMesh);
            CanonicalModel.Material material = this.material(mesh.materialId);
            this.preparedPickMeshes.put(mesh, PreparedPickMesh.build(mesh, material, this.texture(material.baseColorTextureId), this.textureDimensions(material)));
            this.meshRenderInfos.put(mesh, MeshRenderInfo.build(this, mesh, preparedMesh));
        }

        for (CanonicalModel.Node node : canonicalModel.nodes) {
            List<MeshRenderInfo> meshes = new ArrayList<>();

            // Mesh ids that name no mesh are skipped, so a bad reference leaves that node with
            // fewer meshes rather than throwing.
            for (String meshId : node.meshIds) {
                CanonicalModel.Mesh mesh = this.meshesById.get(meshId);
                MeshRenderInfo info = mesh == null ? null : this.meshRenderInfos.get(mesh);
                if (info != null) {
                    meshes.add(info);
                }
            }

            // One frozen list is handed to nodeRenderMeshes and MeshLayerBatch.build, so both
            // views hold the same MeshRenderInfo objects.
            List<MeshRenderInfo> immutableMeshes = List.copyOf(meshes);
            this.nodeRenderMeshes.put(node, immutableMeshes);
            this.nodeLayerBatches.put(node, MeshLayerBatch.build(immutableMeshes));
            this.nodeLocalBounds.put(node, computeLocalBounds(meshes));
        }

        // Frozen last, once mesh lists, layer batches and local bounds exist for every node, since
        // PreparedModel copies references to them.
        this.preparedModel = PreparedModel.build(canonicalModel.nodes, this.rootNodes, this.childrenByParentId, this.nodeRenderMeshes, this.nodeLayerBatches, this.nodeLocalBounds);

        // Part index 0 is mapped like any other part here; several callers treat an index of 0 or
        // below as the whole model.
        for (int index = 0; index < rig.getPartCount(); index++) {
            this.partIdToIndex.put(rig.getPartId(index), index);
        }

        this.hideBiped();
    }

    public CanonicalModel canonicalModel() {
        return this.canonicalModel;
    }

    /**
     * World-space box of the entity's visible meshes posed with the entity's own data; null for a
     * null entity or when no vertex contributes. A null or empty visiblePartIds applies no part
     * filter. Each root gets its own copy of the base matrix because the walk mutates the matrix
     * it is given.
     */
    public class_238 computeWorldBounds(PoseableEntity entity, Set<String> visiblePartIds) {
        if (entity == null) {
            return null;
        } else {
            Bounds bounds = new Bounds();
            Matrix4f base = entityToModelMatrix(entity);

            for (CanonicalModel.Node root : this.rootNodes) {
                this.collectWorldBounds(entity, root, null, new Matrix4f(base), visiblePartIds, bounds);
            }

            return bounds.toBox();
        }
    }

    /**
     * Poses from the render state, then measures the meshes in model space (identity base) using
     * the shared baseTransforms and returns a centre and half extents; null when no vertex is
     * found. Because it calls method_17087 it also leaves baseTransforms posed for this state.
     */
    public PoseableMappedModel.DynamicPartBounds computeRenderRootBounds(PoseableEntityRenderState state) {
        this.method_17087(state);
        Bounds bounds = new Bounds();

        for (PreparedNode root : this.preparedModel.roots) {
            this.collectRenderBounds(root, new Matrix4f(), null, bounds);
        }

        return bounds.toDynamicPartBounds();
    }

    /**
     * Same as the two-argument form, measured from an identity base matrix.
     */
    public PoseableEntityPreviewFit.Bounds computeRenderPreviewBounds(PoseableEntityRenderState state) {
        return this.computeRenderPreviewBounds(state, new Matrix4f());
    }

    /**
     * Hands every transformed vertex, not a box, to PoseableEntityPreviewFit.Bounds.fromPoints.
     * base is copied per root and is not itself changed.
     */
    public PoseableEntityPreviewFit.Bounds computeRenderPreviewBounds(PoseableEntityRenderState state, Matrix4f base) {
        this.method_17087(state);
        List<org.joml.Vector3f> points = new ArrayList();

        for (PreparedNode root : this.preparedModel.roots) {
            this.collectRenderPoints(root, new Matrix4f(base), null, points);
        }

        return PoseableEntityPreviewFit.Bounds.fromPoints(points.toArray(org.joml.Vector3f[]::new));
    }

    /**
     * Bounds of one rig part, or of the part with its descendants when includeDescendants is set.
     * Index 0 or below measures the whole model; a null entity, invalid index or blank part id
     * gives null. Descendants come from descendantPartIds, which falls back to the part alone.
     */
    public class_238 computePartWorldBounds(PoseableEntity entity, int partIndex, boolean includeDescendants) {
        if (entity != null && this.rig.isValidPartIndex(partIndex)) {
            if (partIndex <= 0) {
                return this.computeWorldBounds(entity, null);
            } else {
                String partId = this.rig.getPartId(partIndex);
                if (partId != null && !partId.isBlank()) {
                    Bounds bounds = new Bounds();
                    Set<String> visiblePartIds = includeDescendants ? this.descendantPartIds(partId) : Set.of(partId);
                    Matrix4f base = entityToModelMatrix(entity);

                    for (CanonicalModel.Node root : this.rootNodes) {
                        this.collectWorldBounds(entity, root, null, new Matrix4f(base), visiblePartIds, bounds);
                    }

                    return bounds.toBox();
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Per-part world boxes keyed by part index, built from each node's transformed local box, so
     * each result encloses the eight transformed corners rather than the exact vertices. Nodes
     * whose part is unmapped or has index 0 are left out, and parts whose box ends up invalid are
     * dropped.
     */
    public Map<Integer, class_238> computePartWorldBounds(PoseableEntity entity, Set<String> visiblePartIds) {
        if (entity == null) {
            return Map.of();
        } else {
            Map<Integer, Bounds> boundsByPart = new HashMap<>();
            Matrix4f base = entityToModelMatrix(entity);

            for (CanonicalModel.Node root : this.rootNodes) {
                this.collectPartWorldBounds(entity, root, null, new Matrix4f(base), visiblePartIds, boundsByPart);
            }

            // An empty result is the immutable Map.of(); a populated one is a fresh HashMap.
            if (boundsByPart.isEmpty()) {
                return Map.of();
            } else {
                Map<Integer, class_238> out = new HashMap<>();

                for (Entry<Integer, Bounds> entry : boundsByPart.entrySet()) {
                    class_238 box = entry.getValue().toBox();
                    if (box != null) {
                        out.put(entry.getKey(), box);
                    }
                }

                return out;
            }
        }
    }

    /**
     * Nearest triangle-hit distance along rayDir for the part and its descendants, or for the
     * whole model when partIndex is 0 or below; -1 for no hit or bad input. rayDir is used as
     * given, so the distance is measured in multiples of its length.
     */
    public double raycastPart(PoseableEntity entity, int partIndex, class_243 rayOrigin, class_243 rayDir) {
        if (entity != null && rayOrigin != null && rayDir != null && this.rig.isValidPartIndex(partIndex)) {
            String partId = partIndex <= 0 ? null : this.rig.getPartId(partIndex);
            if (partIndex > 0 && (partId == null || partId.isBlank())) {
                return -1.0;
            } else {
                // null means every part in raycastNode, which, unlike shouldRenderNodeMeshes,
                // treats an empty set as matching nothing; descendantPartIds does not return an
                // empty set, so that case cannot come from here.
                Set<String> visiblePartIds = partIndex <= 0 ? null : this.descendantPartIds(partId);
                RayHit hit = new RayHit();
                Matrix4f base = entityToModelMatrix(entity);

                for (CanonicalModel.Node root : this.rootNodes) {
                    this.raycastNode(entity, root, null, new Matrix4f(base), visiblePartIds, rayOrigin, rayDir, hit);
                }

                return hit.bestT;
            }
        } else {
            return -1.0;
        }
    }

    /**
     * Part index of the pick from pickPartHit, or -1 when nothing was picked.
     */
    public int pickPart(PoseableEntity entity, class_243 rayOrigin, class_243 rayDir, Set<String> visiblePartIds) {
        CustomMeshPoseModel.Pick hit = this.pickPartHit(entity, rayOrigin, rayDir, visiblePartIds);
        return hit == null ? -1 : hit.partIndex();
    }

    /**
     * Two-tier pick. A part node with index above 0 and a local box becomes a broad candidate when
     * the ray crosses its transformed box, and it also becomes a triangle candidate if its meshes
     * are hit (with texel alpha where the pick tree is used). The nearest triangle candidate wins.
     * Only when no triangle was hit does the nearest box candidate win, so a ray that crosses a
     * part's box but misses its surface can still select it.
     */
    public CustomMeshPoseModel.Pick pickPartHit(PoseableEntity entity, class_243 rayOrigin, class_243 rayDir, Set<String> visiblePartIds) {
        if (entity != null && rayOrigin != null && rayDir != null) {
            // The direction is replaced by rayDir.method_1029() before testing, and that result is
            // what the candidate distances are measured along.
            class_243 normalizedDir = rayDir.method_1029();
            List<CustomMeshPoseModel.Pick> broadCandidates = new ArrayList<>();
            List<CustomMeshPoseModel.Pick> triangleCandidates = new ArrayList<>();
            Matrix4f base = entityToModelMatrix(entity);

            for (CanonicalModel.Node root : this.rootNodes) {
                this.collectPickCandidates(entity, root, null, new Matrix4f(base), visiblePartIds, rayOrigin, normalizedDir, broadCandidates, triangleCandidates);
            }

            // A triangle hit anywhere beats every box hit, even a nearer box.
            if (!triangleCandidates.isEmpty()) {
                triangleCandidates.sort(Comparator.comparingDouble(CustomMeshPoseModel.Pick::distance));
                return triangleCandidates.get(0);
            } else if (broadCandidates.isEmpty()) {
                return null;
            } else {
                broadCandidates.sort(Comparator.comparingDouble(CustomMeshPoseModel.Pick::distance));
                return broadCandidates.get(0);
            }
        } else {
            return null;
        }
    }

    /**
     * World position of a part's anchor: the origin of partAnchorWorldMatrix, which includes the
     * target node's translation and pivot but not its own rotation or scale. Index 0 or below
     * returns entity.method_73189() directly.
     */
    public class_243 getPartAnchorWorld(PoseableEntity entity, int partIndex) {
        if (entity == null) {
            return null;
        } else if (partIndex <= 0) {
            return entity.method_73189();
        } else {
            Matrix4f matrix = this.partAnchorWorldMatrix(entity, partIndex);
            if (matrix == null) {
                return null;
            } else {
                org.joml.Vector3f pos = matrix.transformPosition(new org.joml.Vector3f());
                return new class_243(pos.x, pos.y, pos.z);
            }
        }
    }

    /**
     * Translation data that would move the part's anchor onto worldPos. The world offset from the
     * current anchor becomes a data delta through the inverse parent matrix and is added to the
     * entity's current translation data. Worked case with an identity parent matrix: a world delta
     * of (0.5, 0, 0) gives data delta (-0.5, 0, 0); method_17087 multiplies it by 16 for tx -8,
     * and renderX(-8) is +0.5, the requested move.
     */
    public org.joml.Vector3f worldToPartTranslationData(PoseableEntity entity, int partIndex, class_243 worldPos) {
        if (entity != null && worldPos != null && partIndex > 0 && this.rig.isValidPartIndex(partIndex)) {
            Matrix4f anchorMatrix = this.partAnchorWorldMatrix(entity, partIndex);
            Matrix4f parentMatrix = this.partParentWorldMatrix(entity, partIndex);
            if (anchorMatrix != null && parentMatrix != null) {
                org.joml.Vector3f anchor = anchorMatrix.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f worldDelta = new org.joml.Vector3f(
                    (float)(worldPos.field_1352 - anchor.x), (float)(worldPos.field_1351 - anchor.y), (float)(worldPos.field_1350 - anchor.z)
                );
                org.joml.Vector3f dataDelta = this.worldDeltaToPartTranslationDataDelta(parentMatrix, worldDelta);
                int base = this.rig.toDataIndex(partIndex, 0);
                // Requires base and base + 2 to fall in 0..1023, the same range transformFor
                // reads, else null.
                return base >= 0 && base + 2 < 1024
                    ? new org.joml.Vector3f(
                        entity.getTranslationData(base) + dataDelta.x, entity.getTranslationData(base + 1) + dataDelta.y, entity.getTranslationData(base + 2) + dataDelta.z
                    )
                    : null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Converts a world displacement into a translation-data displacement for the part. Only the
     * parent matrix's rotation and scale are used, because JOML's transformDirection ignores
     * translation.
     */
    public org.joml.Vector3f worldDeltaToPartTranslationDataDelta(PoseableEntity entity, int partIndex, class_243 worldDelta) {
        if (entity != null && worldDelta != null && partIndex > 0 && this.rig.isValidPartIndex(partIndex)) {
            Matrix4f parentMatrix = this.partParentWorldMatrix(entity, partIndex);
            return parentMatrix == null ? null : this.worldDeltaToPartTranslationDataDelta(parentMatrix, new org.joml.Vector3f((float)worldDelta.field_1352, (float)worldDelta.field_1351, (float)worldDelta.field_1350));
        } else {
            return null;
        }
    }

    /**
     * Reverse of worldDeltaToPartTranslationDataDelta: negate data X and Y into parent-local
     * units, then map through the parent matrix's linear part. With an identity parent, data delta
     * (1, 0, 0) becomes world (-1, 0, 0).
     */
    public class_243 partTranslationDataDeltaToWorldDelta(PoseableEntity entity, int partIndex, org.joml.Vector3f dataDelta) {
        if (entity != null && dataDelta != null && partIndex > 0 && this.rig.isValidPartIndex(partIndex)) {
            Matrix4f parentMatrix = this.partParentWorldMatrix(entity, partIndex);
            if (parentMatrix == null) {
                return null;
            } else {
                org.joml.Vector3f local = new org.joml.Vector3f(-dataDelta.x, -dataDelta.y, dataDelta.z);
                parentMatrix.transformDirection(local);
                return new class_243(local.x, local.y, local.z);
            }
        } else {
            return null;
        }
    }

    /**
     * Poses the shared baseTransforms from a render state. Content hashes are compared as well as
     * array identity, because arrays edited in place keep the same identity. On a rebuild every
     * transform is reset to its node's rest values first, so pose data adds to rest values instead
     * of stacking on the previous frame.
     */
    public void method_17087(PoseableEntityRenderState state) {
        int poseHash = state == null || state.poseData == null ? 0 : Arrays.hashCode(state.poseData);
        int translationHash = state == null || state.translationData == null ? 0 : Arrays.hashCode(state.translationData);
        if (this.poseFrameCache.matches(state, poseHash, translationHash)) {
            this.renderStats.recordPoseCacheHit();
        } else {
            this.poseFrameCache.update(state, poseHash, translationHash);
            this.renderStats.recordPoseCacheRebuild();

            for (Entry<CanonicalModel.Node, MutableTransform> entry : this.baseTransforms.entrySet()) {
                entry.getValue().reset(entry.getKey());
            }

            // A null state or a missing array leaves the model at rest. A null state never matches
            // the cache and so resets on each call, while the same non-null state with a missing
            // array counts as a hit next time and stays at rest.
            if (state == null || state.poseData == null || state.translationData == null) {
                return;
            }

            for (CanonicalModel.Node node : this.canonicalModel.nodes) {
                // Nodes tagged with part "root" take pose data only when the node id is also
                // "root"; other nodes under the root part stay at rest.
                if (!"root".equals(node.partId) || "root".equals(node.id)) {
                    Integer partIndex = this.partIdToIndex.get(node.partId);
                    if (partIndex != null) {
                        int base = this.rig.toDataIndex(partIndex, 0);
                        // Both arrays must hold all three components for this part; shorter arrays
                        // leave the node at rest instead of throwing.
                        if (base >= 0 && base + 2 < state.poseData.length && base + 2 < state.translationData.length) {
                            MutableTransform transform = this.baseTransforms.get(node);
                            // Pitch and yaw are negated and roll kept, the same sign pattern reset
                            // applies to eulerDegrees. Translation is scaled by 16 because
                            // renderX, renderY, renderZ and the legacy path divide by 16;
                            // translation data 0.25 on Y gives ty += 4.
                            transform.pitch += -state.poseData[base];
                            transform.yaw += -state.poseData[base + 1];
                            transform.roll += state.poseData[base + 2];
                            transform.tx += state.translationData[base] * 16.0F;
                            transform.ty += state.translationData[base + 1] * 16.0F;
                            transform.tz += state.translationData[base + 2] * 16.0F;
                        }
                    }
                }
            }
        }
    }

    /**
     * No part filter and backfaces included.
     */
    public void renderMeshes(class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, int color) {
        this.renderMeshes(matrices, vertexConsumers, light, overlay, color, null);
    }

    public void renderMeshes(class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, int color, Set<String> visiblePartIds) {
        this.renderMeshes(matrices, vertexConsumers, light, overlay, color, visiblePartIds, true);
    }

    /**
     * includeBackfaces false skips vertices whose PreparedMesh backface flag is set.
     */
    public void renderMeshes(class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, int color, Set<String> visiblePartIds, boolean includeBackfaces) {
        this.renderProviderPass(
            matrices, vertexConsumers, light, overlay, color, visiblePartIds, includeBackfaces, CustomMeshPoseModel.RenderPassKind.NORMAL
        );
    }

    /**
     * Same walk and geometry as the normal pass; only the pass kind recorded in RenderStats
     * differs, so any difference in output depends on the vertexConsumers passed in.
     */
    public void renderSelectionOutline(
        class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, int color, Set<String> visiblePartIds, boolean includeBackfaces
    ) {
        this.renderProviderPass(
            matrices,
            vertexConsumers,
            light,
            overlay,
            color,
            visiblePartIds,
            includeBackfaces,
            CustomMeshPoseModel.RenderPassKind.SELECTION_OUTLINE
        );
    }

    /**
     * Total prepared vertex count of the visible nodes for this selection,
     * saturating at Integer.MAX_VALUE on overflow.
     */
    public int selectionVertexCount(Set<String> visiblePartIds) {
        int total = 0;
        for (PreparedNode root : this.preparedModel.roots) {
            total += selectionVertexCount(root, visiblePartIds);
            // Adding non-negative vertex counts can only make the int negative by wrapping, so a
            // negative total signals overflow.
            if (total < 0) {
                return Integer.MAX_VALUE;
            }
        }
        return total;
    }

    /**
     * Counts stored vertices including backface ones (vertexCount, not emittedVertexCount), with
     * the same part filter and hidden-subtree pruning as the render walks.
     */
    private int selectionVertexCount(PreparedNode prepared, Set<String> visiblePartIds) {
        CanonicalModel.Node node = prepared.node;
        if (!node.visible) {
            return 0;
        }
        int total = 0;
        if (this.shouldRenderNodeMeshes(node, visiblePartIds)) {
            for (MeshRenderInfo info : prepared.meshes) {
                total += info.prepared.vertexCount;
                if (total < 0) {
                    return Integer.MAX_VALUE;
                }
            }
        }
        for (PreparedNode child : prepared.children) {
            total += selectionVertexCount(child, visiblePartIds);
            if (total < 0) {
                return Integer.MAX_VALUE;
            }
        }
        return total;
    }

    /**
     * Draws one six-sided box per visible node that passes the filter and has a valid local box,
     * placed by the node's current baseTransforms; recorded as a SELECTION_FILL pass.
     */
    public void renderSelectionBounds(
        class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int color, Set<String> visiblePartIds
    ) {
        this.renderStats.recordPass(CustomMeshPoseModel.RenderPassKind.SELECTION_FILL);

        for (PreparedNode root : this.preparedModel.roots) {
            this.renderBoundsNodeTree(root, matrices, vertexConsumer, light, overlay, color, visiblePartIds);
        }
    }

    /**
     * Shared body of the normal and outline passes. Each root starts with a null layer, so
     * renderNodeTree draws through the per-layer batches.
     */
    private void renderProviderPass(
        class_4587 matrices,
        class_4597 vertexConsumers,
        int light,
        int overlay,
        int color,
        Set<String> visiblePartIds,
        boolean includeBackfaces,
        CustomMeshPoseModel.RenderPassKind passKind
    ) {
        this.renderStats.recordPass(passKind);

        for (PreparedNode root : this.preparedModel.roots) {
            this.renderNodeTree(root, matrices, vertexConsumers, light, overlay, color, null, visiblePartIds, includeBackfaces, passKind);
        }
    }

    /**
     * Defaults includeBackfaces to true.
     */
    public void submitMeshes(class_4587 matrices, class_11659 queue, int light, int overlay, int color, Set<String> visiblePartIds) {
        this.submitMeshes(matrices, queue, light, overlay, color, visiblePartIds, true);
    }

    /**
     * Queues drawing instead of writing now: for each node and layer batch, a callback goes to
     * queue.method_73483 and writes the vertices with the entry and buffer it is given.
     */
    public void submitMeshes(class_4587 matrices, class_11659 queue, int light, int overlay, int color, Set<String> visiblePartIds, boolean includeBackfaces) {
        this.renderStats.recordPass(CustomMeshPoseModel.RenderPassKind.NORMAL);

        for (PreparedNode root : this.preparedModel.roots) {
            this.submitNodeTree(root, matrices, queue, light, overlay, color, visiblePartIds, includeBackfaces);
        }
    }

    /**
     * Writes the selected meshes into one caller-supplied consumer regardless of each mesh's own
     * render layer.
     */
    public void renderMeshesToConsumer(class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int color, Set<String> visiblePartIds) {
        this.renderMeshesToConsumer(matrices, vertexConsumer, light, overlay, color, visiblePartIds, true);
    }

    public void renderMeshesToConsumer(
        class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int color, Set<String> visiblePartIds, boolean includeBackfaces
    ) {
        this.renderMeshesToConsumer(matrices, vertexConsumer, light, overlay, color, visiblePartIds, includeBackfaces, mesh -> true);
    }

    /**
     * include filters individual meshes; a node whose meshes are all excluded is still
     * transformed, and its children are still visited.
     */
    public void renderMeshesToConsumer(
        class_4587 matrices,
        class_4588 vertexConsumer,
        int light,
        int overlay,
        int color,
        Set<String> visiblePartIds,
        boolean includeBackfaces,
        Predicate<CanonicalModel.Mesh> include
    ) {
        this.renderConsumerPass(
            matrices,
            vertexConsumer,
            light,
            overlay,
            color,
            visiblePartIds,
            includeBackfaces,
            include,
            CustomMeshPoseModel.RenderPassKind.SELECTION_FILL
        );
    }

    /**
     * Like renderMeshesToConsumer with no mesh filter.
     */
    public void renderSelectionFill(
        class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int color, Set<String> visiblePartIds, boolean includeBackfaces
    ) {
        this.renderConsumerPass(
            matrices,
            vertexConsumer,
            light,
            overlay,
            color,
            visiblePartIds,
            includeBackfaces,
            mesh -> true,
            CustomMeshPoseModel.RenderPassKind.SELECTION_FILL
        );
    }

    private void renderConsumerPass(
        class_4587 matrices,
        class_4588 vertexConsumer,
        int light,
        int overlay,
        int color,
        Set<String> visiblePartIds,
        boolean includeBackfaces,
        Predicate<CanonicalModel.Mesh> include,
        CustomMeshPoseModel.RenderPassKind passKind
    ) {
        this.renderStats.recordPass(passKind);

        for (PreparedNode root : this.preparedModel.roots) {
            this.renderNodeTreeToConsumer(root, matrices, vertexConsumer, light, overlay, color, visiblePartIds, includeBackfaces, include, passKind);
        }
    }

    /**
     * One colour per part: the mesh's part index picks a palette entry through floorMod. No part
     * filter applies, and faces are not numbered.
     */
    public void renderPartColors(class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int[] palette) {
        this.renderColored(matrices, vertexConsumer, light, overlay, palette, false, 0);
    }

    /**
     * Per-face colours: faces are numbered in walk order from startingFaceIndex, degenerate faces
     * included even though they draw nothing, and the next free number is returned so a caller can
     * keep numbering. The palette must not be empty.
     */
    public int renderPartMapFaceColors(class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int[] palette, int startingFaceIndex) {
        return this.renderColored(matrices, vertexConsumer, light, overlay, palette, true, startingFaceIndex);
    }

    private int renderColored(class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int[] palette, boolean perFace, int startingFaceIndex) {
        this.renderStats.recordPass(CustomMeshPoseModel.RenderPassKind.PART_COLOR);
        int faceIndex = startingFaceIndex;

        for (PreparedNode root : this.preparedModel.roots) {
            faceIndex = this.renderColoredNodeTree(root, matrices, vertexConsumer, light, overlay, palette, perFace, faceIndex);
        }

        return faceIndex;
    }

    /**
     * Hidden nodes prune their whole subtree. With a non-null layer, all of the node's meshes go
     * to that one buffer; with null, each layer batch fetches its own buffer. The part filter
     * suppresses only this node's meshes, so a selected child under an unselected parent still
     * renders in the parent's frame.
     */
    private void renderNodeTree(
        PreparedNode prepared,
        class_4587 matrices,
        class_4597 vertexConsumers,
        int light,
        int overlay,
        int color,
        class_1921 layer,
        Set<String> visiblePartIds,
        boolean includeBackfaces,
        CustomMeshPoseModel.RenderPassKind passKind
    ) {
        CanonicalModel.Node node = prepared.node;
        if (node.visible) {
            // Paired with method_22909 at the end, around the node transform and the child
            // recursion; keep the pair balanced if an early exit is added.
            matrices.method_22903();
            // Applies the node's baseTransforms entry, which method_17087 set; without an earlier
            // method_17087 call the node is drawn at rest.
            this.applyNodeTransform(matrices, node, prepared.parent);
            if (this.shouldRenderNodeMeshes(node, visiblePartIds)) {
                if (layer != null) {
                    class_4588 buffer = vertexConsumers.method_73477(layer);
                    this.renderStats.recordBatch(passKind, prepared.meshes.size());
                    this.emitRenderInfos(matrices.method_23760(), buffer, prepared.meshes, light, overlay, color, includeBackfaces);
                } else {
                    for (MeshLayerBatch batch : prepared.layerBatches) {
                        class_4588 buffer = vertexConsumers.method_73477(batch.layer);
                        this.renderStats.recordBatch(passKind, batch.meshes.size());
                        this.emitRenderInfos(matrices.method_23760(), buffer, batch.meshes, light, overlay, color, includeBackfaces);
                    }
                }
            }

            for (PreparedNode child : prepared.children) {
                this.renderNodeTree(child, matrices, vertexConsumers, light, overlay, color, layer, visiblePartIds, includeBackfaces, passKind);
            }

            matrices.method_22909();
        }
    }

    /**
     * Same walk as renderNodeTree, but writes a box built from the node's local bounds instead of
     * its meshes.
     */
    private void renderBoundsNodeTree(
        PreparedNode prepared, class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int color, Set<String> visiblePartIds
    ) {
        CanonicalModel.Node node = prepared.node;
        if (node.visible) {
            matrices.method_22903();
            this.applyNodeTransform(matrices, node, prepared.parent);
            if (this.shouldRenderNodeMeshes(node, visiblePartIds) && prepared.localBounds != null && prepared.localBounds.isValid()) {
                this.renderStats.recordBatch(CustomMeshPoseModel.RenderPassKind.SELECTION_FILL, 1);
                emitBoundsBox(matrices.method_23760().method_23761(), vertexConsumer, color, light, overlay, prepared.localBounds);
            }

            for (PreparedNode child : prepared.children) {
                this.renderBoundsNodeTree(child, matrices, vertexConsumer, light, overlay, color, visiblePartIds);
            }

            matrices.method_22909();
        }
    }

    /**
     * Writes 24 vertices, four per face, for six faces with outward normals. An axis thinner than
     * the epsilon is widened by it on both sides so a flat box still has thickness: minX = maxX =
     * 1 gives X from 0.998046875 to 1.001953125.
     */
    private static void emitBoundsBox(Matrix4f matrix, class_4588 consumer, int color, int light, int overlay, Bounds bounds) {
        float minX = bounds.minX;
        float minY = bounds.minY;
        float minZ = bounds.minZ;
        float maxX = bounds.maxX;
        float maxY = bounds.maxY;
        float maxZ = bounds.maxZ;
        float epsilon = 0.001953125F;
        if (maxX - minX < epsilon) {
            minX -= epsilon;
            maxX += epsilon;
        }

        if (maxY - minY < epsilon) {
            minY -= epsilon;
            maxY += epsilon;
        }

        if (maxZ - minZ < epsilon) {
            minZ -= epsilon;
            maxZ += epsilon;
        }

        emitBoundsQuad(matrix, consumer, color, light, overlay, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, minX, minY, maxZ, -1.0F, 0.0F, 0.0F);
        emitBoundsQuad(matrix, consumer, color, light, overlay, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, maxX, minY, minZ, 1.0F, 0.0F, 0.0F);
        emitBoundsQuad(matrix, consumer, color, light, overlay, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, minY, maxZ, 0.0F, 0.0F, 1.0F);
        emitBoundsQuad(matrix, consumer, color, light, overlay, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, minX, minY, minZ, 0.0F, 0.0F, -1.0F);
        emitBoundsQuad(matrix, consumer, color, light, overlay, minX, maxY, maxZ, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, 0.0F, 1.0F, 0.0F);
        emitBoundsQuad(matrix, consumer, color, light, overlay, minX, minY, minZ, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, 0.0F, -1.0F, 0.0F);
    }

    /**
     * Corner UVs run (0,0), (0,1), (1,1), (1,0) around the quad, with one normal shared by all
     * four corners.
     */
    private static void emitBoundsQuad(
        Matrix4f matrix,
        class_4588 consumer,
        int color,
        int light,
        int overlay,
        float x1,
        float y1,
        float z1,
        float x2,
        float y2,
        float z2,
        float x3,
        float y3,
        float z3,
        float x4,
        float y4,
        float z4,
        float nx,
        float ny,
        float nz
    ) {
        emitBoundsVertex(matrix, consumer, color, light, overlay, x1, y1, z1, 0.0F, 0.0F, nx, ny, nz);
        emitBoundsVertex(matrix, consumer, color, light, overlay, x2, y2, z2, 0.0F, 1.0F, nx, ny, nz);
        emitBoundsVertex(matrix, consumer, color, light, overlay, x3, y3, z3, 1.0F, 1.0F, nx, ny, nz);
        emitBoundsVertex(matrix, consumer, color, light, overlay, x4, y4, z4, 1.0F, 0.0F, nx, ny, nz);
    }

    private static void emitBoundsVertex(
        Matrix4f matrix, class_4588 consumer, int color, int light, int overlay, float x, float y, float z, float u, float v, float nx, float ny, float nz
    ) {
        consumer.method_22918(matrix, x, y, z).method_39415(color).method_22913(u, v).method_22922(overlay).method_60803(light).method_22914(nx, ny, nz);
    }

    /**
     * Same walk as renderNodeTree's batch path, but each batch is queued. The callback captures
     * batch.meshes and the light, overlay, colour and backface arguments, and matrices is handed
     * over while this node's transform is applied.
     */
    private void submitNodeTree(
        PreparedNode prepared, class_4587 matrices, class_11659 queue, int light, int overlay, int color, Set<String> visiblePartIds, boolean includeBackfaces
    ) {
        CanonicalModel.Node node = prepared.node;
        if (node.visible) {
            matrices.method_22903();
            this.applyNodeTransform(matrices, node, prepared.parent);
            if (this.shouldRenderNodeMeshes(node, visiblePartIds)) {
                for (MeshLayerBatch batch : prepared.layerBatches) {
                    this.renderStats.recordBatch(CustomMeshPoseModel.RenderPassKind.NORMAL, batch.meshes.size());
                    queue.method_73483(
                        matrices, batch.layer, (entry, buffer) -> this.emitRenderInfos(entry, buffer, batch.meshes, light, overlay, color, includeBackfaces)
                    );
                }
            }

            for (PreparedNode child : prepared.children) {
                this.submitNodeTree(child, matrices, queue, light, overlay, color, visiblePartIds, includeBackfaces);
            }

            matrices.method_22909();
        }
    }

    /**
     * Emits one mesh at a time through emitRenderInfo, so a fast writer opens a separate
     * FastVertexBatch per mesh instead of one per list. The batch counter counts all of the node's
     * meshes, including ones include rejects.
     */
    private void renderNodeTreeToConsumer(
        PreparedNode prepared,
        class_4587 matrices,
        class_4588 vertexConsumer,
        int light,
        int overlay,
        int color,
        Set<String> visiblePartIds,
        boolean includeBackfaces,
        Predicate<CanonicalModel.Mesh> include,
        CustomMeshPoseModel.RenderPassKind passKind
    ) {
        CanonicalModel.Node node = prepared.node;
        if (node.visible) {
            matrices.method_22903();
            this.applyNodeTransform(matrices, node, prepared.parent);
            if (this.shouldRenderNodeMeshes(node, visiblePartIds)) {
                this.renderStats.recordBatch(passKind, prepared.meshes.size());

                for (MeshRenderInfo info : prepared.meshes) {
                    if (include.test(info.mesh)) {
                        this.emitRenderInfo(matrices.method_23760(), vertexConsumer, info, light, overlay, color, false, null, 0, includeBackfaces);
                    }
                }
            }

            for (PreparedNode child : prepared.children) {
                this.renderNodeTreeToConsumer(child, matrices, vertexConsumer, light, overlay, color, visiblePartIds, includeBackfaces, include, passKind);
            }

            matrices.method_22909();
        }
    }

    /**
     * Threads facePaletteOffset through the tree depth-first so face numbers are global. A hidden
     * subtree returns the offset unchanged and takes no numbers. Meshes whose part id is not in
     * the rig use part index 0.
     */
    private int renderColoredNodeTree(
        PreparedNode prepared, class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int[] palette, boolean perFace, int facePaletteOffset
    ) {
        CanonicalModel.Node node = prepared.node;
        if (!node.visible) {
            return facePaletteOffset;
        } else {
            matrices.method_22903();
            this.applyNodeTransform(matrices, node, prepared.parent);
            this.renderStats.recordBatch(CustomMeshPoseModel.RenderPassKind.PART_COLOR, prepared.meshes.size());

            for (MeshRenderInfo info : prepared.meshes) {
                int partIndex = this.partIdToIndex.getOrDefault(info.mesh.partId, 0);
                // floorMod keeps the index inside the palette even for a negative part index; part
                // 9 with a four-entry palette picks entry 1.
                int color = palette[Math.floorMod(partIndex, palette.length)];
                facePaletteOffset = this.emitRenderInfo(
                    matrices.method_23760(), vertexConsumer, info, light, overlay, color, perFace, palette, facePaletteOffset
                );
            }

            for (PreparedNode child : prepared.children) {
                facePaletteOffset = this.renderColoredNodeTree(child, matrices, vertexConsumer, light, overlay, palette, perFace, facePaletteOffset);
            }

            matrices.method_22909();
            return facePaletteOffset;
        }
    }

    /**
     * A null or empty set means no filter; otherwise the node's part id must be listed exactly,
     * with no prefix matching.
     */
    private boolean shouldRenderNodeMeshes(CanonicalModel.Node node, Set<String> visiblePartIds) {
        return visiblePartIds == null || visiblePartIds.isEmpty() || visiblePartIds.contains(node.partId);
    }

    /**
     * Scans the model's meshes regardless of node visibility, and tests each mesh's own part id
     * against the filter rather than its node's.
     */
    public boolean hasSheetMeshes(Set<String> visiblePartIds) {
        for (CanonicalModel.Mesh mesh : this.canonicalModel.meshes) {
            if (mesh != null && isSheetMesh(mesh) && shouldRenderMeshPart(mesh, visiblePartIds)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Billboard meshes count as sheets and cube meshes do not; other kinds count when their
     * positions lie on one plane. Source kinds are compared ignoring case.
     */
    public static boolean isSheetMesh(CanonicalModel.Mesh mesh) {
        if (mesh == null) {
            return false;
        } else if ("billboard".equalsIgnoreCase(mesh.sourceKind)) {
            return true;
        } else {
            return "cube".equalsIgnoreCase(mesh.sourceKind) ? false : isPlanarMesh(mesh);
        }
    }

    private static boolean shouldRenderMeshPart(CanonicalModel.Mesh mesh, Set<String> visiblePartIds) {
        return visiblePartIds == null || visiblePartIds.isEmpty() || visiblePartIds.contains(mesh.partId);
    }

    /**
     * Takes the plane from the first indexed triangle and measures each stored position's distance
     * from it, in raw mesh units; the mesh is planar when the largest distance is at most 0.001.
     * False when there are fewer than nine position values or three indices, when the first
     * triangle indexes past positions, or when its normal length is 1e-5 or less. Four corners of
     * a square at z = 2 give distance 0, planar; lifting one corner by 0.01 makes it not.
     */
    private static boolean isPlanarMesh(CanonicalModel.Mesh mesh) {
        if (mesh.positions.length >= 9 && mesh.indices.length >= 3) {
            int ia = mesh.indices[0] * 3;
            int ib = mesh.indices[1] * 3;
            int ic = mesh.indices[2] * 3;
            if (ia + 2 < mesh.positions.length && ib + 2 < mesh.positions.length && ic + 2 < mesh.positions.length) {
                float ax = mesh.positions[ia];
                float ay = mesh.positions[ia + 1];
                float az = mesh.positions[ia + 2];
                float bx = mesh.positions[ib] - ax;
                float by = mesh.positions[ib + 1] - ay;
                float bz = mesh.positions[ib + 2] - az;
                float cx = mesh.positions[ic] - ax;
                float cy = mesh.positions[ic + 1] - ay;
                float cz = mesh.positions[ic + 2] - az;
                float nx = by * cz - bz * cy;
                float ny = bz * cx - bx * cz;
                float nz = bx * cy - by * cx;
                float length = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (length <= 1.0E-5F) {
                    return false;
                } else {
                    nx /= length;
                    ny /= length;
                    nz /= length;
                    float maxDistance = 0.0F;

                    // Checks every stored position, including positions no index refers to.
                    for (int i = 0; i + 2 < mesh.positions.length; i += 3) {
                        float dx = mesh.positions[i] - ax;
                        float dy = mesh.positions[i + 1] - ay;
                        float dz = mesh.positions[i + 2] - az;
                        maxDistance = Math.max(maxDistance, Math.abs(dx * nx + dy * ny + dz * nz));
                    }

                    return maxDistance <= 0.001F;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * For each selected id, adds the tree descendants recorded in PreparedModel and each node part
     * id beginning with id + "/". The result keeps the selected ids and is an immutable copy; null
     * or empty input is returned as is. {arm} with a child node of part hand and a node of part
     * arm/glove gives {arm, hand, arm/glove}.
     */
    public Set<String> expandSelectionToDescendantParts(Set<String> selectedPartIds) {
        if (selectedPartIds != null && !selectedPartIds.isEmpty()) {
            java.util.LinkedHashSet<String> expanded = new java.util.LinkedHashSet<>(selectedPartIds);

            for (String selectedPartId : selectedPartIds) {
                if (selectedPartId != null && !selectedPartId.isBlank()) {
                    Set<String> descendants = this.preparedModel.descendantPartIdsByPartId.get(selectedPartId);
                    if (descendants != null) {
                        expanded.addAll(descendants);
                    }
                }
            }

            for (String selectedPartId : selectedPartIds) {
                if (selectedPartId != null && !selectedPartId.isBlank()) {
                    String prefix = selectedPartId + "/";

                    for (CanonicalModel.Node node : this.canonicalModel.nodes) {
                        if (node != null && node.partId != null && node.partId.startsWith(prefix)) {
                            expanded.add(node.partId);
                        }
                    }
                }
            }

            return Set.copyOf(expanded);
        } else {
            return selectedPartIds;
        }
    }

    /**
     * One singleton set per node that has mesh ids and whose part id equals a selected id or
     * starts with id + "/"; tree-only descendants are not matched. The same part id can appear in
     * several groups when nodes share it or selections overlap. Order follows the selection's
     * iteration order, then canonical node order.
     */
    public List<Set<String>> splitSelectionToRenderableParts(Set<String> selectedPartIds) {
        if (selectedPartIds != null && !selectedPartIds.isEmpty()) {
            List<Set<String>> groups = new ArrayList<>();

            for (String selectedPartId : selectedPartIds) {
                if (selectedPartId != null && !selectedPartId.isBlank()) {
                    for (CanonicalModel.Node node : this.canonicalModel.nodes) {
                        if (node != null
                            && node.partId != null
                            && !node.partId.isBlank()
                            && !node.meshIds.isEmpty()
                            && (node.partId.equals(selectedPartId) || node.partId.startsWith(selectedPartId + "/"))) {
                            groups.add(Set.of(node.partId));
                        }
                    }
                }
            }

            return groups;
        } else {
            return List.of();
        }
    }

    /**
     * Recorded descendants of the part, or the part alone when none are recorded, so the result is
     * not empty.
     */
    private Set<String> descendantPartIds(String partId) {
        java.util.Set<String> descendants = this.preparedModel.descendantPartIdsByPartId.get(partId);
        return descendants == null || descendants.isEmpty() ? Set.of(partId) : descendants;
    }

    /**
     * World-bounds walk using the entity's own pose. The matrix passed in is mutated by this
     * node's transform and each child gets a copy, so siblings do not see each other's transforms.
     * parent is passed because the legacy translation treats root-space nodes differently.
     */
    private void collectWorldBounds(
        PoseableEntity entity, CanonicalModel.Node node, CanonicalModel.Node parent, Matrix4f transform, Set<String> visiblePartIds, Bounds bounds
    ) {
        if (node.visible) {
            MutableTransform transforms = this.transformFor(entity, node);
            applyNodeTransform(transform, node, transforms, parent, this.pivotTransforms);
            if (this.shouldRenderNodeMeshes(node, visiblePartIds)) {
                for (String meshId : node.meshIds) {
                    CanonicalModel.Mesh mesh = this.meshesById.get(meshId);
                    if (mesh != null) {
                        includeMeshBounds(transform, mesh, bounds);
                    }
                }
            }

            for (CanonicalModel.Node child : this.childrenByParentId.getOrDefault(node.id, List.of())) {
                this.collectWorldBounds(entity, child, node, new Matrix4f(transform), visiblePartIds, bounds);
            }
        }
    }

    /**
     * Render-state counterpart of collectWorldBounds: reads the shared baseTransforms set by
     * method_17087 and walks the PreparedNode tree instead of using the entity.
     */
    private void collectRenderBounds(PreparedNode prepared, Matrix4f transform, Set<String> visiblePartIds, Bounds bounds) {
        CanonicalModel.Node node = prepared.node;
        if (node.visible) {
            MutableTransform transforms = this.baseTransforms.get(node);
            if (transforms != null) {
                applyNodeTransform(transform, node, transforms, prepared.parent, this.pivotTransforms);
                if (this.shouldRenderNodeMeshes(node, visiblePartIds)) {
                    for (MeshRenderInfo info : prepared.meshes) {
                        includeMeshBounds(transform, info.mesh, bounds);
                    }
                }

                for (PreparedNode child : prepared.children) {
                    this.collectRenderBounds(child, new Matrix4f(transform), visiblePartIds, bounds);
                }
            }
        }
    }

    /**
     * Same walk as collectRenderBounds, collecting each converted vertex as its own new vector.
     */
    private void collectRenderPoints(PreparedNode prepared, Matrix4f transform, Set<String> visiblePartIds, List<org.joml.Vector3f> points) {
        CanonicalModel.Node node = prepared.node;
        if (node.visible) {
            MutableTransform transforms = this.baseTransforms.get(node);
            if (transforms != null) {
                applyNodeTransform(transform, node, transforms, prepared.parent, this.pivotTransforms);
                if (this.shouldRenderNodeMeshes(node, visiblePartIds)) {
                    for (MeshRenderInfo info : prepared.meshes) {
                        includeMeshPoints(transform, info.mesh, points);
                    }
                }

                for (PreparedNode child : prepared.children) {
                    this.collectRenderPoints(child, new Matrix4f(transform), visiblePartIds, points);
                }
            }
        }
    }

    /**
     * Each contributing node's transformed box feeds its min and max corners into its part's
     * Bounds, so several nodes of one part merge into one enclosing box.
     */
    private void collectPartWorldBounds(
        PoseableEntity entity, CanonicalModel.Node node, CanonicalModel.Node parent, Matrix4f transform, Set<String> visiblePartIds, Map<Integer, Bounds> out
    ) {
        if (node.visible) {
            MutableTransform transforms = this.transformFor(entity, node);
            applyNodeTransform(transform, node, transforms, parent, this.pivotTransforms);
            if (this.shouldRenderNodeMeshes(node, visiblePartIds)) {
                int partIndex = this.partIdToIndex.getOrDefault(node.partId, -1);
                Bounds local = this.nodeLocalBounds.get(node);
                if (partIndex > 0 && local != null) {
                    class_238 box = transformBounds(transform, local);
                    Bounds bounds = out.computeIfAbsent(partIndex, key -> new Bounds());
                    bounds.include((float)box.field_1323, (float)box.field_1322, (float)box.field_1321);
                    bounds.include((float)box.field_1320, (float)box.field_1325, (float)box.field_1324);
                }
            }

            for (CanonicalModel.Node child : this.childrenByParentId.getOrDefault(node.id, List.of())) {
                this.collectPartWorldBounds(entity, child, node, new Matrix4f(transform), visiblePartIds, out);
            }
        }
    }

    /**
     * The box test gates the triangle test, so meshes are raycast only when the ray meets the
     * node's transformed local box. Nodes without meshes, or with part index 0 or no mapping, are
     * not candidates but still pass their transform to children.
     */
    private void collectPickCandidates(
        PoseableEntity entity,
        CanonicalModel.Node node,
        CanonicalModel.Node parent,
        Matrix4f transform,
        Set<String> visiblePartIds,
        class_243 rayOrigin,
        class_243 rayDir,
        List<CustomMeshPoseModel.Pick> broadCandidates,
        List<CustomMeshPoseModel.Pick> triangleCandidates
    ) {
        if (node.visible) {
            MutableTransform transforms = this.transformFor(entity, node);
            applyNodeTransform(transform, node, transforms, parent, this.pivotTransforms);
            if (this.shouldRenderNodeMeshes(node, visiblePartIds)) {
                int partIndex = this.partIdToIndex.getOrDefault(node.partId, -1);
                Bounds local = this.nodeLocalBounds.get(node);
                if (partIndex > 0 && local != null) {
                    class_238 worldBox = transformBounds(transform, local);
                    double boxHit = rayAabbIntersection(rayOrigin, rayDir, worldBox);
                    if (boxHit >= 0.0) {
                        broadCandidates.add(new CustomMeshPoseModel.Pick(partIndex, boxHit));
                        double triangleHit = this.raycastNodeMeshes(transform, node, rayOrigin, rayDir);
                        if (triangleHit >= 0.0) {
                            triangleCandidates.add(new CustomMeshPoseModel.Pick(partIndex, triangleHit));
                        }
                    }
                }
            }

            for (CanonicalModel.Node child : this.childrenByParentId.getOrDefault(node.id, List.of())) {
                this.collectPickCandidates(entity, child, node, new Matrix4f(transform), visiblePartIds, rayOrigin, rayDir, broadCandidates, triangleCandidates);
            }
        }
    }

    /**
     * Uses the node's prepared mesh list, so unknown mesh ids are already gone; hits fold into the
     * shared RayHit.
     */
    private void raycastNodeMeshes(Matrix4f transform, CanonicalModel.Node node, class_243 rayOrigin, class_243 rayDir, RayHit hit) {
        for (MeshRenderInfo info : this.nodeRenderMeshes.getOrDefault(node, List.of())) {
            raycastMesh(transform, info.mesh, rayOrigin, rayDir, hit);
        }
    }

    /**
     * A fresh RayHit per node, so the result is this node's nearest hit alone, or -1.
     */
    private double raycastNodeMeshes(Matrix4f transform, CanonicalModel.Node node, class_243 rayOrigin, class_243 rayDir) {
        RayHit hit = new RayHit();
        this.raycastNodeMeshes(transform, node, rayOrigin, rayDir, hit);
        return hit.bestT;
    }

    /**
     * Converts positions with the same negate-X/Y, divide-by-16 rule as PreparedMesh, so the
     * bounds match the drawn vertices; a trailing incomplete triple is ignored.
     */
    private static void includeMeshBounds(Matrix4f transform, CanonicalModel.Mesh mesh, Bounds bounds) {
        org.joml.Vector3f tmp = new org.joml.Vector3f();

        for (int i = 0; i + 2 < mesh.positions.length; i += 3) {
            transform.transformPosition(-mesh.positions[i] / 16.0F, -mesh.positions[i + 1] / 16.0F, mesh.positions[i + 2] / 16.0F, tmp);
            bounds.include(tmp.x, tmp.y, tmp.z);
        }
    }

    private static void includeMeshPoints(Matrix4f transform, CanonicalModel.Mesh mesh, List<org.joml.Vector3f> points) {
        for (int i = 0; i + 2 < mesh.positions.length; i += 3) {
            points.add(transform.transformPosition(-mesh.positions[i] / 16.0F, -mesh.positions[i + 1] / 16.0F, mesh.positions[i + 2] / 16.0F, new org.joml.Vector3f()));
        }
    }

    /**
     * Mesh-space box over a node's converted vertices, or null when the meshes hold no complete
     * position.
     */
    private static Bounds computeLocalBounds(List<MeshRenderInfo> meshes) {
        Bounds bounds = new Bounds();

        for (MeshRenderInfo info : meshes) {
            CanonicalModel.Mesh mesh = info.mesh;

            for (int i = 0; i + 2 < mesh.positions.length; i += 3) {
                bounds.include(-mesh.positions[i] / 16.0F, -mesh.positions[i + 1] / 16.0F, mesh.positions[i + 2] / 16.0F);
            }
        }

        return bounds.isValid() ? bounds : null;
    }

    /**
     * Transforms all eight corners and boxes them; under rotation this can be larger than a box
     * around the transformed vertices. Null when a corner becomes non-finite.
     */
    private static class_238 transformBounds(Matrix4f transform, Bounds local) {
        Bounds world = new Bounds();
        org.joml.Vector3f tmp = new org.joml.Vector3f();

        for (int xi = 0; xi < 2; xi++) {
            float x = xi == 0 ? local.minX : local.maxX;

            for (int yi = 0; yi < 2; yi++) {
                float y = yi == 0 ? local.minY : local.maxY;

                for (int zi = 0; zi < 2; zi++) {
                    float z = zi == 0 ? local.minZ : local.maxZ;
                    transform.transformPosition(x, y, z, tmp);
                    world.include(tmp.x, tmp.y, tmp.z);
                }
            }
        }

        return world.toBox();
    }

    /**
     * Slab test returning the distance at which the ray enters the box, 0 when the origin is
     * already inside, or -1 for a miss or a null box. An axis with a direction component below
     * 1e-8 misses unless the origin lies between that axis's planes. Origin (0,0,0), direction
     * (1,0,0) and a box with X 2..3 and Y, Z -1..1 give t1 = 2 and t2 = 3, so the result is 2.
     */
    private static double rayAabbIntersection(class_243 rayOrigin, class_243 rayDir, class_238 box) {
        if (box == null) {
            return -1.0;
        } else {
            double tMin = 0.0;
            double tMax = Double.POSITIVE_INFINITY;
            double[] origin = new double[]{rayOrigin.field_1352, rayOrigin.field_1351, rayOrigin.field_1350};
            double[] dir = new double[]{rayDir.field_1352, rayDir.field_1351, rayDir.field_1350};
            double[] min = new double[]{box.field_1323, box.field_1322, box.field_1321};
            double[] max = new double[]{box.field_1320, box.field_1325, box.field_1324};

            for (int axis = 0; axis < 3; axis++) {
                double direction = dir[axis];
                if (Math.abs(direction) < 1.0E-8) {
                    if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                        return -1.0;
                    }
                } else {
                    double inverseDirection = 1.0 / direction;
                    double t1 = (min[axis] - origin[axis]) * inverseDirection;
                    double t2 = (max[axis] - origin[axis]) * inverseDirection;
                    if (t1 > t2) {
                        double swap = t1;
                        t1 = t2;
                        t2 = swap;
                    }

                    tMin = Math.max(tMin, t1);
                    tMax = Math.min(tMax, t2);
                    if (tMin > tMax) {
                        return -1.0;
                    }
                }
            }

            return tMin >= 0.0 ? tMin : tMax;
        }
    }

    /**
     * Like collectWorldBounds, but raycasts each listed mesh and keeps the nearest hit in hit.
     * Here a null filter means every part, while an empty set matches nothing.
     */
    private void raycastNode(
        PoseableEntity entity,
        CanonicalModel.Node node,
        CanonicalModel.Node parent,
        Matrix4f transform,
        Set<String> visiblePartIds,
        class_243 rayOrigin,
        class_243 rayDir,
        RayHit hit
    ) {
        if (node.visible) {
            MutableTransform transforms = this.transformFor(entity, node);
            applyNodeTransform(transform, node, transforms, parent, this.pivotTransforms);
            if (visiblePartIds == null || visiblePartIds.contains(node.partId)) {
                for (String meshId : node.meshIds) {
                    CanonicalModel.Mesh mesh = this.meshesById.get(meshId);
                    if (mesh != null) {
                        raycastMesh(transform, mesh, rayOrigin, rayDir, hit);
                    }
                }
            }

            for (CanonicalModel.Node child : this.childrenByParentId.getOrDefault(node.id, List.of())) {
                this.raycastNode(entity, child, node, new Matrix4f(transform), visiblePartIds, rayOrigin, rayDir, hit);
            }
        }
    }

    /**
     * Prefers the pick tree, which works in mesh-local space and applies texel alpha. Its raycast
     * returns false only when the inverted transform gives non-finite points or a near-zero local
     * direction, and then this falls back to testing raw triangles in world space with no alpha
     * test. With an empty pick tree it returns true, so no fallback runs.
     */
    private void raycastMesh(Matrix4f transform, CanonicalModel.Mesh mesh, class_243 rayOrigin, class_243 rayDir, RayHit hit) {
        PreparedPickMesh prepared = this.preparedPickMeshes.get(mesh);
        if (prepared != null && prepared.raycast(transform, rayOrigin, rayDir, hit)) {
            return;
        }

        org.joml.Vector3f v0 = new org.joml.Vector3f();
        org.joml.Vector3f v1 = new org.joml.Vector3f();
        org.joml.Vector3f v2 = new org.joml.Vector3f();
        org.joml.Vector3f v3 = new org.joml.Vector3f();
        int i = 0;

        // Consumes the index stream as PreparedMesh.build does: six indices when two consecutive
        // triangles form a quad, otherwise three.
        while (i + 2 < mesh.indices.length) {
            int[] quad = readQuadIndices(mesh.indices, i);
            if (quad != null) {
                // A quad is skipped only when both halves are degenerate; otherwise both halves
                // are tested.
                if (isDegenerateQuad(mesh, quad)) {
                    i += 6;
                    continue;
                }

                transformMeshVertex(transform, mesh, quad[0], v0);
                transformMeshVertex(transform, mesh, quad[1], v1);
                transformMeshVertex(transform, mesh, quad[2], v2);
                transformMeshVertex(transform, mesh, quad[3], v3);
                hit.include(rayTriangleIntersection(rayOrigin, rayDir, v0, v1, v2));
                hit.include(rayTriangleIntersection(rayOrigin, rayDir, v0, v2, v3));
                i += 6;
                continue;
            }

            if (isDegenerateTriangle(mesh, i)) {
                i += 3;
                continue;
            }

            transformMeshVertex(transform, mesh, mesh.indices[i], v0);
            transformMeshVertex(transform, mesh, mesh.indices[i + 1], v1);
            transformMeshVertex(transform, mesh, mesh.indices[i + 2], v2);
            hit.include(rayTriangleIntersection(rayOrigin, rayDir, v0, v1, v2));
            i += 3;
        }
    }

    /**
     * A vertex index past the positions yields the zero vector instead of throwing.
     */
    private static void transformMeshVertex(Matrix4f transform, CanonicalModel.Mesh mesh, int vertexIndex, org.joml.Vector3f out) {
        int p = vertexIndex * 3;
        if (p >= 0 && p + 2 < mesh.positions.length) {
            transform.transformPosition(-mesh.positions[p] / 16.0F, -mesh.positions[p + 1] / 16.0F, mesh.positions[p + 2] / 16.0F, out);
        } else {
            out.zero();
        }
    }

    /**
     * Follows the same steps as PickTriangle.raycast on class_243 values: determinant below 1e-8
     * rejected, u outside 0..1 rejected, then v and u + v, then distance. It has no texel test and
     * accepts any distance from 0 up.
     */
    private static double rayTriangleIntersection(class_243 origin, class_243 direction, org.joml.Vector3f v0f, org.joml.Vector3f v1f, org.joml.Vector3f v2f) {
        class_243 v0 = new class_243(v0f.x, v0f.y, v0f.z);
        class_243 v1 = new class_243(v1f.x, v1f.y, v1f.z);
        class_243 v2 = new class_243(v2f.x, v2f.y, v2f.z);
        class_243 edge1 = v1.method_1020(v0);
        class_243 edge2 = v2.method_1020(v0);
        class_243 pVec = direction.method_1036(edge2);
        double det = edge1.method_1026(pVec);
        if (Math.abs(det) < 1.0E-8) {
            return -1.0;
        } else {
            double invDet = 1.0 / det;
            class_243 tVec = origin.method_1020(v0);
            double u = tVec.method_1026(pVec) * invDet;
            if (!(u < 0.0) && !(u > 1.0)) {
                class_243 qVec = tVec.method_1036(edge1);
                double v = direction.method_1026(qVec) * invDet;
                if (!(v < 0.0) && !(u + v > 1.0)) {
                    double distance = edge2.method_1026(qVec) * invDet;
                    return distance >= 0.0 ? distance : -1.0;
                } else {
                    return -1.0;
                }
            } else {
                return -1.0;
            }
        }
    }

    /**
     * World matrix for entity queries: translate by entity.method_73189(), apply
     * PoseTransforms.getRootRotation, scale by the effective scale with X and Y negated, then
     * shift -1.501 along the scaled Y. The render walks do not use this matrix; they start from
     * the matrices they are given.
     */
    private static Matrix4f entityToModelMatrix(PoseableEntity entity) {
        Matrix4f matrix = new Matrix4f()
            .translate((float)entity.method_73189().field_1352, (float)entity.method_73189().field_1351, (float)entity.method_73189().field_1350);
        matrix.rotate(PoseTransforms.getRootRotation(entity));
        float scale = PoseTransforms.getEffectiveScale(entity);
        matrix.scale(-scale, -scale, scale);
        matrix.translate(0.0F, -1.501F, 0.0F);
        return matrix;
    }

    /**
     * World matrix of the target node's parent frame: starts from entityToModelMatrix and applies
     * each ancestor's transform outermost first, each with its own parent, so the legacy
     * root-space rule matches the tree walks. The target is the first node in canonical order with
     * the part's id, and its own transform is not applied.
     */
    private Matrix4f partParentWorldMatrix(PoseableEntity entity, int partIndex) {
        CanonicalModel.Node target = this.findNodeForPart(partIndex);
        if (target == null) {
            return null;
        } else {
            List<CanonicalModel.Node> chain = this.nodeChain(target);
            if (chain.isEmpty()) {
                return null;
            }
            Matrix4f matrix = entityToModelMatrix(entity);

            // Walk from the outermost ancestor down, stopping before the target itself.
            for (int i = chain.size() - 1; i >= 0; i--) {
                CanonicalModel.Node node = chain.get(i);
                if (node == target) {
                    break;
                }

                // chain runs from child to ancestor, so index i + 1 holds the parent of chain[i];
                // the outermost ancestor gets null, as a root does in the tree walks.
                CanonicalModel.Node parent = i == chain.size() - 1 ? null : chain.get(i + 1);
                MutableTransform transforms = this.transformFor(entity, node);
                applyNodeTransform(matrix, node, transforms, parent, this.pivotTransforms);
            }

            return matrix;
        }
    }

    /**
     * Parent frame plus the target's translation part only, via applyNodeAnchorTransform.
     */
    private Matrix4f partAnchorWorldMatrix(PoseableEntity entity, int partIndex) {
        CanonicalModel.Node target = this.findNodeForPart(partIndex);
        if (target == null) {
            return null;
        } else {
            Matrix4f matrix = this.partParentWorldMatrix(entity, partIndex);
            if (matrix == null) {
                return null;
            }
            CanonicalModel.Node parent = this.parentNode(target);
            MutableTransform transforms = this.transformFor(entity, target);
            // Rotation and scale are left out, so the anchor is the point the part turns about:
            // the pivot on the pivot path, the translated origin on the legacy path.
            applyNodeAnchorTransform(matrix, target, transforms, parent, this.pivotTransforms);
            return matrix;
        }
    }

    /**
     * Maps a world displacement into the parent frame through the inverted matrix's linear part,
     * then negates X and Y to undo renderX and renderY. Z keeps its sign, as renderZ does.
     */
    private org.joml.Vector3f worldDeltaToPartTranslationDataDelta(Matrix4f parentMatrix, org.joml.Vector3f worldDelta) {
        org.joml.Vector3f local = new org.joml.Vector3f(worldDelta);
        Matrix4f inverse = new Matrix4f(parentMatrix).invert();
        inverse.transformDirection(local);
        return new org.joml.Vector3f(-local.x, -local.y, local.z);
    }

    /**
     * First node in canonical order whose part id matches the rig's id for this index, or null.
     */
    private CanonicalModel.Node findNodeForPart(int partIndex) {
        if (!this.rig.isValidPartIndex(partIndex)) {
            return null;
        } else {
            String partId = this.rig.getPartId(partIndex);
            if (partId != null && !partId.isBlank()) {
                for (CanonicalModel.Node node : this.canonicalModel.nodes) {
                    if (node != null && partId.equals(node.partId)) {
                        return node;
                    }
                }

                return null;
            } else {
                return null;
            }
        }
    }

    /**
     * Target first, then each parent by id, ending at a node whose parent id is null, blank or
     * unknown.
     */
    private List<CanonicalModel.Node> nodeChain(CanonicalModel.Node target) {
        List<CanonicalModel.Node> chain = new ArrayList<>();

        for (CanonicalModel.Node node = target; node != null; node = this.parentNode(node)) {
            chain.add(node);
        }

        return chain;
    }

    private CanonicalModel.Node parentNode(CanonicalModel.Node node) {
        return node != null && node.parentId != null && !node.parentId.isBlank() ? this.nodesById.get(node.parentId) : null;
    }

    private int emitMesh(
        class_4587.class_4665 entry,
        class_4588 consumer,
        CanonicalModel.Mesh mesh,
        TextureDimensions textureDimensions,
        int light,
        int overlay,
        int color,
        boolean perFacePalette,
        int[] palette,
        int facePaletteOffset
    ) {
        return this.emitMesh(entry, consumer, mesh, textureDimensions, light, overlay, color, perFacePalette, palette, facePaletteOffset, true);
    }

    private int emitMesh(
        class_4587.class_4665 entry,
        class_4588 consumer,
        CanonicalModel.Mesh mesh,
        TextureDimensions textureDimensions,
        int light,
        int overlay,
        int color,
        boolean perFacePalette,
        int[] palette,
        int facePaletteOffset,
        boolean includeBackfaces
    ) {
        MeshRenderInfo info = this.meshRenderInfos.get(mesh);
        if (info == null) {
            PreparedMesh preparedMesh = this.preparedMeshes.get(mesh);
            if (preparedMesh == null) {
                preparedMesh = PreparedMesh.build(mesh, textureDimensions);
                this.preparedMeshes.put(mesh, preparedMesh);
            }

            info = new MeshRenderInfo(mesh, preparedMesh, null);
        }

        return this.emitRenderInfo(entry, consumer, info, light, overlay, color, perFacePalette, palette, facePaletteOffset, includeBackfaces);
    }

    private int emitRenderInfo(
        class_4587.class_4665 entry,
        class_4588 consumer,
        CustomMeshPoseModel.MeshRenderInfo info,
        int light,
        int overlay,
        int color,
        boolean perFacePalette,
        int[] palette,
        int facePaletteOffset
    ) {
        return this.emitRenderInfo(entry, consumer, info, light, overlay, color, perFacePalette, palette, facePaletteOffset, true);
    }

    /**
     * Two paths. With no palette work and a consumer that VertexBufferWriter.tryOf accepts, the
     * mesh goes out through a FastVertexBatch and the face offset is returned unchanged. Otherwise
     * vertices go one by one through the consumer and the offset advances by the mesh's faceCount,
     * so passes with a palette take the slow path and keep face numbering consistent.
     */
    private int emitRenderInfo(
        class_4587.class_4665 entry,
        class_4588 consumer,
        CustomMeshPoseModel.MeshRenderInfo info,
        int light,
        int overlay,
        int color,
        boolean perFacePalette,
        int[] palette,
        int facePaletteOffset,
        boolean includeBackfaces
    ) {
        if (!perFacePalette && palette == null) {
            VertexBufferWriter fastWriter = VertexBufferWriter.tryOf(consumer);
            if (fastWriter != null) {
                if (RenderStats.ENABLED) {
                    this.renderStats.recordFastVertices(info.prepared.emittedVertexCount(includeBackfaces), 1);
                }

                info.prepared.emitFast(entry, fastWriter, light, overlay, color, includeBackfaces);
                return facePaletteOffset;
            }
        }

        if (RenderStats.ENABLED) {
            this.renderStats.recordSlowVertices(info.prepared.emittedVertexCount(includeBackfaces));
        }

        info.prepared.emit(entry, consumer, light, overlay, color, perFacePalette, palette, facePaletteOffset, includeBackfaces);
        return facePaletteOffset + info.prepared.faceCount;
    }

    /**
     * One FastVertexBatch spans the whole list, so vertices from several meshes share 256-vertex
     * chunks and one stack frame. try-with-resources pushes the last partial chunk and releases
     * the frame even if a write throws.
     */
    private void emitRenderInfos(class_4587.class_4665 entry, class_4588 consumer, List<CustomMeshPoseModel.MeshRenderInfo> infos, int light, int overlay, int color, boolean includeBackfaces) {
        if (!infos.isEmpty()) {
            VertexBufferWriter fastWriter = VertexBufferWriter.tryOf(consumer);
            if (fastWriter != null) {
                if (RenderStats.ENABLED) {
                    this.renderStats.recordFastVertices(preparedVertexCount(infos, includeBackfaces), 1);
                }

                try (CustomMeshPoseModel.FastVertexBatch batch = new CustomMeshPoseModel.FastVertexBatch(entry, fastWriter, light, overlay, color, includeBackfaces)) {
                    for (CustomMeshPoseModel.MeshRenderInfo info : infos) {
                        info.prepared.emitFast(batch);
                    }
                }
            } else {
                if (RenderStats.ENABLED) {
                    this.renderStats.recordSlowVertices(preparedVertexCount(infos, includeBackfaces));
                }

                for (CustomMeshPoseModel.MeshRenderInfo info : infos) {
                    info.prepared.emit(entry, consumer, light, overlay, color, false, null, 0, includeBackfaces);
                }
            }
        }
    }

    /**
     * Returns 0 without looping when stats are off.
     */
    private static int preparedVertexCount(List<CustomMeshPoseModel.MeshRenderInfo> infos, boolean includeBackfaces) {
        if (!RenderStats.ENABLED) {
            return 0;
        } else {
            int total = 0;

            for (CustomMeshPoseModel.MeshRenderInfo info : infos) {
                total += info.prepared.emittedVertexCount(includeBackfaces);
            }

            return total;
        }
    }

    // Recognises two consecutive triangles sharing an edge as one quad.
    private static int[] readQuadIndices(int[] indices, int baseIndex) {
        // Worked cases: indices 0,1,2,0,2,3 match a == d and c == e and give quad 0,1,2,3; indices
        // 0,1,2,1,3,2 match b == d and c == f and give 0,1,3,2. Fewer than six remaining indices
        // give null.
        if (baseIndex + 5 >= indices.length) {
            return null;
        } else {
            int a = indices[baseIndex];
            int b = indices[baseIndex + 1];
            int c = indices[baseIndex + 2];
            int d = indices[baseIndex + 3];
            int e = indices[baseIndex + 4];
            int f = indices[baseIndex + 5];
            if (a == d && c == e) {
                return new int[]{a, b, c, f};
            } else if (b == d && c == f) {
                return new int[]{a, b, e, c};
            } else {
                return null;
            }
        }
    }

    /**
     * Same matching rules as readQuadIndices, returned as a QuadScratch record; PreparedMesh and
     * PreparedPickMesh read indices through this form.
     */
    private static CustomMeshPoseModel.QuadScratch readQuad(int[] indices, int baseIndex) {
        if (baseIndex + 5 >= indices.length) {
            return null;
        } else {
            int a = indices[baseIndex];
            int b = indices[baseIndex + 1];
            int c = indices[baseIndex + 2];
            int d = indices[baseIndex + 3];
            int e = indices[baseIndex + 4];
            int f = indices[baseIndex + 5];
            if (a == d && c == e) {
                return new CustomMeshPoseModel.QuadScratch(a, b, c, f);
            } else if (b == d && c == f) {
                return new CustomMeshPoseModel.QuadScratch(a, b, e, c);
            } else {
                return null;
            }
        }
    }

    /**
     * True for a null or short index array, or when both triangles a-b-c and a-c-d are degenerate;
     * a quad with one good half is kept.
     */
    private static boolean isDegenerateQuad(CanonicalModel.Mesh mesh, int[] indices) {
        return indices == null || indices.length < 4
            ? true
            : isDegenerateTriangle(mesh, indices[0], indices[1], indices[2]) && isDegenerateTriangle(mesh, indices[0], indices[2], indices[3]);
    }

    private static boolean isDegenerateQuad(CanonicalModel.Mesh mesh, int a, int b, int c, int d) {
        return isDegenerateTriangle(mesh, a, b, c) && isDegenerateTriangle(mesh, a, c, d);
    }

    /**
     * Reads three indices from indexOffset without a range check; the caller loops only while
     * indexOffset + 2 is inside the indices.
     */
    private static boolean isDegenerateTriangle(CanonicalModel.Mesh mesh, int indexOffset) {
        return isDegenerateTriangle(mesh, mesh.indices[indexOffset], mesh.indices[indexOffset + 1], mesh.indices[indexOffset + 2]);
    }

    /**
     * Degenerate when the squared length of the two edges' cross product is at most 1e-8, or when
     * an index points past the positions. Points (0,0,0), (1,0,0), (2,0,0) are collinear, give a
     * zero cross product and count as degenerate.
     */
    private static boolean isDegenerateTriangle(CanonicalModel.Mesh mesh, int a, int b, int c) {
        int ia = a * 3;
        int ib = b * 3;
        int ic = c * 3;
        if (ia + 2 < mesh.positions.length && ib + 2 < mesh.positions.length && ic + 2 < mesh.positions.length) {
            float ax = mesh.positions[ib] - mesh.positions[ia];
            float ay = mesh.positions[ib + 1] - mesh.positions[ia + 1];
            float az = mesh.positions[ib + 2] - mesh.positions[ia + 2];
            float bx = mesh.positions[ic] - mesh.positions[ia];
            float by = mesh.positions[ic + 1] - mesh.positions[ia + 1];
            float bz = mesh.positions[ic + 2] - mesh.positions[ia + 2];
            float nx = ay * bz - az * by;
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            return nx * nx + ny * ny + nz * nz <= 1.0E-8F;
        } else {
            return true;
        }
    }

    /**
     * Reads the shared baseTransforms, so it reflects the last method_17087 call; a node without
     * an entry is left untransformed.
     */
    private void applyNodeTransform(class_4587 matrices, CanonicalModel.Node node, CanonicalModel.Node parentNode) {
        MutableTransform transforms = this.baseTransforms.get(node);
        if (transforms != null) {
            applyNodeTransform(matrices, node, transforms, parentNode, this.pivotTransforms);
        }
    }

    /**
     * The class_4587 and Matrix4f versions below mirror each other step for step. Render walks use
     * the former, bounds, picking and anchors the latter, so a change to one must be made to its
     * twin or drawn geometry and hit tests drift apart.
     */
    private static void applyNodeTransform(
        class_4587 matrices, CanonicalModel.Node node, MutableTransform transforms, CanonicalModel.Node parentNode, boolean pivotTransforms
    ) {
        // Legacy order: translate, rotate about the translated origin, then scale.
        if (!pivotTransforms) {
            applyLegacyNodeTranslation(matrices, node, transforms, parentNode);
            applyRotation(matrices, node, transforms);
            matrices.method_22905(transforms.sx, transforms.sy, transforms.sz);
        } else {
            applyPivotNodeTransform(matrices, node, transforms);
        }
    }

    private static void applyNodeTransform(
        Matrix4f matrix, CanonicalModel.Node node, MutableTransform transforms, CanonicalModel.Node parentNode, boolean pivotTransforms
    ) {
        if (!pivotTransforms) {
            applyLegacyNodeTranslation(matrix, node, transforms, parentNode);
            applyRotation(matrix, node, transforms);
            matrix.scale(transforms.sx, transforms.sy, transforms.sz);
        } else {
            applyPivotNodeTransform(matrix, node, transforms);
        }
    }

    /**
     * Translation part of the node transform only, matching applyNodeTransform up to the point
     * where rotation would begin.
     */
    private static void applyNodeAnchorTransform(
        Matrix4f matrix, CanonicalModel.Node node, MutableTransform transforms, CanonicalModel.Node parentNode, boolean pivotTransforms
    ) {
        if (!pivotTransforms) {
            applyLegacyNodeTranslation(matrix, node, transforms, parentNode);
        } else {
            translatePoseOffset(matrix, transforms);
            matrix.translate(renderX(transforms.pivotX), renderY(transforms.pivotY), renderZ(transforms.pivotZ));
        }
    }

    /**
     * A node with id "root" and no parent gets no translation. Nodes in root space (no parent, or
     * parent id "root") use 24 minus ty for Y, deeper nodes use -ty. ty = 4 gives 20 / 16 = 1.25
     * in root space and -0.25 below it.
     */
    private static void applyLegacyNodeTranslation(class_4587 matrices, CanonicalModel.Node node, MutableTransform transforms, CanonicalModel.Node parentNode) {
        if (!"root".equals(node.id) || parentNode != null) {
            boolean rootSpace = parentNode == null || "root".equals(node.parentId);
            float adjustedY = rootSpace ? 24.0F - transforms.ty : -transforms.ty;
            matrices.method_46416(-transforms.tx / 16.0F, adjustedY / 16.0F, transforms.tz / 16.0F);
        }
    }

    private static void applyLegacyNodeTranslation(Matrix4f matrix, CanonicalModel.Node node, MutableTransform transforms, CanonicalModel.Node parentNode) {
        if (!"root".equals(node.id) || parentNode != null) {
            boolean rootSpace = parentNode == null || "root".equals(node.parentId);
            float adjustedY = rootSpace ? 24.0F - transforms.ty : -transforms.ty;
            matrix.translate(-transforms.tx / 16.0F, adjustedY / 16.0F, transforms.tz / 16.0F);
        }
    }

    /**
     * Order: pose offset, move to the pivot, rotate, scale, move back, so rotation and scale
     * happen about the pivot. Pivot (8, 0, 0) becomes (-0.5, 0, 0) through renderX, and a point at
     * the pivot stays where it is under any rotation.
     */
    private static void applyPivotNodeTransform(class_4587 matrices, CanonicalModel.Node node, MutableTransform transforms) {
        translatePoseOffset(matrices, transforms);
        float pivotX = renderX(transforms.pivotX);
        float pivotY = renderY(transforms.pivotY);
        float pivotZ = renderZ(transforms.pivotZ);
        matrices.method_46416(pivotX, pivotY, pivotZ);
        applyRotation(matrices, node, transforms);
        matrices.method_22905(transforms.sx, transforms.sy, transforms.sz);
        matrices.method_46416(-pivotX, -pivotY, -pivotZ);
    }

    private static void applyPivotNodeTransform(Matrix4f matrix, CanonicalModel.Node node, MutableTransform transforms) {
        translatePoseOffset(matrix, transforms);
        float pivotX = renderX(transforms.pivotX);
        float pivotY = renderY(transforms.pivotY);
        float pivotZ = renderZ(transforms.pivotZ);
        matrix.translate(pivotX, pivotY, pivotZ);
        applyRotation(matrix, node, transforms);
        matrix.scale(transforms.sx, transforms.sy, transforms.sz);
        matrix.translate(-pivotX, -pivotY, -pivotZ);
    }

    /**
     * Applies the node's translation, including added pose data, through the same render-unit
     * conversion as the pivot.
     */
    private static void translatePoseOffset(class_4587 matrices, MutableTransform transforms) {
        matrices.method_46416(renderX(transforms.tx), renderY(transforms.ty), renderZ(transforms.tz));
    }

    private static void translatePoseOffset(Matrix4f matrix, MutableTransform transforms) {
        matrix.translate(renderX(transforms.tx), renderY(transforms.ty), renderZ(transforms.tz));
    }

    /**
     * Skipped when all three angles are exactly zero. Mesh-type nodes compose roll, yaw and pitch
     * as successive rotations; other nodes use rotationZYX with the same angles.
     */
    private static void applyRotation(class_4587 matrices, CanonicalModel.Node node, MutableTransform transforms) {
        if (transforms.pitch != 0.0F || transforms.yaw != 0.0F || transforms.roll != 0.0F) {
            matrices.method_22907(rotationQuaternion(node, transforms));
        }
    }

    private static void applyRotation(Matrix4f matrix, CanonicalModel.Node node, MutableTransform transforms) {
        if (transforms.pitch != 0.0F || transforms.yaw != 0.0F || transforms.roll != 0.0F) {
            if (isMeshNode(node)) {
                matrix.rotateZ(transforms.roll).rotateY(transforms.yaw).rotateX(transforms.pitch);
            } else {
                matrix.rotate(new Quaternionf().rotationZYX(transforms.roll, transforms.yaw, transforms.pitch));
            }
        }
    }

    private static Quaternionf rotationQuaternion(CanonicalModel.Node node, MutableTransform transforms) {
        return isMeshNode(node)
            ? new Quaternionf().rotateZ(transforms.roll).rotateY(transforms.yaw).rotateX(transforms.pitch)
            : new Quaternionf().rotationZYX(transforms.roll, transforms.yaw, transforms.pitch);
    }

    /**
     * Part type "MESH", compared ignoring case, selects the successive-rotation form.
     */
    private static boolean isMeshNode(CanonicalModel.Node node) {
        return node != null && "MESH".equalsIgnoreCase(node.partType);
    }

    /**
     * Render-unit conversion with X negated: 8 becomes -0.5. renderY also negates; renderZ keeps
     * the sign.
     */
    private static float renderX(float x) {
        return -x / 16.0F;
    }

    private static float renderY(float y) {
        return -y / 16.0F;
    }

    private static float renderZ(float z) {
        return z / 16.0F;
    }

    /**
     * Builds a fresh transform from the entity's stored data without touching baseTransforms, so
     * entity queries do not depend on render posing. It follows method_17087's rules (the
     * root-part exception, sign flips, translation times 16), but checks the data index against
     * 1024 instead of array lengths.
     */
    private MutableTransform transformFor(PoseableEntity entity, CanonicalModel.Node node) {
        MutableTransform transforms = MutableTransform.base(node);
        if ("root".equals(node.partId) && !"root".equals(node.id)) {
            return transforms;
        } else {
            Integer partIndex = this.partIdToIndex.get(node.partId);
            if (partIndex == null) {
                return transforms;
            } else {
                int base = this.rig.toDataIndex(partIndex, 0);
                if (base >= 0 && base + 2 < 1024) {
                    transforms.pitch += -entity.getPoseData(base);
                    transforms.yaw += -entity.getPoseData(base + 1);
                    transforms.roll += entity.getPoseData(base + 2);
                    transforms.tx += entity.getTranslationData(base) * 16.0F;
                    transforms.ty += entity.getTranslationData(base + 1) * 16.0F;
                    transforms.tz += entity.getTranslationData(base + 2) * 16.0F;
                    return transforms;
                } else {
                    return transforms;
                }
            }
        }
    }

    /**
     * An out-of-range material id clamps to the nearest valid index: id 7 with three materials
     * uses index 2 and id -1 uses 0. With no materials, a default-constructed Material is
     * returned.
     */
    private CanonicalModel.Material material(int materialId) {
        return this.canonicalModel.materials.isEmpty()
            ? new CanonicalModel.Material()
            : this.canonicalModel.materials.get(Math.max(0, Math.min(materialId, this.canonicalModel.materials.size() - 1)));
    }

    /**
     * An unknown texture id maps to minecraft:textures/missingno.png, so layer choice and pick
     * alpha tests still get a location.
     */
    private class_2960 texture(String textureId) {
        class_2960 id = this.textures.get(textureId);
        return id == null ? class_2960.method_60655("minecraft", "textures/missingno.png") : id;
    }

    private CustomMeshPoseModel.TextureDimensions textureDimensions(CanonicalModel.Mesh mesh) {
        return this.textureDimensions(this.material(mesh.materialId));
    }

    /**
     * Falls back to 16 by 16 when the material's base texture has no declared size.
     */
    private CustomMeshPoseModel.TextureDimensions textureDimensions(CanonicalModel.Material material) {
        CustomMeshPoseModel.TextureDimensions dimensions = this.textureDimensions.get(material.baseColorTextureId);
        return dimensions == null ? CustomMeshPoseModel.TextureDimensions.DEFAULT : dimensions;
    }

    /**
     * BLEND alpha mode takes precedence. Otherwise a mesh that is single-sided on both the mesh
     * and its material uses method_75990, and either flag being double-sided selects method_75994,
     * the same factory the constructor hands to super.
     */
    private class_1921 layerFor(CanonicalModel.Mesh mesh, CanonicalModel.Material material, class_2960 texture) {
        if ("BLEND".equalsIgnoreCase(material.alphaMode)) {
            return class_12249.method_76000(texture);
        } else {
            return !mesh.doubleSided && !material.doubleSided ? class_12249.method_75990(texture) : class_12249.method_75994(texture);
        }
    }

    /**
     * Sets field_3665 to false on seven inherited fields; the constructor calls this last.
     */
    private void hideBiped() {
        this.field_3398.field_3665 = false;
        this.field_3394.field_3665 = false;
        this.field_3391.field_3665 = false;
        this.field_3401.field_3665 = false;
        this.field_27433.field_3665 = false;
        this.field_3392.field_3665 = false;
        this.field_3397.field_3665 = false;
    }

    private static boolean isFinite(org.joml.Vector3f vector) {
        return Float.isFinite(vector.x) && Float.isFinite(vector.y) && Float.isFinite(vector.z);
    }

    /**
     * Slab test capped at maxDistance, used by PickBvhNode so a box entered beyond the current
     * best hit is rejected. Returns the entry distance clamped at 0, or -1 on a miss. A box with X
     * 2..3, origin 0, direction (1,0,0) and maxDistance 1.5 gives tMax = min(1.5, 3) = 1.5 < tMin
     * = 2, so -1.
     */
    private static double rayAabbIntersection(
        float originX, float originY, float originZ, float dirX, float dirY, float dirZ, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, double maxDistance
    ) {
        double tMin = 0.0;
        double tMax = maxDistance;
        double[] origin = new double[]{originX, originY, originZ};
        double[] dir = new double[]{dirX, dirY, dirZ};
        double[] min = new double[]{minX, minY, minZ};
        double[] max = new double[]{maxX, maxY, maxZ};

        for (int axis = 0; axis < 3; axis++) {
            double direction = dir[axis];
            if (Math.abs(direction) < 1.0E-8) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return -1.0;
                }
            } else {
                double inverseDirection = 1.0 / direction;
                double t1 = (min[axis] - origin[axis]) * inverseDirection;
                double t2 = (max[axis] - origin[axis]) * inverseDirection;
                if (t1 > t2) {
                    double swap = t1;
                    t1 = t2;
                    t2 = swap;
                }

                tMin = Math.max(tMin, t1);
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) {
                    return -1.0;
                }
            }
        }

        return tMax < 0.0 ? -1.0 : tMin;
    }

    /**
     * Untyped entry point: casts to PoseableEntityRenderState and forwards to method_17087, so
     * another type throws ClassCastException.
     */
    public void method_2819(Object state) {
        this.method_17087((PoseableEntityRenderState)state);
    }

    /**
     * Result of pickPartHit: the rig part index and the hit distance along the direction that
     * pickPartHit tested with.
     */
    @Environment(EnvType.CLIENT)
    public record Pick(int partIndex, double distance) {
    }

    /**
     * Stages vertices in a MemoryStack buffer and pushes them to the Sodium writer in chunks of up
     * to 256. It must be closed on the thread that created it, after any MemoryStack frames pushed
     * later on that thread, because stackPush frames unwind in order.
     */
    @Environment(EnvType.CLIENT)
    private static final class FastVertexBatch implements AutoCloseable {
        private final class_4587.class_4665 entry;
        private final VertexBufferWriter writer;
        private final int light;
        private final int overlay;
        private final int color;
        private final boolean includeBackfaces;
        private final Matrix4f matrix;
        private final org.joml.Vector3f normalScratch = new org.joml.Vector3f();
        private final MemoryStack stack;
        private final long buffer;
        private long ptr;
        private int written;
        private boolean closed;

        private FastVertexBatch(class_4587.class_4665 entry, VertexBufferWriter writer, int light, int overlay, int color, boolean includeBackfaces) {
            this.entry = entry;
            this.writer = writer;
            this.light = light;
            this.overlay = overlay;
            this.color = color;
            this.includeBackfaces = includeBackfaces;
            // Position matrix fetched once; entry is kept for the per-vertex normal transform.
            this.matrix = entry.method_23761();
            this.stack = MemoryStack.stackPush();
            // Room for 256 entity vertices of 36 bytes each.
            this.buffer = this.stack.nmalloc(64, 9216);
            this.ptr = this.buffer;
        }

        /**
         * Pushes staged vertices and rewinds to the buffer start. With nothing staged it does
         * nothing, so closing after an exact multiple of 256 vertices pushes nothing extra.
         */
        private void flush() {
            if (this.written > 0) {
                this.writer.push(this.stack, this.buffer, this.written, EntityVertex.FORMAT);
                this.ptr = this.buffer;
                this.written = 0;
            }
        }

        @Override
        public void close() {
            // The closed flag makes a second close harmless, and the finally releases the stack
            // frame even when the final push throws.
            if (!this.closed) {
                this.closed = true;

                try {
                    this.flush();
                } finally {
                    this.stack.close();
                }
            }
        }
    }

    /**
     * Starts inverted at plus and minus infinity, so isValid is false until a finite point is
     * included; a NaN coordinate stays in min or max and keeps it invalid.
     */
    @Environment(EnvType.CLIENT)
    private static final class Bounds {
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;

        void include(float x, float y, float z) {
            this.minX = Math.min(this.minX, x);
            this.minY = Math.min(this.minY, y);
            this.minZ = Math.min(this.minZ, z);
            this.maxX = Math.max(this.maxX, x);
            this.maxY = Math.max(this.maxY, y);
            this.maxZ = Math.max(this.maxZ, z);
        }

        boolean isValid() {
            return Float.isFinite(this.minX)
                && Float.isFinite(this.minY)
                && Float.isFinite(this.minZ)
                && Float.isFinite(this.maxX)
                && Float.isFinite(this.maxY)
                && Float.isFinite(this.maxZ);
        }

        class_238 toBox() {
            return !this.isValid() ? null : new class_238(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ);
        }

        /**
         * Centre plus half extents, each half extent floored at 0.01: a box from 0 to 0.01 on X
         * gives a half extent of 0.005, raised to 0.01.
         */
        PoseableMappedModel.DynamicPartBounds toDynamicPartBounds() {
            return !this.isValid()
                ? null
                : new PoseableMappedModel.DynamicPartBounds(
                    new org.joml.Vector3f((this.minX + this.maxX) * 0.5F, (this.minY + this.maxY) * 0.5F, (this.minZ + this.maxZ) * 0.5F),
                    new org.joml.Vector3f(
                        Math.max(0.01F, (this.maxX - this.minX) * 0.5F),
                        Math.max(0.01F, (this.maxY - this.minY) * 0.5F),
                        Math.max(0.01F, (this.maxZ - this.minZ) * 0.5F)
                    )
                );
        }
    }

    /**
     * Per-node transform in raw model units with angles in radians; translation has pose data
     * added after multiplying by 16, and both translation and pivot are divided by 16 when
     * applied.
     */
    @Environment(EnvType.CLIENT)
    private static final class MutableTransform {
        float tx;
        float ty;
        float tz;
        float pivotX;
        float pivotY;
        float pivotZ;
        float pitch;
        float yaw;
        float roll;
        float sx = 1.0F;
        float sy = 1.0F;
        float sz = 1.0F;

        static CustomMeshPoseModel.MutableTransform base(CanonicalModel.Node node) {
            CustomMeshPoseModel.MutableTransform transform = new CustomMeshPoseModel.MutableTransform();
            transform.reset(node);
            return transform;
        }

        /**
         * Rest values from the node. Missing components default to 0, or 1 for scale, and X and Y
         * Euler angles are negated on conversion to radians, so eulerDegrees (90, 0, 0) gives
         * pitch -π/2.
         */
        void reset(CanonicalModel.Node node) {
            this.tx = readVec(node.translation, 0, 0.0F);
            this.ty = readVec(node.translation, 1, 0.0F);
            this.tz = readVec(node.translation, 2, 0.0F);
            this.pivotX = readVec(node.pivot, 0, 0.0F);
            this.pivotY = readVec(node.pivot, 1, 0.0F);
            this.pivotZ = readVec(node.pivot, 2, 0.0F);
            this.pitch = (float)Math.toRadians(-readVec(node.eulerDegrees, 0, 0.0F));
            this.yaw = (float)Math.toRadians(-readVec(node.eulerDegrees, 1, 0.0F));
            this.roll = (float)Math.toRadians(readVec(node.eulerDegrees, 2, 0.0F));
            this.sx = readVec(node.scale, 0, 1.0F);
            this.sy = readVec(node.scale, 1, 1.0F);
            this.sz = readVec(node.scale, 2, 1.0F);
        }

        private static float readVec(float[] values, int index, float fallback) {
            return values != null && index >= 0 && index < values.length ? values[index] : fallback;
        }
    }

    /**
     * Immutable snapshot of the node hierarchy plus a part-id-to-descendants map used for
     * selection expansion and descendant filters.
     */
    @Environment(EnvType.CLIENT)
    private static final class PreparedModel {
        final List<CustomMeshPoseModel.PreparedNode> roots;
        final Map<String, java.util.Set<String>> descendantPartIdsByPartId;

        private PreparedModel(List<CustomMeshPoseModel.PreparedNode> roots, Map<String, java.util.Set<String>> descendantPartIdsByPartId) {
            this.roots = roots;
            this.descendantPartIdsByPartId = descendantPartIdsByPartId;
        }

        static CustomMeshPoseModel.PreparedModel build(
            List<CanonicalModel.Node> nodes,
            List<CanonicalModel.Node> rootNodes,
            Map<String, List<CanonicalModel.Node>> childrenByParentId,
            Map<CanonicalModel.Node, List<CustomMeshPoseModel.MeshRenderInfo>> nodeRenderMeshes,
            Map<CanonicalModel.Node, List<CustomMeshPoseModel.MeshLayerBatch>> nodeLayerBatches,
            Map<CanonicalModel.Node, Bounds> nodeLocalBounds
        ) {
            List<CustomMeshPoseModel.PreparedNode> roots = new ArrayList<>(rootNodes.size());

            for (CanonicalModel.Node root : rootNodes) {
                roots.add(prepareNode(root, null, childrenByParentId, nodeRenderMeshes, nodeLayerBatches, nodeLocalBounds));
            }

            // The roots list and the descendant map are both immutable copies.
            return new CustomMeshPoseModel.PreparedModel(List.copyOf(roots), buildDescendantPartIds(nodes, roots));
        }

        /**
         * Recursively wraps a node with its parent, immutable children, mesh lists and local
         * bounds; recursion depth equals the hierarchy depth.
         */
        private static CustomMeshPoseModel.PreparedNode prepareNode(
            CanonicalModel.Node node,
            CanonicalModel.Node parent,
            Map<String, List<CanonicalModel.Node>> childrenByParentId,
            Map<CanonicalModel.Node, List<CustomMeshPoseModel.MeshRenderInfo>> nodeRenderMeshes,
            Map<CanonicalModel.Node, List<CustomMeshPoseModel.MeshLayerBatch>> nodeLayerBatches,
            Map<CanonicalModel.Node, Bounds> nodeLocalBounds
        ) {
            List<CanonicalModel.Node> childNodes = childrenByParentId.getOrDefault(node.id, List.of());
            List<CustomMeshPoseModel.PreparedNode> children = new ArrayList<>(childNodes.size());

            for (CanonicalModel.Node child : childNodes) {
                children.add(prepareNode(child, node, childrenByParentId, nodeRenderMeshes, nodeLayerBatches, nodeLocalBounds));
            }

            return new CustomMeshPoseModel.PreparedNode(
                node,
                parent,
                List.copyOf(children),
                nodeRenderMeshes.getOrDefault(node, List.of()),
                nodeLayerBatches.getOrDefault(node, List.of()),
                nodeLocalBounds.get(node)
            );
        }

        /**
         * Merges two views of descendants per part id: part ids reached through the node tree, and
         * path-style ids sharing the part's id plus "/". Each set includes the part's own id when
         * that part appears in the tree.
         */
        private static Map<String, java.util.Set<String>> buildDescendantPartIds(List<CanonicalModel.Node> nodes, List<CustomMeshPoseModel.PreparedNode> roots) {
            Map<String, java.util.LinkedHashSet<String>> byPart = new LinkedHashMap<>();

            for (CustomMeshPoseModel.PreparedNode root : roots) {
                collectDescendants(root, byPart);
            }

            // Path-style pass over all node pairs, independent of hierarchy: part arm gains
            // arm/glove even when that node sits elsewhere in the tree.
            for (CanonicalModel.Node node : nodes) {
                if (node != null && node.partId != null && !node.partId.isBlank()) {
                    java.util.LinkedHashSet<String> descendants = byPart.computeIfAbsent(node.partId, key -> new java.util.LinkedHashSet<>());
                    String prefix = node.partId + "/";

                    for (CanonicalModel.Node candidate : nodes) {
                        if (candidate != null && candidate.partId != null && candidate.partId.startsWith(prefix)) {
                            descendants.add(candidate.partId);
                        }
                    }
                }
            }

            Map<String, java.util.Set<String>> immutable = new LinkedHashMap<>();

            for (Entry<String, java.util.LinkedHashSet<String>> entry : byPart.entrySet()) {
                immutable.put(entry.getKey(), Set.copyOf(entry.getValue()));
            }

            return Map.copyOf(immutable);
        }

        /**
         * Returns the node's own part id plus those of its whole subtree, passing through nodes
         * with blank part ids, and merges the set into byPart, so a part used by several nodes
         * collects the union of their subtrees.
         */
        private static java.util.LinkedHashSet<String> collectDescendants(
            CustomMeshPoseModel.PreparedNode prepared, Map<String, java.util.LinkedHashSet<String>> byPart
        ) {
            java.util.LinkedHashSet<String> descendants = new java.util.LinkedHashSet<>();
            if (prepared.node.partId != null && !prepared.node.partId.isBlank()) {
                descendants.add(prepared.node.partId);
            }

            for (CustomMeshPoseModel.PreparedNode child : prepared.children) {
                descendants.addAll(collectDescendants(child, byPart));
            }

            if (prepared.node.partId != null && !prepared.node.partId.isBlank()) {
                byPart.computeIfAbsent(prepared.node.partId, key -> new java.util.LinkedHashSet<>()).addAll(descendants);
            }

            return descendants;
        }
    }

    /**
     * Frozen view of one node: its parent (null for roots), children, mesh lists by node and by
     * layer, and its local bounds or null.
     */
    @Environment(EnvType.CLIENT)
    private record PreparedNode(
        CanonicalModel.Node node,
        CanonicalModel.Node parent,
        List<CustomMeshPoseModel.PreparedNode> children,
        List<CustomMeshPoseModel.MeshRenderInfo> meshes,
        List<CustomMeshPoseModel.MeshLayerBatch> layerBatches,
        Bounds localBounds
    ) {
    }

    /**
     * Tags passes for RenderStats: recordPass counts NORMAL and PREVIEW as normal, PART_COLOR
     * separately, and other kinds as selection.
     */
    @Environment(EnvType.CLIENT)
    private static enum RenderPassKind {
        NORMAL,
        SELECTION_OUTLINE,
        SELECTION_FILL,
        PART_COLOR,
        PREVIEW,
        BOUNDS_OR_PICKING;

        private RenderPassKind() {
        }
    }

    /**
     * Cache key for method_17087: the last state object, its two arrays by identity, entity id,
     * model type and content hashes.
     */
    @Environment(EnvType.CLIENT)
    private static final class PoseFrameCache {
        private PoseableEntityRenderState state;
        private float[] poseData;
        private float[] translationData;
        private int entityId;
        private int npcModelType;
        private int poseHash;
        private int translationHash;

        /**
         * A hit needs the very same state object and arrays plus equal entity id, model type and
         * content hashes; a null state does not match.
         */
        boolean matches(PoseableEntityRenderState state, int poseHash, int translationHash) {
            return state != null
                && this.state == state
                && this.poseData == state.poseData
                && this.translationData == state.translationData
                && this.entityId == state.entityId
                && this.npcModelType == state.npcModelType
                && this.poseHash == poseHash
                && this.translationHash == translationHash;
        }

        void update(PoseableEntityRenderState state, int poseHash, int translationHash) {
            this.state = state;
            this.poseData = state == null ? null : state.poseData;
            this.translationData = state == null ? null : state.translationData;
            this.entityId = state == null ? -1 : state.entityId;
            this.npcModelType = state == null ? 0 : state.npcModelType;
            this.poseHash = poseHash;
            this.translationHash = translationHash;
        }
    }

    /**
     * Counters only grow and are not reset. ENABLED is read once at class initialization from the
     * mannequin.debugCustomMeshStats system property via Boolean.getBoolean, which is true only
     * for "true" ignoring case.
     */
    @Environment(EnvType.CLIENT)
    private static final class RenderStats {
        static final boolean ENABLED = Boolean.getBoolean("mannequin.debugCustomMeshStats");
        private static final long REPORT_INTERVAL_NANOS = 2_000_000_000L;
        private long nextReportNanos = System.nanoTime() + REPORT_INTERVAL_NANOS;
        private long passes;
        private long normalPasses;
        private long selectionPasses;
        private long partColorPasses;
        private long batches;
        private long batchMeshes;
        private long fastVertices;
        private long fastPushes;
        private long slowVertices;
        private long poseRebuilds;
        private long poseHits;

        /**
         * The report check runs only here, so stats are logged at most once every two seconds and
         * only while passes are being recorded.
         */
        void recordPass(CustomMeshPoseModel.RenderPassKind kind) {
            if (ENABLED) {
                this.passes++;
                if (kind == CustomMeshPoseModel.RenderPassKind.NORMAL || kind == CustomMeshPoseModel.RenderPassKind.PREVIEW) {
                    this.normalPasses++;
                } else if (kind == CustomMeshPoseModel.RenderPassKind.PART_COLOR) {
                    this.partColorPasses++;
                } else {
                    this.selectionPasses++;
                }

                this.reportIfDue();
            }
        }

        void recordBatch(CustomMeshPoseModel.RenderPassKind kind, int meshCount) {
            if (ENABLED) {
                this.batches++;
                this.batchMeshes += meshCount;
            }
        }

        void recordFastVertices(int vertices, int pushes) {
            if (ENABLED) {
                this.fastVertices += vertices;
                this.fastPushes += pushes;
            }
        }

        void recordSlowVertices(int vertices) {
            if (ENABLED) {
                this.slowVertices += vertices;
            }
        }

        void recordPoseCacheRebuild() {
            if (ENABLED) {
                this.poseRebuilds++;
            }
        }

        void recordPoseCacheHit() {
            if (ENABLED) {
                this.poseHits++;
            }
        }

        private void reportIfDue() {
            long now = System.nanoTime();
            if (now >= this.nextReportNanos) {
                this.nextReportNanos = now + REPORT_INTERVAL_NANOS;
                Mannequin.LOGGER
                    .info(
                        "[Mannequin] custom-mesh stats: passes={} normal={} selection={} partColor={} batches={} batchMeshes={} fastVertices={} fastPushes={} slowVertices={} poseRebuilds={} poseHits={}",
                        this.passes,
                        this.normalPasses,
                        this.selectionPasses,
                        this.partColorPasses,
                        this.batches,
                        this.batchMeshes,
                        this.fastVertices,
                        this.fastPushes,
                        this.slowVertices,
                        this.poseRebuilds,
                        this.poseHits
                    );
            }
        }
    }

    /**
     * One scratch normal per thread for the slow emit path; the returned vector must be used
     * before asking again on the same thread.
     */
    @Environment(EnvType.CLIENT)
    private static final class SlowEmitScratch {
        private static final ThreadLocal<org.joml.Vector3f> NORMAL = ThreadLocal.withInitial(org.joml.Vector3f::new);

        private SlowEmitScratch() {
        }

        static org.joml.Vector3f normal() {
            return NORMAL.get();
        }
    }

    /**
     * Groups a node's meshes by layer key in first-seen order, keeping the meshes' relative order
     * in each group; empty input returns an empty immutable list. Layers A, B, A give batch A with
     * two meshes, then batch B.
     */
    @Environment(EnvType.CLIENT)
    private record MeshLayerBatch(class_1921 layer, List<CustomMeshPoseModel.MeshRenderInfo> meshes) {
        static List<CustomMeshPoseModel.MeshLayerBatch> build(List<CustomMeshPoseModel.MeshRenderInfo> meshes) {
            if (meshes.isEmpty()) {
                return List.of();
            } else {
                Map<class_1921, List<CustomMeshPoseModel.MeshRenderInfo>> grouped = new LinkedHashMap<>();

                for (CustomMeshPoseModel.MeshRenderInfo info : meshes) {
                    grouped.computeIfAbsent(info.layer, key -> new ArrayList<>()).add(info);
                }

                List<CustomMeshPoseModel.MeshLayerBatch> batches = new ArrayList<>(grouped.size());

                for (Entry<class_1921, List<CustomMeshPoseModel.MeshRenderInfo>> entry : grouped.entrySet()) {
                    batches.add(new CustomMeshPoseModel.MeshLayerBatch(entry.getKey(), List.copyOf(entry.getValue())));
                }

                return List.copyOf(batches);
            }
        }
    }

    /**
     * Pairs a mesh with its prepared vertices and the layer chosen by layerFor from its material
     * and texture.
     */
    @Environment(EnvType.CLIENT)
    private record MeshRenderInfo(CanonicalModel.Mesh mesh, CustomMeshPoseModel.PreparedMesh prepared, class_1921 layer) {
        static CustomMeshPoseModel.MeshRenderInfo build(CustomMeshPoseModel model, CanonicalModel.Mesh mesh, CustomMeshPoseModel.PreparedMesh prepared) {
            CanonicalModel.Material material = model.material(mesh.materialId);
            class_2960 texture = model.texture(material.baseColorTextureId);
            return new CustomMeshPoseModel.MeshRenderInfo(mesh, prepared, model.layerFor(mesh, material, texture));
        }
    }

    /**
     * Bounding-volume tree over one mesh's pick triangles in mesh-local converted coordinates.
     * Leaves hold up to eight triangles; inner nodes hold two children and no triangles.
     */
    @Environment(EnvType.CLIENT)
    private static final class PickBvhNode {
        private static final int LEAF_TRIANGLE_COUNT = 8;
        private final float minX;
        private final float minY;
        private final float minZ;
        private final float maxX;
        private final float maxY;
        private final float maxZ;
        private final CustomMeshPoseModel.PickBvhNode left;
        private final CustomMeshPoseModel.PickBvhNode right;
        private final CustomMeshPoseModel.PickTriangle[] triangles;

        private PickBvhNode(
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            CustomMeshPoseModel.PickBvhNode left,
            CustomMeshPoseModel.PickBvhNode right,
            CustomMeshPoseModel.PickTriangle[] triangles
        ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.left = left;
            this.right = right;
            this.triangles = triangles;
        }

        /**
         * Sorts the list it is given. Twenty triangles split 10 and 10, each of which splits 5 and
         * 5 into leaves, two levels below the root.
         */
        static CustomMeshPoseModel.PickBvhNode build(List<CustomMeshPoseModel.PickTriangle> triangles) {
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            float maxZ = Float.NEGATIVE_INFINITY;

            for (CustomMeshPoseModel.PickTriangle triangle : triangles) {
                minX = Math.min(minX, triangle.minX);
                minY = Math.min(minY, triangle.minY);
                minZ = Math.min(minZ, triangle.minZ);
                maxX = Math.max(maxX, triangle.maxX);
                maxY = Math.max(maxY, triangle.maxY);
                maxZ = Math.max(maxZ, triangle.maxZ);
            }

            if (triangles.size() <= LEAF_TRIANGLE_COUNT) {
                return new CustomMeshPoseModel.PickBvhNode(
                    minX, minY, minZ, maxX, maxY, maxZ, null, null, triangles.toArray(CustomMeshPoseModel.PickTriangle[]::new)
                );
            } else {
                // Split along the longest axis at the median triangle centre.
                int axis = longestAxis(minX, minY, minZ, maxX, maxY, maxZ);
                triangles.sort((a, b) -> Float.compare(a.center(axis), b.center(axis)));
                // mid rounds down, so an odd count puts the extra triangle on the right: 9 splits
                // into 4 and 5.
                int mid = triangles.size() / 2;
                CustomMeshPoseModel.PickBvhNode leftNode = build(new ArrayList<>(triangles.subList(0, mid)));
                CustomMeshPoseModel.PickBvhNode rightNode = build(new ArrayList<>(triangles.subList(mid, triangles.size())));
                return new CustomMeshPoseModel.PickBvhNode(minX, minY, minZ, maxX, maxY, maxZ, leftNode, rightNode, null);
            }
        }

        /**
         * Returns the better of bestT and any nearer hit in this subtree, or -1 when neither
         * exists. The box test is capped at the current best, so a subtree entered beyond it is
         * skipped.
         */
        double raycast(float originX, float originY, float originZ, float dirX, float dirY, float dirZ, double bestT) {
            double nodeLimit = bestT >= 0.0 ? bestT : Double.POSITIVE_INFINITY;
            double boxHit = CustomMeshPoseModel.rayAabbIntersection(
                originX, originY, originZ, dirX, dirY, dirZ, this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ, nodeLimit
            );
            if (boxHit < 0.0) {
                return bestT;
            } else {
                double best = bestT;
                if (this.triangles != null) {
                    for (CustomMeshPoseModel.PickTriangle triangle : this.triangles) {
                        double hit = triangle.raycast(originX, originY, originZ, dirX, dirY, dirZ);
                        if (hit >= 0.0 && (best < 0.0 || hit < best)) {
                            best = hit;
                        }
                    }

                    return best;
                } else {
                    // Both child boxes are tested with the same cap; a child that misses or lies
                    // beyond the best gets -1.
                    double leftHit = this.left == null ? -1.0 : this.left.boxDistance(originX, originY, originZ, dirX, dirY, dirZ, best >= 0.0 ? best : Double.POSITIVE_INFINITY);
                    double rightHit = this.right == null ? -1.0 : this.right.boxDistance(originX, originY, originZ, dirX, dirY, dirZ, best >= 0.0 ? best : Double.POSITIVE_INFINITY);
                    // Visit the nearer child first so the farther one can be pruned.
                    if (rightHit >= 0.0 && (leftHit < 0.0 || rightHit < leftHit)) {
                        // Visiting the nearer child first tightens best, and includeChild passes
                        // that tighter best into the second child's box test.
                        best = includeChild(this.right, originX, originY, originZ, dirX, dirY, dirZ, best);
                        best = includeChild(this.left, originX, originY, originZ, dirX, dirY, dirZ, best);
                    } else {
                        best = includeChild(this.left, originX, originY, originZ, dirX, dirY, dirZ, best);
                        best = includeChild(this.right, originX, originY, originZ, dirX, dirY, dirZ, best);
                    }

                    return best;
                }
            }
        }

        private double boxDistance(float originX, float originY, float originZ, float dirX, float dirY, float dirZ, double maxDistance) {
            return CustomMeshPoseModel.rayAabbIntersection(originX, originY, originZ, dirX, dirY, dirZ, this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ, maxDistance);
        }

        /**
         * Null-safe descent that passes the running best into the child's raycast.
         */
        private static double includeChild(
            CustomMeshPoseModel.PickBvhNode child, float originX, float originY, float originZ, float dirX, float dirY, float dirZ, double bestT
        ) {
            return child == null ? bestT : child.raycast(originX, originY, originZ, dirX, dirY, dirZ, bestT);
        }

        /**
         * Ties favour X, then Y: extents 2, 2, 1 give axis 0.
         */
        private static int longestAxis(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            float dx = maxX - minX;
            float dy = maxY - minY;
            float dz = maxZ - minZ;
            if (dx >= dy && dx >= dz) {
                return 0;
            } else {
                return dy >= dz ? 1 : 2;
            }
        }
    }

    /**
     * One pick triangle in mesh-local converted coordinates, with its own box for tree building,
     * UVs divided by the texture size, and the material alpha settings for the texel test.
     */
    @Environment(EnvType.CLIENT)
    private static final class PickTriangle {
        private final float x0;
        private final float y0;
        private final float z0;
        private final float x1;
        private final float y1;
        private final float z1;
        private final float x2;
        private final float y2;
        private final float z2;
        private final float minX;
        private final float minY;
        private final float minZ;
        private final float maxX;
        private final float maxY;
        private final float maxZ;
        private final float u0;
        private final float v0;
        private final float u1;
        private final float v1;
        private final float u2;
        private final float v2;
        private final class_2960 texture;
        private final String alphaMode;
        private final float alphaCutoff;
        private final float materialAlpha;

        private PickTriangle(
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float u0,
            float v0,
            float u1,
            float v1,
            float u2,
            float v2,
            class_2960 texture,
            String alphaMode,
            float alphaCutoff,
            float materialAlpha
        ) {
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
            this.x2 = x2;
            this.y2 = y2;
            this.z2 = z2;
            this.minX = Math.min(x0, Math.min(x1, x2));
            this.minY = Math.min(y0, Math.min(y1, y2));
            this.minZ = Math.min(z0, Math.min(z1, z2));
            this.maxX = Math.max(x0, Math.max(x1, x2));
            this.maxY = Math.max(y0, Math.max(y1, y2));
            this.maxZ = Math.max(z0, Math.max(z1, z2));
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
            this.u2 = u2;
            this.v2 = v2;
            this.texture = texture;
            // A null alpha mode is stored as MASK.
            this.alphaMode = alphaMode == null ? "MASK" : alphaMode;
            this.alphaCutoff = alphaCutoff;
            this.materialAlpha = materialAlpha;
        }

        /**
         * Reads positions without a range check, so callers pass only triangles that
         * isDegenerateTriangle accepted. A null material gives MASK mode, cutoff 0.1 and alpha 1.
         */
        static CustomMeshPoseModel.PickTriangle of(
            CanonicalModel.Mesh mesh,
            int a,
            int b,
            int c,
            CanonicalModel.Material material,
            class_2960 texture,
            CustomMeshPoseModel.TextureDimensions dimensions
        ) {
            int pa = a * 3;
            int pb = b * 3;
            int pc = c * 3;
            float width = dimensions.width();
            float height = dimensions.height();
            return new CustomMeshPoseModel.PickTriangle(
                -mesh.positions[pa] / 16.0F,
                -mesh.positions[pa + 1] / 16.0F,
                mesh.positions[pa + 2] / 16.0F,
                -mesh.positions[pb] / 16.0F,
                -mesh.positions[pb + 1] / 16.0F,
                mesh.positions[pb + 2] / 16.0F,
                -mesh.positions[pc] / 16.0F,
                -mesh.positions[pc + 1] / 16.0F,
                mesh.positions[pc + 2] / 16.0F,
                readU(mesh, a, width),
                readV(mesh, a, height),
                readU(mesh, b, width),
                readV(mesh, b, height),
                readU(mesh, c, width),
                readV(mesh, c, height),
                texture,
                material == null ? "MASK" : material.alphaMode,
                material == null ? 0.1F : material.alphaCutoff,
                materialAlpha(material)
            );
        }

        /**
         * Midpoint of the triangle's box on the axis; an axis other than 0 or 1 is treated as Z.
         */
        float center(int axis) {
            return switch (axis) {
                case 0 -> (this.minX + this.maxX) * 0.5F;
                case 1 -> (this.minY + this.maxY) * 0.5F;
                default -> (this.minZ + this.maxZ) * 0.5F;
            };
        }

        /**
         * Solves for the hit's barycentric weights u and v and its distance. Rejects near-parallel
         * rays (absolute determinant below 1e-8), points outside the triangle and hits closer than
         * 1e-7, then keeps the hit only when PoseableEntityRenderer.isTexturePixelVisible accepts
         * the interpolated UV with the cutoff, material alpha and BLEND flag.
         */
        double raycast(float originX, float originY, float originZ, float dirX, float dirY, float dirZ) {
            double edge1x = this.x1 - this.x0;
            double edge1y = this.y1 - this.y0;
            double edge1z = this.z1 - this.z0;
            double edge2x = this.x2 - this.x0;
            double edge2y = this.y2 - this.y0;
            double edge2z = this.z2 - this.z0;
            double pvecX = dirY * edge2z - dirZ * edge2y;
            double pvecY = dirZ * edge2x - dirX * edge2z;
            double pvecZ = dirX * edge2y - dirY * edge2x;
            double determinant = edge1x * pvecX + edge1y * pvecY + edge1z * pvecZ;
            if (Math.abs(determinant) < 1.0E-8) {
                return -1.0;
            } else {
                double inverseDeterminant = 1.0 / determinant;
                double tvecX = originX - this.x0;
                double tvecY = originY - this.y0;
                double tvecZ = originZ - this.z0;
                double u = (tvecX * pvecX + tvecY * pvecY + tvecZ * pvecZ) * inverseDeterminant;
                if (u < 0.0 || u > 1.0) {
                    return -1.0;
                } else {
                    double qvecX = tvecY * edge1z - tvecZ * edge1y;
                    double qvecY = tvecZ * edge1x - tvecX * edge1z;
                    double qvecZ = tvecX * edge1y - tvecY * edge1x;
                    double v = (dirX * qvecX + dirY * qvecY + dirZ * qvecZ) * inverseDeterminant;
                    if (v < 0.0 || u + v > 1.0) {
                        return -1.0;
                    } else {
                        double distance = (edge2x * qvecX + edge2y * qvecY + edge2z * qvecZ) * inverseDeterminant;
                        if (distance < 1.0E-7) {
                            return -1.0;
                        } else {
                            // Interpolate the hit UV and ignore hits on transparent texels.
                            double w = 1.0 - u - v;
                            // Vertex 0 takes weight w, vertex 1 u and vertex 2 v: u = 0.25 and v =
                            // 0.25 give w = 0.5, so vertex 0 contributes half of the UV.
                            float tu = (float)(this.u0 * w + this.u1 * u + this.u2 * v);
                            float tv = (float)(this.v0 * w + this.v1 * u + this.v2 * v);
                            boolean translucent = "BLEND".equalsIgnoreCase(this.alphaMode);
                            return PoseableEntityRenderer.isTexturePixelVisible(this.texture, tu, tv, this.alphaCutoff, this.materialAlpha, translucent)
                                ? distance
                                : -1.0;
                        }
                    }
                }
            }
        }

        /**
         * UV divided by the texture width; a missing UV pair or a non-positive width gives 0.
         */
        private static float readU(CanonicalModel.Mesh mesh, int index, float width) {
            int p = index * 2;
            return p + 1 < mesh.uv0.length && width > 0.0F ? mesh.uv0[p] / width : 0.0F;
        }

        private static float readV(CanonicalModel.Mesh mesh, int index, float height) {
            int p = index * 2;
            return p + 1 < mesh.uv0.length && height > 0.0F ? mesh.uv0[p + 1] / height : 0.0F;
        }

        /**
         * Fourth component of baseColorFactor when present, else 1.
         */
        private static float materialAlpha(CanonicalModel.Material material) {
            return material != null && material.baseColorFactor != null && material.baseColorFactor.length > 3 ? material.baseColorFactor[3] : 1.0F;
        }
    }

    /**
     * Structure-of-arrays vertex store. Each non-degenerate face becomes four vertices, a triangle
     * repeating its third corner, in converted coordinates with UVs already divided by the texture
     * size. vertexCount counts stored vertices; faceCount counts faces in the index stream,
     * degenerate ones included.
     */
    @Environment(EnvType.CLIENT)
    private static final class PreparedMesh {
        private static final int FAST_VERTEX_CHUNK_SIZE = 256;
        private float[] x = new float[256];
        private float[] y = new float[256];
        private float[] z = new float[256];
        private float[] u = new float[256];
        private float[] v = new float[256];
        private float[] nx = new float[256];
        private float[] ny = new float[256];
        private float[] nz = new float[256];
        private byte[] backface = new byte[256];
        private int[] faceIndexes = new int[256];
        private int vertexCount;
        private int faceCount;

        /**
         * Walks the indices as raycastMesh does: a recognized quad adds one face from six indices,
         * otherwise a triangle adds one face from three. faceCount rises even for degenerate
         * faces, which store no vertices, so face numbers follow position in the index stream.
         * Indices 0,1,2,0,2,3 give one face of vertices 0,1,2,3; 0,1,2 alone gives vertices
         * 0,1,2,2.
         */
        static CustomMeshPoseModel.PreparedMesh build(CanonicalModel.Mesh mesh, CustomMeshPoseModel.TextureDimensions dimensions) {
            CustomMeshPoseModel.PreparedMesh prepared = new CustomMeshPoseModel.PreparedMesh();
            float width = dimensions.width();
            float height = dimensions.height();
            int i = 0;

            while (i + 2 < mesh.indices.length) {
                CustomMeshPoseModel.QuadScratch quad = CustomMeshPoseModel.readQuad(mesh.indices, i);
                if (quad != null) {
                    prepared.faceCount++;
                    if (!CustomMeshPoseModel.isDegenerateQuad(mesh, quad.a, quad.b, quad.c, quad.d)) {
                        prepared.appendFace(mesh, prepared.faceCount - 1, false, width, height, quad.a, quad.b, quad.c, quad.d);
                    }

                    i += 6;
                } else {
                    prepared.faceCount++;
                    int a = mesh.indices[i];
                    int b = mesh.indices[i + 1];
                    int c = mesh.indices[i + 2];
                    if (!CustomMeshPoseModel.isDegenerateTriangle(mesh, a, b, c)) {
                        prepared.appendFace(mesh, prepared.faceCount - 1, false, width, height, a, b, c, c);
                    }

                    i += 3;
                }
            }

            return prepared;
        }

        private void appendFace(CanonicalModel.Mesh mesh, int faceIndex, boolean secondSide, float width, float height, int a, int b, int c, int d) {
            this.appendVertex(mesh, a, faceIndex, secondSide, width, height);
            this.appendVertex(mesh, b, faceIndex, secondSide, width, height);
            this.appendVertex(mesh, c, faceIndex, secondSide, width, height);
            this.appendVertex(mesh, d, faceIndex, secondSide, width, height);
        }

        /**
         * A missing UV pair becomes 0 and a missing normal becomes (0, 1, 0); present normals get
         * X and Y negated like positions. secondSide flips the normal and sets the backface flag.
         */
        private void appendVertex(CanonicalModel.Mesh mesh, int vertexIndex, int faceIndex, boolean secondSide, float width, float height) {
            this.ensureCapacity(this.vertexCount + 1);
            int p = vertexIndex * 3;
            int uv = vertexIndex * 2;
            this.x[this.vertexCount] = -mesh.positions[p] / 16.0F;
            this.y[this.vertexCount] = -mesh.positions[p + 1] / 16.0F;
            this.z[this.vertexCount] = mesh.positions[p + 2] / 16.0F;
            this.u[this.vertexCount] = uv + 1 < mesh.uv0.length ? mesh.uv0[uv] / width : 0.0F;
            this.v[this.vertexCount] = uv + 1 < mesh.uv0.length ? mesh.uv0[uv + 1] / height : 0.0F;
            float normalX = p + 2 < mesh.normals.length ? -mesh.normals[p] : 0.0F;
            float normalY = p + 2 < mesh.normals.length ? -mesh.normals[p + 1] : 1.0F;
            float normalZ = p + 2 < mesh.normals.length ? mesh.normals[p + 2] : 0.0F;
            this.nx[this.vertexCount] = secondSide ? -normalX : normalX;
            this.ny[this.vertexCount] = secondSide ? -normalY : normalY;
            this.nz[this.vertexCount] = secondSide ? -normalZ : normalZ;
            this.backface[this.vertexCount] = (byte)(secondSide ? 1 : 0);
            this.faceIndexes[this.vertexCount] = faceIndex;
            this.vertexCount++;
        }

        /**
         * Slow path: one consumer call per vertex, skipping backface-flagged vertices unless
         * includeBackfaces is set. With perFacePalette and a non-empty palette, each vertex takes
         * palette[floorMod(facePaletteOffset + faceIndex, length)]: offset 6, face 1 and four
         * colours give index 3.
         */
        private void emit(
            class_4587.class_4665 entry,
            class_4588 consumer,
            int light,
            int overlay,
            int color,
            boolean perFacePalette,
            int[] palette,
            int facePaletteOffset,
            boolean includeBackfaces
        ) {
            Matrix4f matrix = entry.method_23761();
            // This thread's scratch vector is passed to method_56820 for each vertex, and the
            // result's components are read before the next vertex.
            org.joml.Vector3f scratch = CustomMeshPoseModel.SlowEmitScratch.normal();

            for (int i = 0; i < this.vertexCount; i++) {
                if (includeBackfaces || this.backface[i] == 0) {
                    int vertexColor = color;
                    if (perFacePalette && palette != null && palette.length > 0) {
                        int faceIndex = facePaletteOffset + this.faceIndexes[i];
                        vertexColor = palette[Math.floorMod(faceIndex, palette.length)];
                    }

                    float px = MatrixHelper.transformPositionX(matrix, this.x[i], this.y[i], this.z[i]);
                    float py = MatrixHelper.transformPositionY(matrix, this.x[i], this.y[i], this.z[i]);
                    float pz = MatrixHelper.transformPositionZ(matrix, this.x[i], this.y[i], this.z[i]);
                    org.joml.Vector3f normal = entry.method_56820(this.nx[i], this.ny[i], this.nz[i], scratch);
                    consumer.method_23919(px, py, pz, vertexColor, this.u[i], this.v[i], overlay, light, normal.x(), normal.y(), normal.z());
                }
            }
        }

        /**
         * Vertices the emit methods will write for this backface setting: vertexCount, or the
         * count of vertices without the backface flag.
         */
        private int emittedVertexCount(boolean includeBackfaces) {
            if (includeBackfaces) {
                return this.vertexCount;
            } else {
                int count = 0;

                for (int i = 0; i < this.vertexCount; i++) {
                    if (this.backface[i] == 0) {
                        count++;
                    }
                }

                return count;
            }
        }

        /**
         * Wraps a single mesh in its own batch, flushed and released when the try block ends.
         */
        private void emitFast(class_4587.class_4665 entry, VertexBufferWriter writer, int light, int overlay, int color, boolean includeBackfaces) {
            try (CustomMeshPoseModel.FastVertexBatch batch = new CustomMeshPoseModel.FastVertexBatch(entry, writer, light, overlay, color, includeBackfaces)) {
                this.emitFast(batch);
            }
        }

        /**
         * Writes each kept vertex at batch.ptr as a 36-byte EntityVertex with the batch's colour,
         * overlay and light and a packed normal, then advances. At 256 vertices the chunk is
         * flushed, so the 9216-byte buffer does not overflow.
         */
        private void emitFast(CustomMeshPoseModel.FastVertexBatch batch) {
            for (int i = 0; i < this.vertexCount; i++) {
                if (batch.includeBackfaces || this.backface[i] == 0) {
                    float transformedX = MatrixHelper.transformPositionX(batch.matrix, this.x[i], this.y[i], this.z[i]);
                    float transformedY = MatrixHelper.transformPositionY(batch.matrix, this.x[i], this.y[i], this.z[i]);
                    float transformedZ = MatrixHelper.transformPositionZ(batch.matrix, this.x[i], this.y[i], this.z[i]);
                    org.joml.Vector3f normal = batch.entry.method_56820(this.nx[i], this.ny[i], this.nz[i], batch.normalScratch);
                    int packedNormal = NormI8.pack(normal.x(), normal.y(), normal.z());
                    EntityVertex.write(
                        batch.ptr, transformedX, transformedY, transformedZ, batch.color, this.u[i], this.v[i], batch.overlay, batch.light, packedNormal
                    );
                    batch.ptr += 36L;
                    if (++batch.written == FAST_VERTEX_CHUNK_SIZE) {
                        batch.flush();
                    }
                }
            }
        }

        /**
         * Grows all ten parallel arrays to the same size, at least doubling: needing 257 slots
         * from 256 gives 512.
         */
        private void ensureCapacity(int length) {
            if (length <= this.x.length) {
                return;
            }

            int next = Math.max(length, this.x.length * 2);
            this.x = Arrays.copyOf(this.x, next);
            this.y = Arrays.copyOf(this.y, next);
            this.z = Arrays.copyOf(this.z, next);
            this.u = Arrays.copyOf(this.u, next);
            this.v = Arrays.copyOf(this.v, next);
            this.nx = Arrays.copyOf(this.nx, next);
            this.ny = Arrays.copyOf(this.ny, next);
            this.nz = Arrays.copyOf(this.nz, next);
            this.backface = Arrays.copyOf(this.backface, next);
            this.faceIndexes = Arrays.copyOf(this.faceIndexes, next);
        }
    }

    /**
     * Pick tree for one mesh, or null when no non-degenerate triangle was found.
     */
    @Environment(EnvType.CLIENT)
    private static final class PreparedPickMesh {
        private final CustomMeshPoseModel.PickBvhNode root;

        private PreparedPickMesh(CustomMeshPoseModel.PickBvhNode root) {
            this.root = root;
        }

        /**
         * Splits recognized quads into triangles a-b-c and a-c-d and keeps the non-degenerate
         * ones, so a quad with one bad half still contributes the other.
         */
        static CustomMeshPoseModel.PreparedPickMesh build(
            CanonicalModel.Mesh mesh, CanonicalModel.Material material, class_2960 texture, CustomMeshPoseModel.TextureDimensions dimensions
        ) {
            List<CustomMeshPoseModel.PickTriangle> triangles = new ArrayList<>();
            int i = 0;

            while (i + 2 < mesh.indices.length) {
                CustomMeshPoseModel.QuadScratch quad = CustomMeshPoseModel.readQuad(mesh.indices, i);
                if (quad != null) {
                    if (!CustomMeshPoseModel.isDegenerateTriangle(mesh, quad.a, quad.b, quad.c)) {
                        triangles.add(CustomMeshPoseModel.PickTriangle.of(mesh, quad.a, quad.b, quad.c, material, texture, dimensions));
                    }

                    if (!CustomMeshPoseModel.isDegenerateTriangle(mesh, quad.a, quad.c, quad.d)) {
                        triangles.add(CustomMeshPoseModel.PickTriangle.of(mesh, quad.a, quad.c, quad.d, material, texture, dimensions));
                    }

                    i += 6;
                } else {
                    int a = mesh.indices[i];
                    int b = mesh.indices[i + 1];
                    int c = mesh.indices[i + 2];
                    if (!CustomMeshPoseModel.isDegenerateTriangle(mesh, a, b, c)) {
                        triangles.add(CustomMeshPoseModel.PickTriangle.of(mesh, a, b, c, material, texture, dimensions));
                    }

                    i += 3;
                }
            }

            return new CustomMeshPoseModel.PreparedPickMesh(triangles.isEmpty() ? null : CustomMeshPoseModel.PickBvhNode.build(triangles));
        }

        /**
         * Returns true when it has handled the mesh, including the case of no triangles; false
         * asks raycastMesh to fall back. Both origin and origin + rayDir are mapped, so the point
         * at parameter t on the world ray lands at parameter t on the unnormalized local ray.
         */
        boolean raycast(Matrix4f transform, class_243 rayOrigin, class_243 rayDir, CustomMeshPoseModel.RayHit hit) {
            if (this.root == null) {
                return true;
            } else {
                // Move the ray into mesh-local space; the distance parameter stays comparable.
                Matrix4f inverse = new Matrix4f(transform).invert();
                org.joml.Vector3f localOrigin = inverse.transformPosition((float)rayOrigin.field_1352, (float)rayOrigin.field_1351, (float)rayOrigin.field_1350, new org.joml.Vector3f());
                class_243 end = rayOrigin.method_1019(rayDir);
                org.joml.Vector3f localEnd = inverse.transformPosition((float)end.field_1352, (float)end.field_1351, (float)end.field_1350, new org.joml.Vector3f());
                if (!CustomMeshPoseModel.isFinite(localOrigin) || !CustomMeshPoseModel.isFinite(localEnd)) {
                    return false;
                } else {
                    float dx = localEnd.x - localOrigin.x;
                    float dy = localEnd.y - localOrigin.y;
                    float dz = localEnd.z - localOrigin.z;
                    // A local direction with squared length at most 1e-12 hands over to the
                    // fallback.
                    if (dx * dx + dy * dy + dz * dz <= 1.0E-12F) {
                        return false;
                    } else {
                        // hit.bestT caps the tree walk, so boxes beyond an earlier mesh's hit are
                        // skipped.
                        hit.include(this.root.raycast(localOrigin.x, localOrigin.y, localOrigin.z, dx, dy, dz, hit.bestT));
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Four corner indices of a quad recognized by readQuad.
     */
    @Environment(EnvType.CLIENT)
    private record QuadScratch(int a, int b, int c, int d) {
    }

    /**
     * Keeps the smallest non-negative distance offered; it stays -1 until a hit arrives, and
     * negative miss results are ignored.
     */
    @Environment(EnvType.CLIENT)
    private static final class RayHit {
        private double bestT = -1.0;

        void include(double t) {
            if (t >= 0.0 && (this.bestT < 0.0 || t < this.bestT)) {
                this.bestT = t;
            }
        }
    }

    /**
     * UV size used to divide raw UVs; DEFAULT is 16 by 16 for textures without a declared size.
     */
    @Environment(EnvType.CLIENT)
    private record TextureDimensions(int width, int height) {
        static final CustomMeshPoseModel.TextureDimensions DEFAULT = new CustomMeshPoseModel.TextureDimensions(16, 16);
    }
}
