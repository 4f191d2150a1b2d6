/*
 * Wraps a leaf block's baked model and rewrites its quads on every draw. getModelData stores the
 * number of leaf neighbours as the interior tier, and getQuads passes each wrapped quad through.
 * Quads whose sprite path contains bushy become FluffQuads carrying a shadow tier, full-face quads
 * become EsSnowQuads while IrisFluffVertices reports a cube draw, and the rest pass unchanged. For
 * the unculled side only, a model with a key also gets four crossed fluff planes from the shared
 * BakeCache, at one of three widths chosen at random.
 */
package com.renletor.betterfoliage.model;

import com.renletor.betterfoliage.compat.IrisFluffVertices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/// A leaf block's model: resource-pack bushy quads come back as fluff quads, full-face leaf quads as cube
/// snow quads while the draw is armed for them, and with a key the automatic fluff is added.
public final class ResourcePackLeavesBakedModel implements BakedModel {
    /** Interior tier: how many of the four horizontal neighbours are leaves. */
    static final ModelProperty<Integer> INTERIOR = new ModelProperty<>();
    /** Fluff widths, in the order of FluffBandMesh's kinds. */
    private static final float[] WIDTHS = {2f, 1.75f, 1.5f};
    /**
     * Only these four neighbours are counted, so the interior tier runs from 0 to 4.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    /**
     * As a record it compares by sprite and tint, which lets equal keys from different models
     * share cache entries.
     */
    public record FluffKey(TextureAtlasSprite sprite, int tint) {
    }

    /// Fluff quads built for a key, width and shadow tier, made once per bake and shared by the bound models.
    public static final class BakeCache {
        /**
         * The width is stored as an index into WIDTHS and turned into a float only when the quads
         * are built.
         */
        private record Entry(FluffKey key, int width, int shadowTier) {
        }

        /**
         * A concurrent map keeps computeIfAbsent consistent if fluff is called from several
         * threads at once.
         */
        private final Map<Entry, List<BakedQuad>> quads = new ConcurrentHashMap<>();

        List<BakedQuad> fluff(FluffKey key, int width, int shadowTier) {
            // Each distinct key, width and tier is built once; later calls with equal values
            // return the same immutable list.
            return quads.computeIfAbsent(new Entry(key, width, shadowTier), entry -> build(entry.key, WIDTHS[entry.width], entry.shadowTier));
        }

        /** Two crossed vertical planes through the block's centre, two blocks high, each seen from both sides. */
        private static List<BakedQuad> build(FluffKey key, float width, int shadowTier) {
            // Centred on 0.5: width 2 gives a = -0.5 and b = 1.5, and width 1.5 gives 0.25 and
            // 1.25, so every width reaches past the block's sides.
            float a = 0.5f - width / 2, b = 0.5f + width / 2;
            // Each plane appears twice with its ends swapped, so it is wound toward both sides;
            // the first pair lies along x at z 0.5, the second along z at x 0.5.
            return List.of(
                plane(key, a, 0.5f, b, 0.5f, Direction.SOUTH, shadowTier), plane(key, b, 0.5f, a, 0.5f, Direction.NORTH, shadowTier),
                plane(key, 0.5f, a, 0.5f, b, Direction.WEST, shadowTier), plane(key, 0.5f, b, 0.5f, a, Direction.EAST, shadowTier));
        }

        /** Spans the whole sprite: v0 along the top edge at y 1.5, v1 along the bottom at y -0.5. */
        private static BakedQuad plane(FluffKey key, float x0, float z0, float x1, float z1, Direction face, int shadowTier) {
            TextureAtlasSprite s = key.sprite();
            float[][] corners = {
                {x0, 1.5f, z0, s.getU0(), s.getV0()}, {x0, -0.5f, z0, s.getU0(), s.getV1()},
                {x1, -0.5f, z1, s.getU1(), s.getV1()}, {x1, 1.5f, z1, s.getU1(), s.getV0()}};
            // Eight ints per vertex: position at 0 to 2, colour at 3, u and v at 4 and 5; ints 6
            // and 7 stay 0.
            int[] vertices = new int[32];
            for (int i = 0; i < 4; i++) {
                vertices[8 * i] = Float.floatToRawIntBits(corners[i][0]);
                vertices[8 * i + 1] = Float.floatToRawIntBits(corners[i][1]);
                vertices[8 * i + 2] = Float.floatToRawIntBits(corners[i][2]);
                // -1 sets every bit, an opaque white vertex colour.
                vertices[8 * i + 3] = -1;
                vertices[8 * i + 4] = Float.floatToRawIntBits(corners[i][3]);
                vertices[8 * i + 5] = Float.floatToRawIntBits(corners[i][4]);
            }
            // Shaded and with ambient occlusion on, carrying the key's tint index and the given
            // shadow tier.
            return new FluffQuad(vertices, key.tint(), face, s, true, true, shadowTier);
        }
    }

