// Stand-in for Continuity's EmissiveBakedModel: a plain wrapper (no emissive layer here).
package me.pepperbell.continuity.client.model;

import net.minecraft.client.resources.model.BakedModel;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

public class EmissiveBakedModel extends BakedModelWrapper<BakedModel> {
    public EmissiveBakedModel(BakedModel wrapped) { super(wrapped); }

    public BakedModel getWrappedModel() { return originalModel; }
}
