// Stand-in for Sodium's API (an optional mod that can't be had here; absent at run time): matrix
// transforms of single coordinates.
package net.caffeinemc.mods.sodium.api.math;

import org.joml.Matrix4fc;

public final class MatrixHelper {
    private MatrixHelper() {
    }

    public static float transformPositionX(Matrix4fc m, float x, float y, float z) {
        return m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
    }

    public static float transformPositionY(Matrix4fc m, float x, float y, float z) {
        return m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
    }

    public static float transformPositionZ(Matrix4fc m, float x, float y, float z) {
        return m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
    }
}
