// Stand-in for Minecraft's LevelChunk: four sections from y 0 to 63.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunk {
    private final LevelChunkSection[] sections = {new LevelChunkSection(), new LevelChunkSection(), new LevelChunkSection(), new LevelChunkSection()};

    public LevelChunkSection[] getSections() { return sections; }

    /**
     * Always 0 here; Minecraft derives it from the level's minimum build height.
     */
    public int getMinSection() { return 0; }

    public BlockState getBlockState(BlockPos pos) {
        return sections[(pos.getY() >> 4) - getMinSection()].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        sections[(pos.getY() >> 4) - getMinSection()].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }
}
