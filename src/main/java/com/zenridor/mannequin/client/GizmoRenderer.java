/*
 * Draws the pose editor's in-world overlays once per frame through a callback registered on
 * WorldRenderEvents.END_MAIN. render decides what to draw: it stops in freecam, during shadow
 * passes, or when there is no suitable entity or part. Otherwise it draws optional part hitboxes,
 * then at most one kind of ghost preview (crowd, scale or limb drag) or the selection markers, and
 * finally the translate arrows or rotate rings at the gizmo anchor. Positions come from
 * ClientPoseState and GizmoInteractionHandler in world coordinates and are made camera-relative
 * before each draw. The lower methods are geometry emitters that write four-vertex groups with a
 * fixed light value into one consumer, in the coordinates of whatever matrix the caller set up,
 * and every method_22903 on the shared stack is matched by a method_22909 on the same path.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.compat.EntityCullingCompat;
import com.zenridor.mannequin.client.compat.IrisCompat;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds no state apart from ROTATION_RING_SEGMENTS: every method is static and reads editor state
 * from ClientPoseState and GizmoInteractionHandler on each call, so nothing here carries over
 * between frames.
 */
@Environment(EnvType.CLIENT)
public class GizmoRenderer {

    /**
     * Number of pieces drawRing splits a full circle into; 32 gives steps of 2π/32, which is 11.25
     * degrees. Each extra segment adds 16 vertices per ring drawn.
     */
    private static final int ROTATION_RING_SEGMENTS = 32;

    /**
     * Registers the frame callback; calling this twice would add a second callback and draw
     * everything twice per frame.
     */
    public static void register() {
        WorldRenderEvents.END_MAIN.register(context -> {
            render(context);
            // Runs after render on every callback, including frames where render returned early,
            // so the deferred preview frame is finished even when nothing was drawn.
            GizmoInteractionHandler.finishDeferredDragPreviewFrame();
        });
    }

    /**
     * liveCapture is read once up front. When it is set, hitboxes and ghost previews still draw,
     * but the selection highlights and the gizmo handles are skipped.
     */
    private static void render(WorldRenderContext context) {
        boolean liveCapture = LiveCameraRenderer.isCapturingLiveFrame;

        // Never render the editor gizmo in freecam mode or during shadow passes
        if (FreecamController.isActive()) return;
        // Both exits come before the push below, so these paths need no pop.
        if (IrisCompat.isRenderingShadowPass()) return;

        PoseableEntity entity = ClientPoseState.currentEntity;
        // Requires a current entity for which method_5805 is true and a part index other than -1.
        // Failing any of these stops all drawing, previews included.
        if (entity == null || !entity.method_5805() || ClientPoseState.currentPartIndex == -1) return;

        class_4587 matrices = context.matrices();
        // This entry is popped on both later exits. The helpers called below push their own
        // translation on top of it, offsetting by world position minus camera position.
        matrices.method_22903();

        // This tickDelta goes to the hitbox and highlight helpers; the preview helpers fetch their
        // own value with the same call.
        float tickDelta = class_310.method_1551().method_61966().method_60637(false);
        // Debug hitboxes do not depend on the preview branch below, and they also draw during live
        // capture.
        if (ClientPoseState.debugPartHitboxes) {
            renderDebugPartHitboxes(context, entity, tickDelta);
        }
        // Only one preview kind draws per frame, checked in the order crowd, scale, limb. The
        // highlight helpers run only when none of these is active and no live capture is under
        // way.
        if (GizmoInteractionHandler.isCrowdDragPreviewActive()) {
            renderCrowdDragPreview(context);
        } else if (GizmoInteractionHandler.isScaleDragPreviewActive()) {
            renderScaleDragPreview(context);
        } else if (GizmoInteractionHandler.isLimbDragPreviewActive()) {
            renderLimbDragPreview(context);
        } else if (!liveCapture) {
            renderSelectedPartsHighlight(context, entity, tickDelta);
            renderCrowdEntityHighlights(context, entity, tickDelta);
        }
        // During live capture the handles are left out, and this early pop keeps the stack
        // balanced.
        if (liveCapture) {
            matrices.method_22909();
            return;
        }

        // Compute camera-relative position (world coords - camera pos)
        class_243 camPos = context.worldState().field_63082.field_63078;
        // True only for part 0 in TRANSLATE mode; it is passed down to the overlays and the
        // local-frame conversions.
        boolean rootTranslateFrame = ClientPoseState.currentPartIndex == 0
            && ClientPoseState.currentMode == ClientPoseState.GizmoMode.TRANSLATE;

        // A non-null locked anchor replaces the anchor recomputed from the entity and tickDelta.
        // The visual scale is then measured at whichever anchor was chosen.
        class_243 lockedGizmoAnchor = GizmoInteractionHandler.getLockedGizmoAnchor();
        class_243 gizmoAnchor = lockedGizmoAnchor != null
            ? lockedGizmoAnchor
            : GizmoInteractionHandler.getCurrentGizmoAnchor(entity, tickDelta);
        Quaternionf gizmoRotation = GizmoInteractionHandler.getGizmoRotation(entity, tickDelta);
        float gizmoScale = GizmoInteractionHandler.getGizmoVisualScale(class_310.method_1551(), gizmoAnchor);
        // The order is translate, then rotate, then scale, so the rotation and scale act around
        // the anchor and not around the camera. Example: anchor (10,64,5) with camera (8,65,5)
        // gives an offset of (2,-1,0).
        matrices.method_22904(
                gizmoAnchor.field_1352 - camPos.field_1352,
                gizmoAnchor.field_1351 - camPos.field_1351,
                gizmoAnchor.field_1350 - camPos.field_1350
        );
        // Only the rotate rings follow the gizmo rotation; the translate arrows are drawn in the
        // unrotated frame.
        if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE) {
            matrices.method_22907(gizmoRotation);
        }
        // The uniform scale turns the unit-sized handles (axis length 1.0) into gizmoScale world
        // units. worldVectorToGizmoLocal divides by the same scale to bring drag offsets back into
        // handle units.
        matrices.method_22905(gizmoScale, gizmoScale, gizmoScale);

        // All gizmo handle geometry for this frame goes into this one consumer.
        class_4588 consumer = context.consumers().method_73477(class_12249.method_76001());

        drawGizmo(matrices, consumer, entity, gizmoAnchor, rootTranslateFrame);

