// Stand-in for the game's render layer (a named render setup; drawing a built buffer draws nothing);
// the game can't be had here.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Optional;

public class class_1921 {
    private final String name;
    private final class_12247 field_64013;

    private class_1921(String name, class_12247 setup) {
        this.name = name;
        this.field_64013 = setup;
    }

    public static class_1921 method_75940(String name, class_12247 setup) {
        return new class_1921(name, setup);
    }

    public VertexFormat.class_5596 method_23033() {
        return field_64013.pipeline.getVertexFormatMode();
    }

    public VertexFormat method_23031() {
        return field_64013.pipeline.getVertexFormat();
    }

    /** Whether block-breaking overlays are drawn over this layer. */
    public boolean method_23037() {
        return field_64013.crumbling;
    }

    /** The outline layer drawn for this layer's geometry, when it takes part in the outline. */
    public Optional<class_1921> method_23289() {
        if (field_64013.outlineMode != class_12247.OutlineMode.AFFECTS_OUTLINE) return Optional.empty();
        class_2960 texture = field_64013.field_63987.get("Sampler0");
        return texture == null ? Optional.empty() : Optional.of(class_12249.outline(texture));
    }

    /** Whether this layer is itself an outline layer. */
    public boolean method_24295() {
        return field_64013.outlineMode == class_12247.OutlineMode.IS_OUTLINE;
    }

    /** Draws a built buffer with this layer (nothing is drawn here), then frees it. */
    public void method_60895(class_9801 buffer) {
        if (buffer.format() != method_23031()) {
            buffer.close();
            throw new IllegalArgumentException("Buffer format does not match layer " + name);
        }
        buffer.close();
    }

    @Override
    public String toString() {
        return "RenderLayer[" + name + ":" + field_64013 + "]";
    }
}
