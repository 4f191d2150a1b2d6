/*
 * Hooks Sodium's chunk block renderer so that fluff and cube snow quads carry the shader pack's
 * materials. Each renderModel call is bracketed: at its head, IrisFluffVertices.beginSnow is armed
 * with the active FluffMaterials and the block state, and on return endSnow disarms it, so the
 * flags hold only for that block's quads. Between the two, just before bufferQuad pushes a quad's
 * vertices, quads marked through FluffMaterials.Quad are remapped or written as cube snow. Pseudo
 * and require 0 let a missing Sodium target leave rendering as it is.
 */
package com.renletor.betterfoliage.mixin;

import com.renletor.betterfoliage.compat.FluffMaterials;
import com.renletor.betterfoliage.compat.IrisFluffVertices;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Arms the snow flags around each block Sodium meshes, and tags fluff and cube snow quads before their
 * vertices are pushed. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
abstract class SodiumFluffBlockMixin
{
    @Inject(method = "renderModel", at = @At("HEAD"), require = 0)
    private void betterfoliage$arm(BakedModel model, BlockState state, BlockPos pos, BlockPos origin, CallbackInfo ci)
    {
        IrisFluffVertices.beginSnow(FluffMaterials.active, state);
    }

    /**
     * Disarms after every return, so the next block starts from its own state, not this one's.
     */
    @Inject(method = "renderModel", at = @At("RETURN"), require = 0)
    private void betterfoliage$disarm(CallbackInfo ci)
    {
        IrisFluffVertices.endSnow();
    }

    /**
     * Runs just before ChunkMeshBufferBuilder.push, after bufferQuad has prepared the quad's
     * vertices and before they reach the buffer; this renderer instance is passed on to
     * IrisFluffVertices.
     */
    @Inject(
        method = "bufferQuad",
        at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/buffers/ChunkMeshBufferBuilder;push([Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;)V"),
        require = 0
    )
    private void betterfoliage$tag(@Coerce Object quad, CallbackInfo ci)
    {
        // The quad is taken as Object through @Coerce; quads that don't implement
        // FluffMaterials.Quad are left alone.
        if (!(quad instanceof FluffMaterials.Quad marked)) return;
        var fluff = marked.betterfoliage$fluffQuad();
        if (fluff != null) IrisFluffVertices.remap(this, FluffMaterials.active, fluff.getSprite(), fluff.shadowTier);
        var cube = marked.betterfoliage$cubeSnow();
        // Cube snow is written only while the current draw asks for cubes, checked again for each
        // quad.
        if (cube != null && IrisFluffVertices.cubeDraw()) IrisFluffVertices.cube(this, FluffMaterials.active, cube);
    }
}
