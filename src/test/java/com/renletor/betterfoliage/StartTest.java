/*
 * Checks that loading the mod registers BFConfig's spec as its client config, and that a client
 * tick reaches ShadowRangeGate: once refreshTerrain is requested and one tick runs, the level
 * renderer reports exactly one dirty position.
 */
package com.renletor.betterfoliage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renletor.betterfoliage.compat.ShadowRangeGate;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void modStartsAndTheClientTickReachesTheShadowRangeGate(@TempDir Path dir) throws Exception {
        Minecraft mc = Host.start();
        mc.reloadResourcePacks(Host.leafPack(dir));
        assertSame(BFConfig.CLIENT_SPEC, ModLoader.load().get(0).getConfigs().get(ModConfig.Type.CLIENT));

        ClientLevel level = new ClientLevel();
        mc.setLevel(level, new Entity(8, 8, 8));
        level.setBlock(new BlockPos(8, 20, 8), BuiltInRegistries.BLOCK.get(Host.OAK).defaultBlockState());
        // Drains the dirty entries left by setBlock, so the assertion sees only what the tick
        // adds.
        mc.levelRenderer.takeDirty();
        ShadowRangeGate.refreshTerrain();
        mc.tick();
        // The expected position matches the 16-block section of the leaf at (8, 20, 8): 8 >> 4 is
        // 0 and 20 >> 4 is 1.
        assertEquals(List.of(new BlockPos(0, 1, 0)), mc.levelRenderer.takeDirty());
    }
}
