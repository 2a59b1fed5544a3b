package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.mob.GeneratedMobMaterial;
import com.zenridor.mannequin.client.model.runtime.CustomMeshPoseModel;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.client.selection.SelectionPicker;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_897;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side mannequin interaction: part hitboxes and tight bounds, ray picking (handed to the
 * selection package), and turning clicks into selections.
 */
@Environment(EnvType.CLIENT)
public final class ClientEntityInteraction {
	/**
	 * Two hits closer than this along the ray count as a tie and go to the tie-break rules.
	 */
	private static final double TIE_EPSILON = 1.0e-4;
	/**
	 * The drag-select sweep casts one ray per half degree of turn between two frames, at most 64.
	 */
	private static final double SWEEP_STEP_RADIANS = Math.toRadians(0.5);
	private static final int MAX_SWEEP_STEPS = 64;

	private ClientEntityInteraction() {
	}

	/** One picked mannequin part. */
	@Environment(EnvType.CLIENT)
	public static class PickResult {
		public final PoseableEntity entity;
		public final int partIndex;

		public PickResult(PoseableEntity entity, int partIndex) {
			this.entity = entity;
			this.partIndex = partIndex;
		}
	}

	/** Oriented box in world space: centre, three unit axes and the half size along each. */
	@Environment(EnvType.CLIENT)
	public static class HitboxObb {
		public final class_243 centerWorld;
		public final class_243 axisX;
		public final class_243 axisY;
		public final class_243 axisZ;
		public final class_243 halfExtents;

		public HitboxObb(class_243 centerWorld, class_243 axisX, class_243 axisY, class_243 axisZ, class_243 halfExtents) {
			this.centerWorld = centerWorld;
			this.axisX = axisX;
			this.axisY = axisY;
			this.axisZ = axisZ;
			this.halfExtents = halfExtents;
		}

		/**
		 * The axis-aligned box around the oriented one. Along each world axis the reach is the sum
		 * of each box axis' component times its half size, e.g. a unit cube turned 45 degrees about
		 * Y reaches 0.707 on X and Z.
		 */
		public class_238 toAabb() {
			double ex = Math.abs(axisX.field_1352) * halfExtents.field_1352 + Math.abs(axisY.field_1352) * halfExtents.field_1351 + Math.abs(axisZ.field_1352) * halfExtents.field_1350;
			double ey = Math.abs(axisX.field_1351) * halfExtents.field_1352 + Math.abs(axisY.field_1351) * halfExtents.field_1351 + Math.abs(axisZ.field_1351) * halfExtents.field_1350;
			double ez = Math.abs(axisX.field_1350) * halfExtents.field_1352 + Math.abs(axisY.field_1350) * halfExtents.field_1351 + Math.abs(axisZ.field_1350) * halfExtents.field_1350;
			return new class_238(
					centerWorld.field_1352 - ex, centerWorld.field_1351 - ey, centerWorld.field_1350 - ez,
					centerWorld.field_1352 + ex, centerWorld.field_1351 + ey, centerWorld.field_1350 + ez);
		}
	}

	/**
	 * Vanilla attack and use on a mannequin under the crosshair become selection clicks. The
	 * presses are taken at the start of the tick, before the game handles them, so the mannequin
	 * is not hit or used. Clicks on anything else are left to GizmoInteractionHandler.
	 */
	public static void register() {
		ClientTickEvents.START_CLIENT_TICK.register(ClientEntityInteraction::handleCrosshairClicks);
	}

