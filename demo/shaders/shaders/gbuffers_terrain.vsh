#version 120
uniform vec4 bfEsSnowRect[4];
varying vec4 color;
void main() {
    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
    color = bfEsSnowRect[0] + bfEsSnowRect[1] + bfEsSnowRect[2] + bfEsSnowRect[3];
}
