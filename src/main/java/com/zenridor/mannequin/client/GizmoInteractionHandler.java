/*
 * Drives the in-world posing gizmo on the client: once per world render, before entities are
 * drawn, it reads mouse and key state, hit-tests the gizmo's arrows or rings in gizmo-local space,
 * runs an extra entity pick for left- and right-click selection, and starts, updates or ends
 * drags. Root and crowd drags, single-limb drags and editor-driven scale or root edits are staged
 * as previews: entity snapshots plus emptied visible-part lists, read back by renderers through
 * the public getters. On release, previews are committed as bulk absolute root transform payloads
 * or per-index pose and translation payloads. Multi-entity limb drags write pose data directly
 * each frame instead. All state is static and shared. A drag begins in startDrag, which opens an
 * undo transaction, and ends on release, cancelDrag or a dropped conflict, each of which closes
 * it. A release defers the final reset until finishDeferredDragPreviewFrame runs after the frame.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.config.ModKeybind;
import com.zenridor.mannequin.client.config.PoselyConfig;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.BulkAbsoluteRootTransformPayload;
import com.zenridor.mannequin.network.packet.PosePayload;
import com.zenridor.mannequin.network.packet.TranslationPayload;
import com.zenridor.mannequin.util.EntityPositionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3966;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * No instances are made; every field is static, so at most one gizmo drag, one crowd or editor
 * root preview, one limb preview and one scale preview exist at a time, and the getters below
 * expose them to rendering code during the same frame.
 */
@Environment(EnvType.CLIENT)
public class GizmoInteractionHandler {
	/**
	 * Ring radius in gizmo-local units; onRender sets it back to 1.0 every frame, and both ring
	 * hover testing and getRotationRingWorldRadius read it.
	 */
	private static float activeRotationRingRadius = 1.0f;
	/**
	 * Minimum wait, in milliseconds, between arming a select drag and the first sweep pick, so
	 * that a plain shift-click does not also sweep-select.
	 */
	private static final long CROWD_DRAG_COOLDOWN_MS = 250L;
	private static final double CROWD_TRANSLATION_COMMIT_INTERVAL_BLOCKS = 5.0;

	/**
	 * Drag state: axes are 0, 1 and 2, and -1 means none; draggedAxis is copied from hoveredAxis
	 * when the left button goes down over a handle.
	 */
	private static boolean isDragging = false;
	private static int draggedAxis = -1;
	private static int hoveredAxis = -1;
/**
 * +1 or -1 for which arrow of the hovered axis is under the ray, and 0 in rotate or select mode,
 * where no arrow applies.
 */
private static int hoveredHandleDirection = 0;

	/**
	 * Mouse position from the last drag start or update; the fallback pixel-delta path and
	 * cancelDrag's restart both read it.
	 */
	private static double lastMouseX;
	private static double lastMouseY;

	/**
	 * In rotate mode, the world axis being rotated about, which is also the ring's plane normal;
	 * in translate mode, the normal of a plane that contains the dragged axis and faces the
	 * camera.
	 */
	private static class_243 dragPlaneNormal;
	/**
	 * Where the look ray first hit the drag plane; rotate drags then move it onto the ring at the
	 * snapped start angle.
	 */
	private static class_243 dragStartPoint;
	/**
	 * Gizmo position captured at drag start; hover, axis-distance scaling and ray-plane
	 * intersection use it so the drag frame does not follow the entity while it moves.
	 */
	private static class_243 dragStartGizmoAnchor;
	/**
	 * Same start position, kept separately as the reference that visual translation offsets are
	 * measured against.
	 */
	private static class_243 dragVisualStartGizmoAnchor;
	/**
	 * Pose or translation data value of the dragged axis at drag start; root translate and rotate
	 * targets are computed as this value plus the drag delta.
	 */
	private static float dragStartValue;
	private static Vector3f dragStartTranslation;
private static Vector3f dragStartRotation;
private static double dragStartAngle;
private static class_243 dragRotateCenter;
private static class_243 dragRotateU;
private static class_243 dragRotateV;
private static class_243 dragCurrentRotatePoint;
/**
 * Amount exposed through getDragDisplayDelta: radians in rotate mode, and the translation along
 * the dragged axis in translate mode.
 */
private static float dragDisplayDelta = 0.0f;
private static ClientPoseState.GizmoMode dragDisplayMode = ClientPoseState.GizmoMode.TRANSLATE;
/**
 * Root rotation at drag start, built as X then Y then Z to match decomposeXYZEulerStable; it is
 * non-null only for root rotate drags.
 */
private static Quaternionf dragStartRootQ = null;
	private static Quaternionf dragStartGizmoRotation = null;
	private static float dragStartGizmoScale = 1.0f;
	private static class_243 dragStartRootPosition = null;
	private static class_243 dragStartRootVisualCenter = null;
	/**
	 * Delta angle applied on the previous frame of a direct limb rotation; cancelDrag uses its
	 * negation when rolling back.
	 */
	private static double prevDragDeltaAngle = 0.0;
	/**
	 * Sign of the last non-zero rotation delta; it decides whether a result sitting at exactly
	 * plus or minus pi is reported as +pi or -pi.
	 */
	private static int dragRotationSideSign = 1;
	/**
	 * Crowd preview state. The visual translation is split into a committed part and a pending
	 * part, and the world entities stay untouched until release.
	 */
	private static boolean crowdDragPreviewActive = false;
	private static ClientPoseState.GizmoMode crowdDragPreviewMode = ClientPoseState.GizmoMode.SELECT;
	private static class_243 crowdDragPreviewOffset = class_243.field_1353;
	private static class_243 crowdDragVisualCommittedOffset = class_243.field_1353;
	private static float crowdDragPreviewRotation = 0.0f;
	/**
	 * Visual centers and snapshots keyed by entity id. LinkedHashMap keeps insertion order, so
	 * commits and id sets follow the order the entities were captured in.
	 */
	private static final Map<Integer, class_243> crowdDragVisualStartCenters = new LinkedHashMap<>();
	private static final Map<Integer, RootDragSnapshot> crowdDragRootSnapshots = new LinkedHashMap<>();
	/**
	 * Editor root preview: per-entity absolute transforms written by the updateEditorRoot methods.
	 * It shares the crowd snapshot map, so clearing one clears the other.
	 */
	private static boolean editorRootDragPreviewActive = false;
	private static int editorRootDragPreviewEntityId = -1;
	private static final Map<Integer, RootPreviewTransform> editorRootPreviewTransforms = new LinkedHashMap<>();
	/**
	 * Limb preview state. Whole copies of the entity's pose and translation arrays are edited in
	 * place of the entity, and the ids of moved parts are kept out of the entity's normal visible
	 * set.
	 */
	private static boolean limbDragPreviewActive = false;
	private static int limbDragPreviewEntityId = -1;
	private static int limbDragPreviewPartIndex = -1;
	private static int limbDragPreviewRootRevision = -1;
	private static float[] limbDragPreviewPoseData = null;
	private static float[] limbDragPreviewTranslationData = null;
	private static Vector3f limbDragStartRotationSnapshot = null;
	private static Vector3f limbDragStartTranslationSnapshot = null;
	private static Set<String> limbDragOriginalVisiblePartIds = null;
	private static Set<String> limbDragPreviewMovedPartIds = Set.of();
	/**
	 * Scale preview state. Each entity's target scale is its start scale times the ratio
	 * referenceTarget / referenceStart, and positions are scaled about scaleDragPivot.
	 */
	private static boolean scaleDragPreviewActive = false;
	private static int scaleDragPreviewEntityId = -1;
	private static float scaleDragPreviewScale = 1.0f;
	private static class_243 scaleDragPivot = null;
	private static float scaleDragReferenceStartScale = 1.0f;
	private static float scaleDragReferenceTargetScale = 1.0f;
	private static final Map<Integer, ScaleDragSnapshot> scaleDragSnapshots = new LinkedHashMap<>();
	/**
	 * Set on release so that the previews survive until after the current frame renders;
	 * finishDeferredDragPreviewFrame consumes both flags.
	 */
	private static boolean clearDragPreviewAfterRender = false;
	private static boolean resetDragStateAfterRender = false;

	// Track attack/use key state for edge detection
	private static boolean lastAttackDown = false;
	private static boolean lastUseDown = false;

	// Track Select Multiple drag
	private static boolean isSelectDragging = false;
	/**
	 * Sweep-select state. Once armed and past the cooldown, each frame picks along the segment
	 * between the last and the current look ray.
	 */
	private static boolean selectDragArmed = false;
	private static long selectDragArmedTime = 0;
	private static class_243 lastSelectDragRayOrigin = null;
	private static class_243 lastSelectDragRayDir = null;

	/**
	 * Absolute world position plus root pose angles that a renderer can draw in place of an
	 * entity's live values while a preview is active.
	 */
	@Environment(EnvType.CLIENT)
	public record RootPreviewTransform(class_243 position, float poseX, float poseY, float poseZ) {}

	/**
	 * State of one entity captured when a crowd or editor root preview starts.
	 * rootTransformRevision detects outside changes, and a null originalVisiblePartIds means the
	 * entity had no explicit visible list to restore.
	 */
	@Environment(EnvType.CLIENT)
	private record RootDragSnapshot(class_243 startPosition, class_243 startVisualCenter, float startPoseX, float startPoseY,
			float startPoseZ, float startBodyYaw, int rootTransformRevision, Set<String> originalVisiblePartIds) {
	}

	/**
	 * Start state of one entity in a scale preview. Position and visual center are needed to keep
	 * each entity's offset from the pivot proportional to the scale factor.
	 */
	@Environment(EnvType.CLIENT)
	private record ScaleDragSnapshot(class_243 startPosition, class_243 startVisualCenter, float startScale, float startPoseX,
			float startPoseY, float startPoseZ, int rootTransformRevision, Set<String> originalVisiblePartIds) {
	}

	public static int getHoveredAxis() { return hoveredAxis; }
	public static int getHoveredHandleDirection() { return hoveredHandleDirection; }
	/**
	 * True only while a drag is both flagged and bound to an axis; startDrag failures reset both
	 * together.
	 */
	public static boolean isDraggingGizmo() { return isDragging && draggedAxis != -1; }

	/**
	 * True when the full-body selection bind matches a left click with Shift up.
	 */
	public static boolean isPartSelectionModifierDown() {
		return isFullBodySelectionInput(GLFW.GLFW_MOUSE_BUTTON_LEFT);
	}

	/**
	 * Returns false when there is no client or window, or while Shift is held, so Shift-clicks
	 * never count as full-body selection.
	 */
	public static boolean isFullBodySelectionInput(int mouseButton) {
		class_310 client = class_310.method_1551();
		return client != null
				&& client.method_22683() != null
				&& !InputHelper.hasShiftDown()
				&& PoselyConfig.GIZMO_SELECT_FULL_BODY.isActiveForMouseClick(
						client.method_22683().method_4490(), mouseButton);
	}

	/**
	 * Same guard as the full-body check, tested against the specific-limb bind instead.
	 */
	public static boolean isSpecificLimbSelectionInput(int mouseButton) {
		class_310 client = class_310.method_1551();
		return client != null
				&& client.method_22683() != null
				&& !InputHelper.hasShiftDown()
				&& PoselyConfig.GIZMO_SELECT_SPECIFIC_LIMB.isActiveForMouseClick(
						client.method_22683().method_4490(), mouseButton);
	}

	/**
	 * Decides whether a click selects a specific part instead of the whole body. Outside select
	 * mode, or with Shift held, the answer is false. The full-body bind is tested first, so a
	 * click matching both binds selects the whole body.
	 */
	public static boolean shouldPromoteClickToPartSelection(PoseableEntity entity, int mouseButton) {
		if (entity == null || ClientPoseState.currentMode != ClientPoseState.GizmoMode.SELECT) {
			return false;
		}

		if (InputHelper.hasShiftDown()) {
			return false;
		}

		class_310 client = class_310.method_1551();
		if (client != null && client.method_22683() != null) {
			ModKeybind fullBodyBind = PoselyConfig.GIZMO_SELECT_FULL_BODY;
			ModKeybind specificLimbBind = PoselyConfig.GIZMO_SELECT_SPECIFIC_LIMB;
			if (fullBodyBind.isActiveForMouseClick(client.method_22683().method_4490(), mouseButton)) {
				return false;
			}
			if (specificLimbBind.isActiveForMouseClick(client.method_22683().method_4490(), mouseButton)) {
				return true;
			}
		}

		// Without a matching bind, clicks in selection mode select a specific part.
		return true;
	}

	public static void recordSelectClick(PoseableEntity entity) {
	}

	/**
	 * Records the arm time and the current look ray; the ray becomes the first segment start for
	 * sweep picks in onRender.
	 */
	public static void armSelectDrag() {
		selectDragArmed = true;
		selectDragArmedTime = System.currentTimeMillis();
		updateLastSelectDragRay();
	}

