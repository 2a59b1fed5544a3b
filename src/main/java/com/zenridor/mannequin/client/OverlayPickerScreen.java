/*
 * Builds and runs a scrollable side panel of toggle buttons and sliders that read and change state
 * held in CompositionOverlayHud, SunController, CloudController, FoliageController,
 * ParticleController and ReferenceWindowState. method_25426 places every widget at an absolute
 * position shifted by scrollOffset and records each section's y for the separators; it runs again
 * on each scroll step so the widgets follow the offset. Drawing and input both use a virtual
 * coordinate space: method_25394 scales the matrix by renderScale, and the mouse handlers divide
 * incoming coordinates by it before passing them on. computeContentHeight must count the same rows
 * that method_25426 places, or the scroll range and scrollbar will not match the widgets.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.config.PoselyConfig;
import com.zenridor.mannequin.client.ui.FixedScaleHelper;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Scrollable right-side panel with overlay, custom overlay, scene, sky, foliage,
 * particle and reference window controls.
 */
@Environment(EnvType.CLIENT)
public class OverlayPickerScreen extends class_437 {

    /**
     * Colours are ARGB ints; the top byte is alpha, so BG is slightly translucent while ACCENT and
     * BORDER are opaque.
     */
    private static final int ACCENT     = 0xFFDA6825;
    private static final int BG         = 0xF0181818;
    private static final int BORDER     = 0xFF2A2A2A;
    /**
     * Layout sizes, all in virtual pixels. The inner widget width is PANEL_W - 2 * PAD = 170, and
     * each row takes ROW_H + ROW_GAP = 23.
     */
    private static final int PANEL_W    = 190;
    private static final int ROW_H      = 20;
    private static final int ROW_GAP    = 3;
    private static final int PAD        = 10;
    private static final int HEADER_H   = 24;
    private static final int SECTION_H  = 16;
    private static final int PANEL_Y    = HEADER_H + 6; // 30
    /**
     * Space kept free below the panel when the screen is too short to show all content.
     */
    private static final int BOTTOM_MARGIN = 10;
    /**
     * Pixels scrolled per unit of wheel amount; the value is truncated, so a wheel amount of 0.5
     * moves 6 pixels.
     */
    private static final int SCROLL_STEP = 12;

    /**
     * Bounds that map a cloud slider position of 0..1 onto real values through normalize and
     * denormalize.
     */
    private static final float CLOUD_HEIGHT_MIN = -256.0f;
    private static final float CLOUD_HEIGHT_MAX = 256.0f;
    private static final float CLOUD_SCALE_MIN = 0.25f;
    private static final float CLOUD_SCALE_MAX = 4.0f;

    /**
     * Cached once per screen; its order sets the order of the overlay rows, and its length feeds
     * the height calculation.
     */
    private final CompositionOverlayHud.OverlayType[] types = CompositionOverlayHud.OverlayType.values();

    // Sliders
    private class_357 elevationSlider;
    /**
     * These widget fields are reassigned on every call to method_25426, so they always refer to
     * the current layout.
     */
    private class_357 azimuthSlider;
    /**
     * The three cloud transform sliders are set to null when showCloudTransformControls is false.
     */
    private class_357 cloudHeightSlider;
    private class_357 cloudScaleSlider;
    private class_357 cloudRotationSlider;

    // Buttons
    private class_4185 sunLockBtn;
    /**
     * Buttons kept in fields so that labels can be refreshed from outside their own click lambdas,
     * either in method_25394 or from another widget.
     */
    private class_4185 fullBrightBtn;
    private class_4185 hideGrassBtn;
    private class_4185 hideFlowersBtn;
    private class_4185 hideCloudsBtn;
    private class_4185 cloudFreezeBtn;
    private class_4185 freezeParticlesBtn;
    private class_4185 hideParticlesBtn;
    private class_4185 refWindowBtn;
    private class_4185 overlayTargetBtn;
    private class_4185 customOverlayBtn;
    private class_4185 customOverlayToggleBtn;
    private class_357   customOverlayOpacitySlider;

    /**
     * Scroll position in virtual pixels, kept between 0 and getMaxScroll; it persists across
     * rebuilds because method_25426 only clamps it.
     */
    private int scrollOffset = 0;
    /**
     * Total laid-out height in virtual pixels, recalculated at the start of each method_25426.
     */
    private int contentHeight = 0;
    /**
     * Ratio between real and virtual pixels, taken from FixedScaleHelper; it stays 1.0 if
     * field_22787 is null during method_25426.
     */
    private double renderScale = 1.0;

