// Stand-in for Sodium's TerrainRenderPass and its default passes.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public final class TerrainRenderPass {
    public static final TerrainRenderPass CUTOUT = new TerrainRenderPass(false);
    public static final TerrainRenderPass TRANSLUCENT = new TerrainRenderPass(true);

    private final boolean translucent;

    private TerrainRenderPass(boolean translucent) { this.translucent = translucent; }

    public boolean isTranslucent() { return translucent; }
}
