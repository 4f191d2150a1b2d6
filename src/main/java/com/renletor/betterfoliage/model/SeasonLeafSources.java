/*
 * Reads every JSON rule under eclipticseasons/season_textures. For each listed target that is both
 * referenced and present in models, every texture map in each slice becomes a new model JSON whose
 * parent is the target and whose textures are that map. Each new id is put into models and into
 * every referrer set that contains the target.
 */
package com.renletor.betterfoliage.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/// Turns Ecliptic Seasons season texture rules into synthetic models parented to each rule target,
/// and adds them to every set that already holds that target.
final class SeasonLeafSources {
    static void expand(ResourceManager resources, Map<ResourceLocation, JsonObject> models,
                       Map<ResourceLocation, Set<ResourceLocation>> referrers) {
        if (resources == null) return;
        // Inverts referrers so that each model id maps to every set that holds it. An id found in
        // two sets therefore gets each generated variant added to both.
        Map<ResourceLocation, List<Set<ResourceLocation>>> parents = new HashMap<>();
        referrers.values().forEach(model -> model.forEach(id ->
                parents.computeIfAbsent(id, ignored -> new ArrayList<>()).add(model)));
        resources.listResources("eclipticseasons/season_textures",
                path -> path.getPath().endsWith(".json")).forEach((file, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                JsonObject rule = JsonParser.parseReader(reader).getAsJsonObject();
                // Returning from the lambda skips only this file.
                if (!rule.has("target") || !rule.has("slices")) return;
                // The counter runs across all targets and slices of one file, and the file's
                // namespace and path are part of the id. The first texture of a file with
                // namespace ns and path p becomes betterfoliage:generated/season_source/ns/p/0, so
                // ids never repeat.
                int serial = 0;
                for (JsonElement targetValue : rule.getAsJsonArray("target")) {
                    ResourceLocation target = ResourceLocation.parse(targetValue.getAsString());
                    List<Set<ResourceLocation>> ownerSets = parents.get(target);
                    // Targets that no set refers to, or that have no model JSON, produce nothing.
                    if (ownerSets == null || !models.containsKey(target)) continue;
                    for (JsonElement sliceValue : rule.getAsJsonArray("slices")) {
                        for (String key : List.of("textures", "transition_textures")) {
                            JsonArray textures = sliceValue.getAsJsonObject().getAsJsonArray(key);
                            if (textures == null) continue;
                            for (JsonElement texture : textures) {
                                JsonObject override = new JsonObject();
                                override.addProperty("parent", target.toString());
                                // deepCopy keeps each generated model independent of the parsed
                                // rule tree.
                                override.add("textures", texture.deepCopy());
                                ResourceLocation generated = ResourceLocation.fromNamespaceAndPath(
                                        "betterfoliage",
                                        "generated/season_source/" + file.getNamespace() + "/" + file.getPath() + "/"
                                                + serial++);
                                models.put(generated, override);
                                ownerSets.forEach(owners -> owners.add(generated));
                            }
                        }
                    }
                }
            } catch (Exception error) {
                LogUtils.getLogger().warn(
                        "Cannot discover seasonal leaf sources in {}: {}", file, error.toString());
            }
        });
    }
}