    private final BakedModel wrapped;
    private final BakeCache cache;
    private final FluffKey key;

    /** The key is null for a model whose fluff comes from its own bushy quads only. */
    public ResourcePackLeavesBakedModel(BakedModel wrapped, Function<Material, TextureAtlasSprite> textures, BakeCache cache, FluffKey key) {
        this.wrapped = wrapped;
        this.cache = cache;
        this.key = key;
    }

    public static boolean isBushyQuad(BakedQuad quad) {
        // Any sprite whose path contains bushy counts, in any namespace or folder.
        return quad.getSprite().contents().name().getPath().contains("bushy");
    }

    /** The data plus the block's interior tier, 0 to 4. */
    public static ModelData leafData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        int leaves = 0;
        // For example, in a straight row of three leaves the middle block gets 2 and each end gets
        // 1.
        for (Direction direction : HORIZONTAL) if (level.getBlockState(pos.relative(direction)).is(BlockTags.LEAVES)) leaves++;
        return data.derive().with(INTERIOR, leaves).build();
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        // The wrapped model's data is derived first, so its own properties survive next to
        // INTERIOR.
        return leafData(level, pos, state, wrapped.getModelData(level, pos, state, data));
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        // With no model data, the tier falls back to 0 in the overload below.
        return getQuads(state, side, random, ModelData.EMPTY, null);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        List<BakedQuad> quads = wrapped.getQuads(state, side, random, data, renderType);
        // Data that didn't come through getModelData, such as EMPTY, has no INTERIOR and counts as
        // tier 0.
        Integer interior = data.get(INTERIOR);
        int tier = interior == null ? 0 : interior;
        // Read once per call, so every quad of this draw agrees on whether cube snow is wanted.
        boolean cube = IrisFluffVertices.cubeDraw();
        // A new list on every call, with room for the four fluff quads, so the wrapped model's
        // list is never changed.
        List<BakedQuad> out = new ArrayList<>(quads.size() + 4);
        for (BakedQuad quad : quads) {
            if (isBushyQuad(quad)) {
                // The bushy quad keeps its own vertices, tint, face and flags; only its type and
                // the added shadow tier differ.
                out.add(new FluffQuad(quad.getVertices(), quad.getTintIndex(), quad.getDirection(), quad.getSprite(),
                    quad.isShade(), quad.hasAmbientOcclusion(), shadowTier(tier, random)));
            } else if (cube && EclipticLeafQuads.fullFace(quad, quad.getDirection())) {
                // Each cube snow quad gets its own random value from 0 to 3.
                out.add(new EsSnowQuad(quad, random.nextInt(4)));
            } else {
                out.add(quad);
            }
        }
        // Added only for side null, so once per draw rather than once per face; the width index
        // and the tier both come from random, so the order of its draws decides which cached list
        // is returned.
        if (side == null && key != null) out.addAll(cache.fluff(key, random.nextInt(WIDTHS.length), shadowTier(tier, random)));
        return out;
    }

    /** The interior tier, with the snow variant 0..2 plus one above its three bits when this draw emits snow. */
    private static int shadowTier(int tier, RandomSource random) {
        // Bits 3 and up hold the snow variant plus one: tier 2 with nextInt giving 1 yields 2 + (2
        // << 3) = 18. Without snow the plain tier 0 to 4 comes back, so zero above bit 2 means no
        // snow.
        return IrisFluffVertices.snowDraw() ? tier + ((random.nextInt(3) + 1) << 3) : tier;
    }
}
