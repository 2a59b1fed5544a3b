/*
 * Holds a pick ray with a unit-length direction and a reach; of returns null for null inputs, a
 * non-positive reach or a direction of length at most 1.0e-4.
 */
package com.zenridor.mannequin.client.selection;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

/** Immutable ray with a normalized direction and a maximum distance. */
@Environment(EnvType.CLIENT)
public record SelectionRay(
	class_243 origin,
	class_243 direction,
	double maxDistance
) {
	private static final double MIN_DIRECTION_LENGTH_SQ = 1.0e-8;

	public static SelectionRay of(class_243 origin, class_243 direction, double maxDistance) {
		if (origin == null || direction == null || maxDistance <= 0.0) {
			return null;
		}
		double lengthSq = direction.method_1027();
		if (lengthSq <= MIN_DIRECTION_LENGTH_SQ) {
			return null;
		}
		return new SelectionRay(origin, direction.method_1021(1.0 / Math.sqrt(lengthSq)), maxDistance);
	}

	public SelectionRay withMaxDistance(double distance) {
		// The reach can only shrink and never goes below 0: with max 256, a distance of 300 stays
		// 256 and -2 becomes 0.
		return new SelectionRay(origin, direction, Math.max(0.0, Math.min(maxDistance, distance)));
	}

	public class_243 end() {
		return origin.method_1019(direction.method_1021(maxDistance));
	}
}
