// Stand-in for Sodium's ShaderChunkRenderer: binds the chunk program of a pass (Iris's, when a pack is loaded).
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.irisshaders.iris.Iris;

import org.lwjgl.opengl.GL20;

public abstract class ShaderChunkRenderer {
    protected ChunkShaderInterface activeShader;

    protected void begin(TerrainRenderPass pass) {
        // The pass is ignored, so every pass gets Iris's one chunk program.
        int program = Iris.chunkProgram();
        GL20.glUseProgram(program);
        activeShader = new ChunkShaderInterface(program);
    }

    protected void end(TerrainRenderPass pass) {
        GL20.glUseProgram(0);
        activeShader = null;
    }
}
