/*
 * Screen that lets the user set two depth export values, the start distance and the depth range,
 * with two sliders that write straight into static fields on RenderExportScreen, plus a Done
 * button that goes back to the parent screen. Widgets are laid out in a virtual coordinate space
 * from FixedScaleHelper: the init method records a render scale and replaces the screen width and
 * height with virtual sizes. The render method scales drawing by that factor, and each mouse
 * handler divides incoming positions by it so clicks line up with the scaled widgets.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.ui.FixedScaleHelper;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Settings for depth map export: depth start offset and depth range (blocks).
 */
@Environment(EnvType.CLIENT)
public class DepthMapSettingsScreen extends class_437 {

    private final class_437 parent;
    /**
     * Start slider position p maps linearly to p * 200 blocks, e.g. 0.25 gives 50.
     */
    private static final float MAX_START = 200f;
    /**
     * Depth slider position p maps to 1 + p * 499 blocks, so 0.5 gives 250.5, labelled 250.
     */
    private static final float MIN_DEPTH = 1f;
    private static final float MAX_DEPTH = 500f;
    /**
     * Stays 1.0 if init ran without a client, which makes the coordinate divisions below no-ops.
     */
    private double renderScale = 1.0;

    public DepthMapSettingsScreen(class_437 parent) {
        super(class_2561.method_30163("Depth Map Settings"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Width and height are replaced before any layout, so the centre and row positions below
        // are in virtual units.
        if (this.field_22787 != null) {
            renderScale = FixedScaleHelper.renderScale(this.field_22787);
            this.field_22789 = FixedScaleHelper.virtualWidth(this.field_22787);
            this.field_22790 = FixedScaleHelper.virtualHeight(this.field_22787);
        }
        int cx = this.field_22789 / 2;
        // Rows sit at centre minus 40 for the start slider, 30 lower for depth, and 40 lower again
        // for the button.
        int y = this.field_22790 / 2 - 40;

        // Start distance slider (0–MAX_START blocks)
        this.method_37063(new class_357(
                cx - 150, y, 300, 20,
                class_2561.method_30163("Start Distance: " + (int) RenderExportScreen.prefDepthStart + " blocks"),
                RenderExportScreen.prefDepthStart / MAX_START
        ) {
            @Override
            protected void method_25346() {
                // Both overrides compute the same value; this one also rebuilds the label,
                // truncated to whole blocks.
                RenderExportScreen.prefDepthStart = (float) (this.field_22753 * MAX_START);
                this.method_25355(class_2561.method_30163("Start Distance: " + (int) RenderExportScreen.prefDepthStart + " blocks"));
            }

            @Override
            protected void method_25344() {
                RenderExportScreen.prefDepthStart = (float) (this.field_22753 * MAX_START);
            }
        });

        y += 30;

        // Depth range slider (MIN_DEPTH–MAX_DEPTH blocks)
        this.method_37063(new class_357(
                cx - 150, y, 300, 20,
                class_2561.method_30163("Depth: " + (int) RenderExportScreen.prefDepthEnd + " blocks"),
                (RenderExportScreen.prefDepthEnd - MIN_DEPTH) / (MAX_DEPTH - MIN_DEPTH)
        ) {
            @Override
            protected void method_25346() {
                RenderExportScreen.prefDepthEnd = (float) (MIN_DEPTH + this.field_22753 * (MAX_DEPTH - MIN_DEPTH));
                this.method_25355(class_2561.method_30163("Depth: " + (int) RenderExportScreen.prefDepthEnd + " blocks"));
            }

            @Override
            protected void method_25344() {
                RenderExportScreen.prefDepthEnd = (float) (MIN_DEPTH + this.field_22753 * (MAX_DEPTH - MIN_DEPTH));
            }
        });

        y += 40;

        // Done button — returns to the parent screen
        this.method_37063(class_4185.method_46430(
                class_2561.method_30163("Done"), button -> this.method_25419()
        ).method_46434(cx - 50, y, 100, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Widgets live in virtual space, so the mouse position is converted before being passed
        // on.
        int vmx = (int) (mouseX / renderScale);
        int vmy = (int) (mouseY / renderScale);
        context.method_51448().pushMatrix();
        context.method_51448().scale((float) renderScale, (float) renderScale);
        // The finally block pops the matrix even if drawing throws, keeping the matrix stack
        // balanced.
        try {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
            super.method_25394(context, vmx, vmy, delta);
            // Title is drawn after the widgets, 60 virtual pixels above centre and 20 above the
            // start slider.
            context.method_27534(this.field_22793, this.field_22785,
                this.field_22789 / 2, this.field_22790 / 2 - 60, 0xFFFFFFFF);
        } finally {
            context.method_51448().popMatrix();
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only the position is rescaled; the third component of the click is passed through
        // unchanged.
        return super.method_25402(new class_11909(click.comp_4798() / renderScale, click.comp_4799() / renderScale, click.comp_4800()), doubled);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return super.method_25406(new class_11909(click.comp_4798() / renderScale, click.comp_4799() / renderScale, click.comp_4800()));
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // Drag deltas are divided too, since they are measured in real pixels like the position.
        return super.method_25403(new class_11909(click.comp_4798() / renderScale, click.comp_4799() / renderScale, click.comp_4800()), deltaX / renderScale, deltaY / renderScale);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scroll amounts are not positions, so only the mouse coordinates are rescaled.
        return super.method_25401(mouseX / renderScale, mouseY / renderScale, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25419() {
        // With no client the close request does nothing and the screen stays open.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
