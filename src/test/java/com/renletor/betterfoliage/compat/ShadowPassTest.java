/*
 * Checks how the shadow pass treats fluff and snow when shaders are on. It covers the snow mask
 * rectangles sent to each program, clip planes that are enabled only for shadow draws, and the
 * cutting of fluff quad runs from far sections. It also covers the version gate on the range
 * mixins, the epoch checks on section storage, and the scan and select steps of
 * StableShadowRanges. Each world test builds a client with Host.world from a shader-pack
 * properties string and a uniform string, runs Host.frame, then compares the two batches recorded
 * in DefaultChunkRenderer.executed. The config flag and the loaded Iris pipeline are static, so
 * they are reset after every test.
 */
package com.renletor.betterfoliage.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renletor.betterfoliage.BFConfig;
import com.renletor.betterfoliage.Host;
import com.renletor.betterfoliage.model.EclipticLeafSprites;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.caffeinemc.mods.sodium.client.gl.arena.GlBufferSegment;
import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.LocalSectionIndex;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;

class ShadowPassTest {
    /**
     * Properties that map fluff id 10 to 1000 and pick the blockCenterSphere32 section rule; quads
     * are cut only with RADIUS_32, and the test with radius 31 shows no cut at all.
     */
    static final String RANGES = "version=1\nfluff.10=1000\nshadowSectionRule=blockCenterSphere32\n";
    static final String RADIUS_32 = "uniform.float.bfShadowSectionRadius=32\n";
    /**
     * Expected dirty list after a table change; the second position is the section four steps
     * along x, which the select test treats as far from the camera.
     */
    static final List<BlockPos> SECTIONS = List.of(new BlockPos(0, 0, 0), new BlockPos(4, 0, 0));
    @TempDir Path dir;

    @AfterEach
    void unload() {
        // Restored here as well as in the test that turns it off, so a failed assertion there
        // cannot leave it false; destroying Iris makes the next Host.world load a fresh pipeline.
        BFConfig.CLIENT.stableShadowRanges.set(true);
        Iris.destroyEverything();
    }

    /** Elements drawn by the shadow (0) or camera (1) batch of the last frame. */
    private static int elements(int batch) {
        int[] draws = DefaultChunkRenderer.executed.get(batch).draws();
        int sum = 0;
        // Entries alternate base vertex and element count, so odd indices hold the counts; for
        // example {1000, 12, 1020, 12} sums to 24.
        for (int i = 1; i < draws.length; i += 2) sum += draws[i];
        return sum;
    }

    @Test
    void snowMaskRectanglesReachEveryProgramThenTerrainRefreshesWithCubeSnow() throws Exception {
        // The pack maps fluff 10 to 1000 and cube snow 10 to 6000, so terrain carries both kinds
        // of quad ids.
        Minecraft mc = Host.world(dir, "version=1\nfluff.10=1000\ncubeSnow.10=6000\n", "");
        // One shadow batch and one camera batch, and each has its own program that must receive
        // all four mask rectangles.
        assertEquals(2, DefaultChunkRenderer.executed.size());
        for (var batch : DefaultChunkRenderer.executed) {
            for (int level = 0; level < 4; level++) {
                var sprite = mc.getBlockAtlas().getSprite(EclipticLeafSprites.mask(level));
                assertEquals(EclipticLeafSprites.mask(level), sprite.contents().name());
                // Each edge is moved inward by half the sprite span times uvShrinkRatio; a u span
                // of 0.25 to 0.5 with ratio 0.01 gives a pad of 0.00125 on each side.
                float padU = (sprite.getU1() - sprite.getU0()) * 0.5f * sprite.uvShrinkRatio(), padV = (sprite.getV1() - sprite.getV0()) * 0.5f * sprite.uvShrinkRatio();
                float[] rect = new float[4];
                GL20.glGetUniformfv(batch.program(), GL20.glGetUniformLocation(batch.program(), "bfEsSnowRect[" + level + "]"), rect);
                assertArrayEquals(new float[]{sprite.getU0() + padU, sprite.getV0() + padV, sprite.getU1() - padU, sprite.getV1() - padV}, rect);
            }
        }
        assertTrue(EsSnowAtlas.ready(FluffMaterials.active));
        // The tick must mark both sections dirty so that they rebuild with cube snow, and the
        // frame then counts the rebuilt quads.
        mc.tick();
        assertEquals(SECTIONS, mc.levelRenderer.peekDirty());
        Host.frame(mc);
        var ids = Host.quadIds();
        // remove returns the fluff count and drops that key, so the sum that follows covers only
        // the 36 cube-snow quads, whose ids must all lie in 6000 to 6015.
        assertEquals(24, ids.remove(1000));
        assertEquals(36, ids.values().stream().mapToInt(Integer::intValue).sum());
        assertTrue(ids.keySet().stream().allMatch(id -> id >= 6000 && id < 6016), ids.toString());
        // The table is captured before shaders are disabled, so the check asks about the same
        // table that was ready above.
        FluffMaterials table = FluffMaterials.active;
        Iris.setShadersDisabled();
        assertFalse(EsSnowAtlas.ready(table), "disabling shaders resets the snow atlas");
    }

