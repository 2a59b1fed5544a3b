package com.zenridor.mannequin.client.ui.components.pose;

import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.GizmoInteractionHandler;
import com.zenridor.mannequin.client.PoseScreen;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.ui.components.shared.GuiTextures;
import com.zenridor.mannequin.entity.PoseableEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_357;

/**
 * A slider widget that can be edited by the user.
 * 
 * It supports both rotation and scale values.
 * 
 * The slider can be in "rotation" mode or "scale" mode.
 * 
 * In rotation mode, the slider value can be any value between -180 and 180
 * degrees.
 * 
 * In scale mode, the slider value can be any value between 0.1 and 5.0.
 */
@Environment(EnvType.CLIENT)
public class EditableSlider extends class_357 {
    private static final class_2960 SLIDER_TEXTURE = texture("slider.png");
    private static final class_2960 SLIDER_HIGHLIGHTED_TEXTURE = texture("slider_highlighted.png");
    private static final class_2960 HANDLE_TEXTURE = texture("slider_handle.png");
    private static final class_2960 HANDLE_HIGHLIGHTED_TEXTURE = texture("slider_handle_highlighted.png");
    private static final int TEXTURE_WIDTH = 200;
    private static final int TEXTURE_HEIGHT = 20;
    private static final int HANDLE_WIDTH = 8;
    private static final int HANDLE_VERTICAL_OVERHANG = 2;
    private static final int SLICE_LEFT = 4;
    private static final int SLICE_RIGHT = 4;
    private static final int SLICE_TOP = 4;
    private static final int SLICE_BOTTOM = 4;
    private final PoseableEntity entity;
    private final PoseScreen poseScreen;
    private final int axisOffset;
    private final String label;
    private final boolean isScale;
    private boolean dragUndoTransactionActive = false;

    /// Creates a new editable slider widget.
    ///
    /// @param entity     The entity being edited.
    /// @param poseScreen The pose screen.
    /// @param x          The x position of the slider.
    /// @param y          The y position of the slider.
    /// @param width      The width of the slider.
    /// @param height     The height of the slider.
    /// @param label      The label text for the slider.
    /// @param axisOffset The axis offset within the current part.
    /// @param isScale    Whether this is a scale slider.
    public EditableSlider(PoseableEntity entity, PoseScreen poseScreen, int x, int y, int width, int height,
            String label, int axisOffset, boolean isScale) {
        super(x, y, width, height, class_2561.method_30163(label), 0.0);
        this.entity = entity;
        this.poseScreen = poseScreen;
        this.label = label;
        this.axisOffset = axisOffset;
        this.isScale = isScale;
        updateValueFromEntity();
    }

    private static class_2960 texture(String fileName) {
        return GuiTextures.texture(fileName);
    }

    /// Updates the slider value from the entity's current state.
    public void updateValueFromEntity() {
        if (isScale) {
            float currentScale = entity.getPoseScale();
            // Maps the scale range 0.1 to 5.0 onto 0 to 1. For example, a scale of 1.0 gives 0.9 /
            // 4.9 ≈ 0.184. Values outside the range are clamped.
            double startValue = (currentScale - 0.1f) / 4.9f;
            this.field_22753 = class_3532.method_15350(startValue, 0.0, 1.0);
        } else {
            int globalIndex = getDataIndexForCurrentPart(axisOffset);
            if (globalIndex < 0) {
                // This part has no data index for this axis, so the handle is centred. A value of
                // 0.5 reads as 0°. The label is still refreshed before returning.
                this.field_22753 = 0.5;
                this.method_25346();
                return;
            }
            float currentRadians = entity.getPoseData(globalIndex);

            // Convert from radians (-π to π) to slider value (0-1)
            double startValue = (currentRadians + 3.14159f) / 6.28318f;
            this.field_22753 = class_3532.method_15350(startValue, 0.0, 1.0);
        }
        this.method_25346();
    }

    /// Gets the pose data index for the current part and axis.
    ///
    /// @param axis The axis to get the index for.
    /// @return The pose data index for the current part.
    private int getDataIndexForCurrentPart(int axis) {
        PoseRig rig = PoseRigs.forEntity(entity);
        int currentPartIndex = this.poseScreen.getCurrentPartIndex();

        // This can be negative when the rig has no entry for the part and axis. Every caller
        // checks for that.
        return rig.toDataIndex(currentPartIndex, axis);
    }

