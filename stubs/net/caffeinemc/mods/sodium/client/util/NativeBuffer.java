// Stand-in for Sodium's NativeBuffer: native memory through LWJGL's MemoryUtil.
package net.caffeinemc.mods.sodium.client.util;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public final class NativeBuffer {
    private ByteBuffer buffer;

    public NativeBuffer(int capacity) { buffer = MemoryUtil.memAlloc(capacity); }

    public ByteBuffer getDirectBuffer() { return buffer; }

    public void free() {
        MemoryUtil.memFree(buffer);
        buffer = null;
    }
}
