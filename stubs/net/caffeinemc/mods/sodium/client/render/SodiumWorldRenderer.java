// Stand-in for Sodium's world renderer: builds sections of the client level into regions, uploads them on
// the render thread and draws a pass of every region through the chunk renderer.
package net.caffeinemc.mods.sodium.client.render;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.LocalSectionIndex;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.irisshaders.iris.vertices.sodium.terrain.XHFPModelVertexType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public final class SodiumWorldRenderer {
    private static final SodiumWorldRenderer INSTANCE = new SodiumWorldRenderer();

    /** Iris's extended terrain format, which Iris hands Sodium in the game. */
    private final ChunkVertexType vertexType = new XHFPModelVertexType();
    private final DefaultChunkRenderer chunkRenderer = new DefaultChunkRenderer();
    private final Map<BlockPos, RenderRegion> regions = new LinkedHashMap<>();

    public static SodiumWorldRenderer instance() { return INSTANCE; }

    /** Builds and uploads the given sections (section coordinates). */
    public void rebuild(Collection<BlockPos> sections) {
        // Sections are built and uploaded right here on the calling thread, one after another,
        // unlike Sodium, which builds sections on worker threads and uploads the results later on
        // the render thread.
        ClientLevel level = Minecraft.getInstance().level;
        for (BlockPos section : sections) {
            ChunkBuildBuffers buffers = new ChunkBuildBuffers(vertexType);
            BlockRenderer renderer = new BlockRenderer(buffers, level);
            BlockPos origin = new BlockPos(section.getX() << 4, section.getY() << 4, section.getZ() << 4);
            for (int i = 0; i < 4096; i++) {
                BlockPos pos = new BlockPos(origin.getX() + (i & 15), origin.getY() + (i >> 8), origin.getZ() + (i >> 4 & 15));
                BlockState state = level.getBlockState(pos);
                if (!state.isAir()) renderer.renderModel(Minecraft.getInstance().getBlockModel(state), state, pos, origin);
            }
            RenderRegion region = regions.computeIfAbsent(new BlockPos(section.getX() >> 3, section.getY() >> 2, section.getZ() >> 3),
                r -> new RenderRegion(r.getX(), r.getY(), r.getZ()));
            int index = LocalSectionIndex.pack(section.getX(), section.getY(), section.getZ());
            // Every block goes into the cutout pass here, whatever its render layer, where Sodium
            // picks the pass for each block.
            region.upload(index, TerrainRenderPass.CUTOUT, buffers.createMesh(TerrainRenderPass.CUTOUT, 0x7F, false, true));
        }
    }

    public void drawChunkLayer(TerrainRenderPass pass) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        chunkRenderer.render(new ChunkRenderMatrices(), new CommandList(), new ChunkRenderListIterable(List.copyOf(regions.values())), pass,
            new CameraTransform(camera.getX(), camera.getY(), camera.getZ()), false);
    }

    public List<RenderRegion> regions() { return List.copyOf(regions.values()); }

    public void clear() {
        regions.values().forEach(RenderRegion::delete);
        regions.clear();
    }
}
