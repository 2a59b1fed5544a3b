// Stand-in for the game's matrix stack (a stack of poses, each a JOML position matrix and normal matrix);
// the game can't be had here.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_22903() {
        stack.addLast(stack.getLast().copy());
    }

    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.removeLast();
    }

    public class_4665 method_23760() {
        return stack.getLast();
    }

    public void method_46416(float x, float y, float z) {
        stack.getLast().position.translate(x, y, z);
    }

    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    public void method_22905(float x, float y, float z) {
        class_4665 e = stack.getLast();
        e.position.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) e.normal.scale(-1f);
            return;
        }
        if (x == 0f || y == 0f || z == 0f) return;
        // Non-uniform scale: the normal matrix takes the inverse scale (normals are re-normalized on use).
        e.normal.scale(1f / x, 1f / y, 1f / z);
    }

    public void method_22907(Quaternionfc rotation) {
        class_4665 e = stack.getLast();
        e.position.rotate(rotation);
        e.normal.rotate(rotation);
    }

    /** One pose: a position matrix and a normal matrix. */
    public static final class class_4665 {
        final Matrix4f position;
        final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        class_4665 copy() {
            return new class_4665(new Matrix4f(position), new Matrix3f(normal));
        }

        public Matrix4f method_23761() {
            return position;
        }

        /** Makes this pose a copy of another. */
        public void method_66521(class_4665 other) {
            position.set(other.position);
            normal.set(other.normal);
        }

        /** Transforms a normal by the normal matrix into dest, normalized. */
        public Vector3f method_56820(float x, float y, float z, Vector3f dest) {
            return normal.transform(x, y, z, dest).normalize();
        }

        public Vector3f method_56821(Vector3fc normal, Vector3f dest) {
            return method_56820(normal.x(), normal.y(), normal.z(), dest);
        }
    }
}
