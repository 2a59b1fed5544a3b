#version 330

// The mask (minecraft:main here) holds the selected parts in their mask colour on a clear
// background. A clear pixel within 2 pixels of a covered one takes that colour; everything else
// ends up clear, so only a ring around the selected parts is blended onto the scene.
uniform sampler2D InSampler;

in vec2 texCoord;
in vec2 oneTexel;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
    if (texture(InSampler, texCoord).a > 0.0) {
        return;
    }
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            vec4 neighbour = texture(InSampler, texCoord + vec2(x, y) * oneTexel);
            if (neighbour.a > 0.0) {
                fragColor = vec4(neighbour.rgb, 1.0);
                return;
            }
        }
    }
}
