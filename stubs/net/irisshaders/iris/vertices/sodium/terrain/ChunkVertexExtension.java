// Stand-in for Iris's ChunkVertexExtension: the block id Iris adds to Sodium's vertices.
package net.irisshaders.iris.vertices.sodium.terrain;

public interface ChunkVertexExtension {
    int getBlockId();
}
