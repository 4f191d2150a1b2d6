/*
 * Reads two final fields of Iris' extended terrain vertex type and exposes them through
 * StableShadowRanges.Layout. The range scan in RangeBuild uses them to step from vertex to vertex
 * and find each vertex's block id.
 */
package com.renletor.betterfoliage.mixin.ranges;

import com.renletor.betterfoliage.compat.StableShadowRanges;

import net.caffeinemc.mods.sodium.client.gl.attribute.GlVertexFormat;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/** Expose the stride and block-id offset of Iris' extended terrain vertex format. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.vertices.sodium.terrain.XHFPModelVertexType", remap = false)
abstract class RangeLayout implements StableShadowRanges.Layout
{
    @Shadow @Final private GlVertexFormat format;
    @Shadow @Final private int blockIdOffset;

    @Override
    public int bf$idOffset()
    {
        // Position of the block id within one vertex, as the Iris vertex type records it.
        return blockIdOffset;
    }

    @Override
    public int bf$stride()
    {
        // Read from the format object on each call rather than cached here.
        return format.getStride();
    }
}
