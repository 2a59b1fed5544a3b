/*
 * Draws a square icon at full opacity when it is hovered or active and with the fainter
 * INACTIVE_COLOR otherwise; the class is a static helper with a private constructor.
 */
package com.zenridor.mannequin.client.ui.components.shared;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/** Shared icon-only button art. */
@Environment(EnvType.CLIENT)
public final class TransparentIconButtonRenderer {
	private static final int ACTIVE_COLOR = 0xFFFFFFFF;
	// Faint tint for icons that are neither hovered nor active.
	private static final int INACTIVE_COLOR = 0xAAFFFFFF;

	private TransparentIconButtonRenderer() {
	}

	public static void draw(class_332 context, class_2960 icon, int x, int y, int size,
			boolean active, boolean hovered) {
		int color = hovered || active ? ACTIVE_COLOR : INACTIVE_COLOR;
		GuiTextures.draw(context, icon, x, y, size, size, color);
	}
}