    // Section separator y positions
    private int overlaySepY, customOverlaySepY, sceneSepY, skySepY, foliageSepY, particleSepY, refSepY;

    /**
     * The literal "Overlays" is passed to the superclass as the title; the header text drawn in
     * method_25394 is a separate literal.
     */
    public OverlayPickerScreen() {
        super(class_2561.method_30163("Overlays"));
    }

    /**
     * Sums the header, one SECTION_H per section and 23 per row, plus two PAD gaps. With four
     * overlay types, for example: 24 + (16+92) + (16+92) + (16+23) + (16+184) + (16+46) + (16+46)
     * + 10 + (16+23) + 10 = 662.
     */
    private int computeContentHeight() {
        int row = ROW_H + ROW_GAP;
        // Eight sky rows (sun lock, elevation, rotation, freeze, hide, plus height, scale and
        // cloud rotation) or five without the transform sliders; this must match the branch in
        // method_25426.
        int cloudControls = showCloudTransformControls() ? 8 : 5;
        return HEADER_H
                + SECTION_H + types.length * row           // overlays section
                + SECTION_H + 4 * row                      // custom overlay section
                + SECTION_H + 1 * row                      // scene: full bright
                + SECTION_H + cloudControls * row          // sky
                + SECTION_H + 2 * row                      // foliage
                + SECTION_H + 2 * row                      // particles (freeze + hide)
                + PAD
                + SECTION_H + 1 * row                      // reference window
                + PAD;
    }

    /**
     * The panel is as tall as its content, but it is capped at the screen height minus PANEL_Y and
     * BOTTOM_MARGIN. For example, with field_22790 = 400 the cap is 360, so 662 of content shows
     * 360 at a time.
     */
    private int getVisiblePanelHeight() {
        return Math.min(contentHeight, field_22790 - PANEL_Y - BOTTOM_MARGIN);
    }

    /**
     * The distance content can move, never below zero; with 662 content and a visible height of
     * 360 it is 302.
     */
    private int getMaxScroll() {
        return Math.max(0, contentHeight - getVisiblePanelHeight());
    }

