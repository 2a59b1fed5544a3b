// Stand-in for the game's render pipeline constants (the GUI's textured-quad pipeline); nothing
// is compiled or drawn, and the game can't be had here.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

public final class class_10799 {
    public static final RenderPipeline field_56883 = RenderPipeline.builder()
            .withLocation(class_2960.method_60655("minecraft", "pipeline/gui_textured"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withSampler("Sampler0")
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    private class_10799() {
    }
}
