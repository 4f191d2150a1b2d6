/*
 * Reads per-block leaf rules from JSON resources, follows each block model's parent chain to find
 * the one full-cube leaf texture it draws, and bakes a masked copy of that texture at twice its
 * size as an extra atlas sprite. generate builds the sprite list and a block-to-face-to-sprite map
 * within area and pixel budgets. publish then swaps that map into a volatile field read by
 * forBlock and isRecognized, so both see an empty map until publish has been called. discover and
 * resolve track what they have visited, so cyclic parents or texture references end in null.
 */
package com.renletor.betterfoliage.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class AutoLeafSprites {
    enum Shape {
        ROUND("default"),
        CONIFER("spruce"),
        JUNGLE("jungle"),
        FINE("fine"),
        FULL("full"),
        JUMBLED("jumbled");

        final String maskType;

        Shape(String maskType) {
            this.maskType = maskType;
        }
    }

    /**
     * Matched against whole path words in defaultShape, not substrings.
     */
    private static final Set<String> CONIFERS = Set.of("spruce", "pine", "fir", "redwood", "cika");

    record Rule(Shape shape, String texture) {
    }

    record Face(ResourceLocation texture, int tint) {
    }

    record Sprite(ResourceLocation source, Shape shape) {
        /**
         * For example, source minecraft:block/oak_leaves with CONIFER gives
         * betterfoliage:generated/fluff/conifer/minecraft/block/oak_leaves, so the same texture
         * gets one sprite id per shape.
         */
        ResourceLocation id() {
            return ResourceLocation.fromNamespaceAndPath(
                "betterfoliage",
                "generated/fluff/" + shape.name().toLowerCase(Locale.ROOT) + "/" + source.getNamespace() + "/" + source.getPath());
        }
    }

    record Result(List<SpriteContents> sprites, Map<ResourceLocation, Map<Face, Sprite>> blocks, Set<ResourceLocation> plain, Set<ResourceLocation> tinted) {
    }

    /**
     * Always replaced as a whole and never changed in place; generate fills it through Map.copyOf.
     */
    private static volatile Map<ResourceLocation, Map<Face, Sprite>> active = Map.of();

    static Map<Face, Sprite> forBlock(ResourceLocation block) {
        return active.getOrDefault(block, Map.of());
    }

    public static boolean isRecognized(ResourceLocation block) {
        return active.containsKey(block);
    }

    static void publish(Result result) {
        active = result.blocks;
    }

    /**
     * The block id comes from the file path: x:betterfoliage/auto_leaves/block/oak_leaves.json
     * becomes x:block/oak_leaves, stripping the folder, its slash and the five characters of
     * ".json". Any failure, such as bad JSON or an unknown shape, drops only that file, with a
     * warning.
     */
    static Map<ResourceLocation, Rule> rules(ResourceManager manager) {
        String dir = "betterfoliage/auto_leaves";
        Map<ResourceLocation, Rule> result = new HashMap<>();
        manager.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                ResourceLocation block = ResourceLocation.fromNamespaceAndPath(
                    id.getNamespace(),
                    id.getPath().substring(dir.length() + 1, id.getPath().length() - 5));
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // valueOf throws on an unknown shape name, and the catch below turns that into a
                // skipped rule.
                Shape shape = json.has("shape") ? Shape.valueOf(json.get("shape").getAsString().toUpperCase(Locale.ROOT)) : defaultShape(block);
                String texture = json.has("texture") ? json.get("texture").getAsString() : null;
                // A texture must be either a "#name" reference with at least one character after
                // the hash, or a parseable resource location.
                if (texture != null && (texture.isBlank() || texture.equals("#") || !texture.startsWith("#") && ResourceLocation.tryParse(texture) == null)) {
                    throw new IllegalArgumentException("Invalid leaf texture: " + texture);
                }
                result.put(block, new Rule(shape, texture));
            } catch (Exception error) {
                LogUtils.getLogger().warn("Ignoring auto leaf rule {}: {}", id, error.toString());
            }
        });
        return result;
    }

    /**
     * The path is split on slashes and underscores, so block/dark_pine_leaves gives the words
     * block, dark, pine, leaves and returns CONIFER. Conifer words are checked before jungle
     * words, so a path with both words is CONIFER.
     */
    static Shape defaultShape(ResourceLocation block) {
        String[] words = block.getPath().split("[/_]");
        for (String word : words) if (CONIFERS.contains(word)) return Shape.CONIFER;
        for (String word : words) if (word.equals("jungle") || word.equals("palm")) return Shape.JUNGLE;
        return Shape.ROUND;
    }

    /**
     * The walk goes from child to parent. putIfAbsent lets child texture entries win, and the
     * nearest elements array is used. The result is null on a cycle, a missing model, a custom
     * loader, no elements, or any face texture that is unresolvable or has "bushy" in its path.
     */
    static Face discover(ResourceLocation model, Map<ResourceLocation, JsonObject> models, String override) {
        Set<ResourceLocation> visited = new HashSet<>();
        Map<String, String> textures = new HashMap<>();
        JsonArray elements = null;
        while (model != null) {
            if (!visited.add(model)) return null;
            JsonObject json = models.get(model);
            if (json == null || json.has("loader")) return null;
            if (json.has("textures")) json.getAsJsonObject("textures").entrySet().forEach(e -> textures.putIfAbsent(e.getKey(), e.getValue().getAsString()));
            if (elements == null && json.has("elements")) elements = json.getAsJsonArray("elements");
            model = json.has("parent") ? ResourceLocation.parse(json.get("parent").getAsString()) : null;
        }
        if (elements == null) return null;
        Set<Face> faces = new HashSet<>();
        for (JsonElement value : elements) {
            JsonObject part = value.getAsJsonObject();
            // Only faces of unrotated elements spanning exactly 0 to 16 on every axis become
            // candidates.
            boolean cube = !part.has("rotation") && corner(part.getAsJsonArray("from"), 0) && corner(part.getAsJsonArray("to"), 16);
            if (!part.has("faces")) continue;
            for (JsonElement f : part.getAsJsonObject("faces").asMap().values()) {
                JsonObject face = f.getAsJsonObject();
                ResourceLocation sprite = resolve(face.get("texture").getAsString(), textures);
                // This check also covers faces of non-cube elements, so one bad face anywhere
                // rejects the whole model.
                if (sprite == null || sprite.getPath().contains("bushy")) return null;
                if (cube) faces.add(new Face(sprite, face.has("tintindex") ? face.get("tintindex").getAsInt() : -1));
            }
        }
        ResourceLocation preferred = resolve(override, textures);
        // "#leaves" is consulted only when no override resolved and more than one candidate
        // remains.
        if (preferred == null && faces.size() > 1) preferred = resolve("#leaves", textures);
        if (preferred != null) {
            ResourceLocation source = preferred;
            faces.removeIf(candidate -> !candidate.texture.equals(source));
        }
        // One texture used with two different tint indices leaves two faces, which gives null.
        return faces.size() == 1 ? faces.iterator().next() : null;
    }

    private static boolean corner(JsonArray point, int coordinate) {
        return point != null && point.size() == 3
            && point.get(0).getAsFloat() == coordinate
            && point.get(1).getAsFloat() == coordinate
            && point.get(2).getAsFloat() == coordinate;
    }

    /**
     * Follows "#" references until a real name appears. The seen set stops loops: #a to #b back to
     * #a exits still starting with "#", which returns null.
     */
    private static ResourceLocation resolve(String name, Map<String, String> textures) {
        Set<String> seen = new HashSet<>();
        while (name != null && name.startsWith("#") && seen.add(name)) {
            name = textures.get(name.substring(1));
        }
        return name == null || name.startsWith("#") ? null : ResourceLocation.tryParse(name);
    }

    static Result generate(List<SpriteContents> originals, Map<ResourceLocation, JsonObject> models,
                           Map<ResourceLocation, Set<ResourceLocation>> roots, Map<ResourceLocation, Rule> rules,
                           int maxSize, ResourceManager resources) {
        Map<ResourceLocation, SpriteContents> atlas = new HashMap<>();
        for (SpriteContents s : originals) {
            atlas.put(s.name(), s);
        }
        List<SpriteContents> result = new ArrayList<>(originals);
        Map<ResourceLocation, Map<Face, Sprite>> blocks = new HashMap<>();
        Set<Sprite> ready = new HashSet<>();
        LeafMasks masks = new LeafMasks(resources);
        Set<ResourceLocation> plain = new HashSet<>();
        Set<ResourceLocation> tinted = new HashSet<>();
        // All sprites together stay within 3/5 of the largest possible atlas area
        long areaLeft = (long) maxSize * maxSize * 3 / 5 - originals.stream()
            .mapToLong(original -> (long) original.width() * original.height())
            .sum();
        // Caps the raw image pixels of all generated sprites together at 16,777,216. Each single
        // sprite is further capped at 4096 times 1024 below.
        long pixelsLeft = 4096L * 4096L;
        // Sorted order makes the same blocks win each reload when a budget runs out.
        for (ResourceLocation block : new TreeSet<>(roots.keySet())) {
            Rule rule = rules.getOrDefault(block, new Rule(defaultShape(block), null));
            Map<Face, Sprite> options = new HashMap<>();
            for (ResourceLocation model : new TreeSet<>(roots.get(block))) {
                try {
                    Face face = discover(model, models, rule.texture);
                    if (face == null) continue;
                    SpriteContents source = atlas.get(face.texture);
                    if (source == null) continue;
                    Sprite sprite = new Sprite(face.texture, rule.shape);
                    // A texture and shape pair shared by several models or blocks is drawn and
                    // charged once.
                    if (!ready.contains(sprite)) {
                        // The output doubles both dimensions, so its area is four times the
                        // source: a 16 by 16 sprite costs 1024.
                        long area = 4L * source.width() * source.height();
                        long pixels = 4L * source.getOriginalImage().getWidth() * source.getOriginalImage().getHeight();
                        // A sprite is also skipped if its id already exists in the atlas, or if
                        // the source is wider or taller than half of maxSize, since the doubled
                        // copy would then exceed maxSize.
                        if (area > areaLeft
                            || pixels > Math.min(4096L * 1024L, pixelsLeft)
                            || atlas.containsKey(sprite.id())
                            || source.width() > maxSize / 2
                            || source.height() > maxSize / 2) continue;
                        result.add(draw(source, sprite, masks.select(rule.shape.maskType, 2 * source.width())));
                        ready.add(sprite);
                        areaLeft -= area;
                        pixelsLeft -= pixels;
                    }
                    options.put(face, sprite);
                    // Tint index 0 goes to tinted and untinted faces go to plain; any other index
                    // goes to neither set.
                    if (face.tint == 0) {
                        tinted.add(sprite.id());
                    } else if (face.tint == -1) {
                        plain.add(sprite.id());
                    }
                } catch (RuntimeException error) {
                    LogUtils.getLogger().debug("Skipping auto leaf model {}", model, error);
                }
            }
            // A block with an explicit rule is stored even with no options, so isRecognized is
            // still true for it.
            if (options.isEmpty() && !rules.containsKey(block)) continue;
            blocks.put(block, Map.copyOf(options));
        }
        LogUtils.getLogger().info("Automatic leaf fluff: {} sprites for {} blocks", ready.size(), blocks.size());
        return new Result(result, Map.copyOf(blocks), plain, tinted);
    }

    /**
     * The output is twice every dimension of the whole source image, frames included. Each frame
     * is tiled two by two through x % w and y % h, and each source pixel's alpha byte is bitwise
     * ANDed with the mask alpha. Frame offsets are doubled to keep the layout: with w = h = 16 and
     * two stacked frames, a 16 by 32 source gives 32 by 64, and the second frame fills rows 32 to
     * 63.
     */
    static SpriteContents draw(SpriteContents source, Sprite sprite, LeafMasks.Mask mask) {
        NativeImage base = source.getOriginalImage();
        int w = source.width();
        int h = source.height();
        NativeImage out = new NativeImage(base.getWidth() * 2, base.getHeight() * 2, true);
        try {
            for (int y = 0; y < 2 * h; y++) {
                for (int x = 0; x < 2 * w; x++) {
                    int alpha = mask.alphaAt(x, y, 2 * w, 2 * h);
                    if (alpha == 0) continue;
                    int bits = (alpha << 24) | 0xFFFFFF;
                    for (int fy = 0; fy < base.getHeight(); fy += h) {
                        for (int fx = 0; fx < base.getWidth(); fx += w) {
                            int pixel = base.getPixelRGBA(fx + x % w, fy + y % h) & bits;
                            if (pixel >>> 24 != 0) out.setPixelRGBA(2 * fx + x, 2 * fy + y, pixel);
                        }
                    }
                }
            }
            return new SpriteContents(sprite.id(), new FrameSize(2 * w, 2 * h), out, source.metadata());
        } catch (RuntimeException | Error e) {
            out.close();
            throw e;
        }
    }
}
