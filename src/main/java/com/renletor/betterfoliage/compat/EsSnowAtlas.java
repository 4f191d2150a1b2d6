package com.renletor.betterfoliage.compat;

import com.renletor.betterfoliage.model.EclipticLeafSprites;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Uploads the clamp rectangles of the four shader mask sprites to {@code bfEsSnowRect} in each
 * shader program that declares it. Once both a camera and a shadow program have been bound for
 * the active materials, terrain is refreshed.
 */
public final class EsSnowAtlas {
    private EsSnowAtlas() {}

    private static final IntOpenHashSet bound = new IntOpenHashSet();
    private static FluffMaterials epoch;
    private static volatile FluffMaterials ready;
    private static int generation;
    private static boolean camera, shadow; // Whether a camera / shadow program has been bound this epoch

    public static boolean ready(FluffMaterials materials) {
        // True only once both passes were bound for exactly these materials and the atlas
        // generation hasn't changed since; a new atlas generation makes it false again without a
        // call to reset.
        return materials == ready && generation == EclipticLeafSprites.atlasGeneration;
    }

    /** Forgets all bound programs so the rectangles are uploaded again. */
    public static void reset() {
        ready = null;
        epoch = null;
        bound.clear();
        shadow = false;
        camera = false;
    }

    /** Uploads the mask rectangles to the current program, once per program and epoch. */
    public static void bind() {
        var materials = FluffMaterials.active;
        if (!materials.wantsCubes() || !EclipticLeafSprites.hasShaderMasks) return;
        if (epoch != materials || generation != EclipticLeafSprites.atlasGeneration) {
            reset(); // Materials or atlas changed: start a new epoch
            epoch = materials;
            generation = EclipticLeafSprites.atlasGeneration;
        }
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (program == 0 || bound.contains(program)) return;
        int loc = GL20.glGetUniformLocation(program, "bfEsSnowRect[0]");
        if (loc < 0) {
            // Marked as bound so the uniform lookup isn't repeated for this program until the next
            // epoch.
            bound.add(program); // Program doesn't use the rectangles
            return;
        }
        Function<ResourceLocation, TextureAtlasSprite> get = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        // Four vec4s, one per mask level, each holding u0, v0, u1, v1.
        float[] rect = new float[16];
        for (int level = 0; level < 4; level++) {
            var id = EclipticLeafSprites.mask(level);
            var sprite = get.apply(id);
            // A mask missing from the atlas resolves to another sprite; don't upload then
            if (!sprite.contents().name().equals(id)) { bound.add(program); return; }
            // Pulls each edge inward by half the sprite's UV size times its shrink ratio. For
            // example, a width of 0.1 and a ratio of 0.02 give an inset of 0.001 per side.
            float padU = (sprite.getU1() - sprite.getU0()) * 0.5f * sprite.uvShrinkRatio();
            float padV = (sprite.getV1() - sprite.getV0()) * 0.5f * sprite.uvShrinkRatio();
            rect[4 * level] = sprite.getU0() + padU;
            rect[4 * level + 1] = sprite.getV0() + padV;
            rect[4 * level + 2] = sprite.getU1() - padU;
            rect[4 * level + 3] = sprite.getV1() - padV;
        }
        GL20.glUniform4fv(loc, rect);
        bound.add(program);
        if (ShadowClipState.shadow) shadow = true;
        else camera = true;
        // Both passes have their rectangles: refresh terrain once for these materials
        if (camera && shadow && ready != materials) {
            ready = materials;
            ShadowRangeGate.refreshTerrain();
        }
    }
}
