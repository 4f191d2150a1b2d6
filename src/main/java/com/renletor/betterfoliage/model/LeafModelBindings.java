/*
 * Decides, for each block model and state, whether to return the model unchanged, wrap it in a
 * ResourcePackLeavesBakedModel proxy, or rebuild a composite around bound children. bind memoizes
 * bindState. bindState first lets LeafModelWrappers rebuild known wrapper classes, then handles
 * multipart models, and otherwise calls bindSingle. These recurse into bind for every child, so
 * each child is cached under its own identity. Automatic detection looks for exactly one full-face
 * sprite and tint pair listed in the block's options and turns it into a FluffKey.
 */
package com.renletor.betterfoliage.model;

import com.renletor.betterfoliage.mixin.MultipartLeavesAccessor;
import com.renletor.betterfoliage.mixin.WeightedLeavesAccessor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.MultiPartBakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.apache.commons.lang3.tuple.Pair;

/// Binds block models to leaf models per block state, caching the result per model and state.
/// Multipart models only bind the single active part that owns leaves.
public final class LeafModelBindings {
    /**
     * Maps a sprite and tint pair found on a model face to the sprite to use for it. When the map
     * is empty, automatic detection and the wrapper, multipart and weighted rebuilding are all
     * skipped.
     */
    private final Map<AutoLeafSprites.Face, AutoLeafSprites.Sprite> options;
    private final Function<Material, TextureAtlasSprite> textures;
    private final ResourcePackLeavesBakedModel.BakeCache cache;
    /**
     * Keyed by model identity, then by state, and holds the bindState result for each pair.
     */
    private final Map<BakedModel, Map<BlockState, BakedModel>> bound = new IdentityHashMap<>();
    /**
     * Rebuilt multipart models, keyed by model identity and then by the index of the single part
     * that owns leaves.
     */
    private final Map<BakedModel, Map<Integer, BakedModel>> multipart = new IdentityHashMap<>();
    /**
     * The fixed seed makes the quads inspected for a model the same on every call.
     */
    private final RandomSource probe = RandomSource.create(0L);

    public LeafModelBindings(ResourceLocation block, Function<Material, TextureAtlasSprite> textures,
                             ResourcePackLeavesBakedModel.BakeCache cache) {
        this.options = AutoLeafSprites.forBlock(block);
        this.textures = textures;
        this.cache = cache;
    }

    public BakedModel bind(BakedModel model, BlockState state) {
        return bound.computeIfAbsent(model, ignored -> new IdentityHashMap<>())
                .computeIfAbsent(state, ignored -> bindState(model, state));
    }

    private BakedModel bindState(BakedModel model, BlockState state) {
        if (model instanceof LeavesBakedModel || model instanceof ResourcePackLeavesBakedModel) return model;
        // The class test is exact, so SimpleBakedModel subclasses are also offered to the wrapper
        // rebuild. A null result means the type is unknown or could not be inspected, and binding
        // falls through.
        if (!options.isEmpty() && inspectableGeometry(model).getClass() != SimpleBakedModel.class) {
            var wrapped = LeafModelWrappers.bind(model, child -> bind(child, state));
            if (wrapped != null) return wrapped;
        }
        if (!options.isEmpty() && model.getClass() == MultiPartBakedModel.class
                && model instanceof MultipartLeavesAccessor accessor) {
            var parts = accessor.betterfoliage$parts();
            BitSet selected = ((MultiPartBakedModel) model).getSelectors(state);
            int owner = -1;
            // Walks only the parts selected for this state. With parts 0, 2 and 3 selected and
            // only 2 owning leaves, owner ends as 2. A second owner instead makes the whole model
            // a single proxy.
            for (int i = selected.nextSetBit(0); i >= 0; i = selected.nextSetBit(i + 1)) {
                if (ownsLeaves(parts.get(i).getRight())) {
                    if (owner >= 0) return bindSingle(model, state);
                    owner = i;
                }
            }
            if (owner < 0) return bindSingle(model, state);
            int index = owner;
            // Cached by owner index rather than by state, so states whose sole owner is the same
            // part share one rebuilt model. The copy keeps every selector and every other part as
            // it was.
            return multipart.computeIfAbsent(model, ignored -> new HashMap<>())
                    .computeIfAbsent(index, ignored -> {
                        var copy = new ArrayList<>(parts);
                        var part = parts.get(index);
                        copy.set(index, Pair.of(part.getLeft(), bind(part.getRight(), state)));
                        return new MultiPartBakedModel(copy);
                    });
        }
        return bindSingle(model, state);
    }

