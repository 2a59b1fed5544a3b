/*
 * Builds pose rigs, which are ordered lists of RigPart controls each holding a pivot, box bounds
 * and base rotation, from a tree of model parts, and derives adjusted copies of existing rigs.
 * Humanoid and armor-stand extraction look up fixed child names and fall back to PlayerPoseRig
 * defaults slot by slot. Generic and Blockbench extraction walk the named-child tree depth-first,
 * carrying an accumulated pivot and rotation down, then sort entries, pair left/right partners and
 * compute bounds. Bounds come from the vertices a part emits, boxed under two unit scales and two
 * placements, with the lowest-scoring box kept. Children and cuboids are read through a mixin
 * accessor, with reflection used when that throws.
 */
package com.zenridor.mannequin.client.rig;

import com.zenridor.mannequin.mixin.client.ModelPartAccessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_630;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Static-only helper; the private constructor below prevents instances.
 */
@Environment(EnvType.CLIENT)
public final class AutoRigExtractor {
    /**
     * Sixteen model units make one rig unit, so 8 becomes 0.5. It is also the second unit scale
     * tried when boxing vertices.
     */
    private static final float MODEL_TO_WORLD = 1.0f / 16.0f;
    /**
     * Y is measured downward from this line, so a field value of 0 maps to 24/16 = 1.5 and a value
     * of 2 maps to 22/16 = 1.375. The 1.5 roots used by the generic paths match it.
     */
    private static final float BIPED_MODEL_Y_BASELINE = 24.0f;
    /**
     * Added to every half extent. At 0, computed boxes pass through unchanged.
     */
    private static final float HITBOX_INFLATE = 0.0f;

    private AutoRigExtractor() {
    }

    /**
     * Fills nine fixed slots in PlayerPoseRig's order, so the fallback rig must have at least nine
     * parts. Slots 0, 7 and 8 are always fallback copies. Slots 1 to 6 come from the named model
     * parts, and each one separately falls back when its part is missing or has no geometry.
     */
    public static PoseRig extractHumanoid(class_630 root) {
        PlayerPoseRig fallbackRig = new PlayerPoseRig();
        List<RigPart> fallback = fallbackRig.getParts();
        // Every lookup goes through getPartSafe, so a lookup that throws for an absent name yields
        // the fallback instead of an exception.
        Function<String, class_630> partGetter = root.method_72015();
        List<RigPart> parts = new ArrayList<>(9);
        parts.add(clonePart(fallback.get(0)));
        parts.add(extractPart(partGetter, "head", fallback.get(1)));
        parts.add(extractPart(partGetter, "body", fallback.get(2)));
        parts.add(extractPart(partGetter, "right_arm", fallback.get(3)));
        parts.add(extractPart(partGetter, "left_arm", fallback.get(4)));
        parts.add(extractPart(partGetter, "right_leg", fallback.get(5)));
        parts.add(extractPart(partGetter, "left_leg", fallback.get(6)));
        parts.add(clonePart(fallback.get(7)));
        parts.add(clonePart(fallback.get(8)));

        // Absent parts are skipped without adding anything, so the result has 9, 10 or 11 parts.
        // The jaw keeps index 10 even when there are no arms.
        addNamedPart(parts, partGetter, "arms", "Arms", 9);
        addNamedPart(parts, partGetter, "jaw", "Jaw", 10);
        return new ModelDerivedPoseRig(parts);
    }

    /**
     * Starts from the full humanoid rig and appends up to four extra parts. Each extra part gets
     * its fixed index whether or not the others exist.
     */
    public static PoseRig extractArmorStand(class_630 root) {
        // The humanoid parts are copied into a new ArrayList so the appends below go to this list
        // only.
        List<RigPart> parts = new ArrayList<>(extractHumanoid(root).getParts());
        Function<String, class_630> partGetter = root.method_72015();
        addNamedPart(parts, partGetter, "right_body_stick", "Right Body Stick", 9);
        addNamedPart(parts, partGetter, "left_body_stick", "Left Body Stick", 10);
        addNamedPart(parts, partGetter, "shoulder_stick", "Shoulder Stick", 11);
        addNamedPart(parts, partGetter, "base_plate", "Base Plate", 12);
        return new ModelDerivedPoseRig(parts);
    }