	/**
	 * Both ray fields are cleared without a player, and sweep picking then starts from a null
	 * segment start.
	 */
	private static void updateLastSelectDragRay() {
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null) {
			lastSelectDragRayOrigin = null;
			lastSelectDragRayDir = null;
			return;
		}
		float tickDelta = client.method_61966().method_60637(false);
		lastSelectDragRayOrigin = client.field_1724.method_5836(tickDelta);
		// The direction is normalized so that segments between frames compare rays of equal
		// length.
		lastSelectDragRayDir = client.field_1724.method_5828(tickDelta).method_1029();
	}

	public static int getDraggedAxis() { return draggedAxis; }
	public static float getDragDisplayDelta() { return dragDisplayDelta; }
	public static ClientPoseState.GizmoMode getDragDisplayMode() { return dragDisplayMode; }
	public static class_243 getDragRotateCenter() { return dragRotateCenter; }
	public static class_243 getDragRotateStartPoint() { return dragStartPoint; }
	/**
	 * Prefers the visual start anchor, which stays at the drag origin.
	 */
	public static class_243 getDragStartGizmoAnchor() { return dragVisualStartGizmoAnchor != null ? dragVisualStartGizmoAnchor : dragStartGizmoAnchor; }
	/**
	 * Returns null when no drag is active. Crowd translation previews lock to the visual start
	 * anchor, so the gizmo stays where the drag began while the preview moves the crowd.
	 */
	public static class_243 getLockedGizmoAnchor() {
		if (!isDragging) {
			return null;
		}
		if (crowdDragPreviewActive
				&& crowdDragPreviewMode == ClientPoseState.GizmoMode.TRANSLATE
				&& dragVisualStartGizmoAnchor != null) {
			return dragVisualStartGizmoAnchor;
		}
		return dragStartGizmoAnchor;
	}
	/**
	 * Returns identity outside rotate mode. During a rotate drag it returns the rotation captured
	 * at start, so the rings and hit-test frame do not turn under the cursor while the entity
	 * rotates.
	 */
	public static Quaternionf getGizmoRotation(PoseableEntity entity, float tickDelta) {
		if (entity == null || ClientPoseState.currentMode != ClientPoseState.GizmoMode.ROTATE) {
			return new Quaternionf();
		}
		if (isDragging && dragDisplayMode == ClientPoseState.GizmoMode.ROTATE && dragStartGizmoRotation != null) {
			return new Quaternionf(dragStartGizmoRotation);
		}
		return computeGizmoRotation(entity, tickDelta);
	}
	/**
	 * Scale is max(0.5, distance * 0.25): a gizmo 10 blocks away draws at 2.5, and anything closer
	 * than 2 blocks stays at 0.5. During a translate drag the distance is taken from the camera to
	 * the nearest point on the dragged world axis line through the start anchor, so sliding the
	 * gizmo along that axis does not resize it.
	 */
	public static float getGizmoVisualScale(class_310 client, class_243 gizmoAnchor) {
		if (isDragging && dragDisplayMode == ClientPoseState.GizmoMode.TRANSLATE) {
			class_243 cameraPos = client != null && client.field_1773 != null && client.field_1773.method_19418() != null
					? client.field_1773.method_19418().method_71156()
					: null;
			// Drag axes here are world X, Y and Z only; any other axis value falls through to the
			// plain camera-to-anchor distance below.
			class_243 axisPoint = dragStartGizmoAnchor != null ? dragStartGizmoAnchor : gizmoAnchor;
			class_243 axisDir = switch (draggedAxis) {
				case 0 -> new class_243(1, 0, 0);
				case 1 -> new class_243(0, 1, 0);
				case 2 -> new class_243(0, 0, 1);
				default -> null;
			};
			if (cameraPos != null && axisPoint != null && axisDir != null) {
				class_243 toCamera = cameraPos.method_1020(axisPoint);
				// Projecting the camera offset onto the axis gives the foot of the perpendicular;
				// the distance to that point is the distance from the camera to the axis line.
				double projection = toCamera.method_1026(axisDir);
				class_243 closestPoint = axisPoint.method_1019(axisDir.method_1021(projection));
				double distance = cameraPos.method_1022(closestPoint);
				return Math.max(0.5f, (float) distance * 0.25f);
			}
		}
		// Without a camera or an anchor the scale is 1.0, so callers always get a usable factor.
		if (client == null || client.field_1773 == null || client.field_1773.method_19418() == null || gizmoAnchor == null) {
			return 1.0f;
		}

		class_243 cameraPos = client.field_1773.method_19418().method_71156();
		double distance = cameraPos.method_1022(gizmoAnchor);
		return Math.max(0.5f, (float) distance * 0.25f);
	}
	public static class_243 getCurrentGizmoAnchor(PoseableEntity entity, float tickDelta) {
		return getGizmoAnchor(entity, tickDelta);
	}
	/**
	 * Offset to draw the translate gizmo with, relative to the start anchor. It is zero unless a
	 * translate drag is running.
	 */
	public static class_243 getTranslationDragVisualOffset(class_310 client, float tickDelta) {
		if (!isDragging || dragVisualStartGizmoAnchor == null || draggedAxis == -1
				|| dragDisplayMode != ClientPoseState.GizmoMode.TRANSLATE) {
			return class_243.field_1353;
		}

		// Crowd previews report their own accumulated offset, because the entities themselves have
		// not moved.
		if (isCrowdTranslationPreviewActive()) {
			return getCrowdTranslationVisualOffset();
		}

		PoseableEntity entity = ClientPoseState.currentEntity;
		int effectivePart = getEffectiveGizmoPartIndex(entity);
		// Root drags without a crowd preview move along world axes, so the offset is the world
		// axis times the displayed delta.
		if (effectivePart == 0) {
			class_243 axisDir = switch (draggedAxis) {
				case 0 -> new class_243(1, 0, 0);
				case 1 -> new class_243(0, 1, 0);
				case 2 -> new class_243(0, 0, 1);
				default -> class_243.field_1353;
			};
			return axisDir.method_1021(dragDisplayDelta);
		}

		if (entity == null) {
			return class_243.field_1353;
		}

		// A limb preview does not move the entity either, so the offset is rebuilt from the part's
		// current world axis times the displayed delta.
		if (limbDragPreviewActive) {
			class_243[] axes = getWorldAxes(entity, effectivePart, tickDelta);
			if (draggedAxis >= 0 && draggedAxis < axes.length) {
				return axes[draggedAxis].method_1021(dragDisplayDelta);
			}
		}

		// Direct-write drags have already moved the part, so the live anchor minus the start
		// anchor is the offset.
		class_243 currentAnchor = getGizmoAnchor(entity, tickDelta);
		if (currentAnchor == null) {
			return class_243.field_1353;
		}
		return currentAnchor.method_1020(dragVisualStartGizmoAnchor);
	}
	public static float getDragStartValue() { return dragStartValue; }
	public static class_243 getDragCurrentRotatePoint() { return dragCurrentRotatePoint; }
	public static class_243 getDragRotatePlaneNormal() { return dragPlaneNormal; }
	public static int getDragRotationSideSign() { return dragRotationSideSign; }
	public static float getRotationRingRadius() { return activeRotationRingRadius; }
	/**
	 * World radius is the local ring radius times the gizmo's visual scale; during a drag it
	 * measures from the start anchor, so the ring keeps its size while the entity moves.
	 */
	public static float getRotationRingWorldRadius(PoseableEntity entity, float tickDelta) {
		if (entity == null) {
			return activeRotationRingRadius;
		}
		class_243 anchor = isDragging && dragStartGizmoAnchor != null
				? dragStartGizmoAnchor
				: getGizmoAnchor(entity, tickDelta);
		float visualScale = getGizmoVisualScale(class_310.method_1551(), anchor);
		return activeRotationRingRadius * visualScale;
	}
	public static boolean isCrowdDragPreviewActive() { return crowdDragPreviewActive; }
	public static boolean isCrowdTranslationPreviewActive() {
		return crowdDragPreviewActive && crowdDragPreviewMode == ClientPoseState.GizmoMode.TRANSLATE;
	}
	public static boolean isLimbDragPreviewActive() { return limbDragPreviewActive; }
	public static boolean isScaleDragPreviewActive() { return scaleDragPreviewActive; }
	public static void finishDeferredDragPreviewFrame() {
		if (!clearDragPreviewAfterRender && !resetDragStateAfterRender) {
			return;
		}
		clearDragPreviewAfterRender = false;
		resetDragStateAfterRender = false;
		resetDragState();
	}
	public static int getLimbDragPreviewEntityId() { return limbDragPreviewEntityId; }
	public static int getScaleDragPreviewEntityId() { return scaleDragPreviewEntityId; }
	public static float getScaleDragPreviewScale() { return scaleDragPreviewScale; }
	/**
	 * Copies the keys, so callers see neither later changes to the snapshot map nor any way to
	 * change it.
	 */
	public static Set<Integer> getScaleDragPreviewEntityIds() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(scaleDragSnapshots.keySet()));
	}
	/**
	 * Entities outside the preview fall back to the global preview scale.
	 */
	public static float getScaleDragPreviewScale(int entityId) {
		ScaleDragSnapshot snapshot = scaleDragSnapshots.get(entityId);
		return snapshot == null ? scaleDragPreviewScale : computeScaleDragTargetScale(snapshot);
	}
	/**
	 * Returns null for entities not captured in the scale preview, so callers can keep their live
	 * position.
	 */
	public static class_243 getScaleDragPreviewPosition(int entityId) {
		ScaleDragSnapshot snapshot = scaleDragSnapshots.get(entityId);
		return snapshot == null ? null : computeScaleDragTargetPosition(snapshot, computeScaleDragTargetScale(snapshot));
	}
	public static float[] getLimbDragPreviewPoseData() { return limbDragPreviewPoseData; }
	public static float[] getLimbDragPreviewTranslationData() { return limbDragPreviewTranslationData; }
	public static Set<String> getLimbDragOriginalVisiblePartIds() { return limbDragOriginalVisiblePartIds; }
	public static Set<String> getLimbDragPreviewMovedPartIds() { return limbDragPreviewMovedPartIds; }
	/**
	 * During a crowd preview, returns the frozen set of captured ids instead of the live
	 * selection, so bounds and rendering stay on the entities being dragged.
	 */
	public static Set<Integer> getActiveCrowdDragEntityIds() {
		if (crowdDragPreviewActive && !crowdDragRootSnapshots.isEmpty()) {
			return Collections.unmodifiableSet(new LinkedHashSet<>(crowdDragRootSnapshots.keySet()));
		}
		return ClientPoseState.getSelectedEntityIds();
	}
	/**
	 * True when the entity is captured by any active preview; these entities have had their
	 * visible part lists emptied.
	 */
	public static boolean isEntityHiddenByDragPreview(int entityId) {
		return (crowdDragPreviewActive && crowdDragRootSnapshots.containsKey(entityId))
				|| (limbDragPreviewActive && limbDragPreviewEntityId == entityId)
				|| (scaleDragPreviewActive && scaleDragSnapshots.containsKey(entityId));
	}
	/**
	 * Starts or reuses an editor-driven root preview over the operation targets, or over the given
	 * entity alone when there are none. A preview that already covers the same entity and the same
	 * target ids is kept, so edits made so far stay in place. Otherwise the crowd and limb
	 * previews are cleared and every live target is snapshotted, seeded with its current transform
	 * and hidden. Returns whether any target was captured.
	 */
	public static boolean beginEditorRootDragPreview(PoseableEntity entity) {
		if (entity == null) {
			clearEditorRootDragPreview();
			return false;
		}

		List<PoseableEntity> targets = ClientPoseState.getOperationTargetEntities();
		if (targets.isEmpty()) {
			targets = List.of(entity);
		}

		// The size check catches added or removed targets, and the loop below catches a swap of
		// the same count.
		boolean rebuild = !editorRootDragPreviewActive
				|| editorRootDragPreviewEntityId != entity.method_5628()
				|| crowdDragRootSnapshots.size() != targets.size();
		if (!rebuild) {
			for (PoseableEntity target : targets) {
				if (target == null || !crowdDragRootSnapshots.containsKey(target.method_5628())) {
					rebuild = true;
					break;
				}
			}
		}

		if (rebuild) {
			clearCrowdDragPreview();
			clearLimbDragPreview();

			class_310 client = class_310.method_1551();
			// A tick delta of 1.0 is the fallback when there is no client.
			float tickDelta = client != null ? client.method_61966().method_60637(false) : 1.0f;
			for (PoseableEntity target : targets) {
				if (target == null || target.method_31481()) {
					continue;
				}

				class_243 visualCenter = getRootVisualCenter(target, tickDelta);
				crowdDragVisualStartCenters.put(target.method_5628(), visualCenter);
				Set<String> originalVisiblePartIds = ClientPoseState.getVisiblePartIds(target.method_5628());
				crowdDragRootSnapshots.put(target.method_5628(), new RootDragSnapshot(
						target.method_73189(),
						visualCenter,
						target.getPoseData(0),
						target.getPoseData(1),
						target.getPoseData(2),
						target.method_73188(),
						target.getRootTransformRevision(),
						originalVisiblePartIds == null ? null : new LinkedHashSet<>(originalVisiblePartIds)));
				editorRootPreviewTransforms.put(target.method_5628(), new RootPreviewTransform(
						target.method_73189(),
						target.getPoseData(0),
						target.getPoseData(1),
						target.getPoseData(2)));
				// An empty visible set hides the live entity so that only the preview is drawn;
				// clearCrowdDragPreview restores the snapshot's list.
				ClientPoseState.setVisiblePartIds(target.method_5628(), Collections.emptySet());
			}
		}

		// Turning on the crowd preview in TRANSLATE mode routes visual-center and hidden-entity
		// lookups through the crowd snapshot maps, while getCrowdDragPreviewTransform still
		// returns these editor transforms first.
		editorRootDragPreviewActive = !crowdDragRootSnapshots.isEmpty();
		editorRootDragPreviewEntityId = entity.method_5628();
		crowdDragPreviewActive = editorRootDragPreviewActive;
		crowdDragPreviewMode = ClientPoseState.GizmoMode.TRANSLATE;
		return editorRootDragPreviewActive;
	}
	/**
	 * Sets one world coordinate of every target to the same absolute value; it does not add an
	 * offset. Example: axis 1 with worldValue 70 moves every target's Y to 70 and keeps X, Z and
	 * angles. Axes outside 0 to 2 and a null entity are ignored.
	 */
	public static void updateEditorRootTranslationPreview(PoseableEntity entity, int axis, double worldValue) {
		if (axis < 0 || axis > 2 || entity == null) {
			return;
		}

		if (!editorRootDragPreviewActive || !crowdDragRootSnapshots.containsKey(entity.method_5628())) {
			beginEditorRootDragPreview(entity);
		}

		// Putting a new value under an existing key of this insertion-ordered map is not a
		// structural change, so updating during the entrySet loop does not throw.
		for (Map.Entry<Integer, RootPreviewTransform> entry : editorRootPreviewTransforms.entrySet()) {
			RootPreviewTransform transform = entry.getValue();
			if (transform == null) {
				continue;
			}
			class_243 position = transform.position();
			editorRootPreviewTransforms.put(entry.getKey(), new RootPreviewTransform(
					new class_243(
							axis == 0 ? worldValue : position.field_1352,
							axis == 1 ? worldValue : position.field_1351,
							axis == 2 ? worldValue : position.field_1350),
					transform.poseX(),
					transform.poseY(),
					transform.poseZ()));
		}
	}
	/**
	 * Sets one root pose angle, in radians, to the same absolute value on every target, and keeps
	 * position and the other two angles.
	 */
	public static void updateEditorRootRotationPreview(PoseableEntity entity, int axis, float radians) {
		if (axis < 0 || axis > 2 || entity == null) {
			return;
		}

		if (!editorRootDragPreviewActive || !crowdDragRootSnapshots.containsKey(entity.method_5628())) {
			beginEditorRootDragPreview(entity);
		}

		for (Map.Entry<Integer, RootPreviewTransform> entry : editorRootPreviewTransforms.entrySet()) {
			RootPreviewTransform transform = entry.getValue();
			if (transform == null) {
				continue;
			}
			editorRootPreviewTransforms.put(entry.getKey(), new RootPreviewTransform(
					transform.position(),
					axis == 0 ? radians : transform.poseX(),
					axis == 1 ? radians : transform.poseY(),
					axis == 2 ? radians : transform.poseZ()));
		}
	}
	public static RootPreviewTransform getEditorRootPreviewTransform(int entityId) {
		return editorRootPreviewTransforms.get(entityId);
	}
	/**
	 * Applies every editor preview transform locally and sends them as one bulk update. Entities
	 * that are gone, that are not poseable or whose root revision changed since the snapshot are
	 * skipped, so a newer change is not replaced. The preview state is left in place; clearing is
	 * a separate call. Returns whether anything was sent.
	 */
	public static boolean commitEditorRootDragPreview() {
		if (!editorRootDragPreviewActive || crowdDragRootSnapshots.isEmpty()) {
			return false;
		}

		class_310 client = class_310.method_1551();
		// Nothing is committed while field_1687 is null, because entities are looked up through
		// it.
		if (client.field_1687 == null) {
			return false;
		}

		List<BulkAbsoluteRootTransformPayload.Update> updates = new ArrayList<>();
		for (Map.Entry<Integer, RootDragSnapshot> entry : crowdDragRootSnapshots.entrySet()) {
			int entityId = entry.getKey();
			RootDragSnapshot snapshot = entry.getValue();
			RootPreviewTransform previewTransform = editorRootPreviewTransforms.get(entityId);
			if (previewTransform == null) {
				continue;
			}

			class_1297 raw = client.field_1687.method_8469(entityId);
			if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481()) {
				continue;
			}
			if (poseable.getRootTransformRevision() != snapshot.rootTransformRevision()) {
				continue;
			}

			// The snapshot's revision travels with each update, and the entity's current pose
			// scale is sent unchanged because this preview never edits scale.
			updates.add(new BulkAbsoluteRootTransformPayload.Update(
					entityId,
					previewTransform.position().field_1352,
					previewTransform.position().field_1351,
					previewTransform.position().field_1350,
					previewTransform.poseX(),
					previewTransform.poseY(),
					previewTransform.poseZ(),
					snapshot.rootTransformRevision(),
					poseable.getPoseScale()));

			poseable.applyAbsoluteRootTransform(
					previewTransform.position().field_1352,
					previewTransform.position().field_1351,
					previewTransform.position().field_1350,
					previewTransform.poseX(),
					previewTransform.poseY(),
					previewTransform.poseZ());
			// Resetting interpolation makes the entity appear at the new transform at once instead
			// of gliding from the old one.
			poseable.resetClientInterpolation();
		}

		if (!updates.isEmpty()) {
			// A pending DRAG batch is registered before the payload is sent.
			MannequinClient.enqueuePendingAbsoluteRootBatch(MannequinClient.AbsoluteRootBatchSource.DRAG);
			ClientPlayNetworking.send(new BulkAbsoluteRootTransformPayload(updates));
		}
		return !updates.isEmpty();
	}
	public static void clearEditorRootDragPreview() {
		clearCrowdDragPreview();
	}
	/**
	 * Starts or reuses a scale preview over the operation targets, or over the given entity alone.
	 * With more than one target the pivot is the padded center of the crowd bounds; otherwise it
	 * is the entity's visual center. On a rebuild every live target is snapshotted and hidden.
	 */
	public static void beginScaleDragPreview(PoseableEntity entity) {
		if (entity == null) {
			clearScaleDragPreview();
			return;
		}

		List<PoseableEntity> targets = ClientPoseState.getOperationTargetEntities();
		if (targets.isEmpty()) {
			targets = List.of(entity);
		}

		boolean rebuild = !scaleDragPreviewActive
				|| scaleDragPreviewEntityId != entity.method_5628()
				|| scaleDragSnapshots.size() != targets.size();
		if (!rebuild) {
			for (PoseableEntity target : targets) {
				if (!scaleDragSnapshots.containsKey(target.method_5628())) {
					rebuild = true;
					break;
				}
			}
		}

		if (rebuild) {
			clearScaleDragPreview();

			class_310 client = class_310.method_1551();
			float tickDelta = client != null ? client.method_61966().method_60637(false) : 1.0f;
			CrowdBounds bounds = targets.size() > 1 ? computeCrowdBounds(client, tickDelta) : null;
			scaleDragPivot = bounds != null ? bounds.center() : getRootVisualCenter(entity, tickDelta);
			// Floored at 0.0001 so the scale ratio below never divides by zero.
			scaleDragReferenceStartScale = Math.max(0.0001f, entity.getPoseScale());
			for (PoseableEntity target : targets) {
				if (target == null || target.method_31481()) {
					continue;
				}
				class_243 visualCenter = getRootVisualCenter(target, tickDelta);
				Set<String> originalVisiblePartIds = ClientPoseState.getVisiblePartIds(target.method_5628());
				scaleDragSnapshots.put(target.method_5628(), new ScaleDragSnapshot(
						target.method_73189(),
						visualCenter,
						target.getPoseScale(),
						target.getPoseData(0),
						target.getPoseData(1),
						target.getPoseData(2),
						target.getRootTransformRevision(),
						originalVisiblePartIds == null ? null : new LinkedHashSet<>(originalVisiblePartIds)));
				ClientPoseState.setVisiblePartIds(target.method_5628(), Collections.emptySet());
			}
		}

		scaleDragPreviewActive = true;
		scaleDragPreviewEntityId = entity.method_5628();
		// Target equals start here, so the ratio starts at 1 and the preview matches the live
		// entities.
		scaleDragReferenceTargetScale = entity.getPoseScale();
		scaleDragPreviewScale = entity.getPoseScale();
	}
	/**
	 * Clamps the requested scale to [MIN_SCALE, MAX_SCALE] and then snaps it. The result becomes
	 * the reference target, so every captured entity scales by the same ratio against its own
	 * start scale.
	 */
	public static void updateScaleDragPreview(PoseableEntity entity, float scale) {
		if (entity == null) {
			clearScaleDragPreview();
			return;
		}

		if (!scaleDragPreviewActive || scaleDragSnapshots.isEmpty()) {
			beginScaleDragPreview(entity);
		}

		scaleDragPreviewActive = true;
		scaleDragPreviewEntityId = entity.method_5628();
		scaleDragReferenceTargetScale = ClientPoseState.snapScale(Math.max(ClientPoseState.MIN_SCALE, Math.min(ClientPoseState.MAX_SCALE, scale)));
		scaleDragPreviewScale = scaleDragReferenceTargetScale;
	}
	/**
	 * Commits a scale preview in one bulk update. Each entity gets its ratio-scaled size and a
	 * position scaled about the pivot, and keeps its start pose angles. Entities that are gone,
	 * whose root revision changed or that have no computable position are counted as skipped and
	 * reported in a single action-bar message. Returns whether anything was sent.
	 */
	public static boolean commitScaleDragPreview() {
		if (!scaleDragPreviewActive || scaleDragSnapshots.isEmpty() || scaleDragPivot == null) {
			return false;
		}

		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) {
			return false;
		}

		List<BulkAbsoluteRootTransformPayload.Update> updates = new ArrayList<>();
		int skipped = 0;
		for (Map.Entry<Integer, ScaleDragSnapshot> entry : scaleDragSnapshots.entrySet()) {
			int entityId = entry.getKey();
			ScaleDragSnapshot snapshot = entry.getValue();
			class_1297 raw = client.field_1687.method_8469(entityId);
			if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481()) {
				skipped++;
				continue;
			}
			if (poseable.getRootTransformRevision() != snapshot.rootTransformRevision()) {
				skipped++;
				continue;
			}

			float targetScale = computeScaleDragTargetScale(snapshot);
			class_243 targetPosition = computeScaleDragTargetPosition(snapshot, targetScale);
			if (targetPosition == null) {
				skipped++;
				continue;
			}

			updates.add(new BulkAbsoluteRootTransformPayload.Update(
					entityId,
					targetPosition.field_1352,
					targetPosition.field_1351,
					targetPosition.field_1350,
					snapshot.startPoseX(),
					snapshot.startPoseY(),
					snapshot.startPoseZ(),
					snapshot.rootTransformRevision(),
					targetScale));

			poseable.applyAbsoluteRootTransform(
					targetPosition.field_1352,
					targetPosition.field_1351,
					targetPosition.field_1350,
					snapshot.startPoseX(),
					snapshot.startPoseY(),
					snapshot.startPoseZ());
			// Position and angles are applied first and scale after; both come from the same
			// snapshot values, so the local state matches the update that was sent.
			poseable.setPoseScale(targetScale);
			poseable.resetClientInterpolation();
		}

		if (!updates.isEmpty()) {
			MannequinClient.enqueuePendingAbsoluteRootBatch(MannequinClient.AbsoluteRootBatchSource.DRAG);
			ClientPlayNetworking.send(new BulkAbsoluteRootTransformPayload(updates));
		}

		if (skipped > 0 && client.field_1724 != null) {
			String message = skipped == 1
					? "Mannequin: Scale skipped 1 entity because it changed externally"
					: "Mannequin: Scale skipped " + skipped + " entities because they changed externally";
			client.field_1724.method_7353(class_2561.method_30163(message), true);
		}
		return !updates.isEmpty();
	}
	/**
	 * Restores each captured entity's visible parts, or clears the explicit list when there was
	 * none, and then resets all scale preview fields to their idle values.
	 */
	public static void clearScaleDragPreview() {
		for (Map.Entry<Integer, ScaleDragSnapshot> entry : scaleDragSnapshots.entrySet()) {
			int entityId = entry.getKey();
			ScaleDragSnapshot snapshot = entry.getValue();
			if (snapshot.originalVisiblePartIds() == null) {
				ClientPoseState.setVisiblePartIds(entityId, null);
			} else {
				ClientPoseState.setVisiblePartIds(entityId, snapshot.originalVisiblePartIds());
			}
		}
		scaleDragPreviewActive = false;
		scaleDragPreviewEntityId = -1;
		scaleDragPreviewScale = 1.0f;
		scaleDragPivot = null;
		scaleDragReferenceStartScale = 1.0f;
		scaleDragReferenceTargetScale = 1.0f;
		scaleDragSnapshots.clear();
	}
	/**
	 * Limb previews apply only to real parts (index 1 and above) and only when exactly one entity
	 * is selected. Returns whether the preview became active.
	 */
	public static boolean beginEditorLimbDragPreview(PoseableEntity entity, int part) {
		if (entity == null || part <= 0 || ClientPoseState.getSelectedEntityCount() != 1) {
			return false;
		}

		initializeLimbDragPreview(entity, part);
		return limbDragPreviewActive;
	}
	/**
	 * Takes absolute target translation data from the editor, turns it into a delta from the start
	 * snapshot and passes it on, where the delta is world-snapped. A preview for another entity or
	 * part is replaced first.
	 */
	public static void updateEditorLimbTranslationPreview(PoseableEntity entity, int part, Vector3f targetData) {
		if (!limbDragPreviewActive || limbDragPreviewEntityId != entity.method_5628()
				|| limbDragPreviewPartIndex != part
				|| limbDragStartTranslationSnapshot == null) {
			beginEditorLimbDragPreview(entity, part);
		}
		if (!limbDragPreviewActive || limbDragStartTranslationSnapshot == null || targetData == null) {
			return;
		}

		Vector3f delta = new Vector3f(targetData).sub(limbDragStartTranslationSnapshot);
		updateLimbTranslationPreview(entity, part, limbDragStartTranslationSnapshot, delta);
	}
	/**
	 * Unlike the snapped variant, writes the given values exactly, clamped per data index. The
	 * preview is refreshed from the live entity first, so each call starts clean, and dependent
	 * parts get the difference from the entity's live value.
	 */
	public static void updateEditorLimbTranslationPreviewExact(PoseableEntity entity, int part, Vector3f targetData) {
		if (!limbDragPreviewActive || limbDragPreviewEntityId != entity.method_5628()
				|| limbDragPreviewPartIndex != part
				|| limbDragStartTranslationSnapshot == null) {
			beginEditorLimbDragPreview(entity, part);
		}
		if (!limbDragPreviewActive || limbDragPreviewPoseData == null || limbDragPreviewTranslationData == null || targetData == null) {
			return;
		}

		refreshLimbPreviewDataFromEntity(entity);
		PoseRig rig = PoseRigs.forEntity(entity);
		for (int axis = 0; axis < 3; axis++) {
			int dataIndex = rig.toDataIndex(part, axis);
			// Indices outside the 1024-value preview arrays are skipped.
			if (dataIndex < 0 || dataIndex >= limbDragPreviewPoseData.length || dataIndex >= limbDragPreviewTranslationData.length) {
				continue;
			}

			float value = axis == 0 ? targetData.x : axis == 1 ? targetData.y : targetData.z;
			float target = ClientPoseState.clampTranslationForDataIndex(dataIndex, value);
			limbDragPreviewTranslationData[dataIndex] = target;
			ClientPoseState.applyDependentPreviewDelta(
					entity,
					rig,
					part,
					axis,
					target - entity.getTranslationData(dataIndex),
					false,
					limbDragPreviewPoseData,
					limbDragPreviewTranslationData);
		}
		updateLimbDragMovedPartsAndVisibility(entity);
	}
	/**
	 * World position of the previewed part's anchor: the live anchor plus the world conversion of
	 * (preview data minus start snapshot). Without an active limb preview it returns the live
	 * anchor.
	 */
	public static class_243 getEditorLimbPreviewWorldPosition(PoseableEntity entity, int part) {
		if (!limbDragPreviewActive || limbDragPreviewTranslationData == null || limbDragStartTranslationSnapshot == null
				|| entity == null || part <= 0) {
			return PoseTransforms.getPartAnchorWorld(entity, part);
		}

		PoseRig rig = PoseRigs.forEntity(entity);
		Vector3f dataDelta = new Vector3f();
		for (int axis = 0; axis < 3; axis++) {
			int dataIndex = rig.toDataIndex(part, axis);
			if (dataIndex < 0 || dataIndex >= limbDragPreviewTranslationData.length) {
				continue;
			}

			float startValue = axis == 0 ? limbDragStartTranslationSnapshot.x : axis == 1 ? limbDragStartTranslationSnapshot.y : limbDragStartTranslationSnapshot.z;
			float previewValue = limbDragPreviewTranslationData[dataIndex];
			if (axis == 0) {
				dataDelta.x = previewValue - startValue;
			} else if (axis == 1) {
				dataDelta.y = previewValue - startValue;
			} else {
				dataDelta.z = previewValue - startValue;
			}
		}

		return PoseTransforms.getPartAnchorWorld(entity, part)
				.method_1019(PoseTransforms.partTranslationDataDeltaToWorldDelta(entity, part, dataDelta));
	}
	/**
	 * Rotation counterpart of the editor translation preview. Absolute target angles become a
	 * delta from the start snapshot, which updateLimbRotationPreview then snaps.
	 */
	public static void updateEditorLimbRotationPreview(PoseableEntity entity, int part, Vector3f targetData) {
		if (!limbDragPreviewActive || limbDragPreviewEntityId != entity.method_5628()
				|| limbDragPreviewPartIndex != part
				|| limbDragStartRotationSnapshot == null) {
			beginEditorLimbDragPreview(entity, part);
		}
		if (!limbDragPreviewActive || limbDragStartRotationSnapshot == null || targetData == null) {
			return;
		}

		Vector3f delta = new Vector3f(targetData).sub(limbDragStartRotationSnapshot);
		updateLimbRotationPreview(entity, part, limbDragStartRotationSnapshot, delta);
	}
	/**
	 * Writes a finished editor limb preview to the entity and server. Rotation sends only the
	 * previewed part's three angles as pose payloads, each snapped and sent only when it changed.
	 * Translation sends every changed translation index across all parts, which carries over the
	 * dependent moves computed during the preview.
	 */
	public static void commitEditorLimbDragPreview(ClientPoseState.GizmoMode mode) {
		if (!limbDragPreviewActive || limbDragPreviewPoseData == null || limbDragPreviewTranslationData == null) {
			return;
		}

		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) {
			return;
		}

		class_1297 raw = client.field_1687.method_8469(limbDragPreviewEntityId);
		if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481() || limbDragPreviewPartIndex <= 0) {
			return;
		}

		PoseRig rig = PoseRigs.forEntity(poseable);
		if (mode == ClientPoseState.GizmoMode.ROTATE && limbDragStartRotationSnapshot != null) {
			Vector3f delta = new Vector3f();
			for (int axis = 0; axis < 3; axis++) {
				int dataIndex = rig.toDataIndex(limbDragPreviewPartIndex, axis);
				if (dataIndex < 0) {
					continue;
				}
				float startValue = axis == 0 ? limbDragStartRotationSnapshot.x : axis == 1 ? limbDragStartRotationSnapshot.y : limbDragStartRotationSnapshot.z;
				float value = limbDragPreviewPoseData[dataIndex] - startValue;
				if (axis == 0) {
					delta.x = value;
				} else if (axis == 1) {
					delta.y = value;
				} else {
					delta.z = value;
				}
			}
			applyRotationFromStart(poseable, limbDragPreviewPartIndex, class_243.field_1353, 0.0f, limbDragStartRotationSnapshot, delta);
			return;
		}

		if (mode == ClientPoseState.GizmoMode.TRANSLATE && limbDragStartTranslationSnapshot != null) {
			applyLimbPreviewTranslationData(poseable, limbDragPreviewPartIndex, rig);
		}
	}
	public static void clearEditorLimbDragPreview() {
		clearLimbDragPreview();
	}
	/**
	 * Example: reference start 2.0 and reference target 3.0 give a ratio of 1.5, so an entity that
	 * started at 0.8 becomes 1.2, clamped to [MIN_SCALE, MAX_SCALE].
	 */
	private static float computeScaleDragTargetScale(ScaleDragSnapshot snapshot) {
		if (snapshot == null) {
			return scaleDragPreviewScale;
		}
		float referenceFactor = scaleDragReferenceTargetScale / Math.max(0.0001f, scaleDragReferenceStartScale);
		return Math.max(ClientPoseState.MIN_SCALE, Math.min(ClientPoseState.MAX_SCALE, snapshot.startScale() * referenceFactor));
	}
	/**
	 * Scales the entity's visual center away from the pivot by its own factor, then adds the
	 * root-to-center offset scaled by the same factor. Example: pivot (0,0,0), center (2,1,0),
	 * position (2,0,0) and factor 1.5 give center (3,1.5,0) and position (3,0,0).
	 */
	private static class_243 computeScaleDragTargetPosition(ScaleDragSnapshot snapshot, float targetScale) {
		if (snapshot == null || scaleDragPivot == null) {
			return null;
		}
		float entityFactor = targetScale / Math.max(0.0001f, snapshot.startScale());
		Vector3f relativeCenter = new Vector3f(
				(float) (snapshot.startVisualCenter().field_1352 - scaleDragPivot.field_1352),
				(float) (snapshot.startVisualCenter().field_1351 - scaleDragPivot.field_1351),
				(float) (snapshot.startVisualCenter().field_1350 - scaleDragPivot.field_1350));
		relativeCenter.mul(entityFactor);
		class_243 targetCenter = new class_243(
				scaleDragPivot.field_1352 + relativeCenter.x,
				scaleDragPivot.field_1351 + relativeCenter.y,
				scaleDragPivot.field_1350 + relativeCenter.z);
		Vector3f rootOffset = new Vector3f(
				(float) (snapshot.startPosition().field_1352 - snapshot.startVisualCenter().field_1352),
				(float) (snapshot.startPosition().field_1351 - snapshot.startVisualCenter().field_1351),
				(float) (snapshot.startPosition().field_1350 - snapshot.startVisualCenter().field_1350));
		rootOffset.mul(entityFactor);
		return new class_243(
				targetCenter.field_1352 + rootOffset.x,
				targetCenter.field_1351 + rootOffset.y,
				targetCenter.field_1350 + rootOffset.z);
	}
	/**
	 * Editor transforms win. Otherwise the transform is built from the snapshot by mode:
	 * translation adds the total visual offset and keeps the start angles, rotation orbits around
	 * the drag center, and any other mode yields null.
	 */
	public static RootPreviewTransform getCrowdDragPreviewTransform(int entityId) {
		RootPreviewTransform editorTransform = editorRootPreviewTransforms.get(entityId);
		if (editorTransform != null) {
			return editorTransform;
		}

		RootDragSnapshot snapshot = crowdDragRootSnapshots.get(entityId);
		if (snapshot == null) {
			return null;
		}

		return switch (crowdDragPreviewMode) {
			case TRANSLATE -> new RootPreviewTransform(
					snapshot.startPosition().method_1019(getCrowdTranslationVisualOffset()),
					snapshot.startPoseX(),
					snapshot.startPoseY(),
					snapshot.startPoseZ());
			case ROTATE -> buildRotationPreviewTransform(snapshot);
			default -> null;
		};
	}
	public static class_243 getCrowdDragPreviewOffset() {
		return isCrowdTranslationPreviewActive() ? getCrowdTranslationVisualOffset() : class_243.field_1353;
	}
	public static float getCrowdDragPreviewRotation() {
		return crowdDragPreviewActive && crowdDragPreviewMode == ClientPoseState.GizmoMode.ROTATE ? crowdDragPreviewRotation : 0.0f;
	}
	/**
	 * Rotates about the normalized plane normal when it has length. Otherwise it falls back to the
	 * world axis of draggedAxis, with any value other than 0 or 1 treated as Z.
	 */
	private static Quaternionf getCrowdPreviewWorldRotation() {
		if (crowdDragPreviewMode != ClientPoseState.GizmoMode.ROTATE) {
			return new Quaternionf();
		}
		if (dragPlaneNormal != null && dragPlaneNormal.method_1027() > 1.0e-6) {
			class_243 axis = dragPlaneNormal.method_1029();
			return new Quaternionf().rotateAxis(crowdDragPreviewRotation, (float) axis.field_1352, (float) axis.field_1351, (float) axis.field_1350);
		}
		return switch (draggedAxis) {
			case 0 -> new Quaternionf().rotateX(crowdDragPreviewRotation);
			case 1 -> new Quaternionf().rotateY(crowdDragPreviewRotation);
			default -> new Quaternionf().rotateZ(crowdDragPreviewRotation);
		};
	}
	/**
	 * Without a crowd preview the fallback is returned unchanged. Otherwise the captured start
	 * center (or the fallback) is moved by the total translation offset or orbited around the drag
	 * center, so labels and bounds follow the preview.
	 */
	public static class_243 getCrowdDragVisualCenter(int entityId, class_243 fallback) {
		if (!crowdDragPreviewActive) {
			return fallback;
		}
		class_243 startCenter = crowdDragVisualStartCenters.getOrDefault(entityId, fallback);
		if (startCenter == null) {
			return null;
		}
		if (crowdDragPreviewMode == ClientPoseState.GizmoMode.TRANSLATE) {
			return startCenter.method_1019(getCrowdTranslationVisualOffset());
		}
		if (crowdDragPreviewMode == ClientPoseState.GizmoMode.ROTATE && dragRotateCenter != null) {
			Quaternionf rotation = getCrowdPreviewWorldRotation();
			Vector3f relative = new Vector3f(
					(float) (startCenter.field_1352 - dragRotateCenter.field_1352),
					(float) (startCenter.field_1351 - dragRotateCenter.field_1351),
					(float) (startCenter.field_1350 - dragRotateCenter.field_1350));
			rotation.transform(relative);
			return new class_243(
					dragRotateCenter.field_1352 + relative.x,
					dragRotateCenter.field_1351 + relative.y,
					dragRotateCenter.field_1350 + relative.z);
		}
		return startCenter;
	}
	/**
	 * Total visual offset is the committed part plus the pending part.
	 */
	private static class_243 getCrowdTranslationVisualOffset() {
		return crowdDragVisualCommittedOffset.method_1019(crowdDragPreviewOffset);
	}
	/**
	 * Moves an arbitrary world point the way the crowd preview moves entities; computeCrowdBounds
	 * runs the box and hitbox corners through it. Translation adds only the pending offset here.
	 */
	public static class_243 applyCrowdDragPreviewToPoint(class_243 point) {
		if (point == null || !crowdDragPreviewActive) {
			return point;
		}
		if (crowdDragPreviewMode == ClientPoseState.GizmoMode.TRANSLATE) {
			return point.method_1019(crowdDragPreviewOffset);
		}
		if (crowdDragPreviewMode == ClientPoseState.GizmoMode.ROTATE && dragRotateCenter != null) {
			Quaternionf rotation = getCrowdPreviewWorldRotation();
			Vector3f relative = new Vector3f(
					(float) (point.field_1352 - dragRotateCenter.field_1352),
					(float) (point.field_1351 - dragRotateCenter.field_1351),
					(float) (point.field_1350 - dragRotateCenter.field_1350));
			rotation.transform(relative);
			return new class_243(
					dragRotateCenter.field_1352 + relative.x,
					dragRotateCenter.field_1351 + relative.y,
					dragRotateCenter.field_1350 + relative.z);
		}
		return point;
	}

	/**
	 * Axis-aligned bounds of the active crowd, already padded, with their center and the number of
	 * entities counted.
	 */
	@Environment(EnvType.CLIENT)
	public record CrowdBounds(class_243 center, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int entityCount) {}

	/**
	 * Builds bounds over the active crowd ids. Each entity adds either its whole visual box or the
	 * corners of its selected parts' hitboxes, and the whole box is used when no part added
	 * anything. While a crowd preview is active the corners are moved by the preview, so the
	 * bounds follow the drag. Example: one entity spanning X 0 to 1 gives X from -0.15 to 1.15 and
	 * a center X of 0.5. Returns null when no entity counted.
	 */
	public static CrowdBounds computeCrowdBounds(class_310 client, float tickDelta) {
		if (client.field_1687 == null) return null;
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
		int cnt = 0;
		for (int eid : getActiveCrowdDragEntityIds()) {
			var raw = client.field_1687.method_8469(eid);
			if (!(raw instanceof PoseableEntity pe) || pe.method_31481()) continue;
			Set<Integer> selectedParts = ClientPoseState.getSelectedPartIndices(pe);
			int partCount = PoseRigs.forEntity(pe).getPartCount();
			boolean includeWholeEntity = shouldUseWholeEntityBounds(pe, selectedParts);
			boolean expanded = false;
			if (includeWholeEntity) {
				class_238 visualBounds = getVisualBounds(pe, tickDelta);
				if (visualBounds != null) {
					// A fresh six-element array is passed and read back, so the running min and
					// max values live in the locals between calls.
					double[] bounds = expandBoundsForBox(visualBounds, crowdDragPreviewActive, new double[]{minX, minY, minZ, maxX, maxY, maxZ});
					minX = bounds[0]; minY = bounds[1]; minZ = bounds[2];
					maxX = bounds[3]; maxY = bounds[4]; maxZ = bounds[5];
					expanded = true;
				}
			} else {
				// Part 0 is skipped; only selected real parts add hitbox corners.
				for (int pi = 1; pi < partCount; pi++) {
					if (!selectedParts.contains(pi)) continue;
					ClientEntityInteraction.HitboxObb obb =
							ClientEntityInteraction.computePartHitbox(pe, pi, tickDelta);
					if (obb == null) continue;
					double[] bounds = expandBoundsForObb(obb, crowdDragPreviewActive, new double[]{minX, minY, minZ, maxX, maxY, maxZ});
					minX = bounds[0]; minY = bounds[1]; minZ = bounds[2];
					maxX = bounds[3]; maxY = bounds[4]; maxZ = bounds[5];
					expanded = true;
				}
			}
			if (!expanded) {
				class_238 visualBounds = getVisualBounds(pe, tickDelta);
				if (visualBounds != null) {
					double[] bounds = expandBoundsForBox(visualBounds, crowdDragPreviewActive, new double[]{minX, minY, minZ, maxX, maxY, maxZ});
					minX = bounds[0]; minY = bounds[1]; minZ = bounds[2];
					maxX = bounds[3]; maxY = bounds[4]; maxZ = bounds[5];
				}
			}
			cnt++;
		}
		if (cnt == 0) return null;
		// Pad the combined bounds slightly on every side
		final double pad = 0.15;
		minX -= pad; minY -= pad; minZ -= pad;
		maxX += pad; maxY += pad; maxZ += pad;
		return new CrowdBounds(
				new class_243((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0),
				minX, minY, minZ, maxX, maxY, maxZ, cnt);
	}

	/**
	 * All eight corners are used instead of just min and max, because a rotated preview can carry
	 * any corner past the original extent.
	 */
	private static double[] expandBoundsForBox(class_238 box, boolean applyPreview, double[] bounds) {
		double[] xs = {box.field_1323, box.field_1320};
		double[] ys = {box.field_1322, box.field_1325};
		double[] zs = {box.field_1321, box.field_1324};
		for (double x : xs) for (double y : ys) for (double z : zs) {
			class_243 point = new class_243(x, y, z);
			if (applyPreview) {
				point = applyCrowdDragPreviewToPoint(point);
			}
			bounds[0] = Math.min(bounds[0], point.field_1352);
			bounds[1] = Math.min(bounds[1], point.field_1351);
			bounds[2] = Math.min(bounds[2], point.field_1350);
			bounds[3] = Math.max(bounds[3], point.field_1352);
			bounds[4] = Math.max(bounds[4], point.field_1351);
			bounds[5] = Math.max(bounds[5], point.field_1350);
		}
		return bounds;
	}

	/**
	 * Corners are center plus or minus each half-extent along the box's own axes, which covers a
	 * rotated part fully before it is reduced to axis-aligned bounds.
	 */
	private static double[] expandBoundsForObb(ClientEntityInteraction.HitboxObb obb, boolean applyPreview, double[] bounds) {
		class_243 xExtent = obb.axisX.method_1021(obb.halfExtents.field_1352);
		class_243 yExtent = obb.axisY.method_1021(obb.halfExtents.field_1351);
		class_243 zExtent = obb.axisZ.method_1021(obb.halfExtents.field_1350);
		int[] signs = {-1, 1};
		for (int sx : signs) for (int sy : signs) for (int sz : signs) {
			class_243 point = obb.centerWorld
					.method_1019(xExtent.method_1021(sx))
					.method_1019(yExtent.method_1021(sy))
					.method_1019(zExtent.method_1021(sz));
			if (applyPreview) {
				point = applyCrowdDragPreviewToPoint(point);
			}
			bounds[0] = Math.min(bounds[0], point.field_1352);
			bounds[1] = Math.min(bounds[1], point.field_1351);
			bounds[2] = Math.min(bounds[2], point.field_1350);
			bounds[3] = Math.max(bounds[3], point.field_1352);
			bounds[4] = Math.max(bounds[4], point.field_1351);
			bounds[5] = Math.max(bounds[5], point.field_1350);
		}
		return bounds;
	}

	/**
	 * Crowd rotations and multi-selection gizmo anchors both use the padded bounds center.
	 */
	public static class_243 computeCrowdRotationCenter(class_310 client, float tickDelta) {
		CrowdBounds bounds = computeCrowdBounds(client, tickDelta);
		return bounds == null ? null : bounds.center();
	}

	/**
	 * Runs onRender before entities are drawn, so hover, drag updates and preview state are
	 * current when this frame's entities render.
	 */
	public static void register() {
		WorldRenderEvents.BEFORE_ENTITIES.register(GizmoInteractionHandler::onRender);
	}

	/**
	 * Per-frame input handling. It updates hover when idle, drains attack and use while dragging,
	 * runs supplemental left- and right-click picks, then starts, updates or ends a drag, or
	 * sweep-selects. Several branches return early and skip everything after them for that frame.
	 */
	private static void onRender(WorldRenderContext context) {
		// No input is handled while a live-camera frame is being captured.
		if (LiveCameraRenderer.isCapturingLiveFrame) {
			return;
		}

		class_310 client = class_310.method_1551();
		if (client.field_1724 == null || client.field_1687 == null) return;
		if (ModDisableState.isDisabled()) return;
		// Nothing is handled while field_1755 is set.
		if (client.field_1755 != null) return;

		float tickDelta = class_310.method_1551().method_61966().method_60637(false);
		// Reset every frame so ring hover and ring size never keep an old value.
		activeRotationRingRadius = 1.0f;
		long window = client.method_22683().method_4490();
		// Left button state is read straight from GLFW, so drags follow the physical button
		// whatever the attack binding is.
		boolean leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
		double mouseX = client.field_1729.method_1603();
		double mouseY = client.field_1729.method_1604();

		// Detect fresh attack/use presses (edge detection)
		boolean attackDown = client.field_1690.field_1886.method_1434();
		boolean useDown = client.field_1690.field_1904.method_1434();
		// A press counts only on the frame it goes from up to down; holding the key does not
		// repeat clicks.
		boolean attackJustPressed = attackDown && !lastAttackDown;
		boolean useJustPressed = useDown && !lastUseDown;
		boolean xDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_X) == GLFW.GLFW_PRESS;
		boolean shiftDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
				|| GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
		lastAttackDown = attackDown;
		lastUseDown = useDown;

		// Hover is frozen during a drag so the dragged axis cannot change under the cursor.
		if (!isDragging) {
			hoveredAxis = detectAxisHover(client, tickDelta);
		}

		// While dragging a gizmo, consume all attack/use clicks so the world doesn't receive them
		if (isDragging) {
			while (client.field_1690.field_1886.method_1436()) {}
			client.field_1690.field_1886.method_23481(false);
			while (client.field_1690.field_1904.method_1436()) {}
			client.field_1690.field_1904.method_23481(false);
		}

		// Left click selection. Custom 3D hit testing runs only when vanilla has no poseable
		// entity under the crosshair.
		if (!isDragging && hoveredAxis == -1 && attackJustPressed) {
			// The extra pick runs only when vanilla targeting missed or hit a block, not when it
			// already found a poseable entity, and only in select mode or with an entity already
			// selected.
			boolean vanillaMiss = client.field_1765 == null
					|| client.field_1765.method_17783() == class_239.class_240.field_1333;
			boolean vanillaBlockHit = client.field_1765 != null
					&& client.field_1765.method_17783() == class_239.class_240.field_1332;
			boolean vanillaPoseableCrosshairHit = client.field_1765 instanceof class_3966 entityHitResult
					&& entityHitResult.method_17783() == class_239.class_240.field_1331
					&& entityHitResult.method_17782() instanceof PoseableEntity;
			boolean hasActiveSelection = ClientPoseState.currentEntity != null;
			boolean shouldRunSupplementalPick = (vanillaMiss || vanillaBlockHit)
					&& !vanillaPoseableCrosshairHit
					&& (ClientPoseState.currentMode == ClientPoseState.GizmoMode.SELECT || hasActiveSelection);
			if (shouldRunSupplementalPick) {
				boolean isSelectMode = ClientPoseState.currentMode == ClientPoseState.GizmoMode.SELECT;
				ClientEntityInteraction.PickResult pick = ClientEntityInteraction.pickBestHit(
						client.field_1724.method_5836(tickDelta),
						client.field_1724.method_5828(tickDelta),
						true);
				if (pick != null && isSelectMode) {
					PoseableEntity target = pick.entity;
					int pickPart = shouldPromoteClickToPartSelection(target, GLFW.GLFW_MOUSE_BUTTON_LEFT)
							? pick.partIndex : 0;
					// With X held, a click only toggles an entity that is already part of a
					// multi-selection, and the frame ends here so no drag or sweep starts.
					if (xDown) {
						if (ClientPoseState.getSelectedEntityIds().contains(target.method_5628()) && ClientPoseState.getSelectedEntityCount() > 1) {
							ClientPoseState.toggleSelectedEntity(target, pickPart);
						}
						return;
					}
					// Shift-clicking a member of a multi-selection toggles it and arms sweep
					// selection; every other select-mode click goes through the normal left-click
					// pick.
					if (shiftDown && ClientPoseState.getSelectedEntityCount() > 1 && ClientPoseState.getSelectedEntityIds().contains(target.method_5628())) {
						ClientPoseState.toggleSelectedEntity(target, pickPart);
						recordSelectClick(target);
						armSelectDrag();
					} else {
						ClientEntityInteraction.applyLeftClickPick(pick, null);
					}
				} else if (pick != null) {
					ClientEntityInteraction.applyRetargetPick(pick);
				} else if (ClientPoseState.currentEntity != null) {
					ClientPoseState.clearSelection();
				}
			}
		}

		// Right click deselection/retarget. Same vanilla miss/block condition as left click.
		if (!isDragging && hoveredAxis == -1 && !client.field_1724.method_5715() && useJustPressed) {
			if (ClientPoseState.currentMode != ClientPoseState.GizmoMode.SELECT) return;
			boolean vanillaMiss = client.field_1765 == null
					|| client.field_1765.method_17783() == class_239.class_240.field_1333;
			boolean vanillaBlockHit = client.field_1765 != null
					&& client.field_1765.method_17783() == class_239.class_240.field_1332;
			boolean vanillaPoseableCrosshairHit = client.field_1765 instanceof class_3966 entityHitResult
					&& entityHitResult.method_17783() == class_239.class_240.field_1331
					&& entityHitResult.method_17782() instanceof PoseableEntity;
			if (vanillaMiss || vanillaBlockHit) {
				if (!vanillaPoseableCrosshairHit) {
					ClientEntityInteraction.PickResult pick = ClientEntityInteraction.pickBestHit(
							client.field_1724.method_5836(tickDelta),
							client.field_1724.method_5828(tickDelta),
							true);
					ClientEntityInteraction.applyRightClickPick(pick);
				}
				// After a miss or block hit the frame ends, whether or not a pick ran.
				return;
			}
		}

		// On release any drag is committed and its undo transaction closed. The reset is deferred
		// so previews stay readable through this frame's rendering instead of vanishing before the
		// committed state arrives. Without a drag, state is reset right away.
		if (!leftDown) {
			isSelectDragging = false;
			selectDragArmed = false;
			lastSelectDragRayOrigin = null;
			lastSelectDragRayDir = null;
			if (isDragging) {
				commitCrowdDragPreview();
				commitLimbDragPreview();
				ClientPoseState.endUndoTransaction();
				deferDragResetAfterRender();
			} else {
				resetDragState();
			}
		} else if (!isDragging && hoveredAxis != -1) {
			while (client.field_1690.field_1886.method_1436()) {}
			client.field_1690.field_1886.method_23481(false);
			isDragging = true;
			draggedAxis = hoveredAxis;
			startDrag(client, mouseX, mouseY, tickDelta);
		} else if (isDragging) {
			updateDrag(client, mouseX, mouseY, tickDelta);
		} else if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.SELECT && selectDragArmed && !xDown) {
			long now = System.currentTimeMillis();
			if (now - selectDragArmedTime >= CROWD_DRAG_COOLDOWN_MS) {
				if (!isSelectDragging) isSelectDragging = true;
				class_243 currentOrigin = client.field_1724.method_5836(tickDelta);
				class_243 currentDir = client.field_1724.method_5828(tickDelta).method_1029();
				for (ClientEntityInteraction.PickResult pick : ClientEntityInteraction.pickHitsAlongRaySegment(
						lastSelectDragRayOrigin, lastSelectDragRayDir, currentOrigin, currentDir, true)) {
					if (pick == null || pick.entity == null) continue;
					if (!ClientPoseState.getSelectedEntityIds().contains(pick.entity.method_5628())) {
						ClientPoseState.selectPart(pick.entity,
								shouldPromoteClickToPartSelection(pick.entity, GLFW.GLFW_MOUSE_BUTTON_LEFT)
									? pick.partIndex : 0,
								true);
					}
				}
				lastSelectDragRayOrigin = currentOrigin;
				lastSelectDragRayDir = currentDir;
			}
		}
	}

	/**
	 * Returns the handle under the crosshair, or -1. The look ray (64 blocks long) is moved into
	 * gizmo-local space, which includes the gizmo's position, rotation and visual scale, so hit
	 * sizes are in gizmo units whatever the distance. Select mode has no handles.
	 */
	private static int detectAxisHover(class_310 client, float tickDelta) {
		if (ClientPoseState.currentEntity == null || !ClientPoseState.currentEntity.method_5805() || ClientPoseState.currentPartIndex == -1) {
			return -1;
		}

		PoseableEntity entity = ClientPoseState.currentEntity;
		class_243 rayOrigin = client.field_1724.method_5836(tickDelta);
		class_243 rayDir = client.field_1724.method_5828(tickDelta).method_1029();

		class_243 localOrigin = transformWorldToLocal(rayOrigin, entity, tickDelta);
		class_243 localEnd = transformWorldToLocal(rayOrigin.method_1019(rayDir.method_1021(64.0)), entity, tickDelta);

		if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.SELECT) {
			hoveredHandleDirection = 0;
			return -1;
		}
		if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE) {
			hoveredHandleDirection = 0;
			return detectRingHover(localOrigin, localEnd);
		}
		return detectArrowHover(localOrigin, localEnd);
	}

	/**
	 * Tests six boxes, one for each direction of each axis. Each runs from 0.05 to 1.15 along its
	 * axis, or the mirror of that, with a 0.5 by 0.5 cross-section. A box hit is scored by the
	 * distance from the ray line to the axis line, plus a tiny share of the ray parameter to break
	 * ties, so when a ray crosses two boxes the axis it passes closer to wins.
	 */
	private static int detectArrowHover(class_243 localOrigin, class_243 localEnd) {
		final float axisLength = 1.0f;
		final float coneLength = 0.15f;
		final float deadzone = 0.05f;
		final float R = 0.25f;

		class_243 ray = localEnd.method_1020(localOrigin);
		class_243 rayDir = ray.method_1029();
		double closestDist = Double.MAX_VALUE;
		int bestAxis = -1;
		hoveredHandleDirection = 0;

		for (int i = 0; i < 6; i++) {
			int axis = i / 2;
			int sign = (i % 2 == 0) ? 1 : -1;

			float lo = sign > 0 ? deadzone : -(axisLength + coneLength);
			float hi = sign > 0 ? (axisLength + coneLength) : -deadzone;

			float x0, y0, z0, x1, y1, z1;
			if (axis == 0) { x0 = lo; x1 = hi; y0 = -R; y1 = R; z0 = -R; z1 = R; }
			else if (axis == 1) { x0 = -R; x1 = R; y0 = lo; y1 = hi; z0 = -R; z1 = R; }
			else { x0 = -R; x1 = R; y0 = -R; y1 = R; z0 = lo; z1 = hi; }

			Double t = rayBoxIntersect(localOrigin, ray, x0, y0, z0, x1, y1, z1);
			if (t != null) {
				class_243 axisVec = switch (axis) {
					case 0 -> new class_243(1, 0, 0);
					case 1 -> new class_243(0, 1, 0);
					default -> new class_243(0, 0, 1);
				};
				// Distance between two lines: the ray origin's offset projected onto the
				// normalized cross product of their directions, since the axis passes through the
				// local origin.
				class_243 cross = rayDir.method_1036(axisVec);
				double crossLen = cross.method_1033();
				double distToAxis;
				// A ray parallel to the axis has no cross product, so the distance from the ray
				// origin to the axis line is used instead.
				if (crossLen < 1e-6) {
					class_243 projOnAxis = axisVec.method_1021(localOrigin.method_1026(axisVec));
					distToAxis = localOrigin.method_1020(projOnAxis).method_1033();
				} else {
					distToAxis = Math.abs(localOrigin.method_1026(cross)) / crossLen;
				}
				double score = distToAxis + t * 0.0001;
				if (score < closestDist) {
					closestDist = score;
					bestAxis = axis;
					hoveredHandleDirection = sign;
				}
			}
		}
		return bestAxis;
	}

	/**
	 * Slab test against an axis-aligned box. Returns the entry parameter along r, or the exit
	 * parameter when the origin is inside the box, and null on a miss or when the box is wholly
	 * behind. Because r is not normalized, the result is a fraction of the ray's length.
	 */
	private static Double rayBoxIntersect(class_243 o, class_243 r,
			float x0, float y0, float z0, float x1, float y1, float z1) {
		double txA = (x0 - o.field_1352) / r.field_1352; double txB = (x1 - o.field_1352) / r.field_1352;
		if (txA > txB) { double tmp = txA; txA = txB; txB = tmp; }
		double tyA = (y0 - o.field_1351) / r.field_1351; double tyB = (y1 - o.field_1351) / r.field_1351;
		if (tyA > tyB) { double tmp = tyA; tyA = tyB; tyB = tmp; }
		double tmin = Math.max(txA, tyA); double tmax = Math.min(txB, tyB);
		if (tmin > tmax) return null;
		double tzA = (z0 - o.field_1350) / r.field_1350; double tzB = (z1 - o.field_1350) / r.field_1350;
		if (tzA > tzB) { double tmp = tzA; tzA = tzB; tzB = tmp; }
		tmin = Math.max(tmin, tzA); tmax = Math.min(tmax, tzB);
		if (tmin > tmax || tmax < 0) return null;
		return tmin >= 0 ? tmin : tmax;
	}

	/**
	 * Each ring is a band of radius plus or minus 0.25 in its axis plane. The ring whose hit lies
	 * closest to its exact radius wins, so overlapping bands go to the ring the cursor is nearer.
	 */
	private static int detectRingHover(class_243 localOrigin, class_243 localEnd) {
		float radius = activeRotationRingRadius;
		float thickness = 0.25f;
		double closestDist = Double.MAX_VALUE;
		int closestAxis = -1;

		Double distX = intersectRing(localOrigin, localEnd, 0, radius, thickness);
		if (distX != null && distX < closestDist) { closestDist = distX; closestAxis = 0; }

		Double distY = intersectRing(localOrigin, localEnd, 1, radius, thickness);
		if (distY != null && distY < closestDist) { closestDist = distY; closestAxis = 1; }

		Double distZ = intersectRing(localOrigin, localEnd, 2, radius, thickness);
		if (distZ != null && distZ < closestDist) { closestDist = distZ; closestAxis = 2; }

		return closestAxis;
	}

	/**
	 * Intersects the ray with the plane through the local origin perpendicular to the axis. A hit
	 * counts when its distance from the center lies within the band. Example: radius 1.0 and a hit
	 * 1.1 from the center score 0.1 plus a tiny distance tiebreak. Parallel rays and planes behind
	 * the ray return null.
	 */
	private static Double intersectRing(class_243 rayOrigin, class_243 rayEnd, int axis, float radius, float thickness) {
		class_243 rayDir = rayEnd.method_1020(rayOrigin).method_1029();
		class_243 normal = switch (axis) {
			case 0 -> new class_243(1, 0, 0);
			case 1 -> new class_243(0, 1, 0);
			default -> new class_243(0, 0, 1);
		};

		double denom = normal.method_1026(rayDir);
		// A ray almost parallel to the plane would give a huge or unstable t, so it is treated as
		// a miss.
		if (Math.abs(denom) < 1e-6) return null;

		double t = -rayOrigin.method_1026(normal) / denom;
		if (t < 0) return null;

		class_243 hitPoint = rayOrigin.method_1019(rayDir.method_1021(t));
		double distFromCenter = hitPoint.method_1033();

		if (distFromCenter >= radius - thickness && distFromCenter <= radius + thickness) {
			return Math.abs(distFromCenter - radius) + t * 0.0001;
		}
		return null;
	}

	/**
	 * Inverts the gizmo's local-to-world matrix for the current part index, mapping a world point
	 * into the space where arrows and rings have fixed sizes.
	 */
	private static class_243 transformWorldToLocal(class_243 worldPos, PoseableEntity entity, float tickDelta) {
		int part = ClientPoseState.currentPartIndex;
		Matrix4f localToWorld = getLocalToWorldMatrix(entity, part, tickDelta);
		Matrix4f worldToLocal = new Matrix4f(localToWorld).invert();
		Vector3f local = worldToLocal.transformPosition(new Vector3f((float) worldPos.field_1352, (float) worldPos.field_1351, (float) worldPos.field_1350));
		return new class_243(local.x, local.y, local.z);
	}

	/**
	 * Cancels any in-progress gizmo drag and snaps the pose back to the
	 * starting point stored at mouse-down.
	 */
	public static void cancelDrag() {
		// Rolls a running drag back to its start and keeps it going from the current mouse
		// position. With a crowd or limb preview nothing was written, so the preview is dropped
		// and the drag ends. Otherwise the written data is restored and startDrag captures a fresh
		// start.
		if (!isDragging) {
			return;
		}
		if (crowdDragPreviewActive || limbDragPreviewActive) {
			ClientPoseState.endUndoTransaction();
			resetDragState();

			class_310 client = class_310.method_1551();
			if (client.field_1724 != null) {
				String msg = ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE
						? "Mannequin: Reset Rotation to Starting Point"
						: "Mannequin: Reset Position to Starting Point";
				client.field_1724.method_7353(class_2561.method_30163(msg), true);
			}
			return;
		}
		PoseableEntity entity = ClientPoseState.currentEntity;
		if (entity != null) {
			int part = ClientPoseState.currentPartIndex;
			if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE) {
				// A zero delta rewrites the part's captured start angles, snapped, for every axis
				// that differs.
				if (part > 0 && dragStartRotation != null) {
					class_243[] axes = getWorldAxes(entity, part, 1.0f);
					class_243 worldAxis = axes[draggedAxis];
					Vector3f deltaData = new Vector3f(0.0f, 0.0f, 0.0f);
					applyRotationFromStart(entity, part, worldAxis, (float) -prevDragDeltaAngle, dragStartRotation, deltaData);
				} else if (part == 0 && dragStartRootQ != null) {
					// Root rotation goes back to the captured start angles through the regular
					// rotation path, one axis at a time, as differences from the live values.
					float[] euler = dragStartRotation != null
							? new float[] {dragStartRotation.x, dragStartRotation.y, dragStartRotation.z}
							: decomposeXYZEulerStable(dragStartRootQ,
									new Vector3f(entity.getPoseData(0), entity.getPoseData(1), entity.getPoseData(2)));
					ClientPoseState.applyRotation(0, euler[0] - entity.getPoseData(0));
					ClientPoseState.applyRotation(1, euler[1] - entity.getPoseData(1));
					ClientPoseState.applyRotation(2, euler[2] - entity.getPoseData(2));
					if (dragStartTranslation != null) {
						// Restore root translation to where it was at mouse-down
						applyTranslationFromStart(entity, 0, dragStartTranslation, new Vector3f());
					}
				}
			} else {
				// Limb translation is restored in full; root translation only on the dragged axis,
				// by the difference between start and live value.
				if (part > 0 && dragStartTranslation != null) {
					applyTranslationFromStart(entity, part, dragStartTranslation, new Vector3f(0.0f, 0.0f, 0.0f));
				} else if (part == 0) {
					int dataIndex = PoseRigs.forEntity(entity).toDataIndex(part, draggedAxis);
					if (dataIndex >= 0) {
						float current = entity.getTranslationData(dataIndex);
						ClientPoseState.applyTranslation(draggedAxis, dragStartValue - current);
					}
				}
			}
		}
		// The transaction holding the rollback is closed before startDrag opens a new one for the
		// continued drag.
		ClientPoseState.endUndoTransaction();

		class_310 client = class_310.method_1551();
		float tickDelta = client.method_61966().method_60637(false);
		// Start references are cleared so startDrag captures them again at the restored pose;
		// isDragging and draggedAxis stay set.
		dragStartPoint = null;
		dragStartGizmoAnchor = null;
		dragVisualStartGizmoAnchor = null;
		dragCurrentRotatePoint = null;
		startDrag(client, lastMouseX, lastMouseY, tickDelta);

		if (client.field_1724 != null) {
			String msg = ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE
					? "Mannequin: Reset Rotation to Starting Point"
					: "Mannequin: Reset Position to Starting Point";
			client.field_1724.method_7353(class_2561.method_30163(msg), true);
		}
	}

	/**
	 * Sets up a drag on draggedAxis. It stops with a full reset for a missing entity, an
	 * NPC-locked entity, a locked part or an axis with no data index. Otherwise it opens an undo
	 * transaction, chooses a crowd preview, a limb preview or direct writes, and captures the
	 * start frame for the current mode.
	 */
	private static void startDrag(class_310 client, double mouseX, double mouseY, float tickDelta) {
		PoseableEntity entity = ClientPoseState.currentEntity;
		if (entity == null || draggedAxis == -1) {
			resetDragState();
			return;
		}
		if (entity.isNpcLocked()) {
			resetDragState();
			return;
		}

		// Crowd drags always act on the root, whatever part is selected.
		int part = shouldUseCrowdDragPreview() ? 0 : ClientPoseState.currentPartIndex;
		if (ClientPoseState.isPartLocked(entity.method_5628(), PoseRigs.forEntity(entity).getPartId(part))) {
			resetDragState();
			return;
		}
		int dataIndex = PoseRigs.forEntity(entity).toDataIndex(part, draggedAxis);
		if (dataIndex < 0) {
			resetDragState();
			return;
		}

		ClientPoseState.beginUndoTransaction();
		lastMouseX = mouseX;
		lastMouseY = mouseY;
		dragDisplayDelta = 0.0f;
		dragDisplayMode = ClientPoseState.currentMode;
		class_243 gizmoPos = getGizmoAnchor(entity, tickDelta);
		// Crowd drags capture every selected live entity, hide it and record its start transform,
		// so the whole group moves as a preview.
		if (shouldUseCrowdDragPreview()) {
			clearLimbDragPreview();
			crowdDragPreviewActive = true;
			crowdDragPreviewMode = ClientPoseState.currentMode;
			crowdDragPreviewOffset = class_243.field_1353;
			crowdDragVisualCommittedOffset = class_243.field_1353;
			crowdDragPreviewRotation = 0.0f;
			crowdDragVisualStartCenters.clear();
			crowdDragRootSnapshots.clear();
			if (client.field_1687 != null) {
				for (int entityId : ClientPoseState.getSelectedEntityIds()) {
					var raw = client.field_1687.method_8469(entityId);
					if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481()) {
						continue;
					}
					class_243 visualCenter = getRootVisualCenter(poseable);
					crowdDragVisualStartCenters.put(entityId, visualCenter);
					Set<String> originalVisiblePartIds = ClientPoseState.getVisiblePartIds(entityId);
					crowdDragRootSnapshots.put(entityId, new RootDragSnapshot(
							poseable.method_73189(),
							visualCenter,
							poseable.getPoseData(0),
							poseable.getPoseData(1),
							poseable.getPoseData(2),
							poseable.method_73188(),
							poseable.getRootTransformRevision(),
							originalVisiblePartIds == null ? null : new LinkedHashSet<>(originalVisiblePartIds)));
					ClientPoseState.setVisiblePartIds(entityId, Collections.emptySet());
				}
			}
			// With nothing captured there is nothing to drag, so the just-opened transaction is
			// closed again.
			if (crowdDragRootSnapshots.isEmpty()) {
				ClientPoseState.endUndoTransaction();
				resetDragState();
				return;
			}
		} else {
			clearCrowdDragPreview();
			if (shouldUseLimbDragPreview()) {
				initializeLimbDragPreview(entity, part);
			} else {
				clearLimbDragPreview();
			}
		}
		class_243[] axes = getWorldAxes(entity, part, tickDelta);
		// Axis 0 to 2 indexes the world axes of the part being dragged; for a root translation
		// these are world X, Y and Z.
		class_243 axisDir = axes[draggedAxis];
		class_243 rayOrigin = client.field_1724.method_5836(tickDelta);
		class_243 rayDir = client.field_1724.method_5828(tickDelta).method_1029();

		dragStartGizmoAnchor = gizmoPos;
		dragVisualStartGizmoAnchor = gizmoPos;
		dragStartGizmoScale = getGizmoVisualScale(client, gizmoPos);
		// Rotate setup: the ring plane is perpendicular to the dragged axis, and (u, v) are the
		// other two axes in cyclic order (X gets Y,Z; Y gets Z,X; Z gets X,Y), so atan2 angles
		// increase in the same sense as a positive rotation about the axis.
		if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE) {
			dragStartValue = entity.getPoseData(dataIndex);
			dragStartRotation = capturePartRotation(entity, part);
			dragStartTranslation = part == 0 ? capturePartTranslation(entity, 0) : null;
			dragStartGizmoRotation = computeGizmoRotation(entity, tickDelta);
			prevDragDeltaAngle = 0.0;
			dragRotationSideSign = 1;
			if (part == 0) {
				float rrx = entity.getPoseData(0);
				float rry = entity.getPoseData(1);
				float rrz = entity.getPoseData(2);
				// Built X, then Y, then Z from the stored angles, the same order
				// decomposeXYZEulerStable undoes.
				dragStartRootQ = new Quaternionf()
						.rotateX(rrx)
						.rotateY(rry)
						.rotateZ(rrz);
				dragStartRootPosition = entity.method_73189();
				dragStartRootVisualCenter = getRootVisualCenter(entity);
			} else {
				dragStartRootQ = null;
				dragStartRootPosition = null;
				dragStartRootVisualCenter = null;
			}
			dragPlaneNormal = axisDir;
			dragRotateCenter = gizmoPos;
			dragStartPoint = rayPlaneIntersection(rayOrigin, rayDir, gizmoPos, dragPlaneNormal);
			if (dragStartPoint != null) {
				class_243 toStart = dragStartPoint.method_1020(gizmoPos);
				class_243 u;
				class_243 v;
				if (draggedAxis == 0) {
					u = axes[1];
					v = axes[2];
				} else if (draggedAxis == 1) {
					u = axes[2];
					v = axes[0];
				} else {
					u = axes[0];
					v = axes[1];
				}
				dragRotateU = u.method_1029();
				dragRotateV = v.method_1029();
				double x = toStart.method_1026(dragRotateU);
				double y = toStart.method_1026(dragRotateV);
				dragStartAngle = Math.atan2(y, x);
				// The start angle is snapped and normalized, so later target-minus-start
				// differences come out as whole snap steps, and the start marker moves onto the
				// ring at that angle.
				float snappedStartAngle = normalizeRadians(ClientPoseState.snapRotationRadians((float) dragStartAngle));
				dragStartAngle = snappedStartAngle;
				dragStartPoint = pointOnRotationRing(gizmoPos, dragRotateU, dragRotateV, snappedStartAngle, getRotationRingWorldRadius(entity, tickDelta));
				dragCurrentRotatePoint = dragStartPoint;
			} else {
				dragRotateU = null;
				dragRotateV = null;
				dragCurrentRotatePoint = null;
			}
		} else {
			// Translate setup: the first cross product is perpendicular to both camera and axis,
			// and crossing it with the axis gives a normal perpendicular to the axis that lies in
			// the camera-axis plane. The resulting plane contains the axis and faces the viewer as
			// much as it can.
			dragStartValue = entity.getTranslationData(dataIndex);
			dragStartTranslation = capturePartTranslation(entity, part);
			dragStartGizmoRotation = null;
			class_243 camDir = client.field_1724.method_5828(tickDelta).method_1029();
			// If the camera direction is nearly parallel to the axis, fall back to world Y-up
			// (or world X when the axis itself is vertical).
			class_243 planeNormal = camDir.method_1036(axisDir).method_1029();
			if (planeNormal.method_1027() < 0.001) {
				planeNormal = new class_243(0, 1, 0).method_1036(axisDir).method_1029();
				if (planeNormal.method_1027() < 0.001) planeNormal = new class_243(1, 0, 0); // axisDir is world Y
			}
			dragPlaneNormal = planeNormal.method_1036(axisDir).method_1029();
			dragStartPoint = rayPlaneIntersection(rayOrigin, rayDir, gizmoPos, dragPlaneNormal);
		}
	}

	/**
	 * Advances the drag for one frame. Conflicted crowd entities and a changed limb are dropped
	 * first, and either can end the drag, so the state is checked again. Rotation measures the
	 * ring angle in the (u, v) frame; translation projects the ray's plane hit onto the axis, or
	 * falls back to mouse pixel deltas when the plane cannot be hit.
	 */
	private static void updateDrag(class_310 client, double mouseX, double mouseY, float tickDelta) {
		if (draggedAxis == -1) return;
		dropConflictedPreviewEntities(client);
		dropConflictedLimbPreview(client);
		if (!isDragging || draggedAxis == -1) {
			return;
		}
		PoseableEntity entity = ClientPoseState.currentEntity;
		if (entity == null) {
			return;
		}

		if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE) {
			if (dragPlaneNormal == null || dragStartPoint == null || dragRotateCenter == null || dragRotateU == null || dragRotateV == null) {
				return;
			}
			class_243 rayOrigin = client.field_1724.method_5836(tickDelta);
			class_243 rayDir = client.field_1724.method_5828(tickDelta).method_1029();
			class_243 currentPoint = rayPlaneIntersection(rayOrigin, rayDir, dragRotateCenter, dragPlaneNormal);
			if (currentPoint == null) {
				return;
			}
			class_243 toCurrent = currentPoint.method_1020(dragRotateCenter);
			double x = toCurrent.method_1026(dragRotateU);
			double y = toCurrent.method_1026(dragRotateV);
			double currentAngle = Math.atan2(y, x);
			// Wrapped into [-pi, pi], so crossing the atan2 seam (for example from 3.1 to -3.1)
			// reads as a small step, not almost a full turn.
			double deltaAngle = currentAngle - dragStartAngle;
			while (deltaAngle > Math.PI) deltaAngle -= Math.PI * 2.0;
			while (deltaAngle < -Math.PI) deltaAngle += Math.PI * 2.0;
			if (Math.abs(deltaAngle) > 1.0e-6) {
				dragRotationSideSign = deltaAngle > 0.0 ? 1 : -1;
			}

			// Crowd rotation only records the snapped delta for the preview and moves the two ring
			// markers; entities are written on release.
			if (crowdDragPreviewActive) {
				float snappedDeltaAngle = normalizeRadiansWithSidePreference(
						ClientPoseState.snapRotationRadians((float) deltaAngle),
						dragRotationSideSign);
				if (Math.abs(snappedDeltaAngle) > 1.0e-6F) {
					dragRotationSideSign = snappedDeltaAngle > 0.0F ? 1 : -1;
				}
				float targetAngle = (float) dragStartAngle + snappedDeltaAngle;
				double ringRadius = getRotationRingWorldRadius(entity, tickDelta);
				dragStartPoint = pointOnRotationRing(dragRotateCenter, dragRotateU, dragRotateV, dragStartAngle, ringRadius);
				dragCurrentRotatePoint = pointOnRotationRing(dragRotateCenter, dragRotateU, dragRotateV, targetAngle, ringRadius);
				crowdDragPreviewRotation = snappedDeltaAngle;
				dragDisplayDelta = snappedDeltaAngle;
				return;
			}

			// The absolute ring angle is snapped. Because dragStartAngle was snapped in startDrag,
			// target minus start is a whole number of steps.
			float snappedTargetAngle = normalizeRadiansWithSidePreference(
					ClientPoseState.snapRotationRadians((float) currentAngle),
					dragRotationSideSign);
			float snappedDeltaAngle = normalizeRadiansWithSidePreference(
					(float) (snappedTargetAngle - dragStartAngle),
					dragRotationSideSign);
			if (Math.abs(snappedDeltaAngle) > 1.0e-6F) {
				dragRotationSideSign = snappedDeltaAngle > 0.0F ? 1 : -1;
			}
			deltaAngle = snappedDeltaAngle;
			currentAngle = snappedTargetAngle;
			double ringRadius = getRotationRingWorldRadius(entity, tickDelta);
			dragStartPoint = pointOnRotationRing(dragRotateCenter, dragRotateU, dragRotateV, dragStartAngle, ringRadius);
			dragCurrentRotatePoint = pointOnRotationRing(dragRotateCenter, dragRotateU, dragRotateV, currentAngle, ringRadius);
			int part = crowdDragPreviewActive ? 0 : ClientPoseState.currentPartIndex;
			int dataIndex = PoseRigs.forEntity(entity).toDataIndex(part, draggedAxis);
			if (dataIndex < 0) {
				return;
			}

			// A single-entity limb preview turns the ring angle into a local data delta and
			// updates only the preview arrays.
			if (limbDragPreviewActive && part > 0 && dragStartRotation != null) {
				Vector3f deltaData = computeLocalRotationDataDelta(entity, part, dragStartRotation, draggedAxis, (float) deltaAngle);
				updateLimbRotationPreview(entity, part, dragStartRotation, deltaData);
				dragDisplayDelta = (float) deltaAngle;
				return;
			}

			// Direct limb rotation writes the absolute start-plus-delta angles each frame; the
			// per-frame difference is kept for cancelDrag.
			if (part > 0 && dragStartRotation != null) {
				double frameDeltaAngle = deltaAngle - prevDragDeltaAngle;
				prevDragDeltaAngle = deltaAngle;
				Vector3f deltaData = computeLocalRotationDataDelta(entity, part, dragStartRotation, draggedAxis, (float) deltaAngle);
				applyRotationFromStart(entity, part, class_243.field_1353, (float) frameDeltaAngle, dragStartRotation, deltaData);
			} else if (dragStartRootQ != null) {
				Quaternionf deltaRot;
				if (draggedAxis == 0) {
					deltaRot = new Quaternionf().rotateX((float) deltaAngle);
				} else if (draggedAxis == 1) {
					deltaRot = new Quaternionf().rotateY((float) deltaAngle);
				} else {
					deltaRot = new Quaternionf().rotateZ((float) deltaAngle);
				}
				Quaternionf poseQTarget = new Quaternionf(dragStartRootQ).mul(deltaRot);
				float[] euler = decomposeXYZEulerStable(poseQTarget,
						new Vector3f(entity.getPoseData(0), entity.getPoseData(1), entity.getPoseData(2)));
				float[] targets = new float[] {euler[0], euler[1], euler[2]};
				for (int axis = 0; axis < 3; axis++) {
					int di = PoseRigs.forEntity(entity).toDataIndex(0, axis);
					if (di < 0) {
						continue;
					}
					float current = entity.getPoseData(di);
					float applyDelta = targets[axis] - current;
					if (Math.abs(applyDelta) > 0.0005f) {
						ClientPoseState.applyRotation(axis, applyDelta);
					}
				}
			} else {
				float targetValue = dragStartValue + (float) deltaAngle;
				float currentValue = entity.getPoseData(dataIndex);
				float delta = targetValue - currentValue;
				if (Math.abs(delta) > 0.001f) {
					ClientPoseState.applyRotation(draggedAxis, delta);
				}
			}
			// Reported as the actual change in the data, which includes any snapping or limits
			// applied on write.
			dragDisplayDelta = entity.getPoseData(dataIndex) - dragStartValue;
			return;
		}

		if (dragPlaneNormal == null) {
			return;
		}

		// Translation uses the root's axes for crowd drags and the selected part's axes otherwise.
		class_243[] axes = getWorldAxes(entity, crowdDragPreviewActive ? 0 : ClientPoseState.currentPartIndex, tickDelta);
		class_243 axisDir = axes[draggedAxis];
		class_243 rayOrigin = client.field_1724.method_5836(tickDelta);
		class_243 rayDir = client.field_1724.method_5828(tickDelta).method_1029();
		class_243 gizmoPos = dragStartGizmoAnchor != null ? dragStartGizmoAnchor : getGizmoAnchor(entity, tickDelta);

		class_243 currentPoint = rayPlaneIntersection(rayOrigin, rayDir, gizmoPos, dragPlaneNormal);
		// Fallback when the ray misses the drag plane: the pixel delta is scaled by distance.
		// Example: 10 blocks gives 0.005 per pixel, so 40 pixels move 0.2, the per-frame cap.
		// Sensitivity is kept between 0.0001 and 0.01.
		if (currentPoint == null || dragStartPoint == null) {
			float deltaX = (float) (mouseX - lastMouseX);
			float deltaY = (float) (mouseY - lastMouseY);
			// Distance-based sensitivity: farther away = larger movement per pixel
			double dist = rayOrigin.method_1022(gizmoPos);
			float sensitivity = (float)(dist * 0.0005);
			sensitivity = class_3532.method_15363(sensitivity, 0.0001f, 0.010f);
			float delta;
			if (draggedAxis == 1) {
				delta = deltaY * sensitivity;
			} else if (draggedAxis == 0) {
				// Horizontal mouse motion is negated for X but not Z.
				delta = -deltaX * sensitivity;
			} else {
				delta = deltaX * sensitivity;
			}
			delta = class_3532.method_15363(delta, -0.20f, 0.20f);
			int dataIndex = PoseRigs.forEntity(entity).toDataIndex(
					crowdDragPreviewActive ? 0 : ClientPoseState.currentPartIndex,
					draggedAxis);
			if (Math.abs(delta) > 0.0001f) {
				int part = crowdDragPreviewActive ? 0 : ClientPoseState.currentPartIndex;
				if (crowdDragPreviewActive) {
					// The crowd fallback adds to the pending offset and snaps the resulting
					// absolute value before turning it back into an offset.
					double targetAxisDelta = crowdDragPreviewOffset.method_1026(axisDir) + delta;
					float snappedTargetValue = ClientPoseState.snapTranslation((float) (dragStartValue + targetAxisDelta));
					crowdDragPreviewOffset = axisDir.method_1021(snappedTargetValue - dragStartValue);
				} else if (limbDragPreviewActive && part > 0 && dragStartTranslation != null) {
					class_243 worldDelta = axisDir.method_1021(delta);
					Vector3f deltaData = PoseTransforms.worldDeltaToPartTranslationDataDelta(entity, part, worldDelta);
					updateLimbTranslationPreview(entity, part, dragStartTranslation, deltaData);
				} else if (part > 0 && dragStartTranslation != null) {
					class_243 worldDelta = axisDir.method_1021(delta);
					Vector3f deltaData = PoseTransforms.worldDeltaToPartTranslationDataDelta(entity, part, worldDelta);
					applyTranslationFromStart(entity, part, dragStartTranslation, deltaData);
				} else {
					delta = (float) mapWorldAxisDeltaToDataDelta(part, draggedAxis, delta);
					ClientPoseState.applyTranslation(draggedAxis, delta);
				}
			}
			if (dataIndex < 0) {
				return;
			}
			boolean limbTranslationPreview = limbDragPreviewActive && (crowdDragPreviewActive
					? 0
					: ClientPoseState.currentPartIndex) > 0;
			dragDisplayDelta = crowdDragPreviewActive
					? (float) getCrowdTranslationVisualOffset().method_1026(axisDir)
					: limbTranslationPreview
					? getLimbPreviewTranslationDisplayDelta(entity, ClientPoseState.currentPartIndex, axisDir)
					: entity.getTranslationData(dataIndex) - dragStartValue;
			lastMouseX = mouseX;
			lastMouseY = mouseY;
			return;
		}

		// The movement is measured from the start point each frame, not added up frame by frame,
		// so the dragged value cannot drift from the cursor.
		class_243 movement = currentPoint.method_1020(dragStartPoint);
		double axisDelta = movement.method_1026(axisDir);
		int part = crowdDragPreviewActive ? 0 : ClientPoseState.currentPartIndex;
		int dataIndex = PoseRigs.forEntity(entity).toDataIndex(part, draggedAxis);
		if (dataIndex < 0) {
			return;
		}
		if (crowdDragPreviewActive) {
			// Snapping applies to the absolute start-plus-delta value, not to the offset, and the
			// offset is then taken back along the axis.
			float snappedTargetValue = ClientPoseState.snapTranslation((float) (dragStartValue + axisDelta));
			crowdDragPreviewOffset = axisDir.method_1021(snappedTargetValue - dragStartValue);
		} else if (limbDragPreviewActive && part > 0 && dragStartTranslation != null) {
			class_243 worldDelta = axisDir.method_1021(axisDelta);
			Vector3f deltaData = PoseTransforms.worldDeltaToPartTranslationDataDelta(entity, part, worldDelta);
			updateLimbTranslationPreview(entity, part, dragStartTranslation, deltaData);
		} else if (part > 0 && dragStartTranslation != null) {
			class_243 worldDelta = axisDir.method_1021(axisDelta);
			Vector3f deltaData = PoseTransforms.worldDeltaToPartTranslationDataDelta(entity, part, worldDelta);
			applyTranslationFromStart(entity, part, dragStartTranslation, deltaData);
		} else {
			// Root targets use the world delta unchanged; the mapping mirrors only non-root parts.
			axisDelta = mapWorldAxisDeltaToDataDelta(part, draggedAxis, axisDelta);
			float targetValue = (float) (dragStartValue + axisDelta);
			float currentValue = entity.getTranslationData(dataIndex);
			float delta = targetValue - currentValue;
			if (Math.abs(delta) > 0.001f) {
				ClientPoseState.applyTranslation(draggedAxis, delta);
			}
		}
		dragDisplayDelta = crowdDragPreviewActive
				? (float) getCrowdTranslationVisualOffset().method_1026(axisDir)
				: limbDragPreviewActive && part > 0
						? getLimbPreviewTranslationDisplayDelta(entity, part, axisDir)
						: entity.getTranslationData(dataIndex) - dragStartValue;
		lastMouseX = mouseX;
		lastMouseY = mouseY;
	}

	/**
	 * Crowd previews cover root translation and rotation, including parts that
	 * getEffectiveGizmoPartIndex treats as the whole body.
	 */
	private static boolean shouldUseCrowdDragPreview() {
		return getEffectiveGizmoPartIndex(ClientPoseState.currentEntity) == 0
				&& (ClientPoseState.currentMode == ClientPoseState.GizmoMode.TRANSLATE
						|| ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE);
	}

	/**
	 * Limb previews need exactly one selected entity; with several selected, limb drags write
	 * directly.
	 */
	private static boolean shouldUseLimbDragPreview() {
		return ClientPoseState.currentEntity != null
				&& getEffectiveGizmoPartIndex(ClientPoseState.currentEntity) > 0
				&& ClientPoseState.getSelectedEntityCount() == 1
				&& (ClientPoseState.currentMode == ClientPoseState.GizmoMode.TRANSLATE
						|| ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE);
	}

	/**
	 * Turns a selected part into 0 when that part stands for the whole body, so gizmo placement,
	 * axes and drag path all follow the root.
	 */
	private static int getEffectiveGizmoPartIndex(PoseableEntity entity) {
		if (entity == null) {
			return ClientPoseState.currentPartIndex;
		}
		int partIndex = ClientPoseState.currentPartIndex;
		if (partIndex <= 0) {
			return partIndex;
		}
		return shouldTreatSelectedPartAsFullBody(entity, partIndex)
				? 0
				: partIndex;
	}

	/**
	 * True only for a top-level part id (no '/') that is the rig's single top-level part and has
	 * exactly one direct child. Ender dragon models and player body parts never qualify. Example:
	 * ids "root" and "root/body" qualify; "root", "root/a" and "root/b" do not.
	 */
	private static boolean shouldTreatSelectedPartAsFullBody(PoseableEntity entity, int partIndex) {
		PoseRig rig = PoseRigs.forEntity(entity);
		if (rig == null || !rig.isValidPartIndex(partIndex) || partIndex <= 0) {
			return false;
		}
		if (entity.getNpcModelType() == NpcModelType.ENDER_DRAGON.id()) {
			return false;
		}

		String partId = rig.getPartId(partIndex);
		if (partId == null || partId.isBlank()) {
			return false;
		}
		if (entity.getNpcModelType() == NpcModelType.PLAYER.id() && isPlayerBodyControlPart(partId)) {
			return false;
		}
		if (partId.indexOf('/') >= 0) {
			return false;
		}

		if (countTopLevelParts(rig) > 1) {
			return false;
		}

		int directChildCount = 0;
		String childPrefix = partId + "/";
		for (int index = 1; index < rig.getPartCount(); index++) {
			String candidateId = rig.getPartId(index);
			if (candidateId == null || !candidateId.startsWith(childPrefix)) {
				continue;
			}
			String remainder = candidateId.substring(childPrefix.length());
			// Deeper ids such as "root/a/b" are not direct children and are not counted.
			if (remainder.isEmpty() || remainder.indexOf('/') >= 0) {
				continue;
			}
			if (++directChildCount > 1) {
				return false;
			}
		}
		return directChildCount == 1;
	}

	/**
	 * Counting stops at 2, since callers only need to know whether there is more than one.
	 */
	private static int countTopLevelParts(PoseRig rig) {
		int count = 0;
		for (int index = 1; index < rig.getPartCount(); index++) {
			String candidateId = rig.getPartId(index);
			if (candidateId == null || candidateId.isBlank() || candidateId.indexOf('/') >= 0) {
				continue;
			}
			if (++count > 1) {
				return count;
			}
		}
		return count;
	}

	private static boolean isPlayerBodyControlPart(String partId) {
		return "head".equals(partId)
				|| "body".equals(partId)
				|| "right_arm".equals(partId)
				|| "left_arm".equals(partId)
				|| "right_leg".equals(partId)
				|| "left_leg".equals(partId);
	}

	/**
	 * Crowd previews, empty selections, a selected root or any part standing for the whole body
	 * use the entity's full visual box instead of per-part hitboxes.
	 */
	private static boolean shouldUseWholeEntityBounds(PoseableEntity entity, Set<Integer> selectedParts) {
		if (crowdDragPreviewActive || selectedParts.isEmpty() || selectedParts.contains(0)) {
			return true;
		}
		for (int selectedPart : selectedParts) {
			if (shouldTreatSelectedPartAsFullBody(entity, selectedPart)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Captures 1024 pose and 1024 translation values as the editable preview, records the part's
	 * start rotation and translation and the entity's explicit visible list, then hides the parts
	 * the preview will draw.
	 */
	private static void initializeLimbDragPreview(PoseableEntity entity, int part) {
		clearLimbDragPreview();
		if (entity == null || part <= 0) {
			return;
		}

		limbDragPreviewActive = true;
		limbDragPreviewEntityId = entity.method_5628();
		limbDragPreviewPartIndex = part;
		limbDragPreviewRootRevision = entity.getRootTransformRevision();
		limbDragPreviewPoseData = new float[1024];
		limbDragPreviewTranslationData = new float[1024];
		for (int index = 0; index < 1024; index++) {
			limbDragPreviewPoseData[index] = entity.getPoseData(index);
			limbDragPreviewTranslationData[index] = entity.getTranslationData(index);
		}
		limbDragStartRotationSnapshot = capturePartRotation(entity, part);
		limbDragStartTranslationSnapshot = capturePartTranslation(entity, part);
		Set<String> originalVisiblePartIds = ClientPoseState.getVisiblePartIds(entity.method_5628());
		limbDragOriginalVisiblePartIds = originalVisiblePartIds == null ? null : new LinkedHashSet<>(originalVisiblePartIds);
		updateLimbDragMovedPartsAndVisibility(entity);
	}

	/**
	 * Reset from the live entity before each edit, so dependent deltas from earlier frames do not
	 * pile up in the arrays.
	 */
	private static void refreshLimbPreviewDataFromEntity(PoseableEntity entity) {
		if (entity == null || limbDragPreviewPoseData == null || limbDragPreviewTranslationData == null) {
			return;
		}
		for (int index = 0; index < 1024; index++) {
			limbDragPreviewPoseData[index] = entity.getPoseData(index);
			limbDragPreviewTranslationData[index] = entity.getTranslationData(index);
		}
	}

	private static void updateLimbDragMovedPartsAndVisibility(PoseableEntity entity) {
		if (entity == null || !limbDragPreviewActive) {
			return;
		}
		// The moved-part set is computed first, because the visible set built next leaves those
		// parts out.
		limbDragPreviewMovedPartIds = computeLimbPreviewMovedPartIds(entity);
		ClientPoseState.setVisiblePartIds(entity.method_5628(), buildVisiblePartsForLimbPreview(entity));
	}

	/**
	 * Collects the ids the preview draws: subtrees of the selected parts (or of the previewed part
	 * when none are selected), subtrees of any part whose preview values differ from the entity by
	 * more than 1e-6, and the held items tied to a moved arm.
	 */
	private static Set<String> computeLimbPreviewMovedPartIds(PoseableEntity entity) {
		PoseRig rig = PoseRigs.forEntity(entity);
		LinkedHashSet<String> movedPartIds = new LinkedHashSet<>();
		java.util.Set<Integer> selectedParts = ClientPoseState.getSelectedPartIndices(entity);
		if (selectedParts.isEmpty() && limbDragPreviewPartIndex > 0) {
			selectedParts = java.util.Set.of(limbDragPreviewPartIndex);
		}
		for (int selectedPartIndex : selectedParts) {
			if (!rig.isValidPartIndex(selectedPartIndex) || selectedPartIndex <= 0) {
				continue;
			}
			movedPartIds.addAll(collectPartSubtreeIds(rig, rig.getPartId(selectedPartIndex)));
		}

		int poseValueCount = Math.min(1024, rig.getPoseValueCount());
		for (int partIndex = 1; partIndex < rig.getPartCount(); partIndex++) {
			for (int axis = 0; axis < 3; axis++) {
				int dataIndex = rig.toDataIndex(partIndex, axis);
				if (dataIndex < 0 || dataIndex >= poseValueCount) {
					continue;
				}
				boolean poseChanged = limbDragPreviewPoseData != null
						&& Math.abs(limbDragPreviewPoseData[dataIndex] - entity.getPoseData(dataIndex)) > 0.000001f;
				boolean translationChanged = limbDragPreviewTranslationData != null
						&& Math.abs(limbDragPreviewTranslationData[dataIndex] - entity.getTranslationData(dataIndex)) > 0.000001f;
				if (poseChanged || translationChanged) {
					movedPartIds.addAll(collectPartSubtreeIds(rig, rig.getPartId(partIndex)));
					// One differing axis is enough to mark the part, so the rest of its axes are
					// skipped.
					break;
				}
			}
		}

		movedPartIds.addAll(collectLinkedHeldItemPartIds(movedPartIds));
		return Set.copyOf(movedPartIds);
	}

	/**
	 * Starts from the explicit original visible list, or from every part not in the entity's raw
	 * hidden list, then removes the moved parts so the normal render leaves them out.
	 */
	private static Set<String> buildVisiblePartsForLimbPreview(PoseableEntity entity) {
		PoseRig rig = PoseRigs.forEntity(entity);
		Set<String> explicitVisible = limbDragOriginalVisiblePartIds;
		Set<String> hiddenFallback = parseHiddenPartIds(entity.getHiddenPartsRaw());
		Set<String> hiddenPartIds = limbDragPreviewMovedPartIds;
		LinkedHashSet<String> visibleParts = new LinkedHashSet<>();

		for (int partIndex = 1; partIndex < rig.getPartCount(); partIndex++) {
			String partId = rig.getPartId(partIndex);
			if (partId == null || partId.isBlank()) {
				continue;
			}
			boolean visible = explicitVisible != null ? explicitVisible.contains(partId) : !hiddenFallback.contains(partId);
			if (visible && !hiddenPartIds.contains(partId)) {
				visibleParts.add(partId);
			}
		}

		return visibleParts;
	}

	/**
	 * A moved or hidden arm takes its held-item part with it.
	 */
	private static Set<String> collectLinkedHeldItemPartIds(Set<String> hiddenPartIds) {
		LinkedHashSet<String> linkedItemPartIds = new LinkedHashSet<>();
		if (hiddenPartIds.contains("right_arm")) {
			linkedItemPartIds.add("right_hand_item");
		}
		if (hiddenPartIds.contains("left_arm")) {
			linkedItemPartIds.add("left_hand_item");
		}
		return linkedItemPartIds;
	}

	/**
	 * Matches the root id itself and ids starting with it plus '/'. Example: "arm" includes
	 * "arm/hand" but not "armor".
	 */
	private static Set<String> collectPartSubtreeIds(PoseRig rig, String rootPartId) {
		LinkedHashSet<String> subtreePartIds = new LinkedHashSet<>();
		if (rig == null || rootPartId == null || rootPartId.isBlank()) {
			return subtreePartIds;
		}

		String descendantPrefix = rootPartId + "/";
		for (int partIndex = 1; partIndex < rig.getPartCount(); partIndex++) {
			String partId = rig.getPartId(partIndex);
			if (partId == null || partId.isBlank()) {
				continue;
			}
			if (partId.equals(rootPartId) || partId.startsWith(descendantPrefix)) {
				subtreePartIds.add(partId);
			}
		}
		return subtreePartIds;
	}

	/**
	 * Splits on commas and trims. Example: "head, ,body" yields head and body; null or blank input
	 * yields an empty set.
	 */
	private static Set<String> parseHiddenPartIds(String hiddenPartsRaw) {
		LinkedHashSet<String> hiddenParts = new LinkedHashSet<>();
		if (hiddenPartsRaw == null || hiddenPartsRaw.isBlank()) {
			return hiddenParts;
		}
		for (String partId : hiddenPartsRaw.split(",")) {
			String trimmed = partId.trim();
			if (!trimmed.isEmpty()) {
				hiddenParts.add(trimmed);
			}
		}
		return hiddenParts;
	}

	/**
	 * Orbits the entity around the drag center: its visual center and its root-to-center offset
	 * are both rotated, so the body pivots about the crowd center rather than its own origin.
	 * Example: 90 degrees about Y turns a center offset of (1,0,0) into (0,0,-1). The pose angles
	 * come from putting the body-yaw rotation in front, applying the orbit, taking the yaw back
	 * out and decomposing near the start angles.
	 */
	private static RootPreviewTransform buildRotationPreviewTransform(RootDragSnapshot snapshot) {
		if (snapshot == null || dragRotateCenter == null) {
			return null;
		}

		Quaternionf orbit = getCrowdPreviewWorldRotation();
		Vector3f relativeCenter = new Vector3f(
				(float) (snapshot.startVisualCenter().field_1352 - dragRotateCenter.field_1352),
				(float) (snapshot.startVisualCenter().field_1351 - dragRotateCenter.field_1351),
				(float) (snapshot.startVisualCenter().field_1350 - dragRotateCenter.field_1350));
		orbit.transform(relativeCenter);
		class_243 targetCenter = new class_243(
				dragRotateCenter.field_1352 + relativeCenter.x,
				dragRotateCenter.field_1351 + relativeCenter.y,
				dragRotateCenter.field_1350 + relativeCenter.z);

		Vector3f rootOffset = new Vector3f(
				(float) (snapshot.startPosition().field_1352 - snapshot.startVisualCenter().field_1352),
				(float) (snapshot.startPosition().field_1351 - snapshot.startVisualCenter().field_1351),
				(float) (snapshot.startPosition().field_1350 - snapshot.startVisualCenter().field_1350));
		orbit.transform(rootOffset);
		class_243 targetPosition = new class_243(
				targetCenter.field_1352 + rootOffset.x,
				targetCenter.field_1351 + rootOffset.y,
				targetCenter.field_1350 + rootOffset.z);

		Quaternionf bodyYawRotation = new Quaternionf()
				.rotateY((float) Math.toRadians(180.0f - snapshot.startBodyYaw()));
		Quaternionf poseStart = new Quaternionf()
				.rotateX(snapshot.startPoseX())
				.rotateY(snapshot.startPoseY())
				.rotateZ(snapshot.startPoseZ());
		Quaternionf fullStartRotation = new Quaternionf(bodyYawRotation).mul(poseStart);
		Quaternionf fullTargetRotation = new Quaternionf(orbit).mul(fullStartRotation);
		Quaternionf poseOnlyRotation = new Quaternionf(bodyYawRotation).conjugate().mul(fullTargetRotation);
		float[] euler = decomposeXYZEulerStable(
				poseOnlyRotation,
				new Vector3f(snapshot.startPoseX(), snapshot.startPoseY(), snapshot.startPoseZ()));
		return new RootPreviewTransform(targetPosition, euler[0], euler[1], euler[2]);
	}

	/**
	 * A missing snapshot or list removes the explicit visible list instead of setting an empty
	 * one.
	 */
	private static void restoreDragEntityVisibility(int entityId, RootDragSnapshot snapshot) {
		if (snapshot == null || snapshot.originalVisiblePartIds() == null) {
			ClientPoseState.setVisiblePartIds(entityId, null);
			return;
		}
		ClientPoseState.setVisiblePartIds(entityId, snapshot.originalVisiblePartIds());
	}

	/**
	 * Needs the entity id still set, so clearLimbDragPreview calls it before resetting fields.
	 */
	private static void restoreLimbDragVisibility() {
		if (limbDragPreviewEntityId < 0) {
			return;
		}
		if (limbDragOriginalVisiblePartIds == null) {
			ClientPoseState.setVisiblePartIds(limbDragPreviewEntityId, null);
		} else {
			ClientPoseState.setVisiblePartIds(limbDragPreviewEntityId, limbDragOriginalVisiblePartIds);
		}
	}

	/**
	 * Returns every drag field to idle. Previews are cleared too, unless a deferred clear is
	 * pending, in which case finishDeferredDragPreviewFrame clears the flag and calls this again
	 * to finish.
	 */
	private static void resetDragState() {
		isDragging = false;
		draggedAxis = -1;
		dragPlaneNormal = null;
		dragStartPoint = null;
		dragStartGizmoAnchor = null;
		dragVisualStartGizmoAnchor = null;
		dragRotateCenter = null;
		dragRotateU = null;
		dragRotateV = null;
		dragCurrentRotatePoint = null;
		dragStartTranslation = null;
		dragStartRotation = null;
		dragStartRootQ = null;
		dragStartGizmoRotation = null;
		dragStartGizmoScale = 1.0f;
		dragStartRootPosition = null;
		dragStartRootVisualCenter = null;
		prevDragDeltaAngle = 0.0;
		dragRotationSideSign = 1;
		dragDisplayDelta = 0.0f;
		if (!clearDragPreviewAfterRender) {
			clearCrowdDragPreview();
			clearLimbDragPreview();
			clearScaleDragPreview();
		}
	}

	/**
	 * Deferral is needed only when some preview is active; otherwise the next reset clears right
	 * away.
	 */
	private static void deferDragPreviewClearAfterRender() {
		clearDragPreviewAfterRender = crowdDragPreviewActive || limbDragPreviewActive || scaleDragPreviewActive;
	}

	private static void deferDragResetAfterRender() {
		deferDragPreviewClearAfterRender();
		resetDragStateAfterRender = true;
	}

	private static void clearLimbDragPreview() {
		restoreLimbDragVisibility();
		limbDragPreviewActive = false;
		limbDragPreviewEntityId = -1;
		limbDragPreviewPartIndex = -1;
		limbDragPreviewRootRevision = -1;
		limbDragPreviewPoseData = null;
		limbDragPreviewTranslationData = null;
		limbDragStartRotationSnapshot = null;
		limbDragStartTranslationSnapshot = null;
		limbDragOriginalVisiblePartIds = null;
		limbDragPreviewMovedPartIds = Set.of();
	}

	/**
	 * Removes crowd entities that are gone or whose root revision changed, restores their
	 * visibility and reports the count. An empty crowd ends the drag. If the current entity was
	 * dropped, editing moves to the first remaining live entity at part 0.
	 */
	private static void dropConflictedPreviewEntities(class_310 client) {
		if (!crowdDragPreviewActive || client.field_1687 == null || crowdDragRootSnapshots.isEmpty()) {
			return;
		}

		List<Integer> droppedEntityIds = new ArrayList<>();
		for (Map.Entry<Integer, RootDragSnapshot> entry : crowdDragRootSnapshots.entrySet()) {
			int entityId = entry.getKey();
			RootDragSnapshot snapshot = entry.getValue();
			var raw = client.field_1687.method_8469(entityId);
			if (raw instanceof PoseableEntity poseable
					&& !poseable.method_31481()
					&& poseable.getRootTransformRevision() == snapshot.rootTransformRevision()) {
				continue;
			}
			droppedEntityIds.add(entityId);
		}

		if (droppedEntityIds.isEmpty()) {
			return;
		}

		for (int entityId : droppedEntityIds) {
			RootDragSnapshot snapshot = crowdDragRootSnapshots.remove(entityId);
			restoreDragEntityVisibility(entityId, snapshot);
			crowdDragVisualStartCenters.remove(entityId);
		}

		if (client.field_1724 != null) {
			String label = droppedEntityIds.size() == 1
					? "Mannequin: Drag canceled for 1 entity because it changed externally"
					: "Mannequin: Drag canceled for " + droppedEntityIds.size() + " entities because they changed externally";
			client.field_1724.method_7353(class_2561.method_30163(label), true);
		}

		if (crowdDragRootSnapshots.isEmpty()) {
			ClientPoseState.endUndoTransaction();
			resetDragState();
			return;
		}

		if (ClientPoseState.currentEntity == null || !crowdDragRootSnapshots.containsKey(ClientPoseState.currentEntity.method_5628())) {
			for (int entityId : crowdDragRootSnapshots.keySet()) {
				var raw = client.field_1687.method_8469(entityId);
				if (raw instanceof PoseableEntity poseable && !poseable.method_31481()) {
					ClientPoseState.currentEntity = poseable;
					ClientPoseState.currentPartIndex = 0;
					break;
				}
			}
		}
	}

	/**
	 * A vanished entity ends the drag without a message. A changed root revision, or a part that
	 * moved since the start snapshot, ends it with a message.
	 */
	private static void dropConflictedLimbPreview(class_310 client) {
		if (!limbDragPreviewActive || client.field_1687 == null) {
			return;
		}

		class_1297 raw = client.field_1687.method_8469(limbDragPreviewEntityId);
		if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481()) {
			ClientPoseState.endUndoTransaction();
			resetDragState();
			return;
		}
		if (poseable.getRootTransformRevision() != limbDragPreviewRootRevision || hasLimbPreviewPartDrift(poseable, limbDragPreviewPartIndex)) {
			if (client.field_1724 != null) {
				client.field_1724.method_7353(class_2561.method_30163("Mannequin: Drag canceled because the limb changed externally"), true);
			}
			ClientPoseState.endUndoTransaction();
			resetDragState();
		}
	}

	/**
	 * The preview never writes the entity, so any difference above 0.0005 between the live data
	 * and the start snapshot on the dragged part means an outside change.
	 */
	private static boolean hasLimbPreviewPartDrift(PoseableEntity entity, int part) {
		if (entity == null || part <= 0 || limbDragStartRotationSnapshot == null || limbDragStartTranslationSnapshot == null) {
			return false;
		}
		PoseRig rig = PoseRigs.forEntity(entity);
		float[] startRotation = new float[] {
				limbDragStartRotationSnapshot.x,
				limbDragStartRotationSnapshot.y,
				limbDragStartRotationSnapshot.z
		};
		float[] startTranslation = new float[] {
				limbDragStartTranslationSnapshot.x,
				limbDragStartTranslationSnapshot.y,
				limbDragStartTranslationSnapshot.z
		};
		for (int axis = 0; axis < 3; axis++) {
			int dataIndex = rig.toDataIndex(part, axis);
			if (dataIndex < 0) {
				continue;
			}
			if (Math.abs(entity.getPoseData(dataIndex) - startRotation[axis]) > 0.0005f) {
				return true;
			}
			if (Math.abs(entity.getTranslationData(dataIndex) - startTranslation[axis]) > 0.0005f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets each axis of the part in the preview to the snapped start-plus-delta value. It then
	 * passes the difference from the live entity to the dependent-rotation step, so linked parts
	 * move in the preview arrays as well.
	 */
	private static void updateLimbRotationPreview(PoseableEntity entity, int part, Vector3f start, Vector3f delta) {
		if (!limbDragPreviewActive || limbDragPreviewPoseData == null) {
			return;
		}

		refreshLimbPreviewDataFromEntity(entity);
		PoseRig rig = PoseRigs.forEntity(entity);
		Vector3f appliedDelta = new Vector3f();
		for (int axis = 0; axis < 3; axis++) {
			int dataIndex = rig.toDataIndex(part, axis);
			if (dataIndex < 0) {
				continue;
			}
			float startValue = axis == 0 ? start.x : axis == 1 ? start.y : start.z;
			float deltaValue = axis == 0 ? delta.x : axis == 1 ? delta.y : delta.z;
			float target = ClientPoseState.snapRotationRadians(startValue + deltaValue);
			limbDragPreviewPoseData[dataIndex] = target;
			float targetDelta = target - entity.getPoseData(dataIndex);
			if (axis == 0) {
				appliedDelta.x = targetDelta;
			} else if (axis == 1) {
				appliedDelta.y = targetDelta;
			} else {
				appliedDelta.z = targetDelta;
			}
		}
		if (limbDragPreviewTranslationData != null) {
			ClientPoseState.applyDependentRotationPreviewDelta(
					entity,
					rig,
					part,
					appliedDelta,
					limbDragPreviewPoseData,
					limbDragPreviewTranslationData);
		}
		updateLimbDragMovedPartsAndVisibility(entity);
	}

	/**
	 * Turns a gizmo angle about one local axis into a change of the part's three stored angles.
	 * The data is mapped to model angles (X and Y subtracted from the base, Z added), the axis
	 * rotation is multiplied in front, the result is decomposed Z-Y-X, and the same mapping is
	 * undone. X and Y angles are negated to match the data's sign convention. Returns target minus
	 * start.
	 */
	private static Vector3f computeLocalRotationDataDelta(
			PoseableEntity entity,
			int partIndex,
			Vector3f startData,
			int localAxis,
			float angle) {
		PoseRig rig = PoseRigs.forEntity(entity);
		Vector3f baseRotation = rig.getPartBaseRotation(partIndex);
		Quaternionf startRotation = modelPartRotation(
				baseRotation.x - startData.x,
				baseRotation.y - startData.y,
				baseRotation.z + startData.z);
		float localAngle = localAxis == 0 || localAxis == 1 ? -angle : angle;
		Quaternionf deltaRotation = switch (localAxis) {
			case 0 -> new Quaternionf().rotateX(localAngle);
			case 1 -> new Quaternionf().rotateY(localAngle);
			default -> new Quaternionf().rotateZ(localAngle);
		};
		Quaternionf targetRotation = new Quaternionf(deltaRotation).mul(startRotation);
		float[] targetAngles = decomposeZYXEuler(targetRotation);
		Vector3f targetData = new Vector3f(
				baseRotation.x - targetAngles[0],
				baseRotation.y - targetAngles[1],
				targetAngles[2] - baseRotation.z);
		return targetData.sub(new Vector3f(startData));
	}

	/**
	 * Snaps the delta in world space, writes clamped start-plus-delta values for each axis into
	 * the preview, and passes each change relative to the live entity on to the dependent parts.
	 */
	private static void updateLimbTranslationPreview(PoseableEntity entity, int part, Vector3f start, Vector3f delta) {
		if (!limbDragPreviewActive || limbDragPreviewTranslationData == null) {
			return;
		}

		refreshLimbPreviewDataFromEntity(entity);
		PoseRig rig = PoseRigs.forEntity(entity);
		Vector3f snappedDelta = getWorldSnappedTranslationDataDelta(entity, part, delta);
		for (int axis = 0; axis < 3; axis++) {
			int dataIndex = rig.toDataIndex(part, axis);
			if (dataIndex < 0) {
				continue;
			}
			float startValue = axis == 0 ? start.x : axis == 1 ? start.y : start.z;
			float deltaValue = axis == 0 ? snappedDelta.x : axis == 1 ? snappedDelta.y : snappedDelta.z;
			float target = startValue + deltaValue;
			target = ClientPoseState.clampTranslationForDataIndex(dataIndex, target);
			limbDragPreviewTranslationData[dataIndex] = target;
			ClientPoseState.applyDependentPreviewDelta(
					entity,
					rig,
					part,
					axis,
					target - entity.getTranslationData(dataIndex),
					false,
					limbDragPreviewPoseData,
					limbDragPreviewTranslationData);
		}
		updateLimbDragMovedPartsAndVisibility(entity);
	}

	/**
	 * Snaps the move in world units, not data units. Example: step 0.25 and a world delta X of 0.6
	 * give 0.5, which is converted back into part data. Snapping is skipped when it is off,
	 * bypassed or the step is zero.
	 */
	private static Vector3f getWorldSnappedTranslationDataDelta(PoseableEntity entity, int part, Vector3f delta) {
		if (!ClientPoseState.translationSnapEnabled || ClientPoseState.isSnapBypassHeld()) {
			return new Vector3f(delta);
		}
		float step = Math.abs(ClientPoseState.translationSnapStep);
		if (step <= 0.0f) {
			return new Vector3f(delta);
		}
		class_243 worldDelta = PoseTransforms.partTranslationDataDeltaToWorldDelta(entity, part, delta);
		class_243 snappedWorldDelta = new class_243(
				Math.round(worldDelta.field_1352 / step) * step,
				Math.round(worldDelta.field_1351 / step) * step,
				Math.round(worldDelta.field_1350 / step) * step);
		return PoseTransforms.worldDeltaToPartTranslationDataDelta(entity, part, snappedWorldDelta);
	}

	/**
	 * Distance along the drag axis that the preview has moved the part: the preview-minus-start
	 * data delta is converted to world space and projected onto the axis.
	 */
	private static float getLimbPreviewTranslationDisplayDelta(PoseableEntity entity, int part, class_243 axisDir) {
		if (!limbDragPreviewActive
				|| limbDragPreviewTranslationData == null
				|| limbDragStartTranslationSnapshot == null
				|| entity == null
				|| part <= 0
				|| axisDir == null) {
			return 0.0f;
		}
		PoseRig rig = PoseRigs.forEntity(entity);
		Vector3f dataDelta = new Vector3f();
		for (int axis = 0; axis < 3; axis++) {
			int dataIndex = rig.toDataIndex(part, axis);
			if (dataIndex < 0) {
				continue;
			}
			float startValue = axis == 0 ? limbDragStartTranslationSnapshot.x
					: axis == 1 ? limbDragStartTranslationSnapshot.y
					: limbDragStartTranslationSnapshot.z;
			float previewValue = limbDragPreviewTranslationData[dataIndex];
			if (axis == 0) {
				dataDelta.x = previewValue - startValue;
			} else if (axis == 1) {
				dataDelta.y = previewValue - startValue;
			} else {
				dataDelta.z = previewValue - startValue;
			}
		}
		class_243 snappedWorldDelta = PoseTransforms.partTranslationDataDeltaToWorldDelta(entity, part, dataDelta);
		return (float) snappedWorldDelta.method_1026(axisDir);
	}

	private static void maybeCommitCrowdTranslationPreview(PoseableEntity entity, int dataIndex, class_243 axisDir) {
		if (!crowdDragPreviewActive
				|| crowdDragPreviewMode != ClientPoseState.GizmoMode.TRANSLATE
				|| entity == null
				|| dataIndex < 0) {
			return;
		}

		double previewAxisDelta = crowdDragPreviewOffset.method_1026(axisDir);
		while (Math.abs(previewAxisDelta) >= CROWD_TRANSLATION_COMMIT_INTERVAL_BLOCKS) {
			double committedAxisDelta = Math.copySign(CROWD_TRANSLATION_COMMIT_INTERVAL_BLOCKS, previewAxisDelta);
			class_243 committedWorldDelta = axisDir.method_1021(committedAxisDelta);
			ClientPoseState.applyCrowdRootTranslation(committedWorldDelta);
			crowdDragVisualCommittedOffset = crowdDragVisualCommittedOffset.method_1019(committedWorldDelta);
			crowdDragPreviewOffset = crowdDragPreviewOffset.method_1020(committedWorldDelta);
			previewAxisDelta -= committedAxisDelta;
			dragStartValue = entity.getTranslationData(dataIndex);
			if (dragStartPoint != null) {
				dragStartPoint = dragStartPoint.method_1019(committedWorldDelta);
			}
			if (dragStartGizmoAnchor != null) {
				dragStartGizmoAnchor = dragStartGizmoAnchor.method_1019(committedWorldDelta);
			}
		}
	}

	/**
	 * Sends every crowd preview transform in one bulk update with each snapshot's revision, and
	 * applies it locally. The conflict filtering is done each frame in updateDrag by
	 * dropConflictedPreviewEntities.
	 */
	private static void commitCrowdDragPreview() {
		if (!crowdDragPreviewActive || draggedAxis == -1) {
			return;
		}

		class_310 client = class_310.method_1551();
		if (client.field_1687 == null || crowdDragRootSnapshots.isEmpty()) {
			return;
		}

		List<BulkAbsoluteRootTransformPayload.Update> updates = new ArrayList<>();
		for (Map.Entry<Integer, RootDragSnapshot> entry : crowdDragRootSnapshots.entrySet()) {
			int entityId = entry.getKey();
			RootDragSnapshot snapshot = entry.getValue();
			RootPreviewTransform previewTransform = getCrowdDragPreviewTransform(entityId);
			if (previewTransform == null) {
				continue;
			}

			var raw = client.field_1687.method_8469(entityId);
			if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481()) {
				continue;
			}

			updates.add(new BulkAbsoluteRootTransformPayload.Update(
					entityId,
					previewTransform.position().field_1352,
					previewTransform.position().field_1351,
					previewTransform.position().field_1350,
					previewTransform.poseX(),
					previewTransform.poseY(),
					previewTransform.poseZ(),
					snapshot.rootTransformRevision(),
					poseable.getPoseScale()));

			poseable.applyAbsoluteRootTransform(
					previewTransform.position().field_1352,
					previewTransform.position().field_1351,
					previewTransform.position().field_1350,
					previewTransform.poseX(),
					previewTransform.poseY(),
					previewTransform.poseZ());
		}
		if (!updates.isEmpty()) {
			MannequinClient.enqueuePendingAbsoluteRootBatch(MannequinClient.AbsoluteRootBatchSource.DRAG);
			ClientPlayNetworking.send(new BulkAbsoluteRootTransformPayload(updates));
		}
	}

	/**
	 * Same as the editor commit, but the mode comes from the current gizmo mode rather than an
	 * argument.
	 */
	private static void commitLimbDragPreview() {
		if (!limbDragPreviewActive || limbDragPreviewPoseData == null || limbDragPreviewTranslationData == null) {
			return;
		}

		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) {
			return;
		}

		class_1297 raw = client.field_1687.method_8469(limbDragPreviewEntityId);
		if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481() || limbDragPreviewPartIndex <= 0) {
			return;
		}

		PoseRig rig = PoseRigs.forEntity(poseable);
		if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE && limbDragStartRotationSnapshot != null) {
			Vector3f delta = new Vector3f();
			for (int axis = 0; axis < 3; axis++) {
				int dataIndex = rig.toDataIndex(limbDragPreviewPartIndex, axis);
				if (dataIndex < 0) {
					continue;
				}
				float startValue = axis == 0 ? limbDragStartRotationSnapshot.x : axis == 1 ? limbDragStartRotationSnapshot.y : limbDragStartRotationSnapshot.z;
				float value = limbDragPreviewPoseData[dataIndex] - startValue;
				if (axis == 0) {
					delta.x = value;
				} else if (axis == 1) {
					delta.y = value;
				} else {
					delta.z = value;
				}
			}
			applyRotationFromStart(poseable, limbDragPreviewPartIndex, class_243.field_1353, 0.0f, limbDragStartRotationSnapshot, delta);
			return;
		}

		if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.TRANSLATE && limbDragStartTranslationSnapshot != null) {
			applyLimbPreviewTranslationData(poseable, limbDragPreviewPartIndex, rig);
		}
	}

	/**
	 * Sends every translation index of every part whose clamped preview value differs from the
	 * entity by more than 1e-6. Dependent parts moved during the preview are sent along with the
	 * primary part. Indices at or beyond min(1024, pose value count) are skipped.
	 */
	private static void applyLimbPreviewTranslationData(PoseableEntity entity, int part, PoseRig rig) {
		if (entity == null || rig == null || limbDragPreviewTranslationData == null || part <= 0) {
			return;
		}

		int poseValueCount = Math.min(1024, rig.getPoseValueCount());
		for (int partIndex = 1; partIndex < rig.getPartCount(); partIndex++) {
			for (int axis = 0; axis < 3; axis++) {
				int dataIndex = rig.toDataIndex(partIndex, axis);
				if (dataIndex < 0 || dataIndex >= poseValueCount) {
					continue;
				}
				float target = ClientPoseState.clampTranslationForDataIndex(dataIndex, limbDragPreviewTranslationData[dataIndex]);
				float current = entity.getTranslationData(dataIndex);
				if (Math.abs(target - current) <= 0.000001f) {
					continue;
				}
				entity.setTranslationData(dataIndex, target);
				ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), dataIndex, target));
			}
		}
	}
	/**
	 * Restores visibility for every captured entity before its snapshot is dropped, then clears
	 * the editor root state, since it shares these maps.
	 */
	private static void clearCrowdDragPreview() {
		for (Map.Entry<Integer, RootDragSnapshot> entry : crowdDragRootSnapshots.entrySet()) {
			restoreDragEntityVisibility(entry.getKey(), entry.getValue());
		}
		crowdDragPreviewActive = false;
		crowdDragPreviewMode = ClientPoseState.GizmoMode.SELECT;
		crowdDragPreviewOffset = class_243.field_1353;
		crowdDragVisualCommittedOffset = class_243.field_1353;
		crowdDragPreviewRotation = 0.0f;
		crowdDragVisualStartCenters.clear();
		crowdDragRootSnapshots.clear();
		editorRootDragPreviewActive = false;
		editorRootDragPreviewEntityId = -1;
		editorRootPreviewTransforms.clear();
	}

	/**
	 * Example: a non-root X move of +0.3 becomes -0.3 in data, Z stays +0.3, and root moves pass
	 * through unchanged.
	 */
	private static double mapWorldAxisDeltaToDataDelta(int part, int axis, double axisDelta) {
		if (part == 0) {
			return axisDelta;
		}
		// Non-root parts mirror the X and Y axes between world and data space.
		if (axis == 0 || axis == 1) {
			return -axisDelta;
		}
		return axisDelta;
	}

	/**
	 * center + u*cos(angle)*radius + v*sin(angle)*radius; at angle 0 the point is center +
	 * u*radius, and at pi/2 it is center + v*radius.
	 */
	private static class_243 pointOnRotationRing(class_243 center, class_243 u, class_243 v, double angle, double radius) {
		return center.method_1019(u.method_1021(Math.cos(angle) * radius)).method_1019(v.method_1021(Math.sin(angle) * radius));
	}

	/**
	 * Wraps into (-pi, pi]. Example: 4.0 becomes about -2.283.
	 */
	private static float normalizeRadians(float angle) {
		while (angle <= -Math.PI) {
			angle += (float) (Math.PI * 2.0);
		}
		while (angle > Math.PI) {
			angle -= (float) (Math.PI * 2.0);
		}
		return angle;
	}

	/**
	 * Like normalizeRadians, but a value within 1e-4 of plus or minus pi is reported on the side
	 * of the last movement, so a half-turn made while dragging backwards reads -pi instead of
	 * flipping to +pi.
	 */
	private static float normalizeRadiansWithSidePreference(float angle, int sidePreference) {
		float normalized = angle;
		while (normalized > Math.PI) {
			normalized -= (float) (Math.PI * 2.0);
		}
		while (normalized < -Math.PI) {
			normalized += (float) (Math.PI * 2.0);
		}
		float pi = (float) Math.PI;
		float epsilon = 1.0e-4F;
		if (Math.abs(Math.abs(normalized) - pi) <= epsilon) {
			return sidePreference < 0 ? -pi : pi;
		}
		return normalized;
	}

	private static float[] decomposeXYZEuler(Quaternionf q) {
		float x = q.x, y = q.y, z = q.z, w = q.w;
		float n = (float) Math.sqrt(w * w + x * x + y * y + z * z);
		// A zero-length quaternion has no direction, so it decomposes to zero angles.
		if (n < 1e-7f) return new float[] {0f, 0f, 0f};
		w /= n; x /= n; y /= n; z /= n;

		// Xrot * Yrot * Zrot matrix:
		// [0][2] = 2*(xz + wy)  [1][2] = 2*(yz - wx)  [2][2] = 1-2*(x²+y²)
		// [0][0] = 1-2*(y²+z²)  [0][1] = 2*(xy - wz)
		float r02  = 2f * (x * z + w * y);
		float r12  = 2f * (y * z - w * x);
		float r22  = 1f - 2f * (x * x + y * y);
		float r00  = 1f - 2f * (y * y + z * z);
		float r01  = 2f * (x * y - w * z);

		// Y rotation = asin(r02)
		float sinB = Math.max(-1f, Math.min(1f, r02));
		float rry  = (float) Math.asin(sinB);
		float rrx, rrz;

		if (Math.abs(sinB) > 0.9999f) {
			// Gimbal lock (Y rotation near ±90°): keep X, zero out Z.
			rrx = (float) Math.atan2(-r12, r22);
			rrz = 0f;
		} else {
			rrx = (float) Math.atan2(-r12, r22);
			rrz = (float) Math.atan2(-r01, r00);
		}
		return new float[] {rrx, rry, rrz};
	}

	/**
	 * Decomposes a quaternion into X-Y-Z Euler angles, choosing among equivalent
	 * solutions the one closest to the reference angles.
	 */
	private static float[] decomposeXYZEulerStable(Quaternionf q, Vector3f reference) {
		if (reference == null) {
			return decomposeXYZEuler(q);
		}

		float x = q.x, y = q.y, z = q.z, w = q.w;
		float n = (float) Math.sqrt(w * w + x * x + y * y + z * z);
		if (n < 1e-7f) return new float[] {reference.x, reference.y, reference.z};
		w /= n; x /= n; y /= n; z /= n;

		float r02 = 2f * (x * z + w * y);
		float r12 = 2f * (y * z - w * x);
		float r22 = 1f - 2f * (x * x + y * y);
		float r00 = 1f - 2f * (y * y + z * z);
		float r01 = 2f * (x * y - w * z);
		float r10 = 2f * (x * y + w * z);
		float r11 = 1f - 2f * (x * x + z * z);

		float sinB = Math.max(-1f, Math.min(1f, r02));
		float rry = (float) Math.asin(sinB);
		List<float[]> candidates = new ArrayList<>();

		// Near Y = plus or minus 90 degrees only the combination of X and Z is determined, so
		// three splits are offered: keep the reference Z, keep the reference X, or put everything
		// into X.
		if (Math.abs(sinB) > 0.9999f) {
			float halfPi = sinB >= 0f ? (float) (Math.PI / 2.0) : -(float) (Math.PI / 2.0);
			float combined = sinB >= 0f ? (float) Math.atan2(r10, r11) : (float) Math.atan2(-r10, r11);

			float preserveZ = unwrapAngleNear(reference.z, 0f);
			float xFromZ = sinB >= 0f ? combined - preserveZ : combined + preserveZ;
			addNearestEulerCandidates(candidates, xFromZ, halfPi, preserveZ, reference);

			float preserveX = unwrapAngleNear(reference.x, 0f);
			float zFromX = sinB >= 0f ? combined - preserveX : preserveX - combined;
			addNearestEulerCandidates(candidates, preserveX, halfPi, zFromX, reference);

			addNearestEulerCandidates(candidates, combined, halfPi, 0f, reference);
		} else {
			float rrx = (float) Math.atan2(-r12, r22);
			float rrz = (float) Math.atan2(-r01, r00);
			addNearestEulerCandidates(candidates, rrx, rry, rrz, reference);
		}

		// The candidate with the smallest squared angle distance to the reference wins, so
		// repeated per-frame decompositions stay continuous.
		float[] best = null;
		double bestScore = Double.POSITIVE_INFINITY;
		for (float[] candidate : candidates) {
			double dx = candidate[0] - reference.x;
			double dy = candidate[1] - reference.y;
			double dz = candidate[2] - reference.z;
			double score = dx * dx + dy * dy + dz * dz;
			if (score < bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		return best != null ? best : decomposeXYZEuler(q);
	}

	/**
	 * Adds the direct solution and its equivalent (x+pi, pi-y, z+pi), each moved to within pi of
	 * the reference.
	 */
	private static void addNearestEulerCandidates(List<float[]> candidates, float x, float y, float z, Vector3f reference) {
		candidates.add(new float[] {
				unwrapAngleNear(x, reference.x),
				unwrapAngleNear(y, reference.y),
				unwrapAngleNear(z, reference.z)
		});
		candidates.add(new float[] {
				unwrapAngleNear(x + (float) Math.PI, reference.x),
				unwrapAngleNear((float) Math.PI - y, reference.y),
				unwrapAngleNear(z + (float) Math.PI, reference.z)
		});
	}

	/**
	 * Shifts by whole turns until within pi of the reference. Example: angle 3.0 near -3.0 becomes
	 * about -3.283.
	 */
	private static float unwrapAngleNear(float angle, float reference) {
		float unwrapped = angle;
		float twoPi = (float) (Math.PI * 2.0);
		while (unwrapped - reference > Math.PI) {
			unwrapped -= twoPi;
		}
		while (unwrapped - reference < -Math.PI) {
			unwrapped += twoPi;
		}
		return unwrapped;
	}

	/**
	 * JOML rotationZYX takes Z, Y, X, so this builds Rz(roll)·Ry(yaw)·Rx(pitch); decomposeZYXEuler
	 * undoes the same order.
	 */
	private static Quaternionf modelPartRotation(float pitch, float yaw, float roll) {
		return new Quaternionf().rotationZYX(roll, yaw, pitch);
	}

	/**
	 * Returns pitch, yaw and roll. When cos(yaw) is near zero, pitch is fixed at 0 and the
	 * combined turn goes into roll.
	 */
	private static float[] decomposeZYXEuler(Quaternionf q) {
		float x = q.x, y = q.y, z = q.z, w = q.w;
		float norm = (float) Math.sqrt(w * w + x * x + y * y + z * z);
		if (norm < 1e-7f) return new float[] {0f, 0f, 0f};
		w /= norm;
		x /= norm;
		y /= norm;
		z /= norm;

		float m00 = 1f - 2f * (y * y + z * z);
		float m10 = 2f * (x * y + w * z);
		float m20 = 2f * (x * z - w * y);
		float m21 = 2f * (y * z + w * x);
		float m22 = 1f - 2f * (x * x + y * y);

		float yaw = (float) Math.asin(Math.max(-1f, Math.min(1f, -m20)));
		float cosYaw = (float) Math.cos(yaw);
		float pitch;
		float roll;
		if (Math.abs(cosYaw) > 1e-5f) {
			pitch = (float) Math.atan2(m21, m22);
			roll = (float) Math.atan2(m10, m00);
		} else {
			pitch = 0f;
			roll = (float) Math.atan2(-2f * (x * y - w * z), 1f - 2f * (x * x + z * z));
		}

		return new float[] {pitch, yaw, roll};
	}

	/**
	 * Axes without a data index stay 0 in the result.
	 */
	private static Vector3f capturePartRotation(PoseableEntity entity, int part) {
		PoseRig rig = PoseRigs.forEntity(entity);
		Vector3f out = new Vector3f();
		for (int axis = 0; axis < 3; axis++) {
			int dataIndex = rig.toDataIndex(part, axis);
			if (dataIndex < 0) {
				continue;
			}
			float value = entity.getPoseData(dataIndex);
			if (axis == 0) {
				out.x = value;
			} else if (axis == 1) {
				out.y = value;
			} else {
				out.z = value;
			}
		}
		return out;
	}

	private static Vector3f capturePartTranslation(PoseableEntity entity, int part) {
		PoseRig rig = PoseRigs.forEntity(entity);
		Vector3f out = new Vector3f();
		for (int axis = 0; axis < 3; axis++) {
			int dataIndex = rig.toDataIndex(part, axis);
			if (dataIndex < 0) {
				continue;
			}
			float value = entity.getTranslationData(dataIndex);
			if (axis == 0) {
				out.x = value;
			} else if (axis == 1) {
				out.y = value;
			} else {
				out.z = value;
			}
		}
		return out;
	}

	/**
	 * Writes the snapped start-plus-delta angle for each axis of the part, and sets and sends a
	 * pose payload only when it differs from the live value by more than 0.001.
	 */
	private static void applyRotationFromStart(PoseableEntity entity, int primaryPart, class_243 worldAxis, float frameDeltaAngle, Vector3f start, Vector3f delta) {
		PoseRig rig = PoseRigs.forEntity(entity);
			for (int axis = 0; axis < 3; axis++) {
				int dataIndex = rig.toDataIndex(primaryPart, axis);
				if (dataIndex < 0) {
					continue;
				}
			float startValue = axis == 0 ? start.x : axis == 1 ? start.y : start.z;
			float deltaValue = axis == 0 ? delta.x : axis == 1 ? delta.y : delta.z;
			float target = startValue + deltaValue;
			float current = entity.getPoseData(dataIndex);
			float snappedTarget = ClientPoseState.snapRotationRadians(target);
			if (Math.abs(snappedTarget - current) > 0.001f) {
				entity.setPoseData(dataIndex, snappedTarget);
				ClientPlayNetworking.send(new PosePayload(entity.method_5628(), dataIndex, snappedTarget));
			}
		}
	}

	/**
	 * Snaps before clamping, so the stored value always lies inside the limits for its data index,
	 * and writes and sends only changes above 0.001.
	 */
	private static void applyTranslationFromStart(PoseableEntity entity, int part, Vector3f start, Vector3f delta) {
		PoseRig rig = PoseRigs.forEntity(entity);
		for (int axis = 0; axis < 3; axis++) {
			int dataIndex = rig.toDataIndex(part, axis);
			if (dataIndex < 0) {
				continue;
			}
			float startValue = axis == 0 ? start.x : axis == 1 ? start.y : start.z;
			float deltaValue = axis == 0 ? delta.x : axis == 1 ? delta.y : delta.z;
			float target = startValue + deltaValue;
			float current = entity.getTranslationData(dataIndex);
			float snappedTarget = ClientPoseState.snapTranslation(target);
			snappedTarget = ClientPoseState.clampTranslationForDataIndex(dataIndex, snappedTarget);
			if (Math.abs(snappedTarget - current) > 0.001f) {
				entity.setTranslationData(dataIndex, snappedTarget);
				ClientPlayNetworking.send(new TranslationPayload(entity.method_5628(), dataIndex, snappedTarget));
			}
		}
	}

	/**
	 * Returns null when the ray runs almost parallel to the plane or the plane lies behind the ray
	 * origin.
	 */
	private static class_243 rayPlaneIntersection(class_243 rayOrigin, class_243 rayDir, class_243 planePoint, class_243 planeNormal) {
		double denom = planeNormal.method_1026(rayDir);
		if (Math.abs(denom) < 0.0001) {
			return null;
		}
		class_243 diff = planePoint.method_1020(rayOrigin);
		double t = diff.method_1026(planeNormal) / denom;
		if (t < 0.0) {
			return null;
		}
		return rayOrigin.method_1019(rayDir.method_1021(t));
	}

	/**
	 * With several entities selected the anchor is the crowd bounds center. Otherwise the root
	 * uses its visual center, a part uses the mapped model's pivot when one exists, and the pose
	 * anchor of the part is the last fallback.
	 */
	private static class_243 getGizmoAnchor(PoseableEntity entity, float tickDelta) {
		if (ClientPoseState.getSelectedEntityCount() > 1) {
			class_310 client = class_310.method_1551();
			class_243 center = computeCrowdRotationCenter(client, tickDelta);
			if (center != null) {
				return center;
			}
		}
		int part = getEffectiveGizmoPartIndex(entity);
		if (part == 0) {
			int modelType = NpcModelSupport.resolveModelType(entity.getNpcModelType());
			if (modelType == NpcModelType.MAGMA_CUBE.id()
					|| modelType == NpcModelType.GUARDIAN.id()
					|| modelType == NpcModelType.ELDER_GUARDIAN.id()) {
				// Magma cubes, guardians and elder guardians anchor the gizmo at the
				// entity position instead of the visual center.
				return EntityPositionUtil.pos(entity);
			}
			return getRootVisualCenter(entity);
		}
		PoseableMappedModel mappedModel = ClientEntityInteraction.getMappedModel(entity);
		if (mappedModel != null) {
			class_243 mappedPivot = mappedModel.getPartPivotWorld(entity, part);
			if (mappedPivot != null) {
				return mappedPivot;
			}
		}
		return PoseTransforms.getPartAnchorWorld(entity, part);
	}

	/**
	 * Root translation uses world axes. Any other case takes the columns of the gizmo's
	 * local-to-world matrix and normalizes them, which removes the visual scale and leaves only
	 * direction.
	 */
	private static class_243[] getWorldAxes(PoseableEntity entity, int part, float tickDelta) {
		if (part == 0 && ClientPoseState.currentMode == ClientPoseState.GizmoMode.TRANSLATE) {
			class_243 xAxis = new class_243(1.0, 0.0, 0.0);
			class_243 yAxis = new class_243(0.0, 1.0, 0.0);
			class_243 zAxis = new class_243(0.0, 0.0, 1.0);
			return new class_243[] {xAxis, yAxis, zAxis};
		}
		Matrix4f localToWorld = getLocalToWorldMatrix(entity, part, tickDelta);
		Vector3f origin = localToWorld.transformPosition(new Vector3f(0f, 0f, 0f));
		Vector3f xTip = localToWorld.transformPosition(new Vector3f(1f, 0f, 0f));
		Vector3f yTip = localToWorld.transformPosition(new Vector3f(0f, 1f, 0f));
		Vector3f zTip = localToWorld.transformPosition(new Vector3f(0f, 0f, 1f));

		class_243 xAxis = new class_243(xTip.x - origin.x, xTip.y - origin.y, xTip.z - origin.z).method_1029();
		class_243 yAxis = new class_243(yTip.x - origin.x, yTip.y - origin.y, yTip.z - origin.z).method_1029();
		class_243 zAxis = new class_243(zTip.x - origin.x, zTip.y - origin.y, zTip.z - origin.z).method_1029();

		return new class_243[] {xAxis, yAxis, zAxis};
	}

	/**
	 * Local-to-world is translate to the anchor, rotate only in rotate mode, then scale uniformly
	 * by the visual scale; hover testing inverts it and axis lookup reads it.
	 */
	private static Matrix4f getLocalToWorldMatrix(PoseableEntity entity, int part, float tickDelta) {
		class_243 anchor = getGizmoAnchor(entity, tickDelta);
		float gizmoScale = getGizmoVisualScale(class_310.method_1551(), anchor);
		Matrix4f matrix = new Matrix4f()
				.identity()
				.translate((float) anchor.field_1352, (float) anchor.field_1351, (float) anchor.field_1350);
		if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE) {
			matrix.rotate(getGizmoRotation(entity, tickDelta));
		}
		matrix.scale(gizmoScale);
		return matrix;
	}

	public static class_243 getRootVisualCenter(PoseableEntity entity) {
		class_310 client = class_310.method_1551();
		float tickDelta = client != null ? client.method_61966().method_60637(false) : 1.0f;
		return getRootVisualCenter(entity, tickDelta);
	}

	/**
	 * Uses the center of the tight visual box. Without one it uses the entity position raised by
	 * half its height, scaled with a floor of 0.01. A null entity yields field_1353.
	 */
	public static class_243 getRootVisualCenter(PoseableEntity entity, float tickDelta) {
		if (entity == null) {
			return class_243.field_1353;
		}
		class_238 visualBounds = getVisualBounds(entity, tickDelta);
		if (visualBounds != null) {
			return visualBounds.method_1005();
		}
		float scale = Math.max(0.01f, entity.getPoseScale());
		float height = entity.method_5864().method_18386().comp_2186() * scale;
		if (entity.isNpcSneaking()) {
			// Sneaking shrinks the body height.
			height *= 0.8333333f;
		}
		return new class_243(entity.method_23317(), entity.method_23318() + height * 0.5f, entity.method_23321());
	}

	private static class_238 getVisualBounds(PoseableEntity entity, float tickDelta) {
		if (entity == null) {
			return null;
		}
		return ClientEntityInteraction.computeTightBoundingBox(entity, tickDelta);
	}

	/**
	 * Identity for multi-selection and for item-display roots. A root uses its root rotation; a
	 * part uses root rotation times its parent's pose rotation, so the rings sit in the parent's
	 * frame.
	 */
	private static Quaternionf computeGizmoRotation(PoseableEntity entity, float tickDelta) {
		if (entity == null || ClientPoseState.getSelectedEntityCount() > 1) {
			return new Quaternionf();
		}
		int part = getEffectiveGizmoPartIndex(entity);
		if (part <= 0 && entity.getNpcModelType() == NpcModelType.ITEM_DISPLAY.id()) {
			// Item displays use an axis-aligned gizmo.
			return new Quaternionf();
		}
		if (part <= 0) {
			return PoseTransforms.getRootRotation(entity);
		}
		Quaternionf rootRot = PoseTransforms.getRootRotation(entity);
		Quaternionf parentRot = PoseTransforms.getParentPartRotationPoseSpace(entity, part);
		return rootRot.mul(parentRot);
	}
}
