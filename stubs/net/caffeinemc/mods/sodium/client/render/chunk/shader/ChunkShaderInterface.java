// Stand-in for Sodium's ChunkShaderInterface: the bound chunk program's region offset uniform.
package net.caffeinemc.mods.sodium.client.render.chunk.shader;

import org.lwjgl.opengl.GL20;

public record ChunkShaderInterface(int program) {
    public void setRegionOffset(float x, float y, float z) {
        int location = program == 0 ? -1 : GL20.glGetUniformLocation(program, "u_RegionOffset");
        if (location >= 0) GL20.glUniform3f(location, x, y, z);
    }
}