    /**
     * Generic extractor for non-biped models.
     * Uses named-children traversal and conservative defaults so models
     * with arbitrary part names can be rigged without throwing.
     */
    public static PoseRig extractGeneric(class_630 root) {
        // The synthetic root is always index 0 at the origin with 0.2 half extents. Collected
        // entries follow with indices 1, 2, … in sorted order.
        List<RigPart> parts = new ArrayList<>();

        // Synthetic root control
        parts.add(new RigPart(
                "root",
                "Root",
                0,
                new Vector3f(0.0f, 0.0f, 0.0f),
                new Vector3f(0.0f, 0.0f, 0.0f),
                new Vector3f(0.2f, 0.2f, 0.2f)
        ));

        List<GenericPartEntry> entries = new ArrayList<>();
        // 1.5 equals 24/16, the same baseline the biped path uses, so top-level pivots are
        // measured from the same height.
        Vector3f modelSpaceRoot = new Vector3f(0.0f, 1.5f, 0.0f);
        collectGenericParts("", root, modelSpaceRoot, new Quaternionf(), entries);

        // Put body/head/arms/legs first, then other parts sorted by id.
        entries.sort((a, b) -> {
            // Tiers come first and the id breaks ties. For example, "body" is 0, "head" is 1,
            // "tail" is 3 and "hat" is 10. Because matching is by substring, "body/head" still
            // sorts into tier 0.
            int pa = genericPartPriority(a.id());
            int pb = genericPartPriority(b.id());
            if (pa != pb) return Integer.compare(pa, pb);
            return a.id().compareTo(b.id());
        });

        // Starts at 1 because the root already holds 0.
        int legacyPartIndex = 1;
        // Pairing runs over the sorted list, so sort order decides which entry of a pair searches
        // first.
        Map<String, String> mirrorPartners = inferMirrorPartners(entries);
        for (GenericPartEntry entry : entries) {
            String id = entry.id();
            class_630 part = entry.part();
            Vector3f pivot = entry.pivot();
            // collectGenericParts only kept entries for which this same call returned non-null
            // bounds, so the result is used without a null check.
            Bounds bounds = computeBounds(part, pivot);
            // mirrorPartners.get gives null for entries that found no partner.
            parts.add(new RigPart(
                    id,
                    prettyName(id),
                    legacyPartIndex++,
                    pivot,
                    bounds.centerOffset,
                    bounds.halfExtents,
                    entry.baseRotation(),
                    mirrorPartners.get(id)
            ));
        }

        return new ModelDerivedPoseRig(parts);
    }

    /**
     * Blockbench-oriented generic extractor:
     * creates pose controls for parts and groups of the named model hierarchy.
     *
     * Strategy:
     * - walk named model hierarchy
     * - include nodes that have children OR carry geometry
     * - compute bounds including descendant geometry
     */
    public static PoseRig extractBlockbench(class_630 root) {
        // Unlike the generic path, this keeps group nodes without cuboids and boxes each node
        // together with its descendants. A node with nothing to box gets a 0.2 placeholder.
        List<RigPart> parts = new ArrayList<>();
        parts.add(new RigPart(
                "root",
                "Root",
                0,
                new Vector3f(0.0f, 0.0f, 0.0f),
                new Vector3f(0.0f, 0.0f, 0.0f),
                new Vector3f(0.2f, 0.2f, 0.2f)
        ));

        List<GenericPartEntry> entries = new ArrayList<>();
        Vector3f modelSpaceRoot = new Vector3f(0.0f, 1.5f, 0.0f);
        // The root itself gets no entry; only its descendants are collected.
        collectBlockbenchParts("", root, false, modelSpaceRoot, new Quaternionf(), entries);

        entries.sort((a, b) -> {
            int pa = genericPartPriority(a.id());
            int pb = genericPartPriority(b.id());
            if (pa != pb) return Integer.compare(pa, pb);
            return a.id().compareTo(b.id());
        });

        int legacyPartIndex = 1;
        Map<String, String> mirrorPartners = inferMirrorPartners(entries);
        for (GenericPartEntry entry : entries) {
            String id = entry.id();
            // Passing true boxes the part itself instead of a childless copy, so a group node is
            // bounded by what it and its children emit.
            Bounds bounds = computeBounds(entry.part(), entry.pivot(), true);
            // Null means nothing was emitted or no candidate box was finite. The placeholder is a
            // 0.2 cube centred on the pivot.
            if (bounds == null) {
                bounds = new Bounds(new Vector3f(), new Vector3f(0.2f, 0.2f, 0.2f));
            }
            parts.add(new RigPart(
                    id,
                    prettyName(id),
                    legacyPartIndex++,
                    entry.pivot(),
                    bounds.centerOffset,
                    bounds.halfExtents,
                    entry.baseRotation(),
                    mirrorPartners.get(id)
            ));
        }

        return new ModelDerivedPoseRig(parts);
    }

    /**
     * Pre-order depth-first walk. Ids are slash-joined name paths such as "body/head". Only parts
     * with their own cuboids and non-null bounds get entries, but the walk descends through every
     * child, so cuboid-less groups still pass their pivot and rotation down.
     */
    private static void collectGenericParts(
            String path,
            class_630 parent,
            Vector3f parentPivot,
            Quaternionf parentRotation,
            List<GenericPartEntry> out
    ) {
        // Iteration follows the snapshot's order, which is the order the source map yields.
        Map<String, class_630> children = getNamedChildren(parent);
        for (Map.Entry<String, class_630> childEntry : children.entrySet()) {
            String childName = childEntry.getKey();
            class_630 child = childEntry.getValue();
            // A null child is skipped along with its whole subtree.
            if (child == null) {
                continue;
            }
            String id = path.isEmpty() ? childName : path + "/" + childName;

            // All three fields are scaled by 1/16 and turned by the accumulated parent rotation,
            // then the first two are negated. Fields (4, 2, 0) under an unrotated parent at (0,
            // 1.5, 0) give a pivot of (-0.25, 1.375, 0).
            Vector3f pivotOffset = new Vector3f(
                    child.field_3657 * MODEL_TO_WORLD,
                    child.field_3656 * MODEL_TO_WORLD,
                    child.field_3655 * MODEL_TO_WORLD
            );
            // The child's offset is turned by the rotation accumulated above it, not by its own
            // rotation.
            parentRotation.transform(pivotOffset);
            pivotOffset.x = -pivotOffset.x;
            pivotOffset.y = -pivotOffset.y;
            Vector3f pivot = new Vector3f(parentPivot).add(pivotOffset);

            // JOML's rotationZYX takes the angles as (z, y, x), so the baseRotation below stores
            // the same three angles in x, y, z order.
            Quaternionf localRotation = new Quaternionf().rotationZYX(child.field_3674, child.field_3675, child.field_3654);
            // The combined rotation is used only for this child's descendants' offsets.
            Quaternionf worldRotation = new Quaternionf(parentRotation).mul(localRotation);

            Vector3f baseRotation = new Vector3f(child.field_3654, child.field_3675, child.field_3674);
            // Both checks are needed: a part can have cuboids yet emit no vertices that form a
            // finite box.
            if (hasOwnGeometry(child)) {
                Bounds bounds = computeBounds(child, pivot);
                if (bounds != null) {
                    out.add(new GenericPartEntry(id, child, pivot, baseRotation));
                }
            }

            // Descendants are placed relative to this child's pivot and combined rotation.
            collectGenericParts(id, child, pivot, worldRotation, out);
        }
    }

