#version 330

// Copies the outline back into the mask target, which is then blended onto the scene.
uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(InSampler, texCoord);
}
