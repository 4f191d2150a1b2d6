/*
 * Stores the ranges that RangeBuild computed on the built mesh parts. When getVertexSegments
 * returns, they are published into RangeTransfer's static slots together with the returned array.
 * RangeStorage later matches that same array object in setVertexData to claim them.
 */
package com.renletor.betterfoliage.mixin.ranges;

import com.renletor.betterfoliage.compat.RangeTransfer;
import com.renletor.betterfoliage.compat.ShadowRangeGate;
import com.renletor.betterfoliage.compat.StableShadowRanges;
import com.mojang.blaze3d.systems.RenderSystem;

import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hand the parts' ranges over to the section storage upload, keyed by the vertex segment array. */
@Mixin(value = BuiltSectionMeshParts.class, remap = false)
abstract class RangeParts implements StableShadowRanges.Parts
{
    /**
     * Null until RangeBuild sets it, and stays null for translucent passes and builds without a
     * current table.
     */
    @Unique private StableShadowRanges.Ranges betterfoliage$ranges;

    @Override
    public StableShadowRanges.Ranges bf$ranges()
    {
        return betterfoliage$ranges;
    }

    @Override
    public void bf$ranges(StableShadowRanges.Ranges ranges)
    {
        this.betterfoliage$ranges = ranges;
    }

    @Inject(
        method = "getVertexSegments",
        at = @At("RETURN"),
        require = 0
    )
    private void bf$handoff(CallbackInfoReturnable<int[]> ci)
    {
        // Only render-thread calls publish, so the unsynchronized static slots are written from
        // one thread. Ranges from an older material epoch are never published.
        if (betterfoliage$ranges == null || !RenderSystem.isOnRenderThread() || betterfoliage$ranges.epoch() != ShadowRangeGate.current()) return;
        RangeTransfer.key = ci.getReturnValue();
        RangeTransfer.data = betterfoliage$ranges;
    }
}