    /**
     * Pivot and rotation accumulate exactly as in collectGenericParts; only the inclusion rule
     * differs.
     */
    private static void collectBlockbenchParts(
            String path,
            class_630 parent,
            boolean parentHasOwnGeometry,
            Vector3f parentPivot,
            Quaternionf parentRotation,
            List<GenericPartEntry> out
    ) {
        Map<String, class_630> children = getNamedChildren(parent);
        for (Map.Entry<String, class_630> childEntry : children.entrySet()) {
            String childName = childEntry.getKey();
            class_630 child = childEntry.getValue();
            if (child == null) {
                continue;
            }
            String id = path.isEmpty() ? childName : path + "/" + childName;

            Vector3f pivotOffset = new Vector3f(
                    child.field_3657 * MODEL_TO_WORLD,
                    child.field_3656 * MODEL_TO_WORLD,
                    child.field_3655 * MODEL_TO_WORLD
            );
            parentRotation.transform(pivotOffset);
            pivotOffset.x = -pivotOffset.x;
            pivotOffset.y = -pivotOffset.y;
            Vector3f pivot = new Vector3f(parentPivot).add(pivotOffset);

            Quaternionf localRotation = new Quaternionf().rotationZYX(child.field_3674, child.field_3675, child.field_3654);
            Quaternionf worldRotation = new Quaternionf(parentRotation).mul(localRotation);
            Vector3f baseRotation = new Vector3f(child.field_3654, child.field_3675, child.field_3674);

            boolean ownGeometry = hasOwnGeometry(child);
            // This re-reads the child map through a fresh snapshot, separate from the one being
            // iterated.
            boolean hasChildren = !childrenOf(child).isEmpty();
            // Leaves with neither cuboids nor children are dropped. No bounds check is made here;
            // extractBlockbench handles null bounds itself.
            boolean include = hasChildren || ownGeometry;
            if (include) {
                out.add(new GenericPartEntry(id, child, pivot, baseRotation));
            }

            collectBlockbenchParts(id, child, ownGeometry, pivot, worldRotation, out);
        }
    }

    /**
     * Scales pivot, bounds centre offset and half extents uniformly, leaving id, name, index,
     * rotation and partner as they were. For example, factor 2 turns pivot (0, 1.5, 0) into (0, 3,
     * 0). A null source or a factor of exactly 1 returns the same instance.
     */
    public static PoseRig scaleRig(PoseRig source, float factor) {
        if (source == null || factor == 1.0f) {
            return source;
        }
        List<RigPart> scaled = new ArrayList<>(source.getPartCount());
        for (int i = 0; i < source.getPartCount(); i++) {
            RigPart part = source.getPart(i);
            Vector3f pivot = part.pivotCopy().mul(factor);
            Vector3f centerOffset = part.boundsCenterOffsetCopy().mul(factor);
            Vector3f halfExtents = part.boundsHalfExtentsCopy().mul(factor);
            scaled.add(new RigPart(
                    part.id(),
                    part.displayName(),
                    part.legacyPartIndex(),
                    pivot,
                    centerOffset,
                    halfExtents,
                    part.baseRotationCopy(),
                    part.mirrorPartnerId()
            ));
        }
        return new ModelDerivedPoseRig(scaled);
    }

    /**
     * The factor must lie strictly between 0 and 1; otherwise the source comes back untouched.
     * Every part with a matching id is adjusted, and all others are rebuilt as clones.
     */
    public static PoseRig shrinkPartLongestAxis(PoseRig source, String partId, float factor) {
        if (source == null || partId == null || partId.isBlank() || factor <= 0.0f || factor >= 1.0f) {
            return source;
        }
        List<RigPart> adjusted = new ArrayList<>(source.getPartCount());
        for (int i = 0; i < source.getPartCount(); i++) {
            RigPart part = source.getPart(i);
            if (!partId.equals(part.id())) {
                adjusted.add(clonePart(part));
                continue;
            }

            Vector3f halfExtents = part.boundsHalfExtentsCopy();
            // Ties go to x, then y. For example, half extents (0.25, 0.5, 0.5) with factor 0.5
            // shrink y to 0.25, because y is tested before z. The centre is unchanged, so the box
            // shrinks about its centre.
            if (halfExtents.x >= halfExtents.y && halfExtents.x >= halfExtents.z) {
                halfExtents.x *= factor;
            } else if (halfExtents.y >= halfExtents.x && halfExtents.y >= halfExtents.z) {
                halfExtents.y *= factor;
            } else {
                halfExtents.z *= factor;
            }

            adjusted.add(new RigPart(
                    part.id(),
                    part.displayName(),
                    part.legacyPartIndex(),
                    part.pivotCopy(),
                    part.boundsCenterOffsetCopy(),
                    halfExtents,
                    part.baseRotationCopy(),
                    part.mirrorPartnerId()
            ));
        }
        return new ModelDerivedPoseRig(adjusted);
    }

