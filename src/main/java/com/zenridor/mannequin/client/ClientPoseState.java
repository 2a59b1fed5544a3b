/*
 * Keeps the client's pose-editor state in static fields: the focused entity and part, a crowd of
 * selected entities with a part set for each, snap and mirror toggles, visibility and lock caches,
 * clipboards and a bounded undo/redo history. Edit methods find their targets through
 * getOperationTargetEntities and getOperationTargetParts and skip locked parts. They write values
 * on the entity at once and send matching payloads, using bulk payloads when more than one entity
 * is targeted. tick must run every client tick so that selections whose entities are gone or out
 * of range are dropped. Reset, mirror and paste commands take an undo snapshot first, while
 * drag-style edits rely on paired beginUndoTransaction and endUndoTransaction calls so that one
 * drag yields one history entry.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.client.ui.interfaces.pose.EditorScreen;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.BulkAbsoluteRootTransformPayload;
import com.zenridor.mannequin.network.packet.BulkMovePayload;
import com.zenridor.mannequin.network.packet.BulkPosePayload;
import com.zenridor.mannequin.network.packet.BulkRotatePayload;
import com.zenridor.mannequin.network.packet.BulkTranslationPayload;
import com.zenridor.mannequin.network.packet.PosePayload;
import com.zenridor.mannequin.network.packet.TranslationPayload;
import com.zenridor.mannequin.util.EntityPositionUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_572;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Holds client-side state for the currently selected entity and part.
 * Also provides helper methods for applying edits and sending payloads.
 */
@Environment(EnvType.CLIENT)
public class ClientPoseState {
    /**
     * Upper bound on entity ids per BulkMovePayload or BulkRotatePayload; for example 150 crowd
     * targets go out as packets of 64, 64 and 22 ids.
     */
    private static final int BULK_OPERATION_CHUNK_SIZE = 64;
    /**
     * Floor for the crowd-pruning distance, so a low client view setting never prunes selections
     * closer than 64 blocks.
     */
    private static final double MIN_MANNEQUIN_RENDER_DISTANCE_BLOCKS = 64.0;
    /**
     * Entity the editor focuses on, or null for no selection. It may or may not also be in
     * selectedEntityIds, and tick replaces it once its entity is gone or out of range.
     */
    public static PoseableEntity currentEntity;
    /**
     * Rig part index of the focused part. clearSelection and setCurrentEntityFromCrowdSelection
     * set it to -1 when nothing is focused, and crowd selections force it to 0, the root.
     */
    public static int currentPartIndex = 0;

    // Transform limits
    public static final float MIN_SCALE = 0.1F;
    /**
     * Scale bounds applied when pasting a pose and when restoring history; a copied scale of 40 is
     * stored as 25, and 0.05 as 0.1.
     */
    public static final float MAX_SCALE = 25.0f;
    /**
     * Root translation range per axis, used by clampRootTranslation for data indices 0 to 2 and
     * for root (part 0) edits; other parts are not bounded by these values.
     */
    public static final float ROOT_MIN_TRANSLATION = -4096.0F;
    public static final float ROOT_MAX_TRANSLATION = 4096.0F;
    /**
     * Bound on each translation the dragon neck and tail chain writes when a rotation swings
     * dependent parts around the source anchor.
     */
    private static final float DRAGON_CHAIN_TRANSLATION_LIMIT = 24.0F;

    // Grid snapping (editor/gizmo drag)
    public static boolean translationSnapEnabled = false;
    /**
     * A snap flag takes effect only together with a nonzero step: a step of zero makes
     * snapTranslation, snapRotationRadians and snapScale return the value unchanged, a negative
     * step acts as its absolute value, and holding either Alt key bypasses all three.
     */
    public static boolean rotationSnapEnabled = false;
    public static boolean scaleSnapEnabled = false;
    /**
     * When true, rotation, translation and part-reset edits are copied, mirrored, onto the edited
     * part's left/right counterpart through applyLiveMirrorForCurrentPart.
     */
    public static boolean liveMirrorEnabled = false;
    public static boolean poseActionsMenuOpen = false;
    /**
     * Translation grid in model units; rotationSnapDegrees is in degrees and is converted to
     * radians only when snapping.
     */
    public static float translationSnapStep = 0.0f;
    public static float rotationSnapDegrees = 0.0f;
    public static float scaleSnapStep = 0.0f;
    public static boolean debugPartHitboxes = false;
    public static boolean showHoverEntityIdUi = false;
    /**
     * When set, tick prunes with an infinite distance, so crowd members are dropped only when
     * their entity is gone, never for range.
     */
    public static boolean forceRenderAllMannequins = false;
    /**
     * Both start at -1, the value this class also uses elsewhere for no entity and no part.
     */
    public static int hoveredEntityId = -1;
    public static int hoveredPartIndex = -1;

    /**
     * Active gizmo tool; displayName gives the label text, which shows TRANSLATE as MOVE.
     */
    @Environment(EnvType.CLIENT)
    public enum GizmoMode {
        SELECT,
        TRANSLATE,
        ROTATE;

        public String displayName() {
            String name;
            switch (this.ordinal()) {
                case 0:
                    name = "SELECT";
                    break;
                case 1:
                    name = "MOVE";
                    break;
                case 2:
                    name = "ROTATE";
                    break;
                default:
                    throw new MatchException(null, null);
            }

            return name;
        }
    }

    public static GizmoMode currentMode = GizmoMode.SELECT;

    // Bounded client-side undo/redo history of pose snapshots and lifecycle markers.
    private static final int HISTORY_LIMIT = 100;

    /**
     * A history entry is either a pose snapshot to restore or a marker without data, which undo
     * and redo hand back to the caller as LIFECYCLE_REQUESTED instead of applying it.
     */
    @Environment(EnvType.CLIENT)
    public sealed interface UndoEntry permits UndoEntry.PoseUndoEntry, UndoEntry.LifecycleUndoEntry {
        @Environment(EnvType.CLIENT)
        record PoseUndoEntry(PoseSnapshot snapshot) implements UndoEntry {
        }

        @Environment(EnvType.CLIENT)
        record LifecycleUndoEntry() implements UndoEntry {
        }
    }

    /**
     * Both stacks push and pop at the head, so the newest entry is first; trimming with removeLast
     * drops the oldest entry once a stack exceeds HISTORY_LIMIT.
     */
    private static final ArrayDeque<UndoEntry> undoStack = new ArrayDeque();
    private static final ArrayDeque<UndoEntry> redoStack = new ArrayDeque();
    /**
     * Nesting depth of open undo transactions; while it is above zero only the first real snapshot
     * is pushed, which undoSnapshotCapturedInTransaction records.
     */
    private static int undoTransactionDepth = 0;
    private static boolean undoSnapshotCapturedInTransaction = false;
    /**
     * Last layout signature (model type and pose value count) recorded per entity id; a change in
     * either wipes the whole history, because older snapshots no longer fit that entity.
     */
    private static final Map<Integer, Integer> historyLayoutSignatureByEntity = new HashMap();
    // Client-side part visibility cache; when present for an entity it overrides the hidden-parts fallback.
    private static final Map<Integer, Set<String>> visiblePartIdsByEntity = new HashMap();
    /**
     * Hide, solo and isolate state per entity id; setPartVisibilityState removes the entry when
     * there is nothing to record, so a missing entry means no overrides.
     */
    private static final Map<Integer, PartVisibilityState> partVisibilityStateByEntity = new HashMap();
    // Client-side cache of locked part ids per entity.
    private static final Map<Integer, LinkedHashSet<String>> lockedPartIdsByEntity = new HashMap();
    // Selected part indices per entity (client-only).
    private static final Map<Integer, LinkedHashSet<Integer>> selectedPartIndicesByEntity = new LinkedHashMap();
    // Crowd selection (client-only). Empty means "use primary entity only".
    private static final LinkedHashSet<Integer> selectedEntityIds = new LinkedHashSet();
    /**
     * Single-part and whole-pose clipboards; each copy replaces the previous value, and null means
     * nothing has been copied yet.
     */
    private static ClientPoseState.PartTransformClipboard copiedPartTransform = null;
    private static ClientPoseState.PoseClipboard copiedPose = null;
    // Crowd clipboard: a separate copy of the selected entity IDs at the time of crowd-copy.
    private static final List<Integer> crowdClipboard = new ArrayList();

    /** Copies the currently selected crowd entity IDs into the crowd clipboard. */
    public static void copyCrowdToClipboard() {
        // Clearing first makes the clipboard match the current crowd exactly, in insertion order;
        // with an empty crowd it ends up empty.
        crowdClipboard.clear();
        crowdClipboard.addAll(selectedEntityIds);
    }

    /** Returns the crowd clipboard entity IDs. May be empty. */
    public static List<Integer> getCrowdClipboard() {
        // Returns the same list instance that copyCrowdToClipboard clears and refills, so a held
        // reference sees later copies.
        return crowdClipboard;
    }

    /**
     * Snapshot of an entity's hide, solo and isolate settings. The constructor copies the hidden
     * ids into an unmodifiable ordered set, so later changes to the caller's set do not leak in;
     * the solo and isolate ids may be null.
     */
    @Environment(EnvType.CLIENT)
    public static final class PartVisibilityState {
        public final Set<String> hiddenPartIds;
        public final String soloPartId;
        public final String isolatePartId;

        public PartVisibilityState(Set<String> hiddenPartIds, String soloPartId, String isolatePartId) {
            this.hiddenPartIds = Collections.unmodifiableSet(new LinkedHashSet(hiddenPartIds));
            this.soloPartId = soloPartId;
            this.isolatePartId = isolatePartId;
        }
    }

    /**
     * Per-entity record inside a history snapshot: pose and translation arrays of poseValueCount
     * values, the scale and the anchor coordinates. modelTypeId and poseValueCount let
     * applySnapshot skip entities whose layout changed and feed sameSnapshot and layoutSignature.
     */
    @Environment(EnvType.CLIENT)
    private static final class EntityPoseSnapshot {
        final int entityId;
        final int modelTypeId;
        final int poseValueCount;
        final float scale;
        final double anchorX;
        final double anchorY;
        final double anchorZ;
        final float[] pose;
        final float[] translation;

        EntityPoseSnapshot(int entityId, int modelTypeId, int poseValueCount, float scale, double anchorX, double anchorY, double anchorZ, float[] pose, float[] translation) {
            this.entityId = entityId;
            this.modelTypeId = modelTypeId;
            this.poseValueCount = poseValueCount;
            this.scale = scale;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.anchorZ = anchorZ;
            this.pose = pose;
            this.translation = translation;
        }
    }

    /**
     * One undo/redo state: entity snapshots of every operation target plus copies of focus and
     * selection, so undoing restores both the values and what was selected.
     */
    @Environment(EnvType.CLIENT)
    private static final class PoseSnapshot {
        final int currentEntityId;
        final int currentPartIndex;
        final LinkedHashSet<Integer> selectedEntityIds;
        final LinkedHashMap<Integer, LinkedHashSet<Integer>> selectedPartIndicesByEntity;
        final LinkedHashMap<Integer, EntityPoseSnapshot> entities;

        PoseSnapshot(int currentEntityId, int currentPartIndex, LinkedHashSet<Integer> selectedEntityIds, LinkedHashMap<Integer, LinkedHashSet<Integer>> selectedPartIndicesByEntity, LinkedHashMap<Integer, EntityPoseSnapshot> entities) {
            this.currentEntityId = currentEntityId;
            this.currentPartIndex = currentPartIndex;
            this.selectedEntityIds = selectedEntityIds;
            this.selectedPartIndicesByEntity = selectedPartIndicesByEntity;
            this.entities = entities;
        }
    }

    /**
     * Selection-only state used by snapshotSelection and restoreSelectionSnapshot, with no pose
     * values.
     */
    @Environment(EnvType.CLIENT)
    public record SelectionSnapshot(int currentEntityId, int currentPartIndex,
            LinkedHashSet<Integer> selectedEntityIds,
            LinkedHashMap<Integer, LinkedHashSet<Integer>> selectedPartIndicesByEntity) {
        /**
         * The compact constructor deep-copies both collections so the record does not change with
         * the live selection; a null set or map becomes empty.
         */
        public SelectionSnapshot {
            selectedEntityIds = new LinkedHashSet<>(selectedEntityIds == null ? Set.of() : selectedEntityIds);
            LinkedHashMap<Integer, LinkedHashSet<Integer>> copiedParts = new LinkedHashMap<>();
            if (selectedPartIndicesByEntity != null) {
                for (var entry : selectedPartIndicesByEntity.entrySet()) {
                    copiedParts.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
                }
            }
            selectedPartIndicesByEntity = copiedParts;
        }
    }

    /**
     * Transform packet metadata:
     * - rotX/rotY/rotZ: rotation values
     * - transX/transY/transZ: translation override offsets
     */
    @Environment(EnvType.CLIENT)
    public record PartTransformClipboard(String sourcePartId, String sourcePartName, float rotX, float rotY, float rotZ, float transX, float transY, float transZ) {
    }

    /**
     * Whole-pose copy whose arrays are indexed by data index and sized by getPoseValueCountLimit
     * at copy time; pasting skips indices past their length.
     */
    @Environment(EnvType.CLIENT)
    public record PoseClipboard(float scale, float[] pose, float[] translation) {
    }

    /**
     * Called every tick to drop selected entities that were removed or are out of range.
     */
    public static void tick() {
        // Crowd pruning needs both the world and the player; without them only the focused-entity
        // check below runs, and that check skips the distance test when the player is null.
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        class_746 player = client.field_1724;
        // The limit is squared because it is compared with method_5858 results; with
        // forceRenderAllMannequins it is infinite, so only missing or removed entities are pruned.
        double pruneDistanceSq = forceRenderAllMannequins ? Double.POSITIVE_INFINITY : getClientMannequinRenderDistanceSq();
        // Distance pruning is suspended while a gizmo drag is in progress or an EditorScreen is
        // open, so an edited crowd is not lost by moving away mid-edit.
        boolean suppressDistancePrune = GizmoInteractionHandler.isDraggingGizmo() || client.field_1755 instanceof EditorScreen;
        if (world != null && player != null && !selectedEntityIds.isEmpty()) {
            // Ids are collected first and removed after the loop, because removing from
            // selectedEntityIds while iterating it would throw ConcurrentModificationException.
            List<Integer> toRemove = new ArrayList();

            for (int entityId : selectedEntityIds) {
                class_1297 raw = world.method_8469(entityId);
                // An id is dropped when it no longer resolves to a PoseableEntity, when
                // method_31481() returns true for it, or, unless pruning is suspended, when it is
                // beyond the prune distance.
                if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481() || !suppressDistancePrune && player.method_5858(poseable) > pruneDistanceSq) {
                    toRemove.add(entityId);
                }
            }

            if (!toRemove.isEmpty()) {
                // Each dropped id also loses its part selection and both visibility caches, so
                // stale entries do not outlive the selection.
                for (int entityId : toRemove) {
                    selectedEntityIds.remove(entityId);
                    clearSelectedParts(entityId);
                    clearVisiblePartIds(entityId);
                    clearPartVisibilityState(entityId);
                }
            }
        }

