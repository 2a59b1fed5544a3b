/*
 * Immutable description of one rig part: ids, an index, pivot, bounds offset, half extents, a base
 * rotation and an optional mirror partner id. The compact constructor stores copies of every
 * vector it receives, and the *Copy methods return fresh vectors. The generated accessors such as
 * pivot() return the stored instance itself.
 */
package com.zenridor.mannequin.client.rig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
record RigPart(
        String id,
        String displayName,
        int legacyPartIndex,
        Vector3f pivot,
        Vector3f boundsCenterOffset,
        Vector3f boundsHalfExtents,
        Vector3f baseRotation,
        String mirrorPartnerId
) {
    /**
     * Defaults the base rotation to a zero vector and the mirror partner to null.
     */
    RigPart(String id, String displayName, int legacyPartIndex, Vector3f pivot, Vector3f boundsCenterOffset, Vector3f boundsHalfExtents) {
        this(id, displayName, legacyPartIndex, pivot, boundsCenterOffset, boundsHalfExtents, new Vector3f(), null);
    }

    /**
     * Because these are copies, a caller can keep changing the Vector3f it passed in without
     * affecting this part.
     */
    RigPart {
        pivot = new Vector3f(pivot);
        boundsCenterOffset = new Vector3f(boundsCenterOffset);
        boundsHalfExtents = new Vector3f(boundsHalfExtents);
        baseRotation = new Vector3f(baseRotation);
    }

    /**
     * Same as the seven-field form but with a caller-given base rotation; the mirror partner is
     * still null.
     */
    RigPart(String id, String displayName, int legacyPartIndex, Vector3f pivot, Vector3f boundsCenterOffset, Vector3f boundsHalfExtents, Vector3f baseRotation) {
        this(id, displayName, legacyPartIndex, pivot, boundsCenterOffset, boundsHalfExtents, baseRotation, null);
    }

    /**
     * Callers that need to modify a vector should use these copies rather than the plain
     * accessors, which expose the stored vectors.
     */
    Vector3f pivotCopy() {
        return new Vector3f(this.pivot);
    }

    Vector3f boundsCenterOffsetCopy() {
        return new Vector3f(this.boundsCenterOffset);
    }

    Vector3f boundsHalfExtentsCopy() {
        return new Vector3f(this.boundsHalfExtents);
    }

    Vector3f baseRotationCopy() {
        return new Vector3f(this.baseRotation);
    }
}
