// Stand-in for Sodium's SectionRenderDataUnsafe: a section's native record, base vertex then (count, start) per facing.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

import org.lwjgl.system.MemoryUtil;

public final class SectionRenderDataUnsafe {
    public static final int STRIDE = 64;

    private SectionRenderDataUnsafe() {}

    public static long getBaseVertex(long ptr) { return MemoryUtil.memGetInt(ptr) & 0xFFFFFFFFL; }
    public static void setBaseVertex(long ptr, int value) { MemoryUtil.memPutInt(ptr, value); }
    public static int getVertexCount(long ptr, int facing) { return MemoryUtil.memGetInt(ptr + 4 + 8L * facing); }
    public static int getVertexStart(long ptr, int facing) { return MemoryUtil.memGetInt(ptr + 8 + 8L * facing); }

    public static void setVertexRange(long ptr, int facing, int count, int start) {
        MemoryUtil.memPutInt(ptr + 4 + 8L * facing, count);
        MemoryUtil.memPutInt(ptr + 8 + 8L * facing, start);
    }

    public static void clear(long ptr) { MemoryUtil.memSet(ptr, 0, STRIDE); }
}