    /**
     * Axis 0, 1 and 2 mean x, y and z. An out-of-range axis or a factor outside (0, 1) returns the
     * source unchanged.
     */
    public static PoseRig shrinkPartAxis(PoseRig source, String partId, int axis, float factor) {
        if (source == null || partId == null || partId.isBlank() || factor <= 0.0f || factor >= 1.0f) {
            return source;
        }
        if (axis < 0 || axis > 2) {
            return source;
        }

        List<RigPart> adjusted = new ArrayList<>(source.getPartCount());
        for (int i = 0; i < source.getPartCount(); i++) {
            RigPart part = source.getPart(i);
            if (!partId.equals(part.id())) {
                adjusted.add(clonePart(part));
                continue;
            }

            Vector3f halfExtents = part.boundsHalfExtentsCopy();
            if (axis == 0) {
                halfExtents.x *= factor;
            } else if (axis == 1) {
                halfExtents.y *= factor;
            } else {
                halfExtents.z *= factor;
            }

            adjusted.add(new RigPart(
                    part.id(),
                    part.displayName(),
                    part.legacyPartIndex(),
                    part.pivotCopy(),
                    part.boundsCenterOffsetCopy(),
                    halfExtents,
                    part.baseRotationCopy(),
                    part.mirrorPartnerId()
            ));
        }
        return new ModelDerivedPoseRig(adjusted);
    }

    /**
     * Removes every part whose id starts with subtreeRootId plus "/", but keeps the subtree root
     * itself. For example, "body" drops "body/head" and "body/head/hat" but keeps "body" and
     * "bodyguard". This only has an effect on slash-path ids such as those the generic and
     * Blockbench paths produce.
     */
    public static PoseRig removeDescendantParts(PoseRig source, String subtreeRootId) {
        if (source == null || subtreeRootId == null || subtreeRootId.isBlank()) {
            return source;
        }
        String prefix = subtreeRootId + "/";
        List<RigPart> filtered = new ArrayList<>(source.getPartCount());
        for (int i = 0; i < source.getPartCount(); i++) {
            RigPart part = source.getPart(i);
            if (part.id().startsWith(prefix)) {
                continue;
            }
            filtered.add(clonePart(part));
        }
        return new ModelDerivedPoseRig(filtered);
    }

    /**
     * Moves one part's bounds centre along an axis by that axis's half extent times the factor. A
     * factor of 0 returns the source. An out-of-range axis also returns the source unchanged.
     */
    public static PoseRig shiftPartBoundsCenterOnAxisByHalfExtent(PoseRig source, String partId, int axis, float halfExtentFactor) {
        if (source == null || partId == null || partId.isBlank() || halfExtentFactor == 0.0f) {
            return source;
        }
        if (axis < 0 || axis > 2) {
            return source;
        }

        List<RigPart> adjusted = new ArrayList<>(source.getPartCount());
        for (int i = 0; i < source.getPartCount(); i++) {
            RigPart part = source.getPart(i);
            if (!partId.equals(part.id())) {
                adjusted.add(clonePart(part));
                continue;
            }

            Vector3f center = part.boundsCenterOffsetCopy();
            Vector3f halfExtents = part.boundsHalfExtentsCopy();
            // With y half extent 0.25 and factor -1, the shift is -0.25, so the box's top face
            // lands on the old centre.
            float shift = (axis == 0 ? halfExtents.x : axis == 1 ? halfExtents.y : halfExtents.z) * halfExtentFactor;
            if (axis == 0) {
                center.x += shift;
            } else if (axis == 1) {
                center.y += shift;
            } else {
                center.z += shift;
            }

            adjusted.add(new RigPart(
                    part.id(),
                    part.displayName(),
                    part.legacyPartIndex(),
                    part.pivotCopy(),
                    center,
                    halfExtents,
                    part.baseRotationCopy(),
                    part.mirrorPartnerId()
            ));
        }
        return new ModelDerivedPoseRig(adjusted);
    }

    /**
     * Only geometry comes from the model; the id, name, index and mirror partner come from the
     * fallback. No parent rotation is accumulated, so the named part is placed directly from its
     * own fields.
     */
    private static RigPart extractPart(Function<String, class_630> getter, String modelName, RigPart fallback) {
        class_630 part = getPartSafe(getter, modelName);
        if (part == null) {
            return clonePart(fallback);
        }

        // X is negated and Y is measured down from the baseline. For example, fields (-5, 2, 0)
        // give (0.3125, 1.375, 0).
        Vector3f pivot = new Vector3f(
                -part.field_3657 * MODEL_TO_WORLD,
                (BIPED_MODEL_Y_BASELINE - part.field_3656) * MODEL_TO_WORLD,
                part.field_3655 * MODEL_TO_WORLD
        );

        // A part that exists but has no cuboids or no finite box still falls back.
        Bounds bounds = computeBounds(part, pivot);
        if (bounds == null) {
            return clonePart(fallback);
        }

        return new RigPart(
                fallback.id(),
                fallback.displayName(),
                fallback.legacyPartIndex(),
                pivot,
                bounds.centerOffset,
                bounds.halfExtents,
                new Vector3f(part.field_3654, part.field_3675, part.field_3674),
                fallback.mirrorPartnerId()
        );
    }

