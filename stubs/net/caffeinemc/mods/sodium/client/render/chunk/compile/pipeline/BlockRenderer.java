// Stand-in for Sodium's BlockRenderer: a block's quads of each side and of none, read through the quad view
// into the staging vertices (with Iris's block id of the state) and pushed to the facing's buffer.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.render.frapi.mesh.MutableQuadViewImpl;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderer {
    private static final Direction[] SIDES = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null};

    private final ChunkVertexEncoder.Vertex[] vertices = ChunkVertexEncoder.Vertex.uninitializedQuad();
    private final MutableQuadViewImpl quad = new MutableQuadViewImpl();
    private final RandomSource random = RandomSource.create(0L);
    private final ChunkBuildBuffers buffers;
    private final BlockAndTintGetter level;
    private BlockState state;
    private BlockPos pos;
    private BlockPos origin;

    public BlockRenderer(ChunkBuildBuffers buffers, BlockAndTintGetter level) {
        this.buffers = buffers;
        this.level = level;
    }

    public void renderModel(BakedModel model, BlockState state, BlockPos pos, BlockPos origin) {
        this.state = state;
        this.pos = pos;
        this.origin = origin;
        ModelData data = model.getModelData(level, pos, state, ModelData.EMPTY);
        long seed = pos.asLong() * 0x9E3779B97F4A7C15L;
        // No side is culled against its neighbours here, unlike Sodium, which skips the quads of
        // sides hidden by the adjacent block.
        for (Direction side : SIDES) {
            random.setSeed(seed);
            for (BakedQuad baked : model.getQuads(state, side, random, data, RenderType.CUTOUT_MIPPED)) {
                bufferQuad(quad.fromVanilla(baked, null, side));
            }
        }
    }

    private void bufferQuad(MutableQuadViewImpl quad) {
        var ids = WorldRenderingSettings.INSTANCE.getBlockStateIds();
        int blockId = ids == null ? -1 : ids.getInt(state);
        for (int i = 0; i < 4; i++) {
            // Only position, texture coordinates and block id are set, and Sodium also writes
            // colour, light and normal.
            ChunkVertexEncoder.Vertex vertex = vertices[i];
            vertex.x = pos.getX() - origin.getX() + quad.x(i);
            vertex.y = pos.getY() - origin.getY() + quad.y(i);
            vertex.z = pos.getZ() - origin.getZ() + quad.z(i);
            vertex.u = quad.u(i);
            vertex.v = quad.v(i);
            vertex.setBlockId(blockId);
        }
        buffers.get(quad.cullFace()).push(vertices);
    }
}
