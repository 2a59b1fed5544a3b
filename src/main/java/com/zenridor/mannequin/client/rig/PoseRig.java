/*
 * Describes a client-side posing skeleton as an ordered list of parts, and derives id lookups,
 * clamped index access and part geometry from that list. Each part's legacy index maps it into a
 * flat pose value array that holds three axis values per legacy slot. Part accessors clamp
 * out-of-range indices to the nearest part, while toDataIndex and getLegacyPartIndex reject them
 * with -1.
 */
package com.zenridor.mannequin.client.rig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public interface PoseRig {
    List<RigPart> getParts();

    default int getPartCount() {
        return getParts().size();
    }

    default String[] getPartNames() {
        return getParts().stream()
            .map(RigPart::displayName)
            .toArray(String[]::new);
    }

    default String getPartId(int partIndex) {
        return getPart(partIndex).id();
    }

    default String getPartDisplayName(int partIndex) {
        return getPart(partIndex).displayName();
    }

    /**
     * Out-of-range indices never throw here: with six parts, 99 returns the last part and -5 the
     * first. An empty part list still fails, because the clamp yields index 0.
     */
    default RigPart getPart(int partIndex) {
        return getParts().get(clampPartIndex(partIndex));
    }

    /**
     * A blank, null or unknown id falls back to the first part instead of returning null. Callers
     * cannot tell a miss from a real match on part 0.
     */
    default RigPart getPartById(String id) {
        if (id == null || id.isBlank()) {
            return getPart(0);
        }
        for (RigPart part : getParts()) {
            if (part.id().equals(id)) {
                return part;
            }
        }
        return getPart(0);
    }

    /**
     * As with getPartById, a miss returns 0, which is also the index of a valid part.
     */
    default int getPartIndexById(String id) {
        if (id == null || id.isBlank()) {
            return 0;
        }
        List<RigPart> parts = getParts();
        for (int index = 0; index < parts.size(); index++) {
            if (parts.get(index).id().equals(id)) {
                return index;
            }
        }
        return 0;
    }

    default int getLegacyPartIndex(int partIndex) {
        if (!isValidPartIndex(partIndex)) {
            return -1;
        }
        return getPart(partIndex).legacyPartIndex();
    }

    /**
     * Three values per legacy slot, one per axis: legacy part 2 with axis 1 gives 2 * 3 + 1 = 7.
     * Results of 1024 or more are refused with -1.
     */
    default int toDataIndex(int partIndex, int axis) {
        if (axis < 0 || axis > 2 || !isValidPartIndex(partIndex)) {
            return -1;
        }
        int legacyPart = getLegacyPartIndex(partIndex);
        if (legacyPart < 0) {
            return -1;
        }
        int dataIndex = legacyPart * 3 + axis;
        return dataIndex >= 0 && dataIndex < 1024 ? dataIndex : -1;
    }

    default Vector3f getPartPivot(int partIndex) {
        return getPart(partIndex).pivotCopy();
    }

    default PoseTransforms.PartBounds getPartBounds(int partIndex) {
        RigPart part = getPart(partIndex);
        return new PoseTransforms.PartBounds(part.boundsCenterOffsetCopy(), part.boundsHalfExtentsCopy());
    }

    default Vector3f getPartBaseRotation(int partIndex) {
        return getPart(partIndex).baseRotationCopy();
    }

    default String getMirrorPartnerId(int partIndex) {
        return getPart(partIndex).mirrorPartnerId();
    }

    /**
     * The size follows the highest legacy index, not the number of parts, so unused slots below it
     * still take space. A highest index of 5 gives (5 + 1) * 3 = 18, and an empty list gives 3.
     */
    default int getPoseValueCount() {
        int maxLegacy = 0;
        for (RigPart part : getParts()) {
            maxLegacy = Math.max(maxLegacy, part.legacyPartIndex());
        }
        return (maxLegacy + 1) * 3;
    }

    default boolean isValidPartIndex(int partIndex) {
        return partIndex >= 0 && partIndex < getPartCount();
    }

    default int clampPartIndex(int partIndex) {
        if (partIndex < 0) {
            return 0;
        }
        int maxIndex = Math.max(0, getPartCount() - 1);
        return Math.min(partIndex, maxIndex);
    }

}
