// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonEmpty;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[y << 8 | z << 4 | x];
        return state == null ? Block.AIR.defaultBlockState() : state;
    }

    /**
     * Returns nothing here; Minecraft's setBlockState returns the state it replaced.
     */
    public void setBlockState(int x, int y, int z, BlockState state) {
        int i = y << 8 | z << 4 | x;
        if (states[i] != null && !states[i].isAir()) nonEmpty--;
        states[i] = state;
        if (!state.isAir()) nonEmpty++;
    }

    public boolean hasOnlyAir() { return nonEmpty == 0; }
}
