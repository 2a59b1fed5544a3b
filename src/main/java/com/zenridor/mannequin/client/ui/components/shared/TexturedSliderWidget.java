/*
 * Draws a horizontal slider whose 0 to 1 track position maps to a float between minValue and
 * maxValue through a power curve, so most of the track covers the low end of the range.
 * toSliderValue turns a value into a track position using exponent 1/valueCurve, and
 * getMappedValue reverses it using exponent valueCurve. setMappedValue moves the handle from code
 * while keeping onChanged quiet; user changes reach onChanged through the overridden method_25344
 * hook. A dragging flag, set on click and cleared on release, gates drag and release handling and
 * picks the track texture.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_357;

/** Generic texture-backed slider with optional exponential remapping for fine low-end control. */
@Environment(EnvType.CLIENT)
public class TexturedSliderWidget extends class_357 {
	// -------------------------------------------------------------------------
	//
	// Constants
	//
	// -------------------------------------------------------------------------

	private static final class_2960 SLIDER_TEXTURE = GuiTextures.texture("slider.png");
	private static final class_2960 SLIDER_HIGHLIGHTED_TEXTURE = GuiTextures.texture("slider_highlighted.png");
	private static final class_2960 HANDLE_TEXTURE = GuiTextures.texture("slider_handle.png");
	private static final class_2960 HANDLE_HIGHLIGHTED_TEXTURE = GuiTextures.texture("slider_handle_highlighted.png");
	/**
	 * Native size of the track texture; the nine-slice draw stretches it to the widget's size
	 * while keeping the 4-pixel borders below unscaled.
	 */
	private static final int TEXTURE_WIDTH = 200;
	private static final int TEXTURE_HEIGHT = 20;
	private static final int HANDLE_WIDTH = 8;
	/**
	 * Applied above and below the track, so the handle is drawn 4 pixels taller than the widget.
	 */
	private static final int HANDLE_VERTICAL_OVERHANG = 2;
	private static final int SLICE_LEFT = 4;
	private static final int SLICE_RIGHT = 4;
	private static final int SLICE_TOP = 4;
	private static final int SLICE_BOTTOM = 4;
	/**
	 * Exponent used by the shorter constructor: with 3, a value one eighth of the way through the
	 * range sits at the middle of the track.
	 */
	private static final double DEFAULT_VALUE_CURVE = 3.0D;

	// -------------------------------------------------------------------------
	//
	// Fields
	//
	// -------------------------------------------------------------------------

	private final float minValue;
	private final float maxValue;
	private final double valueCurve;
	private final Runnable onChanged;
	/**
	 * Set only inside setMappedValue so the change hook does not fire onChanged for code-driven
	 * moves.
	 */
	private boolean updatingProgrammatically;
	/**
	 * True from a click on this widget until the matching release; drags and releases are ignored
	 * while it is false.
	 */
	private boolean dragging;

	// -------------------------------------------------------------------------
	//
	// Lifecycle
	//
	// -------------------------------------------------------------------------

	/** Creates a slider that uses the default value curve. */
	public TexturedSliderWidget(int x, int y, int width, int height,
	                            float minValue, float maxValue, float initialValue, Runnable onChanged) {
		this(x, y, width, height, minValue, maxValue, initialValue, DEFAULT_VALUE_CURVE, onChanged);
	}

	/** Creates a slider that applies an exponential remap to the normalized position. */
	public TexturedSliderWidget(int x, int y, int width, int height,
	                            float minValue, float maxValue, float initialValue,
	                            double valueCurve, Runnable onChanged) {
		// The start position is computed by a static helper because the instance fields are not
		// yet assigned when super runs, so valueCurve has to be passed in explicitly.
		super(x, y, width, height, class_2561.method_43473(), toSliderValue(minValue, maxValue, initialValue, valueCurve));
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.valueCurve = valueCurve;
		this.onChanged = onChanged;
	}

