// Stand-in for Blaze3D's render pipeline (shaders, uniforms, samplers, depth and cull state, vertex format);
// the game can't be had here, and nothing is compiled or drawn.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_10789;
import net.minecraft.class_2960;

public class RenderPipeline {
    private final class_2960 location;
    private final String vertexShader;
    private final String fragmentShader;
    private final Map<String, class_10789> uniforms;
    private final List<String> samplers;
    private final DepthTestFunction depthTestFunction;
    private final boolean depthWrite;
    private final boolean cull;
    private final VertexFormat vertexFormat;
    private final VertexFormat.class_5596 drawMode;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.uniforms = Map.copyOf(b.uniforms);
        this.samplers = List.copyOf(b.samplers);
        this.depthTestFunction = b.depthTestFunction;
        this.depthWrite = b.depthWrite;
        this.cull = b.cull;
        this.vertexFormat = b.vertexFormat;
        this.drawMode = b.drawMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public class_2960 getLocation() { return location; }
    public VertexFormat getVertexFormat() { return vertexFormat; }
    public VertexFormat.class_5596 getVertexFormatMode() { return drawMode; }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + " vs=" + vertexShader + " fs=" + fragmentShader + " uniforms=" + uniforms.keySet()
            + " samplers=" + samplers + " depth=" + depthTestFunction + " write=" + depthWrite + " cull=" + cull + "]";
    }

    public static class Builder {
        private class_2960 location;
        private String vertexShader;
        private String fragmentShader;
        private final Map<String, class_10789> uniforms = new LinkedHashMap<>();
        private final List<String> samplers = new java.util.ArrayList<>();
        /**
         * Blaze3D's builder turns an unset depth test into LEQUAL_DEPTH_TEST at build time; this
         * stub defaults to NO_DEPTH_TEST instead.
         */
        private DepthTestFunction depthTestFunction = DepthTestFunction.NO_DEPTH_TEST;
        private boolean depthWrite = true;
        private boolean cull = true;
        private VertexFormat vertexFormat;
        private VertexFormat.class_5596 drawMode;

        public Builder withLocation(class_2960 location) { this.location = location; return this; }
        public Builder withVertexShader(String shader) { this.vertexShader = shader; return this; }
        public Builder withVertexShader(class_2960 shader) { this.vertexShader = shader.toString(); return this; }
        public Builder withFragmentShader(String shader) { this.fragmentShader = shader; return this; }
        public Builder withFragmentShader(class_2960 shader) { this.fragmentShader = shader.toString(); return this; }
        public Builder withUniform(String name, class_10789 type) { uniforms.put(name, type); return this; }
        public Builder withSampler(String name) { samplers.add(name); return this; }
        public Builder withDepthTestFunction(DepthTestFunction f) { this.depthTestFunction = f; return this; }
        public Builder withDepthWrite(boolean write) { this.depthWrite = write; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
            this.vertexFormat = format;
            this.drawMode = mode;
            return this;
        }

        /**
         * Only location and vertex format are checked here; Blaze3D's build also throws when the
         * vertex shader, fragment shader or draw mode is missing.
         */
        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Missing location");
            if (vertexFormat == null) throw new IllegalStateException("Missing vertex format");
            return new RenderPipeline(this);
        }
    }
}
