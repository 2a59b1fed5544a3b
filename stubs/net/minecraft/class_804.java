// Stand-in for the game's item transformation (rotation in degrees, translation and scale of an item
// in one display context); the game can't be had here.
package net.minecraft;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class class_804 {
    public static final class_804 field_4284 = new class_804(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));

    final Vector3fc rotation;
    final Vector3fc translation;
    final Vector3fc scale;

    public class_804(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
        this.rotation = new Vector3f(rotation);
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
    }
}
