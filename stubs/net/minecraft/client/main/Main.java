// Stand-in for the game's client main: boots the mod in the stand-in host, reloads the resource pack folder,
// loads the shader pack folder through the stand-in Iris, builds leaf sections near and far from the camera
// through the stand-in Sodium, renders, ticks and renders again, and prints what the host saw.
package net.minecraft.client.main;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModLoader;

import org.lwjgl.opengl.GL20;

public final class Main {
    private Main() {}

    /**
     * The two arguments are the resource pack folder and the shader pack folder, read by position;
     * the game's Main parses named launch options and runs the client loop instead.
     */
    public static void main(String[] args) throws Exception {
        var mods = ModLoader.load();
        mods.forEach(mod -> System.out.println("mod " + mod.getModId() + ", configs " + mod.getConfigs().keySet()));
        Minecraft mc = Minecraft.getInstance();
        mc.reloadResourcePacks(Path.of(args[0]));
        mc.getBlockAtlas().sprites().keySet().stream().filter(id -> id.getNamespace().equals("betterfoliage")).sorted()
            .forEach(id -> System.out.println("atlas sprite " + id));
        mc.getModels().entrySet().stream().map(e -> "model " + e.getKey() + " -> " + e.getValue().getClass().getSimpleName()).sorted()
            .forEach(System.out::println);
        Iris.setPackFolder(Path.of(args[1]));
        Iris.loadShaderpack();
        ClientLevel level = new ClientLevel();
        mc.setLevel(level, new Entity(8, 8, 8));
        int row = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!block.defaultBlockState().is(BlockTags.LEAVES)) continue;
            for (int x = 0; x < 3; x++) {
                level.setBlock(new BlockPos(7 + x, 8, 4 + row), block.defaultBlockState());
                level.setBlock(new BlockPos(71 + x, 8, 4 + row), block.defaultBlockState());
            }
            row++;
        }
        for (int frame = 1; frame <= 3; frame++) {
            DefaultChunkRenderer.executed.clear();
            mc.renderFrame();
            System.out.println("frame " + frame);
            for (RenderRegion region : SodiumWorldRenderer.instance().regions()) System.out.println("  block ids per quad " + quadIds(region));
            for (DefaultChunkRenderer.Batch batch : DefaultChunkRenderer.executed) {
                System.out.println("  program " + batch.program() + " clip planes " + Integer.toBinaryString(batch.clipPlanes()) + " draws " + Arrays.toString(batch.draws()));
                int rect = GL20.glGetUniformLocation(batch.program(), "bfEsSnowRect");
                if (rect >= 0) {
                    float[] value = new float[4];
                    GL20.glGetUniformfv(batch.program(), rect, value);
                    System.out.println("  bfEsSnowRect[0] " + Arrays.toString(value));
                }
            }
            var dirty = mc.levelRenderer.peekDirty();
            mc.tick();
            System.out.println("tick: sections marked dirty " + mc.levelRenderer.peekDirty().stream().filter(s -> !dirty.contains(s)).toList());
        }
        System.exit(0);
    }

    /** The Iris block id of each uploaded quad (its first vertex) in a region, with how many quads carry it. */
    public static Map<Integer, Integer> quadIds(RenderRegion region) {
        Map<Integer, Integer> ids = new TreeMap<>();
        ByteBuffer vertices = region.vertexData();
        SectionRenderDataStorage storage = region.getStorage(TerrainRenderPass.CUTOUT);
        for (int section = 0; storage != null && section < 256; section++) {
            long ptr = storage.getDataPointer(section);
            for (int facing = 0; storage.hasData(section) && facing < 7; facing++) {
                long first = SectionRenderDataUnsafe.getBaseVertex(ptr) + SectionRenderDataUnsafe.getVertexStart(ptr, facing);
                for (int v = 0; v < SectionRenderDataUnsafe.getVertexCount(ptr, facing); v += 4)
                    ids.merge((vertices.getInt((int) (first + v) * 24 + 20) >>> 1) - 1, 1, Integer::sum);
            }
        }
        return ids;
    }
}
