// Stand-in for the game's render setup of a render layer (pipeline, textures by sampler, output target,
// crumbling and outline behaviour); the game can't be had here.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_12247 {
    /** How a layer takes part in the entity outline. */
    public enum OutlineMode { NONE, AFFECTS_OUTLINE, IS_OUTLINE }

    final RenderPipeline pipeline;
    final Map<String, class_2960> field_63987;
    final class_12246 target;
    final boolean crumbling;
    final OutlineMode outlineMode;

    private class_12247(class_12248 builder) {
        this.pipeline = builder.pipeline;
        this.field_63987 = Map.copyOf(builder.textures);
        this.target = builder.target;
        this.crumbling = builder.crumbling;
        this.outlineMode = builder.outlineMode;
    }

    public static class_12248 method_75927(RenderPipeline pipeline) {
        return new class_12248(pipeline);
    }

    @Override
    public String toString() {
        return "RenderSetup[" + pipeline.getLocation() + " textures=" + field_63987 + " target=" + target + "]";
    }

    public static class class_12248 {
        private final RenderPipeline pipeline;
        private final Map<String, class_2960> textures = new LinkedHashMap<>();
        private class_12246 target;
        private boolean crumbling;
        private OutlineMode outlineMode = OutlineMode.NONE;

        class_12248(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        /** Binds a texture to a sampler. */
        public class_12248 method_75934(String sampler, class_2960 texture) {
            textures.put(sampler, texture);
            return this;
        }

        /** Draws into the given output target. */
        public class_12248 method_75931(class_12246 target) {
            this.target = target;
            return this;
        }

        public class_12248 crumbling() {
            this.crumbling = true;
            return this;
        }

        public class_12248 outline(OutlineMode mode) {
            this.outlineMode = mode;
            return this;
        }

        public class_12247 method_75938() {
            return new class_12247(this);
        }
    }
}
