// Stand-in for Sodium's MultiDrawBatch: native arrays of base vertex, element count and element pointer per draw.
package net.caffeinemc.mods.sodium.client.gl.device;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;

public final class MultiDrawBatch {
    public final long pElementPointer;
    public final long pElementCount;
    public final long pBaseVertex;
    public int size;

    public MultiDrawBatch(int capacity) {
        pElementPointer = MemoryUtil.nmemAlloc((long) Pointer.POINTER_SIZE * capacity);
        pElementCount = MemoryUtil.nmemAlloc(4L * capacity);
        pBaseVertex = MemoryUtil.nmemAlloc(4L * capacity);
    }

    public void clear() { size = 0; }

    public void delete() {
        MemoryUtil.nmemFree(pElementPointer);
        MemoryUtil.nmemFree(pElementCount);
        MemoryUtil.nmemFree(pBaseVertex);
    }
}
