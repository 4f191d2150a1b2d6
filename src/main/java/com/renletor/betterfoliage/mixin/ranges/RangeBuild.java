/*
 * Runs after Sodium builds the mesh for a section and pass. It scans the opaque output's vertex
 * data and segments against the current material table and stores the resulting ranges on the
 * returned mesh parts. RangeParts later hands those ranges on to storage. While no table is
 * current, builds pass through untouched.
 */
package com.renletor.betterfoliage.mixin.ranges;

import com.renletor.betterfoliage.compat.FluffMaterials;
import com.renletor.betterfoliage.compat.ShadowRangeGate;
import com.renletor.betterfoliage.compat.StableShadowRanges;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Scan freshly built opaque mesh output for shadow ranges and stash them on the parts. */
@Mixin(value = ChunkBuildBuffers.class, remap = false)
abstract class RangeBuild
{
    /**
     * The build's vertex format, checked to see whether it can report the stride and block-id
     * offset the scan needs.
     */
    @Shadow @Final private ChunkVertexType vertexType;

    @Inject(
        method = "createMesh",
        at = @At("RETURN")
    )
    private void bf$build(TerrainRenderPass pass, int model, boolean shuffle, boolean synchronous, CallbackInfoReturnable<BuiltSectionMeshParts> ci)
    {
        FluffMaterials materials = ShadowRangeGate.current();
        BuiltSectionMeshParts mesh = ci.getReturnValue();
        // Stops early when ShadowRangeGate has no current table, when the result is null or not a
        // Parts, or when the pass is translucent.
        if (materials == null || !(mesh instanceof StableShadowRanges.Parts parts) || pass.isTranslucent()) return;
        // Only a vertex type that implements Layout, as RangeLayout does for Iris' extended
        // format, lets the scan find block ids; with any other type the parts keep no ranges.
        if (vertexType instanceof StableShadowRanges.Layout layout)
            parts.bf$ranges(StableShadowRanges.scan(materials, layout, mesh.getVertexData(), mesh.getVertexSegments()));
    }
}