        matrices.method_22909();
    }

    /**
     * Draws parts 1 through partCount-1; index 0 is never drawn. Each part is an oriented box
     * around the hitbox computed for this tickDelta, and parts with a null hitbox are skipped.
     * Selected parts get a (84,224,255) fill at alpha 150 plus a faint white second pass at alpha
     * 36, while the others use debugPartColor at alpha 45. Example: a rig with 6 parts draws
     * indices 1 to 5, and a count of 1 or less draws nothing.
     */
    private static void renderDebugPartHitboxes(WorldRenderContext context, PoseableEntity entity, float tickDelta) {
        class_4587 matrices = context.matrices();
        class_243 camPos = context.worldState().field_63082.field_63078;
        class_4588 consumer = context.consumers().method_73477(class_12249.method_76001());
        Set<Integer> selectedParts = ClientPoseState.getSelectedPartIndices(entity);

        int maxPartIndex = PoseRigs.forEntity(entity).getPartCount() - 1;
        for (int partIndex = 1; partIndex <= maxPartIndex; partIndex++) {
            ClientEntityInteraction.HitboxObb obb = ClientEntityInteraction.computePartHitbox(entity, partIndex, tickDelta);
            if (obb == null) continue;

            boolean isMultiSelected = selectedParts.contains(partIndex);
            // A per-part push, because drawObb builds corners around the matrix origin and never
            // adds the box centre itself.
            matrices.method_22903();
            matrices.method_22904(
                obb.centerWorld.field_1352 - camPos.field_1352,
                obb.centerWorld.field_1351 - camPos.field_1351,
                obb.centerWorld.field_1350 - camPos.field_1350
            );
            int[] color;
            int alpha;
            if (isMultiSelected) {
                color = new int[]{84, 224, 255};
                alpha = 150;
            } else {
                color = debugPartColor(partIndex);
                alpha = 45;
            }
            drawObb(
                consumer,
                matrices.method_23760().method_23761(),
                obb,
                color[0], color[1], color[2], alpha
            );
            if (isMultiSelected) {
                drawObb(consumer, matrices.method_23760().method_23761(), obb, 255, 255, 255, 36);
            }
            matrices.method_22909();
        }
    }

    /**
     * Does nothing while client.field_1687 is null. Markers appear only during a crowd drag
     * preview or in single-entity root marker mode.
     */
    private static void renderSelectedPartsHighlight(WorldRenderContext context, PoseableEntity entity, float tickDelta) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        if (GizmoInteractionHandler.isCrowdDragPreviewActive() || isSingleEntityRootMarkerMode()) {
            renderCrowdSelectionMarkers(context);
        }
    }

    /**
     * All four conditions must hold: exactly one selected entity, part 0, TRANSLATE or ROTATE
     * mode, and a gizmo drag in progress.
     */
    private static boolean isSingleEntityRootMarkerMode() {
        return ClientPoseState.getSelectedEntityCount() == 1
            && ClientPoseState.currentPartIndex == 0
            && (ClientPoseState.currentMode == ClientPoseState.GizmoMode.TRANSLATE
                || ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE)
            && GizmoInteractionHandler.isDraggingGizmo();
    }

    private static void renderCrowdEntityHighlights(WorldRenderContext context, PoseableEntity focusedEntity, float tickDelta) {
    }

    /**
     * Draws a 0.1-unit cube (half size 0.05) at each selected entity's centre. The root visual
     * centre is passed through getCrowdDragVisualCenter, whose result replaces it; a null result
     * skips the entity. Ids that resolve to nothing, to a non-PoseableEntity, to an entity with
     * method_31481 true, or to an occlusion-culled one are also skipped.
     */
    private static void renderCrowdSelectionMarkers(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;

        class_4587 matrices = context.matrices();
        class_243 camPos = context.worldState().field_63082.field_63078;
        class_4588 consumer = context.consumers().method_73477(class_12249.method_76001());
        float halfSize = 0.05f;

        for (int eid : ClientPoseState.getSelectedEntityIds()) {
            class_1297 raw = client.field_1687.method_8469(eid);
            if (!(raw instanceof PoseableEntity pe) || pe.method_31481()
                || EntityCullingCompat.isOcclusionCulled(pe)) continue;
            class_243 center = GizmoInteractionHandler.getRootVisualCenter(pe);
            center = GizmoInteractionHandler.getCrowdDragVisualCenter(eid, center);
            if (center == null) continue;
            // The colour depends on the selection size, not on the entity. It is (0,188,255) when
            // exactly one entity is selected and (255,137,4) otherwise, so it is the same for
            // every marker in one call.
            boolean singleEntity = ClientPoseState.getSelectedEntityCount() == 1;
            int cr = singleEntity ? 0 : 255;
            int cg = singleEntity ? 188 : 137;
            int cb = singleEntity ? 255 : 4;

            matrices.method_22903();
            matrices.method_22904(
                center.field_1352 - camPos.field_1352,
                center.field_1351 - camPos.field_1351,
                center.field_1350 - camPos.field_1350
            );
            drawBox(consumer, matrices.method_23760().method_23761(), -halfSize, -halfSize, -halfSize, halfSize, halfSize, halfSize, cr, cg, cb, 255);
            matrices.method_22909();
        }
    }

    /**
     * For every entity in an active crowd drag, draws a ghost at the preview position through the
     * entity's PoseableEntityRenderer, passing the preview transform's three pose values.
     */
    private static void renderCrowdDragPreview(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;

        class_4587 matrices = context.matrices();
        class_243 camPos = context.worldState().field_63082.field_63078;
        float tickDelta = class_310.method_1551().method_61966().method_60637(false);

        for (int entityId : GizmoInteractionHandler.getActiveCrowdDragEntityIds()) {
            class_1297 raw = client.field_1687.method_8469(entityId);
            if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481()) continue;
            // The visibility override is applied before the renderer check, so it takes effect
            // even when no ghost is drawn for this entity.
            EntityCullingCompat.forceVisible(poseable);

            // Entities whose renderer is not a PoseableEntityRenderer are skipped, since
            // renderGhostPreview is called on that type.
            if (!(client.method_1561().method_3953(poseable) instanceof PoseableEntityRenderer renderer)) {
                continue;
            }

            GizmoInteractionHandler.RootPreviewTransform previewTransform =
                GizmoInteractionHandler.getCrowdDragPreviewTransform(entityId);
            // A missing transform skips the entity before the push, which keeps the stack
            // balanced.
            if (previewTransform == null) continue;
            Set<Integer> selectedParts = ClientPoseState.getSelectedPartIndices(poseable);
            // With no part selected, the ghost is built with only the root part, index 0.
            if (selectedParts.isEmpty()) {
                selectedParts = Set.of(0);
            }

            matrices.method_22903();
            matrices.method_22904(
                previewTransform.position().field_1352 - camPos.field_1352,
                previewTransform.position().field_1351 - camPos.field_1351,
                previewTransform.position().field_1350 - camPos.field_1350
            );
            renderer.renderGhostPreview(
                poseable,
                matrices,
                context.consumers(),
                tickDelta,
                selectedParts,
                previewTransform.poseX(),
                previewTransform.poseY(),
                previewTransform.poseZ()
            );
            matrices.method_22909();
        }
    }

    /**
     * The single-entity counterpart used while dragging a limb. The ghost is placed at the
     * entity's own current coordinates rather than at a preview position, and it receives the
     * handler's pose and translation arrays. Both arrays must be non-null or nothing is drawn.
     */
    private static void renderLimbDragPreview(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;

        class_1297 raw = client.field_1687.method_8469(GizmoInteractionHandler.getLimbDragPreviewEntityId());
        if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481()) return;
        EntityCullingCompat.forceVisible(poseable);

        if (!(client.method_1561().method_3953(poseable) instanceof PoseableEntityRenderer renderer)) {
            return;
        }

        float[] poseData = GizmoInteractionHandler.getLimbDragPreviewPoseData();
        float[] translationData = GizmoInteractionHandler.getLimbDragPreviewTranslationData();
        if (poseData == null || translationData == null) return;

        class_4587 matrices = context.matrices();
        class_243 camPos = context.worldState().field_63082.field_63078;
        float tickDelta = class_310.method_1551().method_61966().method_60637(false);
        Set<Integer> selectedParts = ClientPoseState.getSelectedPartIndices(poseable);
        // An empty selection falls back to the current part index alone.
        if (selectedParts.isEmpty()) {
            selectedParts = Set.of(ClientPoseState.currentPartIndex);
        }

        matrices.method_22903();
        matrices.method_22904(
            poseable.method_23317() - camPos.field_1352,
            poseable.method_23318() - camPos.field_1351,
            poseable.method_23321() - camPos.field_1350
        );
        // This overload also takes the entity's getPoseScale and the handler's original-visible
        // and moved part id sets.
        renderer.renderGhostPreview(
            poseable,
            matrices,
            context.consumers(),
            tickDelta,
            selectedParts,
            poseData,
            translationData,
            poseable.getPoseScale(),
            GizmoInteractionHandler.getLimbDragOriginalVisiblePartIds(),
            GizmoInteractionHandler.getLimbDragPreviewMovedPartIds()
        );
        matrices.method_22909();
    }

    /**
     * Draws each entity in the scale drag as a ghost with its preview scale. Only the root part is
     * passed, and the pose and translation arguments are null. When the handler has no preview
     * position for an id, the entity's own method_73189 value is used instead.
     */
    private static void renderScaleDragPreview(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;

        class_4587 matrices = context.matrices();
        class_243 camPos = context.worldState().field_63082.field_63078;
        float tickDelta = class_310.method_1551().method_61966().method_60637(false);

        for (int entityId : GizmoInteractionHandler.getScaleDragPreviewEntityIds()) {
            class_1297 raw = client.field_1687.method_8469(entityId);
            if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481()) continue;
            EntityCullingCompat.forceVisible(poseable);

            if (!(client.method_1561().method_3953(poseable) instanceof PoseableEntityRenderer renderer)) {
                continue;
            }

            class_243 previewPosition = GizmoInteractionHandler.getScaleDragPreviewPosition(entityId);
            if (previewPosition == null) {
                previewPosition = poseable.method_73189();
            }

            matrices.method_22903();
            matrices.method_22904(
                previewPosition.field_1352 - camPos.field_1352,
                previewPosition.field_1351 - camPos.field_1351,
                previewPosition.field_1350 - camPos.field_1350
            );
            renderer.renderGhostPreview(
                poseable,
                matrices,
                context.consumers(),
                tickDelta,
                Set.of(0),
                null,
                null,
                GizmoInteractionHandler.getScaleDragPreviewScale(entityId)
            );
            matrices.method_22909();
        }
    }

    /**
     * Returns a fresh array on each call, so a caller changing its elements does not affect later
     * calls.
     */
    private static int[] debugPartColor(int partIndex) {
        return new int[]{84, 224, 255};
    }

    /**
     * Does nothing in SELECT mode. ROTATE draws the rings and, during a rotate drag, the swept
     * wedge. Any other mode draws the translate arrows, preceded by the drag overlay when a
     * translate drag is active. Sizes here are in handle units before the scale set by render:
     * shafts 1.0 long and 0.05 thick, cones 0.15 long.
     */
    private static void drawGizmo(
        class_4587 matrices,
        class_4588 consumer,
        PoseableEntity entity,
        class_243 gizmoAnchor,
        boolean rootTranslateFrame
    ) {
        if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.SELECT) {
            return;
        }

        // Hover and drag state are read once, so every handle in this frame uses the same
        // snapshot.
        int hoveredAxis = GizmoInteractionHandler.getHoveredAxis();
        int hoveredHandleDirection = GizmoInteractionHandler.getHoveredHandleDirection();
        int draggedAxis = GizmoInteractionHandler.getDraggedAxis();
        // A drag whose display mode is not ROTATE leaves the rings in their idle state.
        boolean rotateDragActive = GizmoInteractionHandler.isDraggingGizmo()
            && GizmoInteractionHandler.getDragDisplayMode() == ClientPoseState.GizmoMode.ROTATE;
        Matrix4f matrix = matrices.method_23760().method_23761();

        float axisLength = 1.0f;
        float thickness = 0.05f;
        // A hovered shaft is 0.05 × 1.5 = 0.075 thick. The centre cube uses the shaft thickness as
        // its half size, which makes a 0.1 cube.
        float hoverThickness = thickness * 1.5f;
        float centerCubeHalfSize = thickness;
        float coneLength = 0.15f;
        // 0.05 × 1.2 = 0.06, the half-width of each cone's square base.
        float coneWidth = thickness * 1.2f;
        // Alpha for handles that are neither hovered nor dragged.
        int inactiveAlpha = 153; // 0.6f

        // Muted red / green / blue axis palette.
        int redR = 234;
        int redG = 60;
        int redB = 98;

        int greenR = 159;
        int greenG = 216;
        int greenB = 4;

        int blueR = 48;
        int blueG = 163;
        int blueB = 229;

        matrices.method_22903();

        // Rendering logic differs based on Rotate vs Translate
        if (ClientPoseState.currentMode == ClientPoseState.GizmoMode.ROTATE) {
            // ── Render Rotate Gizmo (Rings) ──
            drawRotationGizmo(matrices, consumer, hoveredAxis,
                redR, redG, redB, greenR, greenG, greenB, blueR, blueG, blueB,
                rotateDragActive ? draggedAxis : -1,
                0.0f,
                GizmoInteractionHandler.getRotationRingRadius());

            if (rotateDragActive) {
                // Axis 0 maps to red and 1 to green; any other value, 2 included, falls through to
                // blue.
                int[] activeColor = switch (draggedAxis) {
                    case 0 -> new int[]{redR, redG, redB};
                    case 1 -> new int[]{greenR, greenG, greenB};
                    default -> new int[]{blueR, blueG, blueB};
                };
                drawActiveRotationDragOverlay(matrices, consumer, entity, gizmoAnchor, rootTranslateFrame,
                    activeColor[0], activeColor[1], activeColor[2]);
            }
        } else {
            // ── Render Translate Gizmo (Arrows) ──
            // Translation gizmo does not rotate with object.

            boolean translateDragActive = GizmoInteractionHandler.isDraggingGizmo()
                && GizmoInteractionHandler.getDragDisplayMode() == ClientPoseState.GizmoMode.TRANSLATE;
            // -1 tells drawTranslationGizmo that no axis is dragged, so all three axes are drawn.
            int activeDraggedAxis = translateDragActive ? draggedAxis : -1;
            // The world-space drag offset is converted into handle units so the dragged handle can
            // be drawn shifted by it. Outside a drag no conversion is done and field_1353 is
            // passed down.
            class_243 translationDragVisualOffset = translateDragActive
                ? GizmoInteractionHandler.getTranslationDragVisualOffset(class_310.method_1551(), class_310.method_1551().method_61966().method_60637(false))
                : class_243.field_1353;
            class_243 translationDragLocalOffset = translateDragActive
                ? worldVectorToGizmoLocal(translationDragVisualOffset, entity, gizmoAnchor, rootTranslateFrame)
                : class_243.field_1353;

            if (translateDragActive) {
                int[] activeColor = switch (draggedAxis) {
                    case 0 -> new int[]{redR, redG, redB};
                    case 1 -> new int[]{greenR, greenG, greenB};
                    default -> new int[]{blueR, blueG, blueB};
                };

                // Emitted before the arrows, so the guide and difference beams come ahead of the
                // handle geometry in the consumer.
                drawActiveTranslationDragOverlay(
                    matrices,
                    consumer,
                    entity,
                    gizmoAnchor,
                    rootTranslateFrame,
                    draggedAxis,
                    activeColor[0],
                    activeColor[1],
                    activeColor[2],
                    inactiveAlpha,
                    thickness
                );
            }

            drawTranslationGizmo(
                matrices,
                consumer,
                hoveredAxis,
                hoveredHandleDirection,
                activeDraggedAxis,
                matrix,
                axisLength,
                thickness,
                hoverThickness,
                centerCubeHalfSize,
                coneLength,
                coneWidth,
                redR,
                redG,
                redB,
                greenR,
                greenG,
                greenB,
                blueR,
                blueG,
                blueB,
                inactiveAlpha,
                translationDragLocalOffset
            );
        }

        matrices.method_22909();
    }

    /**
     * Draws three beams in handle space along the dragged axis. A coloured beam runs from the
     * start anchor's projection to the dragged handle's base. Two thin white guides (alpha 191)
     * run out to ±1024 and leave a gap between the origin and the current drag position. Nothing
     * is drawn if the handler has no drag start anchor.
     */
    private static void drawActiveTranslationDragOverlay(
        class_4587 matrices,
        class_4588 consumer,
        PoseableEntity entity,
        class_243 gizmoAnchor,
        boolean rootTranslateFrame,
        int draggedAxis,
        int r,
        int g,
        int b,
        int inactiveAlpha,
        float gizmoThickness
    ) {
        class_243 startGizmoAnchorWorld = GizmoInteractionHandler.getDragStartGizmoAnchor();
        if (startGizmoAnchorWorld == null) return;
        class_243 visualOffset = GizmoInteractionHandler.getTranslationDragVisualOffset(
            class_310.method_1551(),
            class_310.method_1551().method_61966().method_60637(false)
        );

        Matrix4f matrix = matrices.method_23760().method_23761();
        float lineLength = 1024.0f;
        float lineThickness = 0.0025f;
        class_243 axisDir;
        if (draggedAxis == 0) {
            axisDir = new class_243(1.0, 0.0, 0.0);
        } else if (draggedAxis == 1) {
            axisDir = new class_243(0.0, 1.0, 0.0);
        } else {
            axisDir = new class_243(0.0, 0.0, 1.0);
        }

        class_243 startLocal = worldToGizmoLocal(startGizmoAnchorWorld, entity, gizmoAnchor, rootTranslateFrame);
        class_243 currentLocal = worldVectorToGizmoLocal(visualOffset, entity, gizmoAnchor, rootTranslateFrame);
        // Both the start anchor and the current offset are projected onto the axis, so motion off
        // the axis is not shown. Example: startLocal (0.4,0.2,0) on X gives startProjected
        // (0.4,0,0).
        double projectedLen = startLocal.method_1026(axisDir);
        class_243 startProjected = axisDir.method_1021(projectedLen);

        double currentProjectedLen = currentLocal.method_1026(axisDir);
        class_243 currentProjected = axisDir.method_1021(currentProjectedLen);
        int dragDir = GizmoInteractionHandler.getHoveredHandleDirection();
        // The base is moved one gizmo thickness further in the hovered handle direction, and a
        // direction of 0 counts as positive here. Example: thickness 0.05, current length 0.3 and
        // direction -1 put the base at 0.25 on the axis.
        class_243 handleBase = currentProjected.method_1019(axisDir.method_1021(dragDir >= 0 ? gizmoThickness : -gizmoThickness));

        // Half thickness of the difference beam is 0.05 × 0.2 = 0.01. The beam is skipped when the
        // base and the start projection nearly coincide.
        float diffLineThickness = gizmoThickness * 0.2f;
        if (handleBase.method_1020(startProjected).method_1027() > 1.0e-6) {
            drawBeamBetween(consumer, matrix, startProjected, handleBase, diffLineThickness, r, g, b, inactiveAlpha);
        }

        // The guides stop at 0 and at the current drag length, on whichever side each falls. With
        // currentProjectedLen -0.3, the first guide runs from -1024 to -0.3 and the second from 0
        // to 1024.
        double minExclusion = Math.min(0.0, currentProjectedLen);
        double maxExclusion = Math.max(0.0, currentProjectedLen);
        drawBeamBetween(consumer, matrix, axisDir.method_1021(-lineLength), axisDir.method_1021(minExclusion), lineThickness, 255, 255, 255, 191);
        drawBeamBetween(consumer, matrix, axisDir.method_1021(maxExclusion), axisDir.method_1021(lineLength), lineThickness, 255, 255, 255, 191);
    }

    /**
     * Draws each axis as a positive and a negative half, each a box shaft with a cone at its outer
     * end, then draws the centre cube. While an axis is dragged, only that axis is drawn, and only
     * the half matching the handler's hovered direction (1 for positive, below 0 for negative); a
     * direction of 0 or above 1 draws neither half. Hovered halves grow 5% in length, get thicker
     * shafts and wider cones, and, like dragged halves, draw at full alpha.
     */
    private static void drawTranslationGizmo(
        class_4587 matrices,
        class_4588 consumer,
        int hoveredAxis,
        int hoveredHandleDirection,
        int activeDraggedAxis,
        Matrix4f matrix,
        float axisLength,
        float thickness,
        float hoverThickness,
        float centerCubeHalfSize,
        float coneLength,
        float coneWidth,
        int redR,
        int redG,
        int redB,
        int greenR,
        int greenG,
        int greenB,
        int blueR,
        int blueG,
        int blueB,
        int inactiveAlpha,
        class_243 activeHandleOffset
    ) {
        // ─── X-Axis (Red) — points right ───────────────────────────────────────
        float axisHalfThickness = thickness / 2f;
        float hoverAxisHalfThickness = hoverThickness / 2f;
        float coneBaseWidth = coneWidth;
        // The cone widens by as much as the shaft's half thickness grows: 0.06 + (0.0375 - 0.025)
        // = 0.0725.
        float hoverConeBaseWidth = coneBaseWidth + (hoverAxisHalfThickness - axisHalfThickness);
        boolean draggingAxis = activeDraggedAxis >= 0;
        float hoverScale = 1.05f;

        if (!draggingAxis || activeDraggedAxis == 0) {
            matrices.method_22903();
            boolean hoverPositiveX = !draggingAxis && hoveredAxis == 0 && hoveredHandleDirection == 1;
            boolean hoverNegativeX = !draggingAxis && hoveredAxis == 0 && hoveredHandleDirection < 0;
            boolean draggedX = draggingAxis && activeDraggedAxis == 0;
            int dragDir = GizmoInteractionHandler.getHoveredHandleDirection();
            // Both halves of the dragged axis are shifted by the matching component of the local
            // drag offset, so the handle moves with the drag.
            float handleOffset = draggedX ? (float) activeHandleOffset.field_1352 : 0.0f;
            // An idle positive shaft spans 0.05 to 1.0 with a 0.15 cone; a hovered one spans
            // 0.0525 to 1.05 with a 0.1575 cone. The negative half mirrors these values and puts
            // its cone at its far end.
            float positiveStartX = (hoverPositiveX ? centerCubeHalfSize * hoverScale : centerCubeHalfSize) + handleOffset;
            float positiveEndX = (hoverPositiveX ? axisLength * hoverScale : axisLength) + handleOffset;
            float negativeStartX = -(hoverNegativeX ? axisLength * hoverScale : axisLength) + handleOffset;
            float negativeEndX = -(hoverNegativeX ? centerCubeHalfSize * hoverScale : centerCubeHalfSize) + handleOffset;
            float positiveConeLengthX = hoverPositiveX ? coneLength * hoverScale : coneLength;
            float negativeConeLengthX = hoverNegativeX ? coneLength * hoverScale : coneLength;

            // Outside a drag both halves draw; during an X drag only the half selected by dragDir
            // is drawn.
            if (!draggedX || dragDir == 1) {
                float thX = hoverPositiveX ? hoverAxisHalfThickness : axisHalfThickness;
                float coneWX = hoverPositiveX ? hoverConeBaseWidth : coneBaseWidth;
                int alphaX = (!draggedX && !hoverPositiveX) ? inactiveAlpha : 255;
                drawBox(consumer, matrix, positiveStartX, -thX, -thX, positiveEndX, thX, thX, redR, redG, redB, alphaX);
                // The -90 and 90 degree turns about the same axis point the two cones in opposite
                // directions. The Y halves use 0 and 180 degrees and the Z halves 90 and -90
                // degrees about the other axis.
                drawFilledCone(consumer, matrix, positiveEndX, 0, 0, class_7833.field_40718.rotationDegrees(-90f), positiveConeLengthX, coneWX, redR, redG, redB, alphaX);
            }
            if (!draggedX || dragDir < 0) {
                float thNX = hoverNegativeX ? hoverAxisHalfThickness : axisHalfThickness;
                float coneWNX = hoverNegativeX ? hoverConeBaseWidth : coneBaseWidth;
                int alphaNX = (!draggedX && !hoverNegativeX) ? inactiveAlpha : 255;
                drawBox(consumer, matrix, negativeStartX, -thNX, -thNX, negativeEndX, thNX, thNX, redR, redG, redB, alphaNX);
                drawFilledCone(consumer, matrix, negativeStartX, 0, 0, class_7833.field_40718.rotationDegrees(90f), negativeConeLengthX, coneWNX, redR, redG, redB, alphaNX);
            }
            matrices.method_22909();
        }

        // ─── Y-Axis (Green) — points up ────────────────────────────────────────
        if (!draggingAxis || activeDraggedAxis == 1) {
            matrices.method_22903();
            // Same rules as X, applied to the second coordinate: the shaft spans y while x and z
            // stay within the half thickness.
            boolean hoverPositiveY = !draggingAxis && hoveredAxis == 1 && hoveredHandleDirection == 1;
            boolean hoverNegativeY = !draggingAxis && hoveredAxis == 1 && hoveredHandleDirection < 0;
            boolean draggedY = draggingAxis && activeDraggedAxis == 1;
            int dragDir = GizmoInteractionHandler.getHoveredHandleDirection();
            float handleOffset = draggedY ? (float) activeHandleOffset.field_1351 : 0.0f;
            float positiveStartY = (hoverPositiveY ? centerCubeHalfSize * hoverScale : centerCubeHalfSize) + handleOffset;
            float positiveEndY = (hoverPositiveY ? axisLength * hoverScale : axisLength) + handleOffset;
            float negativeStartY = -(hoverNegativeY ? axisLength * hoverScale : axisLength) + handleOffset;
            float negativeEndY = -(hoverNegativeY ? centerCubeHalfSize * hoverScale : centerCubeHalfSize) + handleOffset;
            float positiveConeLengthY = hoverPositiveY ? coneLength * hoverScale : coneLength;
            float negativeConeLengthY = hoverNegativeY ? coneLength * hoverScale : coneLength;

            if (!draggedY || dragDir == 1) {
                float thY = hoverPositiveY ? hoverAxisHalfThickness : axisHalfThickness;
                float coneWY = hoverPositiveY ? hoverConeBaseWidth : coneBaseWidth;
                int alphaY = (!draggedY && !hoverPositiveY) ? inactiveAlpha : 255;
                drawBox(consumer, matrix, -thY, positiveStartY, -thY, thY, positiveEndY, thY, greenR, greenG, greenB, alphaY);
                drawFilledCone(consumer, matrix, 0, positiveEndY, 0, class_7833.field_40714.rotationDegrees(0f), positiveConeLengthY, coneWY, greenR, greenG, greenB, alphaY);
            }
            if (!draggedY || dragDir < 0) {
                float thNY = hoverNegativeY ? hoverAxisHalfThickness : axisHalfThickness;
                float coneWNY = hoverNegativeY ? hoverConeBaseWidth : coneBaseWidth;
                int alphaNY = (!draggedY && !hoverNegativeY) ? inactiveAlpha : 255;
                drawBox(consumer, matrix, -thNY, negativeStartY, -thNY, thNY, negativeEndY, thNY, greenR, greenG, greenB, alphaNY);
                drawFilledCone(consumer, matrix, 0, negativeStartY, 0, class_7833.field_40714.rotationDegrees(180f), negativeConeLengthY, coneWNY, greenR, greenG, greenB, alphaNY);
            }
            matrices.method_22909();
        }

        // ─── Z-Axis (Blue) — points forward/back ──────────────────────────────
        if (!draggingAxis || activeDraggedAxis == 2) {
            matrices.method_22903();
            // Same rules as X, applied to the third coordinate.
            boolean hoverPositiveZ = !draggingAxis && hoveredAxis == 2 && hoveredHandleDirection == 1;
            boolean hoverNegativeZ = !draggingAxis && hoveredAxis == 2 && hoveredHandleDirection < 0;
            boolean draggedZ = draggingAxis && activeDraggedAxis == 2;
            int dragDir = GizmoInteractionHandler.getHoveredHandleDirection();
            float handleOffset = draggedZ ? (float) activeHandleOffset.field_1350 : 0.0f;
            float positiveStartZ = (hoverPositiveZ ? centerCubeHalfSize * hoverScale : centerCubeHalfSize) + handleOffset;
            float positiveEndZ = (hoverPositiveZ ? axisLength * hoverScale : axisLength) + handleOffset;
            float negativeStartZ = -(hoverNegativeZ ? axisLength * hoverScale : axisLength) + handleOffset;
            float negativeEndZ = -(hoverNegativeZ ? centerCubeHalfSize * hoverScale : centerCubeHalfSize) + handleOffset;
            float positiveConeLengthZ = hoverPositiveZ ? coneLength * hoverScale : coneLength;
            float negativeConeLengthZ = hoverNegativeZ ? coneLength * hoverScale : coneLength;

            if (!draggedZ || dragDir == 1) {
                float thZ = hoverPositiveZ ? hoverAxisHalfThickness : axisHalfThickness;
                float coneWZ = hoverPositiveZ ? hoverConeBaseWidth : coneBaseWidth;
                int alphaZ = (!draggedZ && !hoverPositiveZ) ? inactiveAlpha : 255;
                drawBox(consumer, matrix, -thZ, -thZ, positiveStartZ, thZ, thZ, positiveEndZ, blueR, blueG, blueB, alphaZ);
                drawFilledCone(consumer, matrix, 0, 0, positiveEndZ, class_7833.field_40714.rotationDegrees(90f), positiveConeLengthZ, coneWZ, blueR, blueG, blueB, alphaZ);
            }
            if (!draggedZ || dragDir < 0) {
                float thNZ = hoverNegativeZ ? hoverAxisHalfThickness : axisHalfThickness;
                float coneWNZ = hoverNegativeZ ? hoverConeBaseWidth : coneBaseWidth;
                int alphaNZ = (!draggedZ && !hoverNegativeZ) ? inactiveAlpha : 255;
                drawBox(consumer, matrix, -thNZ, -thNZ, negativeStartZ, thNZ, thNZ, negativeEndZ, blueR, blueG, blueB, alphaNZ);
                drawFilledCone(consumer, matrix, 0, 0, negativeStartZ, class_7833.field_40714.rotationDegrees(-90f), negativeConeLengthZ, coneWNZ, blueR, blueG, blueB, alphaNZ);
            }
            matrices.method_22909();
        }

        // Center Cube
        drawBox(consumer, matrix, -centerCubeHalfSize, -centerCubeHalfSize, -centerCubeHalfSize,
                centerCubeHalfSize, centerCubeHalfSize, centerCubeHalfSize, 235, 235, 235, 255);
    }

    /**
     * Draws one ring per axis around the origin, or only the dragged ring during a rotate drag. A
     * hovered ring grows 10% in radius and uses thickness 0.075. Snap ticks appear on the dragged
     * ring, or on the hovered ring when idle, and only while rotationSnapEnabled is set. Cardinal
     * ticks are emphasized only on the dragged ring. The centre cube takes the dragged axis
     * colour.
     */
    private static void drawRotationGizmo(class_4587 matrices, class_4588 consumer, 
                                          int hoveredAxis, 
                                          int redR, int redG, int redB,
                                          int greenR, int greenG, int greenB,
                                          int blueR, int blueG, int blueB,
                                          int activeDraggedAxis,
                                          float dragSnapAngleOffset,
                                          float radius) {
        float thickness = 0.05f;
        float hoverThickness = thickness * 1.5f;
        float centerCubeHalfSize = thickness;
        int inactiveAlpha = 153;
        boolean draggingAxis = activeDraggedAxis >= 0;
        float hoverScale = 1.1f;

        int centerR = 235;
        int centerG = 235;
        int centerB = 235;
        int centerA = 255;
        // Axis 0 is red, 1 is green and any other value is blue, matching the overlay colour
        // chosen in drawGizmo.
        if (draggingAxis) {
            if (activeDraggedAxis == 0) {
                centerR = redR;
                centerG = redG;
                centerB = redB;
            } else if (activeDraggedAxis == 1) {
                centerR = greenR;
                centerG = greenG;
                centerB = greenB;
            } else {
                centerR = blueR;
                centerG = blueG;
                centerB = blueB;
            }
        }

        // X-axis rotation (Rotating around X means drawing a ring in the YZ plane)
        if (!draggingAxis || activeDraggedAxis == 0) {
            matrices.method_22903();
            // By default a ring is drawn in XZ (Y is the axis around which it rotates).
            // Rotating around X means the ring lies in the YZ plane. So we rotate 90deg around Z.
            matrices.method_22907(class_7833.field_40718.rotationDegrees(90f));
            boolean hoverX = !draggingAxis && hoveredAxis == 0;
            int rX = redR;
            int gX = redG;
            int bX = redB;
            // Example: radius 1.0 when idle gives a band 0.05 thick; hovered gives radius 1.1 with
            // a band 0.075 thick. Alpha is 255 when the ring is hovered or any drag is active, and
            // 153 otherwise.
            drawRing(consumer, matrices.method_23760().method_23761(), hoverX ? radius * hoverScale : radius, hoverX ? hoverThickness : thickness,
                (draggingAxis && activeDraggedAxis == 0) || (!draggingAxis && hoverX)
                    ? ClientPoseState.rotationSnapEnabled : false,
                draggingAxis && activeDraggedAxis == 0,
                draggingAxis && activeDraggedAxis == 0 ? dragSnapAngleOffset : 0.0f,
                1.0f,
                rX, gX, bX,
                (hoverX || draggingAxis) ? 255 : inactiveAlpha);
            matrices.method_22909();
        }
        
        // Y-axis rotation (drawing a ring in XZ plane)
        if (!draggingAxis || activeDraggedAxis == 1) {
            matrices.method_22903();
            // Default ring is in the XZ plane, perfect for Y axis.
            boolean hoverY = !draggingAxis && hoveredAxis == 1;
            int rY = greenR;
            int gY = greenG;
            int bY = greenB;
            // The Y ring starts its tick pattern at π/2 (90 degrees), where the X and Z rings
            // start at 0.
            drawRing(consumer, matrices.method_23760().method_23761(), hoverY ? radius * hoverScale : radius, hoverY ? hoverThickness : thickness,
                (draggingAxis && activeDraggedAxis == 1) || (!draggingAxis && hoverY)
                    ? ClientPoseState.rotationSnapEnabled : false,
                draggingAxis && activeDraggedAxis == 1,
                (float) (Math.PI / 2.0) + (draggingAxis && activeDraggedAxis == 1 ? dragSnapAngleOffset : 0.0f),
                1.0f,
                rY, gY, bY,
                (hoverY || draggingAxis) ? 255 : inactiveAlpha);
            matrices.method_22909();
        }

        // Z-axis rotation (rotating around Z means drawing a ring in the XY plane)
        if (!draggingAxis || activeDraggedAxis == 2) {
            matrices.method_22903();
            // Rotating around Z means the ring lies in the XY plane. So we rotate 90deg around X.
            matrices.method_22907(class_7833.field_40714.rotationDegrees(90f));
            boolean hoverZ = !draggingAxis && hoveredAxis == 2;
            int rZ = blueR;
            int gZ = blueG;
            int bZ = blueB;
            // The Z ring passes -1 as the tick direction, so positive snap steps run the other way
            // round from the X and Y rings.
            drawRing(consumer, matrices.method_23760().method_23761(), hoverZ ? radius * hoverScale : radius, hoverZ ? hoverThickness : thickness,
                (draggingAxis && activeDraggedAxis == 2) || (!draggingAxis && hoverZ)
                    ? ClientPoseState.rotationSnapEnabled : false,
                draggingAxis && activeDraggedAxis == 2,
                draggingAxis && activeDraggedAxis == 2 ? dragSnapAngleOffset : 0.0f,
                -1.0f,
                rZ, gZ, bZ,
                (hoverZ || draggingAxis) ? 255 : inactiveAlpha);
            matrices.method_22909();
        }

        // Center cube
        drawBox(consumer, matrices.method_23760().method_23761(), 
                -centerCubeHalfSize, -centerCubeHalfSize, -centerCubeHalfSize,
                centerCubeHalfSize, centerCubeHalfSize, centerCubeHalfSize, centerR, centerG, centerB, centerA);
    }

    /**
     * Draws the swept angle of a rotate drag as a half-transparent (alpha 128) wedge from the
     * start point to the current point around the rotate centre, plus a full-alpha beam from the
     * centre to the current point. All four handler values are required, and a null one skips
     * both. Points go through worldToGizmoLocal, while the normal goes through
     * worldVectorToGizmoLocal so that the anchor is not subtracted from it.
     */
    private static void drawActiveRotationDragOverlay(
        class_4587 matrices,
        class_4588 consumer,
        PoseableEntity entity,
        class_243 gizmoAnchor,
        boolean rootTranslateFrame,
        int r,
        int g,
        int b
    ) {
        class_243 centerWorld = GizmoInteractionHandler.getDragRotateCenter();
        class_243 startWorld = GizmoInteractionHandler.getDragRotateStartPoint();
        class_243 currentWorld = GizmoInteractionHandler.getDragCurrentRotatePoint();
        class_243 planeNormalWorld = GizmoInteractionHandler.getDragRotatePlaneNormal();
        if (centerWorld == null || startWorld == null || currentWorld == null || planeNormalWorld == null) {
            return;
        }

        class_243 center = worldToGizmoLocal(centerWorld, entity, gizmoAnchor, rootTranslateFrame);
        class_243 start = worldToGizmoLocal(startWorld, entity, gizmoAnchor, rootTranslateFrame);
        class_243 current = worldToGizmoLocal(currentWorld, entity, gizmoAnchor, rootTranslateFrame);
        class_243 planeNormal = worldVectorToGizmoLocal(planeNormalWorld, entity, gizmoAnchor, rootTranslateFrame);

        Matrix4f matrix = matrices.method_23760().method_23761();
        // drawArcFan reads its hint without a null check; the early return above guarantees it is
        // non-null.
        drawArcFan(consumer, matrix, center, start, current, planeNormal, GizmoInteractionHandler.getDragRotationSideSign(),
            r, g, b, 128);
        drawBeamBetween(consumer, matrix, center, current, 0.0125f, r, g, b, 255);
    }

    /**
     * Subtracts the anchor first, then converts the offset into the frame render sets up around
     * the anchor.
     */
    private static class_243 worldToGizmoLocal(class_243 worldPoint, PoseableEntity entity, class_243 gizmoAnchor, boolean rootTranslateFrame) {
        class_243 relative = worldPoint.method_1020(gizmoAnchor);
        return worldVectorToGizmoLocal(relative, entity, gizmoAnchor, rootTranslateFrame);
    }

    /**
     * Undoes the gizmo rotation and scale for a direction or an offset, without subtracting any
     * anchor; gizmoAnchor is used only to look up the visual scale. Example: identity rotation,
     * scale 2 and world vector (0,1,0) give (0,0.5,0). A scale within 1e-6 of zero is skipped
     * rather than divided by.
     */
    private static class_243 worldVectorToGizmoLocal(class_243 worldVector, PoseableEntity entity, class_243 gizmoAnchor, boolean rootTranslateFrame) {
        class_310 client = class_310.method_1551();
        float tickDelta = client.method_61966().method_60637(false);
        float gizmoScale = GizmoInteractionHandler.getGizmoVisualScale(client, gizmoAnchor);
        Quaternionf inverseRotation = GizmoInteractionHandler.getGizmoRotation(entity, tickDelta).conjugate();
        Vector3f local = new Vector3f((float) worldVector.field_1352, (float) worldVector.field_1351, (float) worldVector.field_1350);
        inverseRotation.transform(local);
        if (Math.abs(gizmoScale) > 1.0e-6f) {
            local.mul(1.0f / gizmoScale);
        }
        return new class_243(local.x, local.y, local.z);
    }

    /**
     * Emits a filled wedge with segments = ceil(|angle| / (π/16)), at least 1. Example: a quarter
     * turn (π/2) gives 8 segments, and a 0.1 rad sweep gives 1. Nothing is drawn if start or
     * current sits at the centre or if both point the same way. When they point exactly opposite,
     * the hint normal and sidePreference choose a half turn of -π or π.
     */
    private static void drawArcFan(
        class_4588 consumer,
        Matrix4f matrix,
        class_243 center,
        class_243 start,
        class_243 current,
        class_243 planeNormalHint,
        int sidePreference,
        int r,
        int g,
        int b,
        int a
    ) {
        class_243 startRel = start.method_1020(center);
        class_243 currentRel = current.method_1020(center);
        double radius = startRel.method_1033();
        if (radius < 1.0e-6 || currentRel.method_1027() < 1.0e-6) {
            return;
        }

        class_243 startDir = startRel.method_1029();
        class_243 currentDir = currentRel.method_1029();
        class_243 cross = startDir.method_1036(currentDir);
        class_243 normal;
        double signedAngle;
        // For nearly parallel directions the two points give no usable turn axis, so the hint
        // supplies it.
        if (cross.method_1027() < 1.0e-6) {
            if (startDir.method_1026(currentDir) > 0.0 || planeNormalHint.method_1027() < 1.0e-6) {
                return;
            }
            normal = planeNormalHint.method_1029().method_1021(sidePreference < 0 ? -1.0 : 1.0);
            signedAngle = sidePreference < 0 ? -Math.PI : Math.PI;
        } else {
            normal = cross.method_1029();
            // Flipping the normal to agree with the hint makes the angle below negative and also
            // flips the tangent. The sweep sign is therefore taken relative to the hint, while the
            // drawn points stay the same.
            if (planeNormalHint.method_1027() >= 1.0e-6 && normal.method_1026(planeNormalHint) < 0.0) {
                normal = normal.method_1021(-1.0);
            }
            signedAngle = Math.atan2(normal.method_1026(cross), startDir.method_1026(currentDir));
        }

        // The tangent lies in the arc plane at right angles to startDir, so cos/sin combinations
        // of the two trace the circle at the start radius.
        class_243 tangent = normal.method_1036(startDir).method_1029();
        double stepAngle = Math.PI / 16.0;
        int segments = Math.max(1, (int) Math.ceil(Math.abs(signedAngle) / stepAngle));
        int light = 15728880;
        for (int i = 0; i < segments; i++) {
            double angle0 = signedAngle * i / segments;
            double angle1 = signedAngle * (i + 1) / segments;
            class_243 p0 = center.method_1019(startDir.method_1021(Math.cos(angle0) * radius))
                .method_1019(tangent.method_1021(Math.sin(angle0) * radius));
            class_243 p1 = center.method_1019(startDir.method_1021(Math.cos(angle1) * radius))
                .method_1019(tangent.method_1021(Math.sin(angle1) * radius));

            // Each segment writes two groups: centre, p0, p1 with p1 repeated, then centre, p1, p0
            // with p0 repeated. The second group has the reverse order, so the wedge is emitted in
            // both windings.
            consumer.method_22918(matrix, (float) center.field_1352, (float) center.field_1351, (float) center.field_1350)
                .method_1336(r, g, b, a)
                .method_60803(light);
            consumer.method_22918(matrix, (float) p0.field_1352, (float) p0.field_1351, (float) p0.field_1350)
                .method_1336(r, g, b, a)
                .method_60803(light);
            consumer.method_22918(matrix, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350)
                .method_1336(r, g, b, a)
                .method_60803(light);
            consumer.method_22918(matrix, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350)
                .method_1336(r, g, b, a)
                .method_60803(light);
            consumer.method_22918(matrix, (float) center.field_1352, (float) center.field_1351, (float) center.field_1350)
                .method_1336(r, g, b, a)
                .method_60803(light);
            consumer.method_22918(matrix, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350)
                .method_1336(r, g, b, a)
                .method_60803(light);
            consumer.method_22918(matrix, (float) p0.field_1352, (float) p0.field_1351, (float) p0.field_1350)
                .method_1336(r, g, b, a)
                .method_60803(light);
            consumer.method_22918(matrix, (float) p0.field_1352, (float) p0.field_1351, (float) p0.field_1350)
                .method_1336(r, g, b, a)
                .method_60803(light);
        }
    }

    /**
     * Uses the same angle logic as drawArcFan but outlines the arc as a chain of beams from start
     * to current instead of a filled wedge, and it accepts a null hint. Each piece covers at most
     * π/16.
     */
    private static void drawArcBeam(
        class_4588 consumer,
        Matrix4f matrix,
        class_243 center,
        class_243 start,
        class_243 current,
        class_243 planeNormalHint,
        int sidePreference,
        float halfThickness,
        int r,
        int g,
        int b,
        int a
    ) {
        class_243 startRel = start.method_1020(center);
        class_243 currentRel = current.method_1020(center);
        double radius = startRel.method_1033();
        if (radius < 1.0e-6 || currentRel.method_1027() < 1.0e-6) {
            return;
        }

        class_243 startDir = startRel.method_1029();
        class_243 currentDir = currentRel.method_1029();
        class_243 cross = startDir.method_1036(currentDir);
        class_243 normal;
        double signedAngle;
        if (cross.method_1027() < 1.0e-6) {
            if (startDir.method_1026(currentDir) > 0.0 || planeNormalHint == null || planeNormalHint.method_1027() < 1.0e-6) {
                return;
            }
            normal = planeNormalHint.method_1029().method_1021(sidePreference < 0 ? -1.0 : 1.0);
            signedAngle = sidePreference < 0 ? -Math.PI : Math.PI;
        } else {
            normal = cross.method_1029();
            if (planeNormalHint != null && planeNormalHint.method_1027() >= 1.0e-6 && normal.method_1026(planeNormalHint) < 0.0) {
                normal = normal.method_1021(-1.0);
            }
            signedAngle = Math.atan2(normal.method_1026(cross), startDir.method_1026(currentDir));
        }
        class_243 tangent = normal.method_1036(startDir).method_1029();

        double stepAngle = Math.PI / 16.0;
        int segments = Math.max(1, (int) Math.ceil(Math.abs(signedAngle) / stepAngle));
        class_243 previousPoint = start;
        for (int i = 1; i <= segments; i++) {
            double angle = signedAngle * i / segments;
            class_243 nextPoint = center.method_1019(startDir.method_1021(Math.cos(angle) * radius))
                .method_1019(tangent.method_1021(Math.sin(angle) * radius));
            drawBeamBetween(consumer, matrix, previousPoint, nextPoint, halfThickness, r, g, b, a);
            previousPoint = nextPoint;
        }
    }

    /**
     * Draws a square-section box between two points, 2 × halfThickness across, as four side quads
     * plus both end caps (6 quads, 24 vertices). Nothing is drawn when the points nearly coincide.
     */
    private static void drawBeamBetween(
        class_4588 consumer,
        Matrix4f matrix,
        class_243 start,
        class_243 end,
        float halfThickness,
        int r,
        int g,
        int b,
        int a
    ) {
        class_243 direction = end.method_1020(start);
        if (direction.method_1027() < 1.0e-6) {
            return;
        }

        class_243 dir = direction.method_1029();
        // The reference switches from the second coordinate axis to the first once the beam is
        // within about 8 degrees of it (|component| ≥ 0.99), so side is never built from two
        // nearly parallel vectors.
        class_243 reference = Math.abs(dir.field_1351) < 0.99 ? new class_243(0.0, 1.0, 0.0) : new class_243(1.0, 0.0, 0.0);
        class_243 side = dir.method_1036(reference).method_1029().method_1021(halfThickness);
        // side and up are perpendicular to dir and to each other, both of length halfThickness,
        // and give the four corner offsets ±side ±up at each end.
        class_243 up = dir.method_1036(side).method_1029().method_1021(halfThickness);

        Vector3f s0 = toVec(start.method_1019(side).method_1019(up));
        Vector3f s1 = toVec(start.method_1020(side).method_1019(up));
        Vector3f s2 = toVec(start.method_1020(side).method_1020(up));
        Vector3f s3 = toVec(start.method_1019(side).method_1020(up));
        Vector3f e0 = toVec(end.method_1019(side).method_1019(up));
        Vector3f e1 = toVec(end.method_1020(side).method_1019(up));
        Vector3f e2 = toVec(end.method_1020(side).method_1020(up));
        Vector3f e3 = toVec(end.method_1019(side).method_1020(up));

        drawQuad(consumer, matrix, s0, s1, e1, e0, r, g, b, a);
        drawQuad(consumer, matrix, s1, s2, e2, e1, r, g, b, a);
        drawQuad(consumer, matrix, s2, s3, e3, e2, r, g, b, a);
        drawQuad(consumer, matrix, s3, s0, e0, e3, r, g, b, a);
        drawQuad(consumer, matrix, s0, s3, s2, s1, r, g, b, a);
        drawQuad(consumer, matrix, e0, e1, e2, e3, r, g, b, a);
    }

    /**
     * Narrows the three double components to float for the vertex calls.
     */
    private static Vector3f toVec(class_243 v) {
        return new Vector3f((float) v.field_1352, (float) v.field_1351, (float) v.field_1350);
    }

    /**
     * Builds the ring from ROTATION_RING_SEGMENTS box pieces. Each piece has top, bottom, outer
     * and inner faces (16 vertices) and no end faces, because its neighbours close it. The ring
     * lies flat in the plane of the first and third coordinates, centred on the origin, with a
     * thickness-by-thickness square cross-section, and callers rotate the matrix to place it on
     * other planes. Snap ticks are drawn on top when requested.
     */
    private static void drawRing(class_4588 consumer, Matrix4f matrix, float radius, float thickness,
                                 boolean drawSnapTicks,
                                 boolean emphasizeCardinals,
                                 float snapAngleOffset,
                                 float snapAngleDirection,
                                 int r, int g, int b, int a) {
        int segments = ROTATION_RING_SEGMENTS;
        float angleStep = (float) (2 * Math.PI / segments);
        int light = 15728880; // Max brightness
        
        for (int i = 0; i < segments; i++) {
            float angle1 = i * angleStep;
            float angle2 = (i + 1) * angleStep;
            
            // These stay the same on every pass: radius 1.0 and thickness 0.05 give 0.975 and
            // 1.025.
            float rIn = radius - thickness / 2f;
            float rOut = radius + thickness / 2f;
            
            float x1In = (float) Math.cos(angle1) * rIn;
            float z1In = (float) Math.sin(angle1) * rIn;
            float x1Out = (float) Math.cos(angle1) * rOut;
            float z1Out = (float) Math.sin(angle1) * rOut;
            
            float x2In = (float) Math.cos(angle2) * rIn;
            float z2In = (float) Math.sin(angle2) * rIn;
            float x2Out = (float) Math.cos(angle2) * rOut;
            float z2Out = (float) Math.sin(angle2) * rOut;
            
            float yTop = thickness / 2f;
            float yBot = -thickness / 2f;

            // Each segment is a volumetric box
            // Top face
            consumer.method_22918(matrix, x1Out, yTop, z1Out).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x1In, yTop, z1In).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x2In, yTop, z2In).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x2Out, yTop, z2Out).method_1336(r, g, b, a).method_60803(light);
            // Bottom face
            consumer.method_22918(matrix, x1Out, yBot, z1Out).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x2Out, yBot, z2Out).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x2In, yBot, z2In).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x1In, yBot, z1In).method_1336(r, g, b, a).method_60803(light);
            // Outer face
            consumer.method_22918(matrix, x1Out, yBot, z1Out).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x1Out, yTop, z1Out).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x2Out, yTop, z2Out).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x2Out, yBot, z2Out).method_1336(r, g, b, a).method_60803(light);
            // Inner face
            consumer.method_22918(matrix, x1In, yTop, z1In).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x1In, yBot, z1In).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x2In, yBot, z2In).method_1336(r, g, b, a).method_60803(light);
            consumer.method_22918(matrix, x2In, yTop, z2In).method_1336(r, g, b, a).method_60803(light);
        }

        if (drawSnapTicks) {
            drawRingSnapTicks(
                consumer,
                matrix,
                radius,
                thickness,
                emphasizeCardinals,
                snapAngleOffset,
                snapAngleDirection,
                r,
                g,
                b
            );
        }
    }

    /**
     * Draws short boxes on the inner edge of the ring, one per snap step from -180 to 180 degrees
     * around snapAngleOffset; steps under 5 degrees draw nothing. Each side gets floor(180/step)
     * ticks. Example: a 15-degree step gives 12 per side and 25 in all, and the ±180 end ticks
     * both normalize to 180 and land on the same spot; a 7-degree step gives 25 per side, reaching
     * ±175. When emphasized, cardinal ticks are 2.1 times deeper and 1.8 times wider.
     */
    private static void drawRingSnapTicks(
        class_4588 consumer,
        Matrix4f matrix,
        float radius,
        float thickness,
        boolean emphasizeCardinals,
        float snapAngleOffset,
        float snapAngleDirection,
        int r,
        int g,
        int b
    ) {
        // The absolute value makes a negative snap setting behave like its positive. The 0.1 floor
        // is rejected by the 5-degree check, so it never reaches the division.
        float stepDegrees = Math.max(0.1f, Math.abs(ClientPoseState.rotationSnapDegrees));
        if (stepDegrees < 5.0f) {
            return;
        }

        int positiveTickCount = Math.max(0, (int) Math.floor(180.0f / stepDegrees));
        // With thickness 0.05, depth is 0.055 when emphasized and 0.035 otherwise. Width is
        // max(0.008, 0.005) = 0.008, which also serves as the half height.
        float tickDepth = thickness * (emphasizeCardinals ? 1.1f : 0.7f);
        float tickWidth = Math.max(0.008f, thickness * 0.1f);
        float tickHeight = tickWidth;
        float innerRadius = radius - thickness / 2f;

        for (int i = -positiveTickCount; i <= positiveTickCount; i++) {
            float snapDeltaDegrees = normalizeSignedDegrees(stepDegrees * i);
            // A direction of -1 mirrors the ticks; the result is converted to radians for cos/sin.
            // Example for the Y ring: an offset of π/2 gives 90°, and step i=1 of 15 degrees gives
            // 105°.
            float angleDegrees = (float) Math.toDegrees(snapAngleOffset) + snapAngleDirection * snapDeltaDegrees;
            float angle = (float) Math.toRadians(angleDegrees);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            float currentTickDepth = tickDepth;
            float currentTickWidth = tickWidth;
            if (emphasizeCardinals && isExactMultiple(snapDeltaDegrees, 90.0f)) {
                currentTickDepth = tickDepth * 2.1f;
                currentTickWidth = tickWidth * 1.8f;
            }

            // The tick runs from the ring's inner edge inward by the tick depth; outer and inner
            // are named relative to the tick itself.
            float outerX = cos * innerRadius;
            float outerZ = sin * innerRadius;
            float innerX = cos * (innerRadius - currentTickDepth);
            float innerZ = sin * (innerRadius - currentTickDepth);
            float tangentX = -sin * currentTickWidth;
            float tangentZ = cos * currentTickWidth;
            drawTickBox(consumer, matrix, outerX, outerZ, innerX, innerZ, tangentX, tangentZ, tickHeight, r, g, b);
        }
    }

    /**
     * Brings any angle into (-180, 180]. Java's % keeps the dividend's sign, so -540 % 360 is
     * -180, which is then raised to 180; 450 becomes 90 and 190 becomes -170.
     */
    private static float normalizeSignedDegrees(float angleDegrees) {
        float normalized = angleDegrees % 360.0f;
        if (normalized <= -180.0f) {
            normalized += 360.0f;
        }
        if (normalized > 180.0f) {
            normalized -= 360.0f;
        }
        return normalized;
    }

    /**
     * Accepts a tolerance of 0.001 on both sides of a multiple. Both 90 and -90 give remainder 0,
     * and 89.9995 leaves a remainder within 0.001 of 90, so all three count.
     */
    private static boolean isExactMultiple(float angleDegrees, float multiple) {
        float remainder = Math.abs(angleDegrees) % multiple;
        float epsilon = 0.001f;
        return remainder <= epsilon || Math.abs(remainder - multiple) <= epsilon;
    }

    /**
     * Emits a closed box for one tick: corners a and b at the outer end, c and d at the inner end,
     * each offset ±tangent sideways and extruded ±halfHeight. It writes six four-vertex faces at
     * full alpha 255, whatever the ring's alpha.
     */
    private static void drawTickBox(
        class_4588 consumer,
        Matrix4f matrix,
        float outerX,
        float outerZ,
        float innerX,
        float innerZ,
        float tangentX,
        float tangentZ,
        float halfHeight,
        int r,
        int g,
        int b
    ) {
        int light = 15728880;
        float ax = outerX + tangentX;
        float az = outerZ + tangentZ;
        float bx = outerX - tangentX;
        float bz = outerZ - tangentZ;
        float cx = innerX - tangentX;
        float cz = innerZ - tangentZ;
        float dx = innerX + tangentX;
        float dz = innerZ + tangentZ;
        float yTop = halfHeight;
        float yBot = -halfHeight;

        consumer.method_22918(matrix, ax, yTop, az).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, bx, yTop, bz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, cx, yTop, cz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, dx, yTop, dz).method_1336(r, g, b, 255).method_60803(light);

        consumer.method_22918(matrix, dx, yBot, dz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, cx, yBot, cz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, bx, yBot, bz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, ax, yBot, az).method_1336(r, g, b, 255).method_60803(light);

        consumer.method_22918(matrix, ax, yBot, az).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, bx, yBot, bz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, bx, yTop, bz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, ax, yTop, az).method_1336(r, g, b, 255).method_60803(light);

        consumer.method_22918(matrix, bx, yBot, bz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, cx, yBot, cz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, cx, yTop, cz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, bx, yTop, bz).method_1336(r, g, b, 255).method_60803(light);

        consumer.method_22918(matrix, cx, yBot, cz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, dx, yBot, dz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, dx, yTop, dz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, cx, yTop, cz).method_1336(r, g, b, 255).method_60803(light);

        consumer.method_22918(matrix, dx, yBot, dz).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, ax, yBot, az).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, ax, yTop, az).method_1336(r, g, b, 255).method_60803(light);
        consumer.method_22918(matrix, dx, yTop, dz).method_1336(r, g, b, 255).method_60803(light);
    }

    /**
     * Approximates a sphere centred on the matrix origin with 8 latitude bands from -π/2 to π/2
     * and 12 longitude slices, one quad per cell (96 in all).
     */
    @SuppressWarnings("unused")
    private static void drawSphere(class_4588 consumer, Matrix4f matrix, float radius, int r, int g, int b, int a) {
        int latSegments = 8;
        int lonSegments = 12;
        int light = 15728880;

        for (int lat = 0; lat < latSegments; lat++) {
            float theta1 = (float) (Math.PI * lat / latSegments - Math.PI / 2);
            float theta2 = (float) (Math.PI * (lat + 1) / latSegments - Math.PI / 2);
            float y1 = (float) Math.sin(theta1) * radius;
            float y2 = (float) Math.sin(theta2) * radius;
            float ring1 = (float) Math.cos(theta1) * radius;
            float ring2 = (float) Math.cos(theta2) * radius;

            for (int lon = 0; lon < lonSegments; lon++) {
                float phi1 = (float) (2 * Math.PI * lon / lonSegments);
                float phi2 = (float) (2 * Math.PI * (lon + 1) / lonSegments);

                float x11 = (float) Math.cos(phi1) * ring1;
                float z11 = (float) Math.sin(phi1) * ring1;
                float x12 = (float) Math.cos(phi2) * ring1;
                float z12 = (float) Math.sin(phi2) * ring1;

                float x21 = (float) Math.cos(phi1) * ring2;
                float z21 = (float) Math.sin(phi1) * ring2;
                float x22 = (float) Math.cos(phi2) * ring2;
                float z22 = (float) Math.sin(phi2) * ring2;

                consumer.method_22918(matrix, x11, y1, z11).method_1336(r, g, b, a).method_60803(light);
                consumer.method_22918(matrix, x12, y1, z12).method_1336(r, g, b, a).method_60803(light);
                consumer.method_22918(matrix, x22, y2, z22).method_1336(r, g, b, a).method_60803(light);
                consumer.method_22918(matrix, x21, y2, z21).method_1336(r, g, b, a).method_60803(light);
            }
        }
    }

    /**
     * Shortcut to the overload below with alpha 255.
     */
    private static void drawBox(class_4588 consumer, Matrix4f matrix, float x1, float y1, float z1, float x2, float y2, float z2, int r, int g, int b) {
        drawBox(consumer, matrix, x1, y1, z1, x2, y2, z2, r, g, b, 255);
    }

    /**
     * Emits the six faces of an axis-aligned box with corners (x1,y1,z1) and (x2,y2,z2) as 24
     * vertices. Callers pass the lower corner first; swapping the corners reverses each face's
     * winding.
     */
    private static void drawBox(class_4588 consumer, Matrix4f matrix, float x1, float y1, float z1, float x2, float y2, float z2, int r, int g, int b, int a) {
        int light = 15728880;
        consumer.method_22918(matrix, x1, y1, z2).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y1, z2).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y2, z2).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x1, y2, z2).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x1, y2, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y2, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y1, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x1, y1, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x1, y2, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x1, y2, z2).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y2, z2).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y2, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x1, y1, z2).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x1, y1, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y1, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y1, z2).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x1, y1, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x1, y1, z2).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x1, y2, z2).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x1, y2, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y1, z2).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y1, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y2, z1).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, x2, y2, z2).method_1336(r, g, b, a).method_60803(light);
    }

    /**
     * Emits the six faces of the oriented box centred on the matrix origin, with each axis scaled
     * by its half extent. The centre is never added here, so callers must translate to
     * obb.centerWorld first, as renderDebugPartHitboxes does.
     */
    private static void drawObb(
        class_4588 consumer,
        Matrix4f matrix,
        ClientEntityInteraction.HitboxObb obb,
        int r,
        int g,
        int b,
        int a
    ) {
        Vector3f ax = new Vector3f((float) obb.axisX.field_1352, (float) obb.axisX.field_1351, (float) obb.axisX.field_1350)
            .mul((float) obb.halfExtents.field_1352);
        Vector3f ay = new Vector3f((float) obb.axisY.field_1352, (float) obb.axisY.field_1351, (float) obb.axisY.field_1350)
            .mul((float) obb.halfExtents.field_1351);
        Vector3f az = new Vector3f((float) obb.axisZ.field_1352, (float) obb.axisZ.field_1351, (float) obb.axisZ.field_1350)
            .mul((float) obb.halfExtents.field_1350);

        Vector3f p000 = new Vector3f(ax).negate().sub(ay).sub(az);
        Vector3f p001 = new Vector3f(ax).negate().sub(ay).add(az);
        Vector3f p010 = new Vector3f(ax).negate().add(ay).sub(az);
        Vector3f p011 = new Vector3f(ax).negate().add(ay).add(az);
        // Equals ax - ay - az, the same sign pattern the neighbouring corners use.
        Vector3f p100 = new Vector3f(ax).add(new Vector3f(ay).negate()).sub(az);
        Vector3f p101 = new Vector3f(ax).sub(ay).add(az);
        Vector3f p110 = new Vector3f(ax).add(ay).sub(az);
        Vector3f p111 = new Vector3f(ax).add(ay).add(az);

        drawQuad(consumer, matrix, p001, p101, p111, p011, r, g, b, a);
        drawQuad(consumer, matrix, p010, p110, p100, p000, r, g, b, a);
        drawQuad(consumer, matrix, p011, p111, p110, p010, r, g, b, a);
        drawQuad(consumer, matrix, p000, p100, p101, p001, r, g, b, a);
        drawQuad(consumer, matrix, p000, p001, p011, p010, r, g, b, a);
        drawQuad(consumer, matrix, p101, p100, p110, p111, r, g, b, a);
    }

    /**
     * Shortcut to the overload below with alpha 255.
     */
    private static void drawFilledCone(class_4588 consumer, Matrix4f matrix, float x, float y, float z, Quaternionf rotation, float height, float radius, int r, int g, int b) {
        drawFilledCone(consumer, matrix, x, y, z, rotation, height, radius, r, g, b, 255);
    }

    /**
     * Builds a square-based pyramid: base corners at ±radius in the first and third coordinates
     * and the tip at height along the second. The shape is rotated by rotation and then moved to
     * (x,y,z), so the base sits on that point and the tip points along the rotated axis. Four
     * sides go out as padded triangles plus one base quad, 20 vertices in all. Example: radius
     * 0.06 and height 0.15 give a 0.12-wide base.
     */
    private static void drawFilledCone(class_4588 consumer, Matrix4f matrix, float x, float y, float z, Quaternionf rotation, float height, float radius, int r, int g, int b, int a) {
        // Define cone vertices
        Vector3f tip = new Vector3f(0, height, 0);
        Vector3f c1 = new Vector3f(-radius, 0, -radius);
        Vector3f c2 = new Vector3f(radius, 0, -radius);
        Vector3f c3 = new Vector3f(radius, 0, radius);
        Vector3f c4 = new Vector3f(-radius, 0, radius);
        
        // Rotate vertices
        tip.rotate(rotation);
        c1.rotate(rotation);
        c2.rotate(rotation);
        c3.rotate(rotation);
        c4.rotate(rotation);

        // Translate vertices
        tip.add(x, y, z);
        c1.add(x, y, z);
        c2.add(x, y, z);
        c3.add(x, y, z);
        c4.add(x, y, z);

        drawTriangleQuad(consumer, matrix, c1, c2, tip, r, g, b, a);
        drawTriangleQuad(consumer, matrix, c2, c3, tip, r, g, b, a);
        drawTriangleQuad(consumer, matrix, c3, c4, tip, r, g, b, a);
        drawTriangleQuad(consumer, matrix, c4, c1, tip, r, g, b, a);

        // Base
        int light = 15728880;
        consumer.method_22918(matrix, c1.x, c1.y, c1.z).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, c4.x, c4.y, c4.z).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, c3.x, c3.y, c3.z).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, c2.x, c2.y, c2.z).method_1336(r, g, b, a).method_60803(light);
    }

    /**
     * Shortcut to the overload below with alpha 255.
     */
    private static void drawTriangleQuad(class_4588 consumer, Matrix4f matrix, Vector3f v1, Vector3f v2, Vector3f v3, int r, int g, int b) {
        drawTriangleQuad(consumer, matrix, v1, v2, v3, r, g, b, 255);
    }

    /**
     * Sends a triangle as a four-vertex group by repeating v3.
     */
    private static void drawTriangleQuad(class_4588 consumer, Matrix4f matrix, Vector3f v1, Vector3f v2, Vector3f v3, int r, int g, int b, int a) {
        int light = 15728880;
        consumer.method_22918(matrix, v1.x, v1.y, v1.z).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, v2.x, v2.y, v2.z).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, v3.x, v3.y, v3.z).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, v3.x, v3.y, v3.z).method_1336(r, g, b, a).method_60803(light); // Degenerate to close
    }

    /**
     * Emits one four-vertex group in the given order; that order sets the face's winding.
     */
    private static void drawQuad(class_4588 consumer, Matrix4f matrix, 
                                 Vector3f v1, Vector3f v2, Vector3f v3, Vector3f v4, 
                                 int r, int g, int b, int a) {
        int light = 15728880;
        consumer.method_22918(matrix, v1.x, v1.y, v1.z).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, v2.x, v2.y, v2.z).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, v3.x, v3.y, v3.z).method_1336(r, g, b, a).method_60803(light);
        consumer.method_22918(matrix, v4.x, v4.y, v4.z).method_1336(r, g, b, a).method_60803(light);
    }
}
