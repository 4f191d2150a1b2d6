/*
 * Baked quad that carries an extra shadowTier integer alongside the vertices, tint, face, sprite,
 * shade and ambient-occlusion values passed to BakedQuad.
 */
package com.renletor.betterfoliage.model;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public final class FluffQuad extends BakedQuad {
    public final int shadowTier;

    FluffQuad(int[] vertices, int tint, Direction face, TextureAtlasSprite sprite, boolean shade, boolean ao, int shadowTier) {
        super(vertices, tint, face, sprite, shade, ao);
        this.shadowTier = shadowTier;
    }
}
