// Stand-in for the game's rotation axes: each turns an angle into a real JOML quaternion about its
// axis; the game can't be had here.
package net.minecraft;

import org.joml.Quaternionf;

@FunctionalInterface
public interface class_7833 {
    class_7833 field_40713 = radians -> new Quaternionf().rotationX(-radians);
    class_7833 field_40714 = radians -> new Quaternionf().rotationX(radians);
    class_7833 field_40715 = radians -> new Quaternionf().rotationY(-radians);
    class_7833 field_40716 = radians -> new Quaternionf().rotationY(radians);
    class_7833 field_40717 = radians -> new Quaternionf().rotationZ(-radians);
    class_7833 field_40718 = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