    /**
     * Appends an extra part using its model name as the id. This constructor is called without a
     * mirror partner. The method does nothing when the part is missing or has no box.
     */
    private static void addNamedPart(List<RigPart> parts, Function<String, class_630> getter, String modelName, String displayName, int legacyPartIndex) {
        class_630 part = getPartSafe(getter, modelName);
        if (part == null) {
            return;
        }

        Vector3f pivot = new Vector3f(
                -part.field_3657 * MODEL_TO_WORLD,
                (BIPED_MODEL_Y_BASELINE - part.field_3656) * MODEL_TO_WORLD,
                part.field_3655 * MODEL_TO_WORLD
        );

        Bounds bounds = computeBounds(part, pivot);
        if (bounds == null) {
            return;
        }

        parts.add(new RigPart(
                modelName,
                displayName,
                legacyPartIndex,
                pivot,
                bounds.centerOffset,
                bounds.halfExtents,
                new Vector3f(part.field_3654, part.field_3675, part.field_3674)
        ));
    }

    /**
     * Only RuntimeException is mapped to null; Errors still propagate.
     */
    private static class_630 getPartSafe(Function<String, class_630> getter, String name) {
        try {
            return getter.apply(name);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Rebuilds a part from its copy accessors, carrying all eight values across.
     */
    private static RigPart clonePart(RigPart part) {
        return new RigPart(
                part.id(),
                part.displayName(),
                part.legacyPartIndex(),
                part.pivotCopy(),
                part.boundsCenterOffsetCopy(),
                part.boundsHalfExtentsCopy(),
                part.baseRotationCopy(),
                part.mirrorPartnerId()
        );
    }

    /**
     * Builds a symmetric partner map in which each id appears in at most one pair. Name matching
     * is tried first and pivot matching second. For example, "left_arm" finds "right_arm" by name,
     * and both map to each other.
     */
    private static Map<String, String> inferMirrorPartners(List<GenericPartEntry> entries) {
        Map<String, String> partners = new LinkedHashMap<>();
        if (entries == null || entries.isEmpty()) {
            return partners;
        }

        // Keys are lower-cased, so ids that differ only in case share one key, and the later entry
        // wins.
        Map<String, GenericPartEntry> byLowerId = new LinkedHashMap<>();
        for (GenericPartEntry entry : entries) {
            byLowerId.put(entry.id.toLowerCase(), entry);
        }

        Set<String> paired = new HashSet<>();
        for (GenericPartEntry entry : entries) {
            String id = entry.id;
            String lowerId = id.toLowerCase();
            // An entry already taken as someone's partner does not search again.
            if (paired.contains(id)) {
                continue;
            }

            // Name candidates come back lower-cased and are mapped to the real entry through
            // byLowerId below.
            String candidateId = findMirroredNameCandidate(lowerId, byLowerId.keySet());
            if (candidateId == null) {
                candidateId = findMirroredPivotCandidate(entry, entries, paired);
            }
            if (candidateId == null) {
                continue;
            }

            GenericPartEntry candidate = byLowerId.get(candidateId.toLowerCase());
            // The name path does not check the paired set, so this rejects a candidate that is
            // already taken or is the entry itself.
            if (candidate == null || candidate.id.equals(id) || paired.contains(candidate.id)) {
                continue;
            }

            // Both directions are stored so either side can look up the other.
            partners.put(id, candidate.id);
            partners.put(candidate.id, id);
            paired.add(id);
            paired.add(candidate.id);
        }

        return partners;
    }

    /**
     * Returns the first generated name that exists, so the generation order in
     * buildMirrorNameCandidates sets precedence.
     */
    private static String findMirroredNameCandidate(String lowerId, Set<String> knownIds) {
        for (String candidate : buildMirrorNameCandidates(lowerId)) {
            if (knownIds.contains(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Generates common left/right naming-mirror candidates using token boundaries.
     * Avoids accidental swaps like "mcleft_arm" -> "mcright_arm".
     */
    private static List<String> buildMirrorNameCandidates(String source) {
        // Candidates are generated in this order, and duplicates are dropped. For example, "leg_l"
        // yields "leg_r", and "body/l_arm" yields "body/r_arm".
        List<String> out = new ArrayList<>();
        addMirrorCandidates(out, source, "left", "right");
        addMirrorCandidates(out, source, "right", "left");
        addMirrorCandidates(out, source, "_l", "_r");
        addMirrorCandidates(out, source, "_r", "_l");
        addMirrorCandidates(out, source, "-l", "-r");
        addMirrorCandidates(out, source, "-r", "-l");
        addMirrorCandidates(out, source, ".l", ".r");
        addMirrorCandidates(out, source, ".r", ".l");
        addMirrorCandidates(out, source, "/l_", "/r_");
        addMirrorCandidates(out, source, "/r_", "/l_");
        addMirrorCandidates(out, source, "/l/", "/r/");
        addMirrorCandidates(out, source, "/r/", "/l/");
        return out;
    }

    private static void addMirrorCandidates(List<String> out, String source, String from, String to) {
        // The next search starts one character past the previous match, so overlapping occurrences
        // are also tried.
        int idx = source.indexOf(from);
        while (idx >= 0) {
            int after = idx + from.length();
            // An occurrence is swapped only when no letter or digit at its edge touches another
            // letter or digit. "arm_l" gives "arm_r", but "arm_leg" and "mcleft_arm" give nothing.
            // Each candidate swaps a single occurrence.
            boolean boundaryBefore = idx == 0 || !Character.isLetterOrDigit(from.charAt(0))
                    || !Character.isLetterOrDigit(source.charAt(idx - 1));
            boolean boundaryAfter = after >= source.length() || !Character.isLetterOrDigit(from.charAt(from.length() - 1))
                    || !Character.isLetterOrDigit(source.charAt(after));
            if (boundaryBefore && boundaryAfter) {
                String candidate = source.substring(0, idx) + to + source.substring(after);
                // The same swapped string can arise from different rules, so only the first is
                // kept.
                if (!out.contains(candidate)) {
                    out.add(candidate);
                }
            }
            idx = source.indexOf(from, idx + 1);
        }
    }

    /**
     * Secondary heuristic for naming-less exports:
     * same parent, opposite sign on pivot X, near-mirrored magnitudes.
     */
    private static String findMirroredPivotCandidate(GenericPartEntry source, List<GenericPartEntry> entries, Set<String> paired) {
        // Scores candidate partners by weighted mismatch. For example, pivots x = 0.25 and x =
        // -0.26 with equal y, z and rotation score 0.01 × 4 = 0.04 and are accepted. At x = -0.30
        // the score is 0.2, which exceeds the 0.18 cutoff and is rejected.
        String sourceParent = parentPath(source.id);
        float sourceAbsX = Math.abs(source.pivot.x);
        GenericPartEntry best = null;
        float bestScore = Float.POSITIVE_INFINITY;

        for (GenericPartEntry candidate : entries) {
            if (candidate == source || paired.contains(candidate.id)) {
                continue;
            }
            // Only siblings under the same parent path are considered.
            if (!sourceParent.equals(parentPath(candidate.id))) {
                continue;
            }
            // Two parts both at x = 0 have equal signum and are never paired, but x = 0 against a
            // nonzero x passes this test.
            if (Math.signum(source.pivot.x) == Math.signum(candidate.pivot.x)) {
                continue;
            }

            float absDiff = Math.abs(sourceAbsX - Math.abs(candidate.pivot.x));
            float yzDiff = Math.abs(source.pivot.y - candidate.pivot.y) + Math.abs(source.pivot.z - candidate.pivot.z);
            // Euclidean distance between the raw angle triples, weighted by 0.15 below.
            float rotDiff = source.baseRotation.distance(candidate.baseRotation);
            float score = absDiff * 4.0f + yzDiff + rotDiff * 0.15f;
            // Strict comparisons mean an equal score keeps the earlier candidate.
            if (score < 0.18f && score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best == null ? null : best.id;
    }

    /**
     * For example, "a/b/c" gives "a/b", and "a" gives "".
     */
    private static String parentPath(String id) {
        int slash = id.lastIndexOf('/');
        return slash < 0 ? "" : id.substring(0, slash);
    }

    /**
     * Boxes only the part's own cuboids, without descendants.
     */
    private static Bounds computeBounds(class_630 part, Vector3f pivot) {
        return computeBounds(part, pivot, false);
    }

    private static Bounds computeBounds(class_630 part, Vector3f pivot, boolean includeDescendants) {
        // The geometry-only copy has an empty child map, which is what keeps descendants out of
        // the box. It is null when the part has no cuboids.
        class_630 geometrySource = includeDescendants ? part : buildGeometryOnlyPart(part);
        if (geometrySource == null) {
            return null;
        }

        // JOML vectors compare by value, so corners shared by several faces collapse to one entry.
        // A fresh copy is stored for each vertex.
        Set<Vector3f> vertices = new HashSet<>();
        geometrySource.method_72152(new class_4587(), vertex -> vertices.add(new Vector3f(vertex)));
        if (vertices.isEmpty()) {
            return null;
        }

        Candidate best = null;
        // Four candidates are compared in this order: unit 1 absolute, unit 1 local, 1/16
        // absolute, 1/16 local. Ties keep the earlier candidate.
        float[] unitCandidates = new float[] {1.0f, MODEL_TO_WORLD};
        for (float unit : unitCandidates) {
            // Vertices are emitted in pose stack space (Y-down), so candidates flip X and Y.
            Candidate absolute = buildCandidate(vertices, pivot, unit, false);
            Candidate localToPivot = buildCandidate(vertices, pivot, unit, true);

            best = chooseBetter(best, absolute, pivot);
            best = chooseBetter(best, localToPivot, pivot);
        }

        if (best == null) {
            return null;
        }

        // The centre is stored relative to the pivot. Subtracting into a new vector leaves
        // best.center unchanged.
        Vector3f centerOffset = best.center.sub(pivot, new Vector3f());
        Vector3f halfExtents = new Vector3f(
                best.halfExtents.x + HITBOX_INFLATE,
                best.halfExtents.y + HITBOX_INFLATE,
                best.halfExtents.z + HITBOX_INFLATE
        );
        return new Bounds(centerOffset, halfExtents);
    }

    /**
     * Looks only at the part's own cuboids, not its children's.
     */
    private static boolean hasOwnGeometry(class_630 part) {
        List<class_630.class_628> cuboids = getOwnCuboids(part);
        return cuboids != null && !cuboids.isEmpty();
    }

    private static Collection<class_630> childrenOf(class_630 part) {
        return getNamedChildren(part).values();
    }

    /**
     * The copy gets a new list of the same cuboids and an empty child map. The source's pivot
     * fields and angle fields are handed to it so it emits from the same placement.
     */
    private static class_630 buildGeometryOnlyPart(class_630 part) {
        List<class_630.class_628> cuboids = getOwnCuboids(part);
        if (cuboids == null || cuboids.isEmpty()) {
            return null;
        }

        class_630 geometryOnly = new class_630(new ArrayList<>(cuboids), new LinkedHashMap<>());
        geometryOnly.method_2851(part.field_3657, part.field_3656, part.field_3655);
        geometryOnly.method_33425(part.field_3654, part.field_3675, part.field_3674);
        return geometryOnly;
    }

    private static List<class_630.class_628> getOwnCuboids(class_630 part) {
        try {
            // If the accessor mixin is not applied, the cast throws ClassCastException, which
            // routes to the reflection fallback.
            List<class_630.class_628> cuboids = ((ModelPartAccessor) (Object) part).posely_getCuboids();
            // A null list is turned into an empty list so callers only need the empty check.
            return cuboids != null ? cuboids : Collections.emptyList();
        } catch (Throwable ignored) {
            return getOwnCuboidsReflection(part);
        }
    }

    /**
     * Uses the first List field whose first element's simple class name contains "cuboid", and
     * keeps only class_630.class_628 elements. Empty lists are skipped, so a part with no cuboids
     * ends with the empty result.
     */
    private static List<class_630.class_628> getOwnCuboidsReflection(class_630 part) {
        try {
            for (Field f : class_630.class.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                Object raw = f.get(part);
                if (!(raw instanceof List<?> list)) continue;
                if (list.isEmpty()) continue;
                Object first = list.get(0);
                if (first == null) continue;
                String cn = first.getClass().getSimpleName().toLowerCase();
                if (!cn.contains("cuboid")) continue;

                List<class_630.class_628> out = new ArrayList<>();
                for (Object o : list) {
                    if (o instanceof class_630.class_628 c) out.add(c);
                }
                return out;
            }
        } catch (Throwable ignored) {
            // fallback: no geometry
        }
        return Collections.emptyList();
    }

    /**
     * A null candidate keeps the current best, and the first non-null candidate is taken as is.
     */
    private static Candidate chooseBetter(Candidate current, Candidate candidate, Vector3f pivot) {
        if (candidate == null) {
            return current;
        }
        if (current == null) {
            return candidate;
        }
        return score(candidate, pivot) < score(current, pivot) ? candidate : current;
    }

    /**
     * Lower is better. For example, a centre 0.1 from the pivot with average extent 0.25 scores
     * 0.4. An average of 0.05 scores 2 + 2.5 = 4.5, and an average of 0.02 scores 0.1 / 0.05 + 6 =
     * 8.
     */
    private static float score(Candidate candidate, Vector3f pivot) {
        float avgExtent = (candidate.halfExtents.x + candidate.halfExtents.y + candidate.halfExtents.z) / 3.0f;
        float pivotDist = candidate.center.distance(pivot);

        // Prefer bounds that stay close to the part pivot.
        float score = pivotDist / Math.max(0.05f, avgExtent);

        // Penalize near-zero volumes (flat accessories) and oversized candidates.
        if (avgExtent < 0.03f) score += 6.0f;
        else if (avgExtent < 0.08f) score += 2.5f;

        // Boxes averaging more than 8 units per half extent get a further penalty.
        if (avgExtent > 8.0f) score += 2.0f;
        return score;
    }

    /**
     * Absolute mode adds the 1.5 baseline to y. Local mode adds the pivot on every axis. For
     * example, vertex (0.1, -0.5, 0.2) at unit 1 in absolute mode maps to (-0.1, 2.0, 0.2).
     */
    private static Candidate buildCandidate(Set<Vector3f> vertices, Vector3f pivot, float unit, boolean localToPivot) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        float yBaseline = 1.5f;

        for (Vector3f v : vertices) {
            float x = -v.x * unit;
            float y = -v.y * unit;
            float z = v.z * unit;
            if (localToPivot) {
                x += pivot.x;
                y += pivot.y;
                z += pivot.z;
            } else {
                y += yBaseline;
            }
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
        }

        // Infinite bounds mean no vertex updated them, and NaN coordinates never win a comparison,
        // so either case yields no candidate.
        if (!Float.isFinite(minX) || !Float.isFinite(maxX) || maxX < minX
                || !Float.isFinite(minY) || !Float.isFinite(maxY) || maxY < minY
                || !Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ < minZ) {
            return null;
        }

        Vector3f center = new Vector3f(
                (minX + maxX) * 0.5f,
                (minY + maxY) * 0.5f,
                (minZ + maxZ) * 0.5f
        );
        // Every half extent is at least 0.01, so a flat quad with zero span on one axis still gets
        // some thickness.
        Vector3f halfExtents = new Vector3f(
                Math.max(0.01f, (maxX - minX) * 0.5f),
                Math.max(0.01f, (maxY - minY) * 0.5f),
                Math.max(0.01f, (maxZ - minZ) * 0.5f)
        );
        return new Candidate(center, halfExtents);
    }

    /**
     * Uses the accessor when possible. A null map gives an empty result, and any throw routes to
     * reflection.
     */
    private static Map<String, class_630> getNamedChildren(class_630 part) {
        try {
            Map<String, class_630> children = ((ModelPartAccessor) (Object) part).posely_getChildren();
            if (children == null) {
                return Collections.emptyMap();
            }
            // Snapshot child entries so later hierarchy changes don't affect iteration.
            return new LinkedHashMap<>(children);
        } catch (Throwable ignored) {
            return getNamedChildrenReflection(part);
        }
    }

    /**
     * Stops at the first Map field whose first key is a String and first value is a class_630,
     * copying only entries of those types.
     */
    private static Map<String, class_630> getNamedChildrenReflection(class_630 part) {
        try {
            // Look for a Map<String, ModelPart> field
            for (Field f : class_630.class.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                Object raw = f.get(part);
                if (!(raw instanceof Map<?, ?> map)) continue;
                // The first empty Map field ends the search with an empty result, even if a later
                // field would match.
                if (map.isEmpty()) return Collections.emptyMap();

                Object firstKey = map.keySet().iterator().next();
                Object firstVal = map.values().iterator().next();
                if (firstKey instanceof String && firstVal instanceof class_630) {
                    LinkedHashMap<String, class_630> out = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> e : map.entrySet()) {
                        if (e.getKey() instanceof String k && e.getValue() instanceof class_630 v) {
                            out.put(k, v);
                        }
                    }
                    return out;
                }
            }
        } catch (Throwable ignored) {
        }
        return Collections.emptyMap();
    }

    /**
     * Splits on slash, backslash, dash, underscore and space, then upper-cases only each token's
     * first character. For example, "body/left_arm" becomes "Left Arm", and "body/part_1" becomes
     * "Body".
     */
    private static String prettyName(String id) {
        String label = preferredDisplaySegment(id);
        if (label == null || label.isBlank()) {
            return "Part";
        }

        String[] tokens = label.replace('/', ' ').replace('\\', ' ').replace('-', ' ').split("[_ ]+");
        StringBuilder out = new StringBuilder();
        for (String token : tokens) {
            if (token.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(token.charAt(0)));
            if (token.length() > 1) {
                out.append(token.substring(1));
            }
        }
        // If every token was empty, the unsplit label is returned as is.
        return out.isEmpty() ? label : out.toString();
    }

    private static String preferredDisplaySegment(String id) {
        if (id == null || id.isBlank()) {
            return "Part";
        }
        String[] segments = id.split("/");
        for (int i = segments.length - 1; i >= 0; i--) {
            String segment = segments[i];
            if (segment == null || segment.isBlank()) {
                continue;
            }
            if (looksAutoGeneratedLabel(segment)) {
                continue;
            }
            return segment;
        }
        return segments.length == 0 ? id : segments[segments.length - 1];
    }

    private static boolean looksAutoGeneratedLabel(String label) {
        if (label == null) {
            return true;
        }
        String normalized = label.trim().toLowerCase();
        // Matches "part" followed by one or more groups of optional separators and digits, for
        // example "part1", "part_2", "Part 7" and "part-3_4". It does not match "part" alone or
        // "partial".
        return normalized.matches("part(?:[_\\s-]*\\d+)+");
    }

    /**
     * Matching is by substring on the lower-cased id, so "armor" also lands in tier 2. A null id
     * gets 100 and sorts last.
     */
    private static int genericPartPriority(String rawId) {
        if (rawId == null) return 100;
        String id = rawId.toLowerCase();
        if (id.contains("body") || id.contains("torso") || id.contains("trunk") || id.contains("core")) return 0;
        if (id.contains("head")) return 1;
        // Named arm and leg ids are covered by the bare "arm" and "leg" tests, and arms and legs
        // share tier 2.
        if (id.contains("right_arm") || id.contains("left_arm") || id.contains("arm")) return 2;
        if (id.contains("right_leg") || id.contains("left_leg") || id.contains("leg")) return 2;
        if (id.contains("tentacle") || id.contains("tail") || id.contains("wing")) return 3;
        return 10;
    }

    /**
     * The pivot is in rig units after accumulation; baseRotation holds the part's raw angles in x,
     * y, z order.
     */
    @Environment(EnvType.CLIENT)
    private record GenericPartEntry(String id, class_630 part, Vector3f pivot, Vector3f baseRotation) {
    }

    /**
     * centerOffset is measured from the part's pivot.
     */
    @Environment(EnvType.CLIENT)
    private record Bounds(Vector3f centerOffset, Vector3f halfExtents) {
    }

    /**
     * Unlike Bounds, the centre here is in absolute rig units.
     */
    @Environment(EnvType.CLIENT)
    private record Candidate(Vector3f center, Vector3f halfExtents) {
    }
}
