// Stand-in for Sodium's ChunkMeshBufferBuilder: encoded vertices of one facing.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

public final class ChunkMeshBufferBuilder {
    private final ChunkVertexType type;
    private ByteBuffer data = ByteBuffer.allocate(1024).order(ByteOrder.nativeOrder());
    private int vertices;

    public ChunkMeshBufferBuilder(ChunkVertexType type) { this.type = type; }

    public void push(ChunkVertexEncoder.Vertex[] quad) {
        int stride = type.getVertexFormat().getStride();
        for (ChunkVertexEncoder.Vertex vertex : quad) {
            if (data.remaining() < stride) data = ByteBuffer.allocate(data.capacity() * 2).order(ByteOrder.nativeOrder()).put(data.flip());
            type.getEncoder().write(data.slice(data.position(), stride).order(ByteOrder.nativeOrder()), vertex);
            data.position(data.position() + stride);
            vertices++;
        }
    }

    public int count() { return vertices; }

    public ByteBuffer data() { return data.duplicate().flip(); }
}