    @Override
    protected void method_25426() {
        if (field_22787 != null) {
            // Replaces field_22789 and field_22790 with virtual sizes before any layout, so bx and
            // the visible height are computed in the same space that rendering scales into.
            renderScale = FixedScaleHelper.renderScale(field_22787);
            field_22789 = FixedScaleHelper.virtualWidth(field_22787);
            field_22790 = FixedScaleHelper.virtualHeight(field_22787);
        }

        contentHeight = computeContentHeight();
        // Re-clamps the offset, because a resize or re-init can shrink the maximum below the
        // previous position.
        scrollOffset = Math.min(scrollOffset, getMaxScroll());

        // The panel hugs the right edge with a 12-pixel margin; px and w give the inset column
        // that all widgets share.
        int bx = field_22789 - PANEL_W - 12;
        int px = bx + PAD;
        int w  = PANEL_W - PAD * 2;
        // Content starts just below the fixed header, at 30 + 24 = 54, and moves up as
        // scrollOffset grows.
        int y  = PANEL_Y + HEADER_H - scrollOffset;  // current draw y, adjusted by scroll

        // ── Overlays ──────────────────────────────────────────────────────
        overlaySepY = y; y += SECTION_H;
        // Each overlay row is placed at y + i * 23 without advancing y; y is advanced once after
        // the loop.
        for (int i = 0; i < types.length; i++) {
            // A fresh final local per pass lets each lambda toggle its own overlay type.
            final CompositionOverlayHud.OverlayType t = types[i];
            class_4185 b = class_4185.method_46430(
                    class_2561.method_30163(overlayLabel(t)),
                    btn -> { CompositionOverlayHud.toggle(t); btn.method_25355(class_2561.method_30163(overlayLabel(t))); }
            ).method_46434(px, y + i * (ROW_H + ROW_GAP), w, ROW_H).method_46431();
            method_37063(b);
        }
        y += types.length * (ROW_H + ROW_GAP);

        customOverlaySepY = y; y += SECTION_H;
        overlayTargetBtn = class_4185.method_46430(
                class_2561.method_30163(overlayTargetLabel()),
                btn -> {
                    CompositionOverlayHud.toggleTarget();
                    btn.method_25355(class_2561.method_30163(overlayTargetLabel()));
                }
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(overlayTargetBtn);
        y += ROW_H + ROW_GAP;

        customOverlayBtn = class_4185.method_46430(
                class_2561.method_30163(customOverlayImageLabel()),
                btn -> openCustomOverlayDialog(btn)
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(customOverlayBtn);
        y += ROW_H + ROW_GAP;

        customOverlayToggleBtn = class_4185.method_46430(
                class_2561.method_30163(customOverlayToggleLabel()),
                btn -> {
                    CompositionOverlayHud.toggleCustomOverlayEnabled();
                    btn.method_25355(class_2561.method_30163(customOverlayToggleLabel()));
                }
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(customOverlayToggleBtn);
        y += ROW_H + ROW_GAP;

        // The slider starts at the stored opacity, and every change writes it straight back. The
        // label shows the value times 100, rounded; for example, 0.456 is shown as 46%.
        customOverlayOpacitySlider = new class_357(px, y, w, ROW_H,
                class_2561.method_30163(customOverlayOpacityLabel()),
                CompositionOverlayHud.getCustomOverlayOpacity()) {
            @Override
            protected void method_25346() {
                method_25355(class_2561.method_30163("Opacity: " + Math.round((float) this.field_22753 * 100f) + "%"));
            }
            @Override
            protected void method_25344() {
                CompositionOverlayHud.setCustomOverlayOpacity((float) this.field_22753);
            }
        };
        method_37063(customOverlayOpacitySlider);
        y += ROW_H + ROW_GAP;

        // ── Scene ─────────────────────────────────────────────────────────
        sceneSepY = y; y += SECTION_H;
        fullBrightBtn = class_4185.method_46430(
                class_2561.method_30163(fullBrightLabel()),
                btn -> {
                    SunController.toggleFullBrightNpcs();
                    btn.method_25355(class_2561.method_30163(fullBrightLabel()));
                }
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(fullBrightBtn);
        y += ROW_H + ROW_GAP;

        // ── Sky ───────────────────────────────────────────────────────────
        skySepY = y; y += SECTION_H;
        // This button is assigned before elevationSlider is built, because the elevation slider's
        // change handler relabels it.
        sunLockBtn = class_4185.method_46430(
                class_2561.method_30163(sunLockLabel()),
                btn -> {
                    SunController.setLocked(!SunController.isLocked());
                    btn.method_25355(class_2561.method_30163(sunLockLabel()));
                }
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(sunLockBtn);
        y += ROW_H + ROW_GAP;

        // Slider position is the angle divided by 360; for example, 90 degrees starts at 0.25, and
        // moving to 0.5 sets 180.
        elevationSlider = new class_357(px, y, w, ROW_H,
                class_2561.method_30163("Elevation: " + Math.round(SunController.getAngleDegrees()) + "°"),
                SunController.getAngleDegrees() / 360.0) {
            @Override protected void method_25346() {
                method_25355(class_2561.method_30163("Elevation: " + Math.round((float)(this.field_22753 * 360.0)) + "°"));
            }
            @Override protected void method_25344() {
                // After the angle is set, the sun lock label is refreshed too, because
                // sunLockLabel shows the current angle whenever the sun is locked.
                SunController.setAngleDegrees((float)(this.field_22753 * 360.0));
                sunLockBtn.method_25355(class_2561.method_30163(sunLockLabel()));
            }
        };
        method_37063(elevationSlider);
        y += ROW_H + ROW_GAP;

        // Same 0..360 mapping as elevation, applied to the sun azimuth; this handler refreshes no
        // other widget.
        azimuthSlider = new class_357(px, y, w, ROW_H,
                class_2561.method_30163("Rotation: " + Math.round(SunController.getSunAzimuth()) + "°"),
                SunController.getSunAzimuth() / 360.0) {
            @Override protected void method_25346() {
                method_25355(class_2561.method_30163("Rotation: " + Math.round((float)(this.field_22753 * 360.0)) + "°"));
            }
            @Override protected void method_25344() {
                SunController.setAzimuth((float)(this.field_22753 * 360.0));
            }
        };
        method_37063(azimuthSlider);
        y += ROW_H + ROW_GAP;

        cloudFreezeBtn = class_4185.method_46430(
                class_2561.method_30163(cloudFreezeLabel()),
                btn -> {
                    // Reads a long from field_1687.method_75260(), or 0 when field_1687 is null,
                    // and a float from method_60637(false), then passes both to
                    // CloudController.toggleFreeze with the toggle.
                    var mc = class_310.method_1551();
                    long wt = mc.field_1687 != null ? mc.field_1687.method_75260() : 0L;
                    float tp = mc.method_61966().method_60637(false);
                    CloudController.toggleFreeze(wt, tp);
                    btn.method_25355(class_2561.method_30163(cloudFreezeLabel()));
                }
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(cloudFreezeBtn);
        y += ROW_H + ROW_GAP;

        hideCloudsBtn = class_4185.method_46430(
                class_2561.method_30163(hideCloudsLabel()),
                btn -> {
                    CloudController.toggleHidden();
                    btn.method_25355(class_2561.method_30163(hideCloudsLabel()));
                }
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(hideCloudsBtn);
        y += ROW_H + ROW_GAP;

        // This branch and computeContentHeight both consult showCloudTransformControls, so the
        // counted rows and the placed rows agree.
        if (showCloudTransformControls()) {
            // Height uses the -256..256 range; for example, an offset of 64 starts the slider at
            // (64 + 256) / 512 = 0.625.
            cloudHeightSlider = new class_357(px, y, w, ROW_H,
                    class_2561.method_30163(formatCloudHeightLabel(CloudController.getHeightOffset())),
                    normalize(CloudController.getHeightOffset(), CLOUD_HEIGHT_MIN, CLOUD_HEIGHT_MAX)) {
                @Override protected void method_25346() {
                    method_25355(class_2561.method_30163(formatCloudHeightLabel(denormalize(this.field_22753, CLOUD_HEIGHT_MIN, CLOUD_HEIGHT_MAX))));
                }
                @Override protected void method_25344() {
                    CloudController.setHeightOffset(denormalize(this.field_22753, CLOUD_HEIGHT_MIN, CLOUD_HEIGHT_MAX));
                }
            };
            method_37063(cloudHeightSlider);
            y += ROW_H + ROW_GAP;

            // Scale uses the 0.25..4 range; a multiplier of 1.0 starts at (1 - 0.25) / 3.75 = 0.2,
            // and denormalize turns 0.2 back into 1.0.
            cloudScaleSlider = new class_357(px, y, w, ROW_H,
                    class_2561.method_30163(formatCloudScaleLabel(CloudController.getScaleMultiplier())),
                    normalize(CloudController.getScaleMultiplier(), CLOUD_SCALE_MIN, CLOUD_SCALE_MAX)) {
                @Override protected void method_25346() {
                    method_25355(class_2561.method_30163(formatCloudScaleLabel(denormalize(this.field_22753, CLOUD_SCALE_MIN, CLOUD_SCALE_MAX))));
                }
                @Override protected void method_25344() {
                    CloudController.setScaleMultiplier(denormalize(this.field_22753, CLOUD_SCALE_MIN, CLOUD_SCALE_MAX));
                }
            };
            method_37063(cloudScaleSlider);
            y += ROW_H + ROW_GAP;

            // Cloud rotation uses the same plain 0..360 mapping as the sun sliders, with no
            // normalize step.
            cloudRotationSlider = new class_357(px, y, w, ROW_H,
                    class_2561.method_30163("Cloud Rotation: " + Math.round(CloudController.getRotation()) + "°"),
                    CloudController.getRotation() / 360.0) {
                @Override protected void method_25346() {
                    method_25355(class_2561.method_30163("Cloud Rotation: " + Math.round((float)(this.field_22753 * 360.0)) + "°"));
                }
                @Override protected void method_25344() {
                    CloudController.setRotation((float)(this.field_22753 * 360.0));
                }
            };
            method_37063(cloudRotationSlider);
            y += ROW_H + ROW_GAP;
        } else {
            // Clearing the fields keeps them from holding sliders built by an earlier call to
            // method_25426.
            cloudHeightSlider = null;
            cloudScaleSlider = null;
            cloudRotationSlider = null;
        }

        // ── Foliage ───────────────────────────────────────────────────────
        foliageSepY = y; y += SECTION_H;
        // After the foliage flag is toggled, each foliage button also calls method_3279 on
        // field_1769, so that call runs after the new flag value is already set.
        hideGrassBtn = class_4185.method_46430(
                class_2561.method_30163(hideGrassLabel()),
                btn -> { FoliageController.toggleGrass(); btn.method_25355(class_2561.method_30163(hideGrassLabel())); class_310.method_1551().field_1769.method_3279(); }
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(hideGrassBtn);
        y += ROW_H + ROW_GAP;
        hideFlowersBtn = class_4185.method_46430(
                class_2561.method_30163(hideFlowersLabel()),
                btn -> { FoliageController.toggleFlowers(); btn.method_25355(class_2561.method_30163(hideFlowersLabel())); class_310.method_1551().field_1769.method_3279(); }
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(hideFlowersBtn);
        y += ROW_H + ROW_GAP;

        // ── Particles ─────────────────────────────────────────────────────
        particleSepY = y; y += SECTION_H;
        // The particle buttons toggle ParticleController and then relabel from its getters;
        // method_25394 also relabels them on every frame.
        freezeParticlesBtn = class_4185.method_46430(
                class_2561.method_30163(freezeParticlesLabel()),
                btn -> {
                    ParticleController.toggleFrozen();
                    btn.method_25355(class_2561.method_30163(freezeParticlesLabel()));
                }
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(freezeParticlesBtn);
        y += ROW_H + ROW_GAP;
        hideParticlesBtn = class_4185.method_46430(
                class_2561.method_30163(hideParticlesLabel()),
                btn -> {
                    ParticleController.toggleHidden();
                    btn.method_25355(class_2561.method_30163(hideParticlesLabel()));
                }
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(hideParticlesBtn);
        y += ROW_H + ROW_GAP;

        // ── Reference Window ──────────────────────────────────────────────
        y += PAD;
        // The y += PAD just before this line leaves an extra gap above the reference section,
        // matching the first PAD in computeContentHeight.
        refSepY = y; y += SECTION_H;
        refWindowBtn = class_4185.method_46430(
                class_2561.method_30163(refWindowLabel()),
                btn -> { ReferenceWindowState.toggleVisible(); btn.method_25355(class_2561.method_30163(refWindowLabel())); }
        ).method_46434(px, y, w, ROW_H).method_46431();
        method_37063(refWindowBtn);
    }

    // ── Labels ────────────────────────────────────────────────────────────────

    private String refWindowLabel()    { return (ReferenceWindowState.isRequestedVisible() ? "✔ " : "  ") + "Reference Window"; }
    /**
     * The leading check mark or two spaces in the toggle labels keeps the text of every label
     * aligned whether the option is on or off.
     */
    private String overlayTargetLabel() { return "Target: " + CompositionOverlayHud.getTarget().label; }
    /**
     * Without a path, the label asks the user to pick one. If getFileName returns null, for
     * example for a root path, the generic name is used. When field_22793 is present, the name
     * goes through method_27523 with 162, a little under the 170-pixel button width.
     */
    private String customOverlayImageLabel() {
        Path path = CompositionOverlayHud.getCustomOverlayPath();
        if (path == null) return "Set Custom Overlay";
        String name = path.getFileName() == null ? "Custom Image" : path.getFileName().toString();
        return field_22793 == null ? name : field_22793.method_27523(name, 162);
    }
    private String customOverlayToggleLabel() { return (CompositionOverlayHud.isCustomOverlayEnabled() ? "✔ " : "  ") + "Custom Overlay"; }
    private String customOverlayOpacityLabel() { return "Opacity: " + Math.round(CompositionOverlayHud.getCustomOverlayOpacity() * 100f) + "%"; }

    private String overlayLabel(CompositionOverlayHud.OverlayType t) {
        return (CompositionOverlayHud.isEnabled(t) ? "✔ " : "  ") + t.label;
    }
    private String fullBrightLabel()  { return (SunController.isFullBrightNpcs() ? "✔ " : "  ") + "Full Bright NPCs"; }
    private String sunLockLabel()     {
        // A locked sun shows its angle rounded to whole degrees; an unlocked sun shows no number.
        if (SunController.isLocked()) return "✔ Sun: " + Math.round(SunController.getAngleDegrees()) + "°";
        return "  Sun: Unlocked";
    }
    private String hideGrassLabel()   { return (FoliageController.isHideGrass()   ? "✔ " : "  ") + "Hide Grass"; }
    private String hideFlowersLabel() { return (FoliageController.isHideFlowers() ? "✔ " : "  ") + "Hide Flowers"; }
    private String cloudFreezeLabel() { return (CloudController.isFrozen() ? "✔ " : "  ") + "Freeze Clouds"; }
    private String hideCloudsLabel()  { return (CloudController.isHidden()   ? "✔ " : "  ") + "Hide Clouds"; }

    private String freezeParticlesLabel() { return (ParticleController.isFrozen() ? "✔ " : "  ") + "Freeze Particles"; }
    private String hideParticlesLabel() { return (ParticleController.isHidden() ? "✔ " : "  ") + "Hide Particles"; }
    private String formatCloudHeightLabel(float value) {
        // The sign comes from the raw float but the number is rounded: 12.4 gives "+12", -3.6
        // gives "-4", and -0.3 gives "0" with no sign.
        return "Cloud Height: " + (value >= 0f ? "+" : "") + Math.round(value);
    }
    private String formatCloudScaleLabel(float value) {
        // Two decimals through String.format, which uses the default locale, so 1.5 becomes
        // "1.50x" or uses a comma where the locale calls for one.
        return "Cloud Scale: " + String.format("%.2f", value) + "x";
    }

    /**
     * Returns true unconditionally here, so the height count uses eight sky rows and the three
     * cloud transform sliders are built.
     */
    private boolean showCloudTransformControls() {
        return true;
    }

    /**
     * Maps value onto 0..1 across [min, max] and clamps the result, so stored values outside the
     * range pin the slider at one end.
     */
    private static double normalize(float value, float min, float max) {
        return Math.max(0.0, Math.min(1.0, (value - min) / (max - min)));
    }

    /**
     * Inverse of normalize without clamping; slider positions are already 0..1, so results stay
     * inside [min, max].
     */
    private static float denormalize(double value, float min, float max) {
        return (float) (min + (max - min) * value);
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    @Override public void method_25420(class_332 g, int mx, int my, float delta) {}

    /**
     * Converts real mouse pixels to virtual ones; with renderScale 2, a mouse x of 800 becomes
     * 400.
     */
    private double toVirtualX(double mx) { return mx / renderScale; }
    private double toVirtualY(double my) { return my / renderScale; }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Converted before scaling, because the widgets and bounds checks all live in virtual
        // space.
        int vMouseX = (int) toVirtualX(mouseX);
        int vMouseY = (int) toVirtualY(mouseY);
        g.method_51448().pushMatrix();
        g.method_51448().scale((float) renderScale, (float) renderScale);
        try {
            // These labels are rebuilt every frame from the controllers, so they track state that
            // changes without a click on that button; the other buttons relabel only on their own
            // clicks or through a linked widget.
            if (refWindowBtn != null) refWindowBtn.method_25355(class_2561.method_30163(refWindowLabel()));
            if (freezeParticlesBtn != null) freezeParticlesBtn.method_25355(class_2561.method_30163(freezeParticlesLabel()));
            if (hideParticlesBtn != null) hideParticlesBtn.method_25355(class_2561.method_30163(hideParticlesLabel()));
            if (hideCloudsBtn != null) hideCloudsBtn.method_25355(class_2561.method_30163(hideCloudsLabel()));
            if (overlayTargetBtn != null) overlayTargetBtn.method_25355(class_2561.method_30163(overlayTargetLabel()));
            if (customOverlayBtn != null) customOverlayBtn.method_25355(class_2561.method_30163(customOverlayImageLabel()));
            if (customOverlayToggleBtn != null) customOverlayToggleBtn.method_25355(class_2561.method_30163(customOverlayToggleLabel()));

            int bx = field_22789 - PANEL_W - 12;
            int px = bx + PAD;
            int w  = PANEL_W - PAD * 2;
            int visibleH = getVisiblePanelHeight();

            // Panel background
            g.method_25294(bx + 3, PANEL_Y + 3, bx + PANEL_W + 3, PANEL_Y + visibleH + 3, 0x40000000);
            // The shadow, drawn one line earlier, is offset by 3 pixels at low alpha; here a
            // one-pixel border is drawn, and then the opaque body is filled on top.
            g.method_25294(bx - 1, PANEL_Y - 1, bx + PANEL_W + 1, PANEL_Y + visibleH + 1, BORDER);
            g.method_25294(bx, PANEL_Y, bx + PANEL_W, PANEL_Y + visibleH, BG);

            // Clip scrolled content below the fixed header
            g.method_44379(bx, PANEL_Y + HEADER_H, bx + PANEL_W, PANEL_Y + visibleH);

            // Section separators
            drawSectionSep(g, px, w, overlaySepY,        "Overlays");

            // Separators are drawn before the widgets render, so the widgets paint over them;
            // their y values already include the scroll offset from the last layout.
            drawSectionSep(g, px, w, customOverlaySepY,  "Custom Overlay");
            drawSectionSep(g, px, w, sceneSepY,           "Scene");
            drawSectionSep(g, px, w, skySepY,            "Sky");
            drawSectionSep(g, px, w, foliageSepY,        "Foliage");
            drawSectionSep(g, px, w, particleSepY,       "Particles");
            drawSectionSep(g, px, w, refSepY,            "Reference");

            // Use scaled mouse coords for hover
            mouseX = vMouseX;
            // The parameters are overwritten so that super.method_25394 receives the virtual mouse
            // position for hover checks against widgets placed in virtual coordinates.
            mouseY = vMouseY;

            super.method_25394(g, mouseX, mouseY, delta);
            g.method_44380();

            // Re-draw fixed header
            g.method_25294(bx, PANEL_Y, bx + PANEL_W, PANEL_Y + HEADER_H, BG);
            // The header is drawn after the clipped content so it always sits on top, with a
            // 2-pixel accent strip along its top edge.
            g.method_25294(bx, PANEL_Y, bx + PANEL_W, PANEL_Y + 2, ACCENT);
            g.method_51433(field_22793, "Overlays & Scene", px, PANEL_Y + 7, 0xFFFFFFFF, false);

            if (contentHeight > visibleH) {
                // The thumb is proportional to the visible share of the content, with at least 16
                // pixels. For example, visibleH 360 gives a 336 track, and 336 * 336 / 662 = 170.
                // At offset 151 of 302, the thumb sits 0.5 * (336 - 170) = 83 below the track top.
                int sbTrackH = visibleH - HEADER_H;
                int thumbH = Math.max(16, sbTrackH * sbTrackH / contentHeight);
                int maxScroll = getMaxScroll();
                int thumbY = PANEL_Y + HEADER_H + (maxScroll > 0 ? (int)((float)scrollOffset / maxScroll * (sbTrackH - thumbH)) : 0);
                int sbX = bx + PANEL_W - 4;
                g.method_25294(sbX, PANEL_Y + HEADER_H, sbX + 3, PANEL_Y + visibleH, 0x33FFFFFF);
                g.method_25294(sbX, thumbY, sbX + 3, thumbY + thumbH, 0x88FFFFFF);
            }
        } finally {
            // The pop sits in finally so the pushed scale is removed even if drawing throws.
            g.method_51448().popMatrix();
        }
    }

    /**
     * Draws a 1-pixel rule 5 pixels below sepY and a grey title 8 pixels below it, which fills the
     * SECTION_H slot reserved in the layout.
     */
    private void drawSectionSep(class_332 g, int px, int w, int sepY, String label) {
        g.method_25294(px, sepY + 5, px + w, sepY + 6, BORDER);
        g.method_51433(field_22793, label, px, sepY + 8, 0xFF909090, false);
    }

    @Override
    public boolean method_25421() { return false; }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only the panel test uses virtual coordinates; ReferenceWindow gets the raw click
        // coordinates.
        double vx = toVirtualX(click.comp_4798());
        double vy = toVirtualY(click.comp_4799());
        // Outside the panel, ReferenceWindow gets the first chance at the click; if it does not
        // take the click, the screen closes.
        if (!isInsidePanelBounds(vx, vy) && ReferenceWindow.handleMouseClick(click.comp_4798(), click.comp_4799(), click.method_74245())) return true;
        if (!isInsidePanelBounds(vx, vy)) { this.method_25419(); return true; }
        // Clicks in the fixed header are consumed, so scrolled widgets hidden behind it cannot be
        // pressed.
        if (vy < PANEL_Y + HEADER_H) return true; // fixed header
        // A new class_11909 carries the virtual position and the original comp_4800 value to the
        // widgets.
        return super.method_25402(new class_11909(vx, vy, click.comp_4800()), doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        // ReferenceWindow gets every drag, not just drags outside the panel, before the widgets
        // do; the deltas are then scaled the same way as the position.
        if (ReferenceWindow.handleMouseDrag(click.comp_4798(), click.comp_4799(), click.method_74245())) return true;
        return super.method_25403(new class_11909(toVirtualX(click.comp_4798()), toVirtualY(click.comp_4799()), click.comp_4800()),
                dx / renderScale, dy / renderScale);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Releases follow the same order as drags: ReferenceWindow first with raw coordinates,
        // then the widgets in virtual space.
        if (ReferenceWindow.handleMouseRelease(click.comp_4798(), click.comp_4799(), click.method_74245())) return true;
        return super.method_25406(new class_11909(toVirtualX(click.comp_4798()), toVirtualY(click.comp_4799()), click.comp_4800()));
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmt, double vAmt) {
        // Scrolling inside the panel moves the list; outside it, the scroll goes to
        // ReferenceWindow with raw coordinates.
        double vx = toVirtualX(mx);
        double vy = toVirtualY(my);

        if (isInsidePanelBounds(vx, vy)) {
            int maxScroll = getMaxScroll();
            if (maxScroll > 0) {
                // A positive vAmt reduces the offset, moving the content back toward the top; for
                // example, vAmt 1 from offset 30 gives 18. The result is clamped to 0..maxScroll.
                scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(vAmt * SCROLL_STEP)));
                // Widget positions are fixed only in method_25426, so method_37067 and then
                // method_25426 run again to place everything at the new offset.
                method_37067();
                method_25426();
                return true;
            }
            // When the content fits and there is nothing to scroll, the event goes to the
            // superclass in virtual coordinates.
            return super.method_25401(vx, vy, hAmt, vAmt);
        }

        if (ReferenceWindow.handleMouseScroll(mx, my, vAmt)) return true;
        return super.method_25401(vx, vy, hAmt, vAmt);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // The key bound to PoselyConfig.TOGGLE_OVERLAYS closes the screen. Before closing,
        // isJustPressed is called with field_22787.method_22683().method_4490(), but only when
        // field_22787 is non-null.
        int keyCode = input.comp_4795();
        int modifiers = input.comp_4797();
        if (PoselyConfig.TOGGLE_OVERLAYS.matchesKeyPressed(keyCode, modifiers)) {
            if (field_22787 != null) PoselyConfig.TOGGLE_OVERLAYS.isJustPressed(field_22787.method_22683().method_4490());
            this.method_25419();
            return true;
        }
        // Key code 256 also closes the screen; any other key goes to the superclass.
        if (keyCode == 256) { this.method_25419(); return true; }
        return super.method_25404(input);
    }

    /**
     * Bounds are inclusive and in virtual coordinates, and the height follows the visible panel
     * height, so short content gives a smaller hit area.
     */
    private boolean isInsidePanelBounds(double mx, double my) {
        int bx = field_22789 - PANEL_W - 12;
        int visibleH = getVisiblePanelHeight();
        return mx >= bx && mx <= bx + PANEL_W && my >= PANEL_Y && my <= PANEL_Y + visibleH;
    }

    private void openCustomOverlayDialog(class_4185 button) {
        try {
            String selected;
            // The filter strings live in this MemoryStack frame, which is released only after the
            // dialog call returns. flip() sets the limit so that exactly four patterns are passed.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(4);
                filters.put(stack.UTF8("*.png"));
                filters.put(stack.UTF8("*.jpg"));
                filters.put(stack.UTF8("*.jpeg"));
                filters.put(stack.UTF8("*.bmp"));
                filters.flip();
                selected = TinyFileDialogs.tinyfd_openFileDialog(
                        "Set Custom Overlay",
                        "",
                        filters,
                        "Image Files (*.png, *.jpg, *.jpeg, *.bmp)",
                        false
                );
            }
            // The dialog returns null when the user cancels; in that case, or for a blank result,
            // nothing changes.
            if (selected == null || selected.isBlank()) return;
            CompositionOverlayHud.setCustomOverlayPath(Path.of(selected));
            // Both labels are refreshed after the path is stored, so the toggle shows whatever
            // isCustomOverlayEnabled reports after the change.
            button.method_25355(class_2561.method_30163(customOverlayImageLabel()));
            if (customOverlayToggleBtn != null) customOverlayToggleBtn.method_25355(class_2561.method_30163(customOverlayToggleLabel()));
        } catch (Exception e) {
        }
    }
}
