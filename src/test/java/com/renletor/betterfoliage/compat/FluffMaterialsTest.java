/*
 * Tests the shader-pack declaration that FluffMaterials reads. It checks that a loaded pack's
 * declaration becomes the active table and falls back to NONE when shaders are disabled or the
 * file is bad, and which ids meshed leaf quads get under fluff, band, interior and snow tint
 * entries. It also checks how read rejects bad versions, oversized files and colliding ranges, and
 * that FluffBandMesh.encode accepts only band quads of the expected shape.
 */
package com.renletor.betterfoliage.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renletor.betterfoliage.Host;
import com.renletor.betterfoliage.model.FluffBandBounds;

import java.nio.file.Path;
import java.util.Map;

import net.irisshaders.iris.Iris;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FluffMaterialsTest {
    @TempDir Path dir;

    /**
     * Each call overwrites the same file, so one test can read several declarations in turn.
     */
    private FluffMaterials read(String properties) throws Exception {
        Host.write(dir, "read/betterfoliage.properties", properties);
        return FluffMaterials.read(dir.resolve("read"));
    }

    @Test
    void loadedPackDeclarationBecomesActiveUntilShadersAreDisabled() throws Exception {
        Host.start();
        Iris.setPackFolder(Host.shaderPack(dir, "version=1\nfluff.10=1000\n", ""));
        Iris.loadShaderpack();
        // Block 10 is oak leaves in the shader pack's block.properties, and fluff.10 maps it to
        // 1000.
        assertEquals(1000, FluffMaterials.active.map(10));
        assertSame(((FluffMaterials.Pack) Iris.getCurrentPack().orElseThrow()).betterfoliage$materials(), FluffMaterials.active);
        Iris.setShadersDisabled();
        assertSame(FluffMaterials.NONE, FluffMaterials.active);
        // A value that isn't a number makes the whole declaration fall back to NONE on reload.
        Host.write(dir, "shaders/betterfoliage.properties", "version=1\nfluff.10=ten\n");
        Iris.loadShaderpack();
        assertSame(FluffMaterials.NONE, FluffMaterials.active);
        Iris.destroyEverything();
    }

    @Test
    void meshedFluffQuadsGetMappedAndBandIds() throws Exception {
        Host.world(dir, "version=1\nfluff.10=1000\n", "");
        assertEquals(Map.of(10, 36, 1000, 24), Host.quadIds(), "six leaf blocks: 36 cube faces and 24 fluff quads");
        Host.world(dir, "version=1\nfluff.10=1000\nband.10=2000\n", "");
        var ids = Host.quadIds();
        assertEquals(36, ids.remove(10));
        assertEquals(24, ids.values().stream().mapToInt(Integer::intValue).sum());
        // Band ids depend on each quad, so the test checks only their total and that all of them
        // fall from 2000 to below 2000 + 3 * 1024.
        assertTrue(ids.keySet().stream().allMatch(id -> id >= 2000 && id < 2000 + 3 * 1024), ids.toString());
    }

    @Test
    void interiorIdsFollowTheTierUnlessTheOptionIsNotChosenAndSnowIdsWin() throws Exception {
        Host.world(dir, "version=1\nfluff.10=1000\ninterior.10=8000\n", "");
        // The four row-end blocks give 16 quads and the two middle blocks give 8, and the two
        // tiers' ids differ by one.
        assertEquals(Map.of(10, 36, 8000, 16, 8001, 8), Host.quadIds(), "row ends have one leaf neighbour, the middles two");
        // shaders.txt sets quality to low, which the interiorOption line doesn't list, so interior
        // ids are dropped and fluff falls back to 1000.
        Host.write(dir, "shaders.txt", "quality=low\n");
        Host.world(dir, "version=1\nfluff.10=1000\ninterior.10=8000\ninteriorOption=quality:high,ultra\n", "");
        assertEquals(Map.of(10, 36, 1000, 24), Host.quadIds());
        Host.world(dir, "version=1\nfluff.10=1000\ninterior.10=8000\nsnowTint.10=7000\n", "");
        var ids = Host.quadIds();
        assertEquals(36, ids.remove(10));
        // With snowTint declared, snow ids replace the interior ones, all from 7000 to 7119.
        assertTrue(ids.keySet().stream().allMatch(id -> id >= 7000 && id < 7120), ids.toString());
        Iris.destroyEverything();
    }

    @Test
    void readChecksVersionSizeRangesAndCollisions() throws Exception {
        // A missing version line, or any version other than 1, is rejected.
        assertSame(FluffMaterials.NONE, read("fluff.10=1000\n"));
        assertSame(FluffMaterials.NONE, read("version=2\nfluff.10=1000\n"));
        String head = "version=1\nfluff.10=1000\n#";
        // The comment is padded so the whole text is exactly 16 * 1024 characters, which is
        // accepted; one character more is rejected.
        assertEquals(1000, read(head + "x".repeat(16 * 1024 - head.length())).map(10));
        assertSame(FluffMaterials.NONE, read(head + "x".repeat(16 * 1024 + 1 - head.length())));
        // Each set must give NONE as a whole; for example, interior 2500 falls inside the band
        // range from 2000, and cube snow 7990 runs into interior 8000.
        for (String broken : new String[]{"fluff.10=10", "fluff.10=20\nfluff.20=30", "fluff.10=32767", "fluff.10=1000\nband.10=0",
            "fluff.10=1000\nband.11=2000", "fluff.10=1000\nsnowTint.10=32700", "fluff.10=1000\nband.10=2000\ninterior.10=2500",
            "fluff.10=1000\nsnowTint.10=7000\ninterior.10=7100", "fluff.10=1000\ninterior.10=8000\ncubeSnow.10=7990"}) {
            assertSame(FluffMaterials.NONE, read("version=1\n" + broken + "\n"), broken);
        }
        FluffMaterials table = read("version=1\nfluff.10=1000\nband.10=2000\ncubeSnow.10=6000\nshadowClipDistances=4\nshadowSectionRule=blockCenterSphere32\n");
        assertTrue(table.shadowClip4 && table.wantsCubes() && table.declaresSection32());
        // The argument is an id plus one, shifted left by one, with a low flag bit: 1001 stands
        // for fluff id 1000, 5072 for the last band id 5071, and 6016 for the last cube snow id
        // 6015, which makes sixteen ids from 6000.
        assertTrue(table.sectionFluff(1001 << 1) && table.sectionFluff((2000 + 3071 + 1) << 1 | 1) && table.sectionFluff((6015 + 1) << 1));
        // 11 is the plain leaf block id 10 plus one, 0 is no id at all, and 6017 is one past the
        // cube snow range.
        assertFalse(table.sectionFluff(11 << 1) || table.sectionFluff(0) || table.sectionFluff((6016 + 1) << 1));
        assertFalse(read("version=1\nfluff.10=1000\n").declaresSection32());
    }

    /**
     * Builds a scratch quad with five rows of four values: u, v, horizontal position, height and a
     * zero row, one column per vertex.
     */
    private static FluffBandMesh.Scratch quad(float width, float height, float u1) {
        var s = new FluffBandMesh.Scratch();
        // Vertices (u0, v0), (u0, v1), (u1, v1), (u1, v0): v0 along the top edge.
        float[][] coords = {{0, 0, u1, u1}, {0, 1, 1, 0}, {0, 0, width, width}, {height, 0, 0, height}, {0, 0, 0, 0}};
        for (int f = 0; f < 5; f++) s.coords[f] = coords[f];
        return s;
    }

    @Test
    void bandCodesNeedAWindowCornersHeightTwoAndAKnownWidth() {
        var band = new FluffBandBounds(0.125f, 0.25f, 0.875f, 1f);
        var s = quad(1.75f, 2, 1);
        assertTrue(FluffBandMesh.encode(s, band));
        // The two top corners share one code and the two bottom corners another; these exact
        // values are fixed for band bounds 0.125, 0.25, 0.875 and 1.
        assertArrayEquals(new int[]{1024 + 8 * 32 + 4, 1024 + 4, 1024 + 4, 1024 + 8 * 32 + 4}, s.codes);
        // A u1 of 0.005 leaves a window too narrow to encode.
        assertFalse(FluffBandMesh.encode(quad(1.75f, 2, 0.005f), band), "tiny window");
        assertFalse(FluffBandMesh.encode(quad(1.75f, 2, 1), new FluffBandBounds(0, 0, 1, 1)), "band fills the window");
        assertFalse(FluffBandMesh.encode(quad(1.75f, 1, 1), band), "height");
        assertFalse(FluffBandMesh.encode(quad(1.6f, 2, 1), band), "width");
        var skewed = quad(2, 2, 1);
        // Moving the first vertex's v to 0.5 puts it off a corner of the window.
        skewed.coords[0][1] = 0.5f;
        assertFalse(FluffBandMesh.encode(skewed, band), "a vertex off the window corners");
    }
}
