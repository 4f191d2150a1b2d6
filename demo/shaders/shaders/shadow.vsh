#version 120
uniform vec4 bfEsSnowRect[4];
uniform float bfShadowSectionRadius;
uniform float bfShadowClip4;
varying vec4 color;
void main() {
    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
    color = bfEsSnowRect[0] + bfEsSnowRect[1] + bfEsSnowRect[2] + bfEsSnowRect[3] + vec4(bfShadowSectionRadius, bfShadowClip4, 0.0, 0.0);
}
