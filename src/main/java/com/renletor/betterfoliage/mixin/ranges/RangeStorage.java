/*
 * Keeps one StableShadowRanges per section storage and fills it section by section as vertex data
 * is uploaded. The state is rebuilt when the material epoch changes, notified after buffer resizes
 * and closed on delete. RangeDraw reads it through bf$shadowRanges.
 */
package com.renletor.betterfoliage.mixin.ranges;

import com.renletor.betterfoliage.compat.FluffMaterials;
import com.renletor.betterfoliage.compat.RangeTransfer;
import com.renletor.betterfoliage.compat.ShadowRangeGate;
import com.renletor.betterfoliage.compat.StableShadowRanges;

import net.caffeinemc.mods.sodium.client.gl.arena.GlBufferSegment;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Attach a same-epoch upload to the stable section identity, or discard an empty/stale subset. */
@Mixin(value = SectionRenderDataStorage.class, remap = false)
abstract class RangeStorage implements StableShadowRanges.Storage
{
    @Unique private StableShadowRanges bf$state;

    @Override
    public StableShadowRanges bf$shadowRanges()
    {
        return bf$state;
    }

    @Inject(
        method = "setVertexData",
        at = @At("RETURN")
    )
    private void bf$put(int section, GlBufferSegment segment, int[] ranges, CallbackInfo ci)
    {
        // Identity comparison: the handoff applies only when setVertexData receives the exact
        // array that getVertexSegments returned; any other array gets no ranges.
        StableShadowRanges.Ranges data = RangeTransfer.key == ranges ? RangeTransfer.data : null;
        // Cleared on every call so a published handoff cannot attach to a later, unrelated upload.
        RangeTransfer.clear();
        // A storage that never held ranges and receives none allocates nothing.
        if (bf$state == null && data == null) return;

        FluffMaterials epoch = ShadowRangeGate.current();
        // After a table change the whole state is closed and dropped, so the ranges of every
        // section go, not just this one.
        if (bf$state != null && bf$state.epoch != epoch) {
            bf$state.close();
            bf$state = null;
        }
        if (data != null && data.epoch() != epoch) data = null;
        // State is created only when there is data, but existing state still gets put with null.
        // For example, if section 3 had ranges and is re-uploaded without a handoff, put(3, null)
        // clears them.
        if (bf$state == null && data != null) bf$state = new StableShadowRanges(epoch);
        if (bf$state != null) bf$state.put(section, data);
    }

    @Inject(
        method = "removeData(IZZ)V",
        at = @At("HEAD")
    )
    private void bf$remove(int section, boolean vertices, boolean indices, CallbackInfo ci)
    {
        // Only removals that include vertices drop the section's ranges; an index-only removal
        // keeps them.
        if (vertices && bf$state != null) bf$state.put(section, null);
    }

    @Inject(
        method = "onBufferResized",
        at = @At("RETURN")
    )
    private void bf$moved(CallbackInfo ci)
    {
        // Runs once the resize has finished, so the state is told only after the buffer is in its
        // new form.
        if (bf$state != null) bf$state.relocated();
    }

    @Inject(
        method = "delete",
        at = @At("HEAD")
    )
    private void bf$dispose(CallbackInfo ci)
    {
        // Closes the state before the storage's own delete body runs, then drops the reference.
        if (bf$state != null) {
            bf$state.close();
            bf$state = null;
        }
    }
}