    @Test
    void clipPlanesAreOnForShadowDrawsOnly() throws Exception {
        Minecraft mc = Host.world(dir, "version=1\nfluff.10=1000\nshadowClipDistances=4\n", "");
        // Plane 1 is enabled by the caller so the test can show that the pass keeps outside clip
        // state as it found it.
        GL11.glEnable(GL11.GL_CLIP_PLANE1);
        Host.frame(mc);
        // Bits 0 to 3 mean planes 0 to 3 were on for the shadow draws, while the camera batch saw
        // only the caller's plane 1.
        assertEquals(0b1111, DefaultChunkRenderer.executed.get(0).clipPlanes());
        assertEquals(0b0010, DefaultChunkRenderer.executed.get(1).clipPlanes());
        // After the frame, plane 0 is off again and plane 1 is still on, so the shadow pass
        // restored exactly what it changed.
        assertFalse(GL11.glIsEnabled(GL11.GL_CLIP_PLANE0));
        assertTrue(GL11.glIsEnabled(GL11.GL_CLIP_PLANE1));
        GL11.glDisable(GL11.GL_CLIP_PLANE1);
    }

    @Test
    void farSectionsLoseTheirFluffRunsInTheShadowPass() throws Exception {
        Minecraft mc = Host.world(dir, RANGES, RADIUS_32);
        mc.tick();
        Host.frame(mc);
        // Each quad is drawn as six elements (two triangles), so cutting the far section's 12
        // quads leaves the shadow batch 72 elements short.
        assertEquals(elements(1) - 12 * 6, elements(0), "the far section's 12 fluff quads are cut");
        // The first four ints are the two base and count pairs of the near section, and they must
        // match the camera batch unchanged.
        assertArrayEquals(Arrays.copyOf(DefaultChunkRenderer.executed.get(1).draws(), 4), Arrays.copyOf(DefaultChunkRenderer.executed.get(0).draws(), 4), "the near section's two draws are whole");

        // With stable ranges off, the shadow batch draws everything the camera batch draws.
        BFConfig.CLIENT.stableShadowRanges.set(false);
        Host.frame(mc);
        assertEquals(elements(1), elements(0));
        BFConfig.CLIENT.stableShadowRanges.set(true);

        // A new world with radius 31 does not satisfy the declared rule, so nothing is cut.
        mc = Host.world(dir, RANGES, "uniform.float.bfShadowSectionRadius=31\n");
        mc.tick();
        Host.frame(mc);
        assertEquals(elements(1), elements(0));
    }

    @Test
    void rangeMixinsNeedTheExactSodiumAndIrisBuilds() throws Exception {
        Field field = FMLLoader.class.getDeclaredField("loadingModList");
        // The static loadingModList is replaced by reflection so the plugin sees chosen mod
        // versions; the finally block puts the real list back for later tests.
        field.setAccessible(true);
        Object loaded = FMLLoader.getLoadingModList();
        var plugin = new RangeMixinPlugin();
        String range = "com.renletor.betterfoliage.mixin.ranges.RangeDraw";
        try {
            // The default mod list of the test environment lets the range mixin apply.
            assertTrue(plugin.shouldApplyMixin("t", range));
            field.set(null, new LoadingModList(List.of(new ModInfo("sodium", "0.8.14+mc1.21.1"), new ModInfo("iris", "1.8.14-beta.1+mc1.21.1"))));
            // With these Sodium and Iris builds the range mixin is refused, while a mixin outside
            // the ranges package still applies.
            assertFalse(plugin.shouldApplyMixin("t", range));
            assertTrue(plugin.shouldApplyMixin("t", "com.renletor.betterfoliage.mixin.IrisShadowClipMixin"));
            field.set(null, new LoadingModList(List.of(new ModInfo("sodium", "0.8.13+mc1.21.1"))));
            // Sodium alone at another build, with Iris absent, is refused as well.
            assertFalse(plugin.shouldApplyMixin("t", range));
        } finally {
            field.set(null, loaded);
        }
    }

