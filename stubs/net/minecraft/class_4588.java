// Stand-in for the game's vertex consumer (fluent per-vertex calls); the game can't be had here.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);

    class_4588 method_1336(int red, int green, int blue, int alpha);

    class_4588 method_39415(int argb);

    class_4588 method_22913(float u, float v);

    class_4588 method_60796(int u, int v);

    class_4588 method_22921(int u, int v);

    class_4588 method_22914(float x, float y, float z);

    class_4588 method_75298(float lineWidth);

    /** Vertex at the position transformed by the matrix. */
    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f p = matrix.transformPosition(x, y, z, new Vector3f());
        return method_22912(p.x, p.y, p.z);
    }

    /** Packed overlay coordinates. */
    default class_4588 method_22922(int overlay) {
        return method_60796(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    /** Packed light coordinates. */
    default class_4588 method_60803(int light) {
        return method_22921(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    /** A whole vertex in one call. */
    default void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        method_22912(x, y, z);
        method_39415(color);
        method_22913(u, v);
        method_22922(overlay);
        method_60803(light);
        method_22914(nx, ny, nz);
    }
}
