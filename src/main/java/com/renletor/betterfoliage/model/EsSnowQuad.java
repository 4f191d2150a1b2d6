/*
 * Copies a baked leaf quad's vertices, tint, direction, sprite, shade and ambient-occlusion flag
 * unchanged, and tags the copy with an integer variant.
 */
package com.renletor.betterfoliage.model;

import net.minecraft.client.renderer.block.model.BakedQuad;

public final class EsSnowQuad extends BakedQuad {
    public final int variant;

    public EsSnowQuad(BakedQuad leaf, int variant) {
        super(
            leaf.getVertices(),
            leaf.getTintIndex(),
            leaf.getDirection(),
            leaf.getSprite(),
            leaf.isShade(),
            leaf.hasAmbientOcclusion()
        );
        this.variant = variant;
    }
}
