/*
 * A numeric field that changes either by dragging sideways or by typing. A press arms both a drag
 * and a text edit. Once horizontal movement passes a threshold, the edit becomes a drag: the
 * cursor is hidden and pinned at the press point, and the value is recomputed from the value at
 * press time plus the total distance. Typed text is committed on Enter or on loss of focus, and
 * reverted on Escape. Every change goes through applyRequestedValue, which normalizes, clamps,
 * lets onChanged adjust the result, then normalizes, clamps and formats again.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleUnaryOperator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class DragNumericInputWidget extends class_339 {
    private static final class_2960 FIELD_TEXTURE = class_2960.method_60655("minecraft", "textures/gui/sprites/widget/text_field.png");
    private static final class_2960 FIELD_HIGHLIGHTED_TEXTURE = class_2960.method_60655("minecraft", "textures/gui/sprites/widget/text_field_highlighted.png");
    private static final int TEXTURE_WIDTH = 200;
    private static final int TEXTURE_HEIGHT = 20;
    private static final int SLICE = 4;
    /**
     * Horizontal movement a press must build up before it counts as a drag; smaller movement
     * leaves the field in text-editing mode.
     */
    private static final double DRAG_START_THRESHOLD = 2.0;
    /**
     * With snapping, 8 pixels of drag move the value by one snap step; for example, 24 pixels with
     * a step of 0.5 add 1.5.
     */
    private static final double SNAP_DRAG_PIXELS_PER_STEP = 8.0;

    private final class_327 textRenderer;
    private final double minValue;
    private final double maxValue;
    /**
     * Change in value per pixel of drag, used only when no positive snap step is supplied.
     */
    private final double dragStepPerPixel;
    private final DoubleSupplier snappedDragStep;
    /**
     * Optional and applied before every clamp; null leaves values unchanged.
     */
    private final DoubleUnaryOperator valueNormalizer;
    private final int decimals;
    /**
     * Receives the clamped requested value, and its return value becomes the new value after
     * another normalize and clamp, so it can adjust or replace a change.
     */
    private final DoubleUnaryOperator onChanged;
    private final Runnable onEditStarted;
    private final Runnable onEditFinished;
    /**
     * When these text-edit callbacks are null, commitText falls back to onEditStarted and
     * onEditFinished.
     */
    private final Runnable onTextEditStarted;
    private final Runnable onTextEditFinished;
    private double value;
    /**
     * Display and edit buffer; it is reformatted from value after each applied change and may hold
     * partial input while typing.
     */
    private String text = "";
    private boolean textEditing;
    /**
     * Set on press so that the first typed character or backspace clears the shown value instead
     * of appending to it.
     */
    private boolean replaceOnNextChar;
    private boolean dragging;
    /**
     * dragging means the button is held after a press on this widget; dragStarted means the
     * threshold was passed and drag mode is active.
     */
    private boolean dragStarted;
    private boolean cursorCaptured;
    /**
     * Mode saved by captureCursor and restored by releaseCursor.
     */
    private int previousCursorMode = GLFW.GLFW_CURSOR_NORMAL;
    /**
     * Press position in the click's own coordinates, compared with later mouse positions while the
     * cursor is captured.
     */
    private double lockedScreenX;
    private double lockedScreenY;
    /**
     * The same position multiplied by the window's method_4495 value, in the form passed to
     * glfwSetCursorPos.
     */
    private double lockedCursorX;
    private double lockedCursorY;
    /**
     * Movement summed only before the threshold is reached.
     */
    private double pendingDragDistance;
    /**
     * Movement summed since the drag started; the value is always rebuilt as dragStartValue plus a
     * function of this total, so per-event rounding does not accumulate.
     */
    private double totalDragDistance;
    private double dragStartValue;
    private int textColor = -1;

    public DragNumericInputWidget(class_327 textRenderer, int x, int y, int width, int height, class_2561 message, double minValue, double maxValue, double initialValue, double dragStepPerPixel, int decimals, DoubleUnaryOperator onChanged, Runnable onEditStarted, Runnable onEditFinished) {
        this(textRenderer, x, y, width, height, message, minValue, maxValue, initialValue, dragStepPerPixel, null, decimals, onChanged, onEditStarted, onEditFinished);
    }

    public DragNumericInputWidget(class_327 textRenderer, int x, int y, int width, int height, class_2561 message, double minValue, double maxValue, double initialValue, double dragStepPerPixel, DoubleSupplier snappedDragStep, int decimals, DoubleUnaryOperator onChanged, Runnable onEditStarted, Runnable onEditFinished) {
        this(textRenderer, x, y, width, height, message, minValue, maxValue, initialValue, dragStepPerPixel, snappedDragStep, null, decimals, onChanged, onEditStarted, onEditFinished, null, null);
    }

    public DragNumericInputWidget(class_327 textRenderer, int x, int y, int width, int height, class_2561 message, double minValue, double maxValue, double initialValue, double dragStepPerPixel, DoubleSupplier snappedDragStep, DoubleUnaryOperator valueNormalizer, int decimals, DoubleUnaryOperator onChanged, Runnable onEditStarted, Runnable onEditFinished) {
        this(textRenderer, x, y, width, height, message, minValue, maxValue, initialValue, dragStepPerPixel, snappedDragStep, valueNormalizer, decimals, onChanged, onEditStarted, onEditFinished, null, null);
    }

    public DragNumericInputWidget(class_327 textRenderer, int x, int y, int width, int height, class_2561 message, double minValue, double maxValue, double initialValue, double dragStepPerPixel, DoubleSupplier snappedDragStep, int decimals, DoubleUnaryOperator onChanged, Runnable onEditStarted, Runnable onEditFinished, Runnable onTextEditStarted, Runnable onTextEditFinished) {
        this(textRenderer, x, y, width, height, message, minValue, maxValue, initialValue, dragStepPerPixel, snappedDragStep, null, decimals, onChanged, onEditStarted, onEditFinished, onTextEditStarted, onTextEditFinished);
    }

    /**
     * The other constructors delegate here with null for whatever they omit. Negative decimals
     * become 0, and the initial value is applied with force so it skips the editing check while
     * still being normalized, clamped and formatted.
     */
    public DragNumericInputWidget(class_327 textRenderer, int x, int y, int width, int height, class_2561 message, double minValue, double maxValue, double initialValue, double dragStepPerPixel, DoubleSupplier snappedDragStep, DoubleUnaryOperator valueNormalizer, int decimals, DoubleUnaryOperator onChanged, Runnable onEditStarted, Runnable onEditFinished, Runnable onTextEditStarted, Runnable onTextEditFinished) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.dragStepPerPixel = dragStepPerPixel;
        this.snappedDragStep = snappedDragStep;
        this.valueNormalizer = valueNormalizer;
        this.decimals = Math.max(0, decimals);
        this.onChanged = onChanged;
        this.onEditStarted = onEditStarted;
        this.onEditFinished = onEditFinished;
        this.onTextEditStarted = onTextEditStarted;
        this.onTextEditFinished = onTextEditFinished;
        this.setValue(initialValue, true);
    }

    public DragNumericInputWidget setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public void setValue(double value) {
        this.setValue(value, false);
    }

    /**
     * Without force, outside updates are ignored while the user drags, types or simply has focus,
     * so they cannot overwrite an edit in progress.
     */
    public void setValue(double value, boolean force) {
        if (!force && this.isEditing()) {
            return;
        }
        this.value = this.clamp(this.normalize(value));
        this.text = format(this.value);
    }

    public double getValue() {
        return value;
    }

    public boolean isEditing() {
        return dragging || textEditing || this.method_25370();
    }

    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        int textureColor = GuiTextures.withAlpha(field_22763 ? -1 : -5592406, field_22765);
        GuiTextures.drawNineSliced(context, this.method_25367() ? FIELD_HIGHLIGHTED_TEXTURE : FIELD_TEXTURE, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), TEXTURE_WIDTH, TEXTURE_HEIGHT, SLICE, SLICE, SLICE, SLICE, textureColor);

        // Trims the text to the inner width (width minus 8, never below SLICE) before drawing it
        // centred on textX.
        String visibleText = textRenderer.method_27523(text, Math.max(SLICE, this.method_25368() - 8));
        int textX = this.method_46426() + this.method_25368() / 2;
        int textY = this.method_46427() + Math.round((this.method_25364() - textRenderer.field_2000) / 2.0f);
        int color = GuiTextures.withAlpha(field_22763 ? textColor : -5592406, field_22765);
        context.method_25300(textRenderer, visibleText, textX, textY, color);

        // The caret blinks in 300 ms phases and is drawn only while text editing and focused.
        if (textEditing && this.method_25370() && (System.currentTimeMillis() / 300L & 1L) == 0L) {
            // Places the caret just past the right edge of the centred text, but no further than
            // SLICE pixels inside the right border.
            int cursorX = Math.min(this.method_46426() + this.method_25368() - SLICE, textX + textRenderer.method_1727(visibleText) / 2 + 1);
            context.method_25294(cursorX, textY - 1, cursorX + 1, textY + textRenderer.field_2000 + 1, color);
        }
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // A press focuses the widget and arms both drag and text mode; method_25403 decides which
        // one wins.
        this.method_25365(true);
        dragging = true;
        dragStarted = false;
        pendingDragDistance = 0.0;
        totalDragDistance = 0.0;
        dragStartValue = value;
        // Records the press point now, so a captured drag can measure from it and warp the cursor
        // back to it.
        rememberCursorLockPosition(click);
        textEditing = true;
        replaceOnNextChar = true;
    }

    private void rememberCursorLockPosition(class_11909 click) {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_22683() == null) {
            return;
        }
        lockedScreenX = click.comp_4798();
        lockedScreenY = click.comp_4799();
        double scale = client.method_22683().method_4495();
        lockedCursorX = click.comp_4798() * scale;
        lockedCursorY = click.comp_4799() * scale;
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (field_22763 && field_22764 && dragging) {
            // Before the drag starts, only horizontal movement counts: moves of 1 and then 1.5
            // reach 2.5 and start it, while vertical movement never does.
            if (!dragStarted) {
                pendingDragDistance += deltaX;
            }
            if (!dragStarted && Math.abs(pendingDragDistance) < DRAG_START_THRESHOLD) {
                return true;
            }
            // The move that crosses the threshold only switches modes: it drops text editing,
            // captures the cursor and fires onEditStarted, but adds no distance, so the value
            // starts changing on the next move.
            if (!dragStarted) {
                dragStarted = true;
                textEditing = false;
                replaceOnNextChar = false;
                totalDragDistance = 0.0;
                captureCursor();
                if (onEditStarted != null) {
                    onEditStarted.run();
                }
                return true;
            }
            totalDragDistance += getDragDelta(click, deltaX);
            applyRequestedValue(getDragRequestedValue());
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // The release is reported as handled whenever this widget had the press.
        boolean wasDragging = dragging;
        dragging = false;
        // onEditFinished runs only for presses that turned into drags, matching the onEditStarted
        // call.
        if (dragStarted && onEditFinished != null) {
            onEditFinished.run();
        }
        if (dragStarted) {
            releaseCursor();
            text = format(value);
            dragStarted = false;
            this.method_25365(false);
        } else if (wasDragging && !textEditing) {
            this.method_25365(false);
        }
        pendingDragDistance = 0.0;
        totalDragDistance = 0.0;
        return wasDragging || super.method_25406(click);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Keys are handled only while field_22763 and field_22764 are set, text editing is active
        // and the widget has focus.
        if (!field_22763 || !field_22764 || !textEditing || !this.method_25370()) {
            return false;
        }

        int key = input.comp_4795();
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            // Backspace straight after a press clears the whole shown value.
            if (replaceOnNextChar) {
                text = "";
                replaceOnNextChar = false;
            } else if (!text.isEmpty()) {
                text = text.substring(0, text.length() - 1);
            }
            return true;
        }

        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter commits first; because textEditing is already false when method_25365(false)
            // runs, the commit is not repeated there.
            commitText();
            textEditing = false;
            this.method_25365(false);
            return true;
        }

        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape restores the text from value without running any callback.
            text = format(value);
            textEditing = false;
            this.method_25365(false);
            return true;
        }

        return false;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!field_22763 || !field_22764 || !textEditing || !this.method_25370() || !input.method_74227()) {
            return false;
        }

        String raw = input.method_74226();
        // Accepts only single-character input that is a digit, minus, dot or comma.
        if (raw.length() != 1) {
            return false;
        }
        char ch = raw.charAt(0);
        if (!Character.isDigit(ch) && ch != '-' && ch != '.' && ch != ',') {
            return false;
        }

        // The clearing happens before the sign check, so a minus can begin a replacement.
        if (replaceOnNextChar) {
            text = "";
            replaceOnNextChar = false;
        }

        // A minus is allowed only as the first character, and only when minValue is below zero.
        if (ch == '-' && (!text.isEmpty() || minValue >= 0.0)) {
            return false;
        }
        // Allows one decimal separator, or none when decimals is 0; a comma is stored as a dot so
        // Double.parseDouble can read it.
        if ((ch == '.' || ch == ',') && (decimals == 0 || text.contains(".") || text.contains(","))) {
            return false;
        }

        text += ch == ',' ? '.' : ch;
        return true;
    }

    @Override
    public void method_25365(boolean focused) {
        // Losing focus ends every mode: pending text is committed, the cursor is released, and
        // onEditFinished fires if a drag had started, so a drag cut short by unfocusing still
        // pairs its start callback.
        if (!focused && this.method_25370()) {
            if (textEditing) {
                commitText();
            }
            textEditing = false;
            dragging = false;
            releaseCursor();
            if (dragStarted && onEditFinished != null) {
                onEditFinished.run();
            }
            dragStarted = false;
            pendingDragDistance = 0.0;
            totalDragDistance = 0.0;
        }
        super.method_25365(focused);
    }

    private void captureCursor() {
        // Guards against a second capture, which would overwrite previousCursorMode with the
        // hidden mode.
        if (cursorCaptured) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_22683() == null) {
            return;
        }
        long handle = client.method_22683().method_4490();
        previousCursorMode = GLFW.glfwGetInputMode(handle, GLFW.GLFW_CURSOR);
        GLFW.glfwSetInputMode(handle, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        lockCursorAtStart(client);
        cursorCaptured = true;
    }

    private void releaseCursor() {
        if (!cursorCaptured) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client != null && client.method_22683() != null) {
            GLFW.glfwSetInputMode(client.method_22683().method_4490(), GLFW.GLFW_CURSOR, previousCursorMode);
            // Restores the saved mode and then puts the cursor back at the press point, so it
            // reappears where the drag began.
            lockCursorAtStart(client);
        }
        cursorCaptured = false;
    }

    private void lockCursorAtStart(class_310 client) {
        GLFW.glfwSetCursorPos(client.method_22683().method_4490(), lockedCursorX, lockedCursorY);
    }

    /**
     * While captured, the cursor is warped back to the press point after each read, so the
     * distance from lockedScreenX is the movement since the last event; a move reported at
     * lockedScreenX + 5 contributes 5. Without capture, the event's own delta is used.
     */
    private double getDragDelta(class_11909 click, double fallbackDeltaX) {
        if (!cursorCaptured) {
            return fallbackDeltaX;
        }

        double delta = click.comp_4798() - lockedScreenX;
        class_310 client = class_310.method_1551();
        if (client != null && client.method_22683() != null) {
            lockCursorAtStart(client);
        }
        return delta;
    }

    private double getDragRequestedValue() {
        // The snap step is read on every move, so it can change mid-drag; its sign is ignored, and
        // null or zero falls back to dragStepPerPixel.
        double snapStep = snappedDragStep == null ? 0.0 : Math.abs(snappedDragStep.getAsDouble());
        if (snapStep > 0.0) {
            return dragStartValue + totalDragDistance / SNAP_DRAG_PIXELS_PER_STEP * snapStep;
        }
        return dragStartValue + totalDragDistance * dragStepPerPixel;
    }

    private void commitText() {
        try {
            // The start and finish callbacks run around every commit, even when the text fails to
            // parse, because finish runs in finally.
            Runnable start = onTextEditStarted != null ? onTextEditStarted : onEditStarted;
            if (start != null) {
                start.run();
            }
            // Empty text, a lone "-" or "." throw NumberFormatException, which puts the formatted
            // current value back.
            applyRequestedValue(Double.parseDouble(text));
        } catch (NumberFormatException ignored) {
            text = format(value);
        } finally {
            Runnable finish = onTextEditFinished != null ? onTextEditFinished : onEditFinished;
            if (finish != null) {
                finish.run();
            }
        }
    }

    private void applyRequestedValue(double requestedValue) {
        double clamped = clamp(normalize(requestedValue));
        // onChanged may return a different value; that result is normalized and clamped again
        // before it is stored.
        double accepted = onChanged != null ? onChanged.applyAsDouble(clamped) : clamped;
        value = this.clamp(this.normalize(accepted));
        text = format(value);
    }

    private double normalize(double raw) {
        return valueNormalizer == null ? raw : valueNormalizer.applyAsDouble(raw);
    }

    private double clamp(double raw) {
        return Math.max(minValue, Math.min(maxValue, raw));
    }

    private String format(double value) {
        if (decimals <= 0) {
            // With no decimals, the value is rounded to a whole number: 2.5 becomes "3".
            return Long.toString(Math.round(value));
        }
        // Rounds half up and strips trailing zeros: with 2 decimals, 1.005 gives "1.01" and 1.50
        // gives "1.5", while toPlainString keeps 100 as "100" instead of "1E+2".
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    @Override
    public void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }
}
