/*
 * Generates a getter for the weighted baked model's entry list, where each wrapper pairs a child
 * model with its weight, so the alternatives of a random model can be inspected.
 */
package com.renletor.betterfoliage.mixin;

import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.util.random.WeightedEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WeightedBakedModel.class)
public interface WeightedLeavesAccessor
{
    @Accessor("list")
    List<WeightedEntry.Wrapper<BakedModel>> betterfoliage$children();
}
