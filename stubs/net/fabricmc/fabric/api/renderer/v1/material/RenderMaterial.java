// Stand-in for the Fabric renderer API's RenderMaterial.
package net.fabricmc.fabric.api.renderer.v1.material;

public interface RenderMaterial {
}
