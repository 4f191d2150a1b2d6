// Stand-in for Sodium's SectionRenderDataStorage: per-section native records of one region and pass.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

import net.caffeinemc.mods.sodium.client.gl.arena.GlBufferSegment;

import org.lwjgl.system.MemoryUtil;

public class SectionRenderDataStorage {
    private final long pMeshDataArray = MemoryUtil.nmemCalloc(256, SectionRenderDataUnsafe.STRIDE);
    private final GlBufferSegment[] allocations = new GlBufferSegment[256];

    /** segments holds (vertex count, first vertex) for each of the seven facings. */
    public void setVertexData(int section, GlBufferSegment allocation, int[] segments) {
        allocations[section] = allocation;
        long ptr = getDataPointer(section);
        SectionRenderDataUnsafe.setBaseVertex(ptr, allocation.getOffset());
        for (int facing = 0; facing < 7; facing++) SectionRenderDataUnsafe.setVertexRange(ptr, facing, segments[2 * facing], segments[2 * facing + 1]);
    }

    public void removeData(int section, boolean vertices, boolean indices) {
        if (!vertices) return;
        allocations[section] = null;
        SectionRenderDataUnsafe.clear(getDataPointer(section));
    }

    public boolean hasData(int section) { return allocations[section] != null; }

    /** The region's buffer moved its segments: base vertices are read again. */
    public void onBufferResized() {
        for (int section = 0; section < 256; section++) {
            if (allocations[section] != null) SectionRenderDataUnsafe.setBaseVertex(getDataPointer(section), allocations[section].getOffset());
        }
    }

    public long getDataPointer(int section) { return pMeshDataArray + (long) section * SectionRenderDataUnsafe.STRIDE; }

    public void delete() { MemoryUtil.nmemFree(pMeshDataArray); }
}
