/*
 * Test helpers that start the client through ModLoader, write resource packs and shader packs to
 * disk, and build a small world. world chains them: it loads the leaf pack, points Iris at the
 * shader pack, places two rows of oak leaves at different distances from the camera entity and
 * renders one frame. After that, quadIds reads the Iris block ids of the meshed quads from the
 * first Sodium region. Tests rely on the exact quad counts this layout produces.
 */
package com.renletor.betterfoliage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModLoader;

/** Starts the stand-in host once and writes the resource and shader packs the tests use. */
public final class Host {
    /**
     * Parsed without a namespace, so it names minecraft:oak_leaves.
     */
    public static final ResourceLocation OAK = ResourceLocation.parse("oak_leaves");

    private Host() {}

    public static Minecraft start() throws Exception {
        // Every call goes through ModLoader.load before fetching the client instance.
        ModLoader.load();
        return Minecraft.getInstance();
    }

    public static Path write(Path root, String path, String text) throws IOException {
        Path file = root.resolve(path);
        // Parent folders are created, so any nested pack path can be written directly, and an
        // existing file is overwritten.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** A PNG whose pixel (x, y) is argb.applyAsInt(x, y). */
    public static void png(Path root, String path, int width, int height, IntBinaryOperator argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Filled row by row; each pixel is an ARGB int, so 0 is fully transparent and -1 is opaque
        // white.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, argb.applyAsInt(x, y));
        Files.createDirectories(root.resolve(path).getParent());
        ImageIO.write(image, "png", root.resolve(path).toFile());
    }

    /** Oak-like leaves (a parent chain down to a tinted cube), a 16x16 texture with a transparent rim, a round leaf mask, the leaves tag. */
    public static Path leafPack(Path root) throws IOException {
        // The empty variant key gives the block's single state its model, found through the parent
        // chain oak_leaves, leaves, cube.
        write(root, "assets/minecraft/blockstates/oak_leaves.json", "{\"variants\": {\"\": {\"model\": \"block/oak_leaves\"}}}");
        // One full 16-unit element with six faces, all with tint index 0; only the down face names
        // a cullface.
        write(root, "assets/minecraft/models/block/cube.json", "{\"elements\": [{\"from\": [0, 0, 0], \"to\": [16, 16, 16], \"faces\": {"
            + "\"down\": {\"texture\": \"#all\", \"cullface\": \"down\", \"tintindex\": 0}, \"up\": {\"texture\": \"#all\", \"tintindex\": 0},"
            + "\"north\": {\"texture\": \"#all\", \"tintindex\": 0}, \"south\": {\"texture\": \"#all\", \"tintindex\": 0},"
            + "\"west\": {\"texture\": \"#all\", \"tintindex\": 0}, \"east\": {\"texture\": \"#all\", \"tintindex\": 0}}}]}");
        write(root, "assets/minecraft/models/block/leaves.json", "{\"parent\": \"block/cube\", \"textures\": {\"particle\": \"#all\"}}");
        write(root, "assets/minecraft/models/block/oak_leaves.json", "{\"parent\": \"block/leaves\", \"textures\": {\"all\": \"block/oak_leaves\"}}");
        write(root, "data/minecraft/tags/block/leaves.json", "{\"values\": [\"oak_leaves\"]}");
        // Opaque green from 2 to 13 on each axis, which leaves a two-pixel transparent rim.
        png(root, "assets/minecraft/textures/block/oak_leaves.png", 16, 16, (x, y) -> x > 1 && y > 1 && x < 14 && y < 14 ? 0xFF30A020 : 0);
        // Opaque where the squared distance from the centre (7.5, 7.5) is under 36, a disc of
        // radius 6, and transparent elsewhere.
        png(root, "assets/betterfoliage/textures/blocks/leafmask_16_default.png", 16, 16, (x, y) -> (x - 7.5) * (x - 7.5) + (y - 7.5) * (y - 7.5) < 36 ? -1 : 0);
        return root;
    }

    /** A shader pack: these betterfoliage.properties and shaders.properties, oak leaves as block 10, programs declaring every uniform. */
    public static Path shaderPack(Path root, String declaration, String uniforms) throws IOException {
        write(root, "shaders/betterfoliage.properties", declaration);
        // Oak leaves get block id 10, the id that the tests' fluff declarations refer to.
        write(root, "shaders/block.properties", "block.10=minecraft:oak_leaves\n");
        write(root, "shaders/shaders.properties", uniforms);
        // Every declared uniform feeds the output colour, so each one stays live in both programs.
        String vertex = "#version 120\nuniform vec4 bfEsSnowRect[4];\nuniform float bfShadowSectionRadius;\nuniform float bfShadowClip4;\nvarying vec4 c;\n"
            + "void main() { gl_Position = gl_Vertex; c = bfEsSnowRect[0] + bfEsSnowRect[1] + bfEsSnowRect[2] + bfEsSnowRect[3] + vec4(bfShadowSectionRadius, bfShadowClip4, 0.0, 0.0); }\n";
        String fragment = "#version 120\nvarying vec4 c;\nvoid main() { gl_FragColor = c; }\n";
        // The same pair of sources serves both the terrain program and the shadow program.
        for (String program : new String[]{"gbuffers_terrain", "shadow"}) {
            write(root, "shaders/" + program + ".vsh", vertex);
            write(root, "shaders/" + program + ".fsh", fragment);
        }
        return root;
    }

    /**
     * Reloads the leaf pack, loads the shader pack, places a row of three leaves near the camera (x 7..9) and
     * one far from it (x 71..73), and renders a frame.
     */
    public static Minecraft world(Path dir, String declaration, String uniforms) throws Exception {
        Minecraft mc = start();
        mc.reloadResourcePacks(leafPack(dir.resolve("pack")));
        // The pack folder must be set before loadShaderpack reads it.
        Iris.setPackFolder(shaderPack(dir.resolve("shaders"), declaration, uniforms));
        Iris.loadShaderpack();
        ClientLevel level = new ClientLevel();
        // The camera entity stands at (8, 8, 8), so the first row is next to it and the second is
        // 63 to 65 blocks away along x.
        mc.setLevel(level, new Entity(8, 8, 8));
        for (int x = 0; x < 3; x++) {
            // Both rows lie at y 8 and z 8; in a row of three, each end has one leaf neighbour and
            // the middle has two.
            level.setBlock(new BlockPos(7 + x, 8, 8), BuiltInRegistries.BLOCK.get(OAK).defaultBlockState());
            level.setBlock(new BlockPos(71 + x, 8, 8), BuiltInRegistries.BLOCK.get(OAK).defaultBlockState());
        }
        frame(mc);
        return mc;
    }

    public static void frame(Minecraft mc) {
        // DefaultChunkRenderer.executed is cleared first, so after this frame it holds only this
        // frame's entries.
        DefaultChunkRenderer.executed.clear();
        mc.renderFrame();
    }

    /** The Iris block ids of the built quads, with how many quads carry each. */
    public static Map<Integer, Integer> quadIds() {
        // Only the first region is read.
        return Main.quadIds(SodiumWorldRenderer.instance().regions().get(0));
    }
}