    @Override
    protected void method_25346() {
        if (isScale) {
            float val = (float) (field_22753 * 4.9f + 0.1f);
            method_25355(class_2561.method_30163(String.format("%s: %.2fx", label, val)));
        } else {
            // This is the inverse of the radians mapping. For example, 0.75 gives 1.5708 rad,
            // which is 90°. The int cast truncates toward zero, so 89.99 shows as 89.
            int degrees = (int) Math.toDegrees(field_22753 * 6.28318f - 3.14159f);
            method_25355(class_2561.method_30163(label + ": " + degrees + "°"));
        }
    }

    @Override
    protected void method_25344() {
        if (isScale) {
            float val = (float) (field_22753 * 4.9f + 0.1f);
            // Scale changes go only to the drag preview. They are committed when the mouse is
            // released.
            GizmoInteractionHandler.updateScaleDragPreview(entity, val);
        } else {
            float radians = (float) (field_22753 * 6.28318f - 3.14159f);
            // Snapping happens before the delta is computed, so the stored angle lands on a snap
            // step.
            radians = ClientPoseState.snapRotationRadians(radians);
            int dynamicIndex = getDataIndexForCurrentPart(axisOffset);
            if (dynamicIndex < 0) {
                return;
            }
            // The snapshot is taken before every rotation change, inside the transaction opened
            // when the slider is clicked.
            ClientPoseState.captureUndoSnapshot();
            float current = entity.getPoseData(dynamicIndex);
            // applyRotation takes a delta, so the current angle is subtracted to reach the
            // absolute target.
            ClientPoseState.applyRotation(axisOffset, radians - current);
        }
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // This guard stops a repeated or double click from opening a second transaction. The flag
        // is cleared only on release.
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
        // Super runs first so field_22753 holds the final value before the commit below.
        boolean result = super.method_25406(click);
        if (dragUndoTransactionActive) {
            if (isScale) {
                // The final value is pushed again so the commit uses the release position, not the
                // last drag update.
                float val = (float) (field_22753 * 4.9f + 0.1f);
                GizmoInteractionHandler.updateScaleDragPreview(entity, val);
                GizmoInteractionHandler.commitScaleDragPreview();
                GizmoInteractionHandler.clearScaleDragPreview();
            }
            dragUndoTransactionActive = false;
            ClientPoseState.endUndoTransaction();
        }
        return result;
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        boolean highlighted = this.dragUndoTransactionActive;
        // Alpha from field_22765 is scaled to 0–255 and placed in the top byte. The lower 24 bits
        // are white: 1.0 gives opaque white.
        int color = class_3532.method_15386(this.field_22765 * 255.0f) << 24 | 16777215;
        class_2960 sliderTexture = highlighted ? SLIDER_HIGHLIGHTED_TEXTURE : SLIDER_TEXTURE;
        class_2960 handleTexture = this.method_25367() ? HANDLE_HIGHLIGHTED_TEXTURE : HANDLE_TEXTURE;

        GuiTextures.drawNineSliced(
                context,
                sliderTexture,
                this.method_46426(),
                this.method_46427(),
                this.method_25368(),
                this.method_25364(),
                TEXTURE_WIDTH,
                TEXTURE_HEIGHT,
                SLICE_LEFT,
                SLICE_TOP,
                SLICE_RIGHT,
                SLICE_BOTTOM,
                color);

        // The handle moves over the width minus HANDLE_WIDTH, so at 1.0 its right edge meets the
        // bar's. For example, a width of 146 at 0.5 puts it at x + 69.
        int handleX = this.method_46426() + (int) (this.field_22753 * (this.method_25368() - HANDLE_WIDTH));
        GuiTextures.drawNineSliced(
                context,
                handleTexture,
                handleX,
                this.method_46427() - HANDLE_VERTICAL_OVERHANG,
                HANDLE_WIDTH,
                this.method_25364() + (2 * HANDLE_VERTICAL_OVERHANG),
                8,
                TEXTURE_HEIGHT,
                3,
                3,
                4,
                4,
                color);

        class_310 client = class_310.method_1551();
        int textColor = this.field_22763 ? -1 : -6250336;
        context.method_27534(
                client.field_1772,
                this.method_25369(),
                this.method_46426() + this.method_25368() / 2,
                this.method_46427() + (this.method_25364() - 8) / 2,
                textColor);
    }

    /// Updates the slider widget.
    public void tick() {
        // While dragging, the value is not re-read from the entity, so the handle stays where the
        // user holds it. The same applies while method_49606 is true.
        if (dragUndoTransactionActive) {
            return;
        }
        if (!this.method_49606()) {
            this.updateValueFromEntity();
        }
    }
}
