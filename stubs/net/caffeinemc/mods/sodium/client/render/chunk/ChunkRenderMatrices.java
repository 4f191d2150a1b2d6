// Stand-in for Sodium's ChunkRenderMatrices; no projection is applied here.
package net.caffeinemc.mods.sodium.client.render.chunk;

public record ChunkRenderMatrices() {
}
