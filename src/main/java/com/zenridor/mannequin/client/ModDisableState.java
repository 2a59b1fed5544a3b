/*
 * Tracks two independent disable flags, one set by the server and one by permissions, and reports
 * the mod disabled when either is set. Selection is cleared only on the transition from enabled to
 * disabled.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ModDisableState {
	private static boolean serverDisabled = false;
	private static boolean permissionDisabled = false;

	private ModDisableState() {
	}

	public static boolean isDisabled() {
		return serverDisabled || permissionDisabled;
	}

	public static void setDisabled(boolean value) {
		boolean wasDisabled = isDisabled();
		serverDisabled = value;
		if (!wasDisabled && isDisabled()) {
			ClientPoseState.clearSelection();
		}
	}

	public static void setPermissionDisabled(boolean value) {
		boolean wasDisabled = isDisabled();
		permissionDisabled = value;
		if (!wasDisabled && isDisabled()) {
			ClientPoseState.clearSelection();
		}
	}

	/**
	 * Flips only the server flag, so a permission disable still holds.
	 */
	public static void toggle() {
		setDisabled(!serverDisabled);
	}
}
