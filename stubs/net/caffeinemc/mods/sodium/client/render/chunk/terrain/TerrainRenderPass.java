// Stand-in for Sodium's TerrainRenderPass: the one opaque pass leaves are built in here.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public final class TerrainRenderPass {
    public static final TerrainRenderPass CUTOUT = new TerrainRenderPass(false);

    private final boolean translucent;

    private TerrainRenderPass(boolean translucent) { this.translucent = translucent; }

    public boolean isTranslucent() { return translucent; }
}
