/*
 * Wraps an arbitrary part tree (renderRoot) inside a biped host model so that a rig of indexed
 * parts can be posed, shown or hidden, measured, hit-tested and drawn in flat colors. The
 * constructor clones the dummy biped root, attaches renderRoot beneath it, indexes every
 * descendant by slash path, leaf name and parent, maps rig ids to parts and snapshots each part's
 * transform. Each method_17087 pass restores that snapshot, adds the render state's pose data,
 * recomputes visibility and special offsets, then mirrors head, body and limbs onto the host's
 * inherited parts. Query methods rebuild transforms from the snapshot plus entity pose data
 * instead of reading live fields.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.entity.SpecialMobEquipmentHelper;
import com.zenridor.mannequin.mixin.client.ModelPartAccessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_1306;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-only model extending class_572 over class_10055. Its inherited part fields (field_3398,
 * field_3391 and the rest) belong to the cloned host tree. They are hidden when renderRoot is
 * attached and, where a mapped counterpart exists, copy its pose with visibility forced off.
 */
@Environment(EnvType.CLIENT)
public class PoseableMappedModel extends class_572<class_10055> {
    /**
     * Child key under which attachRenderRoot inserts renderRoot into the cloned host root; put
     * replaces any existing child that has the same key.
     */
    private static final String MAPPED_ROOT_ID = "__MANNEQUIN_mapped_root__";
    /**
     * Same value as the 1.5 vertical offset that toPoseLocal and toRenderLocal use to move between
     * render space and pose space.
     */
    private static final float BIPED_MODEL_Y_BASELINE = 1.5F;
    /**
     * Top of the mapped tree. hidePart, setAllPartsVisible and setVisibleParts never hide it, and
     * every upward parent walk in this class stops at it.
     */
    private final class_630 renderRoot;
    /**
     * Supplies the part count, the part id for each index, and offsets into the pose and
     * translation arrays through toDataIndex.
     */
    private final PoseRig rig;
    /**
     * Indexed by rig part index. Slot 0 is never filled because resolution starts at 1, and slots
     * whose id resolves to no part stay null; every query treats a null slot as no result.
     */
    private final class_630[] partModelsByIndex;
    /**
     * Reverse of partModelsByIndex, keyed by object identity. If two rig ids resolve to the same
     * part, the later index overwrites the earlier one. Only parts with a positive index here
     * count as registered.
     */
    private final Map<class_630, Integer> partIndicesByModel = new IdentityHashMap<class_630, Integer>();
    /**
     * Transform snapshot of every part under renderRoot, renderRoot included, taken once at
     * construction. restoreBaseTransforms resets to it, getCurrentTransform builds on it, and its
     * key set is the part list that setAllPartsVisible walks.
     */
    private final Map<class_630, BaseTransform> baseTransforms = new IdentityHashMap<class_630, BaseTransform>();
    /**
     * Child-to-parent links for every descendant of renderRoot. renderRoot itself has no entry, so
     * an upward walk ends at renderRoot, or at null for a part outside the tree.
     */
    private final Map<class_630, class_630> parentByPart = new IdentityHashMap<class_630, class_630>();
    /**
     * Descendants keyed by slash-joined child keys, such as body/right_arm, stored in depth-first
     * insertion order.
     */
    private final Map<String, class_630> partsByPath = new LinkedHashMap<String, class_630>();
    /**
     * Maps the last path segment to a part. When leaves repeat, the first in depth-first order
     * wins, so a/hand beats b/hand.
     */
    private final Map<String, class_630> partsByLeaf = new HashMap<String, class_630>();
    /**
     * Ids that are hidden again after every visibility pass, so they override both the entity
     * filter and setOnlyPartsVisible.
     */
    private final Set<String> forcedHiddenPartIds = new LinkedHashSet<String>();
    /**
     * Multiplier from pose translation data to part origin units. The shorter constructors pass
     * 16, so a translation of 0.125 moves a part by 2 units.
     */
    private final float translationToModelUnits;
    /**
     * Stored at construction and returned unchanged by shouldUseSafeConsumerForModelCommands; no
     * other code in this class reads it.
     */
    private final boolean useSafeConsumerForModelCommands;
    /**
     * These six are resolved once at construction from the ids head, body, right_arm, left_arm,
     * right_leg and left_leg. Each is null when the tree has no such part, and the matching host
     * part is then not synced.
     */
    private final class_630 mappedHead;
    private final class_630 mappedBody;
    private final class_630 mappedRightArm;
    private final class_630 mappedLeftArm;
    private final class_630 mappedRightLeg;
    private final class_630 mappedLeftLeg;
    /**
     * One-shot flag. When it is set, the next method_17087 call clears it and leaves every
     * transform and visibility flag untouched.
     */
    private boolean skipNextSetAngles = false;
    /**
     * Cuboid list field used by replaceCuboids. It is static, so all instances share it, and it is
     * looked up on first use.
     */
    private static Field cuboidField;
    /**
     * Set on the first replaceCuboids call even when the lookup fails, so a null cuboidField is
     * never looked up again.
     */
    private static boolean cuboidFieldResolved;

    public class_630 getRenderRoot() {
        return this.renderRoot;
    }

    /**
     * Uses 16 translation units per pose unit, attaches renderRoot and leaves the safe-consumer
     * flag false.
     */
    public PoseableMappedModel(class_630 dummyBipedRoot, class_630 renderRoot, PoseRig rig) {
        this(dummyBipedRoot, renderRoot, rig, 16.0f, true);
    }

    /**
     * Same as above, with a translation scale chosen by the caller.
     */
    public PoseableMappedModel(class_630 dummyBipedRoot, class_630 renderRoot, PoseRig rig, float translationToModelUnits) {
        this(dummyBipedRoot, renderRoot, rig, translationToModelUnits, true);
    }

    /**
     * Leaves useSafeConsumerForModelCommands false.
     */
    public PoseableMappedModel(class_630 dummyBipedRoot, class_630 renderRoot, PoseRig rig, float translationToModelUnits, boolean attachRenderRoot) {
        this(dummyBipedRoot, renderRoot, rig, translationToModelUnits, attachRenderRoot, false);
    }

    public PoseableMappedModel(class_630 dummyBipedRoot, class_630 renderRoot, PoseRig rig, float translationToModelUnits, boolean attachRenderRoot, boolean useSafeConsumerForModelCommands) {
        // The host root must exist before any instance field is set, so a static helper builds it
        // inside the super call.
        super(PoseableMappedModel.createRenderHostRoot(dummyBipedRoot, renderRoot, attachRenderRoot));
        this.renderRoot = renderRoot;
        this.rig = rig;
        this.partModelsByIndex = new class_630[rig.getPartCount()];
        this.translationToModelUnits = translationToModelUnits;
        this.useSafeConsumerForModelCommands = useSafeConsumerForModelCommands;
        // With renderRoot attached, the host's own biped parts are hidden. Without it, they keep
        // the visibility they were cloned with.
        if (attachRenderRoot) {
            this.hideBipedGeometry();
        }
        // The path and leaf indexes must be built before rig ids are resolved, because resolvePart
        // reads partsByPath and partsByLeaf.
        PoseableMappedModel.buildPathLookup("", renderRoot, this.partsByPath, this.parentByPart);
        for (Map.Entry<String, class_630> e : this.partsByPath.entrySet()) {
            String leaf = PoseableMappedModel.leafName(e.getKey());
            this.partsByLeaf.putIfAbsent(leaf, e.getValue());
        }
        // Index 0 is skipped. An unresolved id leaves a null slot and adds no reverse entry.
        for (int i = 1; i < rig.getPartCount(); ++i) {
            String id = rig.getPartId(i);
            this.partModelsByIndex[i] = this.resolvePart(id);
            if (this.partModelsByIndex[i] == null) continue;
            this.partIndicesByModel.put(this.partModelsByIndex[i], i);
        }
        this.mappedHead = this.resolvePart("head");
        this.mappedBody = this.resolvePart("body");
        this.mappedRightArm = this.resolvePart("right_arm");
        this.mappedLeftArm = this.resolvePart("left_arm");
        this.mappedRightLeg = this.resolvePart("right_leg");
        this.mappedLeftLeg = this.resolvePart("left_leg");
        // The snapshot is taken last, while parts still hold their loaded transforms and before
        // any pose is applied.
        this.cacheBaseTransforms(renderRoot);
    }

    public boolean shouldUseSafeConsumerForModelCommands() {
        return this.useSafeConsumerForModelCommands;
    }

    /**
     * Copies another instance's current rotation, origin, scale and visibility onto this one,
     * matching parts by path. Because every part is restored first, parts absent from the source
     * keep their base snapshot. This instance's own forced-hidden ids are then applied again and
     * the host parts resynced. A null source changes nothing.
     */
    public void syncTransformsFrom(PoseableMappedModel source) {
        if (source == null) {
            return;
        }
        // Without this reset, parts missing from the source would keep whatever pose the last pass
        // left on them.
        this.restoreBaseTransforms();
        this.renderRoot.field_3654 = source.renderRoot.field_3654;
        this.renderRoot.field_3675 = source.renderRoot.field_3675;
        this.renderRoot.field_3674 = source.renderRoot.field_3674;
        this.renderRoot.field_3657 = source.renderRoot.field_3657;
        this.renderRoot.field_3656 = source.renderRoot.field_3656;
        this.renderRoot.field_3655 = source.renderRoot.field_3655;
        this.renderRoot.field_37938 = source.renderRoot.field_37938;
        this.renderRoot.field_37939 = source.renderRoot.field_37939;
        this.renderRoot.field_37940 = source.renderRoot.field_37940;
        this.renderRoot.field_3665 = source.renderRoot.field_3665;
        this.renderRoot.field_38456 = source.renderRoot.field_38456;
        for (Map.Entry<String, class_630> e : this.partsByPath.entrySet()) {
            class_630 sourcePart = source.partsByPath.get(e.getKey());
            if (sourcePart == null) continue;
            class_630 targetPart = e.getValue();
            targetPart.field_3654 = sourcePart.field_3654;
            targetPart.field_3675 = sourcePart.field_3675;
            targetPart.field_3674 = sourcePart.field_3674;
            targetPart.field_3657 = sourcePart.field_3657;
            targetPart.field_3656 = sourcePart.field_3656;
            targetPart.field_3655 = sourcePart.field_3655;
            targetPart.field_37938 = sourcePart.field_37938;
            targetPart.field_37939 = sourcePart.field_37939;
            targetPart.field_37940 = sourcePart.field_37940;
            targetPart.field_3665 = sourcePart.field_3665;
            targetPart.field_38456 = sourcePart.field_38456;
        }
        this.applyForcedHiddenParts();
        this.syncCompatibilityBipedParts();
    }

    /**
     * Cloning first means attaching renderRoot never alters the caller's dummy tree. A null dummy
     * yields a null host root.
     */
    private static class_630 createRenderHostRoot(class_630 dummyBipedRoot, class_630 mappedRoot, boolean attachRenderRoot) {
        class_630 hostRoot = PoseableMappedModel.cloneModelPartTree(dummyBipedRoot);
        if (attachRenderRoot && hostRoot != null && mappedRoot != null) {
            PoseableMappedModel.attachRenderRoot(hostRoot, mappedRoot);
        }
        return hostRoot;
    }

    /**
     * Deep copy of the child structure that keeps keys and their order. Each clone gets a new list
     * holding the source's cuboid objects, plus the source's origin, rotation and field_3665. Null
     * keys and null children are dropped.
     */
    private static class_630 cloneModelPartTree(class_630 source) {
        if (source == null) {
            return null;
        }
        Map<String, class_630> sourceChildren = PoseableMappedModel.getChildrenMap(source);
        LinkedHashMap<String, class_630> clonedChildren = new LinkedHashMap<String, class_630>();
        if (sourceChildren != null) {
            for (Map.Entry<String, class_630> entry : sourceChildren.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                clonedChildren.put(entry.getKey(), PoseableMappedModel.cloneModelPartTree(entry.getValue()));
            }
        }
        class_630 cloned = new class_630(new ArrayList<class_630.class_628>(PoseableMappedModel.getOwnCuboids(source)), clonedChildren);
        cloned.field_3657 = source.field_3657;
        cloned.field_3656 = source.field_3656;
        cloned.field_3655 = source.field_3655;
        cloned.field_3654 = source.field_3654;
        cloned.field_3675 = source.field_3675;
        cloned.field_3674 = source.field_3674;
        cloned.field_3665 = source.field_3665;
        return cloned;
    }

