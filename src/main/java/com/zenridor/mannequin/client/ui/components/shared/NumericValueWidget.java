/*
 * A focusable field that edits a bounded integer as a short digit string, drawn centered with a
 * blinking cursor. Typed digits are appended to text, which is capped at maxDigits characters and
 * at maxValue, and each change reports the parsed value to onChanged; a click focuses the field.
 * Losing focus or pressing a commit key clamps text into [minValue, maxValue], rewrites it,
 * reports the result and drops focus, so text can sit below minValue only while it is being
 * edited.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

@Environment(EnvType.CLIENT)
public class NumericValueWidget extends class_339 {
    private static final int DEFAULT_MAX_DIGITS = 4;

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface ValueConsumer {
        void accept(int value);
    }

    private final class_327 textRenderer;
    private final int minValue;
    private final int maxValue;
    private final int maxDigits;
    private final ValueConsumer onChanged;
    /**
     * Holds the current digits; empty means nothing has been entered yet and reads as minValue.
     */
    private String text = "";

    public NumericValueWidget(
            class_327 textRenderer,
            int x,
            int y,
            int width,
            int height,
            class_2561 message,
            int minValue,
            int maxValue,
            ValueConsumer onChanged
    ) {
        this(textRenderer, x, y, width, height, message, minValue, maxValue, DEFAULT_MAX_DIGITS, onChanged);
    }

    public NumericValueWidget(
            class_327 textRenderer,
            int x,
            int y,
            int width,
            int height,
            class_2561 message,
            int minValue,
            int maxValue,
            int maxDigits,
            ValueConsumer onChanged
    ) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.maxDigits = maxDigits;
        this.onChanged = onChanged;
    }

    /**
     * Clamps before storing, so with a range of 0..100 setValue(250) shows 100; it does not call
     * onChanged.
     */
    public void setValue(int value) {
        this.text = Integer.toString(clamp(value, this.minValue, this.maxValue));
    }

    /**
     * Clamped on read, so callers get a value in range even while the typed text is below
     * minValue.
     */
    public int getValue() {
        return clamp(this.parseOrMin(), this.minValue, this.maxValue);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        int color = GuiTextures.withAlpha(this.field_22763 ? 0xFFFFFFFF : 0xFFAAAAAA, this.field_22765);
        int textX = this.method_46426() + this.method_25368() / 2;
        // Centers one font line vertically, rounding half pixels.
        int textY = this.method_46427() + Math.round((this.method_25364() - this.textRenderer.field_2000) / 2.0F);
        context.method_25300(this.textRenderer, this.text, textX, textY, color);
        // Blinking cursor while focused, toggled every 300 ms
        if (this.method_25370()
                && this.field_22763
                && (System.currentTimeMillis() / 300L & 1L) == 0L) {
            int textWidth = this.textRenderer.method_1727(this.text);
            // The cursor sits one pixel past the end of the centered text but no closer than 4 px
            // to the right edge; with x=100, width 40 and 12 px of text, it lands at min(136, 127)
            // = 127.
            int cursorX = Math.min(this.method_46426() + this.method_25368() - 4, textX + textWidth / 2 + 1);
            context.method_25294(
                    cursorX,
                    textY - 1,
                    cursorX + 1,
                    textY + this.textRenderer.field_2000 + 1,
                    color
            );
        }
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        this.method_25365(true);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Keys are ignored unless the field is both active and focused.
        if (!this.field_22763 || !this.method_25370()) {
            return false;
        }
        int key = input.comp_4795();
        // Removes the last digit. The callback fires only if digits remain, because an emptied
        // field has nothing to report until commit turns it into minValue. Returns true even on
        // empty text, so the key stays consumed.
        if (key == 259) {
            if (!this.text.isEmpty()) {
                this.text = this.text.substring(0, this.text.length() - 1);
                this.notifyValueChangedIfPresent();
            }
            return true;
        } else if (key == 257 || key == 335 || key == 256) {
            this.commitAndDefocus();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!this.field_22763 || !this.method_25370() || !input.method_74227()) {
            return false;
        }
        String raw = input.method_74226();
        // Accepts one digit at a time and drops input once text already has maxDigits characters.
        if (raw.length() != 1 || !Character.isDigit(raw.charAt(0)) || this.text.length() >= this.maxDigits) {
            return false;
        }
        // A lone "0" is replaced, so typing 5 gives "5" rather than "05".
        this.text = "0".equals(this.text) ? raw : this.text + raw;
        int value = this.parseOrMin();
        // Going past maxValue snaps text to maxValue; with a max of 100, typing 9 after "99" gives
        // "100".
        if (value > this.maxValue) {
            this.text = Integer.toString(this.maxValue);
            value = this.maxValue;
        }
        if (this.onChanged != null) {
            this.onChanged.accept(value);
        }
        return true;
    }

    @Override
    public void method_25365(boolean focused) {
        // Losing focus while focused commits first. commitAndDefocus calls the superclass setter
        // directly, so this override is not entered again.
        if (!focused && this.method_25370()) {
            this.commitAndDefocus();
            return;
        }
        super.method_25365(focused);
    }

    private void commitAndDefocus() {
        int value = this.getValue();
        this.text = Integer.toString(value);
        if (this.onChanged != null) {
            this.onChanged.accept(value);
        }
        super.method_25365(false);
    }

    private void notifyValueChangedIfPresent() {
        if (this.text.isEmpty() || this.onChanged == null) {
            return;
        }
        this.onChanged.accept(this.getValue());
    }

    /**
     * text holds only typed digits or Integer.toString output, so parsing fails only when the
     * digits overflow int; that case also falls back to minValue.
     */
    private int parseOrMin() {
        if (this.text.isEmpty()) {
            return this.minValue;
        }
        try {
            return Integer.parseInt(this.text);
        } catch (NumberFormatException ignored) {
            return this.minValue;
        }
    }

    @Override
    public void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
