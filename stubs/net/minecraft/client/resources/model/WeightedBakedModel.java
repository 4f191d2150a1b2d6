// Stand-in for Minecraft's WeightedBakedModel: one child picked by weight from the renderer's random.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class WeightedBakedModel implements BakedModel {
    private final List<WeightedEntry.Wrapper<BakedModel>> list;
    private final int totalWeight;

    public WeightedBakedModel(List<WeightedEntry.Wrapper<BakedModel>> list) {
        this.list = list;
        this.totalWeight = list.stream().mapToInt(WeightedEntry.Wrapper::weight).sum();
    }

    private BakedModel pick(RandomSource random) {
        // Vanilla picks with Math.abs((int) random.nextLong()) % totalWeight, but this stub calls
        // nextInt(totalWeight), so the same random can pick a different child.
        int roll = random.nextInt(totalWeight);
        for (WeightedEntry.Wrapper<BakedModel> entry : list) {
            roll -= entry.weight();
            if (roll < 0) return entry.data();
        }
        throw new IllegalStateException();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return pick(random).getQuads(state, side, random);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return pick(random).getQuads(state, side, random, data, renderType);
    }
}