    /**
     * Arms the one-shot skip that method_17087 consumes.
     */
    public void setSkipNextSetAngles(boolean skip) {
        this.skipNextSetAngles = skip;
    }

    /**
     * Pose pass for a render state. States other than PoseableEntityRenderState are ignored, and a
     * pending skip is consumed before any reset. The steps then run in a fixed order: restore, add
     * pose data, rebuild visibility, apply forced hides, apply special offsets and scaling, and
     * finally sync the host parts so they copy the final values.
     */
    @Override
    public void method_17087(class_10055 state) {
        if (!(state instanceof PoseableEntityRenderState)) {
            return;
        }
        PoseableEntityRenderState poseState = (PoseableEntityRenderState)state;
        if (this.skipNextSetAngles) {
            this.skipNextSetAngles = false;
            return;
        }
        // Every delta below is added to the snapshot, so without this reset the deltas would pile
        // up from one pass to the next.
        this.restoreBaseTransforms();
        for (int partIndex = 1; partIndex < this.rig.getPartCount(); ++partIndex) {
            class_630 part = this.partModelsByIndex[partIndex];
            if (part == null) continue;
            // Each part has three consecutive floats starting at base: pitch, yaw and roll in
            // poseData, and x, y and z in translationData.
            int base = this.rig.toDataIndex(partIndex, 0);
            // Skips a part whose slot runs past either array. For example, base 9 with arrays of
            // length 11 needs index 11, so it is skipped.
            if (base < 0 || base + 2 >= poseState.poseData.length || base + 2 >= poseState.translationData.length) continue;
            // Pitch and yaw are applied negated and roll as given, the same convention
            // getCurrentTransform uses. For example, pose data 0.3, 0.2 and 0.1 adds -0.3, -0.2
            // and +0.1 radians.
            part.field_3654 += -poseState.poseData[base];
            part.field_3675 += -poseState.poseData[base + 1];
            part.field_3674 += poseState.poseData[base + 2];
            // Translations are multiplied by translationToModelUnits, so 0.25 at the default 16
            // moves the origin by 4 units.
            part.field_3657 += poseState.translationData[base] * this.translationToModelUnits;
            part.field_3656 += poseState.translationData[base + 1] * this.translationToModelUnits;
            part.field_3655 += poseState.translationData[base + 2] * this.translationToModelUnits;
        }
        // Visibility is rebuilt from the entity filter first, because setVisibleParts and
        // setAllPartsVisible overwrite every flag. The arm and forced hides must come after it, or
        // the filter would undo them.
        this.applyEntityVisibilityFilter(poseState.entityId);
        this.applyArmModeVisibility(poseState);
        this.applyForcedHiddenParts();
        // Special offsets and scaling run after the pose deltas, so they add to the posed values
        // instead of being replaced by them.
        this.applyEndermanAngerPose(poseState);
        this.applySpecialScaling(poseState);
        this.syncCompatibilityBipedParts();
    }

    /**
     * Applies only to models that have a combined arms part as well as separate left and right
     * arms. armMode 1 keeps the combined part and hides the separate arms and both hand item
     * parts; any other value hides arms. It only clears flags, so it never makes a part visible.
     */
    private void applyArmModeVisibility(PoseableEntityRenderState poseState) {
        boolean hasFoldedAndSeparateArms = this.resolvePart("arms") != null && this.resolvePart("right_arm") != null && this.resolvePart("left_arm") != null;
        if (!hasFoldedAndSeparateArms) {
            return;
        }
        if (poseState.armMode == 1) {
            this.hidePart("right_arm");
            this.hidePart("left_arm");
            this.hidePart("right_hand_item");
            this.hidePart("left_hand_item");
        } else {
            this.hidePart("arms");
        }
    }

    /**
     * A happy ghast variant wearing a harness item has its body scaled to 0.9375, which is 15/16,
     * on all three axes. Otherwise the body keeps its snapshot scale, which restoreBaseTransforms
     * has just reset.
     */
    private void applySpecialScaling(PoseableEntityRenderState poseState) {
        if (this.mappedBody == null) {
            return;
        }
        if (SpecialMobEquipmentHelper.isHappyGhast(poseState.featureModelType, poseState.npcVariant) && SpecialMobEquipmentHelper.isHarnessItem(poseState.equippedBodyStack)) {
            this.mappedBody.field_37938 = 0.9375f;
            this.mappedBody.field_37939 = 0.9375f;
            this.mappedBody.field_37940 = 0.9375f;
        }
    }

    /**
     * For the enderman model type when angered, the head origin Y drops by 5 units, the hat origin
     * Y rises by 5, and the jaw pitch grows by 0.35 radians. Any of these parts that is missing is
     * skipped.
     */
    private void applyEndermanAngerPose(PoseableEntityRenderState poseState) {
        if (poseState.featureModelType != NpcModelType.ENDERMAN.id() || !poseState.angered) {
            return;
        }
        class_630 head = this.resolvePart("head");
        class_630 hat = this.resolvePart("hat");
        class_630 jaw = this.resolvePart("jaw");
        if (head != null) {
            head.field_3656 -= 5.0f;
        }
        if (hat != null) {
            hat.field_3656 += 5.0f;
        }
        if (jaw != null) {
            jaw.field_3654 += 0.35f;
        }
    }

    /**
     * Applies the mapped arm's full parent chain to matrices. field_6182 selects left_arm and any
     * other value selects right_arm. When matrices is null or the arm cannot be resolved under
     * renderRoot, the superclass handles the call, and applyPartTransform has left matrices
     * untouched. For the vex model type it then scales by 0.55 and shifts x by plus or minus 3/64
     * (plus for field_6183), y by -5/32 and z by 5/64.
     */
    @Override
    public void method_72852(class_10034 state, class_1306 arm, class_4587 matrices) {
        if (matrices == null) {
            super.method_72852(state, arm, matrices);
            return;
        }
        String armPartId = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
        if (!this.applyPartTransform(matrices, armPartId)) {
            super.method_72852(state, arm, matrices);
            return;
        }
        if (state instanceof PoseableEntityRenderState) {
            PoseableEntityRenderState poseState = (PoseableEntityRenderState)state;
            if (poseState.npcModelType == NpcModelType.VEX.id()) {
                boolean right = arm == class_1306.field_6183;
                matrices.method_22905(0.55f, 0.55f, 0.55f);
                matrices.method_46416(right ? 0.046875f : -0.046875f, -0.15625f, 0.078125f);
            }
        }
    }

    /**
     * Copies the final mapped pose onto the host's inherited parts. field_3398 and field_3394 both
     * follow the mapped head.
     */
    private void syncCompatibilityBipedParts() {
        PoseableMappedModel.syncCompatibilityPart(this.field_3398, this.mappedHead);
        PoseableMappedModel.syncCompatibilityPart(this.field_3394, this.mappedHead);
        PoseableMappedModel.syncCompatibilityPart(this.field_3391, this.mappedBody);
        PoseableMappedModel.syncCompatibilityPart(this.field_3401, this.mappedRightArm);
        PoseableMappedModel.syncCompatibilityPart(this.field_27433, this.mappedLeftArm);
        PoseableMappedModel.syncCompatibilityPart(this.field_3392, this.mappedRightLeg);
        PoseableMappedModel.syncCompatibilityPart(this.field_3397, this.mappedLeftLeg);
    }

    /**
     * Copies rotation and origin but not scale, and forces the host part hidden so it never draws
     * alongside the mapped geometry. Does nothing when either side is null.
     */
    private static void syncCompatibilityPart(class_630 compatibilityPart, class_630 mappedPart) {
        if (compatibilityPart == null || mappedPart == null) {
            return;
        }
        compatibilityPart.field_3654 = mappedPart.field_3654;
        compatibilityPart.field_3675 = mappedPart.field_3675;
        compatibilityPart.field_3674 = mappedPart.field_3674;
        compatibilityPart.field_3657 = mappedPart.field_3657;
        compatibilityPart.field_3656 = mappedPart.field_3656;
        compatibilityPart.field_3655 = mappedPart.field_3655;
        compatibilityPart.field_3665 = false;
    }

    /**
     * Recursive snapshot of the whole subtree, root included.
     */
    private void cacheBaseTransforms(class_630 root) {
        this.baseTransforms.put(root, new BaseTransform(root));
        for (class_630 child : PoseableMappedModel.getChildren(root)) {
            this.cacheBaseTransforms(child);
        }
    }

    /**
     * Resets rotation, origin and scale of every snapshotted part. Visibility is left alone; the
     * callers rebuild it afterwards.
     */
    private void restoreBaseTransforms() {
        for (Map.Entry<class_630, BaseTransform> entry : this.baseTransforms.entrySet()) {
            class_630 part = entry.getKey();
            BaseTransform base = entry.getValue();
            part.field_3654 = base.pitch;
            part.field_3675 = base.yaw;
            part.field_3674 = base.roll;
            part.field_3657 = base.originX;
            part.field_3656 = base.originY;
            part.field_3655 = base.originZ;
            part.field_37938 = base.xScale;
            part.field_37939 = base.yScale;
            part.field_37940 = base.zScale;
        }
    }

    /**
     * Reads child parts through the accessor mixin. Any Throwable, such as a failed cast when the
     * mixin is absent, falls back to reflection. A part with no children gives an empty list,
     * never null.
     */
    private static Collection<class_630> getChildren(class_630 part) {
        try {
            Map<String, class_630> children = ((ModelPartAccessor)part).posely_getChildren();
            if (children == null || children.isEmpty()) {
                return Collections.emptyList();
            }
            return children.values();
        }
        catch (Throwable t) {
            return PoseableMappedModel.getChildrenReflection(part);
        }
    }

    /**
     * Returns the values of the first declared Map field that is non-empty and whose first value
     * is a class_630. For a childless part nothing matches and an empty list is returned. Errors
     * are swallowed and also give the empty list.
     */
    private static Collection<class_630> getChildrenReflection(class_630 part) {
        try {
            for (Field f : class_630.class.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                Object raw = f.get(part);
                if (!(raw instanceof Map) || ((Map)raw).isEmpty()) continue;
                Object firstValue = ((Map)raw).values().iterator().next();
                if (!(firstValue instanceof class_630)) continue;
                return ((Map)raw).values();
            }
        }
        catch (Throwable t) {
        }
        return Collections.emptyList();
    }

    /**
     * Unlike getChildren, this can return null when neither the accessor nor reflection finds a
     * children map, so callers must check for null.
     */
    private static Map<String, class_630> getChildrenMap(class_630 part) {
        try {
            return ((ModelPartAccessor)part).posely_getChildren();
        }
        catch (Throwable t) {
            return PoseableMappedModel.getChildrenMapReflection(part);
        }
    }

