// Stand-in for Iris's extended terrain vertex format: x, y, z, u, v as floats, then the block id packed as (id + 1) << 1.
package net.irisshaders.iris.vertices.sodium.terrain;

import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexFormat;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

public final class XHFPModelVertexType implements ChunkVertexType {
    /**
     * A 24-byte vertex with only position, texture coordinates and block id; Iris's terrain format
     * also carries colour, light, normal and tangent data.
     */
    private final GlVertexFormat format = new GlVertexFormat(24);
    private final int blockIdOffset = 20;

    @Override public GlVertexFormat getVertexFormat() { return format; }

    @Override
    public ChunkVertexEncoder getEncoder() {
        return (buffer, vertex) -> buffer.putFloat(0, vertex.x).putFloat(4, vertex.y).putFloat(8, vertex.z)
            .putFloat(12, vertex.u).putFloat(16, vertex.v).putInt(blockIdOffset, (vertex.getBlockId() + 1) << 1);
    }
}
