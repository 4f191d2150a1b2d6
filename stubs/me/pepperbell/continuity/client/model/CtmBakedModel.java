// Stand-in for Continuity's CtmBakedModel: a plain wrapper (no connected textures here).
package me.pepperbell.continuity.client.model;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

public class CtmBakedModel extends BakedModelWrapper<BakedModel> {
    private final BlockState defaultState;

    public CtmBakedModel(BakedModel wrapped, BlockState defaultState) {
        super(wrapped);
        this.defaultState = defaultState;
    }

    public BakedModel getWrappedModel() { return originalModel; }
}