	private static void handleCrosshairClicks(class_310 client) {
		if (client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) {
			return;
		}
		if (ModDisableState.isDisabled() || FreecamController.isActive()) {
			return;
		}
		// A hovered or dragged gizmo handle owns the click.
		if (GizmoInteractionHandler.getHoveredAxis() != -1 || GizmoInteractionHandler.isDraggingGizmo()) {
			return;
		}
		if (!(client.field_1765 instanceof class_3966 entityHit)
				|| entityHit.method_17783() != class_239.class_240.field_1331
				|| !(entityHit.method_17782() instanceof PoseableEntity entity)) {
			return;
		}

		boolean attacked = false;
		while (client.field_1690.field_1886.method_1436()) {
			attacked = true;
		}
		if (attacked) {
			handleLeftClick(client, pickOnEntity(client, entity));
		}

		// Right click acts only in select mode and not while sneaking, as for GizmoInteractionHandler.
		if (ClientPoseState.currentMode != ClientPoseState.GizmoMode.SELECT || client.field_1724.method_5715()) {
			return;
		}
		boolean used = false;
		while (client.field_1690.field_1904.method_1436()) {
			used = true;
		}
		if (used) {
			applyRightClickPick(pickOnEntity(client, entity));
		}
	}

	/** The part of the crosshair mannequin along the player's look ray. */
	private static PickResult pickOnEntity(class_310 client, PoseableEntity entity) {
		float tickDelta = client.method_61966().method_60637(false);
		int partIndex = SelectionPicker.pickPart(entity, client.field_1724.method_5836(tickDelta), client.field_1724.method_5828(tickDelta), true);
		return new PickResult(entity, Math.max(0, partIndex));
	}

