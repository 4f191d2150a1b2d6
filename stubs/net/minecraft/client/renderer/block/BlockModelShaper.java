// Stand-in for Minecraft's BlockModelShaper: the model location of a block state.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockModelShaper {
    private BlockModelShaper() {}

    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        return new ModelResourceLocation(state.getBlock().id(), state.variant());
    }
}
