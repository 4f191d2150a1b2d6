// Stand-in for Minecraft's ClientChunkCache: the loaded chunks.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkCache {
    /**
     * Unbounded; Minecraft keeps client chunks in a fixed-size array around the player.
     */
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public LevelChunk getChunkNow(int x, int z) { return chunks.get(key(x, z)); }

    LevelChunk load(ChunkPos pos) { return chunks.computeIfAbsent(key(pos.x, pos.z), k -> new LevelChunk()); }

    private static long key(int x, int z) { return (long) x << 32 | z & 0xFFFFFFFFL; }
}
