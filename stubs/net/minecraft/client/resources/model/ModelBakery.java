// Stand-in for Minecraft's block model loading and baking: blocks registered from blockstates/*.json (with
// tags from data/<ns>/tags/block/*.json), JSON models with parent chains baked from element boxes (no
// rotation) into simple, weighted and multipart models, one per block state.
package net.minecraft.client.resources.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.commons.lang3.tuple.Pair;

public final class ModelBakery {
    /** Per direction (DOWN, UP, NORTH, SOUTH, WEST, EAST) the corners of a face, bit 0/1/2 taking x/y/z from "to". */
    private static final int[][] CORNERS = {{4, 0, 1, 5}, {2, 6, 7, 3}, {3, 1, 0, 2}, {6, 4, 5, 7}, {2, 0, 4, 6}, {7, 5, 1, 3}};

    private final ResourceManager resources;
    private final TextureAtlas atlas;
    private final Map<ResourceLocation, JsonObject> blockstates = new TreeMap<>();
    private final Map<ResourceLocation, BakedModel> baked = new HashMap<>();

    public ModelBakery(ResourceManager resources, TextureAtlas atlas) {
        this.resources = resources;
        this.atlas = atlas;
        resources.listResources("blockstates", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                String path = id.getPath().substring("blockstates/".length(), id.getPath().length() - 5);
                blockstates.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path), JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception e) {
                LogUtils.getLogger().warn("Unable to load blockstate {}: {}", id, e.toString());
            }
        });
    }

    /** Registers a block per blockstate file; its properties are those its variants and conditions name. */
    public void registerBlocks(ResourceManager data) {
        BuiltInRegistries.BLOCK.clear();
        Map<ResourceLocation, Block> blocks = new HashMap<>();
        blockstates.forEach((id, json) -> {
            Map<String, Set<String>> properties = new TreeMap<>();
            if (json.has("variants")) {
                for (String key : json.getAsJsonObject("variants").keySet()) conditions(key, properties);
            }
            if (json.has("multipart")) {
                for (JsonElement part : json.getAsJsonArray("multipart")) {
                    if (part.getAsJsonObject().has("when")) whenProperties(part.getAsJsonObject().get("when"), properties);
                }
            }
            Block block = new Block(id, properties);
            blocks.put(id, block);
            BuiltInRegistries.BLOCK.register(block);
        });
        data.listResources("tags/block", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            TagKey<Block> tag = new TagKey<>("block", ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath().substring(11, id.getPath().length() - 5)));
            try (Reader reader = resource.openAsReader()) {
                for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                    // A value naming another tag with # or given as an object with an id throws
                    // here and drops the rest of that tag file, whereas Minecraft expands tag
                    // references and reads object entries.
                    Block block = blocks.get(ResourceLocation.parse(value.getAsString()));
                    if (block != null) block.tags().add(tag);
                }
            } catch (Exception e) {
                LogUtils.getLogger().warn("Unable to load tag {}: {}", id, e.toString());
            }
        });
    }

    private static void conditions(String key, Map<String, Set<String>> properties) {
        for (String pair : key.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) properties.computeIfAbsent(kv[0], k -> new HashSet<>()).add(kv[1]);
        }
    }

    private static void whenProperties(JsonElement when, Map<String, Set<String>> properties) {
        when.getAsJsonObject().entrySet().forEach(e -> {
            if (e.getKey().equals("OR") || e.getKey().equals("AND")) e.getValue().getAsJsonArray().forEach(c -> whenProperties(c, properties));
            else for (String value : e.getValue().getAsString().split("\\|")) properties.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(value);
        });
    }

    private static Predicate<BlockState> when(JsonObject when) {
        Predicate<BlockState> test = state -> true;
        for (Map.Entry<String, JsonElement> e : when.entrySet()) {
            List<Predicate<BlockState>> parts = new ArrayList<>();
            if (e.getKey().equals("OR") || e.getKey().equals("AND")) e.getValue().getAsJsonArray().forEach(c -> parts.add(when(c.getAsJsonObject())));
            else {
                // A value starting with ! is matched literally here, whereas Minecraft's multipart
                // conditions read it as a negation.
                Set<String> values = Set.of(e.getValue().getAsString().split("\\|"));
                parts.add(state -> values.contains(state.getValues().get(e.getKey())));
            }
            Predicate<BlockState> joined = e.getKey().equals("OR") ? state -> parts.stream().anyMatch(p -> p.test(state)) : state -> parts.stream().allMatch(p -> p.test(state));
            test = test.and(joined);
        }
        return test;
    }

    /** Bakes the model of every registered block state. */
    public Map<ModelResourceLocation, BakedModel> bakeBlockModels() {
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            JsonObject json = blockstates.get(block.id());
            if (json == null) continue;
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                try {
                    BakedModel model = null;
                    if (json.has("variants")) {
                        for (Map.Entry<String, JsonElement> variant : json.getAsJsonObject("variants").entrySet()) {
                            Map<String, Set<String>> wanted = new TreeMap<>();
                            conditions(variant.getKey(), wanted);
                            if (wanted.entrySet().stream().allMatch(w -> w.getValue().contains(state.getValues().get(w.getKey())))) {
                                model = choice(variant.getValue());
                                break;
                            }
                        }
                    } else if (json.has("multipart")) {
                        List<Pair<Predicate<BlockState>, BakedModel>> parts = new ArrayList<>();
                        for (JsonElement part : json.getAsJsonArray("multipart")) {
                            JsonObject object = part.getAsJsonObject();
                            parts.add(Pair.of(object.has("when") ? when(object.getAsJsonObject("when")) : s -> true, choice(object.get("apply"))));
                        }
                        model = new MultiPartBakedModel(parts);
                    }
                    if (model != null) models.put(BlockModelShaper.stateToModelLocation(state), model);
                } catch (RuntimeException e) {
                    LogUtils.getLogger().warn("Unable to bake model of {}: {}", state, e.toString());
                }
            }
        }
        return models;
    }

    /** One model, or a weighted choice of an array of them. */
    private BakedModel choice(JsonElement value) {
        if (!value.isJsonArray()) return model(ResourceLocation.parse(value.getAsJsonObject().get("model").getAsString()));
        List<WeightedEntry.Wrapper<BakedModel>> list = new ArrayList<>();
        for (JsonElement entry : value.getAsJsonArray()) {
            JsonObject object = entry.getAsJsonObject();
            list.add(new WeightedEntry.Wrapper<>(model(ResourceLocation.parse(object.get("model").getAsString())), object.has("weight") ? object.get("weight").getAsInt() : 1));
        }
        return new WeightedBakedModel(list);
    }

    private JsonObject json(ResourceLocation id) {
        var resource = resources.getResource(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "models/" + id.getPath() + ".json"));
        // A missing model throws here, and bakeBlockModels then leaves that state without a model,
        // whereas Minecraft bakes its missing model in that place.
        if (resource.isEmpty()) throw new IllegalArgumentException("missing model " + id);
        try (Reader reader = resource.get().openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private BakedModel model(ResourceLocation id) {
        BakedModel cached = baked.get(id);
        if (cached != null) return cached;
        Map<String, String> textures = new HashMap<>();
        JsonArray elements = null;
        boolean ao = true;
        Set<ResourceLocation> seen = new HashSet<>();
        for (ResourceLocation at = id; at != null && seen.add(at); ) {
            JsonObject json = json(at);
            if (json.has("textures")) json.getAsJsonObject("textures").entrySet().forEach(e -> textures.putIfAbsent(e.getKey(), e.getValue().getAsString()));
            if (elements == null && json.has("elements")) elements = json.getAsJsonArray("elements");
            if (json.has("ambientocclusion")) ao &= json.get("ambientocclusion").getAsBoolean();
            at = json.has("parent") ? ResourceLocation.parse(json.get("parent").getAsString()) : null;
        }
        List<BakedQuad> general = new ArrayList<>();
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (JsonElement element : elements == null ? new JsonArray() : elements) {
            JsonObject box = element.getAsJsonObject();
            float[] from = floats(box.getAsJsonArray("from")), to = floats(box.getAsJsonArray("to"));
            boolean shade = !box.has("shade") || box.get("shade").getAsBoolean();
            for (Map.Entry<String, JsonElement> f : box.getAsJsonObject("faces").entrySet()) {
                JsonObject face = f.getValue().getAsJsonObject();
                Direction direction = Direction.byName(f.getKey());
                String texture = face.get("texture").getAsString();
                for (int i = 0; texture.startsWith("#") && i < 16; i++) texture = textures.getOrDefault(texture.substring(1), "missingno");
                TextureAtlasSprite sprite = atlas.getSprite(ResourceLocation.parse(texture));
                // A face's rotation key is not read here, whereas Minecraft turns the face's UV by
                // it.
                float[] uv = face.has("uv") ? floats(face.getAsJsonArray("uv")) : defaultUv(direction, from, to);
                BakedQuad quad = new BakedQuad(vertices(direction, from, to, uv, sprite), face.has("tintindex") ? face.get("tintindex").getAsInt() : -1,
                    direction, sprite, shade, ao);
                if (face.has("cullface")) culled.computeIfAbsent(Direction.byName(face.get("cullface").getAsString()), d -> new ArrayList<>()).add(quad);
                else general.add(quad);
            }
        }
        BakedModel model = new SimpleBakedModel(general, culled);
        baked.put(id, model);
        return model;
    }

    private static float[] floats(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    /**
     * DOWN, NORTH and EAST get the same unmirrored UV as UP, SOUTH and WEST here, whereas
     * Minecraft's defaults mirror them, for example NORTH as 16 - to x, 16 - to y, 16 - from x, 16
     * - from y.
     */
    private static float[] defaultUv(Direction direction, float[] from, float[] to) {
        return switch (direction) {
            case DOWN, UP -> new float[]{from[0], from[2], to[0], to[2]};
            case NORTH, SOUTH -> new float[]{from[0], 16 - to[1], to[0], 16 - from[1]};
            case WEST, EAST -> new float[]{from[2], 16 - to[1], to[2], 16 - from[1]};
        };
    }

    private static int[] vertices(Direction direction, float[] from, float[] to, float[] uv, TextureAtlasSprite sprite) {
        int[] data = new int[32];
        int normal = (direction.getStepX() * 127 & 0xFF) | (direction.getStepY() * 127 & 0xFF) << 8 | (direction.getStepZ() * 127 & 0xFF) << 16;
        for (int i = 0; i < 4; i++) {
            int corner = CORNERS[direction.ordinal()][i];
            for (int axis = 0; axis < 3; axis++) data[8 * i + axis] = Float.floatToRawIntBits(((corner >> axis & 1) == 0 ? from : to)[axis] / 16);
            data[8 * i + 3] = -1;
            data[8 * i + 4] = Float.floatToRawIntBits(sprite.getU((i < 2 ? uv[0] : uv[2]) / 16));
            data[8 * i + 5] = Float.floatToRawIntBits(sprite.getV((i == 0 || i == 3 ? uv[1] : uv[3]) / 16));
            data[8 * i + 7] = normal;
        }
        return data;
    }
}
