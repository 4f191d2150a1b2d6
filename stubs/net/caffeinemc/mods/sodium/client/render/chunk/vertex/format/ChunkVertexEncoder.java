// Stand-in for Sodium's ChunkVertexEncoder; its Vertex carries Iris's block id (ChunkVertexExtension).
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

import java.nio.ByteBuffer;

import net.irisshaders.iris.vertices.sodium.terrain.ChunkVertexExtension;

public interface ChunkVertexEncoder {
    void write(ByteBuffer buffer, Vertex vertex);

    class Vertex implements ChunkVertexExtension {
        public float x, y, z;
        public float u, v;
        private int blockId;

        public static Vertex[] uninitializedQuad() {
            return new Vertex[]{new Vertex(), new Vertex(), new Vertex(), new Vertex()};
        }

        @Override public int getBlockId() { return blockId; }
        public void setBlockId(int blockId) { this.blockId = blockId; }
    }
}
