package com.renletor.betterfoliage.compat;

import com.renletor.betterfoliage.model.FluffBandBounds;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Raw reads of Sodium's vertex fields, resolved reflectively so that a missing class or field
 * only disables these encodings.
 */
public final class FluffBandMesh {
    /**
     * Per-thread scratch for {@link #encode}. Fully written before any read within a call, since
     * encode may run on several threads at once.
     */
    static final class Scratch {
        final float[][] coords = new float[5][4]; // u,v,x,y,z per vertex, normalized on u,v
        final int[] corners = new int[4];
        final int[] codes = new int[4];
    }

    private static final ThreadLocal<Scratch> LOCAL = ThreadLocal.withInitial(Scratch::new);

    private static final MethodHandle[] FIELDS = fields(); // [u, v, x, y, z]

    private static MethodHandle[] fields() {
        try {
            var vertex = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder$Vertex");
            var names = new String[]{"u", "v", "x", "y", "z"};
            var out = new MethodHandle[5];
            for (var i = 0; i < 5; i++)
                out[i] = MethodHandles.publicLookup().unreflectGetter(vertex.getField(names[i]))
                        .asType(MethodType.methodType(float.class, Object.class));
            return out;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * Reads the four vertices, maps their UVs into the sprite's 0–1 space and returns the per-vertex
     * codes, or null if the quad doesn't fit the expected shape or the fields are unavailable.
     */
    static int[] encode(Object[] vertices, TextureAtlasSprite sprite, FluffBandBounds band) throws Throwable {
        if (FIELDS == null) return null;
        var s = LOCAL.get();
        for (var f = 0; f < 5; f++)
            for (var v = 0; v < 4; v++)
                s.coords[f][v] = (float) FIELDS[f].invokeExact(vertices[v]);
        // Atlas space → sprite space
        for (var v = 0; v < 4; v++) {
            s.coords[0][v] = (s.coords[0][v] - sprite.getU0()) / (sprite.getU1() - sprite.getU0());
            s.coords[1][v] = (s.coords[1][v] - sprite.getV0()) / (sprite.getV1() - sprite.getV0());
        }
        return encode(s, band) ? s.codes : null;
    }

    /** Core of {@link #encode}, working on already filled scratch. */
    static boolean encode(Scratch s, FluffBandBounds band) {
        // UV window of the quad; must lie within the sprite and not be tiny
        var u = s.coords[0]; var v = s.coords[1];
        var x = s.coords[2]; var y = s.coords[3]; var z = s.coords[4];
        // Starts inverted so the first vertex sets both bounds.
        var u0 = 1.0f; var u1 = 0.0f; var v0 = 1.0f; var v1 = 0.0f;
        for (var i = 0; i < 4; i++) {
            u0 = Math.min(u0, u[i]); u1 = Math.max(u1, u[i]);
            v0 = Math.min(v0, v[i]); v1 = Math.max(v1, v[i]);
        }
        var du = u1 - u0;
        var dv = v1 - v0;
        // The tolerances allow float rounding at the sprite edges. Because the test is negated, a
        // NaN coordinate also fails it.
        if (!(u0 >= -1e-4f && v0 >= -1e-4f && u1 <= 1.0001f && v1 <= 1.0001f && du > 0.01f && dv > 0.01f)) return false;
        // Band edges as 1/32 steps into the window from each side
        var i0 = steps((band.u0() - u0) / du);
        var i1 = steps((u1 - band.u1()) / du);
        var j0 = steps((band.v0() - v0) / dv);
        var j1 = steps((v1 - band.v1()) / dv);
        // All four steps zero means the band fills the whole window. A sum of 32 or more leaves no
        // room between the two edges.
        if ((i0 | i1 | j0 | j1) == 0 || i0 + i1 >= 32 || j0 + j1 >= 32) return false;
        var corners = 0;
        for (var i = 0; i < 4; i++) {
            // Bit 0 marks the u1 side and bit 1 the v1 side, so slot 0 is (u0, v0) and slot 3 is
            // (u1, v1).
            var c = (u[i] > (u0 + u1) * 0.5f ? 1 : 0) | (v[i] > (v0 + v1) * 0.5f ? 2 : 0);
            // Each vertex must sit on a window corner itself, not merely on the matching side.
            if (Math.abs(u[i] - ((c & 1) == 0 ? u0 : u1)) > 1e-4 || Math.abs(v[i] - ((c & 2) == 0 ? v0 : v1)) > 1e-4) return false;
            s.corners[c] = i;
            corners |= 1 << c;
        }
        // Two vertices in the same slot leave one bit unset.
        if (corners != 0xF) return false; // Not one vertex per window corner
        var c0 = s.corners[0]; var c1 = s.corners[1]; var c2 = s.corners[2]; var c3 = s.corners[3];
        // The v0 corners share a height, the v1 corners share a height, and the v0 edge is 2 above the v1 edge
        if (Math.abs(y[c1] - y[c0]) > 0.002
            || Math.abs(y[c3] - y[c2]) > 0.002
            || Math.abs(y[c0] - y[c2] - 2) > 0.002
            || Math.abs(y[c1] - y[c3] - 2) > 0.002) return false;
        // Each v0 corner sits directly above its v1 corner
        if (Math.abs(x[c0] - x[c2]) + Math.abs(z[c0] - z[c2]) > 0.002
            || Math.abs(x[c1] - x[c3]) + Math.abs(z[c1] - z[c3]) > 0.002) return false;
        // Horizontal width picks the kind: 2, 1.75 or 1.5
        var length = Math.hypot(x[c1] - x[c0], z[c1] - z[c0]);
        // A width of 2 gives 0, 1.75 gives 1 and 1.5 gives 2. Any other width fails the 0.003
        // check below.
        var index = (int) Math.round((2 - length) * 4);
        if (index < 0 || index > 2 || Math.abs(length - (2 - 0.25 * index)) > 0.003) return false;
        // Code per vertex: kind · 1024 + v step · 32 + u step
        for (var c = 0; c < 4; c++)
            s.codes[s.corners[c]] = index * 1024 + ((c & 2) == 0 ? j0 : j1) * 32 + ((c & 1) == 0 ? i0 : i1);
        return true;
    }

    /** Normalized window offset → number of 1/32 steps, clamped to [0, 31]. */
    private static int steps(float t) {
        // Flooring keeps a value just under a step boundary in the lower step. t = 1 gives 32,
        // which is clamped to 31.
        return Math.max(0, Math.min(31, (int) Math.floor(32 * t)));
    }

    /** Whether Sodium's vertex fields could be resolved. */
    static boolean hasUV() {
        return FIELDS != null;
    }

    /** Corner slot of a vertex, from its UV relative to the sprite. */
    static int snowCorner(Object vertex, TextureAtlasSprite sprite) throws Throwable {
        // Requires hasUV(); FIELDS is null otherwise.
        var u = (float) FIELDS[0].invokeExact(vertex);
        var v = (float) FIELDS[1].invokeExact(vertex);
        return snowCorner(sprite.getUOffset(u), sprite.getVOffset(v));
    }

    /** Buckets u at 1/16, 8/16 and 15/16 and v at 8/16 into one of eight slots. */
    static int snowCorner(float u, float v) {
        // Example: u = 0.5 and v = 0.75 give 2 + 4 = 6.
        return (u < 1f / 16 ? 0 : u < 8f / 16 ? 1 : u < 15f / 16 ? 2 : 3)
            + (v < 8f / 16 ? 0 : 4);
    }
}
