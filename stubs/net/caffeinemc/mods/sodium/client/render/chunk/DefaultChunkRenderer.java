// Stand-in for Sodium's DefaultChunkRenderer: per region one multi-draw batch of every section's facings
// (base vertex, 6 elements a quad, null element pointer); executeDrawBatch records what it is given.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.gl.tessellation.GlTessellation;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;

public class DefaultChunkRenderer extends ShaderChunkRenderer {
    /** Each executed batch: the bound program, the enabled clip planes 0..3 as bits, (base vertex, element count) pairs. */
    public record Batch(int program, int clipPlanes, int[] draws) {
    }

    public static final List<Batch> executed = new ArrayList<>();

    private final GlTessellation tessellation = new GlTessellation();

    public void render(ChunkRenderMatrices matrices, CommandList commandList, ChunkRenderListIterable lists, TerrainRenderPass pass, CameraTransform camera, boolean indexed) {
        super.begin(pass);
        ChunkShaderInterface shader = activeShader;
        for (RenderRegion region : lists) {
            SectionRenderDataStorage storage = region.getStorage(pass);
            if (storage == null) continue;
            MultiDrawBatch batch = new MultiDrawBatch(256 * 7);
            for (int section = 0; section < 256; section++) {
                long ptr = storage.getDataPointer(section);
                // Every facing that has vertices is drawn, where Sodium skips the facings that
                // cannot face the camera.
                for (int facing = 0; facing < 7; facing++) {
                    int count = SectionRenderDataUnsafe.getVertexCount(ptr, facing);
                    if (count == 0) continue;
                    int i = batch.size++;
                    MemoryUtil.memPutInt(batch.pBaseVertex + 4L * i, (int) SectionRenderDataUnsafe.getBaseVertex(ptr) + SectionRenderDataUnsafe.getVertexStart(ptr, facing));
                    MemoryUtil.memPutInt(batch.pElementCount + 4L * i, count / 4 * 6);
                    MemoryUtil.memPutAddress(batch.pElementPointer + (long) Pointer.POINTER_SIZE * i, 0L);
                }
            }
            if (batch.size > 0) {
                setModelMatrixUniforms(shader, region, camera);
                executeDrawBatch(commandList, tessellation, batch);
            }
            batch.delete();
        }
        super.end(pass);
    }

    private static void setModelMatrixUniforms(ChunkShaderInterface shader, RenderRegion region, CameraTransform camera) {
        shader.setRegionOffset((float) (region.getOriginX() - camera.x), (float) (region.getOriginY() - camera.y), (float) (region.getOriginZ() - camera.z));
    }

    /**
     * Nothing reaches GL here: the batch is only copied into executed, along with the bound
     * program and the clip planes, where Sodium issues a multi-draw on the tessellation through
     * the command list.
     */
    private static void executeDrawBatch(CommandList commandList, GlTessellation tessellation, MultiDrawBatch batch) {
        int[] draws = new int[2 * batch.size];
        for (int i = 0; i < batch.size; i++) {
            draws[2 * i] = MemoryUtil.memGetInt(batch.pBaseVertex + 4L * i);
            draws[2 * i + 1] = MemoryUtil.memGetInt(batch.pElementCount + 4L * i);
        }
        int planes = 0;
        for (int i = 0; i < 4; i++) if (GL11.glIsEnabled(GL11.GL_CLIP_PLANE0 + i)) planes |= 1 << i;
        executed.add(new Batch(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), planes, draws));
    }
}
