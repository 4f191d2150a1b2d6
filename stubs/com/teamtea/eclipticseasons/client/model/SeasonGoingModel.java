// Stand-in for Ecliptic Seasons' SeasonGoingModel: holds the season and snow model pairs; draws the original
// model (no seasons run here).
package com.teamtea.eclipticseasons.client.model;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

public class SeasonGoingModel extends BakedModelWrapper<BakedModel> {
    private final Map<?, List<Pair<BakedModel, BakedModel>>> models;
    private final Map<?, List<Pair<BakedModel, BakedModel>>> snowModels;

    public SeasonGoingModel(BakedModel original, Map<?, List<Pair<BakedModel, BakedModel>>> models, Map<?, List<Pair<BakedModel, BakedModel>>> snowModels) {
        super(original);
        this.models = models;
        this.snowModels = snowModels;
    }
}