    /**
     * Picks the first Map field that is either empty or has a String first key and a class_630
     * first value. replaceChildrenMap uses the same rule, so both address the same field.
     */
    private static Map<String, class_630> getChildrenMapReflection(class_630 part) {
        try {
            for (Field f : class_630.class.getDeclaredFields()) {
                Object firstVal;
                Object firstKey;
                if (!Map.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                Object raw = f.get(part);
                if (!(raw instanceof Map)) continue;
                if (((Map)raw).isEmpty()) {
                    return (Map)raw;
                }
                firstKey = ((Map)raw).keySet().iterator().next();
                firstVal = ((Map)raw).values().iterator().next();
                if (!(firstKey instanceof String) || !(firstVal instanceof class_630)) continue;
                return (Map)raw;
            }
            return null;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Inserts renderRoot under MAPPED_ROOT_ID. A null children map means the host root cannot be
     * reached, and nothing is attached.
     */
    private static void attachRenderRoot(class_630 bipedRoot, class_630 mappedRoot) {
        Map<String, class_630> children = PoseableMappedModel.getChildrenMap(bipedRoot);
        if (children == null) {
            return;
        }
        try {
            children.put(MAPPED_ROOT_ID, mappedRoot);
        }
        catch (UnsupportedOperationException ex) {
            // Children map is immutable: swap in a mutable copy that includes the mapped root
            LinkedHashMap<String, class_630> mutable = new LinkedHashMap<String, class_630>(children);
            mutable.put(MAPPED_ROOT_ID, mappedRoot);
            PoseableMappedModel.replaceChildrenMap(bipedRoot, mutable);
        }
    }

    /**
     * Writes the replacement into the field chosen by the same rule as getChildrenMapReflection.
     * On failure the part is left unchanged and no signal is given.
     */
    private static void replaceChildrenMap(class_630 part, Map<String, class_630> replacement) {
        try {
            for (Field f : class_630.class.getDeclaredFields()) {
                Object firstVal;
                Object firstKey;
                if (!Map.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                Object raw = f.get(part);
                if (!(raw instanceof Map)) continue;
                if (((Map)raw).isEmpty()) {
                    f.set(part, replacement);
                    return;
                }
                firstKey = ((Map)raw).keySet().iterator().next();
                firstVal = ((Map)raw).values().iterator().next();
                if (!(firstKey instanceof String) || !(firstVal instanceof class_630)) continue;
                f.set(part, replacement);
                return;
            }
        }
        catch (Throwable t) {
        }
    }

    /**
     * Swaps a part's cuboid list and returns the previous list so it can be put back later.
     * Returns null, having changed nothing, when no suitable field exists or access fails. The
     * field is found by name first; otherwise it is the first List field that is empty or holds
     * class_628 items on the part passed in on that first call.
     */
    static List<class_630.class_628> replaceCuboids(class_630 part, List<class_630.class_628> replacement) {
        try {
            if (!cuboidFieldResolved) {
                cuboidFieldResolved = true;
                try {
                    cuboidField = class_630.class.getDeclaredField("cuboids");
                    cuboidField.setAccessible(true);
                }
                catch (NoSuchFieldException ex) {
                    for (Field f : class_630.class.getDeclaredFields()) {
                        if (!List.class.isAssignableFrom(f.getType())) continue;
                        f.setAccessible(true);
                        Object raw = f.get(part);
                        if (!(raw instanceof List) || !((List)raw).isEmpty() && !(((List)raw).get(0) instanceof class_630.class_628)) continue;
                        cuboidField = f;
                        break;
                    }
                }
            }
            if (cuboidField == null) {
                return null;
            }
            List old = (List)cuboidField.get(part);
            cuboidField.set(part, replacement);
            return old;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Overload that collects parent links into a throwaway map.
     */
    private static void buildPathLookup(String path, class_630 parent, Map<String, class_630> out) {
        PoseableMappedModel.buildPathLookup(path, parent, out, new IdentityHashMap<class_630, class_630>());
    }

    /**
     * Depth-first: each child is recorded before its own children, so root, body, arm yields body
     * and then body/arm. Top-level keys have no leading slash because the path starts empty.
     * putIfAbsent keeps the first part recorded for a repeated path.
     */
    private static void buildPathLookup(String path, class_630 parent, Map<String, class_630> out, Map<class_630, class_630> parentByPart) {
        Map<String, class_630> children = PoseableMappedModel.getChildrenMap(parent);
        if (children == null || children.isEmpty()) {
            return;
        }
        for (Map.Entry<String, class_630> e : children.entrySet()) {
            String key = e.getKey();
            class_630 child = e.getValue();
            if (key == null || child == null) continue;
            String childPath = path.isEmpty() ? key : path + "/" + key;
            out.putIfAbsent(childPath, child);
            parentByPart.put(child, parent);
            PoseableMappedModel.buildPathLookup(childPath, child, out, parentByPart);
        }
    }

    /**
     * Axis-aligned bounds of one rig part's hit geometry in the part's own frame. The part's own
     * transform is not applied; only its children's live transforms are. Returns null for index 0,
     * an out-of-range index, an unresolved slot, no vertices or non-finite extents. Each half
     * extent is at least 0.01, so a flat part whose y runs from 0 to 0 still gets 0.01.
     */
    public DynamicPartBounds computeDynamicPartBounds(int partIndex) {
        if (partIndex <= 0 || partIndex >= this.partModelsByIndex.length) {
            return null;
        }
        class_630 target = this.partModelsByIndex[partIndex];
        if (target == null) {
            return null;
        }
        LinkedHashSet<Vector3f> vertices = new LinkedHashSet<Vector3f>();
        // Starts from an identity stack. Registered child parts are left out because each one is a
        // hit target of its own.
        this.collectLocalHitboxVertices(target, target, new class_4587(), vertices);
        if (vertices.isEmpty()) {
            return null;
        }
        // Worked example: x values of -0.25 and 0.25 give a center of 0 and a half extent of 0.25.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (Vector3f v : vertices) {
            if (v.x < minX) {
                minX = v.x;
            }
            if (v.y < minY) {
                minY = v.y;
            }
            if (v.z < minZ) {
                minZ = v.z;
            }
            if (v.x > maxX) {
                maxX = v.x;
            }
            if (v.y > maxY) {
                maxY = v.y;
            }
            if (!(v.z > maxZ)) continue;
            maxZ = v.z;
        }
        // A NaN coordinate fails every comparison, so if every vertex is NaN the minimum stays
        // infinite and this returns null.
        if (!Float.isFinite(minX) || !Float.isFinite(maxX) || maxX < minX || !Float.isFinite(minY) || !Float.isFinite(maxY) || maxY < minY || !Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ < minZ) {
            return null;
        }
        Vector3f centerOffset = new Vector3f((minX + maxX) * 0.5f, (minY + maxY) * 0.5f, (minZ + maxZ) * 0.5f);
        Vector3f halfExtents = new Vector3f(Math.max(0.01f, (maxX - minX) * 0.5f), Math.max(0.01f, (maxY - minY) * 0.5f), Math.max(0.01f, (maxZ - minZ) * 0.5f));
        return new DynamicPartBounds(centerOffset, halfExtents);
    }

    /**
     * Same as the overload above, but child transforms come from getCurrentTransform, the snapshot
     * plus this entity's pose data. The result therefore does not depend on the last pose pass.
     * Scale is not applied.
     */
    public DynamicPartBounds computeDynamicPartBounds(PoseableEntity entity, int partIndex) {
        if (entity == null || partIndex <= 0 || partIndex >= this.partModelsByIndex.length) {
            return null;
        }
        class_630 target = this.partModelsByIndex[partIndex];
        if (target == null) {
            return null;
        }
        LinkedHashSet<Vector3f> vertices = new LinkedHashSet<Vector3f>();
        this.collectLocalHitboxVertices(entity, target, target, new class_4587(), vertices);
        if (vertices.isEmpty()) {
            return null;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (Vector3f v : vertices) {
            if (v.x < minX) {
                minX = v.x;
            }
            if (v.y < minY) {
                minY = v.y;
            }
            if (v.z < minZ) {
                minZ = v.z;
            }
            if (v.x > maxX) {
                maxX = v.x;
            }
            if (v.y > maxY) {
                maxY = v.y;
            }
            if (!(v.z > maxZ)) continue;
            maxZ = v.z;
        }
        if (!Float.isFinite(minX) || !Float.isFinite(maxX) || maxX < minX || !Float.isFinite(minY) || !Float.isFinite(maxY) || maxY < minY || !Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ < minZ) {
            return null;
        }
        Vector3f centerOffset = new Vector3f((minX + maxX) * 0.5f, (minY + maxY) * 0.5f, (minZ + maxZ) * 0.5f);
        Vector3f halfExtents = new Vector3f(Math.max(0.01f, (maxX - minX) * 0.5f), Math.max(0.01f, (maxY - minY) * 0.5f), Math.max(0.01f, (maxZ - minZ) * 0.5f));
        return new DynamicPartBounds(centerOffset, halfExtents);
    }

    /**
     * Bounds of the whole mapped tree, renderRoot's transform included, using live fields. Every
     * part counts, regardless of visibility or registration.
     */
    public DynamicPartBounds computeRenderRootBounds() {
        LinkedHashSet<Vector3f> vertices = new LinkedHashSet<Vector3f>();
        this.collectSubtreeVertices(this.renderRoot, new class_4587(), vertices);
        if (vertices.isEmpty()) {
            return null;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (Vector3f v : vertices) {
            if (v.x < minX) {
                minX = v.x;
            }
            if (v.y < minY) {
                minY = v.y;
            }
            if (v.z < minZ) {
                minZ = v.z;
            }
            if (v.x > maxX) {
                maxX = v.x;
            }
            if (v.y > maxY) {
                maxY = v.y;
            }
            if (!(v.z > maxZ)) continue;
            maxZ = v.z;
        }
        if (!Float.isFinite(minX) || !Float.isFinite(maxX) || maxX < minX || !Float.isFinite(minY) || !Float.isFinite(maxY) || maxY < minY || !Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ < minZ) {
            return null;
        }
        return new DynamicPartBounds(new Vector3f((minX + maxX) * 0.5f, (minY + maxY) * 0.5f, (minZ + maxZ) * 0.5f), new Vector3f(Math.max(0.01f, (maxX - minX) * 0.5f), Math.max(0.01f, (maxY - minY) * 0.5f), Math.max(0.01f, (maxZ - minZ) * 0.5f)));
    }

    /**
     * Bounds of a part's hit geometry as rendered, expressed in pose space. The full chain from
     * renderRoot to the target is applied with scale, and vertices are collected with scale. Each
     * vertex then goes through toPoseLocal before the minimum and maximum are taken.
     */
    public PoseSpaceBounds computeRenderedPoseSpaceBounds(PoseableEntity entity, int partIndex) {
        if (entity == null || partIndex <= 0 || partIndex >= this.partModelsByIndex.length) {
            return null;
        }
        class_630 target = this.partModelsByIndex[partIndex];
        if (target == null) {
            return null;
        }
        List<class_630> chain = this.getPartChain(target);
        if (chain == null) {
            return null;
        }
        LinkedHashSet<Vector3f> renderVertices = new LinkedHashSet<Vector3f>();
        class_4587 matrices = new class_4587();
        // The chain runs from the target to renderRoot, so iterating backwards applies renderRoot
        // first and the target last.
        for (int i = chain.size() - 1; i >= 0; --i) {
            this.applyCurrentTransform(matrices, entity, chain.get(i), true, true, true);
        }
        this.collectRenderedHitboxVertices(entity, target, target, matrices, renderVertices);
        if (renderVertices.isEmpty()) {
            return null;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (Vector3f renderVertex : renderVertices) {
            // The mapping only flips x and y and shifts y, so the box stays axis-aligned in pose
            // space. For example, render (0.25, 0.5, 0) becomes pose (-0.25, 1.0, 0).
            Vector3f poseVertex = PoseableMappedModel.toPoseLocal(renderVertex);
            if (poseVertex.x < minX) {
                minX = poseVertex.x;
            }
            if (poseVertex.y < minY) {
                minY = poseVertex.y;
            }
            if (poseVertex.z < minZ) {
                minZ = poseVertex.z;
            }
            if (poseVertex.x > maxX) {
                maxX = poseVertex.x;
            }
            if (poseVertex.y > maxY) {
                maxY = poseVertex.y;
            }
            if (!(poseVertex.z > maxZ)) continue;
            maxZ = poseVertex.z;
        }
        if (!Float.isFinite(minX) || !Float.isFinite(maxX) || maxX < minX || !Float.isFinite(minY) || !Float.isFinite(maxY) || maxY < minY || !Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ < minZ) {
            return null;
        }
        return new PoseSpaceBounds(new Vector3f((minX + maxX) * 0.5f, (minY + maxY) * 0.5f, (minZ + maxZ) * 0.5f), new Vector3f(Math.max(0.01f, (maxX - minX) * 0.5f), Math.max(0.01f, (maxY - minY) * 0.5f), Math.max(0.01f, (maxZ - minZ) * 0.5f)));
    }

    /**
     * True when any part from the target up to renderRoot has a current scale that differs from 1
     * by more than 1e-5 on some axis, such as a body at 0.9375. An invalid index or a chain that
     * does not reach renderRoot gives false.
     */
    public boolean hasScaledTransformChain(PoseableEntity entity, int partIndex) {
        if (entity == null || partIndex <= 0 || partIndex >= this.partModelsByIndex.length) {
            return false;
        }
        class_630 target = this.partModelsByIndex[partIndex];
        if (target == null) {
            return false;
        }
        List<class_630> chain = this.getPartChain(target);
        if (chain == null) {
            return false;
        }
        for (int i = chain.size() - 1; i >= 0; --i) {
            CurrentTransform transform = this.getCurrentTransform(entity, chain.get(i));
            if (!(Math.abs(transform.xScale - 1.0f) > 1.0E-5f) && !(Math.abs(transform.yScale - 1.0f) > 1.0E-5f) && !(Math.abs(transform.zScale - 1.0f) > 1.0E-5f)) continue;
            return true;
        }
        return false;
    }

    /**
     * World position of the part's pivot: the pose-space pivot times the effective scale, rotated
     * by the root rotation, then added to the point that method_73189 returns. For example, pivot
     * (0, 1, 0) at scale 2 with identity rotation lands 2 units above that point. Null when the
     * pivot is unavailable.
     */
    public class_243 getPartPivotWorld(PoseableEntity entity, int partIndex) {
        Vector3f pivotLocal = this.getPartPivotLocal(entity, partIndex);
        if (pivotLocal == null) {
            return null;
        }
        float scale = PoseTransforms.getEffectiveScale(entity);
        Vector3f local = new Vector3f(pivotLocal).mul(scale);
        PoseTransforms.getRootRotation(entity).transform(local);
        class_243 entityPos = entity.method_73189();
        return entityPos.method_1031((double)local.x, (double)local.y, (double)local.z);
    }

    /**
     * Unit axes of the part's frame in pose space. Ancestors contribute translation and rotation;
     * the target contributes only rotation. No scale is applied, and normalizing removes any
     * change in length.
     */
    public PoseAxes getPartAxesPoseSpace(PoseableEntity entity, int partIndex) {
        if (entity == null || partIndex <= 0 || partIndex >= this.partModelsByIndex.length) {
            return null;
        }
        class_630 target = this.partModelsByIndex[partIndex];
        if (target == null) {
            return null;
        }
        List<class_630> chain = this.getPartChain(target);
        if (chain == null) {
            return null;
        }
        class_4587 matrices = new class_4587();
        for (int i = chain.size() - 1; i >= 1; --i) {
            this.applyCurrentTransform(matrices, entity, chain.get(i), true, true);
        }
        this.applyCurrentTransform(matrices, entity, chain.get(0), false, true);
        // transformDirection ignores translation, so only the accumulated rotation shapes these
        // axes.
        Vector3f axisX = matrices.method_23760().method_23761().transformDirection(new Vector3f(1.0f, 0.0f, 0.0f));
        Vector3f axisY = matrices.method_23760().method_23761().transformDirection(new Vector3f(0.0f, 1.0f, 0.0f));
        Vector3f axisZ = matrices.method_23760().method_23761().transformDirection(new Vector3f(0.0f, 0.0f, 1.0f));
        // toPoseOffset flips x and y, the direction-only part of the render-to-pose mapping.
        axisX = PoseableMappedModel.toPoseOffset(axisX).normalize();
        axisY = PoseableMappedModel.toPoseOffset(axisY).normalize();
        axisZ = PoseableMappedModel.toPoseOffset(axisZ).normalize();
        return new PoseAxes(axisX, axisY, axisZ);
    }

    /**
     * Pose-space position of the part's pivot. Ancestors apply translation, rotation and scale;
     * the target applies only its translation, because its own rotation and scale turn geometry
     * around the pivot without moving the pivot. Transforming the zero vector then yields the
     * pivot in render space.
     */
    public Vector3f getPartPivotLocal(PoseableEntity entity, int partIndex) {
        if (entity == null || partIndex <= 0 || partIndex >= this.partModelsByIndex.length) {
            return null;
        }
        class_630 target = this.partModelsByIndex[partIndex];
        if (target == null) {
            return null;
        }
        List<class_630> chain = this.getPartChain(target);
        if (chain == null) {
            return null;
        }
        class_4587 matrices = new class_4587();
        for (int i = chain.size() - 1; i >= 1; --i) {
            this.applyCurrentTransform(matrices, entity, chain.get(i), true, true, true);
        }
        this.applyCurrentTransform(matrices, entity, chain.get(0), true, false);
        Vector3f pivotModel = new Vector3f();
        matrices.method_23760().method_23761().transformPosition(pivotModel);
        return PoseableMappedModel.toPoseLocal(pivotModel);
    }

    /**
     * Product of ancestor rotations between the target and renderRoot, with both ends excluded,
     * read from live fields and multiplied outermost first. A part directly under renderRoot gets
     * identity; a chain that does not reach renderRoot gives null.
     */
    public Quaternionf getFullParentChainRotation(int partIndex) {
        if (partIndex <= 0 || partIndex >= this.partModelsByIndex.length) {
            return null;
        }
        class_630 target = this.partModelsByIndex[partIndex];
        if (target == null) {
            return null;
        }
        ArrayList<class_630> ancestors = new ArrayList<class_630>();
        class_630 cursor = this.parentByPart.get(target);
        while (cursor != null && cursor != this.renderRoot) {
            ancestors.add(cursor);
            cursor = this.parentByPart.get(cursor);
        }
        if (cursor != this.renderRoot) {
            return null;
        }
        Quaternionf out = new Quaternionf();
        for (int i = ancestors.size() - 1; i >= 0; --i) {
            class_630 p = ancestors.get(i);
            out.mul(PoseableMappedModel.modelPartRotation(p.field_3654, p.field_3675, p.field_3674));
        }
        return out;
    }

    /**
     * Same product built from getCurrentTransform, so it reflects this entity's pose data instead
     * of the last pose pass.
     */
    public Quaternionf getFullParentChainRotation(PoseableEntity entity, int partIndex) {
        if (entity == null || partIndex <= 0 || partIndex >= this.partModelsByIndex.length) {
            return null;
        }
        class_630 target = this.partModelsByIndex[partIndex];
        if (target == null) {
            return null;
        }
        ArrayList<class_630> ancestors = new ArrayList<class_630>();
        class_630 cursor = this.parentByPart.get(target);
        while (cursor != null && cursor != this.renderRoot) {
            ancestors.add(cursor);
            cursor = this.parentByPart.get(cursor);
        }
        if (cursor != this.renderRoot) {
            return null;
        }
        Quaternionf out = new Quaternionf();
        for (int i = ancestors.size() - 1; i >= 0; --i) {
            CurrentTransform transform = this.getCurrentTransform(entity, ancestors.get(i));
            out.mul(PoseableMappedModel.modelPartRotation(transform.pitch, transform.yaw, transform.roll));
        }
        return out;
    }

    /**
     * The target's own current rotation, converted to pose space.
     */
    public Quaternionf getPartRotationPoseSpace(PoseableEntity entity, int partIndex) {
        if (entity == null || partIndex <= 0 || partIndex >= this.partModelsByIndex.length) {
            return null;
        }
        class_630 target = this.partModelsByIndex[partIndex];
        if (target == null) {
            return null;
        }
        CurrentTransform transform = this.getCurrentTransform(entity, target);
        return PoseableMappedModel.toPoseSpaceRotation(PoseableMappedModel.modelPartRotation(transform.pitch, transform.yaw, transform.roll));
    }

    /**
     * Parent chain rotation built from current transforms, converted to pose space.
     */
    public Quaternionf getFullParentChainRotationPoseSpace(PoseableEntity entity, int partIndex) {
        if (entity == null || partIndex <= 0 || partIndex >= this.partModelsByIndex.length) {
            return null;
        }
        class_630 target = this.partModelsByIndex[partIndex];
        if (target == null) {
            return null;
        }
        ArrayList<class_630> ancestors = new ArrayList<class_630>();
        class_630 cursor = this.parentByPart.get(target);
        while (cursor != null && cursor != this.renderRoot) {
            ancestors.add(cursor);
            cursor = this.parentByPart.get(cursor);
        }
        if (cursor != this.renderRoot) {
            return null;
        }
        Quaternionf out = new Quaternionf();
        for (int i = ancestors.size() - 1; i >= 0; --i) {
            CurrentTransform transform = this.getCurrentTransform(entity, ancestors.get(i));
            out.mul(PoseableMappedModel.modelPartRotation(transform.pitch, transform.yaw, transform.roll));
        }
        return PoseableMappedModel.toPoseSpaceRotation(out);
    }

    /**
     * The conversion is a conjugation, so converting parent and local separately and multiplying
     * them equals converting the product: B P B^-1 times B L B^-1 is B P L B^-1. mul changes and
     * returns parent, which was made fresh for this call.
     */
    public Quaternionf getFullPartRotationPoseSpace(PoseableEntity entity, int partIndex) {
        Quaternionf parent = this.getFullParentChainRotationPoseSpace(entity, partIndex);
        Quaternionf local = this.getPartRotationPoseSpace(entity, partIndex);
        if (parent == null || local == null) {
            return null;
        }
        return parent.mul(local);
    }

    /**
     * Raycast against rendered geometry, with no extra pose-space transform.
     */
    public double raycastPart(PoseableEntity entity, int partIndex, class_243 rayOrigin, class_243 rayDir) {
        return this.raycastPart(entity, partIndex, rayOrigin, rayDir, null);
    }

    /**
     * Distance along the ray to the nearest hit on the part's hit geometry, or -1 on a miss or
     * invalid input. Without poseSpaceTransform the rendered chain is tested. With it, the
     * pose-space pivot and axes are first moved by that matrix and the ray is expressed in the
     * part's local frame. The local distance is multiplied by the effective scale, so 0.5 at scale
     * 2 returns 1.0, because the ray was divided by that scale.
     */
    public double raycastPart(PoseableEntity entity, int partIndex, class_243 rayOrigin, class_243 rayDir, Matrix4f poseSpaceTransform) {
        if (entity == null || partIndex <= 0 || partIndex >= this.partModelsByIndex.length) {
            return -1.0;
        }
        class_630 target = this.partModelsByIndex[partIndex];
        if (target == null) {
            return -1.0;
        }
        if (poseSpaceTransform == null) {
            return this.raycastRenderedPartGeometry(entity, partIndex, target, rayOrigin, rayDir);
        }
        Vector3f pivot = this.getPartPivotLocal(entity, partIndex);
        PoseAxes axes = this.getPartAxesPoseSpace(entity, partIndex);
        if (poseSpaceTransform != null) {
            if (pivot == null || axes == null) {
                return -1.0;
            }
            pivot = poseSpaceTransform.transformPosition(new Vector3f(pivot));
            axes = new PoseAxes(poseSpaceTransform.transformDirection(new Vector3f(axes.x)).normalize(), poseSpaceTransform.transformDirection(new Vector3f(axes.y)).normalize(), poseSpaceTransform.transformDirection(new Vector3f(axes.z)).normalize());
        }
        LocalRay localRay = this.toPartLocalRay(entity, pivot, axes, rayOrigin, rayDir);
        if (localRay == null) {
            return -1.0;
        }
        // Geometry is walked from an identity stack because the ray is already in the part's
        // frame.
        double localT = this.raycastLocalPartGeometry(entity, target, target, new class_4587(), localRay.origin(), localRay.direction());
        if (localT < 0.0) {
            return -1.0;
        }
        float scale = PoseTransforms.getEffectiveScale(entity);
        return scale > 0.0f ? localT * (double)scale : -1.0;
    }

    /**
     * Moves the ray into renderRoot space, rebuilds the full scaled chain down to the target and
     * tests its hit geometry there. The distance is multiplied back by the effective scale; a
     * scale of 0 or less gives -1.
     */
    private double raycastRenderedPartGeometry(PoseableEntity entity, int partIndex, class_630 target, class_243 rayOrigin, class_243 rayDir) {
        LocalRay renderRay = this.toRenderRootRay(entity, rayOrigin, rayDir);
        if (renderRay == null) {
            return -1.0;
        }
        List<class_630> chain = this.getPartChain(target);
        if (chain == null) {
            return -1.0;
        }
        class_4587 matrices = new class_4587();
        for (int i = chain.size() - 1; i >= 0; --i) {
            this.applyCurrentTransform(matrices, entity, chain.get(i), true, true, true);
        }
        double renderT = this.raycastRenderedHitboxGeometry(entity, target, target, matrices, renderRay.origin(), renderRay.direction());
        if (renderT < 0.0) {
            return -1.0;
        }
        float scale = PoseTransforms.getEffectiveScale(entity);
        return scale > 0.0f ? renderT * (double)scale : -1.0;
    }

    /**
     * Ordered from the target to renderRoot. Null when walking the parents never reaches
     * renderRoot.
     */
    private List<class_630> getPartChain(class_630 target) {
        ArrayList<class_630> chain = new ArrayList<class_630>();
        class_630 cursor = target;
        while (cursor != null && cursor != this.renderRoot) {
            chain.add(cursor);
            cursor = this.parentByPart.get(cursor);
        }
        if (cursor != this.renderRoot) {
            return null;
        }
        chain.add(this.renderRoot);
        return chain;
    }

    /**
     * Undoes the pose-to-world mapping: subtract the entity point, divide by scale, undo the root
     * rotation with its conjugate, then apply toRenderLocal. The direction skips the division and
     * is normalized so distances stay comparable. A scale of 0 or less would divide by zero or
     * mirror the ray, so it returns null.
     */
    private LocalRay toRenderRootRay(PoseableEntity entity, class_243 rayOrigin, class_243 rayDir) {
        if (entity == null || rayDir == null) {
            return null;
        }
        float scale = PoseTransforms.getEffectiveScale(entity);
        if (scale <= 0.0f) {
            return null;
        }
        Quaternionf inverseRootRotation = new Quaternionf(PoseTransforms.getRootRotation(entity)).conjugate();
        class_243 relativeOrigin = rayOrigin.method_1020(entity.method_73189());
        Vector3f poseOrigin = new Vector3f((float)(relativeOrigin.field_1352 / (double)scale), (float)(relativeOrigin.field_1351 / (double)scale), (float)(relativeOrigin.field_1350 / (double)scale));
        inverseRootRotation.transform(poseOrigin);
        Vector3f poseDirection = new Vector3f((float)rayDir.field_1352, (float)rayDir.field_1351, (float)rayDir.field_1350);
        inverseRootRotation.transform(poseDirection).normalize();
        Vector3f renderOrigin = PoseableMappedModel.toRenderLocal(poseOrigin);
        Vector3f renderDirection = PoseableMappedModel.toRenderOffset(poseDirection).normalize();
        return new LocalRay(new class_243(renderOrigin.x, renderOrigin.y, renderOrigin.z), new class_243(renderDirection.x, renderDirection.y, renderDirection.z));
    }

    /**
     * Snapshot plus this entity's pose data, plus fixed offsets while sneaking. Live fields are
     * read only when the part has no snapshot. Pitch and yaw subtract pose data and roll adds it,
     * matching method_17087. Sneak offsets match rig ids without regard to case, so Body gets 0.5
     * more radians of pitch and 3.2 more units of origin Y.
     */
    private CurrentTransform getCurrentTransform(PoseableEntity entity, class_630 part) {
        BaseTransform base = this.baseTransforms.get(part);
        if (base == null) {
            return new CurrentTransform(part.field_3654, part.field_3675, part.field_3674, part.field_3657, part.field_3656, part.field_3655, part.field_37938, part.field_37939, part.field_37940);
        }
        float pitch = base.pitch;
        float yaw = base.yaw;
        float roll = base.roll;
        float originX = base.originX;
        float originY = base.originY;
        float originZ = base.originZ;
        float xScale = base.xScale;
        float yScale = base.yScale;
        float zScale = base.zScale;
        Integer partIndex = this.partIndicesByModel.get(part);
        // Index 0 and unregistered parts get the snapshot alone.
        if (entity != null && partIndex != null && partIndex > 0) {
            int baseIndex = this.rig.toDataIndex(partIndex, 0);
            if (baseIndex >= 0) {
                pitch += -entity.getPoseData(baseIndex);
                yaw += -entity.getPoseData(baseIndex + 1);
                roll += entity.getPoseData(baseIndex + 2);
                originX += entity.getTranslationData(baseIndex) * this.translationToModelUnits;
                originY += entity.getTranslationData(baseIndex + 1) * this.translationToModelUnits;
                originZ += entity.getTranslationData(baseIndex + 2) * this.translationToModelUnits;
            }
            if (entity.isNpcSneaking()) {
                String partId = this.rig.getPartId(partIndex.intValue());
                if (partId != null) {
                    switch (partId.toLowerCase()) {
                        case "head": {
                            originY += 4.2f;
                            break;
                        }
                        case "body": {
                            pitch += 0.5f;
                            originY += 3.2f;
                            break;
                        }
                        case "right_arm": 
                        case "left_arm": {
                            pitch += 0.4f;
                            originY += 3.2f;
                            break;
                        }
                        // Legs move 0.2 units in Y and 4 units in Z; as the last case, this block
                        // needs no break.
                        case "right_leg": 
                        case "left_leg": {
                            originY += 0.2f;
                            originZ += 4.0f;
                        }
                    }
                }
            }
        }
        return new CurrentTransform(pitch, yaw, roll, originX, originY, originZ, xScale, yScale, zScale);
    }

    /**
     * Overload that leaves scale out.
     */
    private void applyCurrentTransform(class_4587 matrices, PoseableEntity entity, class_630 part, boolean includeTranslation, boolean includeRotation) {
        this.applyCurrentTransform(matrices, entity, part, includeTranslation, includeRotation, false);
    }

    /**
     * Origins are divided by 16, so an origin Y of 24 becomes 1.5 in matrix units. Scale is
     * skipped when it is exactly 1 on all three axes.
     */
    private void applyCurrentTransform(class_4587 matrices, PoseableEntity entity, class_630 part, boolean includeTranslation, boolean includeRotation, boolean includeScale) {
        CurrentTransform transform = this.getCurrentTransform(entity, part);
        if (includeTranslation) {
            matrices.method_46416(transform.originX / 16.0f, transform.originY / 16.0f, transform.originZ / 16.0f);
        }
        if (includeRotation) {
            matrices.method_22907(PoseableMappedModel.modelPartRotation(transform.pitch, transform.yaw, transform.roll));
        }
        if (includeScale && (transform.xScale != 1.0f || transform.yScale != 1.0f || transform.zScale != 1.0f)) {
            matrices.method_22905(transform.xScale, transform.yScale, transform.zScale);
        }
    }

    /**
     * Render to pose: negate x and y, then add 1.5 to y. Applying it twice returns the input,
     * which is why toRenderLocal uses the same formula.
     */
    private static Vector3f toPoseLocal(Vector3f renderSpace) {
        return new Vector3f(-renderSpace.x, -renderSpace.y + 1.5f, renderSpace.z);
    }

    /**
     * Direction form of toPoseLocal, without the offset.
     */
    private static Vector3f toPoseOffset(Vector3f renderOffset) {
        return new Vector3f(-renderOffset.x, -renderOffset.y, renderOffset.z);
    }

    private static Vector3f toRenderLocal(Vector3f poseSpace) {
        return new Vector3f(-poseSpace.x, -poseSpace.y + 1.5f, poseSpace.z);
    }

    private static Vector3f toRenderOffset(Vector3f poseOffset) {
        return new Vector3f(-poseOffset.x, -poseOffset.y, poseOffset.z);
    }

    /**
     * JOML rotationZYX takes the Z, Y and X angles, so the result applies pitch about X first,
     * then yaw about Y, then roll about Z to a vector.
     */
    private static Quaternionf modelPartRotation(float pitch, float yaw, float roll) {
        return new Quaternionf().rotationZYX(roll, yaw, pitch);
    }

    /**
     * Conjugates by a half-turn about Z, the rotation that negates x and y, so rotations convert
     * the same way toPoseOffset converts directions.
     */
    private static Quaternionf toPoseSpaceRotation(Quaternionf renderRotation) {
        Quaternionf basis = new Quaternionf().rotationZ((float)Math.PI);
        return basis.mul(renderRotation).mul(new Quaternionf(basis).conjugate());
    }

    /**
     * Ray in the part's frame. World is converted to pose space as in toRenderRootRay, then taken
     * relative to the pivot and projected onto each axis. A projected direction with squared
     * length of 1e-8 or less means degenerate axes and yields null.
     */
    private LocalRay toPartLocalRay(PoseableEntity entity, Vector3f pivot, PoseAxes axes, class_243 rayOrigin, class_243 rayDir) {
        if (entity == null || pivot == null || axes == null || rayDir == null) {
            return null;
        }
        float scale = PoseTransforms.getEffectiveScale(entity);
        if (scale <= 0.0f) {
            return null;
        }
        Quaternionf inverseRootRotation = new Quaternionf(PoseTransforms.getRootRotation(entity)).conjugate();
        class_243 relativeOrigin = rayOrigin.method_1020(entity.method_73189());
        Vector3f poseOrigin = new Vector3f((float)(relativeOrigin.field_1352 / (double)scale), (float)(relativeOrigin.field_1351 / (double)scale), (float)(relativeOrigin.field_1350 / (double)scale));
        inverseRootRotation.transform(poseOrigin);
        Vector3f poseDirection = new Vector3f((float)rayDir.field_1352, (float)rayDir.field_1351, (float)rayDir.field_1350);
        inverseRootRotation.transform(poseDirection).normalize();
        Vector3f relativePoseOrigin = poseOrigin.sub(new Vector3f(pivot));
        class_243 origin = new class_243((double)relativePoseOrigin.dot(axes.x), (double)relativePoseOrigin.dot(axes.y), (double)relativePoseOrigin.dot(axes.z));
        class_243 direction = new class_243((double)poseDirection.dot(axes.x), (double)poseDirection.dot(axes.y), (double)poseDirection.dot(axes.z));
        double dirLengthSq = direction.method_1027();
        if (dirLengthSq <= 1.0E-8) {
            return null;
        }
        return new LocalRay(origin, direction.method_1021(1.0 / Math.sqrt(dirLengthSq)));
    }

    /**
     * Nearest hit over the part's own cuboids and its unregistered children, using the same
     * inclusion rule as the hit vertex walks. A child that holds registered parts deeper down
     * contributes only its own cuboids. Each child's transform is pushed before its test and
     * popped after it. Returns -1 when nothing is hit.
     */
    private double raycastLocalPartGeometry(PoseableEntity entity, class_630 rootPart, class_630 part, class_4587 matrices, class_243 rayOrigin, class_243 rayDir) {
        double bestT = PoseableMappedModel.raycastOwnCuboids(part, matrices.method_23760().method_23761(), rayOrigin, rayDir);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            double childHit;
            // Registered children are skipped because they are hit-tested as parts of their own.
            if (child != rootPart && this.isRegisteredRigPart(child)) continue;
            matrices.method_22903();
            this.applyCurrentTransform(matrices, entity, child, true, true);
            if (this.subtreeContainsRegisteredRigPart(child)) {
                childHit = PoseableMappedModel.raycastOwnCuboids(child, matrices.method_23760().method_23761(), rayOrigin, rayDir);
            } else {
                childHit = this.raycastLocalPartGeometry(entity, rootPart, child, matrices, rayOrigin, rayDir);
            }
            matrices.method_22909();
            if (childHit >= 0.0 && (bestT < 0.0 || childHit < bestT)) {
                bestT = childHit;
            }
        }
        return bestT;
    }

    /**
     * Calls method_22703 for every part from renderRoot down to the named part, using live fields.
     * Resolution and the parent walk finish before anything is pushed, so when this returns false,
     * matrices is unchanged.
     */
    public boolean applyPartTransform(class_4587 matrices, String partId) {
        if (matrices == null) {
            return false;
        }
        class_630 target = this.resolvePart(partId);
        if (target == null) {
            return false;
        }
        ArrayList<class_630> chain = new ArrayList<class_630>();
        class_630 cursor = target;
        while (cursor != null && cursor != this.renderRoot) {
            chain.add(cursor);
            cursor = this.parentByPart.get(cursor);
        }
        if (cursor != this.renderRoot) {
            return false;
        }
        chain.add(this.renderRoot);
        for (int i = chain.size() - 1; i >= 0; --i) {
            chain.get(i).method_22703(matrices);
        }
        return true;
    }

    public boolean applyPartRelativeTransform(class_4587 matrices, String partId) {
        return this.applyPartRelativeTransform(matrices, partId, true);
    }

    /**
     * Applies only the difference between the part's current and base transforms, pivoting at its
     * base origin: the origin delta, then T(base) R(delta) S(ratio) T(-base). Base origin Y 2 with
     * current 5 gives a 3/16 shift. The scale ratio is current over base, or current alone when
     * base is 0, so base 2 with current 1 gives 0.5.
     */
    public boolean applyPartRelativeTransform(class_4587 matrices, String partId, boolean includeScale) {
        if (matrices == null) {
            return false;
        }
        class_630 target = this.resolvePart(partId);
        if (target == null) {
            return false;
        }
        BaseTransform base = this.baseTransforms.get(target);
        if (base == null) {
            return false;
        }
        matrices.method_46416((target.field_3657 - base.originX) / 16.0f, (target.field_3656 - base.originY) / 16.0f, (target.field_3655 - base.originZ) / 16.0f);
        matrices.method_46416(base.originX / 16.0f, base.originY / 16.0f, base.originZ / 16.0f);
        matrices.method_22907(PoseableMappedModel.modelPartRotation(target.field_3654 - base.pitch, target.field_3675 - base.yaw, target.field_3674 - base.roll));
        if (includeScale) {
            matrices.method_22905(base.xScale == 0.0f ? target.field_37938 : target.field_37938 / base.xScale, base.yScale == 0.0f ? target.field_37939 : target.field_37939 / base.yScale, base.zScale == 0.0f ? target.field_37940 : target.field_37940 / base.zScale);
        }
        matrices.method_46416(-base.originX / 16.0f, -base.originY / 16.0f, -base.originZ / 16.0f);
        return true;
    }

    /**
     * Sets every snapshotted part, and keeps renderRoot visible regardless.
     */
    public void setAllPartsVisible(boolean visible) {
        for (class_630 part : this.baseTransforms.keySet()) {
            part.field_3665 = part == this.renderRoot || visible;
        }
    }

    /**
     * Visibility of every path under renderRoot, in path order; renderRoot itself is not included.
     */
    public Map<String, Boolean> capturePartVisibility() {
        LinkedHashMap<String, Boolean> visibilityByPath = new LinkedHashMap<String, Boolean>();
        for (Map.Entry<String, class_630> e : this.partsByPath.entrySet()) {
            visibilityByPath.put(e.getKey(), e.getValue().field_3665);
        }
        return visibilityByPath;
    }

    /**
     * Paths that no longer exist are ignored, and paths missing from the map keep their current
     * flag. A null value restores as hidden.
     */
    public void restorePartVisibility(Map<String, Boolean> visibilityByPath) {
        if (visibilityByPath == null) {
            return;
        }
        for (Map.Entry<String, Boolean> e : visibilityByPath.entrySet()) {
            class_630 part = this.partsByPath.get(e.getKey());
            if (part == null) continue;
            part.field_3665 = Boolean.TRUE.equals(e.getValue());
        }
    }

    /**
     * Hides everything, shows the selection through applyVisibilityRecursive and keeps renderRoot
     * visible. Ids that resolve to no part are dropped. The later matching compares exact rig ids,
     * so an id that resolves only through path or leaf lookup counts toward the return value but
     * shows nothing unless it is also a rig id. Returns whether any id resolved.
     */
    public boolean setVisibleParts(Collection<String> partIds) {
        if (partIds == null) {
            return false;
        }
        LinkedHashSet<String> visiblePartIds = new LinkedHashSet<String>();
        boolean anyFound = false;
        for (String partId : partIds) {
            class_630 part = this.resolvePart(partId);
            if (part == null) continue;
            visiblePartIds.add(partId);
            anyFound = true;
        }
        this.setAllPartsVisible(false);
        this.applyVisibilityRecursive(this.renderRoot, visiblePartIds, false);
        this.renderRoot.field_3665 = true;
        return anyFound;
    }

    /**
     * Returns the rig ids, not the given strings, of each resolved part and its registered
     * ancestors below renderRoot. Unresolved ids add nothing, and the result is deduplicated in
     * insertion order.
     */
    public Set<String> expandSelectionToAncestorParts(Collection<String> partIds) {
        LinkedHashSet<String> expanded = new LinkedHashSet<String>();
        if (partIds == null) {
            return expanded;
        }
        for (String partId : partIds) {
            class_630 cursor = this.resolvePart(partId);
            while (cursor != null && cursor != this.renderRoot) {
                Integer partIndex = this.partIndicesByModel.get(cursor);
                if (partIndex != null) {
                    String rigPartId = this.rig.getPartId(partIndex);
                    if (rigPartId != null) {
                        expanded.add(rigPartId);
                    }
                }
                cursor = this.parentByPart.get(cursor);
            }
        }
        return expanded;
    }

    /**
     * Union of each part's registered subtree ids and its registered ancestors.
     */
    public Set<String> expandSelectionToConnectedParts(Collection<String> partIds) {
        LinkedHashSet<String> expanded = new LinkedHashSet<String>();
        if (partIds == null) {
            return expanded;
        }
        for (String partId : partIds) {
            class_630 part = this.resolvePart(partId);
            if (part == null) continue;
            this.collectSubtreeRigPartIds(part, expanded);
            class_630 cursor = this.parentByPart.get(part);
            while (cursor != null && cursor != this.renderRoot) {
                this.addRigPartId(expanded, cursor);
                cursor = this.parentByPart.get(cursor);
            }
        }
        return expanded;
    }

    /**
     * Registered ids of each resolved part's whole subtree, the part itself included.
     */
    public Set<String> expandSelectionToDescendantParts(Collection<String> partIds) {
        LinkedHashSet<String> expanded = new LinkedHashSet<String>();
        if (partIds == null) {
            return expanded;
        }
        for (String partId : partIds) {
            class_630 part = this.resolvePart(partId);
            if (part == null) continue;
            this.collectSubtreeRigPartIds(part, expanded);
        }
        return expanded;
    }

    private void collectSubtreeRigPartIds(class_630 part, Set<String> out) {
        this.addRigPartId(out, part);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            this.collectSubtreeRigPartIds(child, out);
        }
    }

    /**
     * Adds the rig id of a registered part, skipping null or blank ids.
     */
    private void addRigPartId(Set<String> out, class_630 part) {
        if (part == null) {
            return;
        }
        Integer partIndex = this.partIndicesByModel.get(part);
        if (partIndex == null) {
            return;
        }
        String rigPartId = this.rig.getPartId(partIndex);
        if (rigPartId == null || rigPartId.isBlank()) {
            return;
        }
        out.add(rigPartId);
    }

    /**
     * Empties the cuboid list of every visible registered part that is not selected. Ancestors
     * kept visible only so their selected children can be reached then draw none of their own
     * geometry. Returns the removed lists keyed by part; the change lasts until this map is passed
     * to restoreStrippedCuboids.
     */
    public Map<class_630, List<class_630.class_628>> stripPassThroughParentCuboids(Collection<String> selectedPartIds) {
        LinkedHashMap<class_630, List<class_630.class_628>> stripped = new LinkedHashMap<class_630, List<class_630.class_628>>();
        this.stripPassThroughRecursive(this.renderRoot, selectedPartIds, stripped);
        return stripped;
    }

    private void stripPassThroughRecursive(class_630 part, Collection<String> selectedPartIds, Map<class_630, List<class_630.class_628>> stripped) {
        // Hidden subtrees are skipped, so nothing under them is stripped.
        if (!part.field_3665) {
            return;
        }
        boolean isSelected = false;
        if (this.isRegisteredRigPart(part)) {
            Integer partIndex = this.partIndicesByModel.get(part);
            String rigPartId = partIndex == null ? null : this.rig.getPartId(partIndex);
            isSelected = rigPartId != null && selectedPartIds.contains(rigPartId);
            if (!isSelected && part != this.renderRoot) {
                // Only non-empty original lists are recorded. When replaceCuboids finds no field
                // it returns null and the part is unchanged.
                List<class_630.class_628> old = PoseableMappedModel.replaceCuboids(part, Collections.emptyList());
                if (old != null && !old.isEmpty()) {
                    stripped.put(part, old);
                }
            }
        }
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            this.stripPassThroughRecursive(child, selectedPartIds, stripped);
        }
    }

    /**
     * Writes each saved list back into its part.
     */
    public static void restoreStrippedCuboids(Map<class_630, List<class_630.class_628>> stripped) {
        for (Map.Entry<class_630, List<class_630.class_628>> entry : stripped.entrySet()) {
            PoseableMappedModel.replaceCuboids(entry.getKey(), entry.getValue());
        }
    }

    /**
     * If no id resolves, every part is shown rather than none. Forced hides apply in both cases.
     */
    public boolean setOnlyPartsVisible(String ... partIds) {
        boolean anyFound = this.setVisibleParts(partIds == null ? null : List.of(partIds));
        if (!anyFound) {
            this.setAllPartsVisible(true);
        }
        this.applyForcedHiddenParts();
        return anyFound;
    }

    /**
     * Replaces the forced set, dropping null and blank ids. With no ids, the set is cleared and
     * nothing is shown again here; parts hidden earlier stay hidden until the next visibility
     * pass.
     */
    public void setForcedHiddenParts(String ... partIds) {
        this.forcedHiddenPartIds.clear();
        if (partIds == null || partIds.length == 0) {
            return;
        }
        for (String partId : partIds) {
            if (partId == null || partId.isBlank()) continue;
            this.forcedHiddenPartIds.add(partId);
        }
        this.applyForcedHiddenParts();
    }

    private void applyForcedHiddenParts() {
        if (this.forcedHiddenPartIds.isEmpty()) {
            return;
        }
        for (String partId : this.forcedHiddenPartIds) {
            this.hidePart(partId);
        }
    }

    /**
     * Hides a part found by path or leaf name. renderRoot is never hidden.
     */
    private void hidePart(String partId) {
        class_630 part = this.resolvePart(partId);
        if (part == null || part == this.renderRoot) {
            return;
        }
        part.field_3665 = false;
    }

    /**
     * A null result means no filter is registered for this entity id, so every part is shown.
     */
    private void applyEntityVisibilityFilter(int entityId) {
        Set<String> visiblePartIds = ClientPoseState.getVisiblePartIds(entityId);
        if (visiblePartIds == null) {
            this.setAllPartsVisible(true);
            return;
        }
        this.setVisibleParts(visiblePartIds);
    }

    /**
     * Returns whether the part ends up visible. A registered part is visible when its rig id is
     * selected or any child is visible, so ancestors of a selected part stay visible. Unregistered
     * geometry follows its nearest registered ancestor through allowUnregisteredGeometry. For
     * example, with body selected, an unregistered child of body shows while an unselected
     * registered child of body hides.
     */
    private boolean applyVisibilityRecursive(class_630 part, Set<String> visiblePartIds, boolean allowUnregisteredGeometry) {
        boolean registered = this.isRegisteredRigPart(part);
        boolean ownVisible = false;
        boolean childAllowsUnregisteredGeometry = allowUnregisteredGeometry;
        if (registered) {
            Integer partIndex = this.partIndicesByModel.get(part);
            String rigPartId = partIndex == null ? null : this.rig.getPartId(partIndex);
            ownVisible = rigPartId != null && visiblePartIds.contains(rigPartId);
            childAllowsUnregisteredGeometry = ownVisible;
        }
        boolean childVisible = false;
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            if (!this.applyVisibilityRecursive(child, visiblePartIds, childAllowsUnregisteredGeometry)) continue;
            childVisible = true;
        }
        // renderRoot is always visible.
        boolean visible = part == this.renderRoot ? true : (registered ? ownVisible || childVisible : allowUnregisteredGeometry || childVisible);
        part.field_3665 = visible;
        return visible;
    }

    /**
     * Own cuboids through the accessor, or through reflection on any Throwable. Never returns
     * null.
     */
    private static List<class_630.class_628> getOwnCuboids(class_630 part) {
        try {
            List<class_630.class_628> cuboids = ((ModelPartAccessor)part).posely_getCuboids();
            return cuboids != null ? cuboids : Collections.emptyList();
        }
        catch (Throwable t) {
            return PoseableMappedModel.getOwnCuboidsReflection(part);
        }
    }

    /**
     * Uses the first declared List field that is non-empty and starts with a class_628. A part
     * whose own list is empty gets the empty result.
     */
    private static List<class_630.class_628> getOwnCuboidsReflection(class_630 part) {
        try {
            for (Field f : class_630.class.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                Object raw = f.get(part);
                if (!(raw instanceof List) || ((List)raw).isEmpty()) continue;
                Object first = ((List)raw).get(0);
                if (!(first instanceof class_630.class_628)) continue;
                return (List<class_630.class_628>)raw;
            }
        }
        catch (Throwable t) {
        }
        return Collections.emptyList();
    }

    /**
     * Walks the whole subtree with live transforms; each part's method_22703 is applied before its
     * cuboids are read.
     */
    private void collectSubtreeVertices(class_630 part, class_4587 matrices, Set<Vector3f> out) {
        matrices.method_22903();
        part.method_22703(matrices);
        PoseableMappedModel.collectOwnVertices(part, matrices, out);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            this.collectSubtreeVertices(child, matrices, out);
        }
        matrices.method_22909();
    }

    /**
     * Same walk using current transforms from getCurrentTransform, without scale.
     */
    private void collectSubtreeVertices(PoseableEntity entity, class_630 part, class_4587 matrices, Set<Vector3f> out) {
        matrices.method_22903();
        this.applyCurrentTransform(matrices, entity, part, true, true);
        PoseableMappedModel.collectOwnVertices(part, matrices, out);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            this.collectSubtreeVertices(entity, child, matrices, out);
        }
        matrices.method_22909();
    }

    /**
     * Hit geometry in the frame of rootPart's parent. Unlike collectLocalHitboxVertices, it also
     * applies rootPart's own transform. Registered children are left out, and a child with
     * registered descendants adds only its own cuboids.
     */
    private void collectHitboxVertices(class_630 rootPart, class_630 part, class_4587 matrices, Set<Vector3f> out) {
        matrices.method_22903();
        part.method_22703(matrices);
        PoseableMappedModel.collectOwnVertices(part, matrices, out);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            if (child != rootPart && this.isRegisteredRigPart(child)) continue;
            if (this.subtreeContainsRegisteredRigPart(child)) {
                matrices.method_22903();
                child.method_22703(matrices);
                PoseableMappedModel.collectOwnVertices(child, matrices, out);
                matrices.method_22909();
                continue;
            }
            this.collectHitboxVertices(rootPart, child, matrices, out);
        }
        matrices.method_22909();
    }

    /**
     * Same as above, using current transforms.
     */
    private void collectHitboxVertices(PoseableEntity entity, class_630 rootPart, class_630 part, class_4587 matrices, Set<Vector3f> out) {
        matrices.method_22903();
        this.applyCurrentTransform(matrices, entity, part, true, true);
        PoseableMappedModel.collectOwnVertices(part, matrices, out);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            if (child != rootPart && this.isRegisteredRigPart(child)) continue;
            if (this.subtreeContainsRegisteredRigPart(child)) {
                matrices.method_22903();
                this.applyCurrentTransform(matrices, entity, child, true, true);
                PoseableMappedModel.collectOwnVertices(child, matrices, out);
                matrices.method_22909();
                continue;
            }
            this.collectHitboxVertices(entity, rootPart, child, matrices, out);
        }
        matrices.method_22909();
    }

