// Stand-in for Iris: loads the shader pack folder it was given (its shaders directory, saved options from
// <pack>.txt beside it, block ids from block.properties), and hands Sodium the chunk program of each pass.
package net.irisshaders.iris;

import com.google.common.collect.ImmutableList;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Iris {
    private static Path packFolder;
    private static ShaderPack currentPack;

    public static void setPackFolder(Path folder) { packFolder = folder; }

    public static void loadShaderpack() {
        destroyPack();
        if (packFolder == null) return;
        try {
            Map<String, String> options = new HashMap<>();
            Path saved = packFolder.resolveSibling(packFolder.getFileName() + ".txt");
            if (Files.isRegularFile(saved)) read(saved).forEach((k, v) -> options.put((String) k, ((String) v).trim()));
            Path shaders = packFolder.resolve("shaders");
            currentPack = new ShaderPack(shaders, options, ImmutableList.of(), false);
            Object2IntOpenHashMap<BlockState> ids = new Object2IntOpenHashMap<>();
            ids.defaultReturnValue(-1);
            if (Files.isRegularFile(shaders.resolve("block.properties"))) {
                read(shaders.resolve("block.properties")).forEach((key, value) -> {
                    if (!((String) key).startsWith("block.")) return;
                    int id = Integer.parseInt(((String) key).substring(6));
                    // Every state of each listed block gets the id, and each name must be a plain
                    // block id; Iris also accepts names narrowed by block state properties and
                    // tags, which are not parsed here.
                    for (String name : ((String) value).trim().split("\\s+")) {
                        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(name));
                        if (block != Block.AIR) block.getStateDefinition().getPossibleStates().forEach(state -> ids.put(state, id));
                    }
                });
            }
            WorldRenderingSettings.INSTANCE.setBlockStateIds(ids);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    public static Optional<ShaderPack> getCurrentPack() { return Optional.ofNullable(currentPack); }

    public static void setShadersDisabled() { destroyPack(); }

    public static void destroyEverything() { destroyPack(); }

    private static void destroyPack() {
        if (currentPack != null) currentPack.delete();
        currentPack = null;
        WorldRenderingSettings.INSTANCE.setBlockStateIds(null);
    }

    /** The program Sodium binds for terrain: the pack's shadow program in the shadow pass, else its terrain program. */
    public static int chunkProgram() {
        return currentPack == null ? 0 : currentPack.program(ShadowRenderer.ACTIVE ? "shadow" : "gbuffers_terrain");
    }
}
