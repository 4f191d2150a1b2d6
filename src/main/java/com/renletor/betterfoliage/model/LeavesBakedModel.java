package com.renletor.betterfoliage.model;

import net.minecraft.client.resources.model.BakedModel;

/**
 * A model that already draws leaves with fluff, left as it is by {@link LeafModelBindings}.
 */
public abstract class LeavesBakedModel implements BakedModel {
}
