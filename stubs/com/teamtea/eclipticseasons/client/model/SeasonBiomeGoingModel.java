// Stand-in for Ecliptic Seasons' SeasonBiomeGoingModel: holds the per-biome models; draws the original
// model (no biomes run here).
package com.teamtea.eclipticseasons.client.model;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

public class SeasonBiomeGoingModel extends BakedModelWrapper<BakedModel> {
    private final List<Pair<Object, BakedModel>> models;

    public SeasonBiomeGoingModel(BakedModel original, List<Pair<Object, BakedModel>> models) {
        super(original);
        this.models = models;
    }
}
