#version 330

// Fragment shader of mannequin:pipeline/selection_outline_mask (vertex shader
// minecraft:core/rendertype_outline): writes the vertex colour where the texture is not
// transparent, so cut-outs in skins and items stay out of the mask.
uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    if (texture(Sampler0, texCoord0).a < 0.1) {
        discard;
    }
    fragColor = vec4(vertexColor.rgb, 1.0);
}
