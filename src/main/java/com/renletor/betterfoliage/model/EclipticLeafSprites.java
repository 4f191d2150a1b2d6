/*
 * Runs inside each block-atlas stitch. It reads every model and every top-level blockstate JSON
 * from the resource manager, maps each blockstate to the model ids its variants and multipart
 * entries name, and lets SeasonLeafSources expand both maps. It then hands the maps and the
 * incoming sprites to AutoLeafSprites; the result is published, and its generated sprites are
 * passed to FluffBandBounds. Finally the two volatile statics record whether the final sprite list
 * holds all four snow masks and count the stitch, for readers on other threads.
 */
package com.renletor.betterfoliage.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Adds the automatic fluff sprites to each block-atlas stitch and tells whether its sprites hold the four
 * snow mask sprites of the shader protocol.
 */
public final class EclipticLeafSprites {
    /** Bumped on every block-atlas stitch. */
    public static volatile int atlasGeneration;
    /** Whether the last stitch's sprites hold all four masks. */
    public static volatile boolean hasShaderMasks;

    private EclipticLeafSprites() {}

    /** Snow mask sprite 0..3, e.g. betterfoliage:block/es_snow_mask_2. */
    public static ResourceLocation mask(int level) {
        // Any level makes a location, but stitch checks only levels 0 to 3.
        return ResourceLocation.fromNamespaceAndPath("betterfoliage", "block/es_snow_mask_" + level);
    }

    /**
     * Called by the block atlas's stitch with its sprites; returns them with the generated fluff sprites
     * added.
     */
    public static List<SpriteContents> stitch(List<SpriteContents> sprites, int maxSize, ResourceManager resources) {
        Map<ResourceLocation, JsonObject> models = new HashMap<>();
        // models/block/x.json is the model ns:block/x, as parents name it.
        read(resources, "models", (id, json) -> models.put(
            ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath().substring(7, id.getPath().length() - 5)), json));
        Map<ResourceLocation, Set<ResourceLocation>> roots = new HashMap<>();
        read(resources, "blockstates", (id, json) -> {
            // substring(12, length - 5) strips "blockstates/" and ".json", so
            // blockstates/oak_leaves.json names the block oak_leaves.
            String name = id.getPath().substring(12, id.getPath().length() - 5);
            // Blockstate files in subfolders are skipped; only top-level ones name blocks here.
            if (name.contains("/")) return;
            Set<ResourceLocation> owned = new HashSet<>();
            // A file may use both forms, and the model ids from both collect in the same set.
            if (json.has("variants")) json.getAsJsonObject("variants").asMap().values().forEach(v -> models(v, owned));
            if (json.has("multipart")) {
                for (JsonElement part : json.getAsJsonArray("multipart")) models(part.getAsJsonObject().get("apply"), owned);
            }
            roots.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), name), owned);
        });
        // Both maps go through expand before generate reads them.
        SeasonLeafSources.expand(resources, models, roots);
        AutoLeafSprites.Result result = AutoLeafSprites.generate(sprites, models, roots, AutoLeafSprites.rules(resources), maxSize, resources);
        AutoLeafSprites.publish(result);
        // Plain and tinted names are merged, so FluffBandBounds sees every generated sprite
        // whatever its tint.
        Set<ResourceLocation> generated = new HashSet<>(result.plain());
        generated.addAll(result.tinted());
        FluffBandBounds.load(result.sprites(), generated);
        Set<ResourceLocation> names = new HashSet<>();
        result.sprites().forEach(sprite -> names.add(sprite.name()));
        // True only if masks 0, 1, 2 and 3 are all present by name in the returned list; a single
        // missing one leaves it false.
        hasShaderMasks = IntStream.range(0, 4).allMatch(level -> names.contains(mask(level)));
        // Incremented after hasShaderMasks is written, so a reader that reads the count and then
        // the flag sees this stitch's flag.
        atlasGeneration++;
        // The returned list is the one the atlas goes on to stitch.
        return result.sprites();
    }

    /** The model ids a variant or apply entry names, as an object or an array of them. */
    private static void models(JsonElement value, Set<ResourceLocation> into) {
        // A multipart part without an apply entry gives null here and adds nothing.
        if (value == null) return;
        // A single object is treated as a one-element array; each entry must hold a string model
        // field, or the exception reaches read's catch.
        for (JsonElement entry : value.isJsonArray() ? value.getAsJsonArray().asList() : List.of(value)) {
            into.add(ResourceLocation.parse(entry.getAsJsonObject().get("model").getAsString()));
        }
    }

    /**
     * Parses each .json file under dir in every namespace and passes its id and root object on. A
     * file that fails to open or parse, or isn't an object, is logged and skipped; so is one whose
     * consumer throws, such as a malformed blockstate, so one bad file never stops the stitch.
     */
    private static void read(ResourceManager resources, String dir, java.util.function.BiConsumer<ResourceLocation, JsonObject> into) {
        resources.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                into.accept(id, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception error) {
                LogUtils.getLogger().warn("Ignoring {}: {}", id, error.toString());
            }
        });
    }
}
