// Stand-in for Minecraft's MultiPartBakedModel: the parts whose condition matches the state.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.apache.commons.lang3.tuple.Pair;

public class MultiPartBakedModel implements BakedModel {
    private final List<Pair<Predicate<BlockState>, BakedModel>> selectors;

    public MultiPartBakedModel(List<Pair<Predicate<BlockState>, BakedModel>> selectors) {
        this.selectors = selectors;
    }

    /**
     * Vanilla caches each state's BitSet in a map, but this stub computes it again on every call.
     */
    public BitSet getSelectors(BlockState state) {
        BitSet selected = new BitSet();
        for (int i = 0; i < selectors.size(); i++) if (selectors.get(i).getLeft().test(state)) selected.set(i);
        return selected;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return getQuads(state, side, random, ModelData.EMPTY, null);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        if (state == null) return List.of();
        BitSet selected = getSelectors(state);
        long seed = random.nextLong();
        List<BakedQuad> quads = new ArrayList<>();
        for (int i = selected.nextSetBit(0); i >= 0; i = selected.nextSetBit(i + 1))
            quads.addAll(selectors.get(i).getRight().getQuads(state, side, RandomSource.create(seed), data, renderType));
        return quads;
    }
}
