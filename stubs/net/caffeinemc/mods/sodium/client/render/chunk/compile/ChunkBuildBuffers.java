// Stand-in for Sodium's ChunkBuildBuffers: per facing buffers (six directions and unassigned) joined into one mesh.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkMeshBufferBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.caffeinemc.mods.sodium.client.util.NativeBuffer;
import net.minecraft.core.Direction;

public class ChunkBuildBuffers {
    private final ChunkVertexType vertexType;
    private final ChunkMeshBufferBuilder[] facings = new ChunkMeshBufferBuilder[7];

    public ChunkBuildBuffers(ChunkVertexType vertexType) {
        this.vertexType = vertexType;
        for (int i = 0; i < 7; i++) facings[i] = new ChunkMeshBufferBuilder(vertexType);
    }

    /**
     * One set of seven buffers serves every pass, where Sodium keeps a separate builder for each
     * pass.
     */
    public ChunkMeshBufferBuilder get(Direction facing) { return facings[facing == null ? 6 : facing.ordinal()]; }

    /** The section's mesh, or null when it has no vertices. */
    public BuiltSectionMeshParts createMesh(TerrainRenderPass pass, int visibleFacings, boolean forceUnassigned, boolean synchronous) {
        int[] segments = new int[14];
        int total = 0;
        for (int i = 0; i < 7; i++) {
            segments[2 * i] = facings[i].count();
            segments[2 * i + 1] = total;
            total += facings[i].count();
        }
        if (total == 0) return null;
        NativeBuffer buffer = new NativeBuffer(total * vertexType.getVertexFormat().getStride());
        for (ChunkMeshBufferBuilder facing : facings) buffer.getDirectBuffer().put(facing.data());
        buffer.getDirectBuffer().flip();
        return new BuiltSectionMeshParts(buffer, segments);
    }
}
