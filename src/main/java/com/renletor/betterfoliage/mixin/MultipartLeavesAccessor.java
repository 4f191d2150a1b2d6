/*
 * Generates a getter for the vanilla multipart baked model's selector list, where each pair holds
 * a block-state predicate and the model drawn when that predicate matches.
 */
package com.renletor.betterfoliage.mixin;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.MultiPartBakedModel;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiPartBakedModel.class)
public interface MultipartLeavesAccessor
{
    @Accessor("selectors")
    List<Pair<Predicate<BlockState>, BakedModel>> betterfoliage$parts();
}
