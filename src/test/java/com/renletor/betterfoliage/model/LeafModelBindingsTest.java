/*
 * Checks that leaf models are replaced after a resource reload with models that add fluff quads.
 * The single reload in @BeforeAll adds multipart, weighted and bushy blockstates to the leaf pack,
 * and every test reads the baked models the shared client keeps. The tests cover plain models, one
 * part of a multipart model, every child of a weighted model, and wrappers from Ecliptic Seasons
 * and Continuity that must be rebuilt around bound children. A model with no leaf match must come
 * back as the same instance.
 */
package com.renletor.betterfoliage.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Pair;
import com.renletor.betterfoliage.Host;
import com.renletor.betterfoliage.mixin.MultipartLeavesAccessor;
import com.renletor.betterfoliage.mixin.WeightedLeavesAccessor;
import com.teamtea.eclipticseasons.client.model.SeasonGoingModel;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import me.pepperbell.continuity.client.model.CtmBakedModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.MultiPartBakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeafModelBindingsTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void reload() throws Exception {
        Host.leafPack(dir);
        // The first part is unconditional leaves, and the second is a thin post whose condition
        // matches both values of lit.
        Host.write(dir, "assets/minecraft/blockstates/mixed_leaves.json", "{\"multipart\": [{\"apply\": {\"model\": \"block/oak_leaves\"}},"
            + " {\"when\": {\"lit\": \"true|false\"}, \"apply\": {\"model\": \"block/post\"}}]}");
        Host.write(dir, "assets/minecraft/models/block/post.json", "{\"elements\": [{\"from\": [6, 0, 6], \"to\": [10, 16, 10], \"faces\": {\"up\": {\"texture\": \"block/oak_leaves\"}}}]}");
        // Two variants with the default weight of 1 and a weight of 2; both use the oak leaf
        // texture.
        Host.write(dir, "assets/minecraft/blockstates/weighted_leaves.json", "{\"variants\": {\"\": [{\"model\": \"block/oak_leaves\"}, {\"model\": \"block/oak_leaves_b\", \"weight\": 2}]}}");
        Host.write(dir, "assets/minecraft/models/block/oak_leaves_b.json", "{\"parent\": \"block/leaves\", \"textures\": {\"all\": \"block/oak_leaves\"}}");
        Host.write(dir, "assets/minecraft/blockstates/bushy_leaves.json", "{\"variants\": {\"\": {\"model\": \"block/bushy_leaves\"}}}");
        // A single vertical plane at z 8 with a bushy texture and tint 0; the empty rule file is
        // enough to mark the block as recognized.
        Host.write(dir, "assets/minecraft/models/block/bushy_leaves.json", "{\"elements\": [{\"from\": [0, 0, 8], \"to\": [16, 16, 8], \"faces\": {\"north\": {\"texture\": \"block/oak_bushy\", \"tintindex\": 0}}}]}");
        Host.write(dir, "assets/minecraft/betterfoliage/auto_leaves/bushy_leaves.json", "{}");
        Host.png(dir, "assets/minecraft/textures/block/oak_bushy.png", 16, 16, (x, y) -> -1);
        mc = Host.start();
        mc.reloadResourcePacks(dir);
    }

    private static BlockState state(String block) {
        // The first possible state is enough because these test blocks do not vary their models by
        // state.
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block)).getStateDefinition().getPossibleStates().get(0);
    }

    private static BakedModel bound(BlockState state) {
        return mc.getModels().get(BlockModelShaper.stateToModelLocation(state));
    }

    private static List<BakedQuad> fluff(BakedModel model, BlockState state) {
        // A null side asks for the general quads, and a fixed seed keeps weighted picks
        // repeatable.
        return model.getQuads(state, null, RandomSource.create(1), ModelData.EMPTY, null).stream().filter(q -> q instanceof FluffQuad).toList();
    }

    private static LeafModelBindings bindings() {
        // A fresh binder for oak that looks sprites up by texture in the block atlas and uses an
        // empty bake cache.
        return new LeafModelBindings(Host.OAK, m -> mc.getBlockAtlas().getSprite(m.texture()), new ResourcePackLeavesBakedModel.BakeCache());
    }

    @Test
    void bakeBindsLeafModelsThatAddFluffFromTheGeneratedSprite() {
        BlockState oak = state("oak_leaves");
        BakedModel model = bound(oak);
        assertInstanceOf(ResourcePackLeavesBakedModel.class, model);
        List<BakedQuad> fluff = fluff(model, oak);
        // Four fluff quads, all on the generated round oak sprite and all with tint 0.
        assertEquals(4, fluff.size());
        for (BakedQuad quad : fluff) {
            assertEquals("betterfoliage:generated/fluff/round/minecraft/block/oak_leaves", quad.getSprite().contents().name().toString());
            assertEquals(0, quad.getTintIndex());
        }
        ClientLevel level = new ClientLevel();
        mc.setLevel(level, null);
        // Two horizontal neighbours, one block above and one diagonal; only the two horizontal
        // ones count toward INTERIOR.
        for (BlockPos pos : List.of(new BlockPos(1, 1, 0), new BlockPos(0, 1, 1), new BlockPos(0, 2, 0), new BlockPos(1, 1, 1))) level.setBlock(pos, oak);
        var data = model.getModelData(level, new BlockPos(0, 1, 0), oak, ModelData.EMPTY);
        assertEquals(2, data.get(ResourcePackLeavesBakedModel.INTERIOR), "only horizontal leaf neighbours count");
    }

    @Test
    void multipartBindsOnlyItsLeafPart() {
        BlockState mixed = state("mixed_leaves");
        var parts = ((MultipartLeavesAccessor) assertInstanceOf(MultiPartBakedModel.class, bound(mixed))).betterfoliage$parts();
        assertInstanceOf(ResourcePackLeavesBakedModel.class, parts.get(0).getRight());
        // The post part stays exactly a SimpleBakedModel, not a subclass.
        assertSame(SimpleBakedModel.class, parts.get(1).getRight().getClass());
    }

    @Test
    void weightedBindsEachChild() {
        var children = ((WeightedLeavesAccessor) assertInstanceOf(WeightedBakedModel.class, bound(state("weighted_leaves")))).betterfoliage$children();
        // The child weights keep their order and values, 1 and 2.
        assertEquals(List.of(1, 2), children.stream().map(c -> c.weight()).toList());
        children.forEach(child -> assertInstanceOf(ResourcePackLeavesBakedModel.class, child.data()));
    }

    @Test
    void wrappersAreRebuiltAroundBoundChildren() {
        BlockState oak = state("oak_leaves");
        // A separate bakery yields models that have not been bound, which the wrappers can then
        // hold.
        var originals = new ModelBakery(mc.getResourceManager(), mc.getBlockAtlas()).bakeBlockModels();
        BakedModel simple = originals.get(BlockModelShaper.stateToModelLocation(oak));
        BakedModel weighted = originals.get(BlockModelShaper.stateToModelLocation(state("weighted_leaves")));

        // The season wrapper keeps its own type after binding, yet its quads still include the
        // four fluff quads.
        BakedModel season = bindings().bind(new SeasonGoingModel(simple, Map.of("autumn", List.of(Pair.of(simple, simple))), Map.of()), oak);
        assertInstanceOf(SeasonGoingModel.class, season);
        assertEquals(4, fluff(season, oak).size());

        // The Continuity wrapper is rebuilt around a weighted model whose children are all bound.
        BakedModel ctm = bindings().bind(new CtmBakedModel(weighted, oak), oak);
        var children = ((WeightedLeavesAccessor) ((CtmBakedModel) ctm).getWrappedModel()).betterfoliage$children();
        children.forEach(child -> assertInstanceOf(ResourcePackLeavesBakedModel.class, child.data()));
    }

    @Test
    void bushyQuadsBecomeFluffAndUnmatchedModelsStay() {
        BlockState bushy = state("bushy_leaves");
        assertTrue(AutoLeafSprites.isRecognized(ResourceLocation.parse("bushy_leaves")));
        // The bushy plane itself becomes the fluff quad and keeps its own sprite, not a generated
        // one.
        List<BakedQuad> fluff = fluff(bound(bushy), bushy);
        assertEquals(1, fluff.size());
        assertEquals("minecraft:block/oak_bushy", fluff.get(0).getSprite().contents().name().toString());

        BakedModel post = ((MultipartLeavesAccessor) bound(state("mixed_leaves"))).betterfoliage$parts().get(1).getRight();
        // The post model has no leaf match, so bind returns the very same instance.
        assertSame(post, bindings().bind(post, state("oak_leaves")));
    }
}
