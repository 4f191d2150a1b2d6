// Stand-in for Sodium's RenderRegion: 8x4x8 sections, a storage per pass and one vertex arena shared by them.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.gl.arena.GlBufferSegment;
import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public class RenderRegion {
    private final int x, y, z;
    private final Map<TerrainRenderPass, SectionRenderDataStorage> storages = new HashMap<>();
    private int used;
    private int capacity = 1024;
    /** The region's vertex buffer: what the GL arena would hold. */
    private ByteBuffer arena;

    /** Region coordinates: section coordinates divided by 8, 4 and 8. */
    public RenderRegion(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getOriginX() { return x << 7; }
    public int getOriginY() { return y << 6; }
    public int getOriginZ() { return z << 7; }

    public SectionRenderDataStorage getStorage(TerrainRenderPass pass) { return storages.get(pass); }

    /** Uploads a built section on the render thread, or drops its data when the build is empty. */
    public void upload(int section, TerrainRenderPass pass, BuiltSectionMeshParts parts) {
        SectionRenderDataStorage storage = storages.computeIfAbsent(pass, p -> new SectionRenderDataStorage());
        if (storage.hasData(section)) storage.removeData(section, true, true);
        if (parts == null) return;
        int[] segments = parts.getVertexSegments();
        int vertices = 0;
        for (int i = 0; i < segments.length; i += 2) vertices += segments[i];
        ByteBuffer data = parts.getVertexData().getDirectBuffer();
        int stride = data.remaining() / vertices;
        if (arena == null) arena = ByteBuffer.allocate(capacity * stride).order(ByteOrder.nativeOrder());
        if (used + vertices > capacity) {
            while (used + vertices > capacity) capacity *= 2;
            arena = ByteBuffer.allocate(capacity * stride).order(ByteOrder.nativeOrder()).put(arena.flip());
            storages.values().forEach(SectionRenderDataStorage::onBufferResized);
        }
        arena.put(used * stride, data, data.position(), data.remaining());
        arena.position((used + vertices) * stride);
        GlBufferSegment segment = new GlBufferSegment(used);
        used += vertices;
        storage.setVertexData(section, segment, segments);
        parts.getVertexData().free();
    }

    /** The uploaded vertices of every section. */
    public ByteBuffer vertexData() { return arena == null ? ByteBuffer.allocate(0) : arena.duplicate().flip().order(ByteOrder.nativeOrder()); }

    public void delete() { storages.values().forEach(SectionRenderDataStorage::delete); }
}
