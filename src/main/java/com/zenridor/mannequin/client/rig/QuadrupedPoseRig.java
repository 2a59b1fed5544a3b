/*
 * Defines a fixed seven-part rig for a four-legged body: root, head, body and four legs, each with
 * a pivot, a bounds offset from that pivot and half extents. The legs mirror each other across x
 * and name each other as mirror partners. getParts returns the single list built when the class
 * loads.
 */
package com.zenridor.mannequin.client.rig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class QuadrupedPoseRig implements PoseRig {
    /**
     * The third argument runs 0 to 6 in list order. All legs use offset (0, -0.35, 0) with half
     * height 0.35, so each leg box hangs below its pivot. With pivot y 0.75 the box centre sits at
     * 0.40 and the box spans y 0.05 to 0.75.
     */
    private static final List<RigPart> PARTS = List.of(
        new RigPart("root", "Root", 0, new Vector3f(0.0F, 0.0F, 0.0F), new Vector3f(0.0F, 0.0F, 0.0F), new Vector3f(0.20F, 0.20F, 0.20F)),
        new RigPart("head", "Head", 1, new Vector3f(0.0F, 1.35F, -0.35F), new Vector3f(0.0F, 0.15F, -0.05F), new Vector3f(0.22F, 0.22F, 0.28F)),
        new RigPart("body", "Body", 2, new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f(0.0F, -0.2F, 0.0F), new Vector3f(0.3F, 0.25F, 0.45F)),
        new RigPart("front_right_leg", "Front Right Leg", 3, new Vector3f(0.25F, 0.75F, -0.25F), new Vector3f(0.0F, -0.35F, 0.0F), new Vector3f(0.12F, 0.35F, 0.12F), new Vector3f(), "front_left_leg"),
        new RigPart("front_left_leg", "Front Left Leg", 4, new Vector3f(-0.25F, 0.75F, -0.25F), new Vector3f(0.0F, -0.35F, 0.0F), new Vector3f(0.12F, 0.35F, 0.12F), new Vector3f(), "front_right_leg"),
        new RigPart("back_right_leg", "Back Right Leg", 5, new Vector3f(0.25F, 0.75F, 0.35F), new Vector3f(0.0F, -0.35F, 0.0F), new Vector3f(0.12F, 0.35F, 0.12F), new Vector3f(), "back_left_leg"),
        new RigPart("back_left_leg", "Back Left Leg", 6, new Vector3f(-0.25F, 0.75F, 0.35F), new Vector3f(0.0F, -0.35F, 0.0F), new Vector3f(0.12F, 0.35F, 0.12F), new Vector3f(), "back_right_leg")
    );

    @Override
    public List<RigPart> getParts() {
        return PARTS;
    }
}