    @Test
    void storageKeepsOnlyCurrentEpochAndTheGateResetsOnTableAndWorldChanges() throws Exception {
        Minecraft mc = Host.world(dir, RANGES, RADIUS_32);
        FluffMaterials table = ShadowRangeGate.current();
        assertSame(FluffMaterials.active, table);
        var storage = new SectionRenderDataStorage();
        int[] segments = new int[14];
        // The key is the same array later passed to setVertexData, so the handoff is paired with
        // that call, and it is set again before each call.
        RangeTransfer.key = segments;
        // The epoch is FluffMaterials.NONE rather than the verified table, so storage must drop
        // this data.
        RangeTransfer.data = new StableShadowRanges.Ranges(FluffMaterials.NONE, 1, new int[]{0, 1});
        storage.setVertexData(0, new GlBufferSegment(0), segments);
        assertNull(((StableShadowRanges.Storage) storage).bf$shadowRanges(), "stale data is discarded");
        RangeTransfer.key = segments;
        RangeTransfer.data = new StableShadowRanges.Ranges(table, 1, new int[]{0, 1});
        storage.setVertexData(0, new GlBufferSegment(0), segments);
        assertSame(table, ((StableShadowRanges.Storage) storage).bf$shadowRanges().epoch);

        // A freshly read table becomes active, and the gate no longer treats it as verified even
        // though it comes from the same pack.
        FluffMaterials.active = FluffMaterials.read(dir.resolve("shaders/shaders"));
        assertNull(ShadowRangeGate.current());
        storage.setVertexData(1, new GlBufferSegment(4), segments);
        assertNull(((StableShadowRanges.Storage) storage).bf$shadowRanges(), "state of the old table is closed");
        // Pending dirty sections are cleared first, so the next takeDirty shows only what the tick
        // adds.
        mc.levelRenderer.takeDirty();
        mc.tick();
        assertEquals(SECTIONS, mc.levelRenderer.takeDirty(), "dropping a verified table refreshes terrain");
        // Putting the old instance back does not verify it again; only the next frame does.
        FluffMaterials.active = table;
        assertNull(ShadowRangeGate.current());

        Host.frame(mc);
        assertSame(table, ShadowRangeGate.current());
        // Changing the client level must also clear the gate on the next tick.
        mc.setLevel(new ClientLevel(), mc.getCameraEntity());
        mc.tick();
        assertNull(ShadowRangeGate.current());
    }

    /** A table that maps 10 to 1000 and declares its ids for the shadow section rule. */
    private FluffMaterials sectionTable() throws Exception {
        // Writes the same properties the world tests use into a separate folder, so scan and
        // select run without a world.
        Host.write(dir, "table/betterfoliage.properties", RANGES);
        return FluffMaterials.read(dir.resolve("table"));
    }

    private static StableShadowRanges.Layout layout(int stride, int idOffset) {
        return new StableShadowRanges.Layout() {
            @Override public int bf$stride() { return stride; }
            @Override public int bf$idOffset() { return idOffset; }
        };
    }

    /** Ten quads in the Iris format whose quads 2..4 and 7..9 carry fluff ids; quad 0 has one fluff vertex. */
    private static ByteBuffer tenQuads() {
        // 40 vertices of 24 bytes each, four per quad, in native order because the scan reads the
        // buffer as it would come from the GPU path.
        ByteBuffer buffer = ByteBuffer.allocate(40 * 24).order(ByteOrder.nativeOrder());
        // v / 4 is the quad index; the int at byte 20 holds 1001 on marked vertices and 11
        // elsewhere, shifted left one bit.
        for (int v = 0; v < 40; v++) buffer.putInt(v * 24 + 20, (v / 4 >= 2 && v / 4 <= 4 || v / 4 >= 7 || v == 1 ? 1001 : 11) << 1);
        return buffer;
    }

