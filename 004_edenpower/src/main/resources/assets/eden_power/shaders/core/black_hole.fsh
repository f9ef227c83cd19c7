#version 150

uniform sampler2D SceneColor;
uniform vec2 TargetSize;

out vec4 fragColor;

void main() {
    fragColor = texture(SceneColor, gl_FragCoord.xy / TargetSize);
}
