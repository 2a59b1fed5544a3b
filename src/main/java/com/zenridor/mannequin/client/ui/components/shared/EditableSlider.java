/*
 * Slider bound to one value of a poseable entity: either its overall pose scale, mapped from 0..1
 * to 0.1..5.0, or one rotation axis of the part selected in the PoseScreen, mapped to roughly
 * -π..π radians. While dragging, scale changes go only to a preview through
 * GizmoInteractionHandler and are committed and sent to the server in a PosePayload on release.
 * Rotation changes, by contrast, are applied at once through ClientPoseState as deltas from the
 * current pose value. A press opens an undo transaction that the release closes, and tick resyncs
 * from the entity only outside a drag and when method_49606 is false.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.GizmoInteractionHandler;
import com.zenridor.mannequin.client.PoseScreen;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.PosePayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_3532;
import net.minecraft.class_357;

/**
 * An interactive slider for precise rotation or scale editing of the
 * currently selected part.
 */
@Environment(EnvType.CLIENT)
public class EditableSlider extends class_357 {
    private final PoseableEntity entity;
    private final PoseScreen poseScreen;
    /**
     * Axis number passed to the rig and to applyRotation; scale sliders never use it.
     */
    private final int axisOffset;
    private final String label;
    private final boolean isScale;
    /**
     * True from press to release; stops tick from overwriting the value mid-drag and makes release
     * close only transactions this slider opened.
     */
    private boolean dragUndoTransactionActive = false;

    public EditableSlider(PoseableEntity entity, PoseScreen poseScreen, int x, int y, int width, int height, String label, int axisOffset, boolean isScale) {
        super(x, y, width, height, class_2561.method_30163(label), 0.0);
        this.entity = entity;
        this.poseScreen = poseScreen;
        this.label = label;
        this.axisOffset = axisOffset;
        this.isScale = isScale;

        // Sync on construction so the slider starts at the entity's value instead of the 0.0 given
        // to super.
        updateValueFromEntity();
    }

    public void updateValueFromEntity() {
        if (isScale) {
            // Handle the universal scale value
            float currentScale = entity.getPoseScale();
            // Example: scale 2.55 gives (2.55 - 0.1) / 4.9 = 0.5; values outside 0.1..5.0 are
            // clamped to the slider ends.
            double startValue = (currentScale - 0.1F) / 4.9F; // 0.1 -> 0.0, 5.0 -> 1.0
            this.field_22753 = class_3532.method_15350(startValue, 0.0, 1.0);
        } else {
            int globalIndex = getDataIndexForCurrentPart(axisOffset);
            // A negative index means the rig has no data slot for this part and axis; the slider
            // is centred, which reads as 0°.
            if (globalIndex < 0) {
                this.field_22753 = 0.5;
                this.method_25346();
                return;
            }
            float currentRadians = entity.getPoseData(globalIndex);
            // Normalize from [-PI, PI] to [0, 1] for the slider
            double startValue = (currentRadians + 3.14159F) / 6.28318F;
            this.field_22753 = class_3532.method_15350(startValue, 0.0, 1.0);
        }
        this.method_25346();
    }

    /**
     * The index depends on the part currently selected in the PoseScreen, so it is looked up on
     * each use rather than cached.
     */
    private int getDataIndexForCurrentPart(int axis) {
        PoseRig rig = PoseRigs.forEntity(entity);
        int currentPartIndex = poseScreen.getCurrentPartIndex();
        return rig.toDataIndex(currentPartIndex, axis);
    }

    @Override
    protected void method_25346() {
        // Update display text when value changes
        if (isScale) {
            // Position 0.5 shows 2.55x, using the same mapping as the drag and release code.
            float val = (float)(this.field_22753 * 4.9f + 0.1f);
            this.method_25355(class_2561.method_30163(String.format("%s: %.2fx", label, val)));
        } else {
            // The cast truncates toward zero, so 0.75 shows 89°, as the constants put the result
            // just under π/2.
            int degrees = (int)Math.toDegrees((this.field_22753 * 6.28318F) - 3.14159F);
            this.method_25355(class_2561.method_30163(label + ": " + degrees + "°"));
        }
    }

    @Override
    protected void method_25344() {
        // Applies the slider value while dragging
        if (isScale) {
            float val = (float)(this.field_22753 * 4.9f + 0.1f);
            // Only a preview here; the entity and server get the scale on release.
            GizmoInteractionHandler.updateScaleDragPreview(entity, val);
        } else {
            float radians = (float)((this.field_22753 * 6.28318F) - 3.14159F);
            // Apply angle snapping
            radians = ClientPoseState.snapRotationRadians(radians);

                int dynamicIndex = this.getDataIndexForCurrentPart(this.axisOffset);
                if (dynamicIndex < 0) return; // non-articulated part; ignore input
            // Apply delta from current pose value.
            ClientPoseState.captureUndoSnapshot();
            float current = this.entity.getPoseData(dynamicIndex);
            // applyRotation takes a change, not a target, so the difference is passed; a target of
            // 0.5 with 0.2 stored applies 0.3.
            ClientPoseState.applyRotation(this.axisOffset, radians - current);
        }
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // Guard stops a second press from opening a nested transaction.
        if (!dragUndoTransactionActive) {
            ClientPoseState.beginUndoTransaction();
            dragUndoTransactionActive = true;
        }
        if (isScale) {
            GizmoInteractionHandler.beginScaleDragPreview(entity);
        }
        super.method_25348(click, doubled);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Base release handling runs first, and the commit below then reads the final slider
        // position.
        boolean result = super.method_25406(click);
        if (dragUndoTransactionActive) {
            // If this was a scale slider, finalize the change and send to server
            if (isScale) {
                float val = (float)(this.field_22753 * 4.9f + 0.1f);
                ClientPoseState.captureUndoSnapshot();
                this.entity.setPoseScale(val);
                // The payload carries the entity id, -1 in place of a data index, and the new
                // scale.
                ClientPlayNetworking.send(new PosePayload(this.entity.method_5628(), -1, val));
                GizmoInteractionHandler.clearScaleDragPreview();
            }
            dragUndoTransactionActive = false;
            // Closed for rotation sliders too, grouping all drag steps into one undoable change.
            ClientPoseState.endUndoTransaction();
        }
        return result;
    }

    public void tick() {
        if (dragUndoTransactionActive) return;
        // Outside a drag, resync so changes made elsewhere or a new part selection show up.
        if (!this.method_49606()) {
            updateValueFromEntity();
        }
    }
}
