// Stand-in for Sodium's BuiltSectionMeshParts: a built section's vertices and its (count, first vertex) per facing.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

import net.caffeinemc.mods.sodium.client.util.NativeBuffer;

public class BuiltSectionMeshParts {
    private final NativeBuffer buffer;
    private final int[] vertexSegments;

    public BuiltSectionMeshParts(NativeBuffer buffer, int[] vertexSegments) {
        this.buffer = buffer;
        this.vertexSegments = vertexSegments;
    }

    public NativeBuffer getVertexData() { return buffer; }
    public int[] getVertexSegments() { return vertexSegments; }
}
