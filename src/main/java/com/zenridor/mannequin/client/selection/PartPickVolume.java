package com.zenridor.mannequin.client.selection;

import com.zenridor.mannequin.client.ClientEntityInteraction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * Per-part pick volume wrapping a {@link ClientEntityInteraction.HitboxObb} as a single
 * intersectable object.
 */
@Environment(EnvType.CLIENT)
public final class PartPickVolume {
    public final int partIndex;
    public final String partId;
    public final class_243 centerWorld;
    public final class_243 axisX;
    public final class_243 axisY;
    public final class_243 axisZ;
    public final class_243 halfExtents;
    public final class_238 worldAabb;
    /**
     * True when the owning entity has a mapped model or a custom mesh model.
     */
    public final boolean exactGeometryAvailable;

    /**
     * The world AABB is computed once here, so broad-phase tests against worldAabb never rebuild
     * it from the OBB axes.
     */
    public PartPickVolume(int partIndex, String partId, ClientEntityInteraction.HitboxObb obb, boolean exactGeometryAvailable) {
        this.partIndex = partIndex;
        this.partId = partId;
        this.centerWorld = obb.centerWorld;
        this.axisX = obb.axisX;
        this.axisY = obb.axisY;
        this.axisZ = obb.axisZ;
        this.halfExtents = obb.halfExtents;
        this.worldAabb = obb.toAabb();
        this.exactGeometryAvailable = exactGeometryAvailable;
    }

    /**
     * Returns the hit distance along the ray, or {@code -1} if it misses the OBB within
     * {@code ray.maxDistance}.
     */
    public double intersect(SelectionRay ray) {
        double t = ClientEntityInteraction.rayObbIntersection(
                ray.origin(), ray.direction(), this.centerWorld, this.axisX, this.axisY, this.axisZ, this.halfExtents);
        // Any negative result, and any hit beyond the ray's max distance, collapses to -1. Callers
        // therefore test a single sentinel.
        return t >= 0.0 && t <= ray.maxDistance() ? t : -1.0;
    }
}
