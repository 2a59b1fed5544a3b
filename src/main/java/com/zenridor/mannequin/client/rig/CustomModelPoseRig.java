/*
 * Turns an imported CanonicalModel into a flat list of rig parts: a root part sized from the whole
 * model's bounds, then one part for each distinct non-root part id, in node order. The constructor
 * first groups meshes by node and nodes by parent. It then walks the node tree downward from the
 * children of root to find each node's bind-pose pivot, and walks each part node's subtree to find
 * the box around its vertices. Importer version 11 and later rotate each node about its own pivot
 * point, while older versions chain a translation and a rotation per node, and both walks branch
 * on this flag. Model units are divided by 16, and X and Y are negated, on the way to rig space.
 */
package com.zenridor.mannequin.client.rig;

import com.zenridor.mannequin.client.model.importer.CanonicalModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class CustomModelPoseRig implements PoseRig {
    /**
     * Immutable, with the root part always first at index 0.
     */
    private final List<RigPart> parts;

    public CustomModelPoseRig(CanonicalModel model) {
        // Importer versions below 11 use the translation-then-rotation scheme.
        boolean pivotTransforms = model != null && model.importerVersion >= 11;
        List<RigPart> out = new ArrayList<>();
        // The root has a zero pivot and a zero center, and no rotation argument.
        out.add(new RigPart("root", rootDisplayName(model), 0, new Vector3f(), new Vector3f(), computeHalfExtents(model)));
        Map<String, List<CanonicalModel.Mesh>> meshesByNode = new HashMap<>();
        for (CanonicalModel.Mesh mesh : model.meshes) {
            meshesByNode.computeIfAbsent(mesh.nodeId, ignored -> new ArrayList<>()).add(mesh);
        }
        Map<String, List<CanonicalModel.Node>> childrenByNode = new HashMap<>();
        for (CanonicalModel.Node node : model.nodes) {
            // Nodes without a parent id stay out of the child map, so the tree walks never reach
            // them as children.
            if (node == null || node.parentId == null || node.parentId.isBlank()) {
                continue;
            }
            childrenByNode.computeIfAbsent(node.parentId, ignored -> new ArrayList<>()).add(node);
        }
        Map<String, Vector3f> bindPosePivots = computeBindPosePivots(model, childrenByNode, pivotTransforms);
        Set<String> emittedPartIds = new LinkedHashSet<>();
        // Sequential index for emitted parts, starting at 1 after the root's 0. Skipped nodes
        // consume no index, so the indices run 1..n without gaps.
        int legacy = 1;
        for (CanonicalModel.Node node : model.nodes) {
            // Set.add both tests and records the id, so only the first node carrying a part id
            // becomes a part and later duplicates are dropped.
            if (node == null || node.partId == null || node.partId.isBlank() || "root".equals(node.partId) || !emittedPartIds.add(node.partId)) {
                continue;
            }
            // Nodes not reachable from root get no entry in the pivot map, and so get a pivot at
            // the origin.
            Vector3f pivot = bindPosePivots.getOrDefault(node.id, new Vector3f());
            // The box covers this node and every descendant, including descendants that carry
            // their own part ids.
            PoseTransforms.PartBounds bounds = computeNodeBounds(node, meshesByNode, childrenByNode, pivotTransforms);
            out.add(new RigPart(node.partId, displayName(node.name), legacy++, pivot, bounds.centerOffset, bounds.halfExtents, baseRotation(node)));
        }
        this.parts = List.copyOf(out);
    }

    @Override
    public List<RigPart> getParts() {
        return parts;
    }

    private static Vector3f computeHalfExtents(CanonicalModel model) {
        // Halves the model span and divides it by 16 in one step, with a floor of 0.25. Example: a
        // span of 16 units gives 0.5, while a span of 4 gives 0.125, which is raised to 0.25.
        float x = Math.max(0.25f, (model.bounds.maxX - model.bounds.minX) / 32.0f);
        float y = Math.max(0.25f, (model.bounds.maxY - model.bounds.minY) / 32.0f);
        float z = Math.max(0.25f, (model.bounds.maxZ - model.bounds.minZ) / 32.0f);
        return new Vector3f(x, y, z);
    }

    /**
     * Takes the name of the first node whose part id is root but whose own id is not, and falls
     * back to Root.
     */
    private static String rootDisplayName(CanonicalModel model) {
        if (model != null) {
            for (CanonicalModel.Node node : model.nodes) {
                if (node == null || !"root".equals(node.partId) || "root".equals(node.id)) {
                    continue;
                }
                return displayName(node.name);
            }
        }
        return "Root";
    }

    private static PoseTransforms.PartBounds computeNodeBounds(
            CanonicalModel.Node node,
            Map<String, List<CanonicalModel.Mesh>> meshesByNode,
            Map<String, List<CanonicalModel.Node>> childrenByNode,
            boolean pivotTransforms
    ) {
        Bounds bounds = new Bounds();
        collectSubtreeBounds(node, new Matrix4f(), meshesByNode, childrenByNode, bounds, pivotTransforms);
        // A subtree with no vertices gets a zero offset and a quarter-block box.
        if (!bounds.hasVertices()) {
            return new PoseTransforms.PartBounds(new Vector3f(), new Vector3f(0.25f, 0.25f, 0.25f));
        }
        float centerX = (bounds.minX + bounds.maxX) * 0.5f;
        float centerY = (bounds.minY + bounds.maxY) * 0.5f;
        float centerZ = (bounds.minZ + bounds.maxZ) * 0.5f;
        Vector3f center = new Vector3f(centerX, centerY, centerZ);
        // Each half-extent has a floor of 0.025, so a flat plane with zero depth still gets a thin
        // box.
        Vector3f extents = new Vector3f(
                Math.max(0.025f, (bounds.maxX - bounds.minX) * 0.5f),
                Math.max(0.025f, (bounds.maxY - bounds.minY) * 0.5f),
                Math.max(0.025f, (bounds.maxZ - bounds.minZ) * 0.5f)
        );
        return new PoseTransforms.PartBounds(center, extents);
    }

    private static void collectSubtreeBounds(
            CanonicalModel.Node node,
            Matrix4f transform,
            Map<String, List<CanonicalModel.Mesh>> meshesByNode,
            Map<String, List<CanonicalModel.Node>> childrenByNode,
            Bounds bounds,
            boolean pivotTransforms
    ) {
        // Copied so the caller's matrix is never changed. Each child also gets its own copy.
        Matrix4f nodeTransform = new Matrix4f(transform);
        // In pivot mode a node applies its own rotation about its pivot before its meshes are
        // read, and the walk starts from identity with no ancestor transforms. In the older scheme
        // the starting node stays in its own local frame, and only its children add their
        // translation and rotation.
        if (pivotTransforms) {
            applyNodeTransform(nodeTransform, node, true, false);
        }
        List<CanonicalModel.Mesh> meshes = meshesByNode.get(node.id);
        if (meshes != null) {
            collectMeshBounds(meshes, nodeTransform, bounds);
        }
        for (CanonicalModel.Node child : childrenByNode.getOrDefault(node.id, List.of())) {
            Matrix4f childTransform = new Matrix4f(nodeTransform);
            if (!pivotTransforms) {
                childTransform.translate(localTranslation(child, false));
                childTransform.rotate(baseRotationQuaternion(child));
            }
            collectSubtreeBounds(
                    child,
                    childTransform,
                    meshesByNode,
                    childrenByNode,
                    bounds,
                    pivotTransforms
            );
        }
    }

    private static void collectMeshBounds(List<CanonicalModel.Mesh> meshes, Matrix4f transform, Bounds bounds) {
        for (CanonicalModel.Mesh mesh : meshes) {
            // Positions are packed as x, y, z triples. The i + 2 bound ignores a trailing
            // incomplete triple; for example, a length of 7 reads vertices at 0 and 3 only.
            for (int i = 0; i + 2 < mesh.positions.length; i += 3) {
                // Model X/Y are flipped when converting to world space.
                Vector3f vertex = transform.transformPosition(
                        -mesh.positions[i] / 16.0f,
                        -mesh.positions[i + 1] / 16.0f,
                        mesh.positions[i + 2] / 16.0f,
                        new Vector3f()
                );
                bounds.include(vertex.x, vertex.y, vertex.z);
            }
        }
    }

    private static Map<String, Vector3f> computeBindPosePivots(
            CanonicalModel model,
            Map<String, List<CanonicalModel.Node>> childrenByNode,
            boolean pivotTransforms
    ) {
        Map<String, Vector3f> pivots = new HashMap<>();
        // Root itself sits at the origin. The walk starts from nodes whose parent id is root, and
        // only those nodes are treated as root space.
        pivots.put("root", new Vector3f());
        for (CanonicalModel.Node child : childrenByNode.getOrDefault("root", List.of())) {
            computeBindPosePivots(child, new Matrix4f(), true, childrenByNode, pivots, pivotTransforms);
        }
        return pivots;
    }

    private static void computeBindPosePivots(
            CanonicalModel.Node node,
            Matrix4f parentTransform,
            boolean rootSpace,
            Map<String, List<CanonicalModel.Node>> childrenByNode,
            Map<String, Vector3f> pivots,
            boolean pivotTransforms
    ) {
        Matrix4f transform = new Matrix4f(parentTransform);
        if (pivotTransforms) {
            // Pivot mode records the node's pivot as moved by its ancestors' transforms, then adds
            // the node's own rotation about that pivot for its children.
            Vector3f pivot = modelPoint(node.pivot);
            transform.transformPosition(pivot);
            pivots.put(node.id, pivot);
            applyNodeTransform(transform, node, true, rootSpace);
        } else {
            // The older mode records the pivot where the node's translation lands. It does this
            // before adding the node's rotation, so the rotation affects only the children.
            transform.translate(localTranslation(node, rootSpace));
            Vector3f pivot = transform.transformPosition(new Vector3f());
            pivots.put(node.id, pivot);
            transform.rotate(baseRotationQuaternion(node));
        }
        for (CanonicalModel.Node child : childrenByNode.getOrDefault(node.id, List.of())) {
            computeBindPosePivots(child, transform, false, childrenByNode, pivots, pivotTransforms);
        }
    }

    private static String displayName(String raw) {
        if (raw == null || raw.isBlank()) {
            return "Part";
        }
        return raw;
    }

    private static Vector3f baseRotation(CanonicalModel.Node node) {
        // A missing or short Euler array means no rotation. X and Y are negated to match the
        // position flip; for example, [90, 0, 45] degrees becomes (-pi/2, 0, pi/4) radians.
        if (node == null || node.eulerDegrees == null || node.eulerDegrees.length < 3) {
            return new Vector3f();
        }
        return new Vector3f(
                (float) Math.toRadians(-node.eulerDegrees[0]),
                (float) Math.toRadians(-node.eulerDegrees[1]),
                (float) Math.toRadians(node.eulerDegrees[2])
        );
    }

    private static Quaternionf baseRotationQuaternion(CanonicalModel.Node node) {
        Vector3f rotation = baseRotation(node);
        // Nodes of type MESH, matched without regard to case, build the quaternion by chaining
        // rotateZ, rotateY and rotateX. Every other node uses rotationZYX with the same angles.
        if (node != null && "MESH".equalsIgnoreCase(node.partType)) {
            return new Quaternionf()
                    .rotateZ(rotation.z)
                    .rotateY(rotation.y)
                    .rotateX(rotation.x);
        }

        return new Quaternionf().rotationZYX(rotation.z, rotation.y, rotation.x);
    }

    private static Vector3f localTranslation(CanonicalModel.Node node, boolean rootSpace) {
        if (node == null || node.translation == null || node.translation.length < 3) {
            return new Vector3f();
        }
        float x = -node.translation[0] / 16.0f;
        // Children of root measure Y from a 24-unit origin, while other nodes are relative to
        // their parent. Example: [2, 12, 0] at root gives (-0.125, 0.75, 0), and the same values
        // deeper give (-0.125, -0.75, 0).
        float y = (rootSpace ? 24.0f - node.translation[1] : -node.translation[1]) / 16.0f;
        float z = node.translation[2] / 16.0f;
        return new Vector3f(x, y, z);
    }

    private static void applyNodeTransform(
            Matrix4f matrix,
            CanonicalModel.Node node,
            boolean pivotTransforms,
            boolean rootSpace
    ) {
        // This branch repeats the older chaining for callers that pass false. The pivot branch
        // ignores rootSpace.
        if (!pivotTransforms) {
            matrix.translate(localTranslation(node, rootSpace));
            matrix.rotate(baseRotationQuaternion(node));
            return;
        }

        // Translates to the pivot, rotates, then translates back, so the rotation turns around the
        // pivot and leaves the pivot in place.
        Vector3f pivot = modelPoint(node == null ? null : node.pivot);
        matrix.translate(pivot);
        matrix.rotate(baseRotationQuaternion(node));
        matrix.translate(-pivot.x, -pivot.y, -pivot.z);
    }

    private static Vector3f modelPoint(float[] value) {
        if (value == null || value.length < 3) {
            return new Vector3f();
        }
        // Uses the same /16 scaling and X/Y negation as mesh vertices, so pivots and vertices
        // share one space.
        return new Vector3f(-value[0] / 16.0f, -value[1] / 16.0f, value[2] / 16.0f);
    }

    @Environment(EnvType.CLIENT)
    private static final class Bounds {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        boolean hasVertices() {
            // minX becomes finite on the first include call, so this tells whether any vertex was
            // added.
            return Float.isFinite(minX);
        }

        void include(float x, float y, float z) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
    }
}
