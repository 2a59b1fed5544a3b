package com.zenridor.mannequin.client.ui.components.pose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Stack-based vertical layout cursor for the pose sidebar.
 *
 * <p>All vertical sizes are expressed in GUI pixels.
 */
@Environment(EnvType.CLIENT)
public final class PoseSidebarLayout {
    public static final int SIDEBAR_WIDTH = 186;
    public static final int SIDEBAR_SCROLL_TOP = 55;

    /** Content width for sidebar rows. */
    public static final int CONTENT_WIDTH = 166;

    /** Section heading positions. */
    public static final int SECTION_TITLE_X = 20;
    public static final int SECTION_TITLE_OFFSET = 14;
    public static final int SECTION_HEADER_GAP = 10;
    public static final int SECTION_GAP = 10;

    /** Standard widget heights (pixels). */
    public static final int CONTROL_HEIGHT = 20;

    public static final int FIELD_HEIGHT = 16;
    public static final int ROW_GAP = 2;

    public static final int AXIS_LABEL_WIDTH = 12;
    public static final int AXIS_RESET_BUTTON_SIZE = 16;
    public static final int AXIS_RESET_GAP = 4;
    public static final int SNAP_TOGGLE_WIDTH = 110;
    public static final int SNAP_FIELD_GAP = 4;
    public static final int EQUIP_BUTTON_WIDTH = 96;
    public static final int EQUIP_BUTTON_HEIGHT = 20;
    public static final int EQUIP_ROW_GAP = 25;
    public static final int EQUIP_HAND_OFFSET = 110;

    private final int sidebarX;
    /**
     * Only the advance and section methods move this. None of them reset it.
     */
    private int cursorY;

    public PoseSidebarLayout(int sidebarX, int startY) {
        this.sidebarX = sidebarX;
        this.cursorY = startY;
    }

    /** Opens a new titled section. Returns the Y coordinate where content should begin. */
    public int beginSection() {
        // The gap is added before returning, so content starts below the section header.
        cursorY += SECTION_HEADER_GAP;
        return cursorY;
    }

    /** Ends the current section, adding inter-section spacing. */
    public void endSection() {
        cursorY += SECTION_GAP;
    }

    /** Advances cursor past a standard-height control row. */
    public void advanceControlRow() {
        cursorY += CONTROL_HEIGHT + ROW_GAP;
    }

    /** Advances cursor past a compact field row. */
    public void advanceFieldRow() {
        // The row is 16 + 2 = 18 pixels, compared with 22 for a control row.
        cursorY += FIELD_HEIGHT + ROW_GAP;
    }

    /** Advances cursor by a custom pixel amount. */
    public void advance(int pixels) {
        cursorY += pixels;
    }

    /** Current Y position of the cursor. */
    public int currentY() {
        return cursorY;
    }

    // ------------------------------------------------------------------
    // Content geometry accessors
    // ------------------------------------------------------------------

    /** X position for content widgets (section title, full-width controls). */
    public int contentX() {
        return sidebarX;
    }

    /** Width for content widgets (section title, full-width controls). */
    public int contentWidth() {
        return CONTENT_WIDTH;
    }

    /** Width of a rotation control, leaving room for its reset button. */
    public int rotationControlWidth() {
        // This gives 166 − 16 − 4 = 146.
        return contentWidth() - AXIS_RESET_BUTTON_SIZE - AXIS_RESET_GAP;
    }

    /** X position for the reset button placed right after a rotation control. */
    public int axisResetX() {
        // This gives sidebarX + 150. The 16-wide button then ends exactly at the 166-pixel content
        // edge.
        return sidebarX + rotationControlWidth() + AXIS_RESET_GAP;
    }

    /** X for translation/scale text fields (inset past the axis label). */
    public int translationFieldX() {
        return sidebarX + AXIS_LABEL_WIDTH;
    }

    /** Width for translation/scale text fields. */
    public int translationFieldWidth() {
        // This gives 166 − 12 − 16 − 4 = 134.
        return contentWidth() - AXIS_LABEL_WIDTH - AXIS_RESET_BUTTON_SIZE - AXIS_RESET_GAP;
    }

    /** X position for the reset button placed right after a translation/scale text field. */
    public int translationResetX() {
        // This gives sidebarX + 12 + 134 + 4 = sidebarX + 150, the same column as the rotation
        // reset button.
        return translationFieldX() + translationFieldWidth() + AXIS_RESET_GAP;
    }

    /** Snap-value field position in the rotation snap row. */
    public int snapFieldX() {
        return sidebarX + SNAP_TOGGLE_WIDTH + SNAP_FIELD_GAP;
    }

    /** Width of the snap-value text field. */
    public int snapFieldWidth() {
        // This gives 166 − 110 − 4 = 52, which ends the field flush at sidebarX + 166.
        return contentWidth() - SNAP_TOGGLE_WIDTH - SNAP_FIELD_GAP;
    }
}