	private static double toSliderValue(float minValue, float maxValue, float value, double valueCurve) {
		// An empty or inverted range puts the handle at the left end, and getMappedValue then
		// returns minValue because a zero position adds nothing.
		if (maxValue <= minValue) {
			return 0.0D;
		}
		// Example with range 0 to 8 and curve 3: value 1 normalizes to 0.125, and its cube root
		// gives position 0.5; out-of-range values are clamped to 0 or 1 first.
		double normalized = Math.max(0.0, Math.min(1.0, (double) (value - minValue) / (maxValue - minValue)));
		return Math.pow(normalized, 1.0D / valueCurve);
	}

	// -------------------------------------------------------------------------
	//
	// Value Mapping
	//
	// -------------------------------------------------------------------------

	/** Returns the current value after applying the configured slider mapping. */
	public float getMappedValue() {
		// Inverse of toSliderValue: position 0.5 cubed is 0.125, so with range 0 to 8 this returns
		// 1.0; the position is clamped in case it was set outside 0 to 1.
		double curved = Math.pow(Math.max(0.0, Math.min(1.0, this.field_22753)), this.valueCurve);
		return (float) (this.minValue + curved * (this.maxValue - this.minValue));
	}

	/** Updates the slider position from the provided mapped value. */
	public void setMappedValue(float mappedValue) {
		// The finally block clears the flag even if the update throws, so later user changes still
		// notify.
		this.updatingProgrammatically = true;
		try {
			this.field_22753 = toSliderValue(this.minValue, this.maxValue, mappedValue, this.valueCurve);
			this.method_25346();
		} finally {
			this.updatingProgrammatically = false;
		}
	}

	@Override
	protected void method_25346() {
		// Resets the message to the same empty text passed to the constructor.
		this.method_25355(class_2561.method_43473());
	}

	@Override
	protected void method_25344() {
		// onChanged may be null, in which case user changes only move the handle.
		if (!this.updatingProgrammatically && this.onChanged != null) {
			this.onChanged.run();
		}
	}

	// -------------------------------------------------------------------------
	//
	// Input
	//
	// -------------------------------------------------------------------------

	@Override
	public void method_25348(class_11909 click, boolean doubled) {
		// Set first so the drag and release overrides accept the events that follow this click.
		this.dragging = true;
		super.method_25348(click, doubled);
	}

	@Override
	public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
		// Drags that did not begin with a click on this widget return false without reaching the
		// base handler.
		return this.dragging && super.method_25403(click, deltaX, deltaY);
	}

	@Override
	public boolean method_25406(class_11909 click) {
		if (!this.dragging) {
			return false;
		}
		// The base release handler runs before the flag is cleared, so the highlighted track stays
		// selected through the whole release.
		boolean result = super.method_25406(click);
		this.dragging = false;
		return result;
	}

	// -------------------------------------------------------------------------
	//
	// Rendering
	//
	// -------------------------------------------------------------------------

	@Override
	public void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		// A 9-slice background lets the slider stretch to any widget width
		// instead of the texture's native 200px width.
		int color = GuiTextures.withAlpha(-1, this.field_22765);
		class_2960 sliderTexture = this.dragging ? SLIDER_HIGHLIGHTED_TEXTURE : SLIDER_TEXTURE;
		class_2960 handleTexture = this.method_25367() ? HANDLE_HIGHLIGHTED_TEXTURE : HANDLE_TEXTURE;
		GuiTextures.drawNineSliced(context, sliderTexture, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
				TEXTURE_WIDTH, TEXTURE_HEIGHT, SLICE_LEFT, SLICE_RIGHT, SLICE_TOP, SLICE_BOTTOM, color);

		// The handle travels over the width minus its own 8 pixels, so it stays inside the track;
		// for example, width 100 at position 0.5 places it 46 pixels from the left edge.
		int handleX = this.method_46426() + (int) (this.field_22753 * (this.method_25368() - HANDLE_WIDTH));
		// The handle overhangs the track vertically on both sides.
		GuiTextures.drawNineSliced(context, handleTexture, handleX, this.method_46427() - HANDLE_VERTICAL_OVERHANG,
				HANDLE_WIDTH, this.method_25364() + HANDLE_VERTICAL_OVERHANG * 2, 8, TEXTURE_HEIGHT,
				3, 3, SLICE_TOP, SLICE_BOTTOM, color);
	}
}
