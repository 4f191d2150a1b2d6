// Stand-in for Minecraft's ClientLevel: block states in loaded chunks, air elsewhere.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientLevel implements BlockAndTintGetter {
    private final ClientChunkCache chunks = new ClientChunkCache();

    public ClientChunkCache getChunkSource() { return chunks; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        // Heights outside 0 to 63 read as air here, whereas an overworld ClientLevel spans heights
        // from -64 to 319.
        return chunk == null || pos.getY() < 0 || pos.getY() >= 64 ? Block.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        chunks.load(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4)).setBlockState(pos, state);
        Minecraft.getInstance().levelRenderer.setSectionDirty(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }
}
