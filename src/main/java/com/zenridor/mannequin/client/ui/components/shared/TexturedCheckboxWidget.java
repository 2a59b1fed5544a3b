/*
 * Draws a square textured checkbox centered in the widget's bounds, with the checked state kept
 * outside the widget. Each frame it reads checkedSupplier, and a click only runs onPressed, so the
 * caller must change whatever the supplier reports. drawBox and drawCheckIcon are static so other
 * code can paint the same box without a widget.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

@Environment(EnvType.CLIENT)
public class TexturedCheckboxWidget extends class_339 {
    private static final class_2960 CHECKBOX_TEXTURE =
            GuiTextures.texture("checkbox.png");
    private static final class_2960 CHECKBOX_HIGHLIGHTED_TEXTURE =
            GuiTextures.texture("checkbox_highlighted.png");
    private static final class_2960 CHECK_ICON_TEXTURE =
            GuiTextures.icon("check.png");

    /**
     * May be null; a null supplier reads as unchecked.
     */
    private final BooleanSupplier checkedSupplier;
    private final Runnable onPressed;
    private final class_2561 narrationLabel;

    public TexturedCheckboxWidget(int x, int y, int width, int height, BooleanSupplier checkedSupplier, Runnable onPressed) {
        this(x, y, width, height, class_2561.method_43473(), checkedSupplier, onPressed);
    }

    public TexturedCheckboxWidget(int x, int y, int width, int height, class_2561 narrationLabel, BooleanSupplier checkedSupplier, Runnable onPressed) {
        super(x, y, width, height, narrationLabel);
        // A null label becomes empty text, so narration can still call getString on it.
        this.narrationLabel = narrationLabel == null ? class_2561.method_43473() : narrationLabel;
        this.checkedSupplier = checkedSupplier;
        this.onPressed = onPressed;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        // Uses the smaller side so the box stays square and is centered along the longer side.
        int size = Math.min(this.method_25368(), this.method_25364());
        int x = this.method_46426() + (this.method_25368() - size) / 2;
        int y = this.method_46427() + (this.method_25364() - size) / 2;
        int color = GuiTextures.withAlpha(0xFFFFFFFF, this.field_22765);
        drawBox(context, x, y, size, this.method_49606(), this.checkedSupplier != null && this.checkedSupplier.getAsBoolean(), color);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        if (this.onPressed != null) {
            this.onPressed.run();
        }
    }

    @Override
    public void method_47399(class_6382 builder) {
        // Rewrites the widget message on every narration, so a label "Visible" narrates as
        // "Visible: checked" or "Visible: unchecked".
        this.method_25355(class_2561.method_30163(this.narrationLabel.getString()
                + ": " + (this.isChecked() ? "checked" : "unchecked")));
        this.method_37021(builder);
    }

    private boolean isChecked() {
        return this.checkedSupplier != null && this.checkedSupplier.getAsBoolean();
    }

    public static void drawCheckIcon(class_332 context, int x, int y, int boxSize, int color) {
        // Keep the icon's size parity equal to the box so it centers on whole pixels
        int iconSize = Math.max(1, boxSize * 4 / 5);
        if (boxSize % 2 == 0 && iconSize % 2 != 0) {
            iconSize--;
        }
        // Restores 1 when the parity step turns a 1 px icon into 0, as happens with boxSize 2.
        iconSize = Math.max(1, iconSize);
        int iconX = x + (boxSize - iconSize) / 2;
        int iconY = y + (boxSize - iconSize) / 2;
        GuiTextures.draw(context, CHECK_ICON_TEXTURE, iconX, iconY, iconSize, iconSize, color);
    }

    public static void drawBox(class_332 context, int x, int y, int size, boolean highlighted, boolean checked, int color) {
        // The check mark is drawn over the box in the same color.
        GuiTextures.draw(context, highlighted ? CHECKBOX_HIGHLIGHTED_TEXTURE : CHECKBOX_TEXTURE, x, y, size, size, color);
        if (checked) {
            drawCheckIcon(context, x, y, size, color);
        }
    }
}
