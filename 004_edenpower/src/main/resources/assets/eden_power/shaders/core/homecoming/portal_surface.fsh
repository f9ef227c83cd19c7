#version 150

uniform sampler2D VeilTexture;
// x time, y aperture, z closing, w opacity.
uniform vec4 RiftState;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = texture(VeilTexture, texCoord0) * vertexColor * vec4(1.0, 1.0, 1.0, RiftState.w);
}
