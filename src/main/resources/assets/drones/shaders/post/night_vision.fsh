#version 150

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

// Green phosphor: brightness lifted toward white, shown in green.
void main() {
    vec3 c = texture(InSampler, texCoord).rgb;
    float l = clamp(pow(dot(c, vec3(0.299, 0.587, 0.114)), 0.45) * 1.6, 0.0, 1.0);
    fragColor = vec4(l * 0.35, l, l * 0.45, 1.0);
}
