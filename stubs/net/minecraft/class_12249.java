// Stand-in for the game's render layer factories (one layer per kind and texture, cached); the game
// can't be had here.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_12249 {
    private static final VertexFormat ENTITY_FORMAT = new VertexFormat(List.of(
        VertexFormatElement.POSITION, VertexFormatElement.COLOR, VertexFormatElement.UV0,
        VertexFormatElement.UV1, VertexFormatElement.UV2, VertexFormatElement.NORMAL));
    private static final VertexFormat LINES_FORMAT = new VertexFormat(List.of(
        VertexFormatElement.POSITION, VertexFormatElement.COLOR, VertexFormatElement.NORMAL));
    private static final Map<String, class_1921> CACHE = new ConcurrentHashMap<>();

    private class_12249() {
    }

    /**
     * The game's entity pipelines share entity shaders and also bind the overlay and lightmap
     * samplers, with blending on the translucent and eyes layers; this stub names the shaders
     * after the layer, binds only Sampler0 and sets no blending.
     */
    private static RenderPipeline pipeline(String name, VertexFormat format, boolean cull) {
        return RenderPipeline.builder()
            .withLocation(class_2960.method_60655("minecraft", "pipeline/" + name))
            .withVertexShader("core/" + name)
            .withFragmentShader("core/" + name)
            .withSampler("Sampler0")
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withCull(cull)
            .withVertexFormat(format, VertexFormat.class_5596.field_27382)
            .build();
    }

    private static class_1921 textured(String name, class_2960 texture, boolean cull, class_12247.OutlineMode outline, boolean crumbling) {
        return CACHE.computeIfAbsent(name + "|" + texture, key -> {
            class_12247.class_12248 setup = class_12247.method_75927(pipeline(name, ENTITY_FORMAT, cull))
                .method_75934("Sampler0", texture)
                .outline(outline);
            if (crumbling) setup.crumbling();
            return class_1921.method_75940(name, setup.method_75938());
        });
    }

    private static class_1921 entity(String name, class_2960 texture, boolean cull) {
        return textured(name, texture, cull, class_12247.OutlineMode.AFFECTS_OUTLINE, true);
    }

    /** Solid entity. */
    public static class_1921 method_75966(class_2960 texture) {
        return entity("entity_solid", texture, true);
    }

    /** Cut-out entity. */
    public static class_1921 method_75990(class_2960 texture) {
        return entity("entity_cutout", texture, true);
    }

    /** Cut-out entity, both faces drawn. */
    public static class_1921 method_75994(class_2960 texture) {
        return entity("entity_cutout_no_cull", texture, false);
    }

    /** Translucent entity. */
    public static class_1921 method_76000(class_2960 texture) {
        return entity("entity_translucent", texture, false);
    }

    /** Translucent entity with back faces culled. */
    public static class_1921 method_76018(class_2960 texture) {
        return entity("entity_translucent_cull", texture, true);
    }

    /** Emissive eyes. */
    public static class_1921 method_76014(class_2960 texture) {
        return textured("eyes", texture, true, class_12247.OutlineMode.NONE, false);
    }

    /** Emissive breeze eyes. */
    public static class_1921 method_76016(class_2960 texture) {
        return textured("breeze_eyes", texture, true, class_12247.OutlineMode.NONE, false);
    }

    /** Scrolling wind texture, offset by (u, v); not cached, as the offset changes every frame. */
    public static class_1921 method_75967(class_2960 texture, float u, float v) {
        class_12247 setup = class_12247.method_75927(pipeline("breeze_wind", ENTITY_FORMAT, false))
            .method_75934("Sampler0", texture)
            .method_75938();
        return class_1921.method_75940("breeze_wind[" + u + "," + v + "]", setup);
    }

    /** Lines. */
    public static class_1921 method_76001() {
        return CACHE.computeIfAbsent("lines", key -> class_1921.method_75940("lines",
            class_12247.method_75927(pipeline("lines", LINES_FORMAT, false)).method_75938()));
    }

    /** The outline layer of a texture (used by layers that take part in the outline). */
    static class_1921 outline(class_2960 texture) {
        return textured("outline", texture, false, class_12247.OutlineMode.IS_OUTLINE, false);
    }
}
