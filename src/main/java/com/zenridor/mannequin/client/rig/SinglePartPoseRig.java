/*
 * Rig with exactly one part at index 0, pivoted at the origin with zero bounds offset, so its box
 * is centred on the pivot with the given half extents.
 */
package com.zenridor.mannequin.client.rig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class SinglePartPoseRig implements PoseRig {
    private final List<RigPart> parts;

    SinglePartPoseRig(String id, String label, Vector3f halfExtents) {
        this.parts = List.of(new RigPart(id, label, 0, new Vector3f(0.0f, 0.0f, 0.0f), new Vector3f(0.0f, 0.0f, 0.0f), halfExtents));
    }

    @Override
    public List<RigPart> getParts() {
        return this.parts;
    }
}