    private BakedModel bindSingle(BakedModel model, BlockState state) {
        if (model instanceof LeavesBakedModel || model instanceof ResourcePackLeavesBakedModel) return model;
        BakedModel geometry = inspectableGeometry(model);
        if (geometry.getClass() == SimpleBakedModel.class) {
            List<BakedQuad> general = geometry.getQuads(null, null, probe);
            // A bushy quad among the unculled quads means the model already carries its own leaf
            // geometry, so it is proxied with no automatic key.
            if (general.stream().anyMatch(ResourcePackLeavesBakedModel::isBushyQuad)) return proxy(model, null);
            var key = selectAutomatic(geometry, general);
            // A bare SimpleBakedModel without a key is returned unchanged. If the geometry came
            // from unwrapping, the outer model is still proxied.
            return key == null && geometry == model ? model : proxy(model, key);
        }
        if (!options.isEmpty() && model.getClass() == WeightedBakedModel.class
                && model instanceof WeightedLeavesAccessor accessor) {
            var copy = new ArrayList<WeightedEntry.Wrapper<BakedModel>>();
            for (var child : accessor.betterfoliage$children()) {
                copy.add(new WeightedEntry.Wrapper<>(bind(child.data(), state),
                        child.weight()));
            }
            // Each child is bound on its own with its weight kept. The override adds leaf data
            // through leafData on top of the original model's data.
            return new WeightedBakedModel(copy) {
                @Override
                public ModelData getModelData(
                        BlockAndTintGetter level, BlockPos pos,
                        BlockState state, ModelData data) {
                    return ResourcePackLeavesBakedModel.leafData(level, pos, state,
                            model.getModelData(level, pos, state, data));
                }
            };
        }
        // Any other model still gets a proxy, with no automatic key.
        return proxy(model, null);
    }

    /**
     * Applies the same tests as bindSingle without building anything. A weighted model owns leaves
     * when any child does, and any other model type does not.
     */
    private boolean ownsLeaves(BakedModel model) {
        if (model instanceof LeavesBakedModel) return true;
        BakedModel geometry = inspectableGeometry(model);
        if (geometry.getClass() == SimpleBakedModel.class) {
            var general = geometry.getQuads(null, null, probe);
            return general.stream().anyMatch(ResourcePackLeavesBakedModel::isBushyQuad)
                    || selectAutomatic(geometry, general) != null;
        }
        if (geometry.getClass() == WeightedBakedModel.class
                && geometry instanceof WeightedLeavesAccessor accessor) {
            return accessor.betterfoliage$children().stream().anyMatch(child -> ownsLeaves(child.data()));
        }
        return false;
    }

    /// Unwraps Continuity's wrapper models by reflection, up to a fixed depth. Falls back to the
    /// outer model when the wrapper cannot be inspected.
    private static BakedModel inspectableGeometry(BakedModel outer) {
        BakedModel model = outer;
        try {
            for (int depth = 0; depth < 8; depth++) {
                String type = model.getClass().getName();
                if (!type.equals("me.pepperbell.continuity.client.model.EmissiveBakedModel")
                        && !type.equals("me.pepperbell.continuity.client.model.CtmBakedModel")) return model;
                Object next = model.getClass().getMethod("getWrappedModel").invoke(model);
                if (!(next instanceof BakedModel child) || child == model) return model;
                model = child;
            }
            return model;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return outer;
        }
    }

    ResourcePackLeavesBakedModel.FluffKey selectAutomatic(BakedModel model, List<BakedQuad> general) {
        if (options.isEmpty()) return null;
        Set<AutoLeafSprites.Face> faces = new HashSet<>();
        // Unculled quads are checked against their own direction, and culled quads against the
        // side they were fetched for.
        for (BakedQuad quad : general) match(quad, quad.getDirection(), faces);
        for (Direction direction : Direction.values()) {
            for (BakedQuad quad : model.getQuads(null, direction, probe)) match(quad, direction, faces);
        }
        // Two different listed faces, or none, give null.
        if (faces.size() != 1) return null;
        AutoLeafSprites.Face face = faces.iterator().next();
        // Cannot be null, because match only adds faces that are keys of options.
        AutoLeafSprites.Sprite option = options.get(face);
        ResourceLocation id = option.id();
        var sprite = textures.apply(new Material(TextureAtlas.LOCATION_BLOCKS, id));
        // The key is built only when the atlas returns a sprite under the requested id, so any
        // other sprite returned also yields null.
        return sprite != null && sprite.contents().name().equals(id)
                ? new ResourcePackLeavesBakedModel.FluffKey(sprite, face.tint()) : null;
    }

    private void match(BakedQuad quad, Direction direction, Set<AutoLeafSprites.Face> faces) {
        // Only quads covering the whole face count, keyed by sprite name together with tint index.
        if (!EclipticLeafQuads.fullFace(quad, direction)) return;
        AutoLeafSprites.Face face = new AutoLeafSprites.Face(quad.getSprite().contents().name(), quad.getTintIndex());
        if (options.containsKey(face)) faces.add(face);
    }

    private BakedModel proxy(BakedModel model, ResourcePackLeavesBakedModel.FluffKey key) {
        return new ResourcePackLeavesBakedModel(model, textures, cache, key);
    }
}
