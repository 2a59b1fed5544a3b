/*
 * Supplies one fixed part list, shared by every instance, for a player-shaped rig: root, head,
 * body, paired arms, paired legs, paired hand-item slots and a cape.
 */
package com.zenridor.mannequin.client.rig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class PlayerPoseRig implements PoseRig {
    /**
     * Argument order matches CustomModelPoseRig's calls: id, display name, index, pivot, center
     * offset, half-extents, then, for paired parts, a zero rotation and the id of the
     * opposite-side part. The pieces stack end to end: the head has pivot 1.5, offset 0.25 and
     * half-height 0.25, so it spans 1.5 to 2.0. The body spans 1.125 ± 0.375, that is 0.75 to 1.5,
     * and the legs pivot at 0.75 and span 0 to 0.75. The cape's index 9 comes before indices 7 and
     * 8 in list order.
     */
    private static final List<RigPart> PARTS = List.of(
            new RigPart("root", "Root", 0, new Vector3f(0f, 0f, 0f), new Vector3f(0f, 0f, 0f), new Vector3f(0.20f, 0.20f, 0.20f)),
            new RigPart("head", "Head", 1, new Vector3f(0f, 1.5f, 0f), new Vector3f(0f, 0.25f, 0f), new Vector3f(0.25f, 0.25f, 0.25f)),
            new RigPart("body", "Body", 2, new Vector3f(0f, 1.5f, 0f), new Vector3f(0f, -0.375f, 0f), new Vector3f(0.25f, 0.375f, 0.125f)),
            new RigPart(
                    "right_arm",
                    "Right Arm",
                    3,
                    new Vector3f(5f / 16f, 1.375f, 0f),
                    new Vector3f(0.0625f, -0.25f, 0f),
                    new Vector3f(0.125f, 0.375f, 0.125f),
                    new Vector3f(),
                    "left_arm"
            ),
            new RigPart(
                    "left_arm",
                    "Left Arm",
                    4,
                    new Vector3f(-5f / 16f, 1.375f, 0f),
                    new Vector3f(-0.0625f, -0.25f, 0f),
                    new Vector3f(0.125f, 0.375f, 0.125f),
                    new Vector3f(),
                    "right_arm"
            ),
            new RigPart(
                    "right_leg",
                    "Right Leg",
                    5,
                    new Vector3f(1.9f / 16f, 0.75f, 0f),
                    new Vector3f(0f, -0.375f, 0f),
                    new Vector3f(0.125f, 0.375f, 0.125f),
                    new Vector3f(),
                    "left_leg"
            ),
            new RigPart(
                    "left_leg",
                    "Left Leg",
                    6,
                    new Vector3f(-1.9f / 16f, 0.75f, 0f),
                    new Vector3f(0f, -0.375f, 0f),
                    new Vector3f(0.125f, 0.375f, 0.125f),
                    new Vector3f(),
                    "right_leg"
            ),
            new RigPart("body/cape", "Cape", 9, new Vector3f(0.0f, 1.5f, 0.125f), new Vector3f(0.0f, -0.55f, 0.035f), new Vector3f(0.32f, 0.55f, 0.045f)),
            new RigPart(
                    "right_hand_item",
                    "Right Item",
                    7,
                    new Vector3f(5f / 16f, 0.875f, 0f),
                    new Vector3f(0f, 0f, 0f),
                    new Vector3f(0.20f, 0.20f, 0.20f),
                    new Vector3f(),
                    "left_hand_item"
            ),
            new RigPart(
                    "left_hand_item",
                    "Left Item",
                    8,
                    new Vector3f(-5f / 16f, 0.875f, 0f),
                    new Vector3f(0f, 0f, 0f),
                    new Vector3f(0.20f, 0.20f, 0.20f),
                    new Vector3f(),
                    "right_hand_item"
            )
    );

    /**
     * Returns the same immutable list on every call.
     */
    @Override
    public List<RigPart> getParts() {
        return PARTS;
    }
}
