// Stand-in for the Fabric renderer API's QuadView: a quad's positions and texture coordinates.
package net.fabricmc.fabric.api.renderer.v1.mesh;

public interface QuadView {
    float x(int vertex);
    float y(int vertex);
    float z(int vertex);
    float u(int vertex);
    float v(int vertex);
}