	/**
	 * Same rules as GizmoInteractionHandler's left click: X only removes a crowd member, Shift on
	 * a crowd member toggles it and arms drag-select, anything else goes to applyLeftClickPick.
	 * Outside select mode the click moves the gizmo to the picked mannequin.
	 */
	private static void handleLeftClick(class_310 client, PickResult pick) {
		if (ClientPoseState.currentMode != ClientPoseState.GizmoMode.SELECT) {
			applyRetargetPick(pick);
			return;
		}
		PoseableEntity target = pick.entity;
		boolean crowdMember = ClientPoseState.getSelectedEntityCount() > 1
				&& ClientPoseState.getSelectedEntityIds().contains(target.method_5628());
		long window = client.method_22683().method_4490();
		if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_X) == GLFW.GLFW_PRESS) {
			if (crowdMember) {
				ClientPoseState.toggleSelectedEntity(target, resolveClickPart(pick));
			}
			return;
		}
		if (InputHelper.hasShiftDown() && crowdMember) {
			ClientPoseState.toggleSelectedEntity(target, resolveClickPart(pick));
			GizmoInteractionHandler.recordSelectClick(target);
			GizmoInteractionHandler.armSelectDrag();
			return;
		}
		applyLeftClickPick(pick, null);
	}

	/**
	 * Called by MinecraftClientInteractionMixin before the game attacks (true) or uses (false)
	 * the block under the crosshair. True when a mannequin part lies in front of that block along
	 * the look ray, so the game must not break or use the block. The selection itself is made by
	 * GizmoInteractionHandler's supplemental pick on the same press, under the same conditions as
	 * here, so it is not applied twice.
	 */
	public static boolean trySelectMannequinBlockingBlock(boolean attack) {
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) {
			return false;
		}
		if (ModDisableState.isDisabled() || FreecamController.isActive()) {
			return false;
		}
		if (client.field_1765 == null || client.field_1765.method_17783() != class_239.class_240.field_1332) {
			return false;
		}
		// The conditions under which GizmoInteractionHandler picks for the same press: a left
		// click in select mode or with a selection; a right click in select mode, not sneaking and
		// not on a gizmo handle (the mixin already stops an attack on a handle).
		boolean selectMode = ClientPoseState.currentMode == ClientPoseState.GizmoMode.SELECT;
		boolean picks = attack
				? selectMode || ClientPoseState.currentEntity != null
				: selectMode && !client.field_1724.method_5715() && GizmoInteractionHandler.getHoveredAxis() == -1;
		if (!picks) {
			return false;
		}
		float tickDelta = client.method_61966().method_60637(false);
		return pickBestHit(client.field_1724.method_5836(tickDelta), client.field_1724.method_5828(tickDelta), true) != null;
	}

	/** What a left click at the crosshair would select now: entity and resolved part. */
	public static PickResult pickLeftClickSelectionPreviewFromView() {
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null || client.field_1687 == null) {
			return null;
		}
		PickResult pick;
		if (client.field_1765 instanceof class_3966 entityHit
				&& entityHit.method_17783() == class_239.class_240.field_1331
				&& entityHit.method_17782() instanceof PoseableEntity entity) {
			pick = pickOnEntity(client, entity);
		} else {
			float tickDelta = client.method_61966().method_60637(false);
			pick = pickBestHit(client.field_1724.method_5836(tickDelta), client.field_1724.method_5828(tickDelta), true);
		}
		return pick == null ? null : new PickResult(pick.entity, resolveClickPart(pick));
	}

	/**
	 * Select-mode left click. Additive (Shift, when additiveSelection is null) adds another
	 * mannequin to the crowd; otherwise the click replaces the selection.
	 */
	public static void applyLeftClickPick(PickResult pick, Boolean additiveSelection) {
		if (pick == null || pick.entity == null) {
			return;
		}
		boolean additive = additiveSelection != null ? additiveSelection : InputHelper.hasShiftDown();
		ClientPoseState.selectPart(pick.entity, resolveClickPart(pick), additive);
	}

	/** Move and rotate modes: the gizmo moves to the picked mannequin, keeping a crowd it belongs to. */
	public static void applyRetargetPick(PickResult pick) {
		if (pick == null || pick.entity == null) {
			return;
		}
		ClientPoseState.focusPartOnEntity(pick.entity, resolveClickPart(pick), true);
	}

	/**
	 * Select-mode right click deselects: a picked crowd member leaves the crowd, a picked lone
	 * selection or a miss clears the selection. An unselected mannequin is left alone.
	 */
	public static void applyRightClickPick(PickResult pick) {
		if (pick == null || pick.entity == null) {
			ClientPoseState.clearSelection();
			return;
		}
		int id = pick.entity.method_5628();
		if (!ClientPoseState.getSelectedEntityIds().contains(id)) {
			return;
		}
		if (ClientPoseState.getSelectedEntityCount() > 1) {
			ClientPoseState.toggleSelectedEntity(pick.entity, 0);
		} else {
			ClientPoseState.clearSelection();
		}
	}

	/**
	 * In select mode the part is kept only when the click selects limbs; in the other modes the
	 * full-body binding turns the pick into the root.
	 */
	private static int resolveClickPart(PickResult pick) {
		if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.SELECT) {
			return GizmoInteractionHandler.shouldPromoteClickToPartSelection(pick.entity, GLFW.GLFW_MOUSE_BUTTON_LEFT) ? pick.partIndex : 0;
		}
		return GizmoInteractionHandler.isFullBodySelectionInput(GLFW.GLFW_MOUSE_BUTTON_LEFT) ? 0 : pick.partIndex;
	}

	public static PickResult pickBestHit(class_243 rayOrigin, class_243 rayDir) {
		return pickBestHit(rayOrigin, rayDir, true);
	}

	public static PickResult pickBestHit(class_243 rayOrigin, class_243 rayDir, boolean respectBlockOcclusion) {
		return SelectionPicker.pickBestHit(rayOrigin, rayDir, respectBlockOcclusion);
	}

	/**
	 * Every mannequin hit by the rays swept from the previous frame's ray to the current one, each
	 * once, in sweep order. The previous ray was swept last frame, so it is not cast again; without
	 * one only the current ray is cast.
	 */
	public static List<PickResult> pickHitsAlongRaySegment(
			class_243 prevOrigin,
			class_243 prevDir,
			class_243 currentOrigin,
			class_243 currentDir,
			boolean respectBlockOcclusion
	) {
		List<PickResult> hits = new ArrayList<>();
		if (currentOrigin == null || currentDir == null || currentDir.method_1027() < 1.0e-8) {
			return hits;
		}
		class_243 endDir = currentDir.method_1029();
		if (prevOrigin == null || prevDir == null || prevDir.method_1027() < 1.0e-8) {
			PickResult pick = pickBestHit(currentOrigin, endDir, respectBlockOcclusion);
			if (pick != null) {
				hits.add(pick);
			}
			return hits;
		}
		class_243 startDir = prevDir.method_1029();
		double angle = Math.acos(Math.max(-1.0, Math.min(1.0, startDir.method_1026(endDir))));
		int steps = Math.max(1, Math.min(MAX_SWEEP_STEPS, (int) Math.ceil(angle / SWEEP_STEP_RADIANS)));
		Set<Integer> seen = new HashSet<>();
		for (int step = 1; step <= steps; step++) {
			double t = (double) step / steps;
			class_243 origin = prevOrigin.method_1019(currentOrigin.method_1020(prevOrigin).method_1021(t));
			class_243 dir = startDir.method_1019(endDir.method_1020(startDir).method_1021(t));
			PickResult pick = pickBestHit(origin, dir, respectBlockOcclusion);
			if (pick != null && pick.entity != null && seen.add(pick.entity.method_5628())) {
				hits.add(pick);
			}
		}
		return hits;
	}

	/**
	 * Fallback part choice on one entity: the nearest part the ray enters (exact geometry first
	 * when asked and a mapped model exists), else the part whose box centre lies closest to the
	 * ray. -1 when the entity has no part box.
	 */
	public static int selectClosestPartToRay(PoseableEntity entity, class_243 rayOrigin, class_243 rayDir, float tickDelta, boolean exactGeometry) {
		if (entity == null || rayOrigin == null || rayDir == null || rayDir.method_1027() < 1.0e-8) {
			return -1;
		}
		class_243 dir = rayDir.method_1029();
		PoseRig rig = PoseRigs.forEntity(entity);
		PoseableMappedModel mappedModel = exactGeometry ? getMappedModel(entity) : null;
		int hitPart = -1;
		double hitDistance = Double.POSITIVE_INFINITY;
		int nearPart = -1;
		double nearDistance = Double.POSITIVE_INFINITY;
		for (int partIndex = getSelectionStartPartIndex(entity); partIndex < rig.getPartCount(); partIndex++) {
			if (!isPickablePart(entity, rig, partIndex)) continue;
			HitboxObb obb = computePartHitbox(entity, partIndex, tickDelta, false, true);
			if (obb == null) continue;
			double distance = mappedModel != null ? mappedModel.raycastPart(entity, partIndex, rayOrigin, dir) : -1.0;
			if (distance < 0.0) {
				distance = rayObbIntersection(rayOrigin, dir, obb.centerWorld, obb.axisX, obb.axisY, obb.axisZ, obb.halfExtents);
			}
			if (distance >= 0.0) {
				if (hitPart < 0 || shouldPreferPart(rig, partIndex, distance, hitPart, hitDistance)) {
					hitPart = partIndex;
					hitDistance = distance;
				}
				continue;
			}
			// Distance from the box centre to the nearest point of the ray (not behind the origin).
			class_243 toCenter = obb.centerWorld.method_1020(rayOrigin);
			double along = Math.max(0.0, toCenter.method_1026(dir));
			double offRay = toCenter.method_1020(dir.method_1021(along)).method_1033();
			if (offRay < nearDistance) {
				nearPart = partIndex;
				nearDistance = offRay;
			}
		}
		return hitPart >= 0 ? hitPart : nearPart;
	}

	/**
	 * Cross-entity choice: the nearer hit wins; on a tie the focused mannequin keeps priority, so
	 * clicking where two overlap does not jump away from the one being edited.
	 */
	public static boolean shouldReplaceBestHit(
			PoseableEntity entity,
			int partIndex,
			double distance,
			PoseableEntity bestEntity,
			int bestPartIndex,
			double bestDistance
	) {
		if (bestEntity == null || bestPartIndex < 0) {
			return true;
		}
		if (distance < bestDistance - TIE_EPSILON) {
			return true;
		}
		if (distance > bestDistance + TIE_EPSILON) {
			return false;
		}
		PoseableEntity focused = ClientPoseState.currentEntity;
		return focused != null
				&& focused.method_5628() == entity.method_5628()
				&& focused.method_5628() != bestEntity.method_5628();
	}

	/**
	 * Within one entity: the nearer part wins; on a tie the part with the smaller rig box wins,
	 * so small parts inside larger ones (a held item in the hand) stay pickable.
	 */
	public static boolean shouldPreferPart(PoseRig rig, int partIndex, double distance, int bestPartIndex, double bestDistance) {
		if (bestPartIndex < 0) {
			return true;
		}
		if (distance < bestDistance - TIE_EPSILON) {
			return true;
		}
		if (distance > bestDistance + TIE_EPSILON) {
			return false;
		}
		return boxVolume(rig, partIndex) < boxVolume(rig, bestPartIndex);
	}

	private static double boxVolume(PoseRig rig, int partIndex) {
		Vector3f half = rig.getPartBounds(partIndex).halfExtents;
		return (double) half.x * half.y * half.z;
	}

	/**
	 * Slab test against an oriented box: the ray is expressed along the box axes (which must be
	 * unit length) and clipped by SelectionPicker's box test. Returns the entry distance along
	 * rayDir, 0 when the origin is inside, or -1 on a miss or a box behind the origin.
	 */
	public static double rayObbIntersection(
			class_243 rayOrigin,
			class_243 rayDir,
			class_243 center,
			class_243 axisX,
			class_243 axisY,
			class_243 axisZ,
			class_243 halfExtents
	) {
		class_243 delta = rayOrigin.method_1020(center);
		class_243 localOrigin = new class_243(delta.method_1026(axisX), delta.method_1026(axisY), delta.method_1026(axisZ));
		class_243 localDir = new class_243(rayDir.method_1026(axisX), rayDir.method_1026(axisY), rayDir.method_1026(axisZ));
		class_238 box = new class_238(-halfExtents.field_1352, -halfExtents.field_1351, -halfExtents.field_1350,
				halfExtents.field_1352, halfExtents.field_1351, halfExtents.field_1350);
		return SelectionPicker.rayAabbIntersection(localOrigin, localDir, box, Double.POSITIVE_INFINITY);
	}

	/** Axis-aligned box as an oriented one with the world axes. */
	public static HitboxObb hitboxFromAabb(class_238 box) {
		return new HitboxObb(
				box.method_1005(),
				new class_243(1.0, 0.0, 0.0),
				new class_243(0.0, 1.0, 0.0),
				new class_243(0.0, 0.0, 1.0),
				new class_243(
						(box.field_1320 - box.field_1323) * 0.5,
						(box.field_1325 - box.field_1322) * 0.5,
						(box.field_1324 - box.field_1321) * 0.5));
	}

	public static HitboxObb computePartHitbox(PoseableEntity entity, int partIndex, float tickDelta) {
		return computePartHitbox(entity, partIndex, tickDelta, false, false);
	}

	/**
	 * World-space box of one part as posed. A custom mesh gives its part bounds; otherwise a
	 * mapped model gives the part's own geometry in its posed frame (rendered bounds when the
	 * chain is scaled); otherwise, or with rigBoundsOnly, the rig's part box is turned by the part
	 * rotation. With visibleOnly, a part hidden on the client gives null. Positions are those of
	 * the entity (mannequins are moved by teleport), so tickDelta does not change the result.
	 */
	public static HitboxObb computePartHitbox(PoseableEntity entity, int partIndex, float tickDelta, boolean rigBoundsOnly, boolean visibleOnly) {
		if (entity == null) {
			return null;
		}
		PoseRig rig = PoseRigs.forEntity(entity);
		if (!rig.isValidPartIndex(partIndex)) {
			return null;
		}
		if (visibleOnly && partIndex > 0 && !ClientPoseState.isPartVisible(entity.method_5628(), rig.getPartId(partIndex))) {
			return null;
		}

		if (!rigBoundsOnly) {
			CustomMeshPoseModel customMesh = getCustomMeshModel(entity);
			if (customMesh != null) {
				class_238 bounds = customMesh.computePartWorldBounds(entity, partIndex, false);
				if (bounds != null) {
					return hitboxFromAabb(bounds);
				}
			}
			PoseableMappedModel mappedModel = partIndex > 0 ? getMappedModel(entity) : null;
			if (mappedModel != null) {
				HitboxObb mapped = computeMappedPartHitbox(entity, mappedModel, partIndex);
				if (mapped != null) {
					return mapped;
				}
			}
		}

		// Part 0 is the whole entity: its box turns with the root alone.
		Quaternionf partRotation = partIndex > 0 ? PoseTransforms.getFullPartRotationPoseSpace(entity, partIndex) : new Quaternionf();
		PoseTransforms.PartBounds bounds = rig.getPartBounds(partIndex);
		Vector3f center = partRotation.transform(new Vector3f(bounds.centerOffset)).add(PoseTransforms.getPartAnchorLocal(entity, partIndex));
		return toWorldHitbox(entity, center,
				partRotation.transform(new Vector3f(1.0F, 0.0F, 0.0F)),
				partRotation.transform(new Vector3f(0.0F, 1.0F, 0.0F)),
				partRotation.transform(new Vector3f(0.0F, 0.0F, 1.0F)),
				bounds.halfExtents);
	}

	private static HitboxObb computeMappedPartHitbox(PoseableEntity entity, PoseableMappedModel model, int partIndex) {
		// A scaled chain stretches the geometry, which the unit part axes cannot carry, so the
		// rendered bounds (axis-aligned in pose space) are used instead.
		if (model.hasScaledTransformChain(entity, partIndex)) {
			PoseableMappedModel.PoseSpaceBounds rendered = model.computeRenderedPoseSpaceBounds(entity, partIndex);
			return rendered == null ? null : toWorldHitbox(entity, rendered.center,
					new Vector3f(1.0F, 0.0F, 0.0F), new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f(0.0F, 0.0F, 1.0F),
					rendered.halfExtents);
		}
		PoseableMappedModel.DynamicPartBounds dynamic = model.computeDynamicPartBounds(entity, partIndex);
		PoseableMappedModel.PoseAxes axes = model.getPartAxesPoseSpace(entity, partIndex);
		Vector3f pivot = model.getPartPivotLocal(entity, partIndex);
		if (dynamic == null || axes == null || pivot == null) {
			return null;
		}
		// The box centre is the pivot plus the offset along the part's own axes.
		Vector3f center = new Vector3f(pivot)
				.fma(dynamic.centerOffset.x, axes.x)
				.fma(dynamic.centerOffset.y, axes.y)
				.fma(dynamic.centerOffset.z, axes.z);
		return toWorldHitbox(entity, center, new Vector3f(axes.x), new Vector3f(axes.y), new Vector3f(axes.z), dynamic.halfExtents);
	}

	/**
	 * From root-local pose space to the world: scaled by the effective scale, turned by the root
	 * rotation and moved to the entity position, as PoseTransforms.getPartAnchorWorld does.
	 */
	private static HitboxObb toWorldHitbox(PoseableEntity entity, Vector3f centerLocal, Vector3f axisX, Vector3f axisY, Vector3f axisZ, Vector3f halfExtents) {
		float scale = PoseTransforms.getEffectiveScale(entity);
		Quaternionf rootRotation = PoseTransforms.getRootRotation(entity);
		Vector3f center = rootRotation.transform(new Vector3f(centerLocal).mul(scale));
		rootRotation.transform(axisX).normalize();
		rootRotation.transform(axisY).normalize();
		rootRotation.transform(axisZ).normalize();
		return new HitboxObb(
				entity.method_73189().method_1031(center.x, center.y, center.z),
				new class_243(axisX.x, axisX.y, axisX.z),
				new class_243(axisY.x, axisY.y, axisY.z),
				new class_243(axisZ.x, axisZ.y, axisZ.z),
				new class_243(halfExtents.x * scale, halfExtents.y * scale, halfExtents.z * scale));
	}

	/**
	 * Tight world box of the posed model: a custom mesh's whole mesh, otherwise the union of every
	 * pickable part's box. Parts hidden on the client still count, so a mannequin hidden behind a
	 * drag preview keeps its bounds. Null when nothing gives a box.
	 */
	public static class_238 computeTightBoundingBox(PoseableEntity entity, float tickDelta) {
		if (entity == null) {
			return null;
		}
		CustomMeshPoseModel customMesh = getCustomMeshModel(entity);
		if (customMesh != null) {
			class_238 meshBox = customMesh.computeWorldBounds(entity, null);
			if (meshBox != null) {
				return meshBox;
			}
		}
		PoseRig rig = PoseRigs.forEntity(entity);
		class_238 union = null;
		for (int partIndex = getSelectionStartPartIndex(entity); partIndex < rig.getPartCount(); partIndex++) {
			if (!isPickablePart(entity, rig, partIndex)) continue;
			HitboxObb obb = computePartHitbox(entity, partIndex, tickDelta, false, false);
			if (obb == null) continue;
			class_238 box = obb.toAabb();
			union = union == null ? box : union.method_991(box);
		}
		return union;
	}

	/** Same part filter as SelectionPickCache: no empty hands, unavailable arm parts or missing cape. */
	private static boolean isPickablePart(PoseableEntity entity, PoseRig rig, int partIndex) {
		if (isEmptyHeldItemPart(entity, partIndex)) {
			return false;
		}
		String partId = rig.getPartId(partIndex);
		if (!PoseRigs.isPartAvailable(entity, partId)) {
			return false;
		}
		return !"body/cape".equals(partId) || SkinTextureResolver.hasVisibleCape(entity);
	}

	/**
	 * Part 0 stands for the whole entity, so picking starts at 1, except on one-part rigs (item
	 * and block displays, particle emitters) where part 0 is all there is.
	 */
	public static int getSelectionStartPartIndex(PoseableEntity entity) {
		return PoseRigs.forEntity(entity).getPartCount() > 1 ? 1 : 0;
	}

	public static boolean isHeldItemPart(PoseableEntity entity, int partIndex) {
		PoseRig rig = PoseRigs.forEntity(entity);
		if (!rig.isValidPartIndex(partIndex)) {
			return false;
		}
		String partId = rig.getPartId(partIndex);
		return "right_hand_item".equals(partId) || "left_hand_item".equals(partId);
	}

	/** A held-item part whose hand holds nothing (right is the main hand, left the off hand). */
	public static boolean isEmptyHeldItemPart(PoseableEntity entity, int partIndex) {
		if (!isHeldItemPart(entity, partIndex)) {
			return false;
		}
		boolean right = "right_hand_item".equals(PoseRigs.forEntity(entity).getPartId(partIndex));
		return (right ? entity.method_6047() : entity.method_6079()).method_7960();
	}

	/**
	 * Generated mobs are drawn by another renderer's animated model, which their mapped copy does
	 * not follow exactly, so a miss on the copy may still take the part box.
	 */
	public static boolean shouldAllowBroadphaseSelectionFallback(PoseableEntity entity) {
		return getGeneratedMobMaterial(entity) != null;
	}

	/**
	 * The model used for exact picking and pivots: the renderer's, else the custom model's, as
	 * PoseTransforms looks it up.
	 */
	public static PoseableMappedModel getMappedModel(PoseableEntity entity) {
		return entity == null ? null : PoseTransforms.getMappedModel(entity);
	}

	public static CustomMeshPoseModel getCustomMeshModel(PoseableEntity entity) {
		return entity == null ? null : CustomEntityModelRegistry.getInstance().getMeshModel(entity.getNpcModelType());
	}

	/**
	 * The generated mob material the mannequin's renderer draws this entity with, from the
	 * renderer's own cache, so picking follows what is drawn and a material is built once. Null
	 * for other model types or when the build fails.
	 */
	public static GeneratedMobMaterial getGeneratedMobMaterial(PoseableEntity entity) {
		class_310 client = class_310.method_1551();
		if (entity == null || client == null
				|| !(client.method_1561().method_3953(entity) instanceof PoseableEntityRenderer renderer)) {
			return null;
		}
		PoseableMappedModel model = renderer.getMappedModelForHitbox(entity);
		GeneratedMobMaterial material = model == null ? null : renderer.generatedMaterial(entity.getNpcModelType());
		return material != null && material.model() == model ? material : null;
	}
}
