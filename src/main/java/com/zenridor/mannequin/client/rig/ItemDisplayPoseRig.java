package com.zenridor.mannequin.client.rig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

/**
 * An item display is posed through the root slots alone, so its rig is one part at index 0. The
 * box matches the entity's 0.7 by 0.7 size, standing on the feet position.
 */
@Environment(EnvType.CLIENT)
final class ItemDisplayPoseRig implements PoseRig {
    private final List<RigPart> parts = List.of(
        new RigPart("item", "Item", 0, new Vector3f(), new Vector3f(0.0F, 0.35F, 0.0F), new Vector3f(0.35F, 0.35F, 0.35F)));

    @Override
    public List<RigPart> getParts() {
        return this.parts;
    }
}
