/*
 * Shares state between injections within one call to Sodium's chunk render, using three static
 * fields. bf$begin records the pass and camera when an opaque pass runs during the shadow pass.
 * bf$region records each region as its model uniforms are set. bf$select swaps that region's draw
 * batch for the subset chosen by the stored ranges. bf$end clears all three fields on return.
 * Because the fields are static and shared, the scheme assumes render calls do not overlap.
 */
package com.renletor.betterfoliage.mixin.ranges;

import com.renletor.betterfoliage.compat.EsSnowAtlas;
import com.renletor.betterfoliage.compat.ShadowClipState;
import com.renletor.betterfoliage.compat.ShadowRangeGate;
import com.renletor.betterfoliage.compat.StableShadowRanges;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replace opaque terrain batches with the stable shadow-range subset during the shadow pass. */
@Mixin(value = DefaultChunkRenderer.class, remap = false)
abstract class RangeDraw
{
    /**
     * Non-null only between bf$begin and bf$end of an opaque render during the shadow pass; it
     * decides whether regions are captured at all.
     */
    @Unique private static TerrainRenderPass bf$pass;
    @Unique private static CameraTransform bf$camera;
    @Unique private static RenderRegion bf$region;

    @Inject(
        method = "render",
        at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/ShaderChunkRenderer;begin(Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;)V", shift = At.Shift.AFTER)
    )
    private void bf$begin(ChunkRenderMatrices matrices, CommandList commandList, ChunkRenderListIterable lists, TerrainRenderPass pass, CameraTransform camera, boolean indexed, CallbackInfo ci)
    {
        // Drops any region left from a previous render before this render's regions are captured.
        bf$region = null;
        // The snow atlas is bound for every opaque pass.
        if (!pass.isTranslucent()) EsSnowAtlas.bind();

        // Translucent passes, and passes outside the shadow pass, leave this null. bf$region then
        // never records a region, and bf$select returns every batch unchanged.
        bf$pass = !pass.isTranslucent() && ShadowRangeGate.shadowPass() ? pass : null;
        bf$camera = bf$pass == null ? null : camera;
    }

    @Inject(
        method = "setModelMatrixUniforms",
        at = @At("HEAD")
    )
    private static void bf$region(ChunkShaderInterface shader, RenderRegion region, CameraTransform camera, CallbackInfo ci)
    {
        // Remembers the region whose uniforms were just set, so the next executeDrawBatch call
        // knows which storage to consult.
        if (bf$pass != null)
            bf$region = region;
    }

    @ModifyArg(
        method = "render",
        at = @At(
            value = "INVOKE",
            target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/DefaultChunkRenderer;executeDrawBatch(Lnet/caffeinemc/mods/sodium/client/gl/device/CommandList;Lnet/caffeinemc/mods/sodium/client/gl/tessellation/GlTessellation;Lnet/caffeinemc/mods/sodium/client/gl/device/MultiDrawBatch;)V"
        ),
        index = 2
    )
    private MultiDrawBatch bf$select(MultiDrawBatch batch)
    {
        // Also requires ShadowClipState.shadow, which IrisShadowClipMixin raises inside
        // renderShadows. A pass that ShadowRangeGate counts as shadow but that falls outside that
        // span still draws the full batch.
        if (bf$region == null || !ShadowClipState.shadow) return batch;
        RenderRegion region = bf$region;
        // Consuming the region means each captured region replaces at most one batch; a later draw
        // with no new uniform call goes through unchanged.
        bf$region = null;

        SectionRenderDataStorage storage = region.getStorage(bf$pass);
        StableShadowRanges state = ((StableShadowRanges.Storage) storage).bf$shadowRanges();
        // Ranges stored under a different material table, such as one from before a shader reload,
        // are ignored, and the full batch is drawn instead.
        return state == null || state.epoch != ShadowRangeGate.current() ? batch
            : state.select(region, storage, bf$camera, batch);
    }

    @Inject(
        method = "render",
        at = @At("RETURN")
    )
    private void bf$end(CallbackInfo ci)
    {
        // Cleared so a later render that is not a shadow pass sees no stale pass, camera or
        // region.
        bf$pass = null;
        bf$region = null;
        bf$camera = null;
    }
}
