/*
 * Checks the steps that build generated fluff sprites for leaf blocks. Rule files under
 * betterfoliage/auto_leaves give a shape and an optional texture for each block, and a shape can
 * also be read from the block's name. The leaf texture is found by following model parents, and
 * generation must stay within area and pixel limits. The tests also cover models added from
 * Ecliptic Seasons texture files, leaf masks, and the opaque bounds of animated sprites. Most
 * tests feed JSON or images written into a temporary folder through Host or a ResourceManager
 * rooted there.
 */
package com.renletor.betterfoliage.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.renletor.betterfoliage.Host;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoLeafSpritesTest {
    @TempDir Path dir;

    private static ResourceLocation id(String id) { return ResourceLocation.parse(id); }

    /**
     * Arguments come in id and JSON pairs, so an odd count would fail on the missing JSON.
     */
    private static Map<ResourceLocation, JsonObject> models(String... idJson) {
        Map<ResourceLocation, JsonObject> models = new HashMap<>();
        for (int i = 0; i < idJson.length; i += 2) models.put(id(idJson[i]), JsonParser.parseString(idJson[i + 1]).getAsJsonObject());
        return models;
    }

    /**
     * A full cube with only an up face, so each model carries exactly one texture reference and
     * tint index.
     */
    private static String cube(String texture, int tint) {
        return "{\"from\": [0, 0, 0], \"to\": [16, 16, 16], \"faces\": {\"up\": {\"texture\": \"" + texture + "\", \"tintindex\": " + tint + "}}}";
    }

    /**
     * A blank sprite of the given size, used where generate needs only names and dimensions.
     */
    private static SpriteContents sprite(String name, int width, int height) {
        return new SpriteContents(id(name), new FrameSize(width, height), new NativeImage(width, height, true), ResourceMetadata.EMPTY);
    }

    @Test
    void stitchGainsMaskedDoubleSizeFluffSprite() throws Exception {
        Minecraft mc = Host.start();
        mc.reloadResourcePacks(Host.leafPack(dir));
        var sprite = mc.getBlockAtlas().sprites().get(id("betterfoliage:generated/fluff/round/minecraft/block/oak_leaves"));
        NativeImage image = sprite.contents().getOriginalImage();
        // The generated sprite is 32 pixels on each side, and its alpha is cut by the leaf mask.
        assertEquals(32, image.getWidth());
        assertEquals(32, sprite.contents().height());
        // Pixel (4, 4) lies outside the mask and is clear, while pixel (10, 10) lies inside and is
        // fully opaque.
        assertEquals(0, image.getPixelRGBA(4, 4) >>> 24, "outside the mask");
        assertEquals(0xFF, image.getPixelRGBA(10, 10) >>> 24, "inside the mask");
        assertTrue(AutoLeafSprites.isRecognized(Host.OAK));
        assertNotNull(FluffBandBounds.get(sprite.contents()));
    }

    @Test
    void rulesDropBadShapesAndTexturesAndNameTheBlockByPath() throws Exception {
        String rules = "assets/mod/betterfoliage/auto_leaves/";
        // The block id comes from the namespace and the file name; with no shape given, fir_leaves
        // still ends up a conifer.
        Host.write(dir, rules + "fir_leaves.json", "{\"texture\": \"#all\"}");
        Host.write(dir, rules + "odd_leaves.json", "{\"shape\": \"conifer\", \"texture\": \"mod:block/odd\"}");
        // An unknown shape, a texture string that is not a valid location, and a bare "#" are each
        // dropped without failing the other rules.
        Host.write(dir, rules + "bad_shape.json", "{\"shape\": \"star\"}");
        Host.write(dir, rules + "bad_texture.json", "{\"texture\": \"Not A Texture\"}");
        Host.write(dir, rules + "hash_only.json", "{\"texture\": \"#\"}");
        var result = AutoLeafSprites.rules(new ResourceManager(List.of(dir), "assets"));
        assertEquals(Map.of(id("mod:fir_leaves"), new AutoLeafSprites.Rule(AutoLeafSprites.Shape.CONIFER, "#all"),
            id("mod:odd_leaves"), new AutoLeafSprites.Rule(AutoLeafSprites.Shape.CONIFER, "mod:block/odd")), result);
    }

    @Test
    void defaultShapeSplitsWordsAndConifersWin() {
        // Names split on underscores and slashes; a conifer word wins over jungle in jungle/pine,
        // and "sprucey" is not the word "spruce", so it falls back to ROUND.
        assertEquals(AutoLeafSprites.Shape.CONIFER, AutoLeafSprites.defaultShape(id("dark_spruce_leaves")));
        assertEquals(AutoLeafSprites.Shape.CONIFER, AutoLeafSprites.defaultShape(id("jungle/pine_leaves")));
        assertEquals(AutoLeafSprites.Shape.JUNGLE, AutoLeafSprites.defaultShape(id("palm_leaves")));
        assertEquals(AutoLeafSprites.Shape.ROUND, AutoLeafSprites.defaultShape(id("sprucey_leaves")));
    }

    @Test
    void discoverFollowsParentsAndRejectsAmbiguousBushyOrCyclicModels() {
        // child overrides its parent's texture, two offers two textures with a #leaves hint, bushy
        // adds a partial block with a bushy texture, loop refers to itself through loop2, and
        // tints uses one texture with two tint indices.
        var models = models(
            "block/cube", "{\"elements\": [" + cube("#all", 0) + "]}",
            "block/leaf", "{\"parent\": \"block/cube\", \"textures\": {\"all\": \"block/parent_tex\"}}",
            "block/child", "{\"parent\": \"block/leaf\", \"textures\": {\"all\": \"block/child_tex\"}}",
            "block/two", "{\"textures\": {\"leaves\": \"block/b\"}, \"elements\": [" + cube("block/a", 0) + ", " + cube("block/b", 0) + "]}",
            "block/bushy", "{\"elements\": [" + cube("block/a", 0) + ", {\"from\": [0, 0, 0], \"to\": [8, 8, 8], \"faces\": {\"up\": {\"texture\": \"block/oak_bushy\"}}}]}",
            "block/loop", "{\"parent\": \"block/loop2\"}", "block/loop2", "{\"parent\": \"block/loop\"}",
            "block/tints", "{\"elements\": [" + cube("block/a", 0) + ", " + cube("block/a", 1) + "]}");
        // The texture variable resolves through the child first, so the parent's texture is not
        // chosen.
        assertEquals(new AutoLeafSprites.Face(id("block/child_tex"), 0), AutoLeafSprites.discover(id("block/child"), models, null));
        assertEquals(new AutoLeafSprites.Face(id("block/b"), 0), AutoLeafSprites.discover(id("block/two"), models, null), "#leaves breaks the tie");
        // An override that names one of the model's textures picks that one over the #leaves hint.
        assertEquals(new AutoLeafSprites.Face(id("block/a"), 0), AutoLeafSprites.discover(id("block/two"), models, "block/a"));
        assertNull(AutoLeafSprites.discover(id("block/child"), models, "block/other"), "a non-matching override leaves nothing");
        // The bushy element, the cycle, two tint indices for one texture and a model that does not
        // exist all give null instead of a face.
        assertNull(AutoLeafSprites.discover(id("block/bushy"), models, null));
        assertNull(AutoLeafSprites.discover(id("block/loop"), models, null));
        assertNull(AutoLeafSprites.discover(id("block/tints"), models, null));
        assertNull(AutoLeafSprites.discover(id("block/absent"), models, null));
    }

    @Test
    void generateKeepsWithinAreaAndPixelBudgets() {
        // The small texture has tint -1 and the huge one tint 0.
        var models = models("block/small", "{\"elements\": [" + cube("block/small", -1) + "]}", "block/huge", "{\"elements\": [" + cube("block/huge", 0) + "]}");
        Map<ResourceLocation, Set<ResourceLocation>> roots = Map.of(id("small_leaves"), Set.of(id("block/small")), id("huge_leaves"), Set.of(id("block/huge")));
        List<SpriteContents> atlas = List.of(sprite("block/small", 16, 16), sprite("block/huge", 2048, 1024));

        // Run with a limit of 16384 and no extra rules; the huge block is left out because its
        // sprite is too large.
        var result = AutoLeafSprites.generate(atlas, models, roots, Map.of(), 16384, null);
        assertEquals(Set.of(id("small_leaves")), result.blocks().keySet(), "2048x1024 exceeds the per-sprite pixel budget");
        assertEquals(Set.of(id("betterfoliage:generated/fluff/round/minecraft/block/small")), result.plain());
        assertEquals(3, result.sprites().size());

        // With a limit of 40 only one sprite fits; the huge block still appears because its rule
        // is explicit, even with no sprite for it.
        var tight = AutoLeafSprites.generate(List.of(atlas.get(0)), models, roots, Map.of(id("huge_leaves"), new AutoLeafSprites.Rule(AutoLeafSprites.Shape.FINE, null)), 40, null);
        assertEquals(1, tight.sprites().size(), "40x40 leaves no area for a 32x32 sprite");
        assertEquals(Set.of(id("huge_leaves")), tight.blocks().keySet(), "an explicit rule is recorded without sprites");
    }

    @Test
    void seasonTextureRulesAddModelsToTheirTargetsOwners() throws Exception {
        // One slice holding both textures and transition_textures adds two models, /0 and /1, and
        // both are owned by the block that owns block/oak_leaves.
        Host.write(dir, "assets/minecraft/eclipticseasons/season_textures/oak.json",
            "{\"target\": [\"block/oak_leaves\", \"block/unowned\"], \"slices\": [{\"textures\": [{\"all\": \"block/oak_autumn\"}], \"transition_textures\": [{\"all\": \"block/oak_fall\"}]}]}");
        // A target that is not an array must be skipped without breaking the other file.
        Host.write(dir, "assets/minecraft/eclipticseasons/season_textures/broken.json", "{\"target\": 3, \"slices\": []}");
        var models = models("block/oak_leaves", "{}", "block/unowned", "{}");
        Set<ResourceLocation> owners = new HashSet<>(Set.of(id("block/oak_leaves")));
        SeasonLeafSources.expand(new ResourceManager(List.of(dir), "assets"), models, Map.of(Host.OAK, owners));
        var first = id("betterfoliage:generated/season_source/minecraft/eclipticseasons/season_textures/oak.json/0");
        assertEquals(Set.of(id("block/oak_leaves"), first, id("betterfoliage:generated/season_source/minecraft/eclipticseasons/season_textures/oak.json/1")), owners);
        // Each generated model takes its parent from the target and its textures from the slice.
        assertEquals("block/oak_autumn", models.get(first).getAsJsonObject("textures").get("all").getAsString());
        assertEquals("minecraft:block/oak_leaves", models.get(first).get("parent").getAsString());
    }

    @Test
    void leafMasksHalveTheSizeAndFallBackToTheDefaultShape() throws Exception {
        // An 8-pixel default mask whose left half is opaque, and a 32 by 16 jungle mask that is
        // not square.
        Host.png(dir, "assets/betterfoliage/textures/blocks/leafmask_8_default.png", 8, 8, (x, y) -> x < 4 ? -1 : 0);
        Host.png(dir, "assets/betterfoliage/textures/blocks/leafmask_32_jungle.png", 32, 16, (x, y) -> -1);
        var masks = new LeafMasks(new ResourceManager(List.of(dir), "assets"));
        // No spruce mask exists, so the default mask is used, and it reports its own size of 8.
        LeafMasks.Mask mask = masks.select("spruce", 32);
        assertEquals(8, mask.size());
        // alphaAt scales sprite coordinates to the mask: x 0 of 32 maps to mask x 0, which is
        // opaque, and x 31 maps to mask x 7, which is clear.
        assertEquals(0xFF, mask.alphaAt(0, 31, 32, 32));
        assertEquals(0, mask.alphaAt(31, 0, 32, 32));
        assertEquals(8, masks.select("jungle", 32).size(), "a non-square mask is ignored");
        // With no mask files at all, select still returns a 1-pixel mask.
        assertEquals(1, new LeafMasks(new ResourceManager(List.of(), "assets")).select("default", 16).size());
    }

    @Test
    void scanBoundsOpaquePixelsOfAllFrames() {
        // Two 16 by 16 frames stacked: one opaque pixel at (3, 5) in the first and one at (12, 12)
        // in the second.
        NativeImage image = new NativeImage(16, 32, true);
        image.setPixelRGBA(3, 5, 0xFF000000);
        image.setPixelRGBA(12, 16 + 12, 0xFF000000);
        // The union of both frames, widened by one pixel: 3 becomes 2 and 5 becomes 4, while the
        // far edge 13 becomes 14, giving 2/16, 4/16, 14/16 and 14/16.
        assertEquals(new FluffBandBounds(2 / 16f, 4 / 16f, 14 / 16f, 14 / 16f), FluffBandBounds.scan(image, 16, 16));
        assertNull(FluffBandBounds.scan(new NativeImage(16, 16, true), 16, 16), "fully transparent");
        // A frame height of 12 does not divide 32, so there is no frame grid and the scan returns
        // null.
        assertNull(FluffBandBounds.scan(image, 16, 12), "frames must divide the image");
        image.setPixelRGBA(0, 0, 0xFF000000);
        image.setPixelRGBA(15, 15, 0xFF000000);
        // Opaque corners at (0, 0) and (15, 15) stretch the box to the whole frame, which leaves
        // no clear margin.
        assertNull(FluffBandBounds.scan(image, 16, 16), "no transparent strip left");
    }
}