        // The focused entity is checked on its own because it can be focused without being in
        // selectedEntityIds; when dropped, focus moves to the first remaining live crowd member or
        // clears.
        if (currentEntity != null && (currentEntity.method_31481() || !suppressDistancePrune && player != null && player.method_5858(currentEntity) > pruneDistanceSq)) {
            clearVisiblePartIds(currentEntity.method_5628());
            clearPartVisibilityState(currentEntity.method_5628());
            clearSelectedParts(currentEntity.method_5628());
            selectedEntityIds.remove(currentEntity.method_5628());
            setCurrentEntityFromCrowdSelection();
        }

        // Restores focus when the crowd is non-empty but no entity is focused, for example after
        // the steps above.
        if (currentEntity == null && !selectedEntityIds.isEmpty()) {
            setCurrentEntityFromCrowdSelection();
        }
    }

    /**
     * Distance in blocks: the integer read from field_1690.method_42503() times 16, never below
     * 64; for example 12 gives 192, while 2 gives 32, which is raised to 64. Without a client or
     * field_1690 it returns 64.
     */
    public static double getClientMannequinRenderDistanceBlocks() {
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1690 != null) {
            return Math.max(MIN_MANNEQUIN_RENDER_DISTANCE_BLOCKS, (double)(Integer)client.field_1690.method_42503().method_41753() * 16.0);
        } else {
            return MIN_MANNEQUIN_RENDER_DISTANCE_BLOCKS;
        }
    }

    /**
     * Squared so callers can compare against squared distances without a square root; 192 blocks
     * gives 36864.
     */
    public static double getClientMannequinRenderDistanceSq() {
        double distance = getClientMannequinRenderDistanceBlocks();
        return distance * distance;
    }

    /**
     * True only with a focused entity whose rig accepts currentPartIndex, so the -1 left by
     * clearSelection reads as no selection.
     */
    public static boolean hasSelection() {
        return currentEntity != null && PoseRigs.forEntity(currentEntity).isValidPartIndex(currentPartIndex);
    }

    /**
     * Starts a logical pose edit transaction so continuous drags collapse into one
     * undo snapshot.
     */
    public static void beginUndoTransaction() {
        // Only the outermost begin resets the captured flag; nested begins share the outer
        // transaction's single history entry.
        if (undoTransactionDepth == 0) {
            undoSnapshotCapturedInTransaction = false;
        }

        ++undoTransactionDepth;
        // Capturing at begin records the state before the first change of a drag, which is what
        // undo must return to; later captures inside the same transaction return early.
        captureUndoSnapshot();
    }

    public static void endUndoTransaction() {
        // The depth never goes below zero, so an unmatched end has no effect, and the captured
        // flag resets only when the outermost transaction closes.
        if (undoTransactionDepth > 0) {
            --undoTransactionDepth;
        }

        if (undoTransactionDepth == 0) {
            undoSnapshotCapturedInTransaction = false;
        }
    }

    public static boolean isUndoTransactionActive() {
        return undoTransactionDepth > 0;
    }

    public static void clearSelectedParts(int entityId) {
        selectedPartIndicesByEntity.remove(entityId);
    }

    /**
     * Resets crowd, per-entity part sets and focus; currentPartIndex becomes -1 so hasSelection
     * reports false. Visibility and lock caches are left as they are.
     */
    public static void clearSelection() {
        if (currentEntity != null) {
            clearSelectedParts(currentEntity.method_5628());
        }

        selectedEntityIds.clear();
        selectedPartIndicesByEntity.clear();
        currentPartIndex = -1;
        currentEntity = null;
    }

    /**
     * With an empty crowd the focused entity's id is recorded instead, unless method_31481()
     * returns true for it, so restoring brings back at least the single focused entity. Part sets
     * are deep-copied.
     */
    public static SelectionSnapshot snapshotSelection() {
        LinkedHashSet<Integer> snapshotSelectedEntityIds = new LinkedHashSet<>(selectedEntityIds);
        if (snapshotSelectedEntityIds.isEmpty() && currentEntity != null && !currentEntity.method_31481()) {
            snapshotSelectedEntityIds.add(currentEntity.method_5628());
        }

        LinkedHashMap<Integer, LinkedHashSet<Integer>> snapshotSelectedParts = new LinkedHashMap<>();
        for (var entry : selectedPartIndicesByEntity.entrySet()) {
            snapshotSelectedParts.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
        }

        int currentEntityId = currentEntity == null ? -1 : currentEntity.method_5628();
        return new SelectionSnapshot(currentEntityId, currentPartIndex, snapshotSelectedEntityIds, snapshotSelectedParts);
    }

    /**
     * A null snapshot clears the selection; with no world loaded the call returns and keeps the
     * current state unchanged.
     */
    public static void restoreSelectionSnapshot(SelectionSnapshot snapshot) {
        if (snapshot == null) {
            clearSelection();
            return;
        }

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }

        // Ids that no longer resolve to a live PoseableEntity are dropped, so restoring after an
        // entity was removed simply yields a smaller selection.
        selectedEntityIds.clear();
        for (int entityId : snapshot.selectedEntityIds()) {
            class_1297 raw = client.field_1687.method_8469(entityId);
            if (raw instanceof PoseableEntity poseable && !poseable.method_31481()) {
                selectedEntityIds.add(entityId);
            }
        }

        selectedPartIndicesByEntity.clear();
        // Each stored part index must still be valid for the entity's current rig and available
        // per PoseRigs.isPartAvailable; an entity left with no parts gets no entry, which makes
        // getSelectedPartIndices fall back to the focused part.
        for (var entry : snapshot.selectedPartIndicesByEntity().entrySet()) {
            class_1297 raw = client.field_1687.method_8469(entry.getKey());
            if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481()) {
                continue;
            }

            PoseRig rig = PoseRigs.forEntity(poseable);
            LinkedHashSet<Integer> validParts = new LinkedHashSet<>();
            for (int idx : entry.getValue()) {
                if (rig.isValidPartIndex(idx) && PoseRigs.isPartAvailable(poseable, rig.getPartId(idx))) {
                    validParts.add(idx);
                }
            }

            if (!validParts.isEmpty()) {
                selectedPartIndicesByEntity.put(entry.getKey(), validParts);
            }
        }

        // A restored crowd of two or more edits roots only, so every member's part set is reset to
        // {0}.
        if (selectedEntityIds.size() > 1) {
            collapseSelectionToRoot();
        }

        // Focus is rebuilt from the saved id; if that entity is gone, the first live crowd member
        // takes over. In a crowd the part is forced to 0, otherwise the saved index is clamped and
        // must be available or it becomes 0.
        currentEntity = null;
        if (snapshot.currentEntityId() != -1) {
            class_1297 raw = client.field_1687.method_8469(snapshot.currentEntityId());
            if (raw instanceof PoseableEntity poseable && !poseable.method_31481()) {
                currentEntity = poseable;
            }
        }

        if (currentEntity == null) {
            setCurrentEntityFromCrowdSelection();
        } else {
            PoseRig rig = PoseRigs.forEntity(currentEntity);
            currentPartIndex = selectedEntityIds.size() > 1 ? 0 : clampAvailablePartIndex(currentEntity, rig, snapshot.currentPartIndex());
        }
    }

    /**
     * Returns a copy; with no crowd but a focused entity it returns just that id, so callers see
     * the entities an edit would touch.
     */
    public static Set<Integer> getSelectedEntityIds() {
        if (selectedEntityIds.isEmpty() && currentEntity != null) {
            return Set.of(currentEntity.method_5628());
        } else {
            return Collections.unmodifiableSet(new LinkedHashSet(selectedEntityIds));
        }
    }

    public static int getSelectedEntityCount() {
        return getSelectedEntityIds().size();
    }

    public static Set<Integer> getSelectedPartIndices() {
        if (currentEntity == null) {
            return Set.<Integer>of();
        } else {
            return getSelectedPartIndices(currentEntity);
        }
    }

    /**
     * Crowd members report {0}. Otherwise the stored indices are filtered to valid, available
     * parts; if none survive, the focused entity falls back to currentPartIndex when that part is
     * available. With no stored set the focused entity gets currentPartIndex if valid, and other
     * entities get an empty set.
     */
    public static Set<Integer> getSelectedPartIndices(PoseableEntity entity) {
        if (entity == null) {
            return Set.<Integer>of();
        } else if (selectedEntityIds.size() > 1 && selectedEntityIds.contains(entity.method_5628())) {
            return Set.<Integer>of(0);
        } else {
            PoseRig rig = PoseRigs.forEntity(entity);
            LinkedHashSet<Integer> selected = selectedPartIndicesByEntity.get(entity.method_5628());
            if (selected != null && !selected.isEmpty()) {
                LinkedHashSet<Integer> out = new LinkedHashSet();

                for (int idx : selected) {
                    if (rig.isValidPartIndex(idx) && PoseRigs.isPartAvailable(entity, rig.getPartId(idx))) {
                        out.add(idx);
                    }
                }

                // Example: stored set {4} where part 4 is no longer available and focused part 2
                // is available yields {2}.
                if (out.isEmpty() && entity == currentEntity && rig.isValidPartIndex(currentPartIndex) && PoseRigs.isPartAvailable(entity, rig.getPartId(currentPartIndex))) {
                    out.add(currentPartIndex);
                }

                return Collections.unmodifiableSet(out);
            } else if (entity == currentEntity && rig.isValidPartIndex(currentPartIndex)) {
                return Set.<Integer>of(currentPartIndex);
            } else {
                return Set.<Integer>of();
            }
        }
    }

    public static int getSelectionCount() {
        return getSelectedPartIndices().size();
    }

    /**
     * Counts entities, not parts: true once a crowd of two or more entities is selected.
     */
    public static boolean hasMultiSelection() {
        return getSelectedEntityCount() > 1;
    }

    /**
     * Replaces every selection with one entity and one part; an out-of-range or unavailable index
     * becomes root 0 through clampAvailablePartIndex, and a null entity clears everything.
     */
    public static void setSingleSelectedPart(PoseableEntity entity, int partIndex) {
        if (entity == null) {
            clearSelection();
        } else {
            PoseRig rig = PoseRigs.forEntity(entity);
            int clamped = clampAvailablePartIndex(entity, rig, partIndex);
            currentEntity = entity;
            currentPartIndex = clamped;
            selectedEntityIds.clear();
            selectedPartIndicesByEntity.clear();
            selectedEntityIds.add(entity.method_5628());
            LinkedHashSet<Integer> set = new LinkedHashSet();
            set.add(clamped);
            selectedPartIndicesByEntity.put(entity.method_5628(), set);
        }
    }

    /**
     * Indices are clamped, then kept only when valid and available; if none remain the set becomes
     * {0}. The focused part is the preferred index when it was kept, otherwise the first kept
     * index; for example indices [3, 7] with preferred 5 focus part 3.
     */
    public static void setSelectedParts(PoseableEntity entity, Collection<Integer> partIndices, int preferredPartIndex) {
        if (entity == null) {
            clearSelection();
        } else {
            PoseRig rig = PoseRigs.forEntity(entity);
            LinkedHashSet<Integer> set = new LinkedHashSet();
            if (partIndices != null) {
                for (int partIndex : partIndices) {
                    int clamped = rig.clampPartIndex(partIndex);
                    if (rig.isValidPartIndex(clamped) && PoseRigs.isPartAvailable(entity, rig.getPartId(clamped))) {
                        set.add(clamped);
                    }
                }
            }

            if (set.isEmpty()) {
                set.add(0);
            }

            int preferred = rig.clampPartIndex(preferredPartIndex);
            currentEntity = entity;
            currentPartIndex = set.contains(preferred) ? preferred : set.iterator().next();
            selectedEntityIds.clear();
            selectedPartIndicesByEntity.clear();
            selectedEntityIds.add(entity.method_5628());
            selectedPartIndicesByEntity.put(entity.method_5628(), set);
        }
    }

    /** Selects root-only for a discrete entity id list. Returns selected root count. */
    public static int selectRootEntitiesByIds(List<Integer> entityIds) {
        // Returns 0 without touching the current selection when there is no world, the list is
        // null or empty, or no id resolves to a live PoseableEntity.
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || entityIds == null || entityIds.isEmpty()) {
            return 0;
        }

        // The LinkedHashSet drops duplicate entities while keeping list order; for example [5, 5,
        // 9] with id 9 missing selects one entity and returns 1.
        LinkedHashSet<PoseableEntity> entities = new LinkedHashSet<>();
        for (int entityId : entityIds) {
            class_1297 raw = client.field_1687.method_8469(entityId);
            if (raw instanceof PoseableEntity poseable && !poseable.method_31481()) {
                entities.add(poseable);
            }
        }

        if (entities.isEmpty()) {
            return 0;
        }

        selectedEntityIds.clear();
        selectedPartIndicesByEntity.clear();
        currentEntity = null;
        currentPartIndex = 0;

        // The first entity in list order becomes the focus, and every entity gets the root-only
        // part set {0}.
        for (PoseableEntity poseable : entities) {
            if (currentEntity == null) {
                currentEntity = poseable;
            }
            selectedEntityIds.add(poseable.method_5628());
            LinkedHashSet<Integer> parts = new LinkedHashSet<>();
            parts.add(0);
            selectedPartIndicesByEntity.put(poseable.method_5628(), parts);
        }

        return entities.size();
    }

    /**
     * A plain click, or an additive click on the focused entity, selects one part; an additive
     * click on any other entity toggles it into or out of the crowd with root part 0.
     */
    public static void selectPart(PoseableEntity entity, int partIndex, boolean additiveSelection) {
        if (entity == null) {
            return;
        }

        if (!additiveSelection) {
            setSingleSelectedPart(entity, partIndex);
            return;
        }

        if (currentEntity != null && currentEntity.method_5628() == entity.method_5628()) {
            setSingleSelectedPart(entity, partIndex);
            return;
        }

        toggleSelectedEntity(entity, 0);
    }

    /**
     * With preserveCrowdSelection and the entity already in the crowd, focus moves to it while the
     * whole crowd stays root-only and partIndex is ignored; otherwise the selection becomes that
     * entity with its clamped, available part.
     */
    public static void focusPartOnEntity(PoseableEntity entity, int partIndex, boolean preserveCrowdSelection) {
        if (entity == null) {
            return;
        }

        PoseRig rig = PoseRigs.forEntity(entity);
        int clampedPart = clampAvailablePartIndex(entity, rig, partIndex);
        if (preserveCrowdSelection && !selectedEntityIds.isEmpty() && selectedEntityIds.contains(entity.method_5628())) {
            currentEntity = entity;
            currentPartIndex = 0;
            LinkedHashSet<Integer> parts = selectedPartIndicesByEntity.computeIfAbsent(entity.method_5628(), ignored -> new LinkedHashSet<>());
            parts.clear();
            parts.add(0);
            collapseSelectionToRoot();
            return;
        }

        setSingleSelectedPart(entity, clampedPart);
    }

    /**
     * Changes focus without touching selectedEntityIds or the part sets; in a crowd the part is 0,
     * otherwise the entity's first selected part or 0.
     */
    public static void focusEntityInCrowd(PoseableEntity entity) {
        if (entity == null) {
            return;
        }

        currentEntity = entity;
        currentPartIndex = selectedEntityIds.size() > 1
                ? 0
                : (getSelectedPartIndices(entity).stream().findFirst().orElse(0));
    }

    /**
     * With fewer than two selected entities this is a single-part selection; in a crowd partIndex
     * is ignored and every member is reset to its root.
     */
    public static void setCrowdPart(PoseableEntity focusEntity, int partIndex) {
        if (focusEntity == null) {
            return;
        }

        if (selectedEntityIds.size() < 2) {
            setSingleSelectedPart(focusEntity, partIndex);
            return;
        }

        currentEntity = focusEntity;
        currentPartIndex = 0;
        collapseSelectionToRoot();
    }

    /**
     * Removal happens only while two or more entities are selected, so the last selected entity is
     * never toggled away; toggling it again instead reselects its preferred part.
     */
    public static void toggleSelectedEntity(PoseableEntity entity, int preferredPartIndex) {
        if (entity == null) {
            return;
        }

        int entityId = entity.method_5628();
        if (selectedEntityIds.contains(entityId) && selectedEntityIds.size() > 1) {
            selectedEntityIds.remove(entityId);
            clearSelectedParts(entityId);
            if (currentEntity != null && currentEntity.method_5628() == entityId) {
                setCurrentEntityFromCrowdSelection();
            }

            return;
        }

        // Adding makes the entity the focus. Alone, it gets its preferred part if available; once
        // the crowd holds two or more entities, all part sets collapse to root and the focused
        // part becomes 0.
        selectedEntityIds.add(entityId);
        currentEntity = entity;
        PoseRig rig = PoseRigs.forEntity(entity);
        currentPartIndex = selectedEntityIds.size() > 1
                ? 0
                : clampAvailablePartIndex(entity, rig, preferredPartIndex);
        LinkedHashSet<Integer> parts = selectedPartIndicesByEntity.computeIfAbsent(entityId, ignored -> new LinkedHashSet<>());
        parts.clear();
        parts.add(currentPartIndex);
        if (selectedEntityIds.size() > 1) {
            collapseSelectionToRoot();
            currentPartIndex = 0;
        }
    }

    /**
     * rig.clampPartIndex brings the index into range first; the result is kept only if the part is
     * available, otherwise it becomes root 0. A null rig also yields 0.
     */
    private static int clampAvailablePartIndex(PoseableEntity entity, PoseRig rig, int partIndex) {
        if (rig == null) {
            return 0;
        }

        int clamped = rig.clampPartIndex(partIndex);
        return rig.isValidPartIndex(clamped) && PoseRigs.isPartAvailable(entity, rig.getPartId(clamped)) ? clamped : 0;
    }

    /**
     * Sets every selected entity's part set to {0}, creating sets for members that had none.
     */
    private static void collapseSelectionToRoot() {
        for (int eid : selectedEntityIds) {
            LinkedHashSet<Integer> parts = selectedPartIndicesByEntity.computeIfAbsent(eid, ignored -> new LinkedHashSet<>());
            parts.clear();
            parts.add(0);
        }
    }

    /**
     * True for a crowd of two or more where every stored part index is 0; members with no stored
     * set count as root-selected, and a single entity always gives false.
     */
    public static boolean isCrowdRootSelected() {
        if (selectedEntityIds.size() < 2) {
            return false;
        } else {
            for (int eid : selectedEntityIds) {
                LinkedHashSet<Integer> parts = selectedPartIndicesByEntity.get(eid);
                if (parts != null && !parts.isEmpty()) {
                    for (int idx : parts) {
                        if (idx != 0) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Selects exactly this one part on the entity, replacing any other selection, through
     * setSingleSelectedPart.
     */
    public static void toggleSelectedPart(PoseableEntity entity, int partIndex) {
        if (entity == null) {
            return;
        }

        setSingleSelectedPart(entity, partIndex);
    }

    /**
     * Focuses the first crowd id, in insertion order, that still resolves to a live
     * PoseableEntity; with no world, an empty crowd or no live member, focus clears and
     * currentPartIndex becomes -1.
     */
    private static void setCurrentEntityFromCrowdSelection() {
        class_310 client = class_310.method_1551();
        if (client.field_1687 != null && !selectedEntityIds.isEmpty()) {
            for (int entityId : selectedEntityIds) {
                class_1297 raw = client.field_1687.method_8469(entityId);
                if (raw instanceof PoseableEntity poseable && !poseable.method_31481()) {
                    currentEntity = poseable;
                    currentPartIndex = selectedEntityIds.size() > 1
                            ? 0
                            : (getSelectedPartIndices(poseable).stream().findFirst().orElse(0));
                    return;
                }
            }

            currentEntity = null;
            currentPartIndex = -1;
        } else {
            currentEntity = null;
            currentPartIndex = -1;
        }
    }

    /** Client-side visibility override for biped/player renderer pipelines. */
    public static void setVisiblePartIds(int entityId, Set<String> visiblePartIds) {
        // null removes the override so the hidden-parts fallback applies again; a non-null set,
        // even an empty one, is copied and then decides visibility on its own, so an empty set
        // hides every part checked against it.
        if (visiblePartIds == null) {
            visiblePartIdsByEntity.remove(entityId);
        } else {
            visiblePartIdsByEntity.put(entityId, Collections.unmodifiableSet(new LinkedHashSet(visiblePartIds)));
        }
    }

    public static void clearVisiblePartIds(int entityId) {
        visiblePartIdsByEntity.remove(entityId);
    }

    public static Set<String> getVisiblePartIds(int entityId) {
        return visiblePartIdsByEntity.get(entityId);
    }

    /**
     * State is stored only when something is hidden, soloed or isolated; an empty or null hidden
     * set with null solo and isolate ids removes the entry instead.
     */
    public static void setPartVisibilityState(int entityId, Set<String> hiddenPartIds, String soloPartId, String isolatePartId) {
        if ((hiddenPartIds == null || hiddenPartIds.isEmpty()) && soloPartId == null && isolatePartId == null) {
            partVisibilityStateByEntity.remove(entityId);
        } else {
            partVisibilityStateByEntity.put(entityId, new PartVisibilityState(hiddenPartIds == null ? Set.of() : hiddenPartIds, soloPartId, isolatePartId));
        }
    }

    public static PartVisibilityState getPartVisibilityState(int entityId) {
        return partVisibilityStateByEntity.get(entityId);
    }

    public static void clearPartVisibilityState(int entityId) {
        partVisibilityStateByEntity.remove(entityId);
    }

    /**
     * With no override set every part is visible; with a set, a null id reads as hidden.
     */
    public static boolean isPartVisible(int entityId, String partId) {
        Set<String> visiblePartIds = visiblePartIdsByEntity.get(entityId);
        return visiblePartIds == null || partId != null && visiblePartIds.contains(partId);
    }

    /**
     * A null or empty set removes the entry; otherwise a copy is stored, so later changes to the
     * caller's set have no effect.
     */
    public static void setPartLockState(int entityId, Set<String> lockedPartIds) {
        if (lockedPartIds != null && !lockedPartIds.isEmpty()) {
            lockedPartIdsByEntity.put(entityId, new LinkedHashSet(lockedPartIds));
        } else {
            lockedPartIdsByEntity.remove(entityId);
        }
    }

    /**
     * Never returns null: a missing entry reads as an empty set, and a stored set comes back as an
     * unmodifiable view of it.
     */
    public static Set<String> getLockedPartIds(int entityId) {
        LinkedHashSet<String> locked = lockedPartIdsByEntity.get(entityId);
        return locked == null ? Set.of() : Collections.unmodifiableSet(locked);
    }

    /**
     * A lock covers the named part and its descendants by "/" prefix: locking "body" locks
     * "body/arm" but not "bodyguard". Locking "root" locks every other part and also "root" itself
     * by exact match. A null id is never locked.
     */
    public static boolean isPartLocked(int entityId, String partId) {
        if (partId == null) {
            return false;
        } else {
            LinkedHashSet<String> locked = lockedPartIdsByEntity.get(entityId);
            if (locked != null && !locked.isEmpty()) {
                for (String lockedRoot : locked) {
                    if (partId.equals(lockedRoot) || partId.startsWith(lockedRoot + "/") || "root".equals(lockedRoot) && !"root".equals(partId)) {
                        return true;
                    }
                }

                return false;
            } else {
                return false;
            }
        }
    }

    public static void applyBipedPartVisibility(int entityId, class_572<?> model) {
        applyBipedPartVisibility(entityId, model, "");
    }

    /**
     * An override set from setVisiblePartIds wins; only without one is the comma-separated
     * fallback read, whose entries must match exactly, with no spaces, because split does not trim
     * them. A null or empty fallback leaves every part visible.
     */
    public static void applyBipedPartVisibility(int entityId, class_572<?> model, String hiddenPartsRawFallback) {
        Set<String> visiblePartIds = visiblePartIdsByEntity.get(entityId);
        Set<String> hiddenFallback = null;
        if (visiblePartIds == null && hiddenPartsRawFallback != null && !hiddenPartsRawFallback.isEmpty()) {
            hiddenFallback = new HashSet(Arrays.asList(hiddenPartsRawFallback.split(",")));
        }

        boolean headVisible = isPartVisibleFb(visiblePartIds, hiddenFallback, "head");
        boolean bodyVisible = isPartVisibleFb(visiblePartIds, hiddenFallback, "body");
        boolean rightArmVisible = isPartVisibleFb(visiblePartIds, hiddenFallback, "right_arm");
        boolean leftArmVisible = isPartVisibleFb(visiblePartIds, hiddenFallback, "left_arm");
        boolean rightLegVisible = isPartVisibleFb(visiblePartIds, hiddenFallback, "right_leg");
        boolean leftLegVisible = isPartVisibleFb(visiblePartIds, hiddenFallback, "left_leg");
        // field_3398 and field_3394 both take the head flag, so they are shown or hidden together.
        model.field_3398.field_3665 = headVisible;
        model.field_3394.field_3665 = headVisible;
        model.field_3391.field_3665 = bodyVisible;
        model.field_3401.field_3665 = rightArmVisible;
        model.field_27433.field_3665 = leftArmVisible;
        model.field_3392.field_3665 = rightLegVisible;
        model.field_3397.field_3665 = leftLegVisible;
    }

    public static void applyPlayerPartVisibility(int entityId, PoseableEntityModel model) {
        applyPlayerPartVisibility(entityId, model, "");
    }

    /**
     * Runs the biped pass first, then computes the same flags again and applies them to a second
     * group of model fields, so both groups of a part share one visibility value.
     */
    public static void applyPlayerPartVisibility(int entityId, PoseableEntityModel model, String hiddenPartsRawFallback) {
        applyBipedPartVisibility(entityId, model, hiddenPartsRawFallback);
        Set<String> visiblePartIds = visiblePartIdsByEntity.get(entityId);
        Set<String> hiddenFallback = null;
        if (visiblePartIds == null && hiddenPartsRawFallback != null && !hiddenPartsRawFallback.isEmpty()) {
            hiddenFallback = new HashSet(Arrays.asList(hiddenPartsRawFallback.split(",")));
        }

        boolean bodyVisible = isPartVisibleFb(visiblePartIds, hiddenFallback, "body");
        boolean rightArmVisible = isPartVisibleFb(visiblePartIds, hiddenFallback, "right_arm");
        boolean leftArmVisible = isPartVisibleFb(visiblePartIds, hiddenFallback, "left_arm");
        boolean rightLegVisible = isPartVisibleFb(visiblePartIds, hiddenFallback, "right_leg");
        boolean leftLegVisible = isPartVisibleFb(visiblePartIds, hiddenFallback, "left_leg");
        model.field_3483.field_3665 = bodyVisible;
        model.field_3486.field_3665 = rightArmVisible;
        model.field_3484.field_3665 = leftArmVisible;
        model.field_3479.field_3665 = rightLegVisible;
        model.field_3482.field_3665 = leftLegVisible;
    }

    private static boolean isNamedPartVisible(Set<String> visiblePartIds, String partId) {
        return visiblePartIds == null || visiblePartIds.contains(partId);
    }

    /**
     * A present override set decides alone; otherwise a part is visible unless the fallback names
     * it, and with both null every part is visible.
     */
    private static boolean isPartVisibleFb(Set<String> visiblePartIds, Set<String> hiddenFallback, String partId) {
        if (visiblePartIds != null) {
            return visiblePartIds.contains(partId);
        } else {
            return hiddenFallback != null ? !hiddenFallback.contains(partId) : true;
        }
    }

    // ───── Transform Operations ─────

    /**
     * Apply a rotation delta to the selected parts of all target entities (locally + over network).
     * Rotation is applied in radians.
     * 
     * @param axis   0=X, 1=Y, 2=Z
     * @param amount Rotation delta in radians
     */
    public static void applyRotation(int axis, float amount) {
        // Does nothing without a focused entity; the targets are the crowd, or the focused entity
        // alone.
        if (currentEntity == null) {
            return;
        }

        List<PoseableEntity> targetEntities = getOperationTargetEntities();
        // With more than one target, updates are gathered into one BulkPosePayload sent after the
        // loop; a single target sends one PosePayload per changed channel.
        boolean bulkTargets = targetEntities.size() > 1;
        List<BulkPosePayload.Update> bulkUpdates = bulkTargets ? new ArrayList() : null;

        for (PoseableEntity targetEntity : targetEntities) {
            PoseRig rig = PoseRigs.forEntity(targetEntity);
            for (int selectedPartIndex : getOperationTargetParts(targetEntity)) {
                // Locked parts are skipped without any packet, so a mixed selection still rotates
                // its unlocked parts.
                if (isPartLocked(targetEntity.method_5628(), rig.getPartId(selectedPartIndex))) {
                    continue;
                }

                int dataIndex = rig.toDataIndex(selectedPartIndex, axis);
                int poseValueCount = getPoseValueCountLimit(targetEntity);
                // Data indices that fall outside zero up to the getPoseValueCountLimit count are
                // ignored.
                if (dataIndex >= 0 && dataIndex < poseValueCount) {
                    float currentRot = targetEntity.getPoseData(dataIndex);
                    // Snapping acts on the resulting angle, not on the delta: with 15 degree
                    // steps, 0.25 rad plus 0.05 gives 0.30, which rounds to one step, 0.2618 rad.
                    float newVal = snapRotationRadians(currentRot + amount);
                    targetEntity.setPoseData(dataIndex, newVal);

                    if (bulkTargets) {
                        bulkUpdates.add(new BulkPosePayload.Update(targetEntity.method_5628(), dataIndex, newVal));
                    } else {
                        ClientPlayNetworking.send(new PosePayload(targetEntity.method_5628(), dataIndex, newVal));
                    }

                    // The delta actually applied after snapping, 0.0118 in that example, is what
                    // the dragon chain receives, so dependent parts follow the snapped part
                    // exactly.
                    float appliedDelta = newVal - currentRot;
                    applyDragonChainDelta(targetEntity, rig, selectedPartIndex, axis, appliedDelta, true);
                    // Live mirror then copies this part's full transform onto its counterpart when
                    // liveMirrorEnabled is set.
                    applyLiveMirrorForCurrentPart(targetEntity, rig, selectedPartIndex);
                }
            }
        }

        if (bulkTargets && bulkUpdates != null && !bulkUpdates.isEmpty()) {
            ClientPlayNetworking.send(new BulkPosePayload(bulkUpdates));
        }
    }

    /**
     * Apply a translation delta to the selected parts of all target entities (locally + over network).
     * 
     * @param axis   0=X, 1=Y, 2=Z
     * @param amount Translation delta
     */
    public static void applyTranslation(int axis, float amount) {
        // Same flow as applyRotation, on translation channels and with BulkTranslationPayload when
        // several entities are targeted.
        if (currentEntity == null) {
            return;
        }

        List<PoseableEntity> targetEntities = getOperationTargetEntities();
        boolean bulkTargets = targetEntities.size() > 1;
        List<BulkTranslationPayload.Update> bulkUpdates = bulkTargets ? new ArrayList() : null;

        for (PoseableEntity targetEntity : targetEntities) {
            PoseRig rig = PoseRigs.forEntity(targetEntity);
            for (int selectedPartIndex : getOperationTargetParts(targetEntity)) {
                if (isPartLocked(targetEntity.method_5628(), rig.getPartId(selectedPartIndex))) {
                    continue;
                }

                int dataIndex = rig.toDataIndex(selectedPartIndex, axis);
                int poseValueCount = getPoseValueCountLimit(targetEntity);
                if (dataIndex >= 0 && dataIndex < poseValueCount) {
                    float currentTrans = targetEntity.getTranslationData(dataIndex);
                    float snapped = snapTranslation(currentTrans + amount);
                    // Only the root part, index 0, is bounded to plus or minus 4096; for example a
                    // root at 4095 moved by 3 becomes 4096, so the applied delta passed on is 1.
                    // Other parts pass through clampTranslation unchanged.
                    float newVal = selectedPartIndex == 0 ? clampRootTranslation(snapped) : clampTranslation(snapped);
                    targetEntity.setTranslationData(dataIndex, newVal);

                    if (bulkTargets) {
                        bulkUpdates.add(new BulkTranslationPayload.Update(targetEntity.method_5628(), dataIndex, newVal));
                    } else {
                        ClientPlayNetworking.send(new TranslationPayload(targetEntity.method_5628(), dataIndex, newVal));
                    }

                    float appliedDelta = newVal - currentTrans;
                    applyDragonChainDelta(targetEntity, rig, selectedPartIndex, axis, appliedDelta, false);
                    applyLiveMirrorForCurrentPart(targetEntity, rig, selectedPartIndex);
                }
            }
        }

        if (bulkTargets && bulkUpdates != null && !bulkUpdates.isEmpty()) {
            ClientPlayNetworking.send(new BulkTranslationPayload(bulkUpdates));
        }
    }

    /**
     * Moves every target's root by a world-space delta; a missing focus, a null delta or one whose
     * method_1027() is at most 1e-8 returns early.
     */
    public static void applyCrowdRootTranslation(class_243 worldDelta) {
        if (currentEntity == null || worldDelta == null || worldDelta.method_1027() <= 1.0E-8) {
            return;
        }

        List<PoseableEntity> targetEntities = getOperationTargetEntities();
        if (targetEntities.isEmpty()) {
            return;
        }

        // The server gets relative moves in chunks of at most 64 ids; entities whose root part is
        // locked are left out, and a chunk left empty sends nothing.
        for (int start = 0; start < targetEntities.size(); start += BULK_OPERATION_CHUNK_SIZE) {
            int end = Math.min(start + BULK_OPERATION_CHUNK_SIZE, targetEntities.size());
            List<PoseableEntity> batch = targetEntities.subList(start, end).stream()
                    .filter(target -> !isPartLocked(target.method_5628(), PoseRigs.forEntity(target).getPartId(0)))
                    .toList();
            if (batch.isEmpty()) {
                continue;
            }
            ClientPlayNetworking.send(new BulkMovePayload(
                    entityIds(batch), worldDelta.field_1352, worldDelta.field_1351, worldDelta.field_1350));
        }

        // Locally the same move is written as absolute root translation: position from
        // EntityPositionUtil plus the delta, minus the anchor, clamped to plus or minus 4096 per
        // axis. No per-entity packet is sent here; the bulk move carries the change.
        for (PoseableEntity targetEntity : targetEntities) {
            PoseRig rig = PoseRigs.forEntity(targetEntity);
            if (isPartLocked(targetEntity.method_5628(), rig.getPartId(0))) {
                continue;
            }
            class_243 targetPos = EntityPositionUtil.pos(targetEntity).method_1019(worldDelta);
            class_243 anchor = targetEntity.getAnchorPosition();
            float[] targetRootTranslation = new float[]{
                    clampRootTranslation((float)(targetPos.field_1352 - anchor.field_1352)),
                    clampRootTranslation((float)(targetPos.field_1351 - anchor.field_1351)),
                    clampRootTranslation((float)(targetPos.field_1350 - anchor.field_1350))
            };

            for (int rootAxis = 0; rootAxis < 3; rootAxis++) {
                int dataIndex = rig.toDataIndex(0, rootAxis);
                // An axis the rig maps to no root channel is skipped.
                if (dataIndex < 0) {
                    continue;
                }
                float newVal = targetRootTranslation[rootAxis];
                targetEntity.setTranslationData(dataIndex, newVal);
            }
        }
    }

    /**
     * Orbits each target around a shared pivot by one angle on one axis, 0 for X, 1 for Y and any
     * other value for Z, and turns its root by the same angle; angles of 0.001 rad or less are
     * ignored.
     */
    public static void applyCrowdRootRotation(int axis, float amount, class_243 pivot) {
        if (currentEntity == null || pivot == null || Math.abs(amount) <= 0.001F) {
            return;
        }

        List<PoseableEntity> targetEntities = getOperationTargetEntities();
        if (targetEntities.isEmpty()) {
            return;
        }

        // As in the translation variant, the server receives chunked BulkRotatePayloads carrying
        // axis, angle and pivot, without root-locked entities.
        for (int start = 0; start < targetEntities.size(); start += BULK_OPERATION_CHUNK_SIZE) {
            int end = Math.min(start + BULK_OPERATION_CHUNK_SIZE, targetEntities.size());
            List<PoseableEntity> batch = targetEntities.subList(start, end).stream()
                    .filter(target -> !isPartLocked(target.method_5628(), PoseRigs.forEntity(target).getPartId(0)))
                    .toList();
            if (batch.isEmpty()) {
                continue;
            }
            ClientPlayNetworking.send(new BulkRotatePayload(
                    entityIds(batch), axis, amount, pivot.field_1352, pivot.field_1351, pivot.field_1350));
        }

        Quaternionf orbit = switch (axis) {
            case 0 -> new Quaternionf().rotateX(amount);
            case 1 -> new Quaternionf().rotateY(amount);
            default -> new Quaternionf().rotateZ(amount);
        };

        for (PoseableEntity targetEntity : targetEntities) {
            PoseRig rig = PoseRigs.forEntity(targetEntity);
            if (isPartLocked(targetEntity.method_5628(), rig.getPartId(0))) {
                continue;
            }

            // The visual center from GizmoInteractionHandler is rotated about the pivot, then the
            // entity's offset from that center is rotated as well, so the new position is the
            // rotated center plus the rotated offset.
            class_243 visualCenter = GizmoInteractionHandler.getRootVisualCenter(targetEntity);
            Vector3f relativeCenter = new Vector3f(
                    (float)(visualCenter.field_1352 - pivot.field_1352),
                    (float)(visualCenter.field_1351 - pivot.field_1351),
                    (float)(visualCenter.field_1350 - pivot.field_1350));
            orbit.transform(relativeCenter);
            class_243 targetCenter = new class_243(
                    pivot.field_1352 + relativeCenter.x,
                    pivot.field_1351 + relativeCenter.y,
                    pivot.field_1350 + relativeCenter.z);
            Vector3f rootOffset = new Vector3f(
                    (float)(targetEntity.method_23317() - visualCenter.field_1352),
                    (float)(targetEntity.method_23318() - visualCenter.field_1351),
                    (float)(targetEntity.method_23321() - visualCenter.field_1350));
            orbit.transform(rootOffset);
            class_243 targetPos = new class_243(
                    targetCenter.field_1352 + rootOffset.x,
                    targetCenter.field_1351 + rootOffset.y,
                    targetCenter.field_1350 + rootOffset.z);
            // The new position is stored as root translation relative to the anchor, clamped per
            // axis and not sent, because the bulk packet already carries the change.
            class_243 anchor = targetEntity.getAnchorPosition();
            float[] targetRootTranslation = new float[]{
                    clampRootTranslation((float)(targetPos.field_1352 - anchor.field_1352)),
                    clampRootTranslation((float)(targetPos.field_1351 - anchor.field_1351)),
                    clampRootTranslation((float)(targetPos.field_1350 - anchor.field_1350))
            };

            for (int translationAxis = 0; translationAxis < 3; translationAxis++) {
                int translationIndex = rig.toDataIndex(0, translationAxis);
                if (translationIndex >= 0) {
                    float newTranslation = targetRootTranslation[translationAxis];
                    targetEntity.setTranslationData(translationIndex, newTranslation);
                }
            }

            // The root pose channels exclude body yaw: the full target rotation is the orbit times
            // the current root rotation, and the yaw quaternion, 180 minus method_73188() degrees
            // about Y, is removed by left-multiplying its conjugate before conversion to angles.
            Quaternionf bodyYawRotation = new Quaternionf()
                    .rotateY((float)Math.toRadians(180.0F - targetEntity.method_73188()));
            Quaternionf fullTargetRotation = new Quaternionf(orbit).mul(PoseTransforms.getRootRotation(targetEntity));
            Quaternionf poseOnlyRotation = new Quaternionf(bodyYawRotation).conjugate().mul(fullTargetRotation);
            float[] euler = decomposeXYZEuler(poseOnlyRotation);
            for (int poseAxis = 0; poseAxis < 3; poseAxis++) {
                int poseIndex = rig.toDataIndex(0, poseAxis);
                if (poseIndex >= 0) {
                    float rotatedPose = euler[poseAxis];
                    targetEntity.setPoseData(poseIndex, rotatedPose);
                }
            }

            // Resetting interpolation shows the new transform at once instead of sliding toward
            // it.
            targetEntity.resetClientInterpolation();
        }
    }

    /**
     * Converts a quaternion into X, Y, Z angles for a rotation matrix of the form Rx·Ry·Rz, the
     * order JOML's rotateXYZ builds. It normalizes first, and a near-zero quaternion gives zeros;
     * the identity yields 0, 0, 0.
     */
    private static float[] decomposeXYZEuler(Quaternionf q) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        float n = (float)Math.sqrt(w * w + x * x + y * y + z * z);
        if (n < 1.0e-7f) return new float[]{0, 0, 0};
        w /= n; x /= n; y /= n; z /= n;
        float r02 = 2.0f * (x * z + w * y);
        float r12 = 2.0f * (y * z - w * x);
        float r22 = 1.0f - 2.0f * (x * x + y * y);
        float r00 = 1.0f - 2.0f * (y * y + z * z);
        float r01 = 2.0f * (x * y - w * z);
        float r11 = 1.0f - 2.0f * (x * x + z * z);
        float r21 = 2.0f * (y * z + w * x);
        float rry = (float)Math.asin(Math.max(-1.0f, Math.min(1.0f, r02)));
        float rrx, rrz;
        // Near gimbal lock, with the absolute value of r02 above 0.9999, X and Z cannot be
        // separated, so Z is set to 0 and the remaining turn goes into X.
        if (Math.abs(r02) > 0.9999f) {
            rrx = (float)Math.atan2(r21, r11);
            rrz = 0.0f;
        } else {
            rrx = (float)Math.atan2(-r12, r22);
            rrz = (float)Math.atan2(-r01, r00);
        }
        return new float[]{rrx, rry, rrz};
    }

    private static List<Integer> entityIds(List<PoseableEntity> entities) {
        List<Integer> ids = new ArrayList<>(entities.size());
        for (PoseableEntity entity : entities) {
            ids.add(entity.method_5628());
        }
        return ids;
    }

    /**
     * Resets pose and translation data for the selected parts of all target entities back to 0.
     */
    public static void resetCurrentPartTransforms() {
        // Requires a valid focused part, and the undo snapshot is taken before any value changes.
        if (!hasSelection()) {
            return;
        }

        captureUndoSnapshot();

        for (PoseableEntity targetEntity : getOperationTargetEntities()) {
            PoseRig rig = PoseRigs.forEntity(targetEntity);
            for (int selectedPartIndex : getOperationTargetParts(targetEntity)) {
                if (isPartLocked(targetEntity.method_5628(), rig.getPartId(selectedPartIndex))) {
                    continue;
                }

                // Rotation and translation are both zeroed per axis with one packet per channel;
                // setTranslationAndSend keeps root channels in range.
                for (int axis = 0; axis < 3; ++axis) {
                    int dataIndex = rig.toDataIndex(selectedPartIndex, axis);
                    if (dataIndex >= 0) {
                        setPoseAndSend(targetEntity, dataIndex, 0.0F);
                        setTranslationAndSend(targetEntity, dataIndex, 0.0F);
                    }
                }

                applyLiveMirrorForCurrentPart(targetEntity, rig, selectedPartIndex);
            }
        }
    }

    /**
     * Reset all pose values and the scale for all target entities.
     */
    public static void resetAllTransforms() {
        // Unlike the part reset, this walks every rig part of each target, skipping locked ones.
        if (currentEntity == null) {
            return;
        }

        captureUndoSnapshot();

        for (PoseableEntity targetEntity : getOperationTargetEntities()) {
            PoseRig rig = PoseRigs.forEntity(targetEntity);

            for (int partIndex = 0; partIndex < rig.getPartCount(); ++partIndex) {
                if (isPartLocked(targetEntity.method_5628(), rig.getPartId(partIndex))) {
                    continue;
                }

                for (int axis = 0; axis < 3; ++axis) {
                    int dataIndex = rig.toDataIndex(partIndex, axis);
                    if (dataIndex >= 0) {
                        setPoseAndSend(targetEntity, dataIndex, 0.0F);
                        setTranslationAndSend(targetEntity, dataIndex, 0.0F);
                    }
                }
            }

            // Scale returns to 1 unless the root is locked; PosePayload with index -1 goes out
            // alongside setPoseScale, the same pairing pasteCopiedPose uses.
            if (!isPartLocked(targetEntity.method_5628(), rig.getPartId(0))) {
                targetEntity.setPoseScale(1.0F);
                ClientPlayNetworking.send(new PosePayload(targetEntity.method_5628(), -1, 1.0F));
            }
        }
    }

    /**
     * Copies only the focused part of the focused entity, even in a crowd; if capturePartTransform
     * rejects the part, the clipboard is set to null and null is returned.
     */
    public static ClientPoseState.PartTransformClipboard copyCurrentPartTransform() {
        if (!hasSelection()) {
            return null;
        } else {
            PoseRig rig = PoseRigs.forEntity(currentEntity);
            copiedPartTransform = capturePartTransform(currentEntity, rig, currentPartIndex);
            return copiedPartTransform;
        }
    }

    public static boolean hasCopiedPartTransform() {
        return copiedPartTransform != null;
    }

    public static ClientPoseState.PartTransformClipboard getCopiedPartTransform() {
        return copiedPartTransform;
    }

    /**
     * The undo transaction makes all targets one history entry. Each target rig is matched by the
     * copied part id first and currentPartIndex second; targets with neither, or whose part is
     * locked, are skipped. The result counts targets that had a usable unlocked part.
     */
    public static boolean pasteCopiedPartTransform() {
        if (hasSelection() && copiedPartTransform != null) {
            beginUndoTransaction();
            int appliedCount = 0;

            for (PoseableEntity targetEntity : getOperationTargetEntities()) {
                PoseRig targetRig = PoseRigs.forEntity(targetEntity);
                int targetPartIndex = resolveTargetPartIndexForPaste(targetRig, copiedPartTransform.sourcePartId(), currentPartIndex);
                if (targetPartIndex >= 0) {
                    if (isPartLocked(targetEntity.method_5628(), targetRig.getPartId(targetPartIndex))) {
                        continue;
                    }
                    applyPartTransform(targetEntity, targetRig, targetPartIndex, copiedPartTransform);
                    targetEntity.resetClientInterpolation();
                    ++appliedCount;
                }
            }

            endUndoTransaction();
            return appliedCount > 0;
        } else {
            return false;
        }
    }

    /**
     * Fails for a locked focused part. With a left/right counterpart, the mirrored transform is
     * written onto the counterpart and the focused part is unchanged; without one, the part is
     * mirrored in place. Only the focused entity is affected.
     */
    public static boolean mirrorCurrentPart() {
        if (!hasSelection()) {
            return false;
        } else {
            PoseRig rig = PoseRigs.forEntity(currentEntity);
            if (isPartLocked(currentEntity.method_5628(), rig.getPartId(currentPartIndex))) {
                return false;
            } else {
                captureUndoSnapshot();
                String currentPartId = rig.getPartId(currentPartIndex);
                int counterpartIndex = findMirrorCounterpartIndex(rig, currentPartIndex);
                ClientPoseState.PartTransformClipboard currentTransform = capturePartTransform(currentEntity, rig, currentPartIndex);
                if (currentTransform == null) {
                    return false;
                } else if (counterpartIndex > 0 && counterpartIndex != currentPartIndex) {
                    applyPartTransform(currentEntity, rig, counterpartIndex, mirrorClipboardForPart(currentTransform, rig.getPartId(counterpartIndex), rig.getPartDisplayName(counterpartIndex)));
                } else {
                    if (currentPartId == null) {
                        return false;
                    }

                    applyPartTransform(currentEntity, rig, currentPartIndex, mirrorClipboardForPart(currentTransform, currentPartId, rig.getPartDisplayName(currentPartIndex)));
                }

                currentEntity.resetClientInterpolation();
                return true;
            }
        }
    }

    /**
     * Mirrors the whole pose by swapping paired limbs (left/right variants when
     * available)
     * and mirroring center parts in-place.
     */
    public static boolean mirrorWholePose() {
        // Only the focused entity is mirrored, and a rig with just a root returns false before any
        // snapshot.
        if (currentEntity == null) {
            return false;
        } else {
            PoseRig rig = PoseRigs.forEntity(currentEntity);
            if (rig.getPartCount() <= 1) {
                return false;
            } else {
                captureUndoSnapshot();
                // visited marks parts already handled so each pair is swapped once; the loop
                // starts at 1, leaving the root untouched.
                boolean[] visited = new boolean[rig.getPartCount()];

                for (int partIndex = 1; partIndex < rig.getPartCount(); ++partIndex) {
                    if (visited[partIndex]) {
                        continue;
                    }

                    if (isPartLocked(currentEntity.method_5628(), rig.getPartId(partIndex))) {
                        visited[partIndex] = true;
                        continue;
                    }

                    ClientPoseState.PartTransformClipboard currentTransform = capturePartTransform(currentEntity, rig, partIndex);
                    if (currentTransform != null) {
                        int counterpartIndex = findMirrorCounterpartIndex(rig, partIndex);
                        if (counterpartIndex > 0 && counterpartIndex != partIndex) {
                            // If the counterpart is locked the pair is left unchanged, which keeps
                            // the swap symmetric.
                            if (isPartLocked(currentEntity.method_5628(), rig.getPartId(counterpartIndex))) {
                                visited[partIndex] = true;
                                continue;
                            }
                            // Both transforms are captured before either is written, so the swap
                            // uses original values: each side gets the mirrored copy of the other.
                            ClientPoseState.PartTransformClipboard counterpartTransform = capturePartTransform(currentEntity, rig,
                                    counterpartIndex);
                            if (counterpartTransform != null) {
                                applyPartTransform(currentEntity, rig, partIndex,
                                        mirrorClipboardForPart(counterpartTransform, rig.getPartId(partIndex),
                                                rig.getPartDisplayName(partIndex)));
                                applyPartTransform(currentEntity, rig, counterpartIndex,
                                        mirrorClipboardForPart(currentTransform, rig.getPartId(counterpartIndex),
                                                rig.getPartDisplayName(counterpartIndex)));
                                visited[counterpartIndex] = true;
                            }
                        } else {
                            // A part without a counterpart, such as a center part, is mirrored in
                            // place.
                            applyPartTransform(currentEntity, rig, partIndex,
                                    mirrorClipboardForPart(currentTransform, rig.getPartId(partIndex),
                                            rig.getPartDisplayName(partIndex)));
                        }

                        visited[partIndex] = true;
                    }
                }

                currentEntity.resetClientInterpolation();
                return true;
            }
        }
    }

    /**
     * Reads every channel up to getPoseValueCountLimit of the focused entity into fresh arrays,
     * together with its scale.
     */
    public static ClientPoseState.PoseClipboard copyCurrentPose() {
        if (currentEntity == null) {
            return null;
        } else {
            int poseValueCount = getPoseValueCountLimit(currentEntity);
            float[] pose = new float[poseValueCount];
            float[] translation = new float[poseValueCount];

            for (int i = 0; i < poseValueCount; ++i) {
                pose[i] = currentEntity.getPoseData(i);
                translation[i] = currentEntity.getTranslationData(i);
            }

            copiedPose = new ClientPoseState.PoseClipboard(currentEntity.getPoseScale(), pose, translation);
            return copiedPose;
        }
    }

    public static boolean hasCopiedPose() {
        return copiedPose != null;
    }

    public static ClientPoseState.PoseClipboard getCopiedPose() {
        return copiedPose;
    }

    /**
     * One undo transaction covers all targets. A channel is written only where its data index fits
     * both copied arrays, so pasting onto a rig with more channels leaves the extra ones
     * untouched.
     */
    public static boolean pasteCopiedPose() {
        if (currentEntity != null && copiedPose != null) {
            beginUndoTransaction();
            int appliedCount = 0;

            for (PoseableEntity targetEntity : getOperationTargetEntities()) {
                PoseRig rig = PoseRigs.forEntity(targetEntity);
                int appliedChannels = 0;

                for (int partIndex = 0; partIndex < rig.getPartCount(); ++partIndex) {
                    if (isPartLocked(targetEntity.method_5628(), rig.getPartId(partIndex))) {
                        continue;
                    }

                    for (int axis = 0; axis < 3; ++axis) {
                        int dataIndex = rig.toDataIndex(partIndex, axis);
                        if (dataIndex >= 0 && dataIndex < copiedPose.pose().length
                                && dataIndex < copiedPose.translation().length) {
                            setPoseAndSend(targetEntity, dataIndex, copiedPose.pose()[dataIndex]);
                            setTranslationAndSend(targetEntity, dataIndex, copiedPose.translation()[dataIndex]);
                            ++appliedChannels;
                        }
                    }
                }

                if (!isPartLocked(targetEntity.method_5628(), rig.getPartId(0))) {
                    // Scale is clamped to the 0.1 to 25 range and skipped when the root is locked;
                    // a target counts as changed only when at least one channel was written.
                    float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, copiedPose.scale()));
                    targetEntity.setPoseScale(scale);
                    ClientPlayNetworking.send(new PosePayload(targetEntity.method_5628(), -1, scale));
                }

                if (appliedChannels > 0) {
                    targetEntity.resetClientInterpolation();
                    ++appliedCount;
                }
            }

            endUndoTransaction();
            return appliedCount > 0;
        } else {
            return false;
        }
    }

    public static void captureUndoSnapshot() {
        // A null snapshot, with no world or no targets, means nothing is recorded.
        PoseSnapshot snapshot = snapshotCurrent();
        if (snapshot == null) {
            return;
        }
        // If any target's model type or pose value count changed since its last recorded entry,
        // all history is discarded, because older snapshots could not be applied to it.
        if (hasHistoryLayoutMismatch(snapshot)) {
            clearUndoRedoHistory();
        }
        // Inside a transaction only the first capture counts; further captures from the same drag
        // return here.
        if (undoTransactionDepth > 0 && undoSnapshotCapturedInTransaction) {
            return;
        }
        UndoEntry top = undoStack.peek();
        PoseSnapshot prev = top instanceof UndoEntry.PoseUndoEntry pue ? pue.snapshot() : null;
        // An unchanged state is not pushed again, but it still counts as the transaction's
        // capture, so later states in that drag are not recorded either.
        if (sameSnapshot(prev, snapshot)) {
            if (undoTransactionDepth > 0) {
                undoSnapshotCapturedInTransaction = true;
            }

            return;
        }

        // A new state invalidates redo; the stack is trimmed to 100 by dropping the oldest entry,
        // and layout signatures are refreshed for the captured entities.
        undoStack.push(new UndoEntry.PoseUndoEntry(snapshot));
        while (undoStack.size() > HISTORY_LIMIT) {
            undoStack.removeLast();
        }

        redoStack.clear();
        updateHistoryLayoutSignatures(snapshot);
        if (undoTransactionDepth > 0) {
            undoSnapshotCapturedInTransaction = true;
        }
    }

    /** Result of {@link #undo()} and {@link #redo()}. */
    @Environment(EnvType.CLIENT)
    public enum UndoResult {
        /** Nothing to undo/redo (empty or unrecoverable snapshot). */
        NOTHING,
        /** Pose/translation/scale was applied successfully. */
        POSE_APPLIED,
        /** A lifecycle marker was moved between the stacks; the caller handles the lifecycle effect. */
        LIFECYCLE_REQUESTED
    }

    /**
     * Pushes a lifecycle event marker onto {@link #undoStack} and clears the redo stack.
     */
    public static void pushLifecycleUndoMarker() {
        // The marker goes through the same 100-entry trim and also clears redo, like a new pose
        // entry.
        undoStack.push(new UndoEntry.LifecycleUndoEntry());
        while (undoStack.size() > HISTORY_LIMIT) {
            undoStack.removeLast();
        }
        redoStack.clear();
    }

    /**
     * Pops the top undo entry. A lifecycle marker moves to the redo stack and returns
     * {@link UndoResult#LIFECYCLE_REQUESTED}; a pose snapshot is applied after the
     * current state is pushed onto the redo stack.
     */
    public static UndoResult undo() {
        // Lifecycle markers move to the redo stack untouched and are reported to the caller, which
        // carries out the actual effect.
        if (undoStack.isEmpty()) {
            return UndoResult.NOTHING;
        }
        UndoEntry top = undoStack.pop();
        if (top instanceof UndoEntry.LifecycleUndoEntry) {
            redoStack.push(top);
            while (redoStack.size() > HISTORY_LIMIT) {
                redoStack.removeLast();
            }
            return UndoResult.LIFECYCLE_REQUESTED;
        }

        PoseSnapshot target = ((UndoEntry.PoseUndoEntry)top).snapshot();
        // The present state is pushed onto redo before applying, so redo can return to it; if no
        // state can be captured, redo gets nothing for this step.
        PoseSnapshot current = snapshotCurrent();
        if (current != null) {
            redoStack.push(new UndoEntry.PoseUndoEntry(current));
            while (redoStack.size() > HISTORY_LIMIT) {
                redoStack.removeLast();
            }
        }

        // Returns NOTHING when none of the snapshot's entities could be restored, even though the
        // entry has already been popped.
        return applySnapshot(target) ? UndoResult.POSE_APPLIED : UndoResult.NOTHING;
    }

    /**
     * Mirror of {@link #undo()} for the redo stack. A LifecycleUndoEntry returns
     * {@link UndoResult#LIFECYCLE_REQUESTED}.
     */
    public static UndoResult redo() {
        // Same steps as undo with the stacks swapped; the present state is pushed onto the undo
        // stack.
        if (redoStack.isEmpty()) {
            return UndoResult.NOTHING;
        }

        UndoEntry top = redoStack.pop();
        if (top instanceof UndoEntry.LifecycleUndoEntry) {
            undoStack.push(top);
            while (undoStack.size() > HISTORY_LIMIT) {
                undoStack.removeLast();
            }
            return UndoResult.LIFECYCLE_REQUESTED;
        }
        PoseSnapshot target = ((UndoEntry.PoseUndoEntry)top).snapshot();
        PoseSnapshot current = snapshotCurrent();
        if (current != null) {
            undoStack.push(new UndoEntry.PoseUndoEntry(current));
            while (undoStack.size() > HISTORY_LIMIT) {
                undoStack.removeLast();
            }
        }

        return applySnapshot(target) ? UndoResult.POSE_APPLIED : UndoResult.NOTHING;
    }

    /**
     * Writes locally and sends one PosePayload, with no snapping or clamping.
     */
    private static void setPoseAndSend(PoseableEntity entity, int index, float value) {
        entity.setPoseData(index, value);
        ClientPlayNetworking.send(new PosePayload(entity.method_5628(), index, value));
    }

    /**
     * Root indices 0 to 2 are clamped before both the local write and the packet, so client and
     * packet agree.
     */
    private static void setTranslationAndSend(PoseableEntity entity, int index, float value) {
        float clamped = clampTranslationForDataIndex(index, value);
        entity.setTranslationData(index, clamped);
        ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), index, clamped));
    }

    public static List<PoseableEntity> getOperationTargetEntities() {
        // Returns no targets without a world. An empty crowd targets only the focused entity;
        // otherwise live crowd members in insertion order, falling back to the focused entity if
        // none resolve.
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return List.of();
        }

        if (selectedEntityIds.isEmpty()) {
            return currentEntity == null ? List.of() : List.of(currentEntity);
        }

        List<PoseableEntity> out = new ArrayList();

        for (int entityId : selectedEntityIds) {
            class_1297 raw = client.field_1687.method_8469(entityId);
            if (raw instanceof PoseableEntity poseable && !poseable.method_31481()) {
                out.add(poseable);
            }
        }

        if (out.isEmpty() && currentEntity != null) {
            out.add(currentEntity);
        }

        return out;
    }

    public static Set<Integer> getOperationTargetPartIndices(PoseableEntity entity) {
        // Falls back to the clamped currentPartIndex when the entity has no usable selection, as
        // for a non-focused entity with no stored parts.
        Set<Integer> selectedParts = getSelectedPartIndices(entity);
        if (!selectedParts.isEmpty()) {
            return selectedParts;
        }

        PoseRig rig = PoseRigs.forEntity(entity);
        return Set.of(rig.clampPartIndex(currentPartIndex));
    }

    /** Internal alias of {@link #getOperationTargetPartIndices(PoseableEntity)}. */
    static Set<Integer> getOperationTargetParts(PoseableEntity entity) {
        return getOperationTargetPartIndices(entity);
    }

    /**
     * Reads the three rotation and three translation channels of one part; returns null for a null
     * entity or rig, an invalid part, a negative data index or a Z index at or past
     * getPoseValueCountLimit.
     */
    private static ClientPoseState.PartTransformClipboard capturePartTransform(PoseableEntity entity, PoseRig rig, int partIndex) {
        if (entity != null && rig != null && rig.isValidPartIndex(partIndex)) {
            int xIndex = rig.toDataIndex(partIndex, 0);
            int yIndex = rig.toDataIndex(partIndex, 1);
            int zIndex = rig.toDataIndex(partIndex, 2);
            int poseValueCount = getPoseValueCountLimit(entity);
            return xIndex >= 0 && yIndex >= 0 && zIndex >= 0 && zIndex < poseValueCount
                    ? new ClientPoseState.PartTransformClipboard(rig.getPartId(partIndex), rig.getPartDisplayName(partIndex), entity.getPoseData(xIndex),
                            entity.getPoseData(yIndex), entity.getPoseData(zIndex), entity.getTranslationData(xIndex), entity.getTranslationData(yIndex),
                            entity.getTranslationData(zIndex))
                    : null;
        } else {
            return null;
        }
    }

    /**
     * Writes a stored transform onto one part unless it is locked, sending six packets.
     * Translations pass clampTranslation and then the root bound for data indices 0 to 2, so root
     * values stay within plus or minus 4096.
     */
    private static void applyPartTransform(PoseableEntity entity, PoseRig rig, int partIndex, ClientPoseState.PartTransformClipboard transform) {
        if (entity != null && rig != null && transform != null && rig.isValidPartIndex(partIndex)) {
            if (isPartLocked(entity.method_5628(), rig.getPartId(partIndex))) {
                return;
            }
            int xIndex = rig.toDataIndex(partIndex, 0);
            int yIndex = rig.toDataIndex(partIndex, 1);
            int zIndex = rig.toDataIndex(partIndex, 2);
            int poseValueCount = getPoseValueCountLimit(entity);
            if (xIndex >= 0 && yIndex >= 0 && zIndex >= 0 && zIndex < poseValueCount) {
                entity.setPoseData(xIndex, transform.rotX());
                ClientPlayNetworking.send(new PosePayload(entity.method_5628(), xIndex, transform.rotX()));
                entity.setPoseData(yIndex, transform.rotY());
                ClientPlayNetworking.send(new PosePayload(entity.method_5628(), yIndex, transform.rotY()));
                entity.setPoseData(zIndex, transform.rotZ());
                ClientPlayNetworking.send(new PosePayload(entity.method_5628(), zIndex, transform.rotZ()));
                float tx = clampTranslation(transform.transX());
                float ty = clampTranslation(transform.transY());
                float tz = clampTranslation(transform.transZ());
                tx = clampTranslationForDataIndex(xIndex, tx);
                ty = clampTranslationForDataIndex(yIndex, ty);
                tz = clampTranslationForDataIndex(zIndex, tz);
                entity.setTranslationData(xIndex, tx);
                ClientPlayNetworking
                        .send(new TranslationPayload(entity.method_5628(), xIndex, tx));
                entity.setTranslationData(yIndex, ty);
                ClientPlayNetworking
                        .send(new TranslationPayload(entity.method_5628(), yIndex, ty));
                entity.setTranslationData(zIndex, tz);
                ClientPlayNetworking
                        .send(new TranslationPayload(entity.method_5628(), zIndex, tz));
            }
        }
    }

    /**
     * Public entry for committed chain propagation, always treated as rotation.
     */
    public static void applyDragonChainDeltaPublic(PoseableEntity entity, PoseRig rig, int partIndex, int axis, float delta) {
        applyDragonChainDelta(entity, rig, partIndex, axis, delta, true);
    }

    /**
     * The preview entries write into caller-provided arrays and send nothing, so a drag can show
     * dependent parts before anything is committed.
     */
    public static void applyDependentPreviewDelta(PoseableEntity entity, PoseRig rig, int partIndex, int axis, float delta, boolean rotation, float[] previewPoseData, float[] previewTranslationData) {
        applyDragonChainPreviewDelta(entity, rig, partIndex, axis, delta, rotation, previewPoseData, previewTranslationData);
    }

    public static void applyDependentRotationPreviewDelta(PoseableEntity entity, PoseRig rig, int partIndex, Vector3f delta, float[] previewPoseData, float[] previewTranslationData) {
        applyDragonChainPreviewRotationDelta(entity, rig, partIndex, delta, previewPoseData, previewTranslationData);
    }

    public static void applyLiveMirrorPublic(PoseableEntity entity, PoseRig rig, int partIndex) {
        applyLiveMirrorForCurrentPart(entity, rig, partIndex);
    }

    /**
     * Acts only with liveMirrorEnabled, for non-root parts with a distinct counterpart; the
     * counterpart receives the mirrored transform through applyPartTransform, which also honours
     * its lock.
     */
    private static void applyLiveMirrorForCurrentPart(PoseableEntity entity, PoseRig rig, int sourcePartIndex) {
        if (liveMirrorEnabled && entity != null && rig != null) {
            if (sourcePartIndex > 0) {
                int counterpartIndex = findMirrorCounterpartIndex(rig, sourcePartIndex);
                if (counterpartIndex > 0 && counterpartIndex != sourcePartIndex) {
                    ClientPoseState.PartTransformClipboard currentTransform = capturePartTransform(entity, rig, sourcePartIndex);
                    if (currentTransform == null) {
                        return;
                    }

                    applyPartTransform(entity, rig, counterpartIndex, mirrorClipboardForPart(currentTransform, rig.getPartId(counterpartIndex), rig.getPartDisplayName(counterpartIndex)));
                }
            }
        }
    }

    /**
     * Mirrors across the X axis: rotation X and translations Y and Z are kept, rotation Y and Z
     * and translation X are negated; for example rot (0.2, 0.5, -0.1) with trans (1, 2, 3) becomes
     * rot (0.2, -0.5, 0.1) with trans (-1, 2, 3). The target id and name replace the source's.
     */
    private static ClientPoseState.PartTransformClipboard mirrorClipboardForPart(ClientPoseState.PartTransformClipboard source, String targetPartId, String targetPartName) {
        return new ClientPoseState.PartTransformClipboard(targetPartId, targetPartName, source.rotX(), -source.rotY(), -source.rotZ(), -source.transX(), source.transY(), source.transZ());
    }

    private static int findMirrorCounterpartIndex(PoseRig rig, int partIndex) {
        // Returns -1 whenever the part has no distinct counterpart.
        if (rig != null && rig.isValidPartIndex(partIndex)) {
            // Prefer the rig's explicit mirror partner when one is defined.
            String explicitPartnerId = rig.getMirrorPartnerId(partIndex);
            if (explicitPartnerId != null && !explicitPartnerId.isBlank()) {
                int explicitIndex = rig.getPartIndexById(explicitPartnerId);
                if (rig.isValidPartIndex(explicitIndex) && explicitIndex != partIndex) {
                    return explicitIndex;
                }
            }

            // Without an explicit partner, the counterpart is found by swapping side tokens in the
            // part id.
            String id = rig.getPartId(partIndex);
            if (id != null && !id.isBlank()) {
                String counterpartId = findMirrorCounterpartId(id, rig);
                if (counterpartId != null && !counterpartId.equals(id)) {
                    int counterpartIndex = rig.getPartIndexById(counterpartId);
                    // A result of 0 is accepted only when the counterpart id really is the root's
                    // id; any other 0 becomes -1.
                    return counterpartIndex == 0 && !counterpartId.equals(rig.getPartId(0)) ? -1 : counterpartIndex;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    private static String findMirrorCounterpartId(String partId, PoseRig rig) {
        // Candidates are built from the lower-cased id and compared with equalsIgnoreCase, but the
        // rig's own spelling is returned; candidates are tried in the token-pair order below, and
        // the first one present in the rig wins.
        String lowerId = partId.toLowerCase();
        List<String> candidates = new ArrayList();
        addMirrorCandidates(candidates, lowerId, "left", "right");
        addMirrorCandidates(candidates, lowerId, "right", "left");
        addMirrorCandidates(candidates, lowerId, "_l", "_r");
        addMirrorCandidates(candidates, lowerId, "_r", "_l");
        addMirrorCandidates(candidates, lowerId, "-l", "-r");
        addMirrorCandidates(candidates, lowerId, "-r", "-l");
        addMirrorCandidates(candidates, lowerId, ".l", ".r");
        addMirrorCandidates(candidates, lowerId, ".r", ".l");

        for (String candidate : candidates) {
            for (int i = 0; i < rig.getPartCount(); ++i) {
                String rigPartId = rig.getPartId(i);
                if (rigPartId != null && rigPartId.equalsIgnoreCase(candidate)) {
                    return rigPartId;
                }
            }
        }

        return null;
    }

    private static void addMirrorCandidates(List<String> out, String source, String from, String to) {
        // Adds one candidate per bounded occurrence, each replacing only that occurrence; "arm_l"
        // with "_l" gives "arm_r", since the separator supplies the left boundary and the string
        // end the right, while "arm_lower" gives nothing because a letter follows.
        int idx = source.indexOf(from);

        while (idx >= 0) {
            // A match counts only when it is bounded by a non-letter, non-digit character or the
            // string edge. "left_arm" yields "right_arm", but the "left" inside "cleft" is
            // ignored. A pattern that starts with a separator is bounded before by that separator.
            boolean boundaryBefore = idx == 0 || !Character.isLetterOrDigit(from.charAt(0)) || !Character.isLetterOrDigit(source.charAt(idx - 1));
            int after = idx + from.length();
            boolean boundaryAfter = after >= source.length() || !Character.isLetterOrDigit(source.charAt(after));
            if (boundaryBefore && boundaryAfter) {
                out.add(source.substring(0, idx) + to + source.substring(after));
            }

            // Searching again from idx + 1 also finds overlapping occurrences.
            idx = source.indexOf(from, idx + 1);
        }

    }

    private static ClientPoseState.PoseSnapshot snapshotCurrent() {
        // Snapshots all operation targets plus the selection; returns null with no world, no
        // targets or no entity snapshot.
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return null;
        } else {
            List<PoseableEntity> targets = getOperationTargetEntities();
            if (targets.isEmpty() && currentEntity != null) {
                targets = List.of(currentEntity);
            }

            if (targets.isEmpty()) {
                return null;
            } else {
                LinkedHashMap<Integer, ClientPoseState.EntityPoseSnapshot> entities = new LinkedHashMap();

                for (PoseableEntity entity : targets) {
                    ClientPoseState.EntityPoseSnapshot snapshot = snapshotEntity(entity);
                    if (snapshot != null) {
                        entities.put(entity.method_5628(), snapshot);
                    }
                }

                if (entities.isEmpty()) {
                    return null;
                } else {
                    // As in snapshotSelection, an empty crowd records the focused entity's id.
                    LinkedHashSet<Integer> snapshotSelectedEntityIds = new LinkedHashSet(selectedEntityIds);
                    if (snapshotSelectedEntityIds.isEmpty() && currentEntity != null) {
                        snapshotSelectedEntityIds.add(currentEntity.method_5628());
                    }

                    LinkedHashMap<Integer, LinkedHashSet<Integer>> snapshotSelectedParts = new LinkedHashMap();

                    for (var entry : selectedPartIndicesByEntity.entrySet()) {
                        snapshotSelectedParts.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
                    }

                    int currentEntityId = currentEntity == null ? -1 : currentEntity.method_5628();
                    return new ClientPoseState.PoseSnapshot(currentEntityId, currentPartIndex, snapshotSelectedEntityIds, snapshotSelectedParts, entities);
                }
            }
        }
    }

    private static ClientPoseState.EntityPoseSnapshot snapshotEntity(PoseableEntity entity) {
        // Arrays are sized by getPoseValueCountLimit at capture time, and the anchor is stored so
        // root translation can later become an absolute position.
        int poseValueCount = getPoseValueCountLimit(entity);
        float[] pose = new float[poseValueCount];
        float[] trn = new float[poseValueCount];
        class_243 anchor = entity.getAnchorPosition();

        for (int i = 0; i < poseValueCount; ++i) {
            pose[i] = entity.getPoseData(i);
            trn[i] = entity.getTranslationData(i);
        }

        return new ClientPoseState.EntityPoseSnapshot(entity.method_5628(), entity.getNpcModelType(), poseValueCount, entity.getPoseScale(), anchor.field_1352,
                anchor.field_1351, anchor.field_1350, pose, trn);
    }

    private static boolean applySnapshot(ClientPoseState.PoseSnapshot snapshot) {
        // Restores each entity that still exists with the same model type and channel count and
        // skips the rest; then, if any entity was restored, the selection is rebuilt.
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return false;
        } else {
            boolean appliedAny = false;
            List<BulkAbsoluteRootTransformPayload.Update> absoluteRootUpdates = new ArrayList<>();

            for (ClientPoseState.EntityPoseSnapshot entitySnapshot : snapshot.entities.values()) {
                class_1297 raw = client.field_1687.method_8469(entitySnapshot.entityId);
                if (raw instanceof PoseableEntity entity) {
                    int livePoseValueCount = getPoseValueCountLimit(entity);
                    if (entity.getNpcModelType() != entitySnapshot.modelTypeId || livePoseValueCount != entitySnapshot.poseValueCount) {
                        continue;
                    }
                    int poseValueCount = livePoseValueCount;
                    int poseReadCount = Math.min(poseValueCount, entitySnapshot.pose.length);
                    int translationReadCount = Math.min(poseValueCount, entitySnapshot.translation.length);
                    // Data indices 0 to 2 hold the root's rotation and translation, restored
                    // together as one absolute transform whose position is anchor plus
                    // translation; for example anchor 10.5 with translation 2 gives 12.5.
                    float rootPoseX = poseReadCount > 0 ? entitySnapshot.pose[0] : 0.0F;
                    float rootPoseY = poseReadCount > 1 ? entitySnapshot.pose[1] : 0.0F;
                    float rootPoseZ = poseReadCount > 2 ? entitySnapshot.pose[2] : 0.0F;
                    double rootX = entitySnapshot.anchorX + (translationReadCount > 0 ? entitySnapshot.translation[0] : 0.0F);
                    double rootY = entitySnapshot.anchorY + (translationReadCount > 1 ? entitySnapshot.translation[1] : 0.0F);
                    double rootZ = entitySnapshot.anchorZ + (translationReadCount > 2 ? entitySnapshot.translation[2] : 0.0F);
                    // The entity's current root revision goes to the server as the expected value,
                    // while the local copy is applied with the next revision, wrapping from
                    // Integer.MAX_VALUE to 0.
                    int expectedRootRevision = entity.getRootTransformRevision();
                    int predictedRootRevision = expectedRootRevision == Integer.MAX_VALUE ? 0 : expectedRootRevision + 1;
                    entity.applyAbsoluteRootTransform(rootX, rootY, rootZ, rootPoseX, rootPoseY, rootPoseZ, predictedRootRevision);
                    absoluteRootUpdates.add(new BulkAbsoluteRootTransformPayload.Update(entity.method_5628(), rootX, rootY, rootZ, rootPoseX, rootPoseY, rootPoseZ,
                            expectedRootRevision, Math.max(MIN_SCALE, Math.min(MAX_SCALE, entitySnapshot.scale))));

                    // Channels from index 3 on are sent one packet each, and channels past the
                    // stored arrays are set to zero.
                    int absoluteRootStartIndex = 3;
                    for (int i = absoluteRootStartIndex; i < poseReadCount; ++i) {
                        float value = entitySnapshot.pose[i];
                        entity.setPoseData(i, value);
                        ClientPlayNetworking.send(new PosePayload(entity.method_5628(), i, value));
                    }

                    for (int i = Math.max(absoluteRootStartIndex, poseReadCount); i < poseValueCount; ++i) {
                        entity.setPoseData(i, 0.0F);
                        ClientPlayNetworking.send(new PosePayload(entity.method_5628(), i, 0.0F));
                    }

                    for (int i = absoluteRootStartIndex; i < translationReadCount; ++i) {
                        float clamped = clampTranslationForDataIndex(i, entitySnapshot.translation[i]);
                        entity.setTranslationData(i, clamped);
                        ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), i, clamped));
                    }

                    for (int i = Math.max(absoluteRootStartIndex, translationReadCount); i < poseValueCount; ++i) {
                        entity.setTranslationData(i, 0.0F);
                        ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), i, 0.0F));
                    }

                    // Scale is clamped to the 0.1 to 25 range locally, as in the bulk update
                    // above.
                    float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, entitySnapshot.scale));
                    entity.setPoseScale(scale);
                    entity.resetClientInterpolation();
                    appliedAny = true;
                }
            }

            if (!absoluteRootUpdates.isEmpty()) {
                // The batch is registered with MannequinClient under the HISTORY source before the
                // bulk packet is sent.
                MannequinClient.enqueuePendingAbsoluteRootBatch(MannequinClient.AbsoluteRootBatchSource.HISTORY);
                ClientPlayNetworking.send(new BulkAbsoluteRootTransformPayload(absoluteRootUpdates));
            }

            if (!appliedAny) {
                return false;
            } else {
                // The selection is rebuilt only when some entity was restored; otherwise it is
                // left as it was.
                selectedEntityIds.clear();

                for (int entityId : snapshot.selectedEntityIds) {
                    class_1297 raw = client.field_1687.method_8469(entityId);
                    if (raw instanceof PoseableEntity poseable && !poseable.method_31481()) {
                        selectedEntityIds.add(entityId);
                    }
                }

                selectedPartIndicesByEntity.clear();

                for (var entry : snapshot.selectedPartIndicesByEntity.entrySet()) {
                    class_1297 raw = client.field_1687.method_8469(entry.getKey());
                    if (raw instanceof PoseableEntity poseable && !poseable.method_31481()) {
                        PoseRig rig = PoseRigs.forEntity(poseable);
                        LinkedHashSet<Integer> validParts = new LinkedHashSet();

                        // Every valid index per entity is restored here, and part availability is
                        // not checked. restoreSelectionSnapshot keeps only indices that are also
                        // available.
                        for (int idx : entry.getValue()) {
                            if (rig.isValidPartIndex(idx)) {
                                validParts.add(idx);
                            }
                        }

                        if (!validParts.isEmpty()) {
                            selectedPartIndicesByEntity.put(entry.getKey(), validParts);
                        }
                    }
                }

                // Crowds collapse to root, as in restoreSelectionSnapshot.
                if (selectedEntityIds.size() > 1) {
                    collapseSelectionToRoot();
                }

                // The focused entity is restored whenever its id resolves, without the
                // method_31481() test used for the crowd, and its part index is clamped but not
                // checked for availability.
                currentEntity = null;
                if (snapshot.currentEntityId != -1) {
                    class_1297 raw = client.field_1687.method_8469(snapshot.currentEntityId);
                    if (raw instanceof PoseableEntity poseable) {
                        currentEntity = poseable;
                    }
                }

                if (currentEntity == null) {
                    setCurrentEntityFromCrowdSelection();
                } else {
                    currentPartIndex = selectedEntityIds.size() > 1 ? 0 : PoseRigs.forEntity(currentEntity).clampPartIndex(snapshot.currentPartIndex);
                }

                return true;
            }
        }
    }

    public static float clampTranslation(float value) {
        // Returns the value unchanged; the bound for root channels comes from clampRootTranslation
        // instead.
        return value;
    }

    public static float clampRootTranslation(float value) {
        // Example: 5000 becomes 4096 and -5000 becomes -4096.
        return Math.max(ROOT_MIN_TRANSLATION, Math.min(ROOT_MAX_TRANSLATION, value));
    }

    public static float clampTranslationForDataIndex(int dataIndex, float value) {
        // Data indices 0 to 2 are the root's channels and get the root bound; every other index
        // passes through clampTranslation.
        return dataIndex >= 0 && dataIndex <= 2 ? clampRootTranslation(value) : clampTranslation(value);
    }

    public static float snapTranslation(float value) {
        // Rounds to the nearest multiple of the step: with step 0.25, 0.37 becomes 0.25 (1.48
        // rounds to 1) and 0.38 becomes 0.5. Math.round rounds halves up, so -0.125 becomes 0 and
        // 0.125 becomes 0.25.
        if (translationSnapEnabled && !isSnapBypassHeld()) {
            float step = Math.abs(translationSnapStep);
            if (step <= 0.0F) {
                return value;
            } else {
                return (float) Math.round(value / step) * step;
            }
        } else {
            return value;
        }
    }

    public static float snapRotationRadians(float value) {
        // The degree step is converted to radians first; 15 degrees is 0.2618 rad, so 0.40 rad,
        // 1.53 steps, becomes 0.5236.
        if (rotationSnapEnabled && !isSnapBypassHeld()) {
            float stepDegrees = Math.abs(rotationSnapDegrees);
            if (stepDegrees <= 0.0F) {
                return value;
            } else {
                float stepRadians = (float) Math.toRadians((double) stepDegrees);
                return (float) Math.round(value / stepRadians) * stepRadians;
            }
        } else {
            return value;
        }
    }

    public static float snapScale(float value) {
        // Same rounding as snapTranslation applied to a scale; step 0.5 turns 1.3 into 1.5. No
        // scale bounds are applied here.
        if (scaleSnapEnabled && !isSnapBypassHeld()) {
            float step = Math.abs(scaleSnapStep);
            if (step <= 0.0F) {
                return value;
            } else {
                return (float) Math.round(value / step) * step;
            }
        } else {
            return value;
        }
    }

    public static boolean isSnapBypassHeld() {
        // Holding either Alt key turns all snapping off; the handle from
        // method_22683().method_4490() is passed to glfwGetKey, and without a client or
        // method_22683() result it returns false.
        class_310 client = class_310.method_1551();
        if (client != null && client.method_22683() != null) {
            long window = client.method_22683().method_4490();
            return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
        } else {
            return false;
        }
    }

    private static boolean sameSnapshot(ClientPoseState.PoseSnapshot before, ClientPoseState.PoseSnapshot after) {
        // A null side counts as different, so the first capture is always pushed. Focus, selection
        // and each entity's layout must match exactly, while scale, anchors, pose and translation
        // may differ by up to 1e-5.
        if (before != null && after != null) {
            if (before.currentEntityId == after.currentEntityId && before.currentPartIndex == after.currentPartIndex) {
                if (!before.selectedEntityIds.equals(after.selectedEntityIds)) {
                    return false;
                } else if (!before.selectedPartIndicesByEntity.equals(after.selectedPartIndicesByEntity)) {
                    return false;
                } else if (before.entities.size() != after.entities.size()) {
                    return false;
                } else {
                    for (var entry : before.entities.entrySet()) {
                        ClientPoseState.EntityPoseSnapshot left = entry.getValue();
                        ClientPoseState.EntityPoseSnapshot right = after.entities.get(entry.getKey());
                        if (right == null) {
                            return false;
                        }

                        if (left.modelTypeId == right.modelTypeId && left.poseValueCount == right.poseValueCount) {
                            if (Math.abs(left.scale - right.scale) > 1.0E-5F) {
                                return false;
                            }

                            if (Math.abs(left.anchorX - right.anchorX) > 9.999999747378752E-6
                                    || Math.abs(left.anchorY - right.anchorY) > 9.999999747378752E-6
                                    || Math.abs(left.anchorZ - right.anchorZ) > 9.999999747378752E-6) {
                                return false;
                            }

                            if (left.pose.length != right.pose.length || left.translation.length != right.translation.length) {
                                return false;
                            }

                            // Lengths were checked equal just above, so indexing right with left's
                            // length stays in range.
                            for (int i = 0; i < left.pose.length; ++i) {
                                if (Math.abs(left.pose[i] - right.pose[i]) > 1.0E-5F) {
                                    return false;
                                }

                                if (Math.abs(left.translation[i] - right.translation[i]) > 1.0E-5F) {
                                    return false;
                                }
                            }
                        } else {
                            return false;
                        }
                    }

                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static int resolveTargetPartIndexForPaste(PoseRig targetRig, String sourcePartId, int fallbackCurrentPartIndex) {
        // Tries the source part id in the target rig first, so a copy from one model lands on the
        // part with the same id in another; otherwise it falls back to the given index if valid,
        // or -1.
        if (targetRig == null) {
            return -1;
        } else {
            if (sourcePartId != null && !sourcePartId.isBlank()) {
                int mapped = targetRig.getPartIndexById(sourcePartId);
                if (targetRig.isValidPartIndex(mapped)) {
                    return mapped;
                }
            }

            return targetRig.isValidPartIndex(fallbackCurrentPartIndex) ? fallbackCurrentPartIndex : -1;
        }
    }

    private static int layoutSignature(ClientPoseState.EntityPoseSnapshot snapshot) {
        // Packs model type and channel count into one int; type 7 with 96 channels gives 7096.
        return snapshot.modelTypeId * 1000 + snapshot.poseValueCount;
    }

    private static boolean hasHistoryLayoutMismatch(ClientPoseState.PoseSnapshot snapshot) {
        // Only entities with a recorded signature are checked, so an entity seen for the first
        // time never triggers a reset.
        for (ClientPoseState.EntityPoseSnapshot entitySnapshot : snapshot.entities.values()) {
            Integer prevSig = historyLayoutSignatureByEntity.get(entitySnapshot.entityId);
            if (prevSig != null) {
                int nowSig = layoutSignature(entitySnapshot);
                if (prevSig != nowSig) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void updateHistoryLayoutSignatures(ClientPoseState.PoseSnapshot snapshot) {
        for (ClientPoseState.EntityPoseSnapshot entitySnapshot : snapshot.entities.values()) {
            historyLayoutSignatureByEntity.put(entitySnapshot.entityId, layoutSignature(entitySnapshot));
        }
    }

    private static void clearUndoRedoHistory() {
        // Also forgets all layout signatures, so the next capture starts a fresh baseline.
        undoStack.clear();
        redoStack.clear();
        undoSnapshotCapturedInTransaction = false;
        historyLayoutSignatureByEntity.clear();
    }

    private static int getPoseValueCountLimit(PoseableEntity entity) {
        // Channel count of the entity's rig capped at 1024; a null entity gives the cap.
        return entity == null ? 1024 : Math.min(1024, PoseRigs.forEntity(entity).getPoseValueCount());
    }

    private static void applyDragonChainDelta(PoseableEntity entity, PoseRig rig, int sourcePartIndex, int axis, float delta, boolean rotation) {
        // Propagates an edit of one neck or tail part to the parts after it in that chain, only
        // for ENDER_DRAGON entities, non-root sources, axes 0 to 2 and deltas of at least 1e-6. An
        // id containing "neck" is handled as neck even if it also contains "tail".
        if (entity != null && rig != null && sourcePartIndex > 0 && axis >= 0 && axis <= 2 && !(Math.abs(delta) < 1.0E-6F)) {
            if (entity.getNpcModelType() != NpcModelType.ENDER_DRAGON.id()) {
                return;
            }

            String sourceId = rig.getPartId(sourcePartIndex).toLowerCase();
            boolean neckChain = sourceId.contains("neck");
            boolean tailChain = sourceId.contains("tail");
            if (!neckChain && !tailChain) {
                return;
            }

            String prefix = neckChain ? "neck" : "tail";
            List<Integer> chain = collectChainIndices(rig, prefix);
            if (chain.isEmpty()) {
                return;
            }

            // A source whose id contains the word but is not in the chain list stops here.
            int sourcePos = chain.indexOf(sourcePartIndex);
            if (sourcePos < 0) {
                return;
            }

            if (rotation) {
                applyDragonChainRotation(entity, rig, sourcePartIndex, chain, sourcePos, axis, delta, neckChain);
                return;
            }

            // For translation, each later chain part gets the same delta on the same axis, snapped
            // per part.
            for (int i = sourcePos + 1; i < chain.size(); ++i) {
                applyDeltaToPart(entity, rig, chain.get(i), axis, delta, false);
            }

            // For the neck chain, the first head part also follows unless it is the source or
            // already in the chain.
            if (neckChain) {
                int headIndex = findHeadPartIndex(rig);
                if (headIndex >= 0 && headIndex != sourcePartIndex && !chain.contains(headIndex)) {
                    applyDeltaToPart(entity, rig, headIndex, axis, delta, false);
                }
            }
        }

    }

    private static void applyDragonChainPreviewDelta(
            PoseableEntity entity,
            PoseRig rig,
            int sourcePartIndex,
            int axis,
            float delta,
            boolean rotation,
            float[] previewPoseData,
            float[] previewTranslationData) {
        // Translation-only preview of applyDragonChainDelta writing into the given arrays; null
        // arrays or a delta below 1e-6 return early.
        if (entity == null || rig == null || sourcePartIndex <= 0 || axis < 0 || axis > 2) {
            return;
        }
        if (Math.abs(delta) < 1.0E-6F || previewPoseData == null || previewTranslationData == null) {
            return;
        }
        if (entity.getNpcModelType() != NpcModelType.ENDER_DRAGON.id()) {
            return;
        }

        String sourceId = rig.getPartId(sourcePartIndex).toLowerCase();
        boolean neckChain = sourceId.contains("neck");
        boolean tailChain = sourceId.contains("tail");
        if (!neckChain && !tailChain) {
            return;
        }

        String prefix = neckChain ? "neck" : "tail";
        List<Integer> chain = collectChainIndices(rig, prefix);
        if (chain.isEmpty()) {
            return;
        }

        int sourcePos = chain.indexOf(sourcePartIndex);
        if (sourcePos < 0) {
            return;
        }

        // Rotation previews go through applyDragonChainPreviewRotationDelta instead.
        if (rotation) {
            return;
        }

        for (int i = sourcePos + 1; i < chain.size(); i++) {
            applyPreviewDeltaToPart(entity, rig, chain.get(i), axis, delta, false, previewPoseData, previewTranslationData);
        }

        if (neckChain) {
            int headIndex = findHeadPartIndex(rig);
            if (headIndex >= 0 && headIndex != sourcePartIndex && !chain.contains(headIndex)) {
                applyPreviewDeltaToPart(entity, rig, headIndex, axis, delta, false, previewPoseData, previewTranslationData);
            }
        }
    }

    private static void applyDragonChainPreviewRotationDelta(
            PoseableEntity entity,
            PoseRig rig,
            int sourcePartIndex,
            Vector3f delta,
            float[] previewPoseData,
            float[] previewTranslationData) {
        // Preview of a three-axis rotation composed with rotateXYZ from the delta's x, y and z;
        // deltas with squared length below 1e-12 are ignored.
        if (delta == null || entity == null || rig == null || sourcePartIndex <= 0
                || previewPoseData == null || previewTranslationData == null) {
            return;
        }
        if (delta.lengthSquared() < 1.0E-12f) {
            return;
        }
        if (entity.getNpcModelType() != NpcModelType.ENDER_DRAGON.id()) {
            return;
        }

        String sourceId = rig.getPartId(sourcePartIndex).toLowerCase();
        boolean neckChain = sourceId.contains("neck");
        boolean tailChain = sourceId.contains("tail");
        if (!neckChain && !tailChain) {
            return;
        }

        String prefix = neckChain ? "neck" : "tail";
        List<Integer> chain = collectChainIndices(rig, prefix);
        if (chain.isEmpty()) {
            return;
        }

        int sourcePos = chain.indexOf(sourcePartIndex);
        if (sourcePos < 0) {
            return;
        }

        Quaternionf deltaRot = new Quaternionf().rotateXYZ(delta.x, delta.y, delta.z);
        applyDragonChainPreviewRotation(entity, rig, sourcePartIndex, chain, sourcePos, deltaRot, delta, neckChain, previewPoseData, previewTranslationData);
    }

    private static void applyDragonChainPreviewRotation(
            PoseableEntity entity,
            PoseRig rig,
            int sourcePartIndex,
            List<Integer> chain,
            int sourcePos,
            Quaternionf deltaRot,
            Vector3f delta,
            boolean includeHead,
            float[] previewPoseData,
            float[] previewTranslationData) {
        // Anchors are read from the entity's committed state through PoseTransforms, not from the
        // preview arrays.
        Vector3f sourceAnchor = PoseTransforms.getPartAnchorLocal(entity, sourcePartIndex);

        for (int i = sourcePos + 1; i < chain.size(); i++) {
            rotatePreviewPartAroundSourceAnchor(entity, rig, chain.get(i), sourceAnchor, deltaRot, delta, previewPoseData, previewTranslationData);
        }

        if (includeHead) {
            int headIndex = findHeadPartIndex(rig);
            if (headIndex >= 0 && headIndex != sourcePartIndex && !chain.contains(headIndex)) {
                rotatePreviewPartAroundSourceAnchor(entity, rig, headIndex, sourceAnchor, deltaRot, delta, previewPoseData, previewTranslationData);
            }
        }
    }

    private static void rotatePreviewPartAroundSourceAnchor(
            PoseableEntity entity,
            PoseRig rig,
            int targetPartIndex,
            Vector3f sourceAnchor,
            Quaternionf deltaRot,
            Vector3f delta,
            float[] previewPoseData,
            float[] previewTranslationData) {
        // Preview form of rotatePartAroundSourceAnchor; the rotation is added on all three axes
        // instead of one.
        Vector3f currentAnchor = PoseTransforms.getPartAnchorLocal(entity, targetPartIndex);
        Vector3f rel = currentAnchor.sub(sourceAnchor, new Vector3f());
        deltaRot.transform(rel);
        Vector3f desiredAnchor = new Vector3f(sourceAnchor).add(rel);

        Vector3f pivot = rig.getPartPivot(targetPartIndex);
        float tx = clampDragonChainTranslation(-(desiredAnchor.x - pivot.x));
        float ty = clampDragonChainTranslation(-(desiredAnchor.y - pivot.y));
        float tz = clampDragonChainTranslation(desiredAnchor.z - pivot.z);

        // Translation-based anchor correction, matching the committed rotation.
        setPreviewTranslation(entity, rig, targetPartIndex, 0, tx, previewTranslationData);
        setPreviewTranslation(entity, rig, targetPartIndex, 1, ty, previewTranslationData);
        setPreviewTranslation(entity, rig, targetPartIndex, 2, tz, previewTranslationData);

        applyPreviewDeltaToPart(entity, rig, targetPartIndex, 0, delta.x, true, previewPoseData, previewTranslationData);
        applyPreviewDeltaToPart(entity, rig, targetPartIndex, 1, delta.y, true, previewPoseData, previewTranslationData);
        applyPreviewDeltaToPart(entity, rig, targetPartIndex, 2, delta.z, true, previewPoseData, previewTranslationData);
    }

    private static void applyDragonChainRotation(
            PoseableEntity entity,
            PoseRig rig,
            int sourcePartIndex,
            List<Integer> chain,
            int sourcePos,
            int axis,
            float delta,
            boolean includeHead) {
        // For rotation, each later chain part, and the head for the neck chain, is swung around
        // the source part's anchor by the same angle and turned by it as well.
        Vector3f sourceAnchor = PoseTransforms.getPartAnchorLocal(entity, sourcePartIndex);
        Quaternionf deltaRot = axisDeltaQuaternion(axis, delta);

        for (int i = sourcePos + 1; i < chain.size(); i++) {
            rotatePartAroundSourceAnchor(entity, rig, chain.get(i), axis, delta, sourceAnchor, deltaRot);
        }

        if (includeHead) {
            int headIndex = findHeadPartIndex(rig);
            if (headIndex >= 0 && headIndex != sourcePartIndex && !chain.contains(headIndex)) {
                rotatePartAroundSourceAnchor(entity, rig, headIndex, axis, delta, sourceAnchor, deltaRot);
            }
        }
    }

    private static Quaternionf axisDeltaQuaternion(int axis, float delta) {
        // Axis 0 is X, 1 is Y, and any other value is Z.
        Quaternionf q = new Quaternionf().identity();
        if (axis == 0) {
            q.rotateX(delta);
        } else if (axis == 1) {
            q.rotateY(delta);
        } else {
            q.rotateZ(delta);
        }
        return q;
    }

    private static void rotatePartAroundSourceAnchor(
            PoseableEntity entity,
            PoseRig rig,
            int targetPartIndex,
            int axis,
            float delta,
            Vector3f sourceAnchor,
            Quaternionf deltaRot) {
        // The target's anchor offset from the source anchor is rotated, and the translation that
        // puts the part's pivot at the new anchor is written absolutely, with X and Y negated and
        // Z not, each clamped to plus or minus 24.
        Vector3f currentAnchor = PoseTransforms.getPartAnchorLocal(entity, targetPartIndex);
        Vector3f rel = currentAnchor.sub(sourceAnchor, new Vector3f());
        deltaRot.transform(rel);
        // Example: source anchor (0, 0, 0), target anchor (0, 0, 2) and a quarter turn about Y
        // give rel (2, 0, 0); with pivot (0, 0, 2) the translation becomes (-2, 0, -2).
        Vector3f desiredAnchor = new Vector3f(sourceAnchor).add(rel);

        Vector3f pivot = rig.getPartPivot(targetPartIndex);
        float tx = clampDragonChainTranslation(-(desiredAnchor.x - pivot.x));
        float ty = clampDragonChainTranslation(-(desiredAnchor.y - pivot.y));
        float tz = clampDragonChainTranslation(desiredAnchor.z - pivot.z);

        int txIndex = rig.toDataIndex(targetPartIndex, 0);
        int tyIndex = rig.toDataIndex(targetPartIndex, 1);
        int tzIndex = rig.toDataIndex(targetPartIndex, 2);
        int poseValueCount = getPoseValueCountLimit(entity);
        // Each channel is written only when its data index is in range.
        if (txIndex >= 0 && txIndex < poseValueCount) {
            entity.setTranslationData(txIndex, tx);
            ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), txIndex, tx));
        }
        if (tyIndex >= 0 && tyIndex < poseValueCount) {
            entity.setTranslationData(tyIndex, ty);
            ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), tyIndex, ty));
        }
        if (tzIndex >= 0 && tzIndex < poseValueCount) {
            entity.setTranslationData(tzIndex, tz);
            ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), tzIndex, tz));
        }

        // Keep angular channel on the same axis as the gizmo drag.
        applyDeltaToPart(entity, rig, targetPartIndex, axis, delta, true);
    }

    private static void applyDeltaToPart(PoseableEntity entity, PoseRig rig, int partIndex, int axis, float delta, boolean rotation) {
        // Adds a delta to one channel with snapping and sends a packet only when the value changes
        // by at least 1e-6; a snap that rounds back to the old value sends nothing.
        int dataIndex = rig.toDataIndex(partIndex, axis);
        int poseValueCount = getPoseValueCountLimit(entity);
        if (dataIndex >= 0 && dataIndex < poseValueCount) {
            if (rotation) {
                float current = entity.getPoseData(dataIndex);
                float updated = snapRotationRadians(current + delta);
                if (Math.abs(updated - current) < 1.0E-6F) {
                    return;
                }

                entity.setPoseData(dataIndex, updated);
                ClientPlayNetworking.send(new PosePayload(entity.method_5628(), dataIndex, updated));
            } else {
                float current = entity.getTranslationData(dataIndex);
                float updated = clampTranslation(snapTranslation(current + delta));
                if (Math.abs(updated - current) < 1.0E-6F) {
                    return;
                }

                entity.setTranslationData(dataIndex, updated);
                ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), dataIndex, updated));
            }
        }
    }

    private static void applyPreviewDeltaToPart(
            PoseableEntity entity,
            PoseRig rig,
            int partIndex,
            int axis,
            float delta,
            boolean rotation,
            float[] previewPoseData,
            float[] previewTranslationData) {
        // Same arithmetic as applyDeltaToPart on preview arrays, with the index checked against
        // both array lengths and the channel limit; it writes even when the value does not change.
        int dataIndex = rig.toDataIndex(partIndex, axis);
        int poseValueCount = getPoseValueCountLimit(entity);
        if (dataIndex < 0 || dataIndex >= poseValueCount || previewPoseData == null || previewTranslationData == null
                || dataIndex >= previewPoseData.length || dataIndex >= previewTranslationData.length) {
            return;
        }

        if (rotation) {
            float current = previewPoseData[dataIndex];
            previewPoseData[dataIndex] = snapRotationRadians(current + delta);
        } else {
            float current = previewTranslationData[dataIndex];
            previewTranslationData[dataIndex] = clampTranslation(snapTranslation(current + delta));
        }
    }

    private static void setPreviewTranslation(
            PoseableEntity entity,
            PoseRig rig,
            int partIndex,
            int axis,
            float value,
            float[] previewTranslationData) {
        // Overwrites, rather than adds to, one preview translation channel when its index fits.
        int dataIndex = rig.toDataIndex(partIndex, axis);
        int poseValueCount = getPoseValueCountLimit(entity);
        if (previewTranslationData == null || dataIndex < 0 || dataIndex >= poseValueCount || dataIndex >= previewTranslationData.length) {
            return;
        }

        previewTranslationData[dataIndex] = value;
    }

    private static List<Integer> collectChainIndices(PoseRig rig, String prefix) {
        // Collects parts from index 1 whose lower-cased id contains the prefix anywhere, ordered
        // by the first number after the prefix and then by id; "tail3", "tail", "tail1" sort as
        // tail, tail1, tail3.
        List<Integer> out = new ArrayList();

        for (int i = 1; i < rig.getPartCount(); ++i) {
            String id = rig.getPartId(i).toLowerCase();
            if (id.contains(prefix)) {
                out.add(i);
            }
        }

        out.sort(Comparator.comparingInt((Integer idx) -> chainOrder(rig.getPartId(idx), prefix)).thenComparing((idx) -> rig.getPartId(idx)));
        return out;
    }

    private static int chainOrder(String rawId, String prefix) {
        // Reads the first digit run after the prefix: "neck_02_tip" gives 2, no digit after the
        // prefix gives 0, a missing prefix or null id gives Integer.MAX_VALUE, and a run too long
        // for int also gives 0.
        if (rawId == null) {
            return Integer.MAX_VALUE;
        } else {
            String id = rawId.toLowerCase();
            int p = id.indexOf(prefix);
            if (p < 0) {
                return Integer.MAX_VALUE;
            } else {
                int i;
                for (i = p + prefix.length(); i < id.length() && !Character.isDigit(id.charAt(i)); ++i) {
                }

                if (i >= id.length()) {
                    return 0;
                } else {
                    int j;
                    for (j = i; j < id.length() && Character.isDigit(id.charAt(j)); ++j) {
                    }

                    try {
                        return Integer.parseInt(id.substring(i, j));
                    } catch (NumberFormatException ignored) {
                        return 0;
                    }
                }
            }
        }
    }

    private static float clampDragonChainTranslation(float value) {
        return Math.max(-DRAGON_CHAIN_TRANSLATION_LIMIT, Math.min(DRAGON_CHAIN_TRANSLATION_LIMIT, value));
    }

    private static int findHeadPartIndex(PoseRig rig) {
        // Returns the first non-root part whose lower-cased id contains "head", or -1.
        for (int i = 1; i < rig.getPartCount(); ++i) {
            String id = rig.getPartId(i).toLowerCase();
            if (id.contains("head")) {
                return i;
            }
        }

        return -1;
    }
}
