// Stand-in for the game's model part data (a builder node: cuboids, transform and named children);
// the game can't be had here.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class class_5610 {
    private final class_5606 builder;
    private final class_5603 transform;
    private final Map<String, class_5610> children = new LinkedHashMap<>();

    class_5610(class_5606 builder, class_5603 transform) {
        this.builder = builder;
        this.transform = transform;
    }

    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
        class_5610 child = new class_5610(builder, transform);
        children.put(name, child);
        return child;
    }

    public class_5610 method_32116(String name) {
        class_5610 child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Builds the part tree, each part starting at the transform it was added with. */
    public class_630 method_32112(int textureWidth, int textureHeight) {
        Map<String, class_630> parts = new LinkedHashMap<>();
        for (Map.Entry<String, class_5610> e : children.entrySet()) {
            parts.put(e.getKey(), e.getValue().method_32112(textureWidth, textureHeight));
        }
        List<class_630.class_628> cuboids = builder.build(textureWidth, textureHeight);
        class_630 part = new class_630(cuboids, parts);
        part.setDefaultTransform(transform);
        part.resetTransform();
        return part;
    }
}
