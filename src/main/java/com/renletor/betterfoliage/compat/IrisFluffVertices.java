package com.renletor.betterfoliage.compat;

import com.renletor.betterfoliage.model.EsSnowQuad;
import com.renletor.betterfoliage.model.FluffBandBounds;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Rewrites the Iris block ids of fluff and cube quads in Sodium's staging vertices to the material ids
 * of the active table. Resolved by reflection, so it does nothing unless Sodium's block renderer and
 * Iris's chunk vertex extension are both present; any failure turns it off.
 */
public final class IrisFluffVertices {
    /**
     * Resolved once when the class loads; null disables remap and beginSnow for the rest of the
     * session.
     */
    private static final Access API = resolve();
    /**
     * Set after the first failed write and never cleared, so one failure stops all tagging;
     * volatile so every rendering thread sees it.
     */
    private static volatile boolean broken;

    private record Access(MethodHandle vertices, MethodHandle id, MethodHandle set) {}

    private static Access resolve() {
        try {
            var renderer = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer");
            var vertex = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder$Vertex");
            var ext = Class.forName("net.irisshaders.iris.vertices.sodium.terrain.ChunkVertexExtension");
            if (!ext.isAssignableFrom(vertex)) return null; // Iris does not extend Sodium's vertex
            var verts = renderer.getDeclaredField("vertices");
            var id = vertex.getDeclaredField("blockId");
            verts.setAccessible(true);
            id.setAccessible(true);
            var l = MethodHandles.lookup();
            // Each handle is cast to Object parameters so invokeExact can be called with the
            // untyped staging objects.
            return new Access(
                l.unreflectGetter(verts).asType(MethodType.methodType(Object[].class, Object.class)),
                l.unreflect(ext.getMethod("getBlockId")).asType(MethodType.methodType(int.class, Object.class)),
                l.unreflectSetter(id).asType(MethodType.methodType(void.class, Object.class, int.class)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LogUtils.getLogger().warn("Iris fluff material tagging unavailable: {}", e.toString());
            return null;
        }
    }

    /**
     * Per thread, since each thread bakes its own draw; null or false means the draw was not armed
     * for snow.
     */
    private static final ThreadLocal<Boolean> SNOW_DRAW = new ThreadLocal<>();

    /** The table whose cube ids apply to the current draw, armed together with SNOW_DRAW. */
    private static final ThreadLocal<FluffMaterials> CUBE_DRAW = new ThreadLocal<>();

    /** Iris's block state id map getter, or null when unavailable. */
    private static final MethodHandle STATE_IDS = stateIds();

    private static MethodHandle stateIds() {
        try {
            var c = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
            return MethodHandles.publicLookup()
                .unreflect(c.getMethod("getBlockStateIds"))
                .bindTo(c.getField("INSTANCE").get(null));
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * Arms the draw-scoped snow and cube flags for one source state, looked up by its Iris id.
     *
     * @param table  this frame's sampled table
     * @param state  the source state about to bake
     */
    public static void beginSnow(FluffMaterials table, BlockState state) {
        boolean supported = false;
        // Snow needs the reflection handles, Iris's id map and fluff UVs; without any of them the
        // draw stays unarmed.
        if (API != null && !broken && STATE_IDS != null && FluffBandMesh.hasUV()) {
            try {
                var ids = (Object2IntMap<?>) STATE_IDS.invoke();
                if (ids != null && ids.containsKey(state)) {
                    int src = ids.getInt(state);
                    // A negative id from the table means it has no entry for this source id.
                    supported = table.snow(src) >= 0;
                    // Cubes are armed only when their atlas is ready for this same table.
                    if (table.cube(src) >= 0 && EsSnowAtlas.ready(table)) CUBE_DRAW.set(table);
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                // lookup failed; the draw stays unarmed
            }
        }
        // Always written, so a flag left by an earlier draw on this thread never carries over.
        SNOW_DRAW.set(supported);
    }

    /** Clears the draw-scoped snow flags. */
    public static void endSnow() { SNOW_DRAW.remove(); CUBE_DRAW.remove(); }

    /** Whether this draw remaps cubes using the active table. */
    public static boolean cubeDraw() { return CUBE_DRAW.get() == FluffMaterials.active; }

    /**
     * Overwrites the four staged vertices of a cube quad with the table's cube ids for its variant and corner.
     *
     * @param renderer the emitting renderer instance
     * @param table    the table holding the cube ids
     * @param q        the quad being emitted
     */
    public static void cube(Object renderer, FluffMaterials table, EsSnowQuad q) {
        try {
            var verts = (Object[]) API.vertices.invokeExact(renderer);
            // The block id is read from the first vertex only; all four vertices get ids from that
            // one base.
            int base = table.cube((int) API.id.invokeExact(verts[0]));
            if (base < 0) return;
            for (int i = 0; i < 4; i++) {
                int uv = FluffBandMesh.snowCorner(verts[i], q.getSprite());
                // Id is base + 4 * variant, plus 1 when uv & 3 is 2 or 3, plus 2 when uv >= 4;
                // base 100, variant 2, uv 6 gives 100 + 8 + 1 + 2 = 111.
                API.set.invokeExact(verts[i],
                    base + 4 * q.variant + ((uv & 3) >= 2 ? 1 : 0) + (uv >= 4 ? 2 : 0));
            }
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            // Also stops remap, which checks the same flag.
            broken = true;
            LogUtils.getLogger().warn("Disabled ES cube marking", e);
        }
    }

    /** Whether this draw should emit snow: the active table wants snow and the draw was armed for it. */
    public static boolean snowDraw() { return FluffMaterials.active.wantsSnow() && Boolean.TRUE.equals(SNOW_DRAW.get()); }

    /**
     * Replaces the staged quad's block id with the table's mapped id, or with snow, interior or band ids
     * where the table declares them.
     *
     * @param renderer the emitting renderer instance (staging array owner)
     * @param table    this frame's sampled table
     * @param sprite   the quad's sprite, fetched by the caller
     * @param tier     interior tier in the low three bits, snow variant plus one above them
     */
    public static void remap(Object renderer, FluffMaterials table, TextureAtlasSprite sprite, int tier) {
        if (API == null || broken) return;
        try {
            var verts = (Object[]) API.vertices.invokeExact(renderer);
            int src = (int) API.id.invokeExact(verts[0]);
            int dst = table.map(src);
            if (dst < 0) return; // the table does not map this id; leave it untouched
            // Tier holds the snow variant plus one above three low tier bits; 19 gives variant 1
            // and tier 3, and any tier below 8 gives -1, meaning no snow.
            int snowVariant = (tier >>> 3) - 1;
            tier &= 7;
            if (snowVariant >= 0 && table.snow(src) >= 0) {
                // Each snow variant spans 5 tiers of 8 corner ids; snow base 200, variant 1, tier
                // 3 starts at 200 + 8 * 8 = 264.
                int start = table.snow(src) + (snowVariant * 5 + tier) * 8;
                for (int i = 0; i < 4; i++) API.set.invokeExact(verts[i], start + FluffBandMesh.snowCorner(verts[i], sprite));
                return;
            }
            int base = table.band(src);
            int[] codes = null;
            // Interior ids take precedence over band codes; tier 1 maps to the interior id itself.
            int interior = tier > 0 ? table.interior(src) : -1;
            if (interior >= 0) dst = interior + tier - 1;
            else if (base >= 0 && sprite != null) {
                var box = FluffBandBounds.get(sprite.contents());
                if (box != null) codes = FluffBandMesh.encode(verts, sprite, box);
            }
            // With band codes each vertex gets the band base plus its own code; otherwise all four
            // share one id.
            for (int i = 0; i < 4; i++) API.set.invokeExact(verts[i], codes == null ? dst : base + codes[i]);
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            broken = true;
            LogUtils.getLogger().warn("Disabled Iris fluff material tagging", e);
        }
    }
}