    /**
     * The caller's matrices already stand for rootPart's frame; only children's transforms are
     * pushed.
     */
    private void collectLocalHitboxVertices(class_630 rootPart, class_630 part, class_4587 matrices, Set<Vector3f> out) {
        PoseableMappedModel.collectOwnVertices(part, matrices, out);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            if (child != rootPart && this.isRegisteredRigPart(child)) continue;
            matrices.method_22903();
            child.method_22703(matrices);
            if (this.subtreeContainsRegisteredRigPart(child)) {
                PoseableMappedModel.collectOwnVertices(child, matrices, out);
            } else {
                this.collectLocalHitboxVertices(rootPart, child, matrices, out);
            }
            matrices.method_22909();
        }
    }

    /**
     * Collects every descendant regardless of registration, with live transforms, starting in the
     * part's own frame.
     */
    private void collectAllVertices(class_630 part, class_4587 matrices, Set<Vector3f> out) {
        PoseableMappedModel.collectOwnVertices(part, matrices, out);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            matrices.method_22903();
            child.method_22703(matrices);
            this.collectAllVertices(child, matrices, out);
            matrices.method_22909();
        }
    }

    /**
     * Entity-based form that uses current transforms without scale.
     */
    private void collectLocalHitboxVertices(PoseableEntity entity, class_630 rootPart, class_630 part, class_4587 matrices, Set<Vector3f> out) {
        PoseableMappedModel.collectOwnVertices(part, matrices, out);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            if (child != rootPart && this.isRegisteredRigPart(child)) continue;
            matrices.method_22903();
            this.applyCurrentTransform(matrices, entity, child, true, true);
            if (this.subtreeContainsRegisteredRigPart(child)) {
                PoseableMappedModel.collectOwnVertices(child, matrices, out);
            } else {
                this.collectLocalHitboxVertices(entity, rootPart, child, matrices, out);
            }
            matrices.method_22909();
        }
    }

    /**
     * Same walk with scale included, used for rendered pose-space bounds.
     */
    private void collectRenderedHitboxVertices(PoseableEntity entity, class_630 rootPart, class_630 part, class_4587 matrices, Set<Vector3f> out) {
        PoseableMappedModel.collectOwnVertices(part, matrices, out);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            if (child != rootPart && this.isRegisteredRigPart(child)) continue;
            matrices.method_22903();
            this.applyCurrentTransform(matrices, entity, child, true, true, true);
            if (this.subtreeContainsRegisteredRigPart(child)) {
                PoseableMappedModel.collectOwnVertices(child, matrices, out);
            } else {
                this.collectRenderedHitboxVertices(entity, rootPart, child, matrices, out);
            }
            matrices.method_22909();
        }
    }

    /**
     * Raycast counterpart of collectRenderedHitboxVertices. Returns the nearest non-negative hit,
     * or -1.
     */
    private double raycastRenderedHitboxGeometry(PoseableEntity entity, class_630 rootPart, class_630 part, class_4587 matrices, class_243 rayOrigin, class_243 rayDir) {
        double bestT = PoseableMappedModel.raycastOwnCuboids(part, matrices.method_23760().method_23761(), rayOrigin, rayDir);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            double childHit;
            if (child != rootPart && this.isRegisteredRigPart(child)) continue;
            matrices.method_22903();
            this.applyCurrentTransform(matrices, entity, child, true, true, true);
            if (this.subtreeContainsRegisteredRigPart(child)) {
                childHit = PoseableMappedModel.raycastOwnCuboids(child, matrices.method_23760().method_23761(), rayOrigin, rayDir);
            } else {
                childHit = this.raycastRenderedHitboxGeometry(entity, rootPart, child, matrices, rayOrigin, rayDir);
            }
            matrices.method_22909();
            if (childHit >= 0.0 && (bestT < 0.0 || childHit < bestT)) {
                bestT = childHit;
            }
        }
        return bestT;
    }

    /**
     * Index 0 is never treated as registered.
     */
    private boolean isRegisteredRigPart(class_630 part) {
        Integer partIndex = this.partIndicesByModel.get(part);
        return partIndex != null && partIndex > 0;
    }

    /**
     * True when some descendant is registered; the part itself is not checked.
     */
    private boolean subtreeContainsRegisteredRigPart(class_630 part) {
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            if (!this.isRegisteredRigPart(child) && !this.subtreeContainsRegisteredRigPart(child)) continue;
            return true;
        }
        return false;
    }

    /**
     * Each vertex that method_72152 reports is stored as a new Vector3f. The set drops equal
     * positions, so shared corners are counted once.
     */
    private static void collectOwnVertices(class_630 part, class_4587 matrices, Set<Vector3f> out) {
        List<class_630.class_628> ownCuboids = PoseableMappedModel.getOwnCuboids(part);
        if (ownCuboids.isEmpty()) {
            return;
        }
        // Geometry-only copy with a neutral transform, so only the supplied matrices apply
        class_630 geometryOnly = new class_630(new ArrayList<class_630.class_628>(ownCuboids), new LinkedHashMap<String, class_630>());
        geometryOnly.method_2851(0.0f, 0.0f, 0.0f);
        geometryOnly.method_33425(0.0f, 0.0f, 0.0f);
        geometryOnly.method_72152(matrices, v -> out.add(new Vector3f(v)));
    }

    /**
     * Smallest hit over the part's own cuboids; null entries are skipped.
     */
    private static double raycastOwnCuboids(class_630 part, Matrix4f transform, class_243 rayOrigin, class_243 rayDir) {
        List<class_630.class_628> ownCuboids = PoseableMappedModel.getOwnCuboids(part);
        if (ownCuboids.isEmpty()) {
            return -1.0;
        }
        double bestT = -1.0;
        for (class_630.class_628 cuboid : ownCuboids) {
            if (cuboid == null) continue;
            double t = PoseableMappedModel.rayCuboidIntersection(transform, cuboid, rayOrigin, rayDir);
            if (t >= 0.0 && (bestT < 0.0 || t < bestT)) {
                bestT = t;
            }
        }
        return bestT;
    }

    /**
     * Maps the ray origin and origin plus direction into cuboid space with the inverse transform.
     * A hit at parameter t there is also at t along the original ray, which keeps distances
     * comparable across cuboids. A singular transform, such as zero scale, gives non-finite points
     * and a miss. Cuboid corners are divided by 16 to match matrix units.
     */
    private static double rayCuboidIntersection(Matrix4f transform, class_630.class_628 cuboid, class_243 rayOrigin, class_243 rayDir) {
        Matrix4f inverse = new Matrix4f(transform).invert();
        Vector3f localOrigin = inverse.transformPosition((float)rayOrigin.field_1352, (float)rayOrigin.field_1351, (float)rayOrigin.field_1350, new Vector3f());
        class_243 rayEnd = rayOrigin.method_1019(rayDir);
        Vector3f localEnd = inverse.transformPosition((float)rayEnd.field_1352, (float)rayEnd.field_1351, (float)rayEnd.field_1350, new Vector3f());
        if (!PoseableMappedModel.isFinite(localOrigin) || !PoseableMappedModel.isFinite(localEnd)) {
            return -1.0;
        }
        double minX = Math.min(cuboid.field_3645, cuboid.field_3648) / 16.0;
        double minY = Math.min(cuboid.field_3644, cuboid.field_3647) / 16.0;
        double minZ = Math.min(cuboid.field_3643, cuboid.field_3646) / 16.0;
        double maxX = Math.max(cuboid.field_3645, cuboid.field_3648) / 16.0;
        double maxY = Math.max(cuboid.field_3644, cuboid.field_3647) / 16.0;
        double maxZ = Math.max(cuboid.field_3643, cuboid.field_3646) / 16.0;
        return PoseableMappedModel.rayAabbIntersection(localOrigin.x, localOrigin.y, localOrigin.z, localEnd.x - localOrigin.x, localEnd.y - localOrigin.y, localEnd.z - localOrigin.z, minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static boolean isFinite(Vector3f vector) {
        return Float.isFinite(vector.x) && Float.isFinite(vector.y) && Float.isFinite(vector.z);
    }

    // Slab test; returns the entry distance along the ray, or -1 when it misses
    private static double rayAabbIntersection(double ox, double oy, double oz, double dx, double dy, double dz, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // tMin starts at 0, so intersections behind the origin are cut off, and an origin inside
        // the box returns 0.
        double tMin = 0.0;
        double tMax = Double.POSITIVE_INFINITY;
        double[] origin = new double[]{ox, oy, oz};
        double[] dir = new double[]{dx, dy, dz};
        double[] min = new double[]{minX, minY, minZ};
        double[] max = new double[]{maxX, maxY, maxZ};
        for (int axis = 0; axis < 3; ++axis) {
            // A ray parallel to this axis can hit only if its origin lies within the slab.
            if (Math.abs(dir[axis]) < 1.0E-8) {
                if (!(origin[axis] < min[axis]) && !(origin[axis] > max[axis])) continue;
                return -1.0;
            }
            double inv = 1.0 / dir[axis];
            double t1 = (min[axis] - origin[axis]) * inv;
            double t2 = (max[axis] - origin[axis]) * inv;
            if (t1 > t2) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (!(tMin > tMax)) continue;
            return -1.0;
        }
        // Example: origin (0, 0, -2), direction (0, 0, 1) and a box from -1 to 1 on each axis. x
        // and y are parallel and inside, z gives t from 1 to 3, so 1 is returned.
        return tMax < 0.0 ? -1.0 : tMin;
    }

    /**
     * Returns the text after the last slash. The whole id comes back when there is no slash or the
     * id ends with one, and blank input gives an empty string.
     */
    private static String leafName(String id) {
        if (id == null || id.isBlank()) {
            return "";
        }
        int slash = id.lastIndexOf(47);
        if (slash >= 0 && slash + 1 < id.length()) {
            return id.substring(slash + 1);
        }
        return id;
    }

    /**
     * Tries the exact path first, then the leaf name. With no exact match, right_arm and
     * x/right_arm both fall back to the first leaf named right_arm.
     */
    private class_630 resolvePart(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        class_630 exact = this.partsByPath.get(id);
        if (exact != null) {
            return exact;
        }
        return this.partsByLeaf.get(PoseableMappedModel.leafName(id));
    }

    /**
     * Hides the seven inherited host parts; nothing under renderRoot is touched.
     */
    private void hideBipedGeometry() {
        this.field_3398.field_3665 = false;
        this.field_3394.field_3665 = false;
        this.field_3391.field_3665 = false;
        this.field_3401.field_3665 = false;
        this.field_27433.field_3665 = false;
        this.field_3392.field_3665 = false;
        this.field_3397.field_3665 = false;
    }

    /**
     * Flat-color render by rig index, without leaf coalescing.
     */
    public void renderPartColors(class_4587 matrices, class_4588 consumer, int light, int overlay, int[] palette) {
        this.renderPartColors(matrices, consumer, light, overlay, palette, false);
    }

    public void renderPartColors(class_4587 matrices, class_4588 consumer, int light, int overlay, int[] palette, boolean coalesceLeafGeometry) {
        this.renderPartColorsRecursive(matrices, consumer, light, overlay, palette, this.renderRoot, coalesceLeafGeometry);
    }

    /**
     * A hidden part stops the walk for its whole subtree. Children draw before the part's own
     * cuboids, inside the same pushed frame. The palette is 1-based by part index, so index 3 uses
     * palette[2], and an index of 0 or above palette.length draws nothing.
     */
    private void renderPartColorsRecursive(class_4587 matrices, class_4588 consumer, int light, int overlay, int[] palette, class_630 part, boolean coalesceLeafGeometry) {
        if (!part.field_3665) {
            return;
        }
        matrices.method_22903();
        part.method_22703(matrices);
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            this.renderPartColorsRecursive(matrices, consumer, light, overlay, palette, child, coalesceLeafGeometry);
        }
        int idx = this.resolvePartColorIndex(part, coalesceLeafGeometry);
        if (idx >= 1 && idx <= palette.length) {
            PoseableMappedModel.renderOwnCuboidsWithColor(part, matrices, consumer, light, overlay, palette[idx - 1]);
        }
        matrices.method_22909();
    }

    /**
     * Returns 0 when no rig is set.
     */
    public int getRigPartCount() {
        return this.rig == null ? 0 : this.rig.getPartCount();
    }

    public int getPartMapFaceCount() {
        return PoseableMappedModel.countPartMapFaces(this.renderRoot);
    }

    /**
     * Face count of the whole subtree regardless of visibility. Cuboids with no face array add
     * nothing.
     */
    private static int countPartMapFaces(class_630 part) {
        int count = 0;
        for (class_630.class_628 cuboid : PoseableMappedModel.getOwnCuboids(part)) {
            if (cuboid == null || cuboid.field_3649 == null) continue;
            count += cuboid.field_3649.length;
        }
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            count += PoseableMappedModel.countPartMapFaces(child);
        }
        return count;
    }

    public void renderPartMapFaceColors(class_4587 matrices, class_4588 consumer, int light, int overlay, int[] palette) {
        this.renderPartMapFaceColors(matrices, consumer, light, overlay, palette, 0);
    }

    /**
     * Colors each face by a running index that begins at startIndex.
     */
    public void renderPartMapFaceColors(class_4587 matrices, class_4588 consumer, int light, int overlay, int[] palette, int startIndex) {
        this.renderPartMapFaceColorsRecursive(matrices, consumer, light, overlay, palette, this.renderRoot, startIndex);
    }

    /**
     * Each face takes palette[floorMod(faceIndex, length)], so colors cycle and negative starts
     * work. With 4 colors, start 6 gives palette[2] and start -1 gives palette[3]. An empty
     * palette throws on the first visible face. Returns the index that follows this subtree.
     */
    private int renderPartMapFaceColorsRecursive(class_4587 matrices, class_4588 consumer, int light, int overlay, int[] palette, class_630 part, int faceIndex) {
        boolean renderVisiblePart = part.field_3665;
        if (!renderVisiblePart) {
            // Hidden parts still advance the face index so colors stay aligned
            for (class_630.class_628 cuboid : PoseableMappedModel.getOwnCuboids(part)) {
                if (cuboid == null || cuboid.field_3649 == null) continue;
                faceIndex += cuboid.field_3649.length;
            }
            for (class_630 child : PoseableMappedModel.getChildren(part)) {
                faceIndex += PoseableMappedModel.countPartMapFaces(child);
            }
            return faceIndex;
        }
        matrices.method_22903();
        part.method_22703(matrices);
        class_4587.class_4665 entry = matrices.method_23760();
        for (class_630.class_628 cuboid : PoseableMappedModel.getOwnCuboids(part)) {
            if (cuboid == null || cuboid.field_3649 == null) continue;
            for (class_630.class_593 quad : cuboid.field_3649) {
                int color = palette[Math.floorMod(faceIndex, palette.length)];
                ++faceIndex;
                PoseableMappedModel.renderQuadWithColor(entry, consumer, light, overlay, color, quad);
            }
        }
        for (class_630 child : PoseableMappedModel.getChildren(part)) {
            faceIndex = this.renderPartMapFaceColorsRecursive(matrices, consumer, light, overlay, palette, child, faceIndex);
        }
        matrices.method_22909();
        return faceIndex;
    }

    /**
     * Quads with no vertex array are skipped.
     */
    private static void renderQuadWithColor(class_4587.class_4665 entry, class_4588 consumer, int light, int overlay, int color, class_630.class_593 quad) {
        if (quad == null || quad.comp_3184() == null) {
            return;
        }
        Matrix4f positionMatrix = entry.method_23761();
        Vector3f scratch = new Vector3f();
        Vector3f normal = entry.method_56821(quad.comp_3185(), scratch);
        // The normal's components are copied out first because scratch is reused for every
        // transformed position below.
        float normalX = normal.x();
        float normalY = normal.y();
        float normalZ = normal.z();
        for (class_630.class_618 vertex : quad.comp_3184()) {
            Vector3f transformed = positionMatrix.transformPosition(vertex.method_74250(), vertex.method_74251(), vertex.method_74252(), scratch);
            consumer.method_23919(transformed.x(), transformed.y(), transformed.z(), color, vertex.comp_3187(), vertex.comp_3188(), overlay, light, normalX, normalY, normalZ);
        }
    }

    /**
     * Returns 0, meaning not drawn, for parts without their own cuboids. With coalescing, a
     * childless part takes the nearest registered index starting from its parent, so a registered
     * hand leaf under a registered arm draws in the arm's color. Otherwise the part uses its own
     * index, or else the nearest registered ancestor's.
     */
    private int resolvePartColorIndex(class_630 part, boolean coalesceLeafGeometry) {
        if (PoseableMappedModel.getOwnCuboids(part).isEmpty()) {
            return 0;
        }
        if (coalesceLeafGeometry && PoseableMappedModel.getChildren(part).isEmpty()) {
            int parentIndex = this.resolveMappedAncestorPartIndex(this.parentByPart.get(part));
            if (parentIndex >= 1) {
                return parentIndex;
            }
        }
        Integer idx = this.partIndicesByModel.get(part);
        if (idx != null && idx >= 1) {
            return idx;
        }
        return this.resolveInheritedPartIndex(part);
    }

    /**
     * Walks upward starting at the given part; returns 0 when none on the way is registered.
     */
    private int resolveMappedAncestorPartIndex(class_630 part) {
        for (class_630 cursor = part; cursor != null; cursor = this.parentByPart.get(cursor)) {
            Integer idx = this.partIndicesByModel.get(cursor);
            if (idx == null || idx < 1) continue;
            return idx;
        }
        return 0;
    }

    /**
     * Same upward walk, starting at the part itself.
     */
    private int resolveInheritedPartIndex(class_630 part) {
        for (class_630 cursor = part; cursor != null; cursor = this.parentByPart.get(cursor)) {
            Integer idx = this.partIndicesByModel.get(cursor);
            if (idx == null || idx < 1) continue;
            return idx;
        }
        return 0;
    }

    /**
     * Draws only the part's own cuboids through a childless copy with a zeroed transform.
     * Children, already drawn by the recursion, are not drawn twice, and only the supplied
     * matrices apply.
     */
    private static void renderOwnCuboidsWithColor(class_630 part, class_4587 matrices, class_4588 consumer, int light, int overlay, int color) {
        List<class_630.class_628> ownCuboids = PoseableMappedModel.getOwnCuboids(part);
        if (ownCuboids.isEmpty()) {
            return;
        }
        class_630 geomOnly = new class_630(new ArrayList<class_630.class_628>(ownCuboids), new LinkedHashMap<String, class_630>());
        geomOnly.method_2851(0.0f, 0.0f, 0.0f);
        geomOnly.method_33425(0.0f, 0.0f, 0.0f);
        geomOnly.method_22699(matrices, consumer, light, overlay, color);
    }

    /**
     * Untyped entry point; the cast throws ClassCastException for an argument that is not a
     * class_10055.
     */
    @Override
    public void method_2819(Object o) {
        this.method_17087((class_10055)o);
    }

    /**
     * Center and half extents of an axis-aligned box; each half extent produced here is at least
     * 0.01.
     */
    @Environment(value=EnvType.CLIENT)
    public static final class DynamicPartBounds {
        public final Vector3f centerOffset;
        public final Vector3f halfExtents;

        public DynamicPartBounds(Vector3f centerOffset, Vector3f halfExtents) {
            this.centerOffset = centerOffset;
            this.halfExtents = halfExtents;
        }
    }

    /**
     * Three unit axes of a part's frame in pose space.
     */
    @Environment(value=EnvType.CLIENT)
    public static final class PoseAxes {
        public final Vector3f x;
        public final Vector3f y;
        public final Vector3f z;

        public PoseAxes(Vector3f x, Vector3f y, Vector3f z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Pose-space box produced by computeRenderedPoseSpaceBounds.
     */
    @Environment(value=EnvType.CLIENT)
    public static final class PoseSpaceBounds {
        public final Vector3f center;
        public final Vector3f halfExtents;

        public PoseSpaceBounds(Vector3f center, Vector3f halfExtents) {
            this.center = center;
            this.halfExtents = halfExtents;
        }
    }

    /**
     * Transform captured at construction and never changed afterwards.
     */
    @Environment(value=EnvType.CLIENT)
    private static final class BaseTransform {
        final float pitch;
        final float yaw;
        final float roll;
        final float originX;
        final float originY;
        final float originZ;
        final float xScale;
        final float yScale;
        final float zScale;

        BaseTransform(class_630 part) {
            this.pitch = part.field_3654;
            this.yaw = part.field_3675;
            this.roll = part.field_3674;
            this.originX = part.field_3657;
            this.originY = part.field_3656;
            this.originZ = part.field_3655;
            this.xScale = part.field_37938;
            this.yScale = part.field_37939;
            this.zScale = part.field_37940;
        }
    }

    /**
     * Transform built fresh on each getCurrentTransform call.
     */
    @Environment(value=EnvType.CLIENT)
    private static final class CurrentTransform {
        final float pitch;
        final float yaw;
        final float roll;
        final float originX;
        final float originY;
        final float originZ;
        final float xScale;
        final float yScale;
        final float zScale;

        CurrentTransform(float pitch, float yaw, float roll, float originX, float originY, float originZ, float xScale, float yScale, float zScale) {
            this.pitch = pitch;
            this.yaw = yaw;
            this.roll = roll;
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.xScale = xScale;
            this.yScale = yScale;
            this.zScale = zScale;
        }
    }

    /**
     * Ray origin and normalized direction, in the frame of whichever method produced it.
     */
    @Environment(value=EnvType.CLIENT)
    private static record LocalRay(class_243 origin, class_243 direction) {
    }
}
