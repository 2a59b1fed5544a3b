/*
 * Holds an unmodifiable copy of the given part list, made by List.copyOf, which rejects null
 * elements; later edits to the source list never reach the rig.
 */
package com.zenridor.mannequin.client.rig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class ModelDerivedPoseRig implements PoseRig {
    private final List<RigPart> parts;

    ModelDerivedPoseRig(List<RigPart> parts) {
        this.parts = List.copyOf(parts);
    }

    @Override
    public List<RigPart> getParts() {
        return parts;
    }
}
