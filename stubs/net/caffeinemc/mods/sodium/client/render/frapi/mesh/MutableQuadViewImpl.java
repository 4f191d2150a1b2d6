// Stand-in for Sodium's MutableQuadViewImpl: a reusable quad view filled from vanilla quads.
package net.caffeinemc.mods.sodium.client.render.frapi.mesh;

import java.util.Arrays;

import net.fabricmc.fabric.api.renderer.v1.material.RenderMaterial;
import net.fabricmc.fabric.api.renderer.v1.mesh.QuadView;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

public class MutableQuadViewImpl implements QuadView {
    /** x, y, z, u, v of each vertex. */
    private final float[] data = new float[20];
    private Direction cullFace;

    public MutableQuadViewImpl fromVanilla(BakedQuad quad, RenderMaterial material, Direction cullFace) {
        fromVanillaInternal(quad.getVertices(), cullFace);
        return this;
    }

    public void fromVanillaInternal(int[] vertices, Direction cullFace) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) data[5 * i + j] = Float.intBitsToFloat(vertices[8 * i + j]);
            data[5 * i + 3] = Float.intBitsToFloat(vertices[8 * i + 4]);
            data[5 * i + 4] = Float.intBitsToFloat(vertices[8 * i + 5]);
        }
        this.cullFace = cullFace;
    }

    public MutableQuadViewImpl copyFrom(QuadView quad) {
        // The cull face is left null after the copy, unlike the Fabric quad view, which copies it
        // along with the rest of the quad.
        clear();
        for (int i = 0; i < 4; i++) {
            float[] values = {quad.x(i), quad.y(i), quad.z(i), quad.u(i), quad.v(i)};
            System.arraycopy(values, 0, data, 5 * i, 5);
        }
        return this;
    }

    public void clear() {
        Arrays.fill(data, 0);
        cullFace = null;
    }

    public Direction cullFace() { return cullFace; }

    @Override public float x(int vertex) { return data[5 * vertex]; }
    @Override public float y(int vertex) { return data[5 * vertex + 1]; }
    @Override public float z(int vertex) { return data[5 * vertex + 2]; }
    @Override public float u(int vertex) { return data[5 * vertex + 3]; }
    @Override public float v(int vertex) { return data[5 * vertex + 4]; }
}
