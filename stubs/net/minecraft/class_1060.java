// Stand-in for the game's texture manager (textures registered by identifier); the game can't be had here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** Registers a texture, closing any one it replaces. */
    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture registered under id, or null. */
    public class_1044 method_4619(class_2960 id) {
        return textures.get(id);
    }

    /** Removes and closes the texture registered under id. */
    public void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) old.close();
    }
}