    @Test
    void scanRecordsRunsOfWholeFluffQuadsAndChecksTheLayout() throws Exception {
        FluffMaterials table = sectionTable();
        int[] segments = new int[14];
        // Slot 4 holds the vertex count the scan checks against the buffer: 40 vertices make 10
        // whole quads.
        segments[4] = 40;
        var ranges = StableShadowRanges.scanBuffer(table, layout(24, 20), tenQuads(), segments);
        assertEquals(10, ranges.quads());
        // Runs are start and end pairs, [2, 5) and [7, 10); quad 0 is skipped because only one of
        // its vertices is marked.
        assertArrayEquals(new int[]{2, 5, 7, 10}, ranges.ends());
        // An id offset of 0 or of 21 does not point at the marked ints, and the scan rejects the
        // layout instead of returning ranges.
        assertNull(StableShadowRanges.scanBuffer(table, layout(24, 0), tenQuads(), segments));
        assertNull(StableShadowRanges.scanBuffer(table, layout(24, 21), tenQuads(), segments));
        // A segment array of 12 ints is refused, so the scan needs the 14-int form.
        assertNull(StableShadowRanges.scanBuffer(table, layout(24, 20), tenQuads(), new int[12]));
        segments[4] = 38;
        // 38 vertices is not a multiple of four, and 36 leaves bytes of the buffer uncounted; both
        // give null.
        assertNull(StableShadowRanges.scanBuffer(table, layout(24, 20), tenQuads(), segments), "not whole quads");
        segments[4] = 36;
        assertNull(StableShadowRanges.scanBuffer(table, layout(24, 20), tenQuads(), segments), "the buffer holds more");
        segments[4] = 40;
        // An all-zero buffer has no fluff quads, and the scan returns null rather than empty
        // ranges.
        assertNull(StableShadowRanges.scanBuffer(sectionTable(), layout(24, 20), ByteBuffer.allocate(40 * 24), segments), "nothing marked");
    }

    /**
     * Writes copies of one identical draw into the batch's native arrays; element pointers are
     * spaced by the platform pointer size, not by four bytes.
     */
    private static MultiDrawBatch batch(int copies, int base, int elements, long pointer) {
        MultiDrawBatch batch = new MultiDrawBatch(copies);
        for (int i = 0; i < copies; i++) {
            MemoryUtil.memPutInt(batch.pBaseVertex + 4L * i, base);
            MemoryUtil.memPutInt(batch.pElementCount + 4L * i, elements);
            MemoryUtil.memPutAddress(batch.pElementPointer + (long) Pointer.POINTER_SIZE * i, pointer);
        }
        batch.size = copies;
        return batch;
    }

    /**
     * Reads the batch back as base vertex and element count pairs, in the same layout that
     * elements() sums.
     */
    private static int[] draws(MultiDrawBatch batch) {
        int[] draws = new int[2 * batch.size];
        for (int i = 0; i < batch.size; i++) {
            draws[2 * i] = MemoryUtil.memGetInt(batch.pBaseVertex + 4L * i);
            draws[2 * i + 1] = MemoryUtil.memGetInt(batch.pElementCount + 4L * i);
        }
        return draws;
    }

    @Test
    void selectCutsRunsOfFarSectionsOnlyAndGrowsItsBatch() throws Exception {
        FluffMaterials table = sectionTable();
        int section = LocalSectionIndex.pack(4, 0, 0);
        var storage = new SectionRenderDataStorage();
        // The segment starts at vertex 1000, which matches the base vertex the test batches use.
        storage.setVertexData(section, new GlBufferSegment(1000), new int[14]);
        var state = new StableShadowRanges(table);
        // Ten quads whose fluff runs are quads 2 to 4 and 7 to 9.
        state.put(section, new StableShadowRanges.Ranges(table, 10, new int[]{2, 5, 7, 10}));
        var region = new RenderRegion(0, 0, 0);
        // Section x 4 covers blocks 64 to 79, so a camera at x 8 is far from it; the camera at x
        // 70 stands inside it.
        CameraTransform far = new CameraTransform(8, 8, 8);

        // Sixty elements are ten quads; keeping quads 0 to 1 gives base 1000 with 12 elements, and
        // keeping quads 5 to 6 gives base 1000 + 5 * 4 = 1020 with 12 elements.
        assertArrayEquals(new int[]{1000, 12, 1020, 12}, draws(state.select(region, storage, far, batch(1, 1000, 60, 0))));
        MultiDrawBatch near = batch(1, 1000, 60, 0);
        assertSame(near, state.select(region, storage, new CameraTransform(70, 8, 8), near));
        MultiDrawBatch indexed = batch(1, 1000, 60, 64);
        // A nonzero element pointer means the draw does not start at element 0, and select leaves
        // such a draw whole.
        assertSame(indexed, state.select(region, storage, far, indexed), "a draw with an element pointer is left whole");
        // Forty draws each split in two give 80 entries, more than the batch was created for, so
        // select must return a larger batch.
        MultiDrawBatch grown = state.select(region, storage, far, batch(40, 1000, 60, 0));
        assertEquals(80, grown.size);
        // The last source draw maps to entries 78 and 79, which are ints 156 to 159 of the pair
        // array.
        assertArrayEquals(new int[]{1000, 12, 1020, 12}, Arrays.copyOfRange(draws(grown), 156, 160));
        state.close();
    }
}
